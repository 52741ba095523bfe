/*
 * Handles the Bank app's requests for the current player, and every reply is sent as "bank_info".
 * Each action first passes requireOnline, then acts through Bank, Lending or BankData, which
 * return a translation key on failure or null on success. bankInfo builds the reply from the
 * account, the lending state, the current day, an ok flag and an optional message. A successful
 * action plays a sound before replying.
 */
package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.bank.Bank;
import com.ralberen.laptopmod.bank.BankData;
import com.ralberen.laptopmod.bank.Lending;
import com.ralberen.laptopmod.bank.Money;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/** Bank app operations on the banking data. */
final class BankOs extends OsContext {
    BankOs(OsContext from) {
        super(from);
    }

    /**
     * When msg is null the "msg" key is left out of the reply; otherwise it is serialized to JSON
     * with the registries.
     */
    void bankInfo(Component msg, boolean ok) {
        if (!requireOnline("bank_info")) {
            return;
        }
        CompoundTag out = new CompoundTag();
        out.put("account", BankData.toTag(Bank.account(player)));
        out.put("lending", Lending.toTag(Bank.account(player)));
        out.putLong("today", Bank.day(player));
        out.putBoolean("ok", ok);
        if (msg != null) {
            out.putString("msg", Component.Serializer.toJson(msg, registries()));
        }
        reply("bank_info", out);
    }

    void bankTransfer(CompoundTag in) {
        if (!requireOnline("bank_info")) {
            return;
        }
        long cents = in.getLong("cents");
        String number = in.getString("number");
        // The holder is looked up before the transfer runs and is only used to name the recipient
        // in the success message.
        String holder = Bank.holderOf(player, number);
        String why = Bank.transfer(player, number, cents);
        if (why != null) {
            bankInfo(Component.translatable(why), false);
        } else {
            level.playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                    SoundSource.PLAYERS, 0.5F, 1.2F);
            bankInfo(Component.translatable("os.laptopmod.bank.sent",
                    Money.format(cents), holder), true);
        }
    }

    void bankLending(String what, CompoundTag in) {
        if (!requireOnline("bank_info")) {
            return;
        }
        BankData bank = BankData.get(server);
        String name = player.getGameProfile().getName();
        long today = Bank.day(player);
        String why = switch (what) {
            case "deposit" -> Lending.openDeposit(bank, player.getUUID(), name,
                    in.getLong("cents"), in.getInt("days"), today);
            case "break" -> Lending.breakDeposit(bank, player.getUUID(), name, in.getLong("id"),
                    today);
            case "loan" -> Lending.takeLoan(bank, player.getUUID(), name, in.getLong("cents"),
                    in.getInt("days"), today);
            case "repay" -> Lending.repay(bank, player.getUUID(), name, today);
            // An unknown action yields a failure key, so it is answered as a failed request.
            default -> "os.laptopmod.bank.bad_amount";
        };
        if (why != null) {
            bankInfo(Component.translatable(why), false);
        } else {
            level.playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                    SoundSource.PLAYERS, 0.5F, 1.2F);
            // The success key is built from the action, e.g. "repay" becomes
            // "os.laptopmod.bank.done.repay"; only the four known actions get here because the
            // default case never returns null.
            bankInfo(Component.translatable("os.laptopmod.bank.done." + what), true);
        }
    }

    /** Bank → files: pull cash out of the account into the computer's storage. */
    void bankWithdrawFiles(CompoundTag in) {
        if (!requireOnline("bank_info")) {
            return;
        }
        long cents = in.getLong("cents");
        // Zero or negative amounts are refused before the account is read.
        if (cents <= 0) {
            bankInfo(Component.translatable("os.laptopmod.bank.bad_amount"), false);
            return;
        }
        BankData.Account account = Bank.account(player);
        if (account.balance < cents) {
            bankInfo(Component.translatable("os.laptopmod.bank.too_little"), false);
            return;
        }
        // Check room for the notes before touching the account.
        List<ItemStack> cash = Money.cash(cents);
        // Counts items rather than stacks, e.g. stacks of 3 and 2 make 5 pieces, which are
        // compared with freeSpace().
        int pieces = 0;
        for (ItemStack c : cash) {
            pieces += c.getCount();
        }
        if (pieces > freeSpace()) {
            bankInfo(Component.translatable("os.laptopmod.bank.no_room", pieces, freeSpace()), false);
            return;
        }
        BankData bank = BankData.get(server);
        String name = player.getGameProfile().getName();
        long day = Bank.day(player);
        // Debits the account by passing -cents; false means the debit was refused, so nothing is
        // stored.
        if (!bank.book(player.getUUID(), name, -cents, day, "bank.history.to_files", "app")) {
            bankInfo(Component.translatable("os.laptopmod.bank.too_little"), false);
            return;
        }
        // The files are written only after the debit succeeded; if editFiles reports failure, the
        // step below puts the money back.
        boolean stored = menu.editFiles(files -> {
            for (ItemStack c : cash) {
                addFiles(files, c, c.getCount());
            }
        });
        if (!stored) {
            // Credits the same amount back under its own history key, so the balance returns to
            // its earlier value and the history shows both entries.
            bank.book(player.getUUID(), name, cents, day, "bank.history.to_files_back", "app");
            bankInfo(Component.translatable("os.laptopmod.bank.no_room", pieces, freeSpace()), false);
            return;
        }
        level.playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN,
                SoundSource.PLAYERS, 0.6F, 1.4F);
        bankInfo(Component.translatable("os.laptopmod.bank.withdrawn", Money.format(cents), pieces),
                true);
    }
}
