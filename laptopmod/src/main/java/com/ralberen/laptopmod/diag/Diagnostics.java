/*
 * Builds the multimeter's report for one block position. The entry point first moves from a
 * monitor wing or upper ATM half to the main half, then picks one device routine by block entity
 * or block type. It then adds an electrical read-out for blocks that carry current, and a redstone
 * line whenever a signal is present. Each routine writes into one shared Lines collector, whose
 * helpers turn a boolean into an OK, FAIL or WARN line under a diag.laptopmod key. The shared
 * power and cable checks make devices word those results alike. The finished Report keeps at most
 * MAX_LINES lines, and firstProblem scans it for the first failure, else the first warning.
 */
package com.ralberen.laptopmod.diag;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.bank.Money;
import com.ralberen.laptopmod.block.AtmBlock;
import com.ralberen.laptopmod.block.CableBlock;
import com.ralberen.laptopmod.block.CableDevice;
import com.ralberen.laptopmod.block.CameraBlock;
import com.ralberen.laptopmod.block.ChargerBlockEntity;
import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.GridPower;
import com.ralberen.laptopmod.block.LampBlock;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.ModemBlock;
import com.ralberen.laptopmod.block.MonitorBlock;
import com.ralberen.laptopmod.block.MonitorWingBlock;
import com.ralberen.laptopmod.block.NamedDeviceEntity;
import com.ralberen.laptopmod.block.PeripheralBlock;
import com.ralberen.laptopmod.block.PowerBoxBlock;
import com.ralberen.laptopmod.block.RouterBlock;
import com.ralberen.laptopmod.block.TerminalBlock;
import com.ralberen.laptopmod.block.VillagerMarketBlock;
import com.ralberen.laptopmod.datacenter.DcBlock;
import com.ralberen.laptopmod.electronics.ElectricNet;
import com.ralberen.laptopmod.exchange.MinerBlock;
import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.ExpansionItem;
import com.ralberen.laptopmod.item.InternetCardItem;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.item.MonitorSpecs;
import com.ralberen.laptopmod.item.SetupCheck;
import com.ralberen.laptopmod.mcu.McuBlock;
import com.ralberen.laptopmod.mcu.RobotBlock;
import com.ralberen.laptopmod.netinfra.Backbone;
import com.ralberen.laptopmod.netinfra.InfraBlock;
import com.ralberen.laptopmod.netinfra.NetAddress;
import com.ralberen.laptopmod.os.NetLink;
import com.ralberen.laptopmod.os.OsData;
import com.ralberen.laptopmod.security.FirewallBlock;
import com.ralberen.laptopmod.smarthome.ActuatorBlock;
import com.ralberen.laptopmod.smarthome.HubBlock;
import com.ralberen.laptopmod.smarthome.SensorBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Computes a {@link Report} about whatever block sits at a position, as shown
 * by the multimeter.
 *
 * <p>Every check is a translation key, not a literal.</p>
 */
public final class Diagnostics {
    /** Most lines one report keeps. */
    public static final int MAX_LINES = 48;

    /** How serious a line is; decides which line {@link #firstProblem} picks. */
    public enum Status { OK, FAIL, WARN, INFO }

    /** One reported fact, already translated. */
    public record Line(Status status, Component text) {}

    /** A finished report: what was examined, and what was found. */
    public record Report(Component title, List<Line> lines, boolean known) {
        /**
         * Counts lines whose status is exactly s by a full linear scan; checks and allGood call
         * it, so each of them walks the list again.
         */
        public int count(final Status s) {
            int n = 0;
            for (final Line l : this.lines) {
                if (l.status == s) n++;
            }
            return n;
        }

        /** Every line that is a test rather than information. */
        public int checks() {
            // INFO lines are left out, so OK, FAIL and WARN all count: a report of 5 lines with 2
            // INFO gives 3 checks.
            return this.lines.size() - this.count(Status.INFO);
        }

        /**
         * True when no line is FAIL or WARN; OK and INFO lines never affect it, so an empty report
         * or one holding only information counts as all good.
         */
        public boolean allGood() {
            return this.count(Status.FAIL) == 0 && this.count(Status.WARN) == 0;
        }
    }

    /**
     * All members are static; the private constructor stops the class from being instantiated.
     */
    private Diagnostics() {}

    /**
     * Prefixes every key with diag.laptopmod., so power.ok becomes diag.laptopmod.power.ok; the
     * arguments are handed on unchanged as translation arguments.
     */
    private static Component t(final String key, final Object... args) {
        return Component.translatable("diag.laptopmod." + key, args);
    }

    /** Collects report lines. */
    private static final class Lines {
        /**
         * Lines in insertion order, which is the order the report shows; the entry point,
         * computer, electrical and redstone also append to this list directly, bypassing the
         * helpers.
         */
        final List<Line> lines = new ArrayList<>();

        /**
         * Translates at once through t, so keys given here must not carry the diag.laptopmod.
         * prefix; returning this lets calls be chained.
         */
        Lines add(final Status s, final String key, final Object... a) {
            this.lines.add(new Line(s, t(key, a)));
            return this;
        }

