/*
 * Handles the stock-exchange screen of the laptop. handle checks that the laptop is online, then
 * sends the action name to one Companies operation; each operation returns an error translation
 * key, or null on success. state then builds the whole "stocks" reply: a summary of every company,
 * the detail of the selected symbol, the player's balance and the two fee settings. state can also
 * be called alone to refresh the screen with no message.
 */
package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.bank.Bank;
import com.ralberen.laptopmod.bank.BankData;
import com.ralberen.laptopmod.bank.Money;
import com.ralberen.laptopmod.exchange.Companies;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/** Биржа: ценные бумаги компаний — основание, рынок обменов, дивиденды. Сами сделки живут в {@link com.ralberen.laptopmod.exchange.Companies}, здесь только
 *  диспатч и ответ с учётом биржевой комиссии. */
final class StocksOs extends OsContext {

    StocksOs(OsContext from) { super(from); }

    /**
     * Builds the full reply. The detail entry appears only when sym names an existing company, and
     * ok and msg are added only when a message is given.
     */
    void state(String sym, Component msg, boolean ok) {
        Companies cs = Companies.get(server);
        BankData bank = BankData.get(server);
        CompoundTag out = new CompoundTag();
        ListTag list = new ListTag();
        for (Companies.Company c : cs.all()) {
            // List entries are serialized with the last flag false, and the selected company is
            // serialized again with it true under "detail".
            list.add(Companies.toTag(c, player.getUUID(), bank, false));
        }
        out.put("list", list);
        Companies.Company sel = cs.get(sym);
        if (sel != null) {
            out.put("detail", Companies.toTag(sel, player.getUUID(), bank, true));
        }
        out.putLong("balance", Bank.account(player).balance);
        out.putLong("fee", Config.COMPANY_FEE.get());
        out.putInt("feeBp", Config.EXCHANGE_FEE_BP.get());
        if (msg != null) {
            out.putBoolean("ok", ok);
            // The message goes out as component JSON, so the client renders the translated text
            // with its arguments.
            out.putString("msg", Component.Serializer.toJson(msg, registries()));
        }
        reply("stocks", out);
    }

    void handle(String action, CompoundTag in) {
        if (!requireOnline("stocks")) return;
        Companies cs = Companies.get(server);
        BankData bank = BankData.get(server);
        String name = player.getGameProfile().getName();
        long day = Bank.day(player);
        // The symbol is upper-cased with the ROOT locale, so "abc" and "ABC" reach the same
        // company whatever the server's language settings are.
        String sym = in.getString("sym").toUpperCase(Locale.ROOT);
        String why = null;
        Component done = null;
        switch (action) {
            // This case leaves both why and done null, so state gets no message and only refreshes
            // the screen.
            case "stocks_get" -> {
                /* Просто обновить список. */
            }
            case "stocks_found" -> {
                why = cs.found(bank, player.getUUID(), name, sym, in.getString("name"),
                        in.getLong("shares"), in.getLong("price"), day);
                // done is prepared before the outcome is known; it is shown only when why stays
                // null.
                done = Component.translatable("os.laptopmod.stocks.founded", sym);
            }
            case "stocks_offer" -> {
                why = cs.offer(player.getUUID(), name, sym, in.getLong("qty"), in.getLong("price"));
                done = Component.translatable("os.laptopmod.stocks.offered",
                        in.getLong("qty"), sym, Money.format(in.getLong("price")));
            }
            case "stocks_cancel" -> {
                why = cs.cancel(player.getUUID(), sym, in.getLong("id"));
                done = Component.translatable("os.laptopmod.stocks.cancelled");
            }
            case "stocks_buy" -> {
                Companies.Bought b = cs.buy(bank, player.getUUID(), name, sym,
                        in.getLong("qty"), in.getLong("max"), day);
                why = b.error();
                // The message uses the quantity and cost carried by the Bought result, not the
                // requested qty and max.
                done = Component.translatable("os.laptopmod.stocks.bought",
                        b.qty(), sym, Money.format(b.cost()));
            }
            case "stocks_dividend" -> {
                why = cs.dividend(bank, player.getUUID(), sym, in.getLong("perShare"), day);
                done = Component.translatable("os.laptopmod.stocks.dividend_paid",
                        Money.format(in.getLong("perShare")), sym);
            }
            // An unknown action falls back to the bad_amount key, so the client sees a failure
            // instead of silence.
            default -> why = "os.laptopmod.stocks.bad_amount";
        }
        // The sound plays only for a real action that succeeded; a plain refresh has done null and
        // stays silent.
        if (done != null && why == null) {
            level.playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                    SoundSource.PLAYERS, 0.5f, 1.2f);
        }
        // On failure the error key becomes the message and ok is false; on success the prepared
        // done message is sent with ok true.
        state(sym, why != null ? Component.translatable(why) : done, why == null);
    }
}
