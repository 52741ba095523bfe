package com.ralberen.laptopmod.trade;

import com.ralberen.laptopmod.bank.Money;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.item.ItemStack;

/**
 * The client-side view of a villager listed by {@link VillagerTrading#list}, with its offers.
 */
public record VillagerView(UUID id, Component name, String profession, String type,
                           int level, int xp, int dist, long market, List<VillagerView.Offer> offers) {

    /**
     * One offer, as the client shows it.
     *
     * @param a      the first cost
     * @param b      the second cost, empty if there is none
     * @param result what the trade gives
     * @param uses   how many times traded so far
     * @param max    how many times it can be traded before restocking
     */
    public record Offer(ItemStack a, ItemStack b, ItemStack result, int uses, int max,
                        long aCents, long bCents, long resultCents) {
        /** Used up until the villager restocks. */
        public boolean outOfStock() {
            // uses at or above max counts as used up.
            return uses >= max;
        }

        /** The result of {@code times} trades: money when the result is emeralds, otherwise count and item. */
        public Component total(int times) {
            // resultCents is above zero only for emerald results. For example, 3 emeralds is 450
            // cents, so 2 trades show 900 cents.
            return resultCents > 0
                    ? Component.literal(Money.format(resultCents * times))
                    : Component.literal(result.getCount() * times + " ").append(result.getHoverName());
        }
    }

    /** Whether this is a wandering trader rather than a villager. */
    public boolean wanderingTrader() {
        // This must match the string VillagerTrading.list writes.
        return profession.equals("wandering_trader");
    }

    /**
     * Progress toward the next level, 0 to 1: how much of this level's experience is already earned.
     * A wandering trader, or a villager that can't level up any further, shows a full bar.
     */
    public float progress() {
        // Wandering traders have no level in the tag and read as 0, so they land here too.
        if (wanderingTrader() || level <= 0 || !VillagerData.canLevelUp(level)) {
            return 1.0F;
        }
        int min = VillagerData.getMinXpPerLevel(level);
        int max = VillagerData.getMaxXpPerLevel(level);
        // Guards against dividing by zero. For example, min 10, max 70 and xp 40 gives 0.5, and
        // the result is clamped to 0 to 1.
        return max <= min ? 1.0F : Math.max(0.0F, Math.min(1.0F, (float) (xp - min) / (float) (max - min)));
    }

    /** The experience missing until the next level, or 0 when nothing more is coming. */
    public int xpToNext() {
        if (wanderingTrader() || level <= 0 || !VillagerData.canLevelUp(level)) {
            return 0;
        }
        return Math.max(0, VillagerData.getMaxXpPerLevel(level) - xp);
    }

    /** The name, followed by the career level for villagers ("Farmer (Journeyman)"). */
    public Component title() {
        // Level 0 means no level was sent, as for wandering traders, so the plain name is shown.
        if (level <= 0) return name;
        return name.copy().append(" (").append(Component.translatable("merchant.level." + level)).append(")");
    }

    public static List<VillagerView> read(ListTag list, HolderLookup.Provider registries) {
        List<VillagerView> out = new ArrayList<>();
        for (var t : list) {
            // The server writes only compounds into this list.
            CompoundTag e = (CompoundTag) t;
            String prof = e.getString("prof");
            // A custom name is shown as written; otherwise the name is translated from the
            // profession.
            Component name = e.contains("name")
                    ? Component.literal(e.getString("name"))
                    : Component.translatable(prof.equals("wandering_trader")
                    ? "entity.minecraft.wandering_trader" : "entity.minecraft.villager." + prof);
            List<Offer> offers = new ArrayList<>();
            for (var o : e.getList("offers", Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) o;
                offers.add(new Offer(stack(c.getCompound("a"), registries), stack(c.getCompound("b"), registries),
                        stack(c.getCompound("r"), registries), c.getInt("uses"), c.getInt("max"),
                        c.getLong("ac"), c.getLong("bc"), c.getLong("rc")));
            }
            out.add(new VillagerView(e.getUUID("id"), name, prof,
                    e.contains("type") ? e.getString("type") : "plains",
                    e.getInt("level"), e.getInt("xp"), e.getInt("dist"),
                    e.contains("market") ? e.getLong("market") : 0L, offers));
        }
        return out;
    }

    private static ItemStack stack(CompoundTag t, HolderLookup.Provider registries) {
        // An empty tag or an unparsable stack both become an empty stack.
        return t.isEmpty() ? ItemStack.EMPTY
                : ItemStack.parse(registries, t).orElse(ItemStack.EMPTY);
    }
}