        Lines ok(final String key, final Object... a) { return this.add(Status.OK, key, a); }
        Lines fail(final String key, final Object... a) { return this.add(Status.FAIL, key, a); }
        Lines warn(final String key, final Object... a) { return this.add(Status.WARN, key, a); }
        Lines info(final String key, final Object... a) { return this.add(Status.INFO, key, a); }

        /**
         * One boolean picks both the status and the key: true gives OK with okKey, false gives
         * FAIL with failKey, and the same arguments go to whichever key is used.
         */
        Lines check(final boolean good, final String okKey, final String failKey, final Object... a) {
            return this.add(good ? Status.OK : Status.FAIL, good ? okKey : failKey, a);
        }

        /** A condition that is worth knowing but not an error: it warns instead of failing. */
        Lines soft(final boolean good, final String okKey, final String failKey, final Object... a) {
            return this.add(good ? Status.OK : Status.WARN, good ? okKey : failKey, a);
        }
    }

    /**
     * Groups digits in the root locale regardless of the player's language, so 1234567 becomes
     * 1,234,567.
     */
    private static String fe(final long v) {
        return String.format(Locale.ROOT, "%,d", v);
    }

    /**
     * Translates a direction by its lower-case name, so NORTH becomes the key
     * diag.laptopmod.dir.north.
     */
    private static Component dir(final Direction d) {
        return t("dir." + d.getName());
    }

    // ============================================================ shared checks

    /**
     * Reports whether the grid can feed {@code watts} and returns the grid state
     * (0 no power, 2 starved, otherwise fed).
     */
    private static int power(final Lines b, final Level level, final BlockPos pos, final int watts,
                             final boolean cabledOnly) {
        // Nothing to draw: report OK and return 1, so callers that test for 1 treat a zero-watt
        // device as fed without touching the grid.
        if (watts <= 0) {
            b.ok("power.none_needed");
            return 1;
        }
        // The lookup receives the negation of cabledOnly; in the no-power case below, a second
        // lookup with true is used to find boxes this one left out.
        final var boxes = GridPower.boxes(level, pos, !cabledOnly);
        // The verdict drives the switch: 0 means no power, 2 means starved, and any other value is
        // reported as fed.
        final int state = GridPower.peek(boxes, watts, 20);
        switch (state) {
            case 0 -> {
                b.fail(cabledOnly ? "power.none_cable" : "power.none", watts);
                // Boxes that only sit next to a cabled device do not feed it.
                if (cabledOnly && !GridPower.boxes(level, pos, true).isEmpty()) {
                    b.warn("power.adjacent_only");
                }
            }
            // Starved boxes exist but cannot cover the draw; the stored total is shown with
            // grouping, for example 1,500.
            case 2 -> b.fail("power.starved", watts, fe(GridPower.stored(boxes)));
            default -> b.ok("power.ok", watts, fe(GridPower.stored(boxes)));
        }
        // The raw verdict goes back to the caller for its own wording; lamp uses p == 1 to choose
        // lit_soon over dark.
        return state;
    }

    /** Cabled devices: the cable must reach the device itself, on the right face. */
    private static void cable(final Lines b, final Level level, final BlockPos pos, final BlockState state) {
        // A cable line that touches the device settles the check; the neighbours are inspected
        // only to explain why it fails.
        if (DeviceNet.line(level, pos).touches()) {
            b.ok("cable.ok");
            return;
        }
        // Looks at all six neighbours for a cable block; the |= keeps the flag true once any one
        // is found.
        boolean cableNear = false;
        for (final Direction d : Direction.values()) {
            cableNear |= level.getBlockState(pos.relative(d)).getBlock() instanceof CableBlock;
        }
        // A cable is next to a device that takes cable on a single face: name that face.
        if (cableNear && state.getBlock() instanceof CableDevice device) {
            // Collects every face the device accepts cable on; a face is named only when there is
            // exactly one, otherwise the generic cable.none line follows.
            final List<Direction> faces = new ArrayList<>();
            for (final Direction d : Direction.values()) {
                if (device.acceptsCable(state, d)) faces.add(d);
            }
            if (faces.size() == 1) {
                b.fail("cable.wrong_face", dir(faces.get(0)));
                return;
            }
        }
        // Reached when no cable is next to the block, when the block is not a CableDevice, or when
        // it takes cable on zero or several faces.
        b.fail("cable.none");
    }

    /** The name to put in the report header: the installed computer's, not the block's. */
    private static Component nameOf(final Level level, final BlockPos pos, final BlockState state) {
        final BlockEntity be = level.getBlockEntity(pos);
        // A computer block with an empty slot falls through to the named-device name or the
        // block's own name.
        if (be instanceof LaptopBlockEntity c && !c.getComputer().isEmpty()) {
            return c.getComputer().getHoverName();
        }
        return be instanceof NamedDeviceEntity n ? n.displayName() : state.getBlock().getName();
    }

    // ============================================================ entry point

