package com.ralberen.laptopmod.trade;

import com.ralberen.laptopmod.block.VillagerMarketBlock;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * The generic half of trading: gathering the traders a market can reach and executing
 * a trade on one of them.
 *
 * <p>Villagers and wandering traders are both handled through {@link AbstractVillager}.
 */
public final class VillagerTrading {

    /** How many traders {@link #collect} returns at most, across all markets. */
    public static final int MAX_VILLAGERS = 100;

    private VillagerTrading() {
    }

    /** A villager or a wandering trader — both can be traded with. */
    public static boolean trades(Entity e) {
        // Dead entities and babies never trade, and only villagers or wandering traders pass at
        // all.
        if (!(e instanceof AbstractVillager v) || !v.isAlive() || v.isBaby()) return false;
        if (v instanceof WanderingTrader) return true;
        if (v instanceof Villager villager) {
            VillagerProfession p = villager.getVillagerData().getProfession();
            // Unemployed villagers and nitwits have no trades to offer.
            return p != VillagerProfession.NONE && p != VillagerProfession.NITWIT;
        }
        return false;
    }

    /**
     * Every villager the given online markets can reach, deduplicated by UUID and
     * capped at {@link #MAX_VILLAGERS}.
     */
    public static Map<UUID, AbstractVillager> collect(ServerLevel level, Collection<VillagerMarketBlock.Entity> markets) {
        Map<UUID, AbstractVillager> out = new LinkedHashMap<>();
        for (VillagerMarketBlock.Entity m : markets) {
            if (!m.online()) continue;
            for (AbstractVillager v : m.traders(level)) {
                // The cap is checked before each insert, so the map never grows past
                // MAX_VILLAGERS, and collection stops as soon as it is full.
                if (out.size() >= MAX_VILLAGERS) return out;
                // A villager reached by several markets keeps its first entry, and the map keeps
                // the order in which markets and traders were visited.
                out.putIfAbsent(v.getUUID(), v);
            }
        }
        return out;
    }

    // --- the price a player sees ---------------------------------------------------------

    /**
     * What a villager actually asks, allowing for reputation and hero of the village.
     *
     * <p>The discount is added to the offer through
     * {@link MerchantOffer#addToSpecialPriceDiff}, read back, and taken off again, so the
     * offer is left as it was.
     */
    public static ItemStack costA(AbstractVillager v, MerchantOffer offer, Player player) {
        if (v.getTradingPlayer() == player) {
            return offer.getCostA(); // already the live price
        }
        int diff = 0;
        if (v instanceof Villager villager) {
            int rep = villager.getPlayerReputation(player);
            // Reputation scales with the price multiplier and is floored. For example, rep 20 at
            // multiplier 0.05 gives a diff of -1, and rep -20 gives +1, which raises the price.
            if (rep != 0) diff -= Mth.floor(rep * offer.getPriceMultiplier());
            MobEffectInstance hero = player.getEffect(MobEffects.HERO_OF_THE_VILLAGE);
            if (hero != null) {
                // With amplifier 0, d is 0.3, so a base cost of 10 gets 3 off. A base cost of 2
                // gives floor(0.6) = 0, but the discount is still at least 1.
                double d = 0.3D + 0.0625D * hero.getAmplifier();
                diff -= Math.max((int) Math.floor(d * offer.getBaseCostA().getCount()), 1);
            }
        }
        // With no discount, the offer is read as it is.
        if (diff == 0) return offer.getCostA();

        // The cost is read between the two calls, so the offer's special price diff ends where it
        // started.
        offer.addToSpecialPriceDiff(diff);
        ItemStack a = offer.getCostA();
        offer.addToSpecialPriceDiff(-diff);
        return a;
    }

    // --- offers, as the laptop sees them -------------------------------------------------

    private static CompoundTag item(ItemStack s, HolderLookup.Provider registries) {
        // An empty stack is written as an empty compound, which VillagerView.stack reads back as
        // ItemStack.EMPTY.
        return s.isEmpty() ? new CompoundTag() : (CompoundTag) s.save(registries);
    }

    /**
     * One entry per trader, keyed by UUID, with its offers priced for the player.
     *
     * <p>{@code marketOf} says which market each villager belongs to, so the list can
     * group by market.
     */
    public static ListTag list(ServerPlayer player, Map<UUID, AbstractVillager> villagers,
                               Map<UUID, BlockPos> marketOf) {
        HolderLookup.Provider registries = player.registryAccess();
        ListTag out = new ListTag();
        for (AbstractVillager v : villagers.values()) {
            CompoundTag e = new CompoundTag();
            e.putUUID("id", v.getUUID());
            if (v.hasCustomName()) e.putString("name", v.getCustomName().getString());

            if (v instanceof Villager villager) {
                e.putString("prof", BuiltInRegistries.VILLAGER_PROFESSION
                        .getKey(villager.getVillagerData().getProfession()).getPath());
                e.putInt("level", villager.getVillagerData().getLevel());
            } else {
                e.putString("prof", "wandering_trader");
            }

            // The distance is rounded to whole blocks: a squared distance of 30 gives 5.48, which
            // becomes 5.
            e.putInt("dist", (int) Math.round(Math.sqrt(v.distanceToSqr(player))));
            BlockPos market = marketOf.get(v.getUUID());
            // This is left out when the villager has no known market.
            if (market != null) e.putLong("market", market.asLong());

            ListTag offers = new ListTag();
            MerchantOffers list = v.getOffers();
            for (MerchantOffer o : list) {
                CompoundTag t = new CompoundTag();
                // Only cost A is priced for this player; cost B and the result are taken from the
                // offer as they stand.
                t.put("a", item(costA(v, o, player), registries));
                t.put("b", item(o.getCostB(), registries));
                t.put("r", item(o.getResult(), registries));
                t.putInt("uses", o.getUses());
                t.putInt("max", o.getMaxUses());
                offers.add(t);
            }
            e.put("offers", offers);

            out.add(e);
        }
        return out;
    }

