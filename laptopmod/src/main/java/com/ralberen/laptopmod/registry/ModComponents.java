/*
 * Declares the mod's item data components on one deferred register under the "laptopmod"
 * namespace. Each component pairs a codec for saving with a stream codec for syncing to clients,
 * and the container-backed ones also cache their encoding. Integer components are range-checked by
 * their save codec, but the network side is a plain variable-length int with no bound. Code
 * elsewhere reads and writes stack data through the suppliers kept here, and those suppliers only
 * resolve after this register's registry event has fired.
 */
package com.ralberen.laptopmod.registry;

import com.ralberen.laptopmod.item.BankCardItem;
import com.ralberen.laptopmod.item.StoredStack;
import com.ralberen.laptopmod.mcu.EepromItem;
import com.mojang.serialization.Codec;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModComponents {
    /**
     * Every component below goes through this one register, so it must be attached to the mod
     * event bus before registry events run or none of these suppliers will resolve.
     */
    public static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "laptopmod");

    /**
     * Container contents saved and synced with the stock item-container codecs; cacheEncoding lets
     * an equal value reuse its encoded form instead of encoding again.
     */
    public static final Supplier<DataComponentType<ItemContainerContents>> PARTS = COMPONENTS.register(
            "parts",
            () -> DataComponentType.<ItemContainerContents>builder()
                    .persistent(ItemContainerContents.CODEC)
                    .networkSynchronized(ItemContainerContents.STREAM_CODEC)
                    .cacheEncoding()
                    .build());

    /**
     * Built exactly like PARTS; only the id differs, so it is a separate slot of contents on the
     * same stack.
     */
    public static final Supplier<DataComponentType<ItemContainerContents>> STORAGE = COMPONENTS.register(
            "storage",
            () -> DataComponentType.<ItemContainerContents>builder()
                    .persistent(ItemContainerContents.CODEC)
                    .networkSynchronized(ItemContainerContents.STREAM_CODEC)
                    .cacheEncoding()
                    .build());

    /**
     * A second storage slot, identical in shape to STORAGE and stored under its own id.
     */
    public static final Supplier<DataComponentType<ItemContainerContents>> STORAGE_B = COMPONENTS.register(
            "storage_b",
            () -> DataComponentType.<ItemContainerContents>builder()
                    .persistent(ItemContainerContents.CODEC)
                    .networkSynchronized(ItemContainerContents.STREAM_CODEC)
                    .cacheEncoding()
                    .build());

    /** A list of {@link StoredStack}s. */
    public static final Supplier<DataComponentType<List<StoredStack>>> STACKS = COMPONENTS.register(
            "stacks",
            () -> DataComponentType.<List<StoredStack>>builder()
                    .persistent(StoredStack.LIST_CODEC)
                    .networkSynchronized(StoredStack.LIST_STREAM_CODEC)
                    .build());

    /** The block state a cover takes its look from. */
    public static final Supplier<DataComponentType<BlockState>> COVER_LOOK = COMPONENTS.register(
            "cover_look",
            () -> DataComponentType.<BlockState>builder()
                    .persistent(BlockState.CODEC)
                    .networkSynchronized(ByteBufCodecs.idMapper(Block.BLOCK_STATE_REGISTRY))
                    .build());

    /**
     * The save codec rejects values below 0 on both encode and decode, while the VAR_INT sync side
     * carries any int.
     */
    public static final Supplier<DataComponentType<Integer>> CHARGE = COMPONENTS.register(
            "charge",
            () -> DataComponentType.<Integer>builder()
                    .persistent(Codec.intRange(0, Integer.MAX_VALUE))
                    .networkSynchronized(ByteBufCodecs.VAR_INT)
                    .build());

    /**
     * Same bounds and encoding as CHARGE, but under its own id, so the two numbers are stored
     * independently on a stack.
     */
    public static final Supplier<DataComponentType<Integer>> ENERGY = COMPONENTS.register(
            "energy",
            () -> DataComponentType.<Integer>builder()
                    .persistent(Codec.intRange(0, Integer.MAX_VALUE))
                    .networkSynchronized(ByteBufCodecs.VAR_INT)
                    .build());

    /**
     * An arbitrary compound tag; nothing in this class constrains its keys or values.
     */
    public static final Supplier<DataComponentType<CompoundTag>> OS = COMPONENTS.register(
            "os",
            () -> DataComponentType.<CompoundTag>builder()
                    .persistent(CompoundTag.CODEC)
                    .networkSynchronized(ByteBufCodecs.COMPOUND_TAG)
                    .build());

    /**
     * Another container-contents slot with the same codecs and caching as PARTS.
     */
    public static final Supplier<DataComponentType<ItemContainerContents>> EXPANSIONS = COMPONENTS.register(
            "expansions",
            () -> DataComponentType.<ItemContainerContents>builder()
                    .persistent(ItemContainerContents.CODEC)
                    .networkSynchronized(ItemContainerContents.STREAM_CODEC)
                    .cacheEncoding()
                    .build());

    /**
     * A GlobalPos holds a dimension as well as a block position, so the stored link still names
     * the right place across dimensions.
     */
    public static final Supplier<DataComponentType<GlobalPos>> LINKED_SERVER = COMPONENTS.register(
            "linked_server",
            () -> DataComponentType.<GlobalPos>builder()
                    .persistent(GlobalPos.CODEC)
                    .networkSynchronized(GlobalPos.STREAM_CODEC)
                    .build());

    /**
     * Both codecs come from the holder type itself.
     */
    public static final Supplier<DataComponentType<BankCardItem.Holder>> BANK_CARD = COMPONENTS.register(
            "bank_card",
            () -> DataComponentType.<BankCardItem.Holder>builder()
                    .persistent(BankCardItem.Holder.CODEC)
                    .networkSynchronized(BankCardItem.Holder.STREAM_CODEC)
                    .build());

    /**
     * Bounded to 0–255 on save; for example 255 encodes, while 256 fails the range check.
     */
    public static final Supplier<DataComponentType<Integer>> IC_TABLE = COMPONENTS.register(
            "ic_table",
            () -> DataComponentType.<Integer>builder()
                    .persistent(Codec.intRange(0, 255))
                    .networkSynchronized(ByteBufCodecs.VAR_INT)
                    .build());

    /**
     * Both codecs come from the program type itself.
     */
    public static final Supplier<DataComponentType<EepromItem.Program>> PROGRAM = COMPONENTS.register(
            "program",
            () -> DataComponentType.<EepromItem.Program>builder()
                    .persistent(EepromItem.Program.CODEC)
                    .networkSynchronized(EepromItem.Program.STREAM_CODEC)
                    .build());

    /**
     * These four use intComponent, which reads COMPONENTS while the class initialises, so they
     * must stay declared below COMPONENTS or the register would still be null when they run.
     */
    public static final Supplier<DataComponentType<Integer>> WEAR = intComponent("wear", 0, 10000);

    /**
     * Save codec accepts 0 to 3 only.
     */
    public static final Supplier<DataComponentType<Integer>> OVERCLOCK = intComponent("overclock", 0, 3);

    /**
     * Save codec accepts 0 to 1000 only.
     */
    public static final Supplier<DataComponentType<Integer>> PASTE = intComponent("paste", 0, 1000);

    /**
     * Same 0 to 1000 bounds as PASTE, under a separate id.
     */
    public static final Supplier<DataComponentType<Integer>> DUST = intComponent("dust", 0, 1000);

    /** Registers a persistent, synced integer component bounded to [min, max]. */
    private static Supplier<DataComponentType<Integer>> intComponent(String name, int min, int max) {
        // The lambda captures min and max, so each component gets its own range codec when the
        // registry builds it; the network codec is unbounded VAR_INT, and only saving enforces the
        // range.
        return COMPONENTS.register(name,
                () -> DataComponentType.<Integer>builder()
                        .persistent(Codec.intRange(min, max))
                        .networkSynchronized(ByteBufCodecs.VAR_INT)
                        .build());
    }

    /**
     * Only holds static registrations; never instantiated.
     */
    private ModComponents() {}
}
