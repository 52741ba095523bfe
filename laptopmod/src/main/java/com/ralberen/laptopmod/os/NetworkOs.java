/*
 * Runs the network diagnostics of an open laptop OS: ping, tracert, dns management and the
 * network.info and cloud panels. It reads the current connection from `menu.link()` and the
 * placement from `menu.placedPos()`, and sends output through the shared
 * say/fail/answer/reply/message helpers. A placed computer gets a LAN address and VLAN from
 * Backbone, and a carried one gets a Wi-Fi address from the player's UUID. DnsData maps names to a
 * dimension and position, and `dnsTarget` turns an entry into a running laptop. `reachable`
 * gathers computers by LAN, nearby or networked modems and the player's known computers;
 * `cloudList` and `cloudOpen` both rebuild it, so opening accepts exactly what the list would
 * show.
 */
package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.ModemBlock;
import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.netinfra.Backbone;
import com.ralberen.laptopmod.netinfra.DnsData;
import com.ralberen.laptopmod.netinfra.NetAddress;
import com.ralberen.laptopmod.security.SecurityOs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/** 连接诊断：ping、tracert、DNS、云，以及 network.info 面板。 */
final class NetworkOs extends OsContext {

    NetworkOs(OsContext from) {
        super(from);
    }

    /** 我在骨干网中的 VLAN；未放置时为 1。 */
    int myVlan() {
        BlockPos p = menu.placedPos();
        // A carried computer has no position for Backbone, so it reports VLAN 1.
        return p == null ? 1 : Backbone.vlan(level, p);
    }

    /**
     * Local address: fixed LAN address for a placed computer, transient Wi-Fi
     * address for a carried one.
     */
    String myIp() {
        BlockPos p = menu.placedPos();
        // Carried computers have no fixed address; theirs is derived from the player's UUID
        // instead.
        return p == null ? NetAddress.wifi(player.getUUID()) : NetAddress.ip(p, myVlan());
    }

    @Nullable
    Backbone.Route myRoute() {
        BlockPos p = menu.placedPos();
        // A route exists only for a placed computer that is currently online.
        return p == null || !menu.link().online() ? null : Backbone.route(level, p);
    }

    /** 往返延迟，毫秒：有骨干路由时取其延迟，否则以太网更近，无线网更远。不在线延迟为 -1。 */
    int latency() {
        NetLink link = menu.link();
        if (!link.online()) return -1;
        Backbone.Route r = myRoute();
        if (r != null) return r.latencyMs();
        // Examples: wired without a route gives 21 ms, Wi-Fi with 4 bars gives 24 ms, and Wi-Fi
        // with 1 bar gives 24 + 36 = 60 ms.
        return link.wired() ? 21 : 24 + (4 - link.signal()) * 12;
    }

    // -- ping / tracert -----------------------------------------------------

    /** Ping the router/gateway, a laptop on the same LAN by IP, or a DNS name. */
    void ping(String host) {
        // Lowercasing lets "Router" or mixed-case DNS names match the stored forms.
        host = host.toLowerCase(java.util.Locale.ROOT);
        NetLink link = menu.link();
        // The gateway can be named literally or by this VLAN's gateway address.
        if (host.equals("router") || host.equals("gateway") || host.equals(NetAddress.gateway(myVlan()))) {
            if (!link.online() || link.router() == null) {
                fail(Component.translatable("os.laptopmod.offline"));
                return;
            }
            // The reply time falls as speed rises: 1000 Mbps gives 2 ms, 300 gives 6, and 1 gives
            // 2000. Jitter adds up to base/2, so 300 Mbps replies fall between 6 and 9 ms.
            int base = Math.max(1, 2000 / Math.max(1, link.mbps()));
            for (int i = 0; i < 4; i++) say("ping.reply", host, base + level.random.nextInt(base / 2 + 1));
            return;
        }
        // Pinging an IP does not require being online; it only searches the backbone LAN of a
        // placed computer.
        if (NetAddress.isIp(host)) {
            // Laptops on the same LAN, looked up via the backbone.
            BlockPos me = menu.placedPos();
            // A carried computer skips the search and is told the address is unreachable.
            if (me != null)
                for (LaptopBlockEntity c : Backbone.lan(level, me))
                    if (NetAddress.ip(c.getBlockPos(), Backbone.vlan(level, c.getBlockPos())).equals(host)) {
                        // This break exits the LAN loop, so a powered-off laptop is reported as
                        // unreachable.
                        if (!c.isRunning()) break; // switched off: unreachable
                        // A filtered target answers with a timeout rather than unreachable.
                        if (SecurityOs.filtered(level, c.getBlockPos(), me)) {
                            fail("ping.timeout", host); // filtered: timeout
                            return;
                        }
                        for (int i = 0; i < 4; i++)
                            say("ping.reply", host, 1 + level.random.nextInt(2));
                        return;
                    }
            fail("ping.unreachable", host);
            return;
        }
        if (!link.online()) {
            fail(Component.translatable("os.laptopmod.offline"));
            return;
        }
        // Name lookup needs an online connection, unlike the IP path above.
        DnsData.Entry e = DnsData.get(server).find(host);
        if (e == null) {
            fail("dns.unknown", host);
            return;
        }
        var target = dnsTarget(e);
        if (target == null) {
            fail("ping.unreachable", host);
            return;
        }
        // The address is computed in the target's own dimension, which can differ from the
        // caller's.
        String ip = NetAddress.ip(e.pos(), Backbone.vlan(target.getLevel(), e.pos()));
        say("ping.resolved", host, ip);
        if (SecurityOs.filtered(target.getLevel(), e.pos(),
                target.getLevel() == level ? menu.placedPos() : null)) {
            fail("ping.timeout", ip);
            return;
        }
        // The link is online here, so latency is not -1. Example: 21 ms latency gives a base of 41
        // and jitter up to 9 ms.
        int base = latency() + 20;
        for (int i = 0; i < 4; i++)
            say("ping.reply", ip, base + level.random.nextInt(Math.max(1, base / 4)));
    }

