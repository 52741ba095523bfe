/*
 * Runs the server side of an in-game security app for laptops and phones. Requests come in through
 * handle for GUI actions or console for typed commands, and each builds a short-lived SecurityOs
 * bound to one menu, one player and one output list. Both entry points first settle a finished
 * antivirus scan, then dispatch to actions that read and rewrite the computer's OS tag through
 * OsData and SecurityData, saving with saveOs so the menu hears of the change. An intrusion
 * resolves a target by LAN IP or DNS hostname, checks PvP rules, rolls attacker power against the
 * target's defence score, then logs on both sides, alerts the target's owner and applies the
 * payload. Static hooks let other code log logins and spread worms between LAN neighbours on a
 * timed roll.
 */
package com.ralberen.laptopmod.security;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.item.PartItem;
import com.ralberen.laptopmod.item.PartType;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.netinfra.DnsData;
import com.ralberen.laptopmod.netinfra.NetAddress;
import com.ralberen.laptopmod.os.AppCatalog;
import com.ralberen.laptopmod.os.OsData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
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
 * The security app: the owner's defence settings, antivirus and log, and
 * intrusions against another laptop or phone reached by LAN IP or by a
 * hostname registered in {@link DnsData}.
 * <p>
 * An intrusion rolls the attacker's power (Processor + Graphics tiers)
 * against the target's defence score. A failure alerts the target's owner;
 * a success delivers the chosen payload. A backdoor planted earlier skips
 * the roll for its planter.
 */
public final class SecurityOs {
    /**
     * App id passed to AppCatalog.available to decide whether a computer has the security app at
     * all.
     */
    public static final String APP = "security";

    /**
     * Upper bound on items moved by one copy payload; copyFiles also caps it by the chosen stack's
     * count and by the attacker's free room.
     */
    public static final int COPY_ITEMS = 16;
    /**
     * Scan length is this base plus used items divided by 10, capped at SCAN_MAX_TICKS; for
     * example 3000 stored items give 200 + 300 = 500 ticks, about 25 seconds.
     */
    public static final int SCAN_BASE_TICKS = 200;
    public static final int SCAN_MAX_TICKS = 1200;

    /** Payload ids accepted by the GUI and the console. */
    public static final List<String> PAYLOADS = List.of("copy", "miner", "worm", "backdoor", "locker");

    /**
     * Per-request context: the menu supplies the computer stack, placement and parts, and lines
     * collects every message this request sends back.
     */
    private final LaptopMenu menu;
    private final ServerPlayer player;
    private final ServerLevel level;
    private final MinecraftServer server;
    private final List<Component> lines;

    /**
     * Only handle and console build instances, one per request; level and server are taken from
     * the player so every action shares them.
     */
    private SecurityOs(LaptopMenu menu, ServerPlayer player, List<Component> lines) {
        this.menu = menu;
        this.player = player;
        this.level = player.serverLevel();
        this.server = player.server;
        this.lines = lines;
    }

    // ---------- small helpers ----------

    /** In-game day — the antivirus's clock. */
    public static long today(Level level) {
        // A day is 24000 ticks of day time, so day time 50000 gives day 2; avFresh compares the
        // stored update day against this value.
        return level.getDayTime() / 24000L;
    }

    /**
     * Game time, unlike day time, only moves forward, so cooldowns, scan deadlines and log stamps
     * use it.
     */
    private long now() {
        return level.getGameTime();
    }

    /**
     * Reads the OS tag of the menu's computer stack; actions change the returned tag and hand it
     * to saveOs to store it.
     */
    private CompoundTag os() {
        return OsData.get(menu.computerStack());
    }

    /**
     * Stores the tag on the stack and then notifies the menu, so the open view reflects the new
     * state.
     */
    private void saveOs(CompoundTag os) {
        OsData.set(menu.computerStack(), os);
        menu.osChanged();
    }

    /**
     * Only ComputerItem stacks can run the app; their kind and OS tag together decide
     * availability.
     */
    private static boolean hasApp(ItemStack computer, CompoundTag os) {
        return computer.getItem() instanceof ComputerItem c
                && AppCatalog.available(c.kind, os, APP);
    }

    /** My own address for logs and probes: placed laptops use their LAN IP,
     *  everything else its WiFi id. */
    private String myIp() {
        // A null placed position means the menu is not bound to a placed laptop, so the player's
        // WiFi address stands in for a LAN IP.
        BlockPos p = menu.placedPos();
        return p == null ? NetAddress.wifi(player.getUUID())
                : NetAddress.ip(p, com.ralberen.laptopmod.netinfra.Backbone.vlan(level, p));
    }

