/*
 * Registers the security content: the hardware firewall block, its block item with a hint tooltip,
 * its block entity type and the encryption key item, and adds both items to the network creative
 * tab list. All registration code runs when the class is first loaded, which calling init()
 * forces. Block, item and block entity share the "hardware_firewall" name, each in its own
 * registry.
 */
package com.ralberen.laptopmod.registry;

import com.ralberen.laptopmod.item.HintBlockItem;
import com.ralberen.laptopmod.security.EncryptionKeyItem;
import com.ralberen.laptopmod.security.FirewallBlock;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;

/** Security content: the hardware {@link FirewallBlock} with its item and block entity, and the encryption key. */
public final class ModSecurity {
    private ModSecurity() {}

    public static final DeferredBlock<FirewallBlock> FIREWALL = ModBlocks.BLOCKS.register("hardware_firewall", () -> new FirewallBlock(
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED)
                    .strength(2.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .requiresCorrectToolForDrops()
                    // Glows faintly while powered.
                    .lightLevel(s -> s.getValue(FirewallBlock.POWERED) ? 3 : 0)));
    /** The master encryption key, bound to one computer by its data. */
    public static final DeferredItem<EncryptionKeyItem> ENCRYPTION_KEY;

    /**
     * Assigned in the static block, after FIREWALL is initialized.
     */
    public static final Supplier<BlockEntityType<FirewallBlock.FirewallEntity>> FIREWALL_BE;

    static {
        // FIREWALL.get() sits inside the supplier, so the block is only resolved when the item
        // registry fires, after blocks exist.
        ModNetwork.TAB.add(ModItems.ITEMS.register("hardware_firewall",
                () -> new HintBlockItem(FIREWALL.get(), new Item.Properties(), "tooltip.laptopmod.hardware_firewall")));
        ENCRYPTION_KEY = ModItems.ITEMS.register("encryption_key",
                () -> new EncryptionKeyItem(new Item.Properties()));
        ModNetwork.TAB.add(ENCRYPTION_KEY);
        // The only valid block for this entity type is the firewall; build(null) passes no
        // data-fixer type.
        FIREWALL_BE = ModBlockEntities.BLOCK_ENTITIES.register("hardware_firewall",
                () -> BlockEntityType.Builder.of(FirewallBlock.FirewallEntity::new, FIREWALL.get()).build(null));
    }

    /** Touches this class so the registrations above run. */
    public static void init() {}
}
