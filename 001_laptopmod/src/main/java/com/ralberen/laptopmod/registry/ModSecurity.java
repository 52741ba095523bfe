/*
 * Registers the hardware firewall block, its block item and its block entity type, and puts that
 * item in the list that ModNetwork's tab displays. Field initializers and the static block run in
 * source order on first use of the class, which the empty init() triggers; each registration
 * stores only a supplier, so the objects are built later, when the registries fill.
 */
package com.ralberen.laptopmod.registry;

import com.ralberen.laptopmod.item.HintBlockItem;
import com.ralberen.laptopmod.security.FirewallBlock;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;

/** Security: the hardware firewall, listed in the network tab. */
public final class ModSecurity {
    private ModSecurity() {}

    /**
     * Light level follows the POWERED state: 3 while powered, 0 otherwise.
     */
    public static final DeferredBlock<FirewallBlock> FIREWALL = ModBlocks.BLOCKS.register("hardware_firewall", () ->
            new FirewallBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_RED)
                    .strength(2.0f)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .requiresCorrectToolForDrops()
                    .lightLevel(s -> s.getValue(FirewallBlock.POWERED) ? 3 : 0)));

    static {
        // Reading ModNetwork.TAB first initializes ModNetwork, so the firewall always comes after
        // ModNetwork's own entries.
        ModNetwork.TAB.add(ModItems.ITEMS.register("hardware_firewall", () ->
                new HintBlockItem(FIREWALL.get(), new Item.Properties(), "tooltip.laptopmod.hardware_firewall")));
    }

    public static final Supplier<BlockEntityType<FirewallBlock.FirewallEntity>> FIREWALL_BE =
            ModBlockEntities.BLOCK_ENTITIES.register("hardware_firewall", () ->
                    BlockEntityType.Builder.of(FirewallBlock.FirewallEntity::new, FIREWALL.get()).build(null));

    public static void init() {
    }
}