    /** Reports on whatever sits at {@code pos}. */
    public static Report of(final Level level, BlockPos pos) {
        // The state is read again after pos moves, so that every later check and the header see
        // the main half.
        BlockState state = level.getBlockState(pos);

        // Two-block devices answer from their main part, whichever half was sighted.
        if (state.getBlock() instanceof MonitorWingBlock) {
            pos = MonitorWingBlock.mainPos(pos, state);
            state = level.getBlockState(pos);
        } else if (state.getBlock() instanceof AtmBlock) {
            pos = AtmBlock.lowerPos(pos, state);
            state = level.getBlockState(pos);
        }

        final Block block = state.getBlock();
        final BlockEntity be = level.getBlockEntity(pos);
        final Lines b = new Lines();
        // Starts true and is cleared only by the final else; the electrical test below sets it
        // back to true for blocks that carry current.
        boolean known = true;

        // The first match wins, so branch order matters: ControllerEntity is tested before
        // DcEntity, and the ATM is matched by its block rather than by an entity.
        if (be instanceof LaptopBlockEntity c) {
            computer(b, level, pos, c);
        } else if (be instanceof RouterBlock.RouterEntity r) {
            router(b, level, pos, r);
        } else if (be instanceof ModemBlock.ModemBlockEntity m) {
            modem(b, level, pos, m);
        } else if (be instanceof LampBlock.LampEntity l) {
            lamp(b, level, pos, state, l);
        } else if (be instanceof CameraBlock.CameraEntity cam) {
            camera(b, level, pos, state, cam);
        } else if (be instanceof HubBlock.HubEntity hub) {
            hub(b, level, pos, state, hub);
        } else if (be instanceof SensorBlock.SensorEntity sensor) {
            sensor(b, sensor);
        } else if (be instanceof ActuatorBlock.ActuatorEntity act) {
            actuator(b, level, pos, state, act);
        } else if (be instanceof McuBlock.McuEntity mcu) {
            mcu(b, level, pos, mcu);
        } else if (be instanceof DcBlock.ControllerEntity dc) {
            controller(b, level, pos, dc);
        } else if (be instanceof DcBlock.DcEntity rack) {
            rackOrCooler(b, level, pos, state, rack);
        } else if (block instanceof AtmBlock) {
            atm(b, level, pos, state);
        } else if (be instanceof MinerBlock.MinerEntity miner) {
            miner(b, level, pos, miner);
        } else if (be instanceof FirewallBlock.FirewallEntity fw) {
            firewall(b, level, pos, fw);
        } else if (be instanceof InfraBlock.InfraEntity infra) {
            infra(b, level, pos, infra);
        } else if (be instanceof VillagerMarketBlock.Entity market) {
            market(b, level, pos, market);
        } else if (be instanceof PowerBoxBlock.PowerBoxEntity box) {
            powerBox(b, level, pos, box);
        } else if (be instanceof ChargerBlockEntity charger) {
            charger(b, charger);
        } else if (block instanceof MonitorBlock || block instanceof PeripheralBlock) {
            peripheral(b, level, pos, block);
        } else if (block instanceof LampBlock) {
            b.info("lamp.post");
        } else if (block instanceof CableBlock || be instanceof TerminalBlock.TerminalEntity) {
            // Known: cables and terminals are described by their electrical read-out.
        } else {
            // No branch matched; the block can still count as known if it carries current.
            known = false;
        }

        // Anything that moves current gets the electrical read-out too.
        if (block instanceof CableBlock || block instanceof CableDevice || block instanceof TerminalBlock
                || be instanceof PowerBoxBlock.PowerBoxEntity) {
            // Cables and terminals reach this point from the empty branch, so the electrical
            // read-out is their whole report apart from redstone; cabled devices such as lamps get
            // it after their own lines.
            known = true;
            electrical(b, level, pos);
        }

        // Only blocks that matched no branch and carry no current get the nothing line.
        if (!known) b.info("nothing");
        // Redstone comes last and runs for every block, known or not, but adds a line only when a
        // signal is present.
        redstone(b, level, pos);

        // Keeps the first MAX_LINES lines in order, so on overflow the trailing electrical and
        // redstone lines are lost first; the sublist is copied into a new list rather than kept as
        // a view of the collector.
        final List<Line> lines = b.lines.size() > MAX_LINES ? new ArrayList<>(b.lines.subList(0, MAX_LINES)) : b.lines;
        // The name is looked up at the main-half position, so sighting a monitor wing shows the
        // main monitor's name in the header.
        return new Report(Component.translatable("message.laptopmod.multimeter.head", nameOf(level, pos, state)), lines, known);
    }

    // ============================================================ devices

