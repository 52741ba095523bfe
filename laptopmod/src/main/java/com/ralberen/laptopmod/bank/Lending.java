package com.ralberen.laptopmod.bank;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.os.Notifications;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * Consumer lending: fixed-term deposits and loans. Pure rules here;
 * menus and command glue call in.
 */
public final class Lending {
    private Lending() {}

    /** Deposit and loan terms (days). */
    public static final int[] DEPOSIT_DAYS = {1, 7, 30};
    public static final int[] LOAN_DAYS = {7, 14, 30};

    /** Cap on concurrent deposits per account. */
    public static final int MAX_DEPOSITS = 5;
    /** Credit score: starting value and hard cap. */
    public static final int START_SCORE = 1000;
    public static final int MAX_SCORE = 1900;
    public static final int SCORE_PAID = 10;     // per on-time installment
    public static final int SCORE_PAID_OFF = 40; // bonus on full repayment
    public static final int SCORE_MISSED = 60;
    /** Catch-up cap: a long-unplayed world settles at most this many
     *  days per run rather than its whole absence. */
    public static final int MAX_CATCH_UP = 30;

    /**
     * Term factor on the configured deposit rate: half for one-day
     * deposits, 1.2x for 30 days and longer.
     */
    private static double termFactor(int days) {
        // Scales the rate by term. For example, 7 days keeps 1.0.
        if (days <= 1) return 0.5;
        if (days >= 30) return 1.2;
        return 1.0;
    }

    /** Maturity interest: cents * rate * days * factor / 10000, floored. */
    public static long depositInterest(long cents, int days) {
        // The rate is in basis points per day. For example, at 10 bp, 10000 cents for 30 days
        // gives 10000*10*30*1.2/10000 = 360.
        return (long) Math.floor((double) cents * Config.DEPOSIT_RATE_BP.get() * days * termFactor(days) / 10000.0);
    }

    /** Total owed at term end: principal + interest, rounded up. */
    public static long loanTotal(long cents, int days) {
        // For example, at 20 bp, 10000 cents for 7 days gives 10000 + 140 = 10140.
        return cents + (long) Math.ceil((double) cents * Config.LOAN_RATE_BP.get() * days / 10000.0);
    }

    /** Equal daily installment (last one smaller by construction). */
    public static long installment(long cents, int days) {
        long total = loanTotal(cents, days);
        // For example, 10140 over 7 days is 1449 a day, with a final payment of 1446. Settlement
        // caps each payment at what is left.
        return (total + days - 1) / days; // ceil
    }

    /** Borrowing limit in cents: each score point above 300 buys 500. */
    public static long limit(int score) {
        // For example, score 1000 gives 350000 cents. Any score at or below 300 gives 0.
        return Math.max(0, score - 300) * 500L;
    }

    public static boolean validTerm(int[] set, int days) {
        for (int d : set) if (d == days) return true;
        return false;
    }

    /**
     * Book an interest-bearing deposit: move {@code cents} from the
     * balance into a timed deposit. Returns an error key, or null.
     */
    public static String openDeposit(BankData bank, UUID who, String name,
                                     long cents, int days, long today) {
        if (cents <= 0 || !validTerm(DEPOSIT_DAYS, days)) return "os.laptopmod.bank.bad_amount";
        var a = bank.account(who, name);
        // Checked before booking, so a full account moves no money.
        if (a.deposits.size() >= MAX_DEPOSITS) return "os.laptopmod.bank.too_many_deposits";
        // On overdraw nothing changes and no deposit is recorded.
        if (!bank.book(who, name, -cents, today, "bank.history.deposit_open", days + "d")) {
            return "os.laptopmod.bank.too_little";
        }
        var d = new CompoundTag();
        d.putLong("id", bank.nextId());
        d.putLong("cents", cents);
        d.putInt("days", days);
        d.putLong("start", today);
        // Later config changes do not alter a deposit already open.
        d.putLong("interest", depositInterest(cents, days)); // fixed at open
        a.deposits.add(d);
        // The deposit list is changed outside book, so the data is marked dirty here.
        bank.setDirty();
        return null;
    }

    /** Early withdrawal: principal back, interest forfeit. */
    public static String breakDeposit(BankData bank, UUID who, String name, long id, long today) {
        var a = bank.account(who, name);
        for (int i = 0; i < a.deposits.size(); i++) {
            var d = a.deposits.get(i);
            if (d.getLong("id") == id) {
                // Only the principal comes back. Booking a positive amount cannot fail.
                a.deposits.remove(i);
                bank.book(who, name, d.getLong("cents"), today,
                    "bank.history.deposit_broken", d.getInt("days") + "d");
                return null;
            }
        }
        return "os.laptopmod.bank.no_deposit";
    }

    public static String takeLoan(BankData bank, UUID who, String name,
                                  long cents, int days, long today) {
        if (cents <= 0 || !validTerm(LOAN_DAYS, days)) return "os.laptopmod.bank.bad_amount";
        var a = bank.account(who, name);
        if (!a.loan.isEmpty()) return "os.laptopmod.bank.has_loan";
        // The limit applies to the principal only, not the total with interest.
        if (cents > limit(a.score)) return "os.laptopmod.bank.over_limit";
        var l = new CompoundTag();
        l.putLong("principal", cents);
        l.putLong("left", loanTotal(cents, days));
        l.putLong("installment", installment(cents, days));
        l.putInt("days", days);
        l.putLong("start", today);
        l.putInt("missed", 0);
        a.loan = l;
        bank.book(who, name, cents, today, "bank.history.loan", days + "d");
        return null;
    }

