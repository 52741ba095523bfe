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

@GameTestHolder("laptopmod")
@PrefixGameTestTemplate(false)
public final class ExchangeGameTests {
    @GameTest(template = "empty")
    public static void fairPriceFollowsStock(GameTestHelper h) {
        // A seeded fresh ExchangeData keeps the test repeatable and apart from the server's saved
        // exchange.
        ExchangeData d = ExchangeData.fresh(RandomSource.create(7));
        ExchangeData.Quote q = d.quote("APL");
        long base = q.listing.base();

        // Only the stock changes between the two checks, so any move in the fair price comes from
        // the stock.
        q.stock = q.listing.target() / 2;
        h.assertTrue(Market.fair(q) > base, "half the stock should raise the fair price");
        q.stock = q.listing.target() * 2;
        h.assertTrue(Market.fair(q) < base, "twice the stock should lower the fair price");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void ordersMatch(GameTestHelper h) {
        MinecraftServer server = h.getLevel().getServer();
        ExchangeData d = ExchangeData.fresh(RandomSource.create(3));
        Listing apl = Listing.get("APL");
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();

        //1000.00 each, in cents
        BankData bank = BankData.get(server);
        // Cents are booked at game time 1. Each test uses new random UUIDs, so other tests'
        // accounts are untouched.
        bank.book(a, "Alice", 100_000, 1, "test", "");
        bank.book(b, "Bob", 100_000, 1, "test", "");

        //a market buy fills against the warehouse
        ExchangeData.Quote q = d.quote("APL");
        long p0 = q.price, s0 = q.stock;
        // A limit of 0 is a market order.
        h.assertTrue(Market.order(server, d, a, "Alice", apl, true, 100, 0).ok(), "a market buy should fill");
        h.assertTrue(d.holding(a, "APL").qty == 100, "Alice should hold 100");
        h.assertTrue(q.stock == s0 - 100, "the warehouse should give the 100");
        h.assertTrue(q.price > p0, "buying should lift the price");
        h.assertTrue(bank.account(a, "Alice").balance < 100_000, "Alice should have paid");

        //a sell limit rests in the book, its apples locked
        long between = q.price * 10010 / 10000; //0.1% above: rests, but inside the band
        h.assertTrue(Market.order(server, d, a, "Alice", apl, false, 50, between).ok(), "a limit sell should rest");
        h.assertTrue(d.orders().size() == 1, "one order in the book");
        // Locked apples still count in qty (100) but not in available (50).
        h.assertTrue(d.available(a, "APL") == 50, "half of Alice's apples are locked");

        //another buys at market: matched straight against the resting ask
        long aliceBefore = bank.account(a, "Alice").balance;
        h.assertTrue(Market.order(server, d, b, "Bob", apl, true, 20, 0).ok(), "Bob's market buy should fill");
        h.assertTrue(d.holding(b, "APL").qty == 20, "Bob should hold 20");
        // Bob's 20 come from Alice's resting ask, not the warehouse, so her holding drops from 100
        // to 80.
        h.assertTrue(d.holding(a, "APL").qty == 80, "Alice sold 20 to Bob, got " + d.holding(a, "APL").qty);
        h.assertTrue(bank.account(a, "Alice").balance > aliceBefore, "Alice should be paid for them");
        h.assertTrue(d.orders().getFirst().filled == 20, "her order shows 20 filled");

        //cancel the rest, the apples come back
        long id = d.orders().getFirst().id;
        h.assertTrue(Market.cancel(server, d, a, id).ok(), "Alice can cancel her order");
        // Cancelling frees the 30 unfilled apples, so all 80 she holds are available again.
        h.assertTrue(d.orders().isEmpty() && d.available(a, "APL") == 80, "cancelling frees her apples");

        //cannot sell what is not there
        h.assertFalse(Market.order(server, d, b, "Bob", apl, false, 21, 0).ok(), "Bob cannot sell more than he holds");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void pumpAndDumpLoses(GameTestHelper h) {
        MinecraftServer server = h.getLevel().getServer();
        ExchangeData d = ExchangeData.fresh(RandomSource.create(11));
        Listing wht = Listing.get("WHT");
        UUID a = UUID.randomUUID();

        BankData bank = BankData.get(server);
        bank.book(a, "Pumper", 10_000_000, 1, "test", "");
        long start = bank.account(a, "Pumper").balance;

        //buy the whole warehouse
        ExchangeData.Quote q = d.quote("WHT");
        // Asking for the whole stock may fill only in part, so what was bought is read back from
        // the holding.
        Market.order(server, d, a, "Pumper", wht, true, q.stock, 0);
        long held = d.holding(a, "WHT").qty;
        h.assertTrue(held > 0, "the buy should fill at least in part");

        //hold for a while as the market steps on
        long now = server.overworld().getGameTime();
        RandomSource r = RandomSource.create(5);
        for (int i = 0; i < 60; i++) {
            now += 100;
            // The market is stepped 60 times, 100 ticks apart, with its own seeded random.
            Market.step(null, d, now, r);
        }

        //sell all back
        for (int i = 0; i < 20 && d.holding(a, "WHT").qty > 0; i++) {
            if (!Market.order(server, d, a, "Pumper", wht, false, d.holding(a, "WHT").qty, 0).ok()) break;
        }
        long left = d.holding(a, "WHT").qty;
        // Anything left unsold is counted at the quote's price.
        long end = bank.account(a, "Pumper").balance + wht.value(left, q.price) / 100;
        // The pumper may end at most 2% up: a start of 10_000_000 must end below 10_200_000.
        h.assertTrue(end * 100 < start * 102, "pump and dump earned " + (end - start) + " cents on " + start);
        h.succeed();
    }

    /** Buying and immediately selling has to return less than it cost, the spread is taken from either leg. */
    @GameTest(template = "empty")
    public static void roundTripLoses(GameTestHelper h) {
        MinecraftServer server = h.getLevel().getServer();
        ExchangeData d = ExchangeData.fresh(RandomSource.create(13));
        Listing apl = Listing.get("APL");
        UUID a = UUID.randomUUID();

        BankData bank = BankData.get(server);
        bank.book(a, "Trader", 1_000_000, 1, "test", "");
        long start = bank.account(a, "Trader").balance;

        h.assertTrue(Market.order(server, d, a, "Trader", apl, true, 1000, 0).ok(), "the buy should fill");
        // The whole holding is sold, however much the buy actually filled.
        h.assertTrue(Market.order(server, d, a, "Trader", apl, false, d.holding(a, "APL").qty, 0).ok(), "the sale should fill");
        h.assertTrue(bank.account(a, "Trader").balance < start, "a round trip should cost money");
        h.succeed();
    }

    /** What the exchange takes from the buyers it later pays to the sellers; it does not create money for a sale. */
    @GameTest(template = "empty")
    public static void makerPaysFromTreasury(GameTestHelper h) {
        MinecraftServer server = h.getLevel().getServer();
        ExchangeData d = ExchangeData.fresh(RandomSource.create(17));
        Listing brd = Listing.get("BRD");
        UUID a = UUID.randomUUID();

        BankData bank = BankData.get(server);
        bank.book(a, "Baker", 1_000_000, 1, "test", "");

        //money comes in: what the buyer pays is banked
        long t0 = d.treasury();
        h.assertTrue(Market.order(server, d, a, "Baker", brd, true, 100, 0).ok(), "the buy should fill");
        h.assertTrue(d.treasury() > t0, "what the buyer paid goes into the treasury");

        //empty the treasury: a sale is refused, not minted for
        d.addTreasury(-d.treasury());
        h.assertFalse(Market.order(server, d, a, "Baker", brd, false, 100, 0).ok(),
                "an empty treasury buys nothing");

        //with money back, the sale is paid out of it
        d.addTreasury(t0);
        long before = d.treasury();
        h.assertTrue(Market.order(server, d, a, "Baker", brd, false, 100, 0).ok(), "a full treasury buys again");
        h.assertTrue(d.treasury() < before, "the sale is paid out of the treasury");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void emeraldsFollowTheExchange(GameTestHelper h) {
        MinecraftServer server = h.getLevel().getServer();
        ExchangeData d = ExchangeData.fresh(RandomSource.create(19));

        //a quote costing more than it pays, and buying moves the price
        long buy = Market.emeraldQuote(d, 10, true);
        long sell = Market.emeraldQuote(d, 10, false);
        // The buy quote must be above the sell quote, and the sell quote above zero.
        h.assertTrue(buy > sell && sell > 0, "10 emeralds cost " + buy + " and pay " + sell);

        Market.emeraldTrade(server, d, 300, true);
        // 300 emeralds are bought first, so the price for the next 10 must have risen.
        h.assertTrue(Market.emeraldQuote(d, 10, true) > buy, "buying many emeralds should make them dearer");
        h.succeed();
    }

    /** An order far outside the price band is refused. */
    @GameTest(template = "empty")
    public static void priceBandHolds(GameTestHelper h) {
        MinecraftServer server = h.getLevel().getServer();
        ExchangeData d = ExchangeData.fresh(RandomSource.create(23));
        Listing apl = Listing.get("APL");
        UUID a = UUID.randomUUID();
        BankData.get(server).book(a, "Alice", 1_000_000, 1, "test", "");

        //a buy at ten times the top of the band is refused, not put into the book
        ExchangeData.Quote q = d.quote("APL");
        // Ten times the top of the band is refused outright, not put in the book.
        h.assertFalse(Market.order(server, d, a, "Alice", apl, true, 10, Market.bandHigh(q) * 10).ok(),
                "a buy far above the limit is refused");

        //a huge price: no overflow into "fills at any price"
        h.assertFalse(Market.order(server, d, a, "Alice", apl, true, 10, Long.MAX_VALUE / 2).ok(),
                "a huge price neither overflows nor rests");
        h.succeed();
    }

    /** The difficulty has to follow the hash power. */
    @GameTest(template = "empty")
    public static void difficultyRetargets(GameTestHelper h) {
        long d0 = 600_000;
        h.assertTrue(Mining.retarget(d0, 600, 600) == d0, "on time: unchanged");
        h.assertTrue(Mining.retarget(d0, 150, 600) > d0, "too fast: harder");
        h.assertTrue(Mining.retarget(d0, 2400, 600) < d0, "too slow: easier");
        //a burst is capped at x4, and one step goes a quarter of the way there
        h.assertTrue(Mining.retarget(d0, 1, 600) == d0 * 7 / 4, "capped at x4, a quarter of the way: x1.75, got " + Mining.retarget(d0, 1, 600));
        //and the floor holds
        h.assertTrue(Mining.retarget(10, 100_000, 600) == 6000, "never under the floor");

        //a block found in a burst leaves the next one harder
        MinecraftServer server = h.getLevel().getServer();
        ExchangeData d = ExchangeData.get(server);
        // ExchangeData.get is the server's shared state, so any half-done block is finished first
        // to start at a known height.
        Mining.findBlockNow(server); //start clean
        long height = d.height();
        long diff = d.difficulty();
        Mining.contribute(server, UUID.randomUUID(), "Fast", (diff + 1) / 2, 40, Mining.Source.ASIC);
        Mining.checkNow(server);
        h.assertTrue(d.height() == height + 1, "the work reached the difficulty: a block");
        h.assertTrue(d.difficulty() > diff, "and the next one is harder: " + diff + " -> " + d.difficulty());
        //and without work, nothing happens: no free coins
        Mining.checkNow(server);
        // A second check with no new work must not add a block.
        h.assertTrue(d.height() == height + 1, "no work, no block");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void blockPaysByShare(GameTestHelper h) {
        MinecraftServer server = h.getLevel().getServer();
        ExchangeData d = ExchangeData.get(server);
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();

        //clear any half-done block first
        Mining.findBlockNow(server);
        long height = d.height();

        //three times the others' hash, three times the take
        Mining.contribute(server, a, "Alice", 300, 1200, Mining.Source.ASIC);
        Mining.contribute(server, b, "Bob", 100, 1200, Mining.Source.PC);
        Mining.findBlockNow(server);

        h.assertTrue(d.height() == height + 1, "a block should be found");
        long ga = d.holding(a, "BLK").qty;
        long gb = d.holding(b, "BLK").qty;
        // Integer division of the reward may be off by a few units, so a gap of 3 is allowed.
        h.assertTrue(gb > 0 && Math.abs(ga - 3 * gb) <= 3,
                "Alice put in three times Bob's hash: " + ga + " vs " + gb);
        h.succeed();
    }
}
