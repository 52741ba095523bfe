/*
 * Registers the fibre optic cable, one infrastructure block per InfraBlock.Kind, a block entity
 * type shared by all infrastructure blocks, and a creative tab. Every block goes through block(),
 * which also registers a block item with the same id and appends it to TAB. The tab reads TAB only
 * when its contents are displayed, so entries that other classes append later still appear. Static
 * initializers run top to bottom on first use of the class, which init() forces.
 */
package com.ralberen.laptopmod.registry;

import com.ralberen.laptopmod.item.HintBlockItem;
import com.ralberen.laptopmod.netinfra.FiberBlock;
import com.ralberen.laptopmod.netinfra.InfraBlock;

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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Network infrastructure: the fibre optic cable, one infrastructure block per
 * {@link InfraBlock.Kind}, their shared block entity and the network tab.
 */
public final class ModNetwork {
    private ModNetwork() {}

    /**
     * Items in registration order, which is the order the tab shows them; other classes append
     * here too.
     */
    public static final List<DeferredItem<? extends Item>> TAB = new ArrayList<>();

    private static <B extends Block> DeferredBlock<B> block(String id, Supplier<B> block) {
        var b = ModBlocks.BLOCKS.register(id, block);
        // The item shares the block's id and takes its tooltip key from it, e.g. fiber_optic_cable
        // gives tooltip.laptopmod.fiber_optic_cable; b.get() runs only inside the item supplier,
        // after the block exists.
        TAB.add(ModItems.ITEMS.register(id,
                () -> new HintBlockItem(b.get(), new Item.Properties(), "tooltip.laptopmod." + id)));
        return b;
    }

    public static final DeferredBlock<FiberBlock> FIBER = block("fiber_optic_cable", () ->
            new FiberBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_ORANGE)
                    .strength(0.3f)
                    .sound(SoundType.WOOL)
                    .noOcclusion()));

    public static final Map<InfraBlock.Kind, DeferredBlock<InfraBlock>> INFRA = new EnumMap<>(InfraBlock.Kind.class);
    static {
        // EnumMap keeps keys in ordinal order, so the blocks, their tab entries and the entity
        // type's block list all follow Kind's declaration order.
        for (InfraBlock.Kind k : InfraBlock.Kind.values()) {
            INFRA.put(k, block(k.id, () -> new InfraBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(2.0f)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .requiresCorrectToolForDrops()
                    .lightLevel(s -> s.getValue(InfraBlock.POWERED) ? 3 : 0), k)));
        }
    }

    public static final Supplier<BlockEntityType<InfraBlock.InfraEntity>> INFRA_BE =
            ModBlockEntities.BLOCK_ENTITIES.register("network_infra", () ->
                    BlockEntityType.Builder.of(InfraBlock.InfraEntity::new,
                            INFRA.values().stream().map(DeferredHolder::get).toArray(Block[]::new))
                            .build(null));

    public static final Supplier<CreativeModeTab> TAB_NETWORK = ModCreativeTabs.TABS.register("network_infra", () ->
            CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.laptopmod.network_infra"))
                    .icon(() -> new ItemStack(INFRA.get(InfraBlock.Kind.SWITCH).get()))
                    .withTabsBefore(ResourceLocation.fromNamespaceAndPath("laptopmod", "programming"))
                    .displayItems((parameters, output) -> TAB.forEach(i -> output.accept(i.get())))
                    .build());

    public static void init() {
    }
}