    private static void computer(final Lines b, final Level level, final BlockPos pos, final LaptopBlockEntity be) {
        final ItemStack item = be.getComputer();
        // An empty slot or an item that is not a computer ends the report with a single failure
        // and no further checks.
        if (!(item.getItem() instanceof ComputerItem ci)) {
            b.fail("computer.empty");
            return;
        }
        final ComputerKind kind = ci.kind;
        // A computer counts as a tower when its block takes cable; only then are grid boxes looked
        // up.
        final boolean tower = be.getBlockState().getBlock() instanceof CableDevice;
        final List<ItemStack> parts = be.parts();
        final MonitorSpecs.Monitor monitor = be.devices().monitor();

        // Grid verdict for cabled desktops; laptops and uncabled computers get -1.
        final List<PowerBoxBlock.PowerBoxEntity> boxes = tower ? GridPower.boxes(level, pos) : List.of();
        // Laptops and uncabled computers put no load on the grid here.
        final int load = tower && kind != ComputerKind.LAPTOP ? be.gridLoad() : 0;
        // POWER_UNKNOWN goes to the checklist for laptops and uncabled computers; otherwise the
        // grid is peeked with the computed load and the configured COMPUTER_CHECK_TICKS value.
        final int power = kind == ComputerKind.LAPTOP || !tower ? SetupCheck.POWER_UNKNOWN
                : GridPower.peek(boxes, load, Config.COMPUTER_CHECK_TICKS.get());

        // The same rows as the setup checklist.
        final List<SetupCheck.Row> rows = SetupCheck.rows(
                kind, parts, monitor == null ? 0 : monitor.tier(), be.dcCooling(), power);

        // The running state comes first so it heads the computer's lines.
        b.check(be.isRunning(), "computer.running", "computer.stopped");
        for (final SetupCheck.Row row : rows) {
            if (row.id().equals("power")) continue; // answered in words below, with the actual numbers
            final Component label = row.label();
            // OK rows show just the label unless a detail exists; FAIL and WARN rows always pass
            // label and detail; any other row state becomes an INFO line marking the row unknown.
            switch (row.state()) {
                case OK -> b.lines.add(new Line(Status.OK,
                        row.detail() == null ? label : t("row_info", label, row.detail())));
                case FAIL -> b.lines.add(new Line(Status.FAIL, t("row", label, row.detail())));
                case WARN -> b.lines.add(new Line(Status.WARN, t("row", label, row.detail())));
                default -> b.lines.add(new Line(Status.INFO, t("row_unknown", label)));
            }
        }
        // Data-centre cooling is mentioned only when it is above zero.
        if (be.dcCooling() > 0) b.info("computer.dc_cooling", be.dcCooling());

        // Laptops skip the grid verdict entirely; an uncabled desktop fails outright instead of
        // being peeked.
        if (kind != ComputerKind.LAPTOP) {
            if (!tower) {
                b.fail("computer.not_cabled");
            } else switch (power) {
                case 0 -> b.fail("computer.power_none", load);
                case 2 -> b.fail("computer.power_starved", load, fe(GridPower.stored(boxes)));
                default -> b.ok("computer.power_ok", load, fe(GridPower.stored(boxes)));
            }
        }

        // Networking.
        final List<ItemStack> cards = OsData.expansions(item);
        // Whether the computer is online and its signal and speed all come from one link built
        // from the position, tower flag, parts and expansion cards.
        final NetLink link = NetLink.of(level, pos, tower, parts, cards);
        if (link.online()) {
            b.ok("net.online", link.signal(), link.mbps());
        } else {
            // For a tower either a network or a wifi card counts; for a laptop both tests look for
            // wifi. With a card present the warning blames the missing source, otherwise the
            // missing card, with a tower-specific key.
            final boolean card = OsData.hasCard(cards,
                    tower ? ExpansionItem.Card.NETWORK : ExpansionItem.Card.WIFI)
                    || OsData.hasCard(cards, ExpansionItem.Card.WIFI);
            b.warn(card ? "net.no_source" : (tower ? "net.no_card_tower" : "net.no_card"));
        }
    }

    private static void router(final Lines b, final Level level, final BlockPos pos,
                               final RouterBlock.RouterEntity r) {
        b.check(r.active(), "router.online", "router.offline");
        b.check(r.paid(), "router.paid", "router.unpaid", r.daysLeft());
        final int watts = Config.ROUTER_WATTS.get();
        // cabledOnly is false here, so GridPower.boxes is asked with true.
        final int state = power(b, level, pos, watts, false);
        // The info line appears only when the router is paid, needs watts, the returned verdict is
        // not 1, and the router still reports itself powered.
        if (r.paid() && watts > 0 && state != 1 && r.powered()) {
            // The router is flagged powered although the grid check says otherwise.
            b.info("router.power_flag");
        }
        // Range is shown as 48; the loop below counts only computers within 48 blocks, since 2304
        // is 48 squared: a computer at offsets 40 and 30 has distSqr 2500 and is left out.
        b.info("router.range", 48);
        // Computers within range.
        int n = 0;
        for (final LaptopBlockEntity c : DeviceNet.around(level, pos, 48, LaptopBlockEntity.class)) {
            if (c.getBlockPos().distSqr(pos) <= 2304.0) n++;
        }
        b.info("router.computers", n);
    }

    /** Routers loaded in the same chunk as {@code pos}, active ones first. */
    private static List<RouterBlock.RouterEntity> routersInChunk(final Level level, final BlockPos pos) {
        // Only block entities held by the chunk containing pos are seen, so routers in
        // neighbouring chunks are ignored.
        final List<RouterBlock.RouterEntity> out = new ArrayList<>();
        for (final BlockEntity be : level.getChunkAt(pos).getBlockEntities().values()) {
            if (be instanceof RouterBlock.RouterEntity r) out.add(r);
        }
        // The comparator places active routers before inactive ones; List.sort is stable, so
        // routers of equal activity keep their map order.
        out.sort((x, y) -> Boolean.compare(y.active(), x.active()));
        return out;
    }

