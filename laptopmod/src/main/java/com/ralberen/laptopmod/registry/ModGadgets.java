/*
 * Registers the gadget blocks (digital sign, projector, base NAS and the sized NAS variants),
 * three handheld items, a block item for each block, and two shared block entity types. Every item
 * is collected in TAB, which the main creative tab reads. Static initialisers run top to bottom,
 * so NAS_SIZES is filled before the block-item loop and before the NAS block entity reads it.
 * Blocks are only fetched inside registration lambdas, which run after the blocks are registered.
 * init has an empty body; calling it loads the class, which queues every registration.
 */
package com.ralberen.laptopmod.registry;

import com.ralberen.laptopmod.gadget.DisplayBlock;
import com.ralberen.laptopmod.gadget.HandheldItem;
import com.ralberen.laptopmod.gadget.NasBlock;
import com.ralberen.laptopmod.item.HintBlockItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class ModGadgets {
    /** Gadget items for the main creative tab, in display order. */
    public static final List<DeferredItem<? extends Item>> TAB = new ArrayList<>();

    /**
     * Shared block properties; requiresCorrectToolForDrops means a block drops nothing unless
     * broken with a suitable tool.
     */
    private static BlockBehaviour.Properties props(boolean glowing) {
        // noOcclusion stops these blocks hiding the faces of their neighbours.
        var p = BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(2.0f)
                .sound(SoundType.METAL)
                .noOcclusion()
                .requiresCorrectToolForDrops();
        // A powered display gives light level 10; unpowered it is dark.
        return glowing ? p.lightLevel(state -> state.getValue(DisplayBlock.POWERED) ? 10 : 0) : p;
    }

    /**
     * The sign and the projector share one block class and differ only by Kind; both get the
     * glowing properties.
     */
    public static final DeferredBlock<DisplayBlock> SIGN =
            ModBlocks.BLOCKS.register("digital_sign", () -> new DisplayBlock(props(true), DisplayBlock.Kind.SIGN));
    public static final DeferredBlock<DisplayBlock> PROJECTOR =
            ModBlocks.BLOCKS.register("projector", () -> new DisplayBlock(props(true), DisplayBlock.Kind.PROJECTOR));
    /** The base NAS chassis. */
    public static final DeferredBlock<NasBlock> NAS = ModBlocks.BLOCKS.register("nas", () -> new NasBlock(props(false)));

    /** The sized NAS variants, keyed by registry id, in registration order. */
    public static final Map<String, DeferredBlock<NasBlock>> NAS_SIZES = new LinkedHashMap<>();

    static {
        // Each variant is a pair of values, passed unchanged to both id and the constructor.
        for (var v : NasBlock.VARIANTS) {
            String id = NasBlock.id(v[0], v[1]);
            // The lambda captures v from this pass, and LinkedHashMap keeps the insertion order,
            // so tab order follows the order of VARIANTS.
            NAS_SIZES.put(id, ModBlocks.BLOCKS.register(id, () -> new NasBlock(props(false), v[0], v[1])));
        }
    }

    /**
     * The three handhelds share one item class and differ only by Kind.
     */
    public static final DeferredItem<HandheldItem> PHONE =
            ModItems.ITEMS.register("smartphone", () -> new HandheldItem(new Item.Properties(), HandheldItem.Kind.PHONE));
    public static final DeferredItem<HandheldItem> TABLET =
            ModItems.ITEMS.register("tablet", () -> new HandheldItem(new Item.Properties(), HandheldItem.Kind.TABLET));
    public static final DeferredItem<HandheldItem> WATCH =
            ModItems.ITEMS.register("smartwatch", () -> new HandheldItem(new Item.Properties(), HandheldItem.Kind.WATCH));

    static {
        // creative-tab entries: the handhelds, then the block items.
        TAB.add(PHONE);
        // TAB order here is the order the main tab shows them in.
        TAB.add(TABLET);
        TAB.add(WATCH);
        // Each block item wraps its block's supplier lazily and gets its own tooltip key.
        TAB.add(ModItems.ITEMS.register("digital_sign",
                () -> new HintBlockItem(SIGN.get(), new Item.Properties(), "tooltip.laptopmod.digital_sign")));
        TAB.add(ModItems.ITEMS.register("projector",
                () -> new HintBlockItem(PROJECTOR.get(), new Item.Properties(), "tooltip.laptopmod.projector")));
        // The base NAS item goes before the sized ones.
        TAB.add(ModItems.ITEMS.register("nas",
                () -> new HintBlockItem(NAS.get(), new Item.Properties(), "tooltip.laptopmod.nas")));
        // one block item per NAS size
        for (var e : NAS_SIZES.entrySet()) {
            // The tooltip key is built from the registry id, so each size needs its own
            // translation entry.
            TAB.add(ModItems.ITEMS.register(e.getKey(),
                    () -> new HintBlockItem(e.getValue().get(), new Item.Properties(),
                            "tooltip.laptopmod." + e.getKey())));
        }
    }

    // One block entity type shared by the sign and the projector.
    public static final Supplier<BlockEntityType<DisplayBlock.Entity>> DISPLAY_BE =
            ModBlockEntities.BLOCK_ENTITIES.register("display", () ->
                    BlockEntityType.Builder.of(DisplayBlock.Entity::new,
                            SIGN.get(), PROJECTOR.get()).build(null));

    // One block entity type shared by the base NAS and every sized variant.
    public static final Supplier<BlockEntityType<NasBlock.Entity>> NAS_BE =
            ModBlockEntities.BLOCK_ENTITIES.register("nas", () ->
                    BlockEntityType.Builder.of(NasBlock.Entity::new,
                            Stream.concat(Stream.of(NAS.get()),
                                    NAS_SIZES.values().stream().map(DeferredHolder::get)).toArray(Block[]::new)).build(null));

    /** Class-load trigger: forces the registrations above to run. */
    public static void init() {
    }

    /**
     * Only holds static registrations; never instantiated.
     */
    private ModGadgets() {
    }
}
