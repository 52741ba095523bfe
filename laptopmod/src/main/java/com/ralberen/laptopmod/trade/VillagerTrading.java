package com.ralberen.laptopmod.trade;

import com.ralberen.laptopmod.bank.Bank;
import com.ralberen.laptopmod.bank.BankData;
import com.ralberen.laptopmod.bank.Money;
import com.ralberen.laptopmod.block.VillagerMarketBlock;
import com.ralberen.laptopmod.exchange.ExchangeData;
import com.ralberen.laptopmod.exchange.Market;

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
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * Villager trading for the laptop's Villagers app.
 *
 * <p>The rule is: <b>emerald is money</b>. Emeralds on either side of a trade are converted
 * through the market, never moved as items.</p>
 */
public final class VillagerTrading {

    /** Never list more villagers than this, no matter how many markets are online. */
    public static final int MAX_VILLAGERS = 100;

    private VillagerTrading() {}

    /** The outcome of a trade attempt, already worded for the player. */
    public record Result(boolean ok, Component message) {}

    private static boolean emerald(ItemStack stack) {
        return stack.is(Items.EMERALD);
    }

    private static int emeralds(ItemStack stack) {
        return emerald(stack) ? stack.getCount() : 0;
    }

    /** The bank price of an emerald stack, in cents; zero for anything else. */
    public static long cents(ExchangeData data, ItemStack stack, boolean buy) {
        return emerald(stack) ? Market.emeraldQuote(data, stack.getCount(), buy) : 0L;
    }

    /** True if {@code entity} is a villager trader the laptop may list and trade with. */
    public static boolean trades(Entity entity) {
        if (!(entity instanceof AbstractVillager villager) || !villager.isAlive()
                || villager.isBaby()) {
            return false;
        }
        // A wandering trader has "no profession" but plainly has a stock.
        if (villager instanceof WanderingTrader) {
            return true;
        }
        if (villager instanceof Villager v) {
            VillagerProfession p = v.getVillagerData().getProfession();
            // Unemployed villagers and nitwits hold no trades worth listing.
            return p != VillagerProfession.NONE && p != VillagerProfession.NITWIT;
        }
        return false;
    }

    /**
     * The traders of every online market in {@code markets}, de-duplicated by UUID and capped at
     * {@link #MAX_VILLAGERS}.
     *
     * <p>The map is keyed by UUID in order of discovery, so the same villager never shows up
     * under two markets.</p>
     */
    public static Map<UUID, AbstractVillager> collect(ServerLevel level,
                                                      Collection<VillagerMarketBlock.Entity> markets) {
        Map<UUID, AbstractVillager> out = new LinkedHashMap<>();
        for (VillagerMarketBlock.Entity m : markets) {
            if (!m.online()) {
                continue;
            }
            for (AbstractVillager v : m.traders(level)) {
                // The cap is checked before inserting, so the map never holds more than
                // MAX_VILLAGERS. The remaining markets are skipped once it is full.
                if (out.size() >= MAX_VILLAGERS) {
                    return out;
                }
                // The first market to report a villager keeps it.
                out.putIfAbsent(v.getUUID(), v);
            }
        }
        return out;
    }