    private static void modem(final Lines b, final Level level, final BlockPos pos,
                              final ModemBlock.ModemBlockEntity m) {
        // Any link result other than the three named adds no line.
        switch (ModemBlock.link(level, pos)) {
            case ONLINE -> b.ok("modem.online");
            case NO_POWER -> b.fail("modem.no_power");
            case NO_TRANSMITTER -> b.fail("modem.no_transmitter");
            default -> { }
        }
        // The desktop feeding the modem, if any.
        final LaptopBlockEntity feeder = ModemBlock.feeder(level, pos);
        // desktopFed alone decides whether the modem's own grid power is checked below, whatever
        // feeder returned.
        final boolean cable = ModemBlock.desktopFed(level, pos);
        if (feeder == null) {
            b.info("modem.no_desktop");
        } else if (feeder.isRunning()) {
            // A running desktop is OK and a stopped one only warns; the hover name and 30 are
            // translation arguments.
            b.ok("modem.desktop_ok", feeder.getComputer().getHoverName(), 30);
        } else {
            b.warn("modem.desktop_off", feeder.getComputer().getHoverName());
        }
        // Fed by a desktop, the modem needs no cabled power of its own.
        if (cable) {
            b.info("modem.cable_not_needed");
        } else {
            // Without a feeding desktop the modem is checked for 30 watts against cable-only
            // boxes.
            power(b, level, pos, 30, true);
        }
        // The modem's own powered verdict, reported separately from the grid check above.
        b.check(ModemBlock.powered(level, pos), "modem.powered", "modem.unpowered");

        // The inserted internet card and whether its server runs.
        final ItemStack card = m.card();
        // Online needs a non-empty card whose running-server lookup returns non-null.
        final boolean cardOnline = !card.isEmpty()
                && InternetCardItem.runningServer(level.getServer(), card) != null;
        // No card is information only; a card without a linked server warns; a linked card warns
        // only when its server is not running.
        if (card.isEmpty()) {
            b.info("modem.no_card");
        } else if (InternetCardItem.server(card) == null) {
            b.warn("modem.card_unlinked");
        } else {
            b.soft(cardOnline, "modem.card_online", "modem.card_server_off");
        }

        // Routers in this chunk, an active one first; a missing router only fails
        // when the card has no running server.
        final List<RouterBlock.RouterEntity> routers = routersInChunk(level, pos);
        // With a running card server, router problems drop to information; without one they fail.
        final Status miss = cardOnline ? Status.INFO : Status.FAIL;
        final ChunkPos chunk = new ChunkPos(pos);
        if (routers.isEmpty()) {
            // Chunk coordinates let the player find the chunk: block x 35 lies in chunk x 2.
            b.add(miss, "modem.no_router", chunk.x, chunk.z);
        } else {
            // Only the first router is examined, which is an active one whenever any is active.
            final RouterBlock.RouterEntity r = routers.get(0);
            // Straight-line distance in blocks between the router and the modem, from distSqr.
            final double d = Math.sqrt(r.getBlockPos().distSqr(pos));
            b.ok("modem.router_found", (int) Math.round(d));
            b.add(r.paid() ? Status.OK : miss, r.paid() ? "modem.router_paid" : "modem.router_unpaid");
            b.add(r.powered() ? Status.OK : miss, r.powered() ? "modem.router_powered" : "modem.router_unpowered");
            // Signal falls linearly over 48 blocks: at 12 blocks it is 1 - 12/48 = 0.75; beyond 48
            // the value goes negative and is passed to bars as it is.
            b.info("modem.signal", NetLink.bars(1.0 - d / 48.0), (int) Math.round(d));
        }

        // Reports how many computers the modem reaches, with 16 as the translation's second
        // argument.
        b.info("modem.reach", ModemBlock.computersInRange(level, pos).size(), 16);
    }

    // ============================================================ netinfra

    private static void infra(final Lines b, final Level level, final BlockPos pos,
                              final InfraBlock.InfraEntity e) {
        final InfraBlock.Kind kind = e.kind();
        b.check(e.online(), "infra.online", "infra.offline");
        // Sky visibility is checked only for kinds flagged needsSky, and payment only for dishes.
        if (kind.needsSky) {
            b.check(e.seesSky(), "infra.sky_ok", "infra.no_sky");
        }
        if (kind == InfraBlock.Kind.DISH) {
            b.check(e.paid(), "infra.paid", "infra.unpaid", e.daysLeft());
        }
        // Each kind supplies its own wattage, checked without the cable-only restriction.
        power(b, level, pos, kind.watts, false);
        b.check(e.powered(), "infra.powered", "infra.unpowered");
        // Kind-specific lines: the setting reads as a VLAN for switches and as a channel for
        // antennas; other kinds except dishes add nothing.
        switch (kind) {
            case SWITCH -> {
                b.info("infra.vlan", e.setting());
                b.info("infra.computers", Backbone.computersOnCopper(level, pos));
            }
            case ANTENNA -> {
                b.info("infra.channel", e.setting());
                final int peers = Backbone.antennaPeers(level, e).size();
                // Having no peers only warns; the peer count and 256 are translation arguments.
                b.soft(peers > 0, "infra.peers", "infra.no_peers", peers, 256);
            }
            case DISH -> b.info("infra.dish", 150, 600);
            default -> { }
        }
        // The address is derived from the position and the VLAN found at it.
        b.info("net.address", NetAddress.ip(pos, Backbone.vlan(level, pos)));
    }

    // ============================================================ security

