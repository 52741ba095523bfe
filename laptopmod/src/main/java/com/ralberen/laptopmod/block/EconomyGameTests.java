/*
 * Game tests that run against the server's live bank and company data. Each test gives fresh
 * random accounts their starting money, then drives the lending, grid-billing and company code and
 * checks balances, loan fields, scores and share holdings. Every Lending and Companies call used
 * here returns null on success and a non-null value when it refuses, so each check tests for that.
 * The time passed to settle is counted in the same unit as deposit and loan terms, so DAY + 7
 * reaches a 7-day term.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.bank.BankData;
import com.ralberen.laptopmod.bank.Lending;
import com.ralberen.laptopmod.exchange.Companies;
import com.ralberen.laptopmod.exchange.Listing;
import com.ralberen.laptopmod.registry.ModBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Tests of the economy: deposits with a rate, credit, grid power bills, and the public companies. */
@GameTestHolder("laptopmod")
@PrefixGameTestTemplate(false)
public final class EconomyGameTests {
    //the game time the tests start at
    private static final long DAY = 5000;

    /**
     * A new random UUID keeps each run's accounts apart in the shared bank data. A booking of 0
     * still opens the account, which the loan test relies on.
     */
    private static UUID rich(BankData bank, String name, long cents) {
        UUID id = UUID.randomUUID();
        bank.book(id, name, cents, DAY, "test", "");
        return id;
    }