    /** 域名后面的机器：所在维度已加载且正在运行才算可达。 */
    @Nullable
    LaptopBlockEntity dnsTarget(DnsData.Entry e) {
        // The stored dimension string is parsed back into a level key. An unknown dimension or an
        // unloaded chunk makes the name unreachable.
        ServerLevel sl = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(e.dim())));
        if (sl == null || !sl.isLoaded(e.pos())) return null;
        return sl.getBlockEntity(e.pos()) instanceof LaptopBlockEntity c && c.isRunning() ? c : null;
    }

    /**
     * tracert：列出骨干路由的每一跳；没有骨干路由时只显示到连接来源的一跳。
     */
    void tracert() {
        NetLink link = menu.link();
        if (!link.online()) {
            fail(Component.translatable("os.laptopmod.offline"));
            return;
        }
        Backbone.Route r = myRoute();
        if (r == null) {
            // 无骨干路由：只有到路由器或调制解调器的一跳。
            BlockPos p = link.router();
            // Without a route, the single hop shows the whole link latency and "?" when the link
            // has no source position.
            say("tracert.hop", 1,
                    Component.translatable(link.wired() ? "os.laptopmod.network.via.copper" : "os.laptopmod.network.via.wifi"),
                    p == null ? Component.literal("?") : Backbone.name(level, p),
                    p == null ? "" : p.getX() + " " + p.getY() + " " + p.getZ(),
                    latency());
            return;
        }
        int ms = 0;
        for (int i = 0; i < r.hops().size(); i++) {
            Backbone.Hop h = r.hops().get(i);
            // Hop times add up along the route: radio hops add 5 ms and others add 1 ms. Copper,
            // radio and copper hops show 1, 6 and 7 ms.
            ms += h.via().equals("radio") ? 5 : 1;
            say("tracert.hop", i + 1, Component.translatable("os.laptopmod.network.via." + h.via()),
                    h.name(), h.pos().getX() + " " + h.pos().getY() + " " + h.pos().getZ(), ms);
        }
        // The summary uses the route's own latency, not the summed hop times.
        say("tracert.done", r.latencyMs(), r.mbps());
    }

    // -- dns ----------------------------------------------------------------

    /**
     * dns [add|del] [name]
     * without arguments — list, with name — resolve, add/del — manage.
     */
    void consoleDns(String[] args) {
        DnsData dns = DnsData.get(server);
        if (args.length < 2) {
            List<DnsData.Entry> all = dns.all();
            if (all.isEmpty()) say("dns.empty");
            // At most 15 entries are listed; with 20 entries the "more" line reports 5.
            for (int i = 0; i < all.size() && i < 15; i++) {
                DnsData.Entry e = all.get(i);
                say(Component.literal("  " + e.name() + " ").withStyle(ChatFormatting.AQUA)
                        .append(Component.translatable("os.laptopmod.console.dns.entry",
                                e.ownerName(), e.pos().getX(), e.pos().getY(), e.pos().getZ())
                                .withStyle(ChatFormatting.GRAY)));
            }
            if (all.size() > 15) say("ls.more", all.size() - 15);
            return;
        }
        String sub = args[1].toLowerCase(java.util.Locale.ROOT);
        // "add" or "del" without a name falls through and is looked up as a DNS name.
        if ((sub.equals("add") || sub.equals("del")) && args.length > 2) {
            answer(sub.equals("add") ? dnsAdd(args[2]) : dnsDel(args[2]));
            return;
        }
        // The lookup uses the lowercased argument as typed, without `DnsData.clean`.
        DnsData.Entry e = dns.find(sub);
        if (e == null) {
            fail("dns.unknown", sub);
            return;
        }
        var target = dnsTarget(e);
        // An unreachable target shows "-" as its IP and the off state.
        say("dns.lookup", e.name(),
                target == null ? "-" : NetAddress.ip(e.pos(), Backbone.vlan(target.getLevel(), e.pos())),
                e.ownerName(), Component.translatable(target == null ? "os.laptopmod.console.off" : "os.laptopmod.console.on"));
    }

    /** Assigns a DNS name to the placed laptop. */
    Answer dnsAdd(String raw) {
        // The checks run in order: placed, online, valid name, owner, and then the limit.
        String name = DnsData.clean(raw);
        BlockPos at = menu.placedPos();
        if (at == null) return new Answer(false, Component.translatable("os.laptopmod.console.dns.not_placed"));
        if (!menu.link().online()) return new Answer(false, Component.translatable("os.laptopmod.offline"));
        if (!DnsData.valid(name))
            return new Answer(false, Component.translatable("os.laptopmod.console.dns.bad_name", name));
        DnsData dns = DnsData.get(server);
        DnsData.Entry old = dns.find(name);
        // A name held by this same player passes through and is stored again at the new position.
        if (old != null && !old.owner().equals(player.getUUID()))
            return new Answer(false, Component.translatable("os.laptopmod.console.dns.taken", name, old.ownerName()));
        // The five-name limit counts only new names, so re-pointing an owned name is always
        // allowed.
        if (old == null && dns.count(player.getUUID()) >= 5)
            return new Answer(false, Component.translatable("os.laptopmod.console.dns.limit", 5));
        // The dimension is stored as its id string, the form `dnsTarget` parses back.
        dns.put(new DnsData.Entry(name, level.dimension().location().toString(), at.immutable(),
                player.getUUID(), player.getGameProfile().getName()));
        return new Answer(true, Component.translatable("os.laptopmod.console.dns.added", name, myIp()));
    }

    /** Removes a DNS name. Only its owner may do this. */
    Answer dnsDel(String raw) {
        // Deletion cleans the name but does not check validity; an unknown name simply fails the
        // lookup.
        String name = DnsData.clean(raw);
        DnsData dns = DnsData.get(server);
        DnsData.Entry e = dns.find(name);
        if (e == null) return new Answer(false, Component.translatable("os.laptopmod.console.dns.unknown", name));
        if (!e.owner().equals(player.getUUID()))
            return new Answer(false, Component.translatable("os.laptopmod.console.dns.not_yours", name));
        dns.remove(name);
        return new Answer(true, Component.translatable("os.laptopmod.console.dns.removed", name));
    }

    // -- network.info + cloud ----------------------------------------------

    void networkInfo(@Nullable Answer result) {
        CompoundTag out = new CompoundTag();
        NetLink link = menu.link();
        out.putString("ip", myIp());
        out.putInt("vlan", myVlan());
        out.putString("gateway", NetAddress.gateway(myVlan()));
        out.putBoolean("online", link.online());
        out.putBoolean("wired", link.wired());
        out.putInt("signal", link.signal());
        out.putInt("mbps", link.mbps());
        out.putInt("latency", latency());
        out.putBoolean("placed", menu.placedPos() != null);
        // Provider line: where the connection comes from.
        Backbone.Route r = myRoute();
        // With a route the source is the route kind. Otherwise a negative daysLeft marks a modem
        // link, then wired means router and the rest is Wi-Fi; offline gives an empty string.
        out.putString("source", r != null ? r.kind().name().toLowerCase(java.util.Locale.ROOT)
                : link.online() ? link.daysLeft() < 0 ? "modem" : link.wired() ? "router" : "wifi" : "");
        out.putLong("days", r != null ? r.daysLeft() : link.daysLeft());
        ListTag hops = new ListTag();
        if (r != null) for (Backbone.Hop h : r.hops()) {
            CompoundTag t = new CompoundTag();
            // Hop names are components, so they travel as JSON serialized with the registries.
            t.putString("name", Component.Serializer.toJson(h.name(), registries()));
            t.putLong("pos", h.pos().asLong());
            t.putString("via", h.via());
            hops.add(t);
        }
        out.put("hops", hops);
        ListTag dns = new ListTag();
        // Unlike the console listing, the panel gets every DNS entry, with a flag for the player's
        // own names.
        for (DnsData.Entry e : DnsData.get(server).all()) {
            CompoundTag t = new CompoundTag();
            t.putString("name", e.name());
            t.putString("owner", e.ownerName());
            t.putBoolean("mine", e.owner().equals(player.getUUID()));
            t.putLong("pos", e.pos().asLong());
            dns.add(t);
        }
        out.put("dns", dns);
        // The ok and msg fields are present only when the panel was refreshed after an add or
        // delete.
        if (result != null) {
            out.putBoolean("ok", result.ok());
            out.putString("msg", Component.Serializer.toJson(result.msg(), registries()));
        }
        reply("network_info", out);
    }

    /**
     * 可达的电脑：本地网络中的电脑；5 格内（放置时需在同一网络）或本地网络中
     * 已联网调制解调器范围内的电脑；在线时还有玩家自己在本维度的已知电脑。
     * 自身不计入。
     */
    Map<BlockPos, String> reachable() {
        // Insertion order plus putIfAbsent means the first label wins: "lan" before "modem" before
        // "internet".
        Map<BlockPos, String> out = new LinkedHashMap<>();
        BlockPos self = menu.placedPos();
        // The modem search starts from the menu's origin, so a carried computer still finds modems
        // near the player.
        BlockPos origin = menu.origin();
        if (self != null)
            DeviceNet.walk(level, self, p -> {
                if (level.getBlockEntity(p) instanceof LaptopBlockEntity) out.putIfAbsent(p.immutable(), "lan");
            }, p -> {});
        List<BlockPos> modems = new ArrayList<>();
        for (var m : DeviceNet.around(level, origin, 5, ModemBlock.ModemBlockEntity.class)) {
            // A placed computer only uses nearby modems on its own network.
            if (self != null && !DeviceNet.sameNetwork(level, self, m.getBlockPos())) continue;
            modems.add(m.getBlockPos());
        }
        // Modems anywhere on the placed computer's network are added too; the contains check skips
        // ones already found nearby.
        if (self != null)
            DeviceNet.walk(level, self, p -> {
                if (level.getBlockEntity(p) instanceof ModemBlock.ModemBlockEntity && !modems.contains(p))
                    modems.add(p.immutable());
            }, p -> {});
        for (BlockPos m : modems) {
            // Only modems reporting ONLINE extend reach to the computers in their range.
            if (ModemBlock.link(level, m) != ModemBlock.Link.ONLINE) continue;
            for (LaptopBlockEntity c : ModemBlock.computersInRange(level, m)) out.putIfAbsent(c.getBlockPos().immutable(), "modem");
        }
        if (menu.link().online())
            for (GlobalPos g : new ArrayList<>(OsWorldData.get(server).computersOf(player.getUUID()))) {
                if (g.dimension() != level.dimension()) continue;
                LaptopBlockEntity c = computerAt(g);
                if (c == null) {
                    // A missing computer in a loaded chunk is dropped from the player's list; one
                    // in an unloaded chunk is kept and just skipped.
                    if (level.isLoaded(g.pos())) OsWorldData.get(server).forget(g);
                    continue;
                }
                out.putIfAbsent(g.pos(), "internet");
            }
        // The placed computer itself is removed, even when the LAN walk found it.
        if (self != null) out.remove(self);
        return out;
    }

    void cloudList() {
        ListTag list = new ListTag();
        reachable().forEach((pos, via) -> {
            // Positions that no longer hold a laptop with a computer item are left out of the
            // list.
            if (!(level.getBlockEntity(pos) instanceof LaptopBlockEntity c)
                    || !(c.getComputer().getItem() instanceof ComputerItem item)) return;
            CompoundTag e = new CompoundTag();
            e.putLong("pos", pos.asLong());
            e.putString("via", via);
            e.putString("name", c.getComputer().getHoverName().getString());
            e.putString("kind", item.kind.id);
            e.putInt("used", LaptopStorage.usedItems(c.getComputer()));
            e.putInt("capacity", LaptopStorage.capacity(c.parts()));
            e.putBoolean("running", c.isRunning());
            e.putBoolean("locked", OsData.hasPassword(c.getComputer()));
            e.putBoolean("busy", c.inUse());
            list.add(e);
        });
        CompoundTag out = new CompoundTag();
        out.put("computers", list);
        reply("cloud_list", out);
    }

    /** Opens a reachable computer remotely, the same way as opening it locally; refused while it is in use. */
    void cloudOpen(CompoundTag input) {
        BlockPos pos = BlockPos.of(input.getLong("pos"));
        // Reachability is rebuilt from scratch, so a position sent by the client must still be in
        // the current set.
        if (!reachable().containsKey(pos) || !(level.getBlockEntity(pos) instanceof LaptopBlockEntity c)
                || !(c.getComputer().getItem() instanceof ComputerItem item)) {
            message("cloud_open", false, Component.translatable("os.laptopmod.cloud.unreachable"));
            return;
        }
        if (c.inUse()) {
            message("cloud_open", false, Component.translatable("os.laptopmod.cloud.busy"));
            return;
        }
        // The remote computer opens through the same menu path as a local open, with its position
        // and computer item.
        LaptopMenu.open(player, pos, item, true);
    }
}