    private static void firewall(final Lines b, final Level level, final BlockPos pos,
                                 final FirewallBlock.FirewallEntity fw) {
        b.check(fw.powered(), "firewall.on", "firewall.off");
        power(b, level, pos, 15, false);
        // The mode key lives under the OS security namespace, not diag, so it is translated
        // directly instead of through t.
        b.info("firewall.mode", Component.translatable("os.laptopmod.security.fw_mode." + fw.mode()));
        final int guarded = Backbone.computersOnCopper(level, pos);
        // A firewall with no computers on its copper only warns.
        b.soft(guarded > 0, "firewall.guards", "firewall.guards_none", guarded);
        b.info("firewall.blocked", fw.blocked());
    }

    // ============================================================ services

    private static void market(final Lines b, final Level level, final BlockPos pos,
                               final VillagerMarketBlock.Entity e) {
        final VillagerMarketBlock.Status status = e.status();
        // The offline key is market.offline_ followed by the lower-cased status name, so each
        // non-online status needs its own translation.
        b.check(status == VillagerMarketBlock.Status.ONLINE, "market.online",
                "market.offline_" + status.name().toLowerCase(Locale.ROOT));
        // A one-element array lets the lambda store a result; walk's second callback receives a
        // boolean, and the last value it is given is the one checked.
        final boolean[] touches = {false};
        DeviceNet.walk(level, pos, p -> {}, t -> touches[0] = t);
        b.check(touches[0], "cable.ok", "cable.none");
        power(b, level, pos, VillagerMarketBlock.watts(), false);
        // Missing villagers only warn while the market is online.
        final int n = e.traderCount();
        // True whenever the market is not online, so an offline market with no traders still shows
        // the OK villagers line.
        b.soft(status != VillagerMarketBlock.Status.ONLINE || n > 0,
                "market.villagers", "market.no_villagers", n, Config.VILLAGER_MARKET_RANGE.get());
    }

    // ============================================================ home

    private static void lamp(final Lines b, final Level level, final BlockPos pos,
                             final BlockState state, final LampBlock.LampEntity l) {
        final LampBlock.Design design = l.design();
        // Being switched off only warns.
        b.soft(l.wanted(), "lamp.switched_on", "lamp.switched_off");
        cable(b, level, pos, state);
        // The verdict is kept to word the lit check.
        final int p = power(b, level, pos, design.watts(), true);
        // A dark lamp that is wanted and fed (p == 1) reads as lighting soon, otherwise as dark; a
        // zero-watt design always gets p == 1 from the power check.
        b.check(state.getValue(LampBlock.LIT), "lamp.lit",
                l.wanted() && p == 1 ? "lamp.lit_soon" : "lamp.dark", design.light());
    }

    private static void camera(final Lines b, final Level level, final BlockPos pos,
                               final BlockState state, final CameraBlock.CameraEntity cam) {
        cable(b, level, pos, state);
        // Cameras are checked for 4 watts against cable-only boxes.
        power(b, level, pos, 4, true);
        b.check(cam.powered(), "camera.on", "camera.off");
    }

    private static void hub(final Lines b, final Level level, final BlockPos pos,
                            final BlockState state, final HubBlock.HubEntity hub) {
        // A hub is checked for 10 watts against cable-only boxes; the armed state is only
        // information, while a missing owner warns.
        b.check(hub.powered(), "hub.on", "hub.off");
        cable(b, level, pos, state);
        power(b, level, pos, 10, true);
        b.info("hub.rules", hub.rules().size(), hub.devices().size());
        b.info(hub.armed() ? "hub.armed" : "hub.disarmed");
        if (hub.owner() == null) b.warn("hub.no_owner");
    }

    private static void sensor(final Lines b, final SensorBlock.SensorEntity s) {
        b.info("sensor.reading", s.reading());
        // Integer.MIN_VALUE as the value gives the warning that the sensor sees nothing.
        b.soft(s.value() != Integer.MIN_VALUE, "sensor.sees", "sensor.nothing");
    }

    private static void actuator(final Lines b, final Level level, final BlockPos pos,
                                 final BlockState state, final ActuatorBlock.ActuatorEntity act) {
        // The kind is read from the block, so the state's block must be an ActuatorBlock or the
        // cast throws.
        final ActuatorBlock.Kind kind = ((ActuatorBlock) state.getBlock()).kind;
        final boolean on = state.getValue(ActuatorBlock.ON);
        b.info(on ? "actuator.on" : "actuator.off");
        // Only kinds that need power get cable and grid checks: a siren is checked for 15 watts,
        // every other kind for 20.
        if (kind.needsPower()) {
            cable(b, level, pos, state);
            power(b, level, pos, kind == ActuatorBlock.Kind.SIREN ? 15 : 20, true);
            // Whether the actuator is fed is judged only while it is on.
            if (on) b.check(act.fed(), "actuator.fed", "actuator.not_fed");
        }
    }

    // ============================================================ computers & data centre