    /**
     * Builds the address from block position and its backbone VLAN, the same way myIp does for a
     * placed laptop, so resolve can compare plain strings.
     */
    private static String ipOf(LaptopBlockEntity c) {
        return NetAddress.ip(c.getBlockPos(),
                com.ralberen.laptopmod.netinfra.Backbone.vlan(c.getLevel(), c.getBlockPos()));
    }

    /** Adds a localized line to the output. */
    private void say(String key, Object... args) {
        // All keys share the security prefix; say adds plain text, good adds it in green, bad in
        // red.
        lines.add(Component.translatable("os.laptopmod.security." + key, args));
    }

    private void good(String key, Object... args) {
        lines.add(Component.translatable("os.laptopmod.security." + key, args)
                .withStyle(ChatFormatting.GREEN));
    }

    private void bad(String key, Object... args) {
        lines.add(Component.translatable("os.laptopmod.security." + key, args)
                .withStyle(ChatFormatting.RED));
    }

    /** Log argument that renders as the translated malware name. */
    private static String malwareArg(SecurityData.Malware m) {
        // The leading '#' tells logLine to render this argument as a translated component rather
        // than literal text.
        return "#os.laptopmod.security.malware." + m.id;
    }

    /** If the owner's scan finished, strip every infection. Returns whether it did. */
    private static boolean settle(CompoundTag os, long now) {
        // A zero deadline means no scan. Once game time reaches the deadline, infections are
        // removed, the deadline is reset and the removed count is logged; for example a scan
        // ending at tick 1500 is settled by whatever contact first arrives at or after 1500.
        long until = SecurityData.scanUntil(os);
        if (until > 0 && now >= until) {
            int n = SecurityData.clean(os);
            SecurityData.setScanUntil(os, 0);
            SecurityData.log(os, now, "scan_done", String.valueOf(n));
            return true;
        }
        return false;
    }

    // ---------- defence, power, odds (pure) ----------

    /**
     * A computer's standing defence: password, soft firewall, hardware
     * firewall mode, fresh antivirus and encryption. The score feeds
     * {@link #chance} together with {@link #power}.
     */
    public record Defence(int score, boolean password, boolean softFirewall, int hardware,
                         boolean antivirus, boolean encrypted) {}

    /**
     * Score is 1, plus 2 for a password, 2 for the soft firewall, FirewallBlock.defence of the
     * hardware mode and 1 for fresh antivirus; the firewall and antivirus count only with the app
     * installed, encryption adds nothing, and an unplaced device has hardware mode 0. Password and
     * soft firewall alone give 5 plus FirewallBlock.defence(0).
     */
    public static Defence defence(Level level, ItemStack computer, @Nullable BlockPos placed) {
        CompoundTag os = SecurityData.peek(computer);
        boolean app = hasApp(computer, os);
        boolean pw = OsData.hasPassword(os);
        boolean fw = app && SecurityData.firewall(os);
        int hw = placed == null ? 0 : FirewallBlock.guard(level, placed, null);
        boolean av = app && SecurityData.avFresh(os, today(level));
        int score = 1 + (pw ? 2 : 0) + (fw ? 2 : 0) + FirewallBlock.defence(hw) + (av ? 1 : 0);
        return new Defence(score, pw, fw, hw, av, SecurityData.encrypted(os));
    }

    /**
     * An attacker's power: a base of 2 plus the best installed Processor
     * tier and the best installed Graphics tier.
     */
    public static int power(List<ItemStack> parts) {
        // Non-part items are skipped and each type keeps only its highest tier; CPU tiers 1 and 3
        // with a tier 2 GPU give 2 + 3 + 2 = 7, and no parts give 2.
        int cpu = 0;
        int gpu = 0;
        for (ItemStack s : parts) {
            if (!(s.getItem() instanceof PartItem p)) {
                continue;
            }
            if (p.type == PartType.CPU) {
                cpu = Math.max(cpu, p.tier);
            } else if (p.type == PartType.GPU) {
                gpu = Math.max(gpu, p.tier);
            }
        }
        return 2 + cpu + gpu;
    }

    /** Success chance in percent: power against defender score, clamped 5–90. */
    public static int chance(int power, int defence) {
        // Float division then rounding: power 7 against defence 5 gives 700 / 12 = 58.3, so 58;
        // power 20 against 1 gives 95, clamped down to 90; power 2 against 20 gives 9.
        return Math.max(5, Math.min(90, Math.round(100f * power / (power + defence))));
    }