    /**
     * First cost of {@code offer} as <em>this player</em> will pay it: with reputation and the
     * hero-of-the-village effect folded into the stored price difference.
     *
     * <p>While the player is already trading with the villager, the offer carries those
     * adjustments. Otherwise compute the player-specific difference, apply it to the
     * <i>existing</i> special price, read the cost, and revert it.</p>
     */
    public static ItemStack costA(AbstractVillager villager, MerchantOffer offer, Player player) {
        // An engaged villager's offer already holds this player's adjustments, and adding them
        // again would count them twice.
        if (villager.getTradingPlayer() == player) {
            return offer.getCostA();        // already engaged: that IS the price on the menu
        }
        int diff = 0;
        if (villager instanceof Villager v) {
            int rep = v.getPlayerReputation(player);
            if (rep != 0) {
                // A positive reputation lowers the price. For example, rep 20 with multiplier 0.05
                // gives floor(1.0) = 1 emerald less, and a negative reputation raises it.
                diff -= Mth.floor(rep * offer.getPriceMultiplier());
            }
            MobEffectInstance hero = player.getEffect(MobEffects.HERO_OF_THE_VILLAGE);
            if (hero != null) {
                // Amplifier 0 gives 0.30, so a base cost of 10 loses floor(3.0) = 3. The discount
                // is always at least 1.
                double d = 0.30 + 0.0625 * hero.getAmplifier();
                diff -= Math.max((int) Math.floor(d * offer.getBaseCostA().getCount()), 1);
            }
        }
        if (diff == 0) {
            return offer.getCostA();
        }
        // Shift the price only long enough to read it, then undo the shift at once, so the stored
        // offer keeps its own special price for every other player.
        offer.addToSpecialPriceDiff(diff);
        ItemStack a = offer.getCostA();
        offer.addToSpecialPriceDiff(-diff);
        return a;
    }

    private static CompoundTag item(ItemStack stack, HolderLookup.Provider registries) {
        // An empty stack is written as an empty tag, so the app can tell that no item is present.
        return stack.isEmpty() ? new CompoundTag() : (CompoundTag) stack.save(registries);
    }

    /**
     * The villagers as a sync list. Each entry carries its stock and the priced cost of every
     * offer in cents, so the app draws prices without holding a {@code MerchantOffer}.
     *
     * @param marketOf which workstation each villager belongs to, for labelling a card
     */
    public static ListTag list(ServerPlayer player, Map<UUID, AbstractVillager> villagers,
                               Map<UUID, BlockPos> marketOf) {
        HolderLookup.Provider registries = player.registryAccess();
        ExchangeData exchange = ExchangeData.get(player.server);
        ListTag out = new ListTag();
        for (AbstractVillager v : villagers.values()) {
            CompoundTag e = new CompoundTag();
            e.putUUID("id", v.getUUID());
            if (v.hasCustomName()) {
                e.putString("name", v.getCustomName().getString());
            }
            if (v instanceof Villager vv) {
                e.putString("prof", BuiltInRegistries.VILLAGER_PROFESSION.getKey(
                        vv.getVillagerData().getProfession()).getPath());
                e.putInt("level", vv.getVillagerData().getLevel());
                e.putInt("xp", vv.getVillagerXp());
                e.putString("type", BuiltInRegistries.VILLAGER_TYPE.getKey(
                        vv.getVillagerData().getType()).getPath());
            } else {
                // A wandering trader has no level, xp or type to send.
                e.putString("prof", "wandering_trader");
            }
            // A squared distance of 30.25 becomes sqrt 5.5, which rounds to 6 blocks.
            e.putInt("dist", (int) Math.round(Math.sqrt(v.distanceToSqr(player))));
            BlockPos market = marketOf.get(v.getUUID());
            if (market != null) {
                e.putLong("market", market.asLong());
            }

            ListTag offers = new ListTag();
            for (MerchantOffer offer : v.getOffers()) {
                CompoundTag t = new CompoundTag();
                // Show what THIS player pays (reputation-adjusted); read B/result as stored.
                ItemStack a = costA(v, offer, player);
                t.put("a", item(a, registries));
                t.put("b", item(offer.getCostB(), registries));
                t.put("r", item(offer.getResult(), registries));
                // Emeralds inside a cost are money at the market price, not items.
                t.putLong("ac", Math.max(0L, cents(exchange, a, true)));
                t.putLong("bc", Math.max(0L, cents(exchange, offer.getCostB(), true)));
                // The result is what the player RECEIVES: an emerald result is straight money.
                t.putLong("rc", Math.max(0L, cents(exchange, offer.getResult(), false)));
                t.putInt("uses", offer.getUses());
                t.putInt("max", offer.getMaxUses());
                offers.add(t);
            }
            e.put("offers", offers);
            out.add(e);
        }
        return out;
    }

