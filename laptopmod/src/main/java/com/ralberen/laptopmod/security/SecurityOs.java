/*
 * Runs the server side of the Security app for a laptop computer, reached through screen actions
 * in handle and typed commands in console. Each call builds a short-lived SecurityOs around one
 * menu, player and output list, settles a scan whose time is up, and then runs one settings
 * change, probe or break-in. Settings, cooldowns, infections and the security log are read from
 * and written back to the OS tag of the computer stack through OsData and SecurityData, with
 * saveOs or saveTarget storing every change. Probes and break-ins resolve a host by LAN IP or DNS
 * name and check for self-targeting and the PvP setting. They then weigh a defence score against
 * CPU+GPU power, with honeypots and filtering firewall devices cutting in before the roll. handle
 * always replies with an info snapshot, while wormRoll and wormTick spread the worm payload on
 * server ticks.
 */
package com.ralberen.laptopmod.security;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.item.PartItem;
import com.ralberen.laptopmod.item.PartType;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.netinfra.Backbone;
import com.ralberen.laptopmod.netinfra.DnsData;
import com.ralberen.laptopmod.netinfra.NetAddress;
import com.ralberen.laptopmod.os.AppCatalog;
import com.ralberen.laptopmod.os.Notifications;
import com.ralberen.laptopmod.os.OsData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Security app: firewall, hardening, antivirus, intrusion, log, vpn.
 *
 * <p>Intrusion is a resolved attack, not a minigame: a player-level defence score
 * (never the target's hardware alone) against the attacker's CPU+GPU power. A
 * firewall device stops matching attacks before they land and counts them.
 */
public final class SecurityOs {

    /**
     * The app id checked by AppCatalog.available and used to tag notifications posted to a
     * target's feed.
     */
    public static final String APP = "security";
    /** Most items taken by one successful copy. */
    public static final int COPY_ITEMS = 16;
    /**
     * Base scan length in ticks; scan() adds one tick per ten used file items and caps the total
     * at SCAN_MAX_TICKS.
     */
    public static final int SCAN_BASE_TICKS = 200;
    /**
     * The cap is reached at 10000 used items (200 + 10000/10 = 1200 ticks, 60 seconds).
     */
    public static final int SCAN_MAX_TICKS = 1200;

    /**
     * breakIn rejects any payload not listed here. "copy" steals files, and every other entry is
     * looked up with SecurityData.Malware.byId.
     */
    public static final List<String> PAYLOADS = List.of("copy", "miner", "worm", "backdoor", "locker");

    private final LaptopMenu menu;
    private final ServerPlayer player;
    private final ServerLevel level;
    private final MinecraftServer server;
    /**
     * Output collected during one request: console hands it back to its caller, and handle
     * serialises it into the info reply.
     */
    private final List<Component> lines;
    /** How many times longer the cooldown is after hitting a honeypot. */
    public static final int HONEYPOT_SLOWDOWN = 5;

    /**
     * Instances live for a single request; level and server are taken from the acting player, not
     * from the menu.
     */
    private SecurityOs(LaptopMenu menu, ServerPlayer player, List<Component> lines) {
        this.menu = menu;
        this.player = player;
        this.level = player.serverLevel();
        this.server = player.server;
        this.lines = lines;
    }

    /**
     * Whole in-game days from the level's day time, at 24000 ticks a day (day time 50000 gives day
     * 2); antivirus freshness is measured in these days.
     */
    public static long today(Level level) {
        return level.getDayTime() / 24000L;
    }

    /**
     * Game time, not day time, so cooldowns, scan deadlines and log stamps are not moved when the
     * clock is set.
     */
    private long now() {
        return level.getGameTime();
    }

    /**
     * Reads the OS tag of the computer this menu works on; edits only reach the stack through
     * saveOs.
     */
    private CompoundTag os() {
        return OsData.get(menu.computerStack());
    }

    /**
     * Writes the tag back and tells the menu, so the open screen sees the change.
     */
    private void saveOs(CompoundTag os) {
        OsData.set(menu.computerStack(), os);
        menu.osChanged();
    }

    /** Security is an installed app. */
    private static boolean hasApp(ItemStack computer, CompoundTag os) {
        // A stack that is not a ComputerItem never counts as having the app; otherwise AppCatalog
        // decides from the computer kind and the OS tag.
        return computer.getItem() instanceof ComputerItem c && AppCatalog.available(c.kind, os, APP);
    }

    /**
     * A computer that is not placed has no LAN position, so it uses a wifi address derived from
     * the player's UUID; a placed one uses its position and backbone VLAN.
     */
    private String myIp() {
        BlockPos p = menu.placedPos();
        return p == null ? NetAddress.wifi(player.getUUID())
                : NetAddress.ip(p, Backbone.vlan(level, p));
    }

    /** The session's VPN overlay address on 10.8/16. */
    public static String vpnAddress(UUID player) {
        int h = player.hashCode();
        return "10.8." + ((h >>> 8) & 0xFF) + "." + Math.max(2, h & 0xFF);
    }

    /** The VPN address only shows while the computer is online. */
    private boolean vpnActive() {
        // The VPN setting alone is not enough; the link must also be online.
        return SecurityData.vpn(os()) && menu.link().online();
    }

    /**
     * The address a victim's log records for probes, breaches and blocks. Honeypots log myIp
     * instead and so see through the VPN.
     */
    private String shownIp() {
        return vpnActive() ? vpnAddress(player.getUUID()) : myIp();
    }

    private static String ipOf(LaptopBlockEntity c) {
        return NetAddress.ip(c.getBlockPos(), Backbone.vlan(c.getLevel(), c.getBlockPos()));
    }

    /**
     * Every security message key is prefixed with os.laptopmod.security.; say leaves the line
     * unstyled.
     */
    private void say(String key, Object... args) {
        lines.add(Component.translatable("os.laptopmod.security." + key, args));
    }

    private void good(String key, Object... args) {
        lines.add(Component.translatable("os.laptopmod.security." + key, args).withStyle(ChatFormatting.GREEN));
    }

    private void bad(String key, Object... args) {
        lines.add(Component.translatable("os.laptopmod.security." + key, args).withStyle(ChatFormatting.RED));
    }

    /** A malware in the log converts to its lang key at render, so it localises too. */
    private static String malwareArg(SecurityData.Malware m) {
        // The leading "#" is what logLine checks to turn a stored argument into a translatable
        // component instead of literal text.
        return "#os.laptopmod.security.malware." + m.id;
    }

    /** Finishes a scan whose time is up; returns whether the OS data changed. */
    private static boolean settle(CompoundTag os, long now) {
        // A stored deadline of 0 means no scan is running. Once game time reaches the deadline,
        // the malware is cleaned, the deadline is reset to 0 and the cleaned count is logged, so
        // the same scan finishes only once.
        long until = SecurityData.scanUntil(os);
        if (until > 0L && now >= until) {
            int n = SecurityData.clean(os);
            SecurityData.setScanUntil(os, 0L);
            SecurityData.log(os, now, "scan_done", String.valueOf(n));
            return true;
        }
        return false;
    }

    // ---- derived stats ----

    /** The defender's score: the player's hardening for the real machine - a VPN
     *  address tells the attacker nothing, so it changes nothing here. */
    public record Defence(int score, boolean password, boolean softFirewall, int hardware,
                          boolean antivirus, boolean encrypted, boolean key) {}

    /**
     * Adds 1 base, 2 for a password, 2 for the app's firewall, the device bonus from
     * FirewallBlock.defence, 1 for fresh antivirus and 2 for a bound key. A password, the firewall
     * and fresh antivirus with no device and no key give 1+2+2+0+1+0 = 6. The firewall and
     * antivirus count only with the app installed, password and key count without it, and
     * encryption is reported but adds nothing.
     */
    public static Defence defence(Level level, ItemStack computer, @Nullable BlockPos placed) {
        CompoundTag os = SecurityData.peek(computer);
        boolean app = hasApp(computer, os);
        boolean pw = OsData.hasPassword(os);
        boolean fw = app && SecurityData.firewall(os);
        // A computer that is not placed has no firewall device in front of it, so hw is 0.
        int hw = placed == null ? 0 : FirewallBlock.guard(level, placed, null);
        boolean av = app && SecurityData.avFresh(os, today(level));
        // Only a bound key counts.
        boolean key = SecurityData.keyId(os) != 0L;
        int score = 1 + (pw ? 2 : 0) + (fw ? 2 : 0) + FirewallBlock.defence(hw)
                + (av ? 1 : 0) + (key ? 2 : 0);
        return new Defence(score, pw, fw, hw, av, SecurityData.encrypted(os), key);
    }

    /** The attacker's score: best CPU + best GPU. */
    public static int power(List<ItemStack> parts) {
        // Takes the highest tier of each type, not their sum: a tier 3 CPU and a tier 2 GPU give
        // 2+3+2 = 7, and no parts give 2.
        int cpu = 0;
        int gpu = 0;
        for (ItemStack s : parts) {
            if (s.getItem() instanceof PartItem p) {
                if (p.type == PartType.CPU) cpu = Math.max(cpu, p.tier);
                else if (p.type == PartType.GPU) gpu = Math.max(gpu, p.tier);
            }
        }
        return 2 + cpu + gpu;
    }

    /**
     * Percent share of power in power+defence, rounded and clamped to 5..90. Power 7 against
     * defence 6 gives 700/13 = 53.8, so 54; power 2 against 60 gives 3.2, raised to 5. Power is at
     * least 2 and scores from defence at least 1, so the sum is never zero.
     */
    public static int chance(int power, int defence) {
        return Math.max(5, Math.min(90, Math.round(100f * power / (power + defence))));
    }

    /** Whether a firewall device in its filtering mode stops this attacker at all. A
     *  device belongs to the network, not one subnet: an attacker standing behind the
     *  same border the device sits on is never in front of its wall. */
    public static boolean filtered(Level level, BlockPos target, @Nullable BlockPos from) {
        // guard fills the one-slot array with the device it finds, and a mode other than 2 (the
        // filtering mode) never filters.
        var guard = new FirewallBlock.FirewallEntity[1];
        if (FirewallBlock.guard(level, target, guard) != 2) return false;
        // An attacker that is not placed has no position, so it is always treated as in front of
        // the wall.
        if (from != null) {
            boolean[] same = {false};
            // Walks the device network from the target and marks when it reaches the attacker's
            // own block; the second callback is not needed here.
            DeviceNet.walk(level, target, p -> {
                        if (p.equals(from)) same[0] = true;
                    }, br -> { });
            if (same[0]) return false;
        }
        // The blocked counter is only bumped when the attack is actually stopped.
        guard[0].countBlocked();
        return true;
    }

    // ---- resolution ----

    private record Target(LaptopBlockEntity be, String ip) {}

    /** A host is an IP (LAN) or a server name (DNS, needs to be online). */
    @Nullable
    private Target resolve(String raw) {
        // Lowercasing lets DNS names and console input match no matter how they were typed.
        String host = raw.toLowerCase(Locale.ROOT);
        BlockPos me = menu.placedPos();

        // An IP is looked up among the placed computer's LAN members. A match that is not running
        // ends the search, and so does no match; both report unreachable.
        if (NetAddress.isIp(host)) {
            // LAN addresses are only reachable from a placed computer.
            if (me != null)
                for (LaptopBlockEntity c : Backbone.lan(level, me))
                    if (ipOf(c).equals(host)) {
                        if (c.isRunning()) return new Target(c, host);
                        break;
                    }
            bad("unreachable", host);
            return null;
        }
        // Name lookups go through DNS, which needs the computer online; LAN IPs do not.
        if (!menu.link().online()) {
            lines.add(Component.translatable("os.laptopmod.offline").withStyle(ChatFormatting.RED));
            return null;
        }
        DnsData.Entry e = DnsData.get(server).find(host);
        if (e == null) {
            bad("unknown_host", host);
            return null;
        }
        // The DNS entry stores its dimension as a string, parsed back into a level key here; an
        // unknown dimension gives a null level.
        ServerLevel sl = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(e.dim())));
        // Resolving does not load chunks: an unloaded host is one that is off.
        if (sl != null && sl.isLoaded(e.pos()) && sl.getBlockEntity(e.pos()) instanceof LaptopBlockEntity c && c.isRunning())
            return new Target(c, ipOf(c));
        bad("unreachable", host);
        return null;
    }

    /**
     * Refuses the attacker's own placed block in the same level. With PvP off, it refuses targets
     * owned by other players, while unowned targets and the player's own targets stay allowed.
     */
    private boolean allowed(Target t) {
        if (menu.placedPos() != null && t.be.getBlockPos().equals(menu.placedPos())
                && t.be.getLevel() == level) {
            bad("self");
            return false;
        }
        UUID owner = OsData.owner(SecurityData.peek(t.be.getComputer()));
        if (!Config.SECURITY_PVP.get() && owner != null && !owner.equals(player.getUUID())) {
            bad("pvp_off");
            return false;
        }
        return true;
    }

    /** Post a security note to the target computer's notification feed. */
    private static void note(Target t, String key, Notifications.Severity severity, Object... args) {
        Object[] all = new Object[args.length + 1];
        all[0] = t.be.getComputer().getHoverName();
        System.arraycopy(args, 0, all, 1, args.length);
        Notifications.post(t.be, APP, Component.translatable("os.laptopmod.notify.security." + key, all),
                severity, "sec_" + key, 200);
    }

    /** A note on the target, plus a red chat alert to its owner when online - unless
     *  the owner is the one attacking. */
    private void alert(Target t, String key, Object... args) {
        note(t, key, key.equals("breach") ? Notifications.Severity.CRITICAL : Notifications.Severity.WARNING, args);
        UUID owner = OsData.owner(SecurityData.peek(t.be.getComputer()));
        ServerPlayer p = owner == null ? null : server.getPlayerList().getPlayer(owner);
        if (p != null) {
            if (p == player) return;
            Object[] all = new Object[args.length + 1];
            all[0] = t.be.getComputer().getHoverName();
            System.arraycopy(args, 0, all, 1, args.length);
            p.displayClientMessage(Component.translatable("message.laptopmod.security." + key, all)
                    .withStyle(ChatFormatting.RED), false);
            return;
        }
    }

    /**
     * Writes the target's OS tag back to its computer stack and marks the block entity changed.
     */
    private static void saveTarget(LaptopBlockEntity be, CompoundTag os) {
        OsData.set(be.getComputer(), os);
        be.markComputerChanged();
    }

    /** The laptop screen a player currently has open on this block, if any. */
    @Nullable
    private static LaptopMenu openMenu(MinecraftServer server, LaptopBlockEntity be) {
        for (ServerPlayer p : server.getPlayerList().getPlayers())
            if (p.containerMenu instanceof LaptopMenu m
                    && be.getBlockPos().equals(m.placedPos()) && p.level() == be.getLevel())
                return m;
        return null;
    }

    // ---- probe ----

    private void probe(String host) {
        // The probe costs no cooldown, but it is still refused for self-targets and, with PvP off,
        // for other players' targets.
        Target t = resolve(host);
        if (t == null || !allowed(t)) return;
        CompoundTag tos = OsData.get(t.be.getComputer());
        say("probe.host", t.ip, OsData.ownerName(tos).isEmpty() ? "-" : OsData.ownerName(tos));
        // The honeypot is checked before the firewall filter, so a filtering device never hides
        // the bait. The owner gets a note with the prober's name and real address.
        if (SecurityData.honeypot(tos)) {
            // The bait: the scanner sees a wide-open machine.
            SecurityData.log(tos, t.be.getLevel().getGameTime(), "honeypot_probe",
                    player.getGameProfile().getName(), myIp());
            saveTarget(t.be, tos);
            note(t, "honeypot", Notifications.Severity.WARNING, player.getGameProfile().getName());
            say("probe.firewall", yesNo(false), Component.translatable("os.laptopmod.security.fw_mode.0"));
            say("probe.password", yesNo(false));
            say("probe.antivirus", yesNo(false));
            say("probe.encrypted", yesNo(false));
            say("probe.key", yesNo(false));
            // Fake odds: the shown defence is 1 and the chance a fixed 90, the top of chance's
            // range.
            say("probe.odds", power(menu.installedParts()), 1, 90);
            return;
        }
        // The probe is logged with shownIp before the filter check, so even a filtered probe
        // leaves a trace on the target.
        SecurityData.log(tos, t.be.getLevel().getGameTime(), "probed", shownIp());
        saveTarget(t.be, tos); // the victim gets no notification for probes
        if (filtered(t.be.getLevel(), t.be.getBlockPos(), menu.placedPos())) {
            bad("probe.filtered");
            return;
        }
        Defence d = defence(t.be.getLevel(), t.be.getComputer(), t.be.getBlockPos());
        say("probe.firewall", yesNo(d.softFirewall()),
                Component.translatable("os.laptopmod.security.fw_mode." + d.hardware()));
        say("probe.password", yesNo(d.password()));
        say("probe.antivirus", yesNo(d.antivirus()));
        say("probe.encrypted", yesNo(d.encrypted()));
        say("probe.key", yesNo(d.key()));
        // The same power and chance formula breakIn uses, so the shown odds match the roll.
        int power = power(menu.installedParts());
        say("probe.odds", power, d.score(), chance(power, d.score()));
    }

    private static Component yesNo(boolean b) {
        return Component.translatable(b ? "os.laptopmod.security.yes" : "os.laptopmod.security.no");
    }

    // ---- intrusion ----

    /** @return whether the break-in succeeded (a launched attack costs the cooldown either way). */
    private boolean breakIn(String host, String payload) {
        // Payload and cooldown errors, and resolve or permission failures, return before any cost.
        // Every attack that gets past them sets the cooldown, whether it is filtered, fails,
        // succeeds or hits a honeypot.
        payload = payload.toLowerCase(Locale.ROOT);
        if (!PAYLOADS.contains(payload)) {
            bad("bad_payload", String.join(", ", PAYLOADS));
            return false;
        }
        CompoundTag mine = os();
        long wait = SecurityData.nextIntrusion(mine) - now();
        if (wait > 0) {
            // Ticks are rounded up to whole seconds: 21 ticks left shows 2 seconds.
            bad("cooldown", (wait + 19) / 20);
            return false;
        }
        Target t = resolve(host);
        if (t == null || !allowed(t)) return false;
        String me = shownIp();

        // The configured cooldown is in seconds; times 20 makes ticks.
        SecurityData.setNextIntrusion(mine, now() + Config.INTRUSION_COOLDOWN.get() * 20L);
        Level tl = t.be.getLevel();
        long tnow = tl.getGameTime();
        CompoundTag tos = OsData.get(t.be.getComputer());
        // Finishes a due scan on the target first, so malware it cleans is gone before this attack
        // is judged.
        settle(tos, tnow);

        // Honeypots are handled before the filter and the roll.
        if (SecurityData.honeypot(tos)) return honeypot(t, tos, mine, payload);

        // A firewall device in its filtering mode stops the attack before the roll.
        if (filtered(tl, t.be.getBlockPos(), menu.placedPos())) {
            saveTarget(t.be, tos);
            SecurityData.log(mine, now(), "out_fail", t.ip);
            saveOs(mine);
            bad("filtered", t.ip);
            return false;
        }

        Defence d = defence(tl, t.be.getComputer(), t.be.getBlockPos());
        int power = power(menu.installedParts());
        int odds = chance(power, d.score());

        // A backdoor planted by this same player skips the roll, but only after the filter, so a
        // filtering device still stops it.
        boolean backdoor = SecurityData.backdoorFrom(tos, player.getStringUUID());
        // nextInt(100) is uniform over 0..99, so odds of 54 succeed on 54 of the 100 values.
        boolean in = backdoor || level.random.nextInt(100) < odds;

        if (!in) {
            // Any device mode above 0 counts a failed attempt as blocked, not only the filtering
            // mode.
            var guard = new FirewallBlock.FirewallEntity[1];
            if (FirewallBlock.guard(tl, t.be.getBlockPos(), guard) > 0)
                guard[0].countBlocked();
            // Both sides get a log entry, and the target's owner gets a blocked alert.
            SecurityData.log(tos, tnow, "blocked", me);
            saveTarget(t.be, tos);
            SecurityData.log(mine, now(), "out_fail", t.ip);
            saveOs(mine);
            alert(t, "blocked", me);
            bad("failed", t.ip, odds);
            level.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_BASS.value(),
                    SoundSource.PLAYERS, 0.5f, 0.6f);
            return false;
        }

        good(backdoor ? "in_backdoor" : "in", t.ip, odds);
        SecurityData.log(tos, tnow, "breach", me);
        SecurityData.Malware malware = null;
        boolean planted = false;
        boolean blockedKind = false;
        if (payload.equals("copy")) {
            copyFiles(t, tos, me);
        } else {
            SecurityData.Malware kind = SecurityData.Malware.byId(payload);
            malware = kind;
            // An installed, up-to-date antivirus catches the payload half of the time.
            boolean caught = hasApp(t.be.getComputer(), tos) && SecurityData.avFresh(tos, today(tl))
                    && level.random.nextBoolean();
            if (caught) {
                SecurityData.log(tos, tnow, "malware_blocked", malwareArg(kind));
                blockedKind = true;
                bad("payload_caught", Component.translatable("os.laptopmod.security.malware." + kind.id));
            } else if (SecurityData.infect(tos, kind, player.getStringUUID(), tnow)) {
                SecurityData.log(tos, tnow, "malware_in", malwareArg(kind), me);
                planted = true;
                good("planted", Component.translatable("os.laptopmod.security.malware." + kind.id));
            } else {
                say("already", Component.translatable("os.laptopmod.security.malware." + kind.id));
            }
        }
        // The target is saved after every payload branch, including a caught payload or a
        // duplicate.
        saveTarget(t.be, tos);
        SecurityData.log(mine, now(), "out_ok", t.ip, "#os.laptopmod.security.payload." + payload);
        saveOs(mine);
        // Every successful break-in alerts the owner as a breach, even when the payload was
        // caught.
        alert(t, "breach", me);
        // Planted malware is a critical note; a caught payload only an informational one.
        if (malware != null && planted)
            note(t, "malware", Notifications.Severity.CRITICAL,
                    Component.translatable("os.laptopmod.security.malware." + malware.id));
        else if (malware != null && blockedKind)
            note(t, "malware_blocked", Notifications.Severity.INFO,
                    Component.translatable("os.laptopmod.security.malware." + malware.id));
        level.playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                SoundSource.PLAYERS, 0.4f, 1.6f);
        return true;
    }

    /** The bait answers like an open door: every "win" below is fake, while the
     *  log entry, the owner's alert and the longer cooldown are real. */
    private boolean honeypot(Target t, CompoundTag tos, CompoundTag mine, String payload) {
        // Nothing is taken or planted here; only the log, the alert and the cooldown have effect.
        long tnow = t.be.getLevel().getGameTime();
        String who = player.getGameProfile().getName();

        // The log uses myIp, not shownIp, so the owner sees the attacker's real address even
        // through a VPN.
        SecurityData.log(tos, tnow, "honeypot_hit", who, myIp(), "#os.laptopmod.security.payload." + payload);
        saveTarget(t.be, tos);

        // With a configured cooldown of 60 seconds, a normal attack waits 1200 ticks and a
        // honeypot hit 6000.
        SecurityData.setNextIntrusion(mine, now() + Config.INTRUSION_COOLDOWN.get() * 20L * HONEYPOT_SLOWDOWN);
        // The attacker's own log records success, so the trap cannot be spotted there.
        SecurityData.log(mine, now(), "out_ok", t.ip, "#os.laptopmod.security.payload." + payload);
        saveOs(mine);

        alert(t, "honeypot", who);

        good("in", t.ip, 90); // the same odds the bait shows to a probe
        if (payload.equals("copy"))
            good("copied", COPY_ITEMS, Component.translatable("item.minecraft.paper"));
        else
            good("planted", Component.translatable("os.laptopmod.security.malware." + payload));
        level.playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                SoundSource.PLAYERS, 0.4f, 1.6f);
        return true;
    }

    /**
     * Encryption stops every copy, and the attempt is logged on the target. Otherwise one random
     * storable stack is chosen and n = min(COPY_ITEMS, stack count, free room): a stack of 40 with
     * room for 10 moves 10. The attacker's drive is filled first, so if that fails nothing is
     * taken from the target.
     */
    private void copyFiles(Target t, CompoundTag tos, String me) {
        long tnow = t.be.getLevel().getGameTime();
        if (SecurityData.encrypted(tos)) {
            SecurityData.log(tos, tnow, "copy_encrypted", me);
            bad("copy_encrypted");
            return;
        }
        // Read the target's files from its open screen if someone has one, else from storage.
        LaptopMenu open = openMenu(server, t.be);
        // An open screen holds the live file list; reading storage while it is open could miss its
        // unsaved edits.
        List<ItemStack> files = open != null ? open.fileTypes()
                : LaptopStorage.readStorage(t.be.getComputer());
        List<ItemStack> pick = new ArrayList<>();
        for (ItemStack f : files)
            if (!f.isEmpty() && LaptopStorage.storable(f)) pick.add(f);
        // Only as much as the attacker's own drive has room for.
        int room = Math.max(0, menu.fileCapacity() - menu.usedItems());
        if (pick.isEmpty() || room <= 0) {
            bad(pick.isEmpty() ? "copy_empty" : "copy_no_room");
            return;
        }

        ItemStack chosen = pick.get(level.random.nextInt(pick.size()));
        int n = Math.min(Math.min(COPY_ITEMS, chosen.getCount()), room);
        ItemStack moved = chosen.copyWithCount(n);
        // The items are removed through the target's open menu when there is one, and
        // through LaptopStorage otherwise - never by writing the stack out from under
        // a UI that would write it back.
        boolean stored = menu.editFiles(mine -> {
            for (ItemStack f : mine)
                if (ItemStack.isSameItemSameComponents(f, moved)) {
                    f.grow(n);
                    return;
                }
            mine.add(moved.copy());
        });
        if (!stored) {
            bad("copy_no_room");
            return;
        }
        // Removes up to n from matching stacks in list order, which may not be the chosen one if
        // the same item is split over several stacks.
        Consumer<List<ItemStack>> take = list -> {
            int left = n;
            for (ItemStack f : list) {
                if (left <= 0) break;
                if (!ItemStack.isSameItemSameComponents(f, moved)) continue;
                int k = Math.min(left, f.getCount());
                f.shrink(k);
                left -= k;
            }
        };
        if (open != null)
            open.editFiles(take);
        else {
            // The list read from storage is edited in place, emptied stacks are dropped, and the
            // list is written back.
            take.accept(files);
            files.removeIf(ItemStack::isEmpty);
            LaptopStorage.writeStorage(t.be.getComputer(), files);
            t.be.markComputerChanged();
        }
        // The description id is stored with "#" so logLine translates the item name on the
        // reader's client.
        SecurityData.log(tos, tnow, "copied", String.valueOf(n), "#" + moved.getDescriptionId(), me);
        good("copied", n, moved.getHoverName());
    }

    // ---- local settings ----

    private boolean setFirewall(boolean on) {
        CompoundTag os = os();
        SecurityData.setFirewall(os, on);
        SecurityData.log(os, now(), on ? "firewall_on" : "firewall_off");
        saveOs(os);
        good(on ? "firewall_on" : "firewall_off");
        return true;
    }

    private boolean setEncrypted(boolean on) {
        CompoundTag os = os();
        // Turning encryption on needs a password or a bound key; turning it off is always allowed.
        if (on && !OsData.hasPassword(os) && SecurityData.keyId(os) == 0L) {
            bad("encrypt_needs_password");
            return false;
        }
        SecurityData.setEncrypted(os, on);
        SecurityData.log(os, now(), on ? "encrypt_on" : "encrypt_off");
        saveOs(os);
        good(on ? "encrypt_on" : "encrypt_off");
        return true;
    }

    private boolean setVpn(boolean on) {
        CompoundTag os = os();
        // Turning the VPN off is allowed offline; only turning it on needs the link.
        if (on && !menu.link().online()) {
            // A VPN can only be turned on while online.
            lines.add(Component.translatable("os.laptopmod.offline").withStyle(ChatFormatting.RED));
            return false;
        }
        SecurityData.setVpn(os, on);
        SecurityData.log(os, now(), on ? "vpn_on" : "vpn_off");
        saveOs(os);
        if (on) good("vpn_on", vpnAddress(player.getUUID()));
        else good("vpn_off");
        return true;
    }

    /** Binds one blank key from the computer's files to this computer with a fresh
     *  random id; the bound key goes back into the files. */
    private boolean bindKey() {
        // Zero means no key is bound, so a random id of 0 is replaced with 1.
        long id = level.random.nextLong();
        if (id == 0L) id = 1L;
        long fid = id;
        String name = menu.computerStack().getHoverName().getString();
        boolean[] done = {false};
        // Takes one item from the first blank key stack, empties its slot if that was the last
        // one, and appends the bound key at the end of the list.
        boolean stored = menu.editFiles(files -> {
            for (int i = 0; i < files.size(); i++) {
                ItemStack s = files.get(i);
                if (!(s.getItem() instanceof EncryptionKeyItem) || EncryptionKeyItem.keyId(s) != 0L) continue;
                ItemStack key = s.copyWithCount(1);
                s.shrink(1);
                if (s.isEmpty()) files.set(i, ItemStack.EMPTY);
                EncryptionKeyItem.bind(key, fid, name);
                files.add(key);
                done[0] = true;
                return;
            }
        });
        // The OS tag only gets the id when the files were stored and a blank key was found, so a
        // failed edit leaves nothing bound.
        if (!stored || !done[0]) {
            bad("key_none");
            return false;
        }
        CompoundTag os = os();
        SecurityData.setKeyId(os, id);
        SecurityData.log(os, now(), "key_bound");
        saveOs(os);
        good("key_bound");
        return true;
    }

    /** If only the key was holding the lock, the volume opens again rather than
     *  staying locked. The key item itself is the user's to discard. */
    private boolean unbindKey() {
        CompoundTag os = os();
        if (SecurityData.keyId(os) == 0L) {
            say("key_not_bound");
            return false;
        }
        SecurityData.setKeyId(os, 0L);
        // Keeps setEncrypted's rule: with no password and no key left, encryption is switched off.
        if (SecurityData.encrypted(os) && !OsData.hasPassword(os))
            SecurityData.setEncrypted(os, false);
        SecurityData.log(os, now(), "key_unbound");
        saveOs(os);
        good("key_unbound");
        return true;
    }

    /** Only a server computer can be turned into a honeypot. */
    private boolean setHoneypot(boolean on) {
        // Only turning a honeypot on is limited to server computers; any kind can turn it off.
        if (on && menu.kind() != ComputerKind.SERVER) {
            bad("honeypot_server");
            return false;
        }
        CompoundTag os = os();
        SecurityData.setHoneypot(os, on);
        SecurityData.log(os, now(), on ? "honeypot_on" : "honeypot_off");
        saveOs(os);
        good(on ? "honeypot_on" : "honeypot_off");
        return true;
    }

    /**
     * Stores today's day number; avFresh later compares it with the current day to decide
     * freshness.
     */
    private boolean update() {
        if (!menu.link().online()) {
            // Updating the antivirus needs a network connection.
            lines.add(Component.translatable("os.laptopmod.offline").withStyle(ChatFormatting.RED));
            return false;
        }
        CompoundTag os = os();
        SecurityData.setAvDay(os, today(level));
        SecurityData.log(os, now(), "av_updated");
        saveOs(os);
        good("updated");
        return true;
    }

    private boolean scan() {
        CompoundTag os = os();
        // Only one scan at a time; a deadline still in the future refuses a new one.
        if (SecurityData.scanUntil(os) > now()) {
            say("scan_running");
            return false;
        }
        // 500 used items give 200 + 50 = 250 ticks, shown as 13 seconds after rounding up.
        int ticks = Math.min(SCAN_MAX_TICKS, SCAN_BASE_TICKS + menu.usedItems() / 10);
        SecurityData.setScanUntil(os, now() + ticks);
        // The start time lets the client draw a progress bar.
        CompoundTag s = os.getCompound("sec");
        s.putLong("scanFrom", now());
        os.put("sec", s);
        saveOs(os);
        good("scan_started", (ticks + 19) / 20);
        return true;
    }

    // ---- screen actions ----

    /** Handle an action sent by the Security app's screen and reply with a fresh snapshot. */
    public static void handle(LaptopMenu menu, ServerPlayer player, String action, CompoundTag in) {
        // ok stays true for actions that report no result: clearing the log, a probe and unknown
        // actions.
        List<Component> lines = new ArrayList<>();
        SecurityOs s = new SecurityOs(menu, player, lines);
        CompoundTag os = s.os();
        // Settling before the switch lets both the action and the snapshot see a scan that has
        // just finished.
        if (settle(os, s.now())) s.saveOs(os);
        boolean ok = true;
        switch (action) {
            case "security_firewall" -> ok = s.setFirewall(in.getBoolean("on"));
            case "security_encrypt" -> ok = s.setEncrypted(in.getBoolean("on"));
            case "security_update" -> ok = s.update();
            case "security_scan" -> ok = s.scan();
            case "security_vpn" -> ok = s.setVpn(in.getBoolean("on"));
            case "security_key" -> ok = in.getBoolean("on") ? s.bindKey() : s.unbindKey();
            case "security_honeypot" -> ok = s.setHoneypot(in.getBoolean("on"));
            case "security_clearlog" -> {
                CompoundTag o = s.os();
                SecurityData.clearLog(o);
                s.saveOs(o);
            }
            case "security_probe" -> s.probe(in.getString("target"));
            case "security_run" -> ok = s.breakIn(in.getString("target"), in.getString("payload"));
            default -> {
            }
        }
        // Every action, known or not, is answered with a snapshot.
        s.info(action, ok);
    }

    /** The current snapshot to the screen; for anything but a plain refresh it also
     *  carries the output lines and the action's result. */
    private void info(String action, boolean ok) {
        CompoundTag os = os();
        CompoundTag out = new CompoundTag();
        Defence d = defence(level, menu.computerStack(), menu.placedPos());
        out.putInt("defence", d.score());
        out.putBoolean("password", d.password());
        // Sends the stored firewall setting, not d.softFirewall, which also needs the app.
        out.putBoolean("firewall", SecurityData.firewall(os));
        out.putInt("hardware", d.hardware());
        out.putBoolean("encrypted", SecurityData.encrypted(os));
        out.putLong("avDay", SecurityData.avDay(os));
        out.putLong("today", today(level));
        out.putBoolean("fresh", d.antivirus());
        out.putLong("scanUntil", SecurityData.scanUntil(os));
        out.putLong("scanFrom", os.getCompound("sec").getLong("scanFrom"));
        out.putLong("now", now());
        out.putInt("power", power(menu.installedParts()));
        // Ticks left until the next break-in is allowed, clamped to 0 once it has passed.
        out.putLong("cooldown", Math.max(0L, SecurityData.nextIntrusion(os) - now()));
        // Sends the real address and the VPN address separately, so the screen can show both.
        out.putString("ip", myIp());
        out.putBoolean("online", menu.link().online());
        out.putBoolean("vpn", SecurityData.vpn(os));
        out.putString("vpnIp", vpnAddress(player.getUUID()));
        out.putBoolean("key", SecurityData.keyId(os) != 0L);
        // Blank keys are the same ones bindKey accepts: key items with id 0.
        int blankKeys = 0;
        for (ItemStack f : menu.fileTypes())
            if (f.getItem() instanceof EncryptionKeyItem && EncryptionKeyItem.keyId(f) == 0L)
                blankKeys += f.getCount();
        out.putInt("blankKeys", blankKeys);
        out.putBoolean("honeypot", SecurityData.honeypot(os));
        out.putBoolean("server", menu.kind() == ComputerKind.SERVER);
        ListTag mal = new ListTag();
        // Only the kind string of each infection is sent.
        for (CompoundTag m : SecurityData.malware(os)) mal.add(StringTag.valueOf(m.getString("kind")));
        out.put("malware", mal);
        ListTag log = new ListTag();
        // Each entry is copied, so the outgoing packet shares no tags with the stored OS data.
        for (CompoundTag e : SecurityData.log(os)) log.add(e.copy());
        out.put("log", log);
        // security_info is a plain refresh, so no lines, action or result are attached.
        if (!action.equals("security_info")) {
            ListTag l = new ListTag();
            for (Component c : lines)
                l.add(StringTag.valueOf(Component.Serializer.toJson(c, level.registryAccess())));
            out.put("lines", l);
            out.putString("action", action);
            out.putBoolean("ok", ok);
        }
        menu.sendOs("security_info", out);
    }

    // ---- console ----

    public static final List<String> COMMANDS = List.of(
            "sec", "firewall", "encrypt", "av", "logs", "probe", "hack", "vpn", "key", "honeypot");

    /**
     * Unlike handle, every console command first requires the installed app.
     */
    public static void console(LaptopMenu menu, ServerPlayer player, String cmd, String[] parts,
                               List<Component> lines) {
        SecurityOs s = new SecurityOs(menu, player, lines);
        CompoundTag os = s.os();
        if (!hasApp(menu.computerStack(), os)) {
            s.bad("needs_app");
            return;
        }
        if (settle(os, s.now())) s.saveOs(os);
        // Only the first argument is lowercased here; breakIn lowercases the payload itself.
        String arg = parts.length > 1 ? parts[1].toLowerCase(Locale.ROOT) : "";
        switch (cmd) {
            case "sec" -> s.status();
            case "vpn", "honeypot" -> {
                // Without on or off, vpn shows its status and address, and honeypot shows its
                // setting.
                if (!arg.equals("on") && !arg.equals("off")) {
                    if (cmd.equals("vpn"))
                        s.say(SecurityData.vpn(os) ? "vpn_status_on" : "vpn_status_off", s.shownIp());
                    else
                        s.say(SecurityData.honeypot(os) ? "honeypot_on" : "honeypot_off");
                    return;
                }
                if (cmd.equals("vpn")) s.setVpn(arg.equals("on"));
                else s.setHoneypot(arg.equals("on"));
            }
            case "key" -> {
                switch (arg) {
                    case "bind" -> s.bindKey();
                    case "unbind" -> s.unbindKey();
                    // Any argument other than bind or unbind only reports whether a key is bound.
                    default -> s.say(SecurityData.keyId(os) != 0L ? "key_status_on" : "key_not_bound");
                }
            }
            case "firewall", "encrypt" -> {
                if (!arg.equals("on") && !arg.equals("off")) {
                    lines.add(Component.translatable("os.laptopmod.console.usage",
                            cmd + " on|off").withStyle(ChatFormatting.RED));
                    return;
                }
                if (cmd.equals("firewall")) s.setFirewall(arg.equals("on"));
                else s.setEncrypted(arg.equals("on"));
            }
            case "av" -> {
                switch (arg) {
                    case "update" -> s.update();
                    case "scan" -> s.scan();
                    // Any other av argument shows the full status.
                    default -> s.status();
                }
            }
            case "logs" -> s.logs();
            case "probe" -> {
                if (arg.isEmpty()) {
                    lines.add(Component.translatable("os.laptopmod.console.usage", "probe <ip|host>")
                            .withStyle(ChatFormatting.RED));
                    return;
                }
                s.probe(arg);
            }
            case "hack" -> {
                // hack needs both a host and a payload, parts[1] and parts[2].
                if (parts.length < 3) {
                    lines.add(Component.translatable("os.laptopmod.console.usage",
                            "hack <ip|host> <" + String.join("|", PAYLOADS) + ">")
                            .withStyle(ChatFormatting.RED));
                    return;
                }
                s.breakIn(arg, parts[2]);
            }
            // Unknown commands add no output.
            default -> { }
        }
    }

    /**
     * Prints the defence score next to the player's own attack power, then each defence and any
     * running scan or infection.
     */
    private void status() {
        CompoundTag os = os();
        Defence d = defence(level, menu.computerStack(), menu.placedPos());
        say("status.defence", d.score(), power(menu.installedParts()));
        say("probe.firewall", yesNo(d.softFirewall()),
                Component.translatable("os.laptopmod.security.fw_mode." + d.hardware()));
        say("probe.password", yesNo(d.password()));
        say("probe.encrypted", yesNo(d.encrypted()));
        say("probe.key", yesNo(d.key()));
        if (SecurityData.vpn(os)) say("vpn_status_on", shownIp());
        if (SecurityData.honeypot(os)) say("honeypot_on");
        long day = SecurityData.avDay(os);
        // A negative antivirus day means it was never updated; otherwise its age is today minus
        // that day.
        if (day < 0) bad("status.av_never");
        else if (d.antivirus()) say("status.av_fresh", today(level) - day);
        else bad("status.av_old", today(level) - day);
        long left = SecurityData.scanUntil(os) - now();
        // The remaining ticks are rounded up to seconds, as for the cooldown.
        if (left > 0) say("scan_running_left", (left + 19) / 20);
        List<CompoundTag> mal = SecurityData.malware(os);
        if (mal.isEmpty()) good("status.clean");
        for (CompoundTag m : mal)
            bad("status.found", Component.translatable("os.laptopmod.security.malware." + m.getString("kind")));
    }

    private void logs() {
        List<CompoundTag> log = SecurityData.log(os());
        if (log.isEmpty()) say("log_empty");
        // Shows at most the first 15 entries in the order SecurityData.log returns them.
        for (int i = 0; i < log.size() && i < 15; i++)
            lines.add(logLine(log.get(i)));
    }

    /** Localised at render time, so it reads right on the viewer's client. */
    public static Component logLine(CompoundTag e) {
        // Tag type 8 is the NBT string type. Arguments starting with "#" become translatable keys,
        // and the rest stay literal text such as names and IPs.
        ListTag list = e.getList("a", 8);
        Object[] args = new Object[list.size()];
        for (int i = 0; i < list.size(); i++) {
            String s = list.getString(i);
            args[i] = s.startsWith("#") ? Component.translatable(s.substring(1)) : s;
        }
        long t = e.getLong("t");
        // The stamp is game time: 30000 ticks gives D2 and 6000 ticks into the day, shown as 06h,
        // which counts thousands of ticks rather than clock hours.
        long day = t / 24000L + 1, hour = (t % 24000L) / 1000L;
        return Component.literal(String.format(Locale.ROOT, "D%d %02dh ", day, hour))
                .withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.translatable("os.laptopmod.security.log." + e.getString("k"), args)
                        .withStyle(ChatFormatting.GRAY));
    }

    /** Records a login attempt in the security log. */
    public static void logUnlock(CompoundTag os, Level level, boolean ok, String who) {
        // The caller supplies the OS tag and is responsible for saving it afterwards.
        SecurityData.log(os, level.getGameTime(), ok ? "login_ok" : "login_fail", who);
    }

    // ---- spread (server tick) ----

    /** One infected machine tries to infect a random computer in its own LAN. */
    public static void wormTick(ServerLevel level, LaptopBlockEntity be) {
        // Picks one random LAN member; a computer that is not running is skipped for this roll.
        if (!SecurityData.has(be.getComputer(), SecurityData.Malware.WORM)) return;
        List<LaptopBlockEntity> lan = Backbone.lan(level, be.getBlockPos());
        if (lan.isEmpty()) return;
        LaptopBlockEntity t = lan.get(level.random.nextInt(lan.size()));
        if (!t.isRunning()) return;
        CompoundTag tos = OsData.get(t.getComputer());
        UUID from = OsData.owner(SecurityData.peek(be.getComputer()));
        // With PvP off, an owned source only spreads to computers with the same owner; an unowned
        // source spreads anywhere.
        if (!Config.SECURITY_PVP.get() && from != null && !from.equals(OsData.owner(tos)))
            return;
        Defence d = defence(level, t.getComputer(), t.getBlockPos());
        // Any soft firewall, any device mode above 0 or fresh antivirus stops the worm; a password
        // or key does not.
        if (d.softFirewall() || d.hardware() > 0 || d.antivirus()) return; // it bounced
        // The empty attacker id records no player as the source; the log keeps the infecting
        // machine's IP instead.
        if (!SecurityData.infect(tos, SecurityData.Malware.WORM, "", level.getGameTime())) return;
        SecurityData.log(tos, level.getGameTime(), "malware_in", malwareArg(SecurityData.Malware.WORM), ipOf(be));
        saveTarget(t, tos);
        Notifications.post(t, APP, Component.translatable("os.laptopmod.notify.security.malware",
                t.getComputer().getHoverName(), Component.translatable("os.laptopmod.security.malware." + SecurityData.Malware.WORM.id)),
                Notifications.Severity.CRITICAL, "sec_malware", 200);
    }

    /** Worm cadence: on average one spread attempt per 6000 ticks per computer. */
    public static boolean wormRoll(Level level) {
        // With checks every 20 ticks, checks = 300 and each roll hits 1 in 300, about one attempt
        // per 6000 ticks. Intervals above 6000 give checks = 1, so every check rolls.
        int checks = Math.max(1, 6000 / Config.COMPUTER_CHECK_TICKS.get());
        return level.random.nextInt(checks) == 0;
    }
}