    /**
     * Whether a hardware firewall in mode 2 filters traffic to the target.
     * A sender on the target's own device network passes; every filtered
     * attempt is counted on the firewall.
     */
    public static boolean filtered(Level level, BlockPos target, @Nullable BlockPos from) {
        // Single-slot array used as an out parameter so guard can hand back the firewall entity
        // along with its mode.
        FirewallBlock.FirewallEntity[] guard = new FirewallBlock.FirewallEntity[1];
        // Only mode 2 filters traffic; lower modes still raise the defence score but never hide or
        // drop anything here.
        if (FirewallBlock.guard(level, target, guard) != 2) {
            return false;
        }
        if (from != null) {
            boolean[] same = {false};
            // The walk visits every position on the target's device network; a lambda cannot
            // assign a local, so the flag lives in an array.
            com.ralberen.laptopmod.block.DeviceNet.walk(level, target, p -> {
                if (p.equals(from)) {
                    same[0] = true;
                }
            }, p -> {});
            if (same[0]) {
                return false;
            }
        }
        // The block is counted only when traffic was actually filtered, using the entity guard
        // placed in the slot.
        guard[0].countBlocked();
        return true;
    }

    // ---------- target resolution ----------

    private record Target(LaptopBlockEntity be, String ip) {}

    /**
     * Resolve an IP (must be in my LAN and running) or a registered hostname
     * (this node needs an uplink) to a running laptop, with refusals sent to
     * the player. Null on any refusal.
     */
    @Nullable
    private Target resolve(String host) {
        // Lowercasing lets both IPs and hostnames match regardless of how the player typed them.
        host = host.toLowerCase(java.util.Locale.ROOT);
        BlockPos me = menu.placedPos();
        // The IP path needs a placed laptop to have a LAN at all; the first address match ends the
        // search whether or not that laptop runs.
        if (NetAddress.isIp(host)) {
            if (me != null) {
                for (LaptopBlockEntity c : com.ralberen.laptopmod.netinfra.Backbone.lan(level, me)) {
                    if (!ipOf(c).equals(host)) {
                        continue;
                    }
                    if (c.isRunning()) {
                        return new Target(c, host);
                    }
                    // The address exists but the laptop is stopped, which falls through to the
                    // same unreachable message.
                    break;
                }
            }
            // Unknown, stopped and out-of-LAN addresses all get the same message.
            bad("unreachable", host);
            return null;
        }
        // Hostnames need this node's uplink to be online, while LAN IPs do not.
        if (!menu.link().online()) {
            lines.add(Component.translatable("os.laptopmod.offline").withStyle(ChatFormatting.RED));
            return null;
        }
        DnsData.Entry e = DnsData.get(server).find(host);
        if (e == null) {
            bad("unknown_host", host);
            return null;
        }
        // DNS entries store the dimension as a string id, so the target may sit in another level;
        // its chunk must be loaded and the laptop running.
        ServerLevel sl = server.getLevel(ResourceKey.create(
                Registries.DIMENSION, ResourceLocation.parse(e.dim())));
        if (sl != null && sl.isLoaded(e.pos())
                && sl.getBlockEntity(e.pos()) instanceof LaptopBlockEntity c && c.isRunning()) {
            // The returned address is the target's LAN IP, not the hostname typed, so logs and
            // messages always show IPs.
            return new Target(c, ipOf(c));
        }
        bad("unreachable", host);
        return null;
    }

