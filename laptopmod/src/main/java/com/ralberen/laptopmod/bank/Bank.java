package com.ralberen.laptopmod.bank;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Shared bank mechanics. */
public final class Bank {
    /** Minecraft day number, 1-based. */
    public static long day(ServerPlayer player) {
        // A day is 24000 ticks. Day time 0 to 23999 is day 1, and 24000 is day 2.
        return player.level().getDayTime() / 24000L + 1;
    }

    public static BankData.Account account(ServerPlayer player) {
        return BankData.get(player.server).account(player.getUUID(), player.getGameProfile().getName());
    }

    /**
     * Turns every item with a money value in [from, to) of a container into
     * money: sums and clears those slots, dirties the container and books one
     * history entry for ores and one for cash. Returns the booked amount.
     */
    public static long depositFrom(ServerPlayer player, Container container, int from, int to, String what) {
        // Ore value and cash are kept apart so each gets its own history entry.
        long cents = 0;
        long cash = 0;
        for (int i = from; i < to; i++) {
            ItemStack s = container.getItem(i);
            int v = Money.valueOf(s);
            if (v > 0) {
                // Multiplied as long so a large value times count cannot overflow int.
                long sum = (long) v * s.getCount();
                if (Money.isCash(s)) {
                    cash += sum;
                } else {
                    cents += sum;
                }
                // Only slots with a value are cleared; everything else stays in place.
                container.setItem(i, ItemStack.EMPTY);
            }
        }
        // The container is marked changed even when nothing moved; book skips zero amounts.
        container.setChanged();
        Bank.book(player, cents, cash, what);
        return cents + cash;
    }

    /** Books freshly deposited money, with separate history entries for ores and cash. */
    public static void book(ServerPlayer player, long oreCents, long cashCents, String what) {
        BankData bank = BankData.get(player.server);
        String name = player.getGameProfile().getName();
        if (oreCents > 0) {
            bank.book(player.getUUID(), name, oreCents, day(player), "bank.history.ores", what);
        }
        if (cashCents > 0) {
            bank.book(player.getUUID(), name, cashCents, day(player), "bank.history.cash_in", what);
        }
    }

    /** Takes banknotes out of the account and into the player's inventory. */
    public static boolean withdrawToPlayer(ServerPlayer player, long cents, String where) {
        // Zero or negative amounts are refused before the account is touched.
        if (cents <= 0) {
            return false;
        }
        BankData bank = BankData.get(player.server);
        // Booked as a negative amount; notes are handed out only if the booking succeeds.
        if (!bank.book(player.getUUID(), player.getGameProfile().getName(), -cents, day(player),
                "bank.history.cash_out", where)) {
            return false;
        }
        for (ItemStack s : Money.cash(cents)) {
            // Banknotes that do not fit in the inventory are dropped at the player.
            if (!player.getInventory().add(s)) {
                player.drop(s, false);
            }
        }
        return true;
    }

    /**
     * Moves money to a card number. Returns an error key, or null on
     * success. The recipient gets a notification and, if online, a chat message.
     */
    public static String transfer(ServerPlayer player, String number, long cents) {
        if (cents <= 0) {
            return "os.laptopmod.bank.bad_amount";
        }
        BankData bank = BankData.get(player.server);
        UUID to = bank.ownerOf(number);
        // ownerOf gives null for an unknown card number.
        if (to == null) {
            return "os.laptopmod.bank.no_account";
        }
        if (to.equals(player.getUUID())) {
            return "os.laptopmod.bank.self";
        }
        BankData.Account target = bank.existing(to);
        // Any refusal from the bank transfer is reported as too little money.
        if (!bank.transfer(player.getUUID(), player.getGameProfile().getName(),
                to, target.name, cents, day(player))) {
            return "os.laptopmod.bank.too_little";
        }
        // The notification is posted whether or not the recipient is online; the chat message only
        // goes to an online recipient.
        com.ralberen.laptopmod.os.Notifications.post(player.server, to, "bank",
                Component.translatable("os.laptopmod.notify.bank",
                        Money.format(cents), player.getGameProfile().getName()),
                com.ralberen.laptopmod.os.Notifications.Severity.INFO);
        ServerPlayer online = player.server.getPlayerList().getPlayer(to);
        if (online != null) {
            online.sendSystemMessage(Component.translatable("message.laptopmod.bank.received",
                            Money.format(cents), player.getGameProfile().getName())
                    .withStyle(net.minecraft.ChatFormatting.GREEN));
        }
        return null;
    }

    /** The holder's name behind a card number, or "" if there is none. */
    public static String holderOf(ServerPlayer player, String number) {
        BankData bank = BankData.get(player.server);
        UUID to = bank.ownerOf(number);
        return to == null ? "" : bank.existing(to).name;
    }

    /** Total number of cash items a cent amount breaks into. */
    public static int pieces(long cents) {
        int n = 0;
        for (ItemStack s : Money.cash(cents)) {
            n += s.getCount();
        }
        return n;
    }

    /** Sum value of a list of stacks. */
    public static long value(List<ItemStack> stacks) {
        long v = 0;
        for (ItemStack s : stacks) {
            // Cast to long so value times count cannot overflow int.
            v += (long) Money.valueOf(s) * s.getCount();
        }
        return v;
    }

    private Bank() {}
}