    // -------- trading --------------------------------------------------------------------

    private static int count(Inventory inv, Predicate<ItemStack> what) {
        int n = 0;
        // Only the main inventory and the offhand count, not armor slots. This matches what take
        // draws from.
        for (ItemStack s : inv.items) {
            if (!s.isEmpty() && what.test(s)) {
                n += s.getCount();
            }
        }
        for (ItemStack s : inv.offhand) {
            if (!s.isEmpty() && what.test(s)) {
                n += s.getCount();
            }
        }
        return n;
    }

    private static void take(Inventory inv, Predicate<ItemStack> what, int amount) {
        // Draws from the main inventory first, then the offhand, in slot order.
        for (List<ItemStack> list : List.of(inv.items, inv.offhand)) {
            for (ItemStack s : list) {
                if (amount <= 0) {
                    return;
                }
                if (!s.isEmpty() && what.test(s)) {
                    int n = Math.min(amount, s.getCount());
                    s.shrink(n);
                    amount -= n;
                }
            }
        }
        inv.setChanged();
    }

    /**
     * Trade {@code v}'s offer {@code index} {@code times} times.
     *
     * <p>Each trade goes through {@link AbstractVillager#notifyTrade}, as in the vanilla
     * menu.</p>
     */
    public static Result trade(ServerPlayer player, AbstractVillager v, int index, int times) {
        if (!trades(v)) {
            return new Result(false, Component.translatable("os.laptopmod.villagers.gone"));
        }
        if (v.isTrading() && v.getTradingPlayer() != player) {
            return new Result(false, Component.translatable("os.laptopmod.villagers.busy"));
        }
        MerchantOffers offers = v.getOffers();
        // A stale index from an older list is treated like a vanished villager.
        if (index < 0 || index >= offers.size()) {
            return new Result(false, Component.translatable("os.laptopmod.villagers.gone"));
        }
        MerchantOffer offer = offers.get(index);
        // Zero or negative becomes 1, and anything above 64 becomes 64.
        times = Mth.clamp(times, 1, 64);

        Inventory inv = player.getInventory();
        Predicate<ItemStack> payA = offer.getItemCostA()::test;
        Predicate<ItemStack> payB = offer.getItemCostB()
                .<Predicate<ItemStack>>map(c -> c::test)
                .orElse(s -> false);
        boolean sameItem = offer.getItemCostB()
                .map(ItemCost::item)
                .filter(i -> i.equals(offer.getItemCostA().item()))
                .isPresent();

        BankData bank = BankData.get(player.server);
        ExchangeData exchange = ExchangeData.get(player.server);
        String name = player.getGameProfile().getName();
        // Read this before claiming the villager, so the finally block releases only a claim this
        // call made.
        boolean wasTrading = v.getTradingPlayer() == player;

        int done = 0;
        long paid = 0;      // cents leaving the bank for emeralds
        long earned = 0;    // cents arriving in the bank from a result that was an emerald
        Component why = null;
        // Copied before any trade, so the closing message describes the result as it was offered.
        ItemStack result = offer.getResult().copy();

        // The price depends on the player (reputation, hero-of-the-village), so read it before
        // the claim below, which would make costA treat this player as already engaged.
        ItemStack costA = costA(v, offer, player);
        // Hold the villager's attention for the whole batch, as the merchant menu does.
        if (!wasTrading) {
            // While claimed, other players get "busy" from the check above.
            v.setTradingPlayer(player);
        }
        try {
            while (done < times) {
                if (offer.isOutOfStock()) {
                    why = Component.translatable("os.laptopmod.villagers.out_of_stock");
                    break;
                }

                // The player-specific price read before the claim is what gets DEBITED, consistent
                // with what the list showed.
                int a = costA.getCount();
                ItemStack costB = offer.getCostB();
                int b = costB.isEmpty() ? 0 : costB.getCount();

                // Emeralds on either side are priced through the market; refuse the trade if the
                // market cannot quote them.
                int emeraldsIn = emeralds(costA) + emeralds(costB);
                long money = Market.emeraldQuote(exchange, emeraldsIn, true);
                ItemStack preview = offer.getResult();
                int emeraldsOut = emeralds(preview);
                // A negative quote means the market cannot price it. Refusing before anything is
                // taken leaves the inventory and bank untouched.
                if (money < 0 || emeraldsOut > 0 && Market.emeraldQuote(exchange, emeraldsOut, false) < 0) {
                    why = Component.translatable("os.laptopmod.villagers.no_exchange");
                    break;
                }

                int itemsA = emerald(costA) ? 0 : a;
                int itemsB = emerald(costB) ? 0 : b;
                // When B is the same item as A, the same stacks would satisfy both checks, so the
                // two amounts must be found together.
                boolean enoughItems = sameItem && itemsB > 0
                        ? count(inv, payA) >= itemsA + itemsB
                        : count(inv, payA) >= itemsA
                                && (itemsB == 0 || count(inv, payB) >= itemsB);
                // Purchases are booked only after the loop, so the balance still includes what
                // this batch has spent and that amount must be subtracted here.
                if (money > 0 && bank.account(player.getUUID(), name).balance - paid < money) {
                    why = Component.translatable("os.laptopmod.villagers.no_money",
                            Money.format(money));
                    break;
                }
                if (!enoughItems) {
                    why = Component.translatable("os.laptopmod.villagers.no_price");
                    break;
                }

                // Take the items, then buy the emeralds through the market.
                if (itemsA > 0) {
                    take(inv, payA, itemsA);
                }
                if (itemsB > 0) {
                    // Take B with A's predicate when they are the same item, matching how the
                    // items were counted.
                    take(inv, sameItem ? payA : payB, itemsB);
                }
                if (emeraldsIn > 0) {
                    paid += Market.emeraldTrade(player.server, exchange, emeraldsIn, true);
                }

                ItemStack got = offer.assemble();
                if (emerald(got)) {
                    // The result is MONEY: it is sold on the market and goes into the bank.
                    earned += Math.max(0, Market.emeraldTrade(player.server, exchange, got.getCount(), false));
                } else {
                    inv.placeItemBackInInventory(got);
                }
                v.notifyTrade(offer);
                done++;
            }
        } finally {
            if (!wasTrading) {
                v.setTradingPlayer(null);
            }
        }

        // One booking per direction for the whole batch, not one per trade.
        long day = Bank.day(player);
        String who = v.getName().getString();
        if (paid > 0) {
            bank.book(player.getUUID(), name, -paid, day, "bank.history.villager_buy", who);
        }
        if (earned > 0) {
            bank.book(player.getUUID(), name, earned, day, "bank.history.villager_sell", who);
        }

        if (done == 0) {
            // If the loop never ran or stopped without a reason, report the villager as gone.
            return new Result(false, why != null ? why
                    : Component.translatable("os.laptopmod.villagers.gone"));
        }

        ServerLevel level = player.serverLevel();
        level.playSound(null, player.blockPosition(), SoundEvents.VILLAGER_YES,
                SoundSource.PLAYERS, 0.5f, 1.0f);
        level.playSound(null, v.blockPosition(), SoundEvents.VILLAGER_TRADE,
                SoundSource.NEUTRAL, 0.8f, 1.0f);

        if (emerald(result)) {
            // Delivering MONEY is a different story from delivering a thing, so say so, with the
            // amount that actually reached the bank.
            return new Result(true,
                    Component.translatable("os.laptopmod.villagers.traded_money", done, Money.format(earned)));
        }
        return new Result(true, Component.translatable("os.laptopmod.villagers.traded",
                done, result.getCount() * done, result.getHoverName()));
    }
}