    /**
     * Refuses the player's own placed laptop (same position and level), and, with PvP disabled,
     * any target owned by someone else; unowned targets always pass.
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

    // ---------- actions ----------

    private void probe(String host) {
        // Probing writes a probed entry into the target's log and saves it before the readout, so
        // even a filtered probe leaves a trace.
        Target t = resolve(host);
        if (t == null || !allowed(t)) {
            return;
        }
        CompoundTag tos = OsData.get(t.be.getComputer());
        SecurityData.log(tos, t.be.getLevel().getGameTime(), "probed", myIp());
        saveTarget(t.be, tos);

        say("probe.host", t.ip,
                OsData.ownerName(tos).isEmpty() ? "-" : OsData.ownerName(tos));
        // A filtering hardware firewall hides the rest of the readout.
        if (filtered(t.be.getLevel(), t.be.getBlockPos(), menu.placedPos())) {
            // Only the address and owner name are shown in this case, and the player gets no odds.
            bad("probe.filtered");
            return;
        }
        // The readout and odds use the same defence, power and chance as breakIn, so they predict
        // the roll as long as neither side changes.
        Defence d = defence(t.be.getLevel(), t.be.getComputer(), t.be.getBlockPos());
        say("probe.firewall", yesNo(d.softFirewall()),
                Component.translatable("os.laptopmod.security.fw_mode." + d.hardware()));
        say("probe.password", yesNo(d.password()));
        say("probe.antivirus", yesNo(d.antivirus()));
        say("probe.encrypted", yesNo(d.encrypted()));

        int power = power(menu.installedParts());
        say("probe.odds", power, d.score(), chance(power, d.score()));
    }

    private static Component yesNo(boolean b) {
        return Component.translatable(b ? "os.laptopmod.security.yes" : "os.laptopmod.security.no");
    }

    /**
     * Attempt a break-in with the given payload. Backdoored targets skip the
     * roll.
     */
    private boolean breakIn(String host, String payload) {
        // The payload is checked before the cooldown and target, so a mistyped payload costs no
        // cooldown.
        payload = payload.toLowerCase(java.util.Locale.ROOT);
        if (!PAYLOADS.contains(payload)) {
            bad("bad_payload", String.join(", ", PAYLOADS));
            return false;
        }
        CompoundTag mine = os();
        // The cooldown is stored as an absolute game time; remaining ticks are shown as seconds
        // rounded up, so 21 ticks show as 2.
        long wait = SecurityData.nextIntrusion(mine) - now();
        if (wait > 0) {
            bad("cooldown", (wait + 19) / 20);
            return false;
        }
        Target t = resolve(host);
        if (t == null || !allowed(t)) {
            return false;
        }

        String me = myIp();
        // The cooldown starts before the roll, so failed attempts cost the same wait; the tag is
        // saved in both outcome branches below.
        SecurityData.setNextIntrusion(mine, now()
                + Config.INTRUSION_COOLDOWN.get() * 20L);
        // Settle the target's scan on ITS clock, then roll.
        Level tl = t.be.getLevel();
        long tnow = tl.getGameTime();
        CompoundTag tos = OsData.get(t.be.getComputer());
        // Settling first means infections a finished scan would remove are gone before infect
        // decides whether the payload is new.
        settle(tos, tnow);

        Defence d = defence(tl, t.be.getComputer(), t.be.getBlockPos());
        int power = power(menu.installedParts());
        int odds = chance(power, d.score());
        // The backdoor check uses this player's UUID string; when it holds, the short circuit
        // skips the random roll entirely.
        boolean backdoor = SecurityData.backdoorFrom(tos, player.getStringUUID());
        // nextInt(100) yields 0 to 99, so odds of 58 succeed on exactly 58 of the 100 values.
        boolean in = backdoor || level.random.nextInt(100) < odds;

        if (!in) {
            // A failed intrusion is still an attempt at the wall.
            FirewallBlock.FirewallEntity[] guard = new FirewallBlock.FirewallEntity[1];
            // Any hardware firewall above mode 0 counts a failed break-in, not just the filtering
            // mode 2.
            if (FirewallBlock.guard(tl, t.be.getBlockPos(), guard) > 0) {
                guard[0].countBlocked();
            }
            // Both logs are saved before the owner is alerted and the attacker is told the failure
            // and the odds they faced.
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

        // A backdoor success reports the odds too, although no roll took place.
        good(backdoor ? "in_backdoor" : "in", t.ip, odds);
        SecurityData.log(tos, tnow, "breach", me);
        if (payload.equals("copy")) {
            copyFiles(t, tos, me);
        } else {
            // Non-copy payloads map to a malware kind by their id.
            SecurityData.Malware kind = SecurityData.Malware.byId(payload);
            // A fresh antivirus gets a coin flip to catch the payload.
            boolean caught = hasApp(t.be.getComputer(), tos) && SecurityData.avFresh(tos, today(tl))
                    && level.random.nextBoolean();
            // Catching needs the app on the target, an antivirus updated today or within avFresh's
            // window, and a 50 percent coin flip.
            if (caught) {
                SecurityData.log(tos, tnow, "malware_blocked", malwareArg(kind));
                bad("payload_caught", Component.translatable(
                        "os.laptopmod.security.malware." + kind.id));
            } else if (SecurityData.infect(tos, kind, player.getStringUUID(), tnow)) {
                SecurityData.log(tos, tnow, "malware_in", malwareArg(kind), me);
                good("planted", Component.translatable("os.laptopmod.security.malware." + kind.id));
            } else {
                say("already", Component.translatable("os.laptopmod.security.malware." + kind.id));
            }
        }
        // One save of the target tag covers the breach entry and whatever the payload added to it.
        saveTarget(t.be, tos);
        SecurityData.log(mine, now(), "out_ok", t.ip, "#os.laptopmod.security.payload." + payload);
        saveOs(mine);
        // The alert goes out only after both sides are saved, so the owner never hears of a breach
        // that was not stored.
        alert(t, "breach", me);
        level.playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                SoundSource.PLAYERS, 0.4f, 1.6f);
        return true;
    }

