/*
 * Registers one data-center block and its block item for each `DcBlock.Kind`. It also creates two
 * block-entity types over those blocks and a creative tab that lists the items. The static block
 * fills `BLOCKS` and `TAB` in the order the kinds are declared. The block-entity suppliers then
 * look their blocks up in `BLOCKS`, and the tab's display callback walks `TAB`. Calling `init`
 * forces the class to load, which runs all of these registrations.
 */
package com.ralberen.laptopmod.registry;

import com.ralberen.laptopmod.datacenter.DcBlock;
import com.ralberen.laptopmod.item.HintBlockItem;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The data-center blocks, block items, block entities and creative tab, one
 * {@link DcBlock} per {@link DcBlock.Kind}. Each block item is a
 * {@link HintBlockItem} with a per-kind tooltip key.
 */
public final class ModDatacenter {

    /**
     * Item suppliers in the order the kinds are declared; the creative tab shows them in this
     * order.
     */
    public static final List<DeferredItem<? extends Item>> TAB = new ArrayList<>();
    public static final Map<DcBlock.Kind, DeferredBlock<DcBlock>> BLOCKS =
            new EnumMap<>(DcBlock.Kind.class);

    static {
        for (DcBlock.Kind k : DcBlock.Kind.values()) {
            // A block gives light level 4 while its `POWERED` state is true, and 0 otherwise.
            var b = ModBlocks.BLOCKS.register(k.id, () -> new DcBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL).strength(2.5f).sound(SoundType.METAL)
                            .noOcclusion().requiresCorrectToolForDrops()
                            .lightLevel(s -> s.getValue(DcBlock.POWERED) ? 4 : 0), k));
            BLOCKS.put(k, b);
            // The item supplier captures `b`, so the block is resolved only when the item itself
            // is created.
            TAB.add(ModItems.ITEMS.register(k.id, () -> new HintBlockItem(b.get(),
                    new Item.Properties(), "tooltip.laptopmod." + k.id)));
        }
    }

    /**
     * Rack and cooler blocks share this one block-entity type. `of` is called inside the supplier,
     * so the blocks are looked up at registration time, not during class setup.
     */
    public static final Supplier<BlockEntityType<DcBlock.DcEntity>> DC_BE =
            ModBlockEntities.BLOCK_ENTITIES.register("datacenter", () -> BlockEntityType.Builder
                    .of(DcBlock.DcEntity::new, of(DcBlock.Kind.RACK, DcBlock.Kind.COOLER))
                    .build(null));

    public static final Supplier<BlockEntityType<DcBlock.ControllerEntity>> CONTROLLER_BE =
            ModBlockEntities.BLOCK_ENTITIES.register("datacenter_controller", () -> BlockEntityType.Builder
                    .of(DcBlock.ControllerEntity::new, of(DcBlock.Kind.CONTROLLER))
                    .build(null));

    /**
     * Turns kinds into block instances through `BLOCKS`. A kind missing from the map would throw a
     * `NullPointerException` here.
     */
    private static Block[] of(DcBlock.Kind... kinds) {
        Block[] out = new Block[kinds.length];
        for (int i = 0; i < kinds.length; i++) out[i] = BLOCKS.get(kinds[i]).get();
        return out;
    }

    /**
     * Placed after the tab with id "network_infra", and its icon is the controller block.
     */
    public static final Supplier<CreativeModeTab> TAB_DATACENTER = ModCreativeTabs.TABS.register("datacenter",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.laptopmod.datacenter"))
                    .icon(() -> new ItemStack(BLOCKS.get(DcBlock.Kind.CONTROLLER).get()))
                    .withTabsBefore(ResourceLocation.fromNamespaceAndPath("laptopmod", "network_infra"))
                    .displayItems((params, output) -> TAB.forEach(i -> output.accept(i.get())))
                    .build());

    /**
     * Has an empty body; calling it triggers class initialization, which runs the static
     * registrations above.
     */
    public static void init() {}

    private ModDatacenter() {}
}