    private static void mcu(final Lines b, final Level level, final BlockPos pos, final McuBlock.McuEntity m) {
        // EEPROM, then program, then status: each later check runs only when the earlier one
        // passes.
        if (m.eeprom().isEmpty()) {
            b.fail("mcu.no_eeprom");
        } else if (m.program() == null) {
            b.fail("mcu.blank");
        } else {
            b.ok("mcu.program", m.program().name());
            switch (m.status()) {
                // Running and waiting are healthy, error fails, and any other status string warns.
                case "running", "waiting" -> b.add(Status.OK, "mcu.state", m.statusText());
                case "error" -> b.add(Status.FAIL, "mcu.state", m.statusText());
                default -> b.add(Status.WARN, "mcu.state", m.statusText());
            }
        }
        // Robots are MCU entities too, so they get energy lines after the MCU ones.
        if (m instanceof RobotBlock.RobotEntity robot) {
            final int cap = robot.kind().capacity;
            // Energy as a percent of capacity, with capacity floored at 1 so it never divides by
            // zero: 250 of 1000 gives 25.
            b.check(robot.energy() > 0, "robot.energy", "robot.no_energy", robot.energy() * 100 / Math.max(1, cap));
            // Charging is only reported while the robot is not full.
            if (robot.energy() < cap) {
                // Peeks a 400-watt draw against the boxes found near the robot: 1 reads as
                // charging, 0 as no charger, and any other value as an empty charger.
                final int state = GridPower.peek(GridPower.boxes(level, pos), 400, 20);
                b.soft(state == 1, "robot.charging",
                        state == 0 ? "robot.no_charger" : "robot.charger_empty",
                        400);
            }
        }
        // An empty owner name is shown as a dash.
        b.info("mcu.owner", m.ownerName().isEmpty() ? "-" : m.ownerName());
    }

    private static void controller(final Lines b, final Level level, final BlockPos pos, final DcBlock.ControllerEntity dc) {
        // The base need of 30 watts grows by 20 per cooler: 3 coolers need 90.
        final int need = 30 + dc.coolers() * 20;
        b.check(dc.powered(), "dc.powered", "dc.unpowered");
        power(b, level, pos, need, false);
        // When offline, the key tells a powered controller without internet from an unpowered one.
        b.check(dc.online(), "dc.online", dc.powered() ? "dc.no_internet" : "dc.offline");
        b.soft(dc.servers() > 0, "dc.servers", "dc.no_servers", dc.running(), dc.servers(), dc.racks());
        // Adds the excess as a warning, so 5 running servers on 3 racks warns about 2.
        if (dc.running() > dc.racks()) b.warn("dc.more_servers_than_racks", dc.running() - dc.racks());
        b.info("dc.cooling", dc.coolers(), dc.coolUsed(), dc.coolPool(), dc.coolEff());
        // A mining controller shows its hash rate; any other shows its formatted daily income.
        if (dc.mining()) {
            b.info("dc.mining", dc.hashRate());
        } else {
            b.info("dc.income", Money.format(dc.incomePerDay()));
        }
        b.info("mcu.owner", dc.ownerName().isEmpty() ? "-" : dc.ownerName());
    }

    private static void rackOrCooler(final Lines b, final Level level, final BlockPos pos,
                                     final BlockState state, final DcBlock.DcEntity dc) {
        // Walks the device network and keeps only the first controller met; the array lets the
        // lambda store it.
        final DcBlock.ControllerEntity[] found = {null};
        DeviceNet.walk(level, pos, p -> {
            if (found[0] == null && level.getBlockEntity(p) instanceof DcBlock.ControllerEntity c) found[0] = c;
        }, t -> {});
        final boolean cooler = dc.kind() == DcBlock.Kind.COOLER;
        // Without a controller nothing else is reported, not even the cooler state.
        if (found[0] == null) {
            b.fail("dc.no_controller");
            return;
        }
        b.ok("dc.controller", found[0].displayName());
        b.check(found[0].powered(), "dc.powered", "dc.unpowered");
        if (cooler) {
            // Coolers also report their POWERED block-state flag, with 3000 as a translation
            // argument.
            b.check(state.getValue(DcBlock.POWERED), "dc.cooler_on", "dc.cooler_off", 3000);
        }
    }

    private static void atm(final Lines b, final Level level, final BlockPos pos, final BlockState state) {
        // Read from the lower half, since the entry point moved any sighted upper half there.
        b.check(state.getValue(AtmBlock.POWERED), "atm.on", "atm.off");
        power(b, level, pos, Config.ATM_WATTS.get(), false);
        b.info("atm.card");
    }

    private static void miner(final Lines b, final Level level, final BlockPos pos,
                              final MinerBlock.MinerEntity m) {
        // Mining needs the miner both powered and online.
        b.check(m.powered() && m.online(), "miner.mining", "miner.idle");
        power(b, level, pos, 200, false);
        // Internet means a backbone route exists from this position.
        b.check(Backbone.route(level, pos) != null, "miner.internet", "miner.no_internet");
        b.soft(!m.ownerName().isEmpty(), "miner.owner", "miner.no_owner", m.ownerName());
        b.info("miner.hash", 1500);
    }