    /** Repay the remaining balance in one go (payments automatically
     *  draw down daily; this is for paying off early). */
    public static String repay(BankData bank, UUID who, String name, long today) {
        var a = bank.account(who, name);
        if (a.loan.isEmpty()) return "os.laptopmod.bank.no_loan";
        long left = a.loan.getLong("left");
        // Pays the whole amount left, including any fees, or nothing at all.
        if (!bank.book(who, name, -left, today, "bank.history.loan_payment", "all")) {
            return "os.laptopmod.bank.too_little";
        }
        a.loan = new CompoundTag();
        // Early payoff gives only the payoff bonus, not SCORE_PAID.
        a.score = Math.min(MAX_SCORE, a.score + SCORE_PAID_OFF);
        bank.setDirty();
        return null;
    }

    // ── daily settlement ────────────────────────────────────────────────

    /** Cheap no-op until a day has actually passed. */
    public static void tick(MinecraftServer server) {
        var bank = BankData.get(server);
        // Ticks 0 to 23999 are day 1. For example, day time 48000 is day 3.
        long today = server.overworld().getDayTime() / 24000L + 1; // align with ledger stamps
        // The first tick only records today, so nothing is settled back in time.
        if (bank.lastSettled == 0) { bank.lastSettled = today; bank.setDirty(); return; }
        // If world time moves backwards, settlement waits until today passes lastSettled again.
        if (today <= bank.lastSettled) return;
        // For example, with lastSettled 10 and today 100, settlement starts at 71. Days 11 to 70
        // are skipped outright.
        long from = Math.max(bank.lastSettled + 1, today - MAX_CATCH_UP + 1);
        for (long day = from; day <= today; day++) settle(server, bank, day);
        bank.lastSettled = today;
        bank.setDirty();
    }

    /** One day's maturities, interest, and installments, for everyone. */
    public static void settle(MinecraftServer server, BankData bank, long day) {
        // Iterates a snapshot so booking cannot disturb the iteration.
        for (Map.Entry<UUID, BankData.Account> e : List.copyOf(bank.accounts().entrySet())) {
            UUID who = e.getKey();
            var a = e.getValue();

            // maturing deposits pay out principal + precomputed interest
            for (int i = a.deposits.size() - 1; i >= 0; i--) {
                var d = a.deposits.get(i);
                // For example, a 7-day deposit started on day 5 pays on day 12, or on the first
                // settled day after that.
                if (day >= d.getLong("start") + d.getInt("days")) {
                    a.deposits.remove(i);
                    bank.book(who, a.name, d.getLong("cents"), day,
                        "bank.history.deposit_close", d.getInt("days") + "d");
                    // Zero interest books no history line.
                    if (d.getLong("interest") > 0) {
                        bank.book(who, a.name, d.getLong("interest"), day,
                            "bank.history.interest", d.getInt("days") + "d");
                    }
                    notify(server, who, "deposit",
                        Money.format(d.getLong("cents") + d.getLong("interest")));
                }
            }

            // loan installment: due daily starting the day after taking it
            if (!a.loan.isEmpty() && day > a.loan.getLong("start")) {
                var l = a.loan;
                // Capped at what is left, so the last payment never overcharges.
                long due = Math.min(l.getLong("installment"), l.getLong("left"));
                if (bank.book(who, a.name, -due, day, "bank.history.loan_payment", "")) {
                    l.putLong("left", l.getLong("left") - due);
                    l.putInt("missed", 0);
                    a.score = Math.min(MAX_SCORE, a.score + SCORE_PAID);
                    // Never below zero, because due never exceeds left.
                    if (l.getLong("left") <= 0) {
                        a.loan = new CompoundTag();
                        a.score = Math.min(MAX_SCORE, a.score + SCORE_PAID_OFF);
                        notify(server, who, "loan_paid", "");
                    }
                } else {
                    // missed day: a 10% fee is added to what is left, plus a score hit
                    long fee = Math.max(1, due / 10);
                    l.putLong("left", l.getLong("left") + fee);
                    l.putInt("missed", l.getInt("missed") + 1);
                    // The score floor is 0.
                    a.score = Math.max(0, a.score - SCORE_MISSED);
                    notify(server, who, "loan_missed", Money.format(due));
                }
            }
        }
        bank.setDirty();
    }

    private static void notify(MinecraftServer server, UUID who, String what, String amount) {
        Notifications.post(server, who, "bank",
            Component.translatable("os.laptopmod.notify." + what, amount),
            what.equals("loan_missed") ? Notifications.Severity.WARNING
                                       : Notifications.Severity.INFO);
    }

    /** The lending part of the synced account view. */
    public static CompoundTag toTag(BankData.Account a) {
        var t = new CompoundTag();
        var deps = new ListTag();
        for (var d : a.deposits) deps.add(d.copy());
        t.put("deposits", deps);
        t.put("loan", a.loan.copy());
        t.putInt("score", a.score);
        // Limit and rates go along so the client needs no config of its own.
        t.putLong("limit", limit(a.score));
        t.putInt("depositBp", Config.DEPOSIT_RATE_BP.get());
        t.putInt("loanBp", Config.LOAN_RATE_BP.get());
        return t;
    }
}