    @GameTest(template = "empty")
    public static void depositsEarnInterest(GameTestHelper h) {
        MinecraftServer server = h.getLevel().getServer();
        BankData bank = BankData.get(server);
        UUID a = rich(bank, "Saver", 100_000);

        // After this deposit, 50,000 of the 100,000 are left on the balance.
        h.assertTrue(Lending.openDeposit(bank, a, "Saver", 50_000, 7, DAY) == null, "a 7-day deposit opens");
        h.assertTrue(bank.existing(a).balance == 50_000, "the money left the balance");
        // 60,000 is more than the 50,000 still on the balance, so this is refused.
        h.assertTrue(Lending.openDeposit(bank, a, "Saver", 60_000, 30, DAY) != null, "not more than there is");
        h.assertTrue(Lending.openDeposit(bank, a, "Saver", 1000, 5, DAY) != null, "only 1, 7 or 30 days");

        // The interest is worked out separately here so the payout at maturity can be checked to
        // the exact cent.
        long interest = Lending.depositInterest(50_000, 7);
        h.assertTrue(interest > 0, "it earns something");

        //not before the term
        Lending.settle(server, bank, DAY + 6);
        // DAY + 6 is one short of the 7-day term, so nothing comes back yet.
        h.assertTrue(bank.existing(a).balance == 50_000, "not before its term");

        Lending.settle(server, bank, DAY + 7);
        // The 50,000 left plus the returned 50,000 principal, plus the interest.
        h.assertTrue(bank.existing(a).balance == 100_000 + interest,
                "back with interest: " + bank.existing(a).balance);

        //broken before the end: the money, no interest
        Lending.openDeposit(bank, a, "Saver", 10_000, 30, DAY);
        // The matured deposit is gone, so the first entry is the new 30-day deposit, and its id is
        // what breakDeposit takes.
        long id = bank.existing(a).deposits.getFirst().getLong("id");
        h.assertTrue(Lending.breakDeposit(bank, a, "Saver", id, DAY + 3) == null, "broken early");
        // The 10,000 taken at opening comes back in full, so the balance is as it was before
        // opening.
        h.assertTrue(bank.existing(a).balance == 100_000 + interest
                && bank.existing(a).deposits.isEmpty(), "the money, no interest");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void loansAndCreditScore(GameTestHelper h) {
        MinecraftServer server = h.getLevel().getServer();
        BankData bank = BankData.get(server);
        UUID b = rich(bank, "Borrower", 0);
        BankData.Account acc = bank.existing(b);
        // acc is read again after each Lending call, so those calls must change this same account
        // object.
        h.assertTrue(acc.score == 1000, "new accounts start at 1000");

        long limit = Lending.limit(acc.score);
        h.assertTrue(Lending.takeLoan(bank, b, "Borrower", limit + 1, 7, DAY) != null, "not over the limit");
        // Accepting 100,000 while limit + 1 is refused means the limit at score 1000 is at least
        // 100,000.
        h.assertTrue(Lending.takeLoan(bank, b, "Borrower", 100_000, 7, DAY) == null, "a loan within the limit");
        h.assertTrue(acc.balance == 100_000, "paid out at once");
        h.assertTrue(Lending.takeLoan(bank, b, "Borrower", 1000, 7, DAY) != null, "one loan at a time");

        long total = Lending.loanTotal(100_000, 7);
        long inst = Lending.installment(100_000, 7);
        // left starts at the whole amount to repay, which is more than the principal.
        h.assertTrue(acc.loan.getLong("left") == total && total > 100_000, "it costs interest");

        //an on-time payment: the installment leaves, the score rises
        Lending.settle(server, bank, DAY + 1);
        // One settle a day later takes one installment and raises the score from 1000 to 1010.
        h.assertTrue(acc.balance == 100_000 - inst && acc.score == 1010, "an installment, +score");

        //a missed payment: a late fee on top, less score
        bank.book(b, "Borrower", -acc.balance, DAY + 1, "test", "");
        // The booking just before this empties the balance, so the next installment cannot be
        // paid. left is kept to show that a fee was added to it.
        long left = acc.loan.getLong("left");
        Lending.settle(server, bank, DAY + 2);
        h.assertTrue(acc.loan.getLong("left") > left && acc.loan.getInt("missed") == 1, "missed: a late fee on top");
        // The missed payment takes the score from 1010 down to 950.
        h.assertTrue(acc.score == 950, "and less score");
        h.assertTrue(Lending.repay(bank, b, "Borrower", DAY + 2) != null, "cannot repay without money");

        //paying everything off: the loan is closed, the score rises
        bank.book(b, "Borrower", acc.loan.getLong("left"), DAY + 2, "test", "");
        // Booking exactly the amount left makes full repayment possible and leaves a balance of 0
        // afterwards.
        int before = acc.score;
        h.assertTrue(Lending.repay(bank, b, "Borrower", DAY + 2) == null
                && acc.loan.isEmpty() && acc.balance == 0, "paid off");
        h.assertTrue(acc.score == before + 40, "paying off raises the score");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void gridConnectionBills(GameTestHelper h) {
        //the tariff: peak, night and day rates by the hour of the day
        h.assertTrue(GridTariff.hour(0) == 6 && GridTariff.hour(18000) == 0, "day time 0 is 06:00, 18000 midnight");
        // The rate multipliers at these three times: 2.0 for peak, 0.5 for night and 1.0 for day.
        h.assertTrue(GridTariff.rate(12000) == 2.0 && GridTariff.rate(18000) == 0.5
                && GridTariff.rate(6000) == 1.0, "peak, night, day");

        MinecraftServer server = h.getLevel().getServer();
        BankData bank = BankData.get(server);
        UUID owner = rich(bank, "Payer", 10_000);
        BlockPos at = new BlockPos(1, 1, 1);
        // The registry entry holds the grid generator, and the block entity it places is read back
        // below.
        h.setBlock(at, (Block) ModBlocks.GENERATORS.get(GeneratorBlock.Type.GRID).get());
        GeneratorBlock.GeneratorEntity g = (GeneratorBlock.GeneratorEntity) h.getBlockEntity(at);

        // With no owner there is nobody to bill, so the grid gives no power.
        h.assertTrue(g.gridTick(false) == 0, "nobody to bill: no power");
        g.setOwner(owner, "Payer");

        //sixty ticks of power while the account can pay
        for (int i = 0; i < 60; i++) {
            h.assertTrue(g.gridTick(false) > 0, "power while the account can pay");
            g.energy.drain(400); //the cable takes what it gave
        }
        // gridTick(true) is the billing tick. It charges the owner for the energy drawn since the
        // last bill, and billed() reports that amount.
        g.gridTick(true);
        h.assertTrue(g.billed() > 0 && bank.existing(owner).balance == 10_000 - g.billed(),
                "billed: " + g.billed());

        //the account empties: the lines go dark
        bank.book(owner, "Payer", -bank.existing(owner).balance, DAY, "test", "");
        // With a zero balance, sixty more ticks build up a bill the billing tick cannot collect,
        // which sets cutOff.
        for (int i = 0; i < 60; i++) {
            g.gridTick(false);
            g.energy.drain(400);
        }
        g.gridTick(true);
        h.assertTrue(g.cutOff() && g.gridTick(false) == 0, "an empty account cuts it off");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void companiesAndShares(GameTestHelper h) {
        MinecraftServer server = h.getLevel().getServer();
        BankData bank = BankData.get(server);
        Companies cs = Companies.get(server);

        UUID ceo = rich(bank, "Ceo", 1_000_000);
        UUID inv = rich(bank, "Investor", 200_000);

        //a free random symbol; taken and too short ones are refused
        String sym = "Q" + (char) ('A' + h.getLevel().random.nextInt(26))
                + (char) ('A' + h.getLevel().random.nextInt(26))
                + (char) ('A' + h.getLevel().random.nextInt(26));
        // Only the last letter is redrawn until the symbol is free. substring(0, 3) keeps "Q" and
        // the two letters after it.
        while (!cs.symbolFree(sym))
            sym = sym.substring(0, 3) + (char) ('A' + h.getLevel().random.nextInt(26));
        h.assertFalse(cs.symbolFree("BLK"), "an exchange symbol is taken");
        h.assertFalse(cs.symbolFree("AB"), "too short");

        //founding: the fee is paid, the founder holds every share
        long fee = Config.COMPANY_FEE.get();
        // 1000 is the share count, which matches the founder's holding checked below.
        h.assertTrue(cs.found(bank, ceo, "Ceo", sym, "Test Mining", 1000, 500, DAY) == null, "founded");
        h.assertTrue(bank.existing(ceo).balance == 1_000_000 - fee, "the fee was paid");

        Companies.Company c = cs.get(sym);
        h.assertTrue(c.held(ceo) == 1000, "the founder holds every share");

        //offering: not more than is held, two offers at a time
        h.assertTrue(cs.offer(ceo, "Ceo", sym, 1001, 600) != null, "not more than held");
        h.assertTrue(cs.offer(ceo, "Ceo", sym, 100, 600) == null
                && cs.offer(ceo, "Ceo", sym, 100, 500) == null, "two offers");
        // The two offers already hold 200 shares, so only 800 of the 1000 can still be offered.
        h.assertTrue(cs.offer(ceo, "Ceo", sym, 801, 500) != null, "offered shares cannot be offered twice");
        long ceoBefore = bank.existing(ceo).balance;

        //trading: the seller gets the value, the buyer pays it and the fee
        long invBefore = bank.existing(inv).balance;
        // A buy of 150 fills from the cheapest offer first: 100 at 500, then 50 of the 100 at 600.
        Companies.Bought b = cs.buy(bank, inv, "Investor", sym, 150, 0, DAY);
        h.assertTrue(b.error() == null && b.qty() == 150, "bought 150: " + b.error());
        // 50,000 + 30,000 = 80,000 for the seller.
        long value = 100 * 500 + 50 * 600;
        h.assertTrue(bank.existing(ceo).balance == ceoBefore + value, "the seller got the value");
        h.assertTrue(invBefore - bank.existing(inv).balance == b.cost() && b.cost() > value,
                "the buyer paid it and the fee");
        // lastPrice is 600, the price of the last fill.
        h.assertTrue(c.held(inv) == 150 && c.held(ceo) == 850 && c.lastPrice == 600,
                "shares moved, the price is the last trade");

        //nobody trades with themselves
        h.assertTrue(cs.buy(bank, ceo, "Ceo", sym, 10, 0, DAY).qty() == 0,
                "nobody buys their own offers");

        //dividends: the CEO pays, the holders are paid by the shares they hold
        h.assertTrue(cs.dividend(bank, inv, sym, 10, DAY) != null, "only the CEO pays dividends");
        h.assertTrue(cs.dividend(bank, ceo, sym, 10, DAY) != null, "not from an empty company account");
        // The company's own account, booked under "[" + sym + "]", gets 20,000 so it can pay the
        // dividend.
        bank.book(c.account(), "[" + sym + "]", 20_000, DAY, "test", "");
        long invCash = bank.existing(inv).balance;
        h.assertTrue(cs.dividend(bank, ceo, sym, 10, DAY) == null, "a dividend of 10 cents a share");
        // The investor gets 150 × 10 = 1,500. The company pays 1000 × 10 = 10,000, for every
        // share, the CEO's 850 included.
        h.assertTrue(bank.existing(inv).balance == invCash + 150 * 10
                && bank.existing(c.account()).balance == 20_000 - 1000 * 10, "paid by the shares held");
        h.succeed();
    }

    /** Hardware parts are listed on the exchange. */
    @GameTest(template = "empty")
    public static void partsOnTheExchange(GameTestHelper h) {
        // Listings are looked up by symbol with no server or saved data.
        Listing cpu = Listing.get("CPU1");
        Listing gpu = Listing.get("GPU5");
        h.assertTrue(cpu != null && gpu != null, "listed");
        h.assertTrue(cpu.item() != null && cpu.sector() == Listing.Sector.HARDWARE && !cpu.food(),
                "a hardware listing with its item");
        h.assertTrue(gpu.base() > cpu.base(), "a tier 5 card costs more than a tier 1 CPU");
        h.succeed();
    }
}
