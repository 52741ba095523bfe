package com.ralberen.laptopmod.bank;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * One place for the bank's dealings, so a balance movement looks the same no matter
 * which caller started it.
 */
public final class Bank {

    /**
     * The current in‑game day, a number from 1 up (24000 ticks to the day).
     */
    public static long day(ServerPlayer player) {
        // Day time counts on from the world's start, so 0 to 23999 is day 1 and 30000 is day 2.
        return player.level().getDayTime() / 24000L + 1;
    }

    /** The account behind a player, opening it on the spot if they have never banked. */
    public static BankData.Account account(ServerPlayer player) {
        return BankData.get(player.server).account(player.getUUID(), player.getGameProfile().getName());
    }

    /**
     * Sweeps ore, ingots and loose cash out of a range of slots and into the account,
     * then empties those slots. Anything without a value stays where it was.
     *
     * Ore and cash are booked as separate history lines.
     *
     * @return what went in, in cents
     */
    public static long depositFrom(ServerPlayer player, Container container, int from, int to, String what) {
        // Ore and cash are summed apart so each lands on its own history line.
        long ore = 0, cash = 0;
        // from is inclusive and to exclusive.
        for (int i = from; i < to; i++) {
            ItemStack s = container.getItem(i);
            int v = Money.valueOf(s);
            // Worthless stacks stay in their slot untouched.
            if (v <= 0) {
                continue;
            }
            // Widened to long before multiplying; 64 netherite ingots at 500 come to 32,000 cents.
            long value = (long) v * s.getCount();
            if (Money.isCash(s)) {
                cash += value;
            } else {
                ore += value;
            }
            container.setItem(i, ItemStack.EMPTY);
        }
        // Marked changed once after the sweep, even when nothing moved.
        container.setChanged();
        book(player, ore, cash, what);
        return ore + cash;
    }

    /** Books an ore deposit and a cash deposit as separate lines, skipping amounts that are zero. */
    public static void book(ServerPlayer player, long ore, long cash, String what) {
        BankData bank = BankData.get(player.server);
        String me = player.getGameProfile().getName();
        // A zero amount writes no line, so a sweep that found only ore leaves no empty cash entry.
        if (ore > 0) {
            bank.book(player.getUUID(), me, ore, day(player), "bank.history.ores", what);
        }
        if (cash > 0) {
            bank.book(player.getUUID(), me, cash, day(player), "bank.history.cash_in", what);
        }
    }

    /**
     * Takes the request off the account and hands it to the player as notes and
     * coins, dropping what the inventory has no room for at their feet.
     *
     * The ledger is checked first and the items follow it: a failed withdrawal hands
     * out nothing.
     */
    public static boolean withdrawToPlayer(ServerPlayer player, long cents, String where) {
        // Zero and negative requests are refused before the ledger is touched; a negative one
        // would otherwise book as a credit.
        if (cents <= 0) {
            return false;
        }
        BankData bank = BankData.get(player.server);
        // The debit goes in first. book refuses it at an overdraft, and then no items are made.
        if (!bank.book(player.getUUID(), player.getGameProfile().getName(), -cents,
                day(player), "bank.history.cash_out", where)) {
            return false;
        }
        for (ItemStack stack : Money.cash(cents)) {
            // add returns false when the stack did not fit whole; what is left of it is dropped.
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
        }
        return true;
    }

    /**
     * A transfer to another account, addressed by its account number.
     *
     * @return {@code null} for success (after telling the receiver, when they are
     *         online), otherwise a translation key for the error
     */
    public static String transfer(ServerPlayer player, String number, long cents) {
        // The checks run in this order, so each failure maps to its own error key.
        if (cents <= 0) {
            return "os.laptopmod.bank.bad_amount";
        }
        BankData bank = BankData.get(player.server);
        UUID reader = bank.ownerOf(number);
        if (reader == null) {
            return "os.laptopmod.bank.no_account";
        }
        // A sender's own number gets its own error, ahead of the balance check.
        if (reader.equals(player.getUUID())) {
            return "os.laptopmod.bank.self";
        }
        // ownerOf found this UUID among the accounts, so existing is not null here.
        String readerName = bank.existing(reader).name;
        if (!bank.transfer(player.getUUID(), player.getGameProfile().getName(),
                reader, readerName, cents, day(player))) {
            return "os.laptopmod.bank.too_little";
        }
        // An offline receiver gets no message; the transfer shows only in their history.
        ServerPlayer there = player.server.getPlayerList().getPlayer(reader);
        if (there != null) {
            there.sendSystemMessage(Component.translatable("message.laptopmod.bank.received",
                    Money.format(cents), player.getGameProfile().getName()).withStyle(ChatFormatting.GREEN));
        }
        return null;
    }

    /** Who a number belongs to, or an empty string if nobody. */
    public static String holderOf(ServerPlayer player, String number) {
        BankData bank = BankData.get(player.server);
        UUID reader = bank.ownerOf(number);
        // An unknown or malformed number gives an empty name.
        return reader == null ? "" : bank.existing(reader).name;
    }

    /** How many notes and coins the given amount comes to. */
    public static int pieces(long cents) {
        // Counts the same split that withdrawToPlayer hands out; 12,345 cents is 1+2+3+1+2 = 9
        // pieces.
        int n = 0;
        for (ItemStack s : Money.cash(cents)) {
            n += s.getCount();
        }
        return n;
    }

    /** The total worth of the given stacks, in cents. */
    public static long value(List<ItemStack> stacks) {
        long total = 0;
        for (ItemStack s : stacks) {
            // Stacks without a value add nothing.
            total += (long) Money.valueOf(s) * s.getCount();
        }
        return total;
    }

    private Bank() {
    }
}