    /**
     * Moves up to {@link #COPY_ITEMS} of one random stored stack from the
     * target into my storage. Encrypted targets refuse, and that's logged too.
     */
    private void copyFiles(Target t, CompoundTag tos, String me) {
        // The target's own game time stamps its log entries, since it may live in another level.
        long tnow = t.be.getLevel().getGameTime();
        if (SecurityData.encrypted(tos)) {
            SecurityData.log(tos, tnow, "copy_encrypted", me);
            bad("copy_encrypted");
            return;
        }
        // Use the target's open menu, if any, so its live view stays in sync.
        LaptopMenu open = openMenu(server, t.be);
        // Only non-empty stacks the storage accepts are candidates for copying.
        List<ItemStack> files = open != null ? open.fileTypes() : LaptopStorage.readStorage(t.be.getComputer());
        List<ItemStack> pick = new ArrayList<>();
        for (ItemStack f : files) {
            if (!f.isEmpty() && LaptopStorage.storable(f)) {
                pick.add(f);
            }
        }
        // Free room left in my own storage.
        int room = Math.max(0, menu.fileCapacity() - menu.usedItems());
        if (pick.isEmpty() || room <= 0) {
            bad(pick.isEmpty() ? "copy_empty" : "copy_no_room");
            return;
        }
        // One random candidate is chosen; for example a stack of 40 with 10 free slots moves
        // min(16, 40, 10) = 10.
        ItemStack chosen = pick.get(level.random.nextInt(pick.size()));
        int n = Math.min(Math.min(COPY_ITEMS, chosen.getCount()), room);
        ItemStack moved = chosen.copyWithCount(n);
        // Items are added to my storage first, merged into the first matching stack or appended as
        // a copy; editFiles reports whether the edit was stored.
        boolean stored = menu.editFiles(mine -> {
            for (ItemStack stack : mine) {
                if (ItemStack.isSameItemSameComponents(stack, moved)) {
                    stack.grow(n);
                    return;
                }
            }
            mine.add(moved.copy());
        });
        if (stored) {
            // Removes n items from the target across matching stacks in order; with stacks of 6
            // and 10 and n = 10 the first empties and the second drops to 6.
            Consumer<List<ItemStack>> take = list -> {
                int left = n;
                for (ItemStack stack : list) {
                    if (left <= 0) {
                        break;
                    }
                    if (!ItemStack.isSameItemSameComponents(stack, moved)) {
                        continue;
                    }
                    int k = Math.min(left, stack.getCount());
                    stack.shrink(k);
                    left -= k;
                }
            };
            if (open != null) {
                // Take the items through their open menu.
                open.editFiles(take);
            } else {
                // No open menu: edit their stored files directly.
                take.accept(files);
                // Emptied stacks are dropped before writing, then the block entity is marked
                // changed so the new storage is kept.
                files.removeIf(ItemStack::isEmpty);
                LaptopStorage.writeStorage(t.be.getComputer(), files);
                t.be.markComputerChanged();
            }
            // The item is logged by its description key with a '#', so each reader sees it in
            // their own language.
            SecurityData.log(tos, tnow, "copied", String.valueOf(n),
                    "#" + moved.getDescriptionId(), me);
            good("copied", n, moved.getHoverName());
        } else {
            bad("copy_no_room");
        }
    }

    /**
     * Always succeeds; the flag only raises defence while the app is available, as defence shows.
     */
    private boolean setFirewall(boolean on) {
        CompoundTag os = os();
        SecurityData.setFirewall(os, on);
        SecurityData.log(os, now(), on ? "firewall_on" : "firewall_off");
        saveOs(os);
        good(on ? "firewall_on" : "firewall_off");
        return true;
    }

    /**
     * Turning encryption on needs a password first; turning it off is always allowed.
     */
    private boolean setEncrypted(boolean on) {
        CompoundTag os = os();
        if (on && !OsData.hasPassword(os)) {
            bad("encrypt_needs_password");
            return false;
        }
        SecurityData.setEncrypted(os, on);
        SecurityData.log(os, now(), on ? "encrypt_on" : "encrypt_off");
        saveOs(os);
        good(on ? "encrypt_on" : "encrypt_off");
        return true;
    }