    private static void powerBox(final Lines b, final Level level, final BlockPos pos,
                                 final PowerBoxBlock.PowerBoxEntity box) {
        // Producers report output and consumers report storage; the networking line follows for
        // both.
        if (box.producer()) {
            // made is multiplied by 20 for display, so 5 shows as 100; zero warns as idle.
            b.soft(box.made > 0, "box.producing", "box.idle", box.made * 20);
        } else {
            final int have = box.energy.getEnergyStored();
            final int max = box.energy.getMaxEnergyStored();
            final int pct = LaptopStorage.percent(have, max);
            // A percent of 10 or less warns, and 11 or more is OK.
            b.add(pct <= 10 ? Status.WARN : Status.OK, "box.stored", fe(have), fe(max), pct);
        }
        // Counts as networked when a cable line touches the box or the box lookup around it finds
        // any box.
        b.soft(DeviceNet.line(level, pos).touches() || !GridPower.boxes(level, pos).isEmpty(),
                "box.networked", "box.alone");
    }

    private static void charger(final Lines b, final ChargerBlockEntity c) {
        if (c.getLaptop().isEmpty()) {
            b.warn("charger.empty");
            return;
        }
        b.ok("charger.laptop", c.laptopPercent());
        // No warning when energy flows in or the laptop is already full; rate times 20 is the
        // figure displayed.
        b.soft(c.rate > 0 || c.laptopPercent() >= 100, "charger.charging", "charger.no_energy", c.rate * 20);
    }

    private static void peripheral(final Lines b, final Level level, final BlockPos pos, final Block block) {
        // The computer serving this monitor or peripheral; without one the report ends in a
        // failure.
        final LaptopBlockEntity c = DeviceNet.computerFor(level, pos);
        if (c == null) {
            b.fail("peripheral.no_computer");
            return;
        }
        b.ok("peripheral.computer", c.getComputer().getHoverName());
        // Monitors are judged by whether the screen is lit, other peripherals by whether the
        // computer runs.
        if (block instanceof MonitorBlock) {
            b.check(c.screenLit(), "peripheral.lit", "peripheral.dark");
        } else {
            b.check(c.isRunning(), "computer.running", "computer.stopped");
        }
    }

    // ============================================================ cross-cutting

    private static String f1(final double v) {
        // One decimal place in the root locale, so 2.36 becomes 2.4 whatever the player's
        // language.
        return String.format(Locale.ROOT, "%.1f", v);
    }

    private static void electrical(final Lines b, final Level level, final BlockPos pos) {
        // These keys use the multimeter message namespace, so lines are built directly rather than
        // through t.
        final ElectricNet.Stats s = ElectricNet.stats(level, pos);
        // A point with no cable and no boxes gets one info line and nothing more.
        if (!s.cabled() && s.boxes() == 0) {
            b.lines.add(new Line(Status.INFO, Component.translatable("message.laptopmod.multimeter.no_line")));
            return;
        }
        b.lines.add(new Line(Status.INFO, Component.translatable("message.laptopmod.multimeter.line",
                s.volts(), f1(s.amps()), s.watts())));
        if (s.ratedAmps() > 0) {
            // use is a fraction: 0.85 gives 85 percent, which warns at 80 and above; an overload
            // fails whatever the percent.
            final int pct = (int) Math.round(s.use() * 100);
            b.lines.add(new Line(s.overloaded() ? Status.FAIL : (pct >= 80 ? Status.WARN : Status.OK),
                    Component.translatable(s.overloaded()
                            ? "message.laptopmod.multimeter.overload" : "message.laptopmod.multimeter.rating",
                            s.ratedAmps(), pct)));
        }
        // Guarded against zero capacity; the share is truncated after multiplying by 100, so 1,234
        // of 5,000 gives 24.
        if (s.capacity() > 0) {
            b.lines.add(new Line(Status.INFO, Component.translatable("message.laptopmod.multimeter.stored",
                    String.format(Locale.ROOT, "%,d", s.stored()),
                    String.format(Locale.ROOT, "%,d", s.capacity()),
                    (int) (s.stored() * 100 / s.capacity()))));
        }
        if (s.producing() > 0) {
            b.lines.add(new Line(Status.INFO, Component.translatable("message.laptopmod.multimeter.producing", s.producing())));
        }
    }

    private static void redstone(final Lines b, final Level level, final BlockPos pos) {
        // Strongest signal reaching the block and strongest signal it gives off.
        int in = level.getBestNeighborSignal(pos);
        // Output is the strongest signal the block gives on any of the six faces.
        int out = 0;
        final BlockState state = level.getBlockState(pos);
        for (final Direction d : Direction.values()) {
            out = Math.max(out, state.getSignal(level, pos, d));
        }
        // A redstone wire's own POWER level raises the input when it is higher than the neighbour
        // signal.
        if (state.is(Blocks.REDSTONE_WIRE)) {
            in = Math.max(in, state.getValue(RedStoneWireBlock.POWER));
        }
        // No line is added when both input and output are zero.
        if (in == 0 && out == 0) return;
        b.lines.add(new Line(Status.INFO, Component.translatable("message.laptopmod.multimeter.redstone", in, out)));
    }

    // ============================================================ problems

    /** The first failing line, else the first warning, else null. */
    @Nullable
    public static Line firstProblem(final Report r) {
        // Two passes let a failure outrank an earlier warning: with lines WARN then FAIL, the FAIL
        // is returned.
        for (final Line l : r.lines) {
            if (l.status == Status.FAIL) return l;
        }
        for (final Line l : r.lines) {
            if (l.status == Status.WARN) return l;
        }
        // Null when every line is OK or INFO, and for an empty report.
        return null;
    }
}