    // --- the trade itself ----------------------------------------------------------------

    /** What a trade did, and a message to show for it. */
    public record Result(boolean ok, Component message) {
    }

    /**
     * Trade with one of the resolved villagers, paying from and delivering into the
     * player's inventory. A villager that is trading with someone else is refused.
     *
     * @param index which offer
     * @param times how many trades in one go, clamped to 1..64
     */
    public static Result trade(ServerPlayer player, AbstractVillager v, int index, int times) {
        if (!trades(v)) {
            return new Result(false, Component.translatable("os.laptopmod.villagers.gone"));
        }
        if (v.isTrading() && v.getTradingPlayer() != player) {
            return new Result(false, Component.translatable("os.laptopmod.villagers.busy"));
        }

        MerchantOffers offers = v.getOffers();
        if (index < 0 || index >= offers.size()) {
            return new Result(false, Component.translatable("os.laptopmod.villagers.gone"));
        }
        MerchantOffer offer = offers.get(index);
        // A value of 0 or below becomes 1, and 100 becomes 64.
        times = Mth.clamp(times, 1, 64);

        Inventory inv = player.getInventory();
        Predicate<ItemStack> payA = offer.getItemCostA()::test;
        // With no second cost, payB matches nothing.
        Predicate<ItemStack> payB = offer.getItemCostB().<Predicate<ItemStack>>map(c -> c::test)
                .orElse(s -> false);
        // The two costs may be the same item; then they are counted and taken together.
        boolean sameItem = offer.getItemCostB().map(ItemCost::item)
                .filter(i -> i.equals(offer.getItemCostA().item())).isPresent();

        // If this player was already trading with the villager, that state is left in place
        // afterwards.
        boolean wasTrading = v.getTradingPlayer() == player;
        int done = 0;
        Component why = null;
        ItemStack result = offer.getResult().copy();
        // The price is read before this player is marked as trading, so any discount is kept.
        int priceA = costA(v, offer, player).getCount();
        // Other players are marked busy during the loop, and finally clears the trading player
        // even if a trade throws.
        if (!wasTrading) v.setTradingPlayer(player);
        try {
            for (; done < times; done++) {
                // Stock is checked every round, so a batch stops partway when the offer runs out.
                if (offer.isOutOfStock()) {
                    why = Component.translatable("os.laptopmod.villagers.out_of_stock");
                    break;
                }

                // Check both costs before either is taken, so a shortfall on the second
                // never leaves the first one paid and the trade unfinished.
                int a = priceA;
                ItemStack costB = offer.getCostB();
                int b = costB.isEmpty() ? 0 : costB.getCount();
                // When both costs are the same item, one count has to cover both; a cost of 10
                // plus 5 needs 15 in the inventory.
                boolean enough = sameItem
                        ? count(inv, payA) >= a + b
                        : count(inv, payA) >= a && (b == 0 || count(inv, payB) >= b);
                if (!enough) {
                    why = Component.translatable("os.laptopmod.villagers.no_price");
                    break;
                }

                take(inv, payA, a);
                // For the same item, payA also matches cost B.
                if (b > 0) take(inv, sameItem ? payA : payB, b);
                inv.placeItemBackInInventory(offer.assemble());
                v.notifyTrade(offer);
            }
        } finally {
            if (!wasTrading) v.setTradingPlayer(null);
        }

        if (done == 0) {
            return new Result(false, why != null ? why
                    : Component.translatable("os.laptopmod.villagers.gone"));
        }

        ServerLevel level = player.serverLevel();
        level.playSound(null, player.blockPosition(), SoundEvents.VILLAGER_YES, SoundSource.PLAYERS, 0.5f, 1f);
        level.playSound(null, v.blockPosition(), SoundEvents.VILLAGER_TRADE, SoundSource.NEUTRAL, 0.8f, 1f);

        // The total comes from the result copied before trading: 3 trades of 2 items each give 6.
        return new Result(true, Component.translatable("os.laptopmod.villagers.traded",
                done, result.getCount() * done, result.getHoverName()));
    }

    // --- item plumbing --------------------------------------------------------------------

    private static int count(Inventory inv, Predicate<ItemStack> what) {
        int n = 0;
        // Only the main inventory and the offhand are counted; armor slots never pay.
        for (ItemStack s : inv.items) {
            if (!s.isEmpty() && what.test(s)) n += s.getCount();
        }
        for (ItemStack s : inv.offhand) {
            if (!s.isEmpty() && what.test(s)) n += s.getCount();
        }
        return n;
    }

    private static void take(Inventory inv, Predicate<ItemStack> what, int amount) {
        // Stacks in the main inventory are used before the offhand.
        for (List<ItemStack> list : List.of(inv.items, inv.offhand)) {
            for (ItemStack s : list) {
                // This stops once the amount is covered.
                if (amount <= 0) return;
                if (!s.isEmpty() && what.test(s)) {
                    int n = Math.min(amount, s.getCount());
                    s.shrink(n);
                    amount -= n;
                }
            }
        }
        inv.setChanged();
    }
}
