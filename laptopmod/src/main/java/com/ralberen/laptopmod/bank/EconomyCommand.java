package com.ralberen.laptopmod.bank;

import com.ralberen.laptopmod.exchange.ExchangeData;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The admin view of the whole economy: the bank's money supply, the
 * exchange's escrow, the treasury, and where the sources/sinks
 * flowed — one screen.
 *
 * permission 2 (game masters) — this is the admin console.
 */
@EventBusSubscriber(modid = "laptopmod")
public final class EconomyCommand {
    private EconomyCommand() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Gives /fsc economy for the summary and /fsc economy audit. Both need permission level 2.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Registered under /fsc
        dispatcher.register(Commands.literal("fsc")
            .requires(s -> s.hasPermission(2))
            .then(Commands.literal("economy")
                .executes(c -> summary(c.getSource()))
                .then(Commands.literal("audit").executes(c -> audit(c.getSource())))));
    }

    private static MutableComponent line(String key, Object... args) {
        return Component.translatable("commands.laptopmod.economy." + key, args);
    }

    /** Cash booked out of accounts minus cash booked back in (can go
     *  negative). */
    public static long cashOutstanding(BankData bank) {
        // Unknown kinds count as zero. For example, 300 cashed out and 120 cashed back gives 180.
        long out = 0, in = 0;
        for (var k : CASH_OUT) out += bank.flows().getOrDefault(k, new long[2])[1];
        for (var k : CASH_IN) in += bank.flows().getOrDefault(k, new long[2])[0];
        return out - in;
    }

    /** History kinds for cash leaving and returning to the books. */
    private static final java.util.List<String> CASH_OUT =
        java.util.List.of("bank.history.cash_out", "bank.history.to_files");
    private static final java.util.List<String> CASH_IN =
        java.util.List.of("bank.history.cash_in", "bank.history.to_files_back");

    /** Money the order book is holding in escrow right now. */
    private static long escrow(ExchangeData d) {
        long sum = 0;
        for (var o : d.orders()) sum += o.escrow;
        return sum;
    }

    private static int summary(CommandSourceStack src) {
        MinecraftServer server = src.getServer();
        var bank = BankData.get(server);
        var ex = ExchangeData.get(server);

        long inAccounts = bank.totalBalance();     // in accounts
        long cash = cashOutstanding(bank); // off the books
        long treasury = ex.treasury();    // exchange treasury
        long held = escrow(ex);           // reserved for open orders

        List<Component> out = new ArrayList<>();
        out.add(line("title").withStyle(ChatFormatting.GOLD));
        out.add(line("accounts", bank.accounts().size(), Money.format(inAccounts)));
        out.add(line("cash", Money.format(cash)));
        out.add(line("treasury", Money.format(treasury)));
        out.add(line("escrow", Money.format(held)));
        // Total money in existence, counting every pool the mod tracks.
        out.add(line("total", Money.format(inAccounts + cash + treasury + held)));

        // flows — lifetime net per kind, largest first, top eight
        List<Map.Entry<String, long[]>> kinds = new ArrayList<>(bank.flows().entrySet());
        // Sorted by absolute net, descending, so large sinks rank alongside large faucets.
        kinds.sort((a, b) -> Long.compare(
            Math.abs(b.getValue()[0] - b.getValue()[1]),
            Math.abs(a.getValue()[0] - a.getValue()[1])));
        if (!kinds.isEmpty()) out.add(line("flows").withStyle(ChatFormatting.GOLD));
        for (int i = 0; i < Math.min(8, kinds.size()); i++) {
            var e = kinds.get(i);
            long net = e.getValue()[0] - e.getValue()[1];
            out.add(Component.literal("  ")
                .append(Component.translatable("os.laptopmod." + e.getKey()))
                .append(Component.literal(" " + (net >= 0 ? "+" : "-")
                        + Money.format(Math.abs(net)))
                    .withStyle(net >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED)));
        }
        for (var c : out) src.sendSuccess(() -> c, false);
        return 1;
    }

    /** Reconcile the books: what history says must be in the bank vs
     *  what is, plus the sanity checks that nothing is negative. */
    private static int audit(CommandSourceStack src) {
        MinecraftServer server = src.getServer();
        var bank = BankData.get(server);
        var ex = ExchangeData.get(server);
        List<Component> problems = new ArrayList<>();

        // Ledger identity: flowBase plus each kind's in minus out. For example, a base of 5000
        // with 2000 in and 700 out must give 6300 in balances.
        long booked = bank.flowBase();
        for (long[] f : bank.flows().values()) booked += f[0] - f[1];
        long inAccounts = bank.totalBalance();
        if (booked != inAccounts) {
            problems.add(line("bad_sum", Money.format(inAccounts), Money.format(booked)));
        }

        // sanity — nothing may ever go negative
        for (var a : bank.accounts().values()) if (a.balance < 0) {
            problems.add(line("negative", a.name, Money.format(a.balance)));
        }
        for (var o : ex.orders()) if (o.escrow < 0) {
            problems.add(line("bad_escrow", o.id, Money.format(o.escrow)));
        }
        if (ex.treasury() < 0) problems.add(line("bad_treasury", Money.format(ex.treasury())));

        if (problems.isEmpty()) {
            src.sendSuccess(() -> line("ok", bank.accounts().size(), Money.format(inAccounts))
                .withStyle(ChatFormatting.GREEN), false);
            return 1;
        }
        src.sendFailure(line("problems", problems.size()));
        for (var c : problems) src.sendFailure(c);
        // Returns 0 so the command result reports failure.
        return 0;
    }
}
