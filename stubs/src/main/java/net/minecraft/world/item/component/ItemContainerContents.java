// Stand-in for Minecraft's ItemContainerContents (net.minecraft.world.item.component): a stack list stored on an item.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    /** One non-empty slot in the saved form. */
    private record SlotEntry(int slot, ItemStack item) {
        static final Codec<SlotEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, 255).fieldOf("slot").forGetter(SlotEntry::slot),
                ItemStack.CODEC.fieldOf("item").forGetter(SlotEntry::item)
        ).apply(i, SlotEntry::new));
    }

    public static final Codec<ItemContainerContents> CODEC =
            SlotEntry.CODEC.sizeLimitedListOf(256).xmap(ItemContainerContents::fromSlots, ItemContainerContents::asSlots);
    /**
     * Decoding here goes through fromItems, which drops trailing empty stacks and copies the rest.
     * Minecraft's stream codec keeps the received list as it is, trailing empty stacks included,
     * so getSlots() can differ after a network round trip.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemContainerContents> STREAM_CODEC =
            ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list(256))
                    .map(ItemContainerContents::fromItems, c -> c.items);

    /** Stacks up to the last non-empty one. */
    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    /** Copies the stacks; trailing empty slots are not kept. */
    public static ItemContainerContents fromItems(List<ItemStack> stacks) {
        int last = -1;
        for (int i = 0; i < stacks.size(); i++) if (!stacks.get(i).isEmpty()) last = i;
        if (last < 0) return EMPTY;
        List<ItemStack> copy = new ArrayList<>(last + 1);
        for (int i = 0; i <= last; i++) copy.add(stacks.get(i).copy());
        return new ItemContainerContents(copy);
    }

    private static ItemContainerContents fromSlots(List<SlotEntry> entries) {
        int size = 0;
        for (SlotEntry e : entries) size = Math.max(size, e.slot() + 1);
        List<ItemStack> list = new ArrayList<>();
        for (int i = 0; i < size; i++) list.add(ItemStack.EMPTY);
        for (SlotEntry e : entries) list.set(e.slot(), e.item());
        return fromItems(list);
    }

    private List<SlotEntry> asSlots() {
        List<SlotEntry> out = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty()) out.add(new SlotEntry(i, items.get(i)));
        return out;
    }

    /** NeoForge: the number of stored slots. */
    public int getSlots() {
        return items.size();
    }

    /** NeoForge: the stack in a slot (not a copy; do not change it). */
    public ItemStack getStackInSlot(int slot) {
        // An index outside 0..getSlots()-1 gives ItemStack.EMPTY in this stub, whereas NeoForge's
        // method throws.
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    public void copyInto(List<ItemStack> target) {
        for (int i = 0; i < target.size(); i++) target.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents c) || c.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), c.items.get(i))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (ItemStack s : items) h = 31 * h + s.getCount() * 31 + ItemStack.hashItemAndComponents(s);
        return h;
    }
}
