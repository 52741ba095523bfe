/*
 * Runs one line of the laptop's text console and sends back the output it produced. consoleExec
 * trims and caps the request line, splits it on whitespace, lowercases the first word and hands it
 * to console. console either prints results itself through say and fail, or passes the arguments
 * to the network, store, market, desktop, device, datacenter, security and exchange helpers
 * reached through the inherited context. Output gathered in the inherited lines list is serialized
 * only after dispatch finishes, then returned in a single console_exec reply.
 */
package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.PowerStats;
import com.ralberen.laptopmod.exchange.ExchangeOs;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.netinfra.Backbone;
import com.ralberen.laptopmod.netinfra.NetAddress;
import com.ralberen.laptopmod.security.SecurityOs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.ItemStack;

final class ConsoleOs extends OsContext {
    ConsoleOs(OsContext from) { super(from); }

    void consoleExec(CompoundTag in) {
        // The line is trimmed before clip is applied with a limit of 200, so leading spaces never
        // count toward that limit. An empty line gives no arguments and runs no command, yet still
        // sends a reply.
        String line = clip(in.getString("line").trim(), 200);
        String[] args = line.isEmpty() ? new String[0] : line.split("\\s+");
        // A NumberFormatException from any command's integer parsing, such as trade's numbers,
        // becomes one "number" failure instead of escaping. Anything already said before the throw
        // stays in lines.
        if (args.length > 0) try { console(args[0].toLowerCase(Locale.ROOT), args); }
        catch (NumberFormatException e) { fail("number"); }
        ListTag list = new ListTag();
        // Each collected component is serialized to JSON using registries(), so the client gets
        // styled text rather than plain strings.
        for (Component c : lines) list.add(StringTag.valueOf(Component.Serializer.toJson(c, registries())));
        CompoundTag out = new CompoundTag();
        out.put("lines", list);
        reply("console_exec", out);
    }

