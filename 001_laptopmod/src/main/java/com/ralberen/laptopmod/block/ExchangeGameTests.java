package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.bank.BankData;
import com.ralberen.laptopmod.exchange.ExchangeData;
import com.ralberen.laptopmod.exchange.Listing;
import com.ralberen.laptopmod.exchange.Market;
import com.ralberen.laptopmod.exchange.Mining;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Integration tests for the exchange: the order book and the block reward paths.
 */
@GameTestHolder("laptopmod")
@PrefixGameTestTemplate(false)
public final class ExchangeGameTests {

    /** The fair price follows stock: stock under target prices high, over target low. */
    @GameTest(template = "empty")
    public static void fairPriceFollowsStock(GameTestHelper h) {
        // A fixed seed keeps the generated quotes the same on every run, and a fresh exchange
        // leaves the server's shared one untouched.
        ExchangeData d = ExchangeData.fresh(RandomSource.create(7L));
        ExchangeData.Quote q = d.quote("APL");
        long base = q.listing.base();

        // Half and twice the target sit on either side of it, so the fair price must land on
        // either side of base.
        q.stock = q.listing.target() / 2L;
        h.assertTrue(Market.fair(q) > base, "half the stock should raise the fair price");

        q.stock = q.listing.target() * 2L;
        h.assertTrue(Market.fair(q) < base, "twice the stock should lower the fair price");
        h.succeed();
    }

    /**
     * Market buys fill, resting limit sells lock the stock, and fills and cancels settle.
     * Two traders, one apple exchange.
     */
    @GameTest(template = "empty")
    public static void ordersMatch(GameTestHelper h) {
        MinecraftServer server = h.getLevel().getServer();
        ExchangeData d = ExchangeData.fresh(RandomSource.create(3L));
        Listing apl = Listing.get("APL");
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        BankData bank = BankData.get(server);
        bank.book(a, "Alice", 1_000_00L, 1, "test", "");
        bank.book(b, "Bob", 1_000_00L, 1, "test", "");

        // Alice market-buys 100.
        ExchangeData.Quote q = d.quote("APL");
        // q is read again after the order, so these checks rely on the order updating this same
        // quote. p0 and s0 hold the values from before.
        long p0 = q.price;
        long s0 = q.stock;
        h.assertTrue(Market.order(server, d, a, "Alice", apl, true, 100, 0).ok(), "a market buy should fill");
        h.assertTrue(d.holding(a, "APL").qty == 100, "Alice should hold 100");
        h.assertTrue(q.stock == s0 - 100, "the warehouse should give the 100");
        h.assertTrue(q.price > p0, "buying should lift the price");
        h.assertTrue(bank.account(a, "Alice").balance < 1_000_00L, "Alice should have paid");

        // Alice rests a limit sell of 50 above the market.
        long between = q.price * 10010 / 10000;
        // The limit is 0.1% over the current price; at 10000 it would be 10010. The checks below
        // expect Bob's buy of 20 to fill against it.
        h.assertTrue(Market.order(server, d, a, "Alice", apl, false, 50, between).ok(), "a limit sell should rest");
        h.assertTrue(d.orders().size() == 1, "one order in the book");
        h.assertTrue(d.available(a, "APL") == 50, "half of Alice's apples are locked");

        // Bob market-buys 20 and fills against Alice's resting sell.
        long aliceBefore = bank.account(a, "Alice").balance;
        h.assertTrue(Market.order(server, d, b, "Bob", apl, true, 20, 0).ok(), "Bob's market buy should fill");
        h.assertTrue(d.holding(b, "APL").qty == 20, "Bob should hold 20");
        h.assertTrue(d.holding(a, "APL").qty == 80, "Alice sold 20 to Bob, got " + d.holding(a, "APL").qty);
        h.assertTrue(bank.account(a, "Alice").balance > aliceBefore, "Alice should be paid for them");
        h.assertTrue(d.orders().get(0).filled == 20, "her order shows 20 filled");

        // Alice cancels the rest, and should get her 30 apples back.
        long id = d.orders().get(0).id;
        h.assertTrue(Market.cancel(server, d, a, id).ok(), "Alice can cancel her order");
        // 80 is the 100 bought less the 20 sold to Bob. The 30 unfilled apples are unlocked again.
        h.assertTrue(d.orders().isEmpty() && d.available(a, "APL") == 80, "cancelling frees her apples");

        // Bob cannot sell more than the 20 he holds.
        h.assertFalse(Market.order(server, d, b, "Bob", apl, false, 21, 0).ok(), "Bob cannot sell more than he holds");
        h.succeed();
    }

    /**
     * A block pays in proportion to the hash put in. Three to one in, three to one out.
     */
    @GameTest(template = "empty")
    public static void blockPaysByShare(GameTestHelper h) {
        MinecraftServer server = h.getLevel().getServer();
        ExchangeData d = ExchangeData.get(server);
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();

        // The exchange is shared, so block height is only compared as a delta.
        Mining.findBlockNow(server);
        // The first findBlockNow closes any pending round, so the next block holds only the two
        // contributions below.
        long before = d.height();
        Mining.contribute(server, a, "Alice", 300, 1200, Mining.Source.ASIC);
        Mining.contribute(server, b, "Bob", 100, 1200, Mining.Source.PC);
        Mining.findBlockNow(server);
        h.assertTrue(d.height() == before + 1, "a block should be found");

        long ga = d.holding(a, "BLK").qty;
        long gb = d.holding(b, "BLK").qty;
        // The tolerance of 3 allows for rounding; if Bob gets 33, Alice may get 96 to 102.
        h.assertTrue(gb > 0 && Math.abs(ga - 3 * gb) <= 3,
                "Alice put in three times Bob's hash: " + ga + " vs " + gb);
        h.succeed();
    }
}
