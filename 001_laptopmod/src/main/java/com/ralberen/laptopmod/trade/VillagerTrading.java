package com.ralberen.laptopmod.trade;

import com.ralberen.laptopmod.bank.Bank;
import com.ralberen.laptopmod.bank.BankData;
import com.ralberen.laptopmod.bank.Money;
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
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * Lets the laptop trade with the villagers and wandering traders of the villager markets, using the
 * merchant's own offers ({@link AbstractVillager#getOffers()}) and {@link AbstractVillager#notifyTrade}.
 *
 * <p>Emeralds are not moved as items: emerald costs are paid from the player's bank account and
 * emerald results are paid into it, each emerald worth {@link #EMERALD_CENTS}.
 */
public final class VillagerTrading {
    /** The most villagers ever listed. */
    public static final int MAX_VILLAGERS = 100;

    /** What one emerald is worth in bank money. */
    public static final int EMERALD_CENTS = 150;

    private static boolean emerald(ItemStack s) {
        return s.is(Items.EMERALD);
    }

    /** What a stack is worth in cents: each emerald at {@link #EMERALD_CENTS}, anything else nothing. */
    public static long cents(ItemStack s) {
        return emerald(s) ? (long) s.getCount() * EMERALD_CENTS : 0L;
    }

    /**
     * Can this entity trade at all? It must be a living, grown-up merchant: a villager must have a
     * profession other than none or nitwit; a wandering trader always can.
     */
    public static boolean trades(Entity e) {
        if (!(e instanceof AbstractVillager v) || !v.isAlive() || v.isBaby()) return false;
        if (v instanceof WanderingTrader) return true;
        if (v instanceof Villager villager) {
            var p = villager.getVillagerData().getProfession();
            return p != VillagerProfession.NONE && p != VillagerProfession.NITWIT;
        }
        return false;
    }

    /** The traders of the online markets, each once, up to {@link #MAX_VILLAGERS}. */
    public static Map<UUID, AbstractVillager> collect(ServerLevel level, Collection<VillagerMarketBlock.Entity> markets) {
        Map<UUID, AbstractVillager> out = new LinkedHashMap<>();
        for (var m : markets) {
            if (!m.online()) continue;
            for (var v : m.traders(level)) {
                // The cap is checked before each insert, so the map stops at exactly
                // MAX_VILLAGERS. Once full, even a duplicate ends the scan.
                if (out.size() >= MAX_VILLAGERS) return out;
                // A trader reached through two markets is kept once, under the market that listed
                // it first.
                out.putIfAbsent(v.getUUID(), v);
            }
        }
        return out;
    }

    /**
     * The first cost of {@code offer} as priced for {@code player}: the reputation discount and the
     * Hero of the Village discount are applied for a villager. A wandering trader gets neither, so its
     * wares cost the plain price.
     */
    public static ItemStack costA(AbstractVillager v, MerchantOffer offer, Player player) {
        return costA(v, offer, player, v.getTradingPlayer() == player);
    }

    private static ItemStack costA(AbstractVillager v, MerchantOffer offer, Player player, boolean open) {
        // The player already trading with the villager gets the offer's current price as it stands.
        if (open) return offer.getCostA();
        int diff = 0;
        if (v instanceof Villager villager) {
            int rep = villager.getPlayerReputation(player);
            // A positive reputation lowers the price. For example, rep 20 with a price multiplier
            // of 0.05 gives floor(1.0) = 1, so one item less.
            if (rep != 0) diff -= Mth.floor((float) rep * offer.getPriceMultiplier());
            MobEffectInstance hero = player.getEffect(MobEffects.HERO_OF_THE_VILLAGE);
            if (hero != null) {
                // Amplifier 0 gives 0.3, and each level adds 0.0625.
                double d = 0.3D + 0.0625D * hero.getAmplifier();
                // The Hero discount is never less than one item. A base cost of 10 gives
                // floor(3.0) = 3; a base cost of 2 gives floor(0.6) = 0, which is raised to 1.
                diff -= Math.max((int) Math.floor(d * (double) offer.getBaseCostA().getCount()), 1);
            }
        }
        if (diff == 0) return offer.getCostA();
        // The discount is applied to the offer only long enough to read the priced cost, then
        // taken back, so the stored offer keeps its own price. Both calls must stay paired, or
        // every later read of this offer would carry this player's discount.
        offer.addToSpecialPriceDiff(diff);
        ItemStack a = offer.getCostA();
        offer.addToSpecialPriceDiff(-diff);
        return a;
    }

    private static CompoundTag item(ItemStack s, HolderLookup.Provider registries) {
        // An empty stack is sent as an empty tag, which VillagerView.stack reads back as an empty
        // stack.
        return (CompoundTag) (s.isEmpty() ? new CompoundTag() : s.save(registries));
    }

    /**
     * Every villager and its offers as seen by this player, as a tag list for the client.
     * {@code marketOf} maps a villager to the position of its market, if known.
     */
    public static ListTag list(ServerPlayer player, Map<UUID, AbstractVillager> villagers, Map<UUID, BlockPos> marketOf) {
        HolderLookup.Provider registries = player.registryAccess();
        ListTag out = new ListTag();
        for (var v : villagers.values()) {
            CompoundTag e = new CompoundTag();
            e.putUUID("id", v.getUUID());
            // Only a custom name is sent; otherwise the client builds a translated name from
            // "prof".
            if (v.hasCustomName()) e.putString("name", v.getCustomName().getString());
            if (v instanceof Villager villager) {
                e.putString("prof", BuiltInRegistries.VILLAGER_PROFESSION
                        .getKey(villager.getVillagerData().getProfession()).getPath());
                e.putInt("level", villager.getVillagerData().getLevel());
                e.putInt("xp", villager.getVillagerXp());
                e.putString("type", BuiltInRegistries.VILLAGER_TYPE
                        .getKey(villager.getVillagerData().getType()).getPath());
            } else {
                // The client recognizes wandering traders by this exact string. No level, xp or
                // type is written for them.
                e.putString("prof", "wandering_trader");
            }
            // Whole blocks, rounded from the squared distance.
            e.putInt("dist", (int) Math.round(Math.sqrt(v.distanceToSqr(player))));
            BlockPos market = marketOf.get(v.getUUID());
            // Omitted when the market is unknown; the client then reads 0.
            if (market != null) e.putLong("market", market.asLong());
            ListTag offers = new ListTag();
            for (MerchantOffer o : v.getOffers()) {
                CompoundTag t = new CompoundTag();
                ItemStack a = costA(v, o, player);
                t.put("a", item(a, registries));
                t.put("b", item(o.getCostB(), registries));
                t.put("r", item(o.getResult(), registries));
                t.putLong("ac", cents(a));
                t.putLong("bc", cents(o.getCostB()));
                t.putLong("rc", cents(o.getResult()));
                t.putInt("uses", o.getUses());
                t.putInt("max", o.getMaxUses());
                offers.add(t);
            }
            e.put("offers", offers);
            out.add(e);
        }
        return out;
    }

    /** The outcome of a trade: whether anything was traded, and what happened. */
    public record Result(boolean ok, Component message) {}

    private static int count(Inventory inv, Predicate<ItemStack> what) {
        int n = 0;
        for (ItemStack s : inv.items) if (!s.isEmpty() && what.test(s)) n += s.getCount();
        for (ItemStack s : inv.offhand) if (!s.isEmpty() && what.test(s)) n += s.getCount();
        return n;
    }

    private static void take(Inventory inv, Predicate<ItemStack> what, int amount) {
        // The main inventory is drained before the offhand.
        for (var list : List.of(inv.items, inv.offhand)) {
            for (ItemStack s : list) {
                if (amount <= 0) return;
                if (s.isEmpty() || !what.test(s)) continue;
                int n = Math.min(amount, s.getCount());
                s.shrink(n);
                amount -= n;
            }
        }
        inv.setChanged();
    }

    /**
     * Runs the villager's offer {@code index} up to {@code times} times (1 to 64) for the player. Item
     * costs come out of the inventory, emerald costs are paid from the bank account; emerald results
     * are paid into the account, other results go to the inventory. Stops at the first trade that is
     * out of stock or can't be paid for.
     */
    public static Result trade(ServerPlayer player, AbstractVillager v, int index, int times) {
        if (!trades(v)) return new Result(false, Component.translatable("os.laptopmod.villagers.gone"));
        if (v.isTrading() && v.getTradingPlayer() != player) {
            return new Result(false, Component.translatable("os.laptopmod.villagers.busy"));
        }
        MerchantOffers offers = v.getOffers();
        if (index < 0 || index >= offers.size()) {
            return new Result(false, Component.translatable("os.laptopmod.villagers.gone"));
        }
        MerchantOffer offer = offers.get(index);
        times = Mth.clamp(times, 1, 64);

        Inventory inv = player.getInventory();
        java.util.function.Predicate<ItemStack> payA = offer.getItemCostA()::test;
        // With no second cost, this predicate matches nothing.
        java.util.function.Predicate<ItemStack> payB = offer.getItemCostB().map(c -> (java.util.function.Predicate<ItemStack>) c::test)
                .orElse(s -> false);
        // True when both costs are the same item. Their counts must then be checked against one
        // shared pool; otherwise 3 books for A and 2 for B would pass with only 3 books.
        boolean sameItem = offer.getItemCostB().map(c -> c.item())
                .filter(i -> i.equals(offer.getItemCostA().item())).isPresent();

        BankData bank = BankData.get(player.server);
        String name = player.getGameProfile().getName();
        boolean wasTrading = v.getTradingPlayer() == player;
        int done = 0;
        long paid = 0, earned = 0;
        Component why = null;
        // Copied before any trade so the final message describes the offer's result even after
        // notifyTrade changes the offer.
        ItemStack result = offer.getResult().copy();
        // Hold the villager for this player while the trades run.
        if (!wasTrading) v.setTradingPlayer(player);
        try {
            for (; done < times; done++) {
                if (offer.isOutOfStock()) {
                    why = Component.translatable("os.laptopmod.villagers.out_of_stock");
                    break;
                }
                ItemStack costA = costA(v, offer, player, wasTrading);
                int a = costA.getCount();
                ItemStack costB = offer.getCostB();
                int b = costB.isEmpty() ? 0 : costB.getCount();
                // What this trade is worth in money: the emerald leg of either cost, however the price
                // is written (6 emeralds, or 4 emeralds and 2 paper), each emerald at EMERALD_CENTS.
                long money = cents(costA) + cents(costB);
                // What has to come out of the inventory: emeralds are paid in money, the rest in items.
                int itemsA = emerald(costA) ? 0 : a, itemsB = emerald(costB) ? 0 : b;
                boolean enoughItems = sameItem && itemsB > 0
                        ? count(inv, payA) >= itemsA + itemsB
                        : count(inv, payA) >= itemsA && (itemsB == 0 || count(inv, payB) >= itemsB);
                // The account must cover this trade on top of what this batch has already spent.
                if (money > 0 && bank.account(player.getUUID(), name).balance - paid < money) {
                    why = Component.translatable("os.laptopmod.villagers.no_money", Money.format(money));
                    break;
                }
                if (!enoughItems) {
                    why = Component.translatable("os.laptopmod.villagers.no_price");
                    break;
                }
                if (itemsA > 0) take(inv, payA, itemsA);
                // When both costs are the same item, B is taken with A's predicate so it draws
                // from the same stacks that were counted together.
                if (itemsB > 0) take(inv, sameItem ? payA : payB, itemsB);
                paid += money;
                // Emerald results are paid into the account at cents() each; everything else goes
                // to the inventory.
                ItemStack got = offer.assemble();
                if (emerald(got)) earned += cents(got);
                else inv.placeItemBackInInventory(got);
                v.notifyTrade(offer);
            }
        } finally {
            // Releases the villager even if a trade throws, but only when this call was the one
            // that claimed it.
            if (!wasTrading) v.setTradingPlayer(null);
        }

        // Book what was paid and what was earned against the account.
        long day = Bank.day(player);
        String who = v.getName().getString();
        // Only completed trades are booked, so a batch stopped partway charges just for what was
        // done.
        if (paid > 0) bank.book(player.getUUID(), name, -paid, day, "bank.history.villager_buy", who);
        if (earned > 0) bank.book(player.getUUID(), name, earned, day, "bank.history.villager_sell", who);

        if (done == 0) {
            // Since times is at least 1, done is 0 only after a break, which sets why; the
            // fallback covers any other path.
            return new Result(false, why != null ? why : Component.translatable("os.laptopmod.villagers.gone"));
        }
        ServerLevel level = player.serverLevel();
        level.playSound(null, player.blockPosition(), SoundEvents.VILLAGER_YES, SoundSource.PLAYERS, 0.5F, 1.0F);
        level.playSound(null, v.blockPosition(), SoundEvents.VILLAGER_TRADE, SoundSource.NEUTRAL, 0.8F, 1.0F);
        if (emerald(result)) {
            return new Result(true, Component.translatable("os.laptopmod.villagers.traded_money",
                    done, Money.format(earned)));
        }
        return new Result(true, Component.translatable("os.laptopmod.villagers.traded",
                done, result.getCount() * done, result.getHoverName()));
    }

    private VillagerTrading() {}
}