    /**
     * The switch uses the lowercased first word, but args keeps the original-case words with the
     * command at index 0, so every handler reads its own arguments from index 1 on. Words not
     * listed end in an "unknown" failure.
     */
    void console(String cmd, String[] args) {
        switch (cmd) {
            case "help" -> {
                say("help.header");
                for (String c : ComputerOs.CONSOLE_COMMANDS)
                    say(Component.literal("  " + c + " ").withStyle(ChatFormatting.AQUA)
                            .append(Component.translatable("os.laptopmod.console.help." + c).withStyle(ChatFormatting.GRAY)));
            }
            case "whoami" -> say("whoami", player.getGameProfile().getName(),
                    menu.computerStack().getHoverName(), menu.kind().id);
            case "time" -> {
                long t = level.getDayTime();
                // day time 0 corresponds to 06:00
                long hours = (t % 24000 / 1000 + 6) % 24;
                long minutes = t % 1000 * 60 / 1000;
                say("time", t / 24000 + 1, String.format(Locale.ROOT, "%02d:%02d", hours, minutes));
            }
            case "sysinfo" -> {
                say("sysinfo.storage", menu.usedItems(), menu.capacity(), freeSpace());
                say("sysinfo.parts", menu.cpuLimit(), menu.ramLimit(), menu.bootTotal());
                say("sysinfo.apps", AppCatalog.installed(os()).size(), menu.appSpace());
            }
            case "ls" -> {
                List<ItemStack> files = new ArrayList<>(menu.fileTypes());
                // Files are sorted by LaptopStorage.BY_COUNT and only the first 30 are printed,
                // each count padded to six columns. After that come how many were hidden and the
                // total number of distinct entries.
                files.sort(LaptopStorage.BY_COUNT);
                if (files.isEmpty()) say("ls.empty");
                for (int i = 0; i < files.size() && i < 30; i++) {
                    ItemStack f = files.get(i);
                    say(Component.literal(String.format(Locale.ROOT, "%6d  ", f.getCount())).append(f.getHoverName()));
                }
                if (files.size() > 30) say("ls.more", files.size() - 30);
                say("ls.total", files.size(), menu.usedItems(), menu.capacity());
            }
            case "energy" -> {
                BlockPos start = devices().energySource();
                if (start == null) { fail("energy.none"); return; }
                PowerStats st = PowerStats.of(level, start);
                // The capacity guard avoids dividing by zero and shows 0%. For example, stored
                // 2500 of capacity 10000 prints 25.
                int percent = st.capacity <= 0 ? 0 : (int) (st.stored * 100 / st.capacity);
                say("energy.stored", percent, st.stored, st.capacity, st.upsUnits);
                say("energy.made", st.made, st.producers());
                say("energy.used", st.watts, st.running, st.computers, st.chargeRate);
                // Example: made 100, chargeRate 20 and watts 400 give 100 - 20 - 400/20 = +60,
                // shown in green. A negative balance already carries its minus sign and is shown
                // in red.
                long balance = st.made - st.chargeRate - st.watts / 20;
                say(Component.translatable("os.laptopmod.console.energy.balance", (balance >= 0 ? "+" : "") + balance)
                        .withStyle(balance >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
            }
            case "net" -> {
                var link = menu.link();
                if (!link.online()) { fail(Component.translatable("os.laptopmod.offline")); return; }
                say(link.wired() ? "net.wired" : "net.wifi", link.signal(), link.mbps());
                // A router with negative daysLeft is reported as a modem; otherwise its remaining
                // days are shown. With no router, neither line prints.
                if (link.router() != null && link.daysLeft() < 0)
                    say("net.modem", link.router().getX(), link.router().getY(), link.router().getZ());
                else if (link.router() != null)
                    say("net.router", link.router().getX(), link.router().getY(),
                            link.router().getZ(), link.daysLeft());
                // The private or public note is printed only when the laptop has a placed
                // position.
                if (menu.placedPos() != null) say(
                        DeviceNet.isPrivate(level, menu.placedPos()) ? "net.private" : "net.public");
            }
            // With no target given, ping defaults to "router".
            case "ping" -> network().ping(args.length > 1 ? args[1] : "router");
            case "ip" -> {
                say("ip.address", network().myIp(), network().myVlan(), NetAddress.gateway(network().myVlan()));
                Backbone.Route r = network().myRoute();
                // A known route prints its source kind, hop count, speed and latency. Without a
                // route, the wifi line appears only while the link is online.
                if (r != null) say("ip.route", Component.translatable("os.laptopmod.network.source."
                                + r.kind().name().toLowerCase(Locale.ROOT)),
                        r.hops().size(), r.mbps(), r.latencyMs());
                else if (menu.link().online()) say("ip.wifi");
            }
            case "tracert" -> network().tracert();
            case "dns" -> network().consoleDns(args);
            case "apps" -> {
                List<String> installed = AppCatalog.installed(os());
                // For menu kinds that do not use the store, every catalog app is listed as
                // installed and the store listing is skipped.
                if (!AppCatalog.usesStore(menu.kind())) {
                    say("apps.installed", String.join(", ", AppCatalog.STORE.keySet()));
                    return;
                }
                say("apps.installed", installed.isEmpty() ? "-" : String.join(", ", installed));
                List<String> more = new ArrayList<>();
                for (String app : AppCatalog.STORE.keySet())
                    if (!installed.contains(app)) more.add(app + "(" + AppCatalog.size(app) + ")");
                say("apps.store", more.isEmpty() ? "-" : String.join(", ", more));
            }
            case "install", "remove" -> {
                if (args.length < 2) { fail("usage", cmd + " <app>"); return; }
                String app = args[1].toLowerCase(Locale.ROOT);
                // A null answer means the store refused the request. The store list is refreshed
                // afterwards whether or not the request worked.
                OsContext.Answer r = cmd.equals("install") ? store().install(app) : store().uninstall(app);
                if (r == null) fail(cmd.equals("install") ? "install.cannot" : "remove.cannot", app);
                else answer(r);
                store().storeList();
            }
            case "market" -> market().consoleMarket(args);
            case "villagers" -> market().consoleVillagers(args);
            case "trade" -> {
                if (args.length < 3) { fail("usage", "trade <villager#> <offer#> [times]"); return; }
                // The villager number is a 1-based position in the values of networkVillagers, in
                // that collection's iteration order. The offer index is passed on 0-based, and
                // times defaults to 1.
                List<AbstractVillager> list =
                        new ArrayList<>(market().networkVillagers(new HashMap<>()).values());
                // Example: "trade 2 3" picks list index 1 and offer index 2.
                int v = Integer.parseInt(args[1]) - 1;
                int o = Integer.parseInt(args[2]) - 1;
                if (v < 0 || v >= list.size()) { fail("villagers.no_such", args[1]); return; }
                answer(market().tradeVillager(list.get(v).getUUID(), o,
                        args.length > 3 ? Integer.parseInt(args[3]) : 1));
            }
            case "servers" -> say("servers", desktop().networkServers());
            case "redstone" -> devices().consoleRedstone(args);
            case "mail" -> {
                List<CompoundTag> box = OsWorldData.get(server).mailbox(player.getUUID());
                // Shows both the total message count and the unread count before listing senders
                // and subjects.
                say("mail.count", box.size(), OsWorldData.get(server).unread(player.getUUID()));
                // The mailbox holds the newest first, so its first 8 are the newest messages.
                for (int i = 0; i < box.size() && i < 8; i++) {
                    CompoundTag m = box.get(i);
                    say(Component.literal("  " + m.getString("fromName") + ": ")
                            .withStyle(ChatFormatting.AQUA)
                            .append(Component.literal(m.getString("subject"))
                                    .withStyle(ChatFormatting.WHITE)));
                }
            }
            // The words after the command are joined with single spaces, so runs of whitespace
            // collapse. A bare "echo" prints an empty line.
            case "echo" -> say(Component.literal(String.join(" ", Arrays.copyOfRange(args, 1, args.length))));
            // Security and exchange commands receive the shared lines list and write their output
            // into it directly.
            case "sec", "firewall", "encrypt", "av", "logs", "probe", "hack", "vpn", "key", "honeypot" ->
                    SecurityOs.console(menu, player, cmd, args, lines);
            case "dc" -> datacenter().consoleDc(args);
            case "quote", "buy", "sell", "orders", "cancel", "portfolio", "deliver", "deposit", "mine", "wallet", "news" ->
                    ExchangeOs.console(menu, player, cmd, args, lines);
            // These are accepted with no output here, which keeps them out of the unknown-command
            // failure.
            case "clear", "history", "exit" -> {}
            default -> fail("unknown", cmd);
        }
    }

}