    /**
     * Needs the uplink; stamping today as the update day is what makes avFresh count the antivirus
     * as fresh.
     */
    private boolean update() {
        if (!menu.link().online()) {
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

    /**
     * A scan still running is refused; otherwise the length grows with stored items and is shown
     * in seconds rounded up.
     */
    private boolean scan() {
        CompoundTag os = os();
        if (SecurityData.scanUntil(os) > now()) {
            say("scan_running");
            return false;
        }
        // Scan time scales with what's on the box — heavier machines, longer hunt.
        int ticks = Math.min(SCAN_MAX_TICKS, SCAN_BASE_TICKS + menu.usedItems() / 10);
        SecurityData.setScanUntil(os, now() + ticks);
        // The start time rides along so the GUI can show progress.
        CompoundTag s = os.getCompound("sec");
        s.putLong("scanFrom", now());
        os.put("sec", s);
        saveOs(os);
        good("scan_started", (ticks + 19) / 20);
        return true;
    }

    // ---------- IO ----------

    public static void handle(LaptopMenu menu, ServerPlayer player, String action, CompoundTag in) {
        // Each request collects its own messages, which info serializes into the reply.
        List<Component> lines = new ArrayList<>();
        SecurityOs s = new SecurityOs(menu, player, lines);
        // Settle lazily on every contact and ship the outcome with the answer.
        CompoundTag os = s.os();
        // The tag is saved only when settle actually finished a scan.
        if (settle(os, s.now())) {
            s.saveOs(os);
        }
        boolean ok = true;
        // Unknown actions, including a plain info request, hit the default branch with ok left
        // true and still get a snapshot.
        switch (action) {
            case "security_firewall" -> ok = s.setFirewall(in.getBoolean("on"));
            case "security_encrypt" -> ok = s.setEncrypted(in.getBoolean("on"));
            case "security_update" -> ok = s.update();
            case "security_scan" -> ok = s.scan();
            case "security_clearlog" -> {
                CompoundTag o = s.os();
                SecurityData.clearLog(o);
                s.saveOs(o);
            }
            // Probe results travel only as messages; ok stays true even when the probe was
            // refused.
            case "security_probe" -> s.probe(in.getString("target"));
            case "security_run" -> ok = s.breakIn(in.getString("target"), in.getString("payload"));
            default -> { }
        }
        // Every request ends with a snapshot, so the GUI is refreshed whatever the action did.
        s.info(action, ok);
    }

    /**
     * The firewall field reports the stored flag even without the app, while defence and fresh
     * reflect what actually counts; cooldown is clamped at zero.
     */
    private void info(String action, boolean ok) {
        CompoundTag os = os();
        CompoundTag out = new CompoundTag();
        Defence d = defence(level, menu.computerStack(), menu.placedPos());
        out.putInt("defence", d.score());
        out.putBoolean("password", d.password());
        out.putBoolean("firewall", SecurityData.firewall(os));
        out.putInt("hardware", d.hardware());
        out.putBoolean("encrypted", SecurityData.encrypted(os));
        out.putLong("avDay", SecurityData.avDay(os));
        out.putLong("today", today(level));
        out.putBoolean("fresh", d.antivirus());
        out.putLong("scanUntil", SecurityData.scanUntil(os));
        // A missing scanFrom reads as 0, since CompoundTag returns zero for absent longs.
        out.putLong("scanFrom", os.getCompound("sec").getLong("scanFrom"));
        out.putLong("now", now());
        out.putInt("power", power(menu.installedParts()));
        out.putLong("cooldown", Math.max(0, SecurityData.nextIntrusion(os) - now()));
        out.putString("ip", myIp());
        out.putBoolean("online", menu.link().online());
        ListTag mal = new ListTag();
        // Only malware kinds are sent to the client, not the rest of each infection entry.
        for (CompoundTag m : SecurityData.malware(os)) {
            mal.add(net.minecraft.nbt.StringTag.valueOf(m.getString("kind")));
        }
        out.put("malware", mal);
        ListTag log = new ListTag();
        // Log entries are copied so the reply does not share tags with the stored OS data.
        for (CompoundTag e : SecurityData.log(os)) {
            log.add(e.copy());
        }
        out.put("log", log);
        // Replies to actions also carry the output lines, the action and its result.
        if (!action.equals("security_info")) {
            ListTag l = new ListTag();
            for (Component c : lines) {
                // Messages are serialized to JSON with the level's registry access so the client
                // can rebuild the components.
                l.add(net.minecraft.nbt.StringTag.valueOf(
                        Component.Serializer.toJson(c, level.registryAccess())));
            }
            out.put("lines", l);
            out.putString("action", action);
            out.putBoolean("ok", ok);
        }
        menu.sendOs("security_info", out);
    }

    /**
     * Terminal: {@code sec}, {@code firewall on|off}, {@code encrypt on|off},
     * {@code av update|scan}, {@code logs}, {@code probe <target>},
     * {@code hack <target> <payload>}.
     */
    public static final List<String> COMMANDS = List.of(
            "sec", "firewall", "encrypt", "av", "logs", "probe", "hack");

    /**
     * Unlike handle, the console refuses everything when the app is missing, before even settling
     * a scan.
     */
    public static void console(LaptopMenu menu, ServerPlayer player, String cmd, String[] argv,
                              List<Component> out) {
        SecurityOs s = new SecurityOs(menu, player, out);
        CompoundTag os = s.os();
        if (!hasApp(menu.computerStack(), os)) {
            s.bad("needs_app");
            return;
        }
        if (settle(os, s.now())) {
            s.saveOs(os);
        }
        // Only the first argument is lowercased here; breakIn lowercases the payload itself.
        String a = argv.length > 1 ? argv[1].toLowerCase(java.util.Locale.ROOT) : "";
        switch (cmd) {
            case "sec" -> s.status();
            case "firewall" -> {
                if (!a.equals("on") && !a.equals("off")) {
                    out.add(Component.translatable("os.laptopmod.console.usage", "firewall on|off")
                            .withStyle(ChatFormatting.RED));
                } else {
                    s.setFirewall(a.equals("on"));
                }
            }
            case "encrypt" -> {
                if (!a.equals("on") && !a.equals("off")) {
                    out.add(Component.translatable("os.laptopmod.console.usage", "encrypt on|off")
                            .withStyle(ChatFormatting.RED));
                } else {
                    s.setEncrypted(a.equals("on"));
                }
            }
            // A bare av, or an unknown subcommand, shows the status instead of an error.
            case "av" -> {
                switch (a) {
                    case "update" -> s.update();
                    case "scan" -> s.scan();
                    default -> s.status();
                }
            }
            case "logs" -> s.logs();
            case "probe" -> {
                if (a.isEmpty()) {
                    out.add(Component.translatable("os.laptopmod.console.usage", "probe <ip|host>")
                            .withStyle(ChatFormatting.RED));
                } else {
                    s.probe(a);
                }
            }
            case "hack" -> {
                // A hack needs both a target and a payload; fewer arguments print the usage with
                // every payload listed.
                if (argv.length < 3) {
                    out.add(Component.translatable("os.laptopmod.console.usage",
                            "hack <ip|host> <" + String.join("|", PAYLOADS) + ">")
                            .withStyle(ChatFormatting.RED));
                } else {
                    s.breakIn(a, argv[2]);
                }
            }
            default -> { }
        }
    }

    /**
     * Status shows the same defence and power values a probe would, plus antivirus age, scan time
     * left and infections.
     */
    private void status() {
        CompoundTag os = os();
        Defence d = defence(level, menu.computerStack(), menu.placedPos());
        say("status.defence", d.score(), power(menu.installedParts()));
        say("probe.firewall", yesNo(d.softFirewall()),
                Component.translatable("os.laptopmod.security.fw_mode." + d.hardware()));
        say("probe.password", yesNo(d.password()));
        say("probe.encrypted", yesNo(d.encrypted()));
        long day = SecurityData.avDay(os);
        // A negative update day means the antivirus was never updated; otherwise the age is today
        // minus that day.
        if (day < 0) {
            bad("status.av_never");
        } else if (d.antivirus()) {
            say("status.av_fresh", today(level) - day);
        } else {
            bad("status.av_old", today(level) - day);
        }
        long left = SecurityData.scanUntil(os) - now();
        // Remaining scan ticks are shown as seconds rounded up, so 1 tick shows as 1.
        if (left > 0) {
            say("scan_running_left", (left + 19) / 20);
        }
        List<CompoundTag> mal = SecurityData.malware(os);
        if (mal.isEmpty()) {
            good("status.clean");
        }
        for (CompoundTag m : mal) {
            bad("status.found", Component.translatable("os.laptopmod.security.malware." + m.getString("kind")));
        }
    }

    /**
     * An empty log prints a single notice, and at most 15 entries are shown, in the order
     * SecurityData returns them.
     */
    private void logs() {
        List<CompoundTag> log = SecurityData.log(os());
        if (log.isEmpty()) {
            say("log_empty");
        }
        // At most 15 entries, a terminal's worth.
        for (int i = 0; i < log.size() && i < 15; i++) {
            lines.add(logLine(log.get(i)));
        }
    }

    /** One log entry as a localized console line. */
    public static Component logLine(CompoundTag e) {
        // Arguments come from the string list a, and t is the game time; the day is 1-based and
        // the hour counts thousands of ticks into the day, so t = 30500 prints D2 06h.
        ListTag tags = e.getList("a", Tag.TAG_STRING);
        Object[] args = new Object[tags.size()];
        for (int i = 0; i < tags.size(); i++) {
            String s = tags.getString(i);
            // Arguments starting with '#' are translation keys.
            args[i] = s.startsWith("#") ? Component.translatable(s.substring(1)) : s;
        }
        long t = e.getLong("t");
        long day = t / 24000L + 1;
        long hour = (t % 24000L) / 1000L;
        return Component.literal(String.format(java.util.Locale.ROOT, "D%d %02dh ", day, hour))
                .withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.translatable("os.laptopmod.security.log." + e.getString("k"), args)
                        .withStyle(ChatFormatting.GRAY));
    }

    // ---------- hooks ----------

    /** Record a successful or failed login in the log. */
    public static void logUnlock(CompoundTag os, Level level, boolean ok, String who) {
        // Only adds the entry; the caller owns the tag and must store it.
        SecurityData.log(os, level.getGameTime(), ok ? "login_ok" : "login_fail", who);
    }

    /** Spread a worm to a random running LAN neighbour, if PvP rules allow it. */
    public static void wormTick(ServerLevel level, LaptopBlockEntity be) {
        // Only an infected computer spreads; it picks one random LAN laptop per call and does
        // nothing if that one is stopped.
        if (!SecurityData.has(be.getComputer(), SecurityData.Malware.WORM)) {
            return;
        }
        List<LaptopBlockEntity> lan =
                com.ralberen.laptopmod.netinfra.Backbone.lan(level, be.getBlockPos());
        if (lan.isEmpty()) {
            return;
        }
        LaptopBlockEntity t = lan.get(level.random.nextInt(lan.size()));
        if (!t.isRunning()) {
            return;
        }
        CompoundTag tos = OsData.get(t.getComputer());
        UUID from = OsData.owner(SecurityData.peek(be.getComputer()));
        // With PvP off, the worm may only reach laptops with the same owner as its source; an
        // unowned source passes this check.
        if (!Config.SECURITY_PVP.get() && from != null && !from.equals(OsData.owner(tos))) {
            return;
        }
        // Worms get in where nothing is stopping them: no soft firewall, no
        // hardware block, no fresh antivirus.
        Defence d = defence(level, t.getComputer(), t.getBlockPos());
        if (d.softFirewall() || d.hardware() > 0 || d.antivirus()) {
            return;
        }
        // A false result means nothing was planted, so no log entry or save follows.
        if (!SecurityData.infect(tos, SecurityData.Malware.WORM, "", level.getGameTime())) {
            return;
        }
        // The log names the infected source's address.
        SecurityData.log(tos, level.getGameTime(), "malware_in", malwareArg(SecurityData.Malware.WORM),
                ipOf(be));
        // The infected laptop's OS tag is written back and its block entity marked changed.
        saveTarget(t, tos);
    }

    /** Random roll that succeeds about once per 6000 ticks of computer checks. */
    public static boolean wormRoll(Level level) {
        // The roll is 1 in 6000 divided by the check interval; with checks every 20 ticks that is
        // 1 in 300, one success per 6000 ticks on average, and an interval over 6000 makes it 1 in
        // 1, every check.
        int checks = Math.max(1, 6000 / Config.COMPUTER_CHECK_TICKS.get());
        return level.random.nextInt(checks) == 0;
    }

    private static void saveTarget(LaptopBlockEntity be, CompoundTag os) {
        OsData.set(be.getComputer(), os);
        be.markComputerChanged();
    }

    /** Chat alert to the target's owner, if online and not the attacker. */
    private void alert(Target t, String key, Object... rest) {
        // Offline owners, unowned targets and attackers hitting their own laptop get no alert; the
        // message's first argument is the computer's name.
        UUID owner = OsData.owner(SecurityData.peek(t.be.getComputer()));
        ServerPlayer p = owner == null ? null : server.getPlayerList().getPlayer(owner);
        if (p == null || p == player) {
            return;
        }
        Object[] args = new Object[rest.length + 1];
        args[0] = t.be.getComputer().getHoverName();
        System.arraycopy(rest, 0, args, 1, rest.length);
        p.displayClientMessage(Component.translatable(
                "message.laptopmod.security." + key, args).withStyle(ChatFormatting.RED), false);
    }

    /** The menu some player has open on this placed laptop, if any. */
    @Nullable
    private static LaptopMenu openMenu(MinecraftServer server, LaptopBlockEntity be) {
        // Returns the first player whose open LaptopMenu sits on this laptop's position in the
        // same level.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.containerMenu instanceof LaptopMenu m
                    && be.getBlockPos().equals(m.placedPos()) && p.level() == be.getLevel()) {
                return m;
            }
        }
        return null;
    }
}
