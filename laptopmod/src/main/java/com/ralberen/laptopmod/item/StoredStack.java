package com.ralberen.laptopmod.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/** A stored item prototype plus an amount that may exceed the item's stack size. */
public record StoredStack(ItemStack item, int count) {

    /**
     * Persists the prototype and the full count; the count is a plain int and may exceed the
     * item's stack size.
     */
    public static final Codec<StoredStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            ItemStack.OPTIONAL_CODEC.fieldOf("item").forGetter(StoredStack::item),
            Codec.INT.fieldOf("count").forGetter(StoredStack::count))
            .apply(i, StoredStack::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, StoredStack> STREAM_CODEC = StreamCodec.composite(
            ItemStack.OPTIONAL_STREAM_CODEC, StoredStack::item,
            ByteBufCodecs.VAR_INT, StoredStack::count,
            StoredStack::new);

    public static final Codec<List<StoredStack>> LIST_CODEC = CODEC.listOf();
    public static final StreamCodec<RegistryFriendlyByteBuf, List<StoredStack>> LIST_STREAM_CODEC =
            STREAM_CODEC.apply(ByteBufCodecs.list());

    /** Build from a real stack (item, count). */
    public static StoredStack of(ItemStack stack) {
        // The prototype always holds a single item, so the amount lives only in `count`. An empty
        // stack becomes (EMPTY, 0).
        return stack.isEmpty() ? new StoredStack(ItemStack.EMPTY, 0)
                : new StoredStack(stack.copyWithCount(1), stack.getCount());
    }

    /** Rebuild a real stack: the prototype item with the stored count. */
    public ItemStack toStack() {
        // An empty prototype or a non-positive count yields EMPTY. Otherwise the result may hold
        // more than one stack's worth.
        return item.isEmpty() || count <= 0 ? ItemStack.EMPTY : item.copyWithCount(count);
    }

    // Equality compares the count and the full prototype stack, including its components.
    @Override
    public boolean equals(Object o) {
        return o instanceof StoredStack s && s.count == count && ItemStack.matches(s.item, item);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: stacks equal under ItemStack.matches share item and components,
        // so they hash alike.
        return 31 * ItemStack.hashItemAndComponents(item) + count;
    }
}
