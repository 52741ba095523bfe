package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.Config;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** ─── pre-boot check ─────────────────────────────────────────────────────────
 *  Before you press POWER the machine checks what it can already see — parts
 *  present, screen vs graphics, heat vs cooling, draw vs supply, and power.
 *  Every finding is a row with a state and, where useful, a translated detail
 *  naming the cause. */
public final class SetupCheck {
    private SetupCheck() {}

    /**
     * Only FAIL blocks booting. WARN and UNKNOWN rows are shown, but ready() ignores them.
     */
    public enum State { OK, WARN, FAIL, UNKNOWN }

    /** One check. Headline phrasing lives in lang as gui.laptopmod.check.<id>;
     *  the detail rides along as its own component. */
    public record Row(String id, State state, @Nullable Component detail) {
        public Component label() {
            return Component.translatable("gui.laptopmod.check." + id);
        }
    }

    private static Component t(String key, Object... args) {
        return Component.translatable("gui.laptopmod.check." + key, args);
    }

    private static Row ok(String id) { return new Row(id, State.OK, null); }
    private static Row okWith(String id, String key, Object... a) {
        return new Row(id, State.OK, t(key, a)); }
    private static Row fail(String id, String key, Object... a) {
        return new Row(id, State.FAIL, t(key, a)); }
    private static Row warn(String id, String key, Object... a) {
        return new Row(id, State.WARN, t(key, a)); }
    private static Row unknown(String id) { return new Row(id, State.UNKNOWN, null); }

    /**
     * Any value other than these yields an UNKNOWN power row.
     */
    public static final int POWER_UNKNOWN = -1;
    public static final int POWER_NONE = 0;
    public static final int POWER_OK = 1;
    public static final int POWER_STARVED = 2;

    /** The checks for the given parts. externalScreen is the tier of an
     *  attached screen, extraCooling is cooling added from outside the parts,
     *  and power is one of the POWER_* values as resolved by the caller. */
    public static List<Row> rows(ComputerKind kind, List<ItemStack> parts,
            int externalScreen, int extraCooling, int power) {
        List<Row> out = new ArrayList<>();
        boolean laptop = kind == ComputerKind.LAPTOP;

        // ─── subsystems: what MUST be present ─
        int board = ComputerStatus.tierOf(
                parts, LaptopStorage.MOTHERBOARD, PartType.MOTHERBOARD);
        out.add(board > 0 ? okWith("board", "board.ok", board)
                : fail("board", "board.fail"));
        out.add(ComputerStatus.bestCpu(parts) != null
                ? ok("cpu") : fail("cpu", "cpu.fail"));

        // Missing RAM or storage is only a warning.
        boolean ram = false, drive = false;
        // RAM counts only in slots 5 to 8, but a drive counts in any slot.
        for (int k = 0; k < LaptopStorage.MAX_RAM; k++)
            if (parts.get(LaptopStorage.RAM_FIRST + k).getItem() instanceof RamItem) ram = true;
        for (ItemStack s : parts) if (s.getItem() instanceof DriveItem) drive = true;
        out.add(ram ? ok("ram") : warn("ram", "ram.warn"));
        out.add(drive ? ok("drive") : warn("drive", "drive.warn"));

        // ─── pairings ──
        int screen = laptop
                ? Math.max(ComputerStatus.screenTier(parts), externalScreen)
                : externalScreen;
        out.add(screen > 0 ? okWith("screen", "screen.ok", screen)
                : fail("screen", laptop ? "screen.fail_laptop" : "screen.fail"));

        PartItem gpu = ComputerStatus.bestGpu(parts);
        int level = PartSpecs.graphicsLevel(
                gpu == null ? 0 : gpu.tier);
        // With no screen the GPU row is UNKNOWN, so the missing screen is the only failure
        // reported. With no GPU the check uses graphicsLevel(0).
        out.add(screen == 0 ? unknown("gpu")
                : screen > level ? fail("gpu", "gpu.fail", screen, level) : ok("gpu"));

        if (laptop) {
            // Laptops run from the battery in slot 4.
            ItemStack bat = parts.get(LaptopStorage.BATTERY);
            out.add(bat.isEmpty() ? fail("battery", "battery.fail_missing")
                    : BatteryItem.getCharge(bat) <= 0
                            ? fail("battery", "battery.fail_empty") : ok("battery"));
        } else {
            // Desktop: supply, cooling, heat, load and power.
            int rating = ComputerStatus.psuRating(parts);
            out.add(rating > 0 ? okWith("psu", "psu.ok", rating) : fail("psu", "psu.fail"));

            // With the heat model off, the cooler and heat rows are left out entirely rather than
            // marked OK.
            boolean heatModel = Config.HEAT_ENABLED.get();
            int cooling = LaptopStorage.cooling(parts);
            if (heatModel)
                out.add(cooling > 0 ? okWith("cooler", "cooler.ok", cooling)
                        : fail("cooler", "cooler.fail"));

            int heat = LaptopStorage.heat(parts);
            if (heatModel)
                out.add(cooling <= 0 ? unknown("heat")
                        : heat > cooling + extraCooling
                        ? fail("heat", "heat.fail", heat, cooling + extraCooling)
                        : okWith("heat", "heat.ok", heat, cooling + extraCooling));

            // Load may use at most 80% of the supply's rating.
            int watts = LaptopStorage.watts(parts);
            // limit is only for display. The test multiplies instead of dividing, so rounding
            // can't let an overload pass. Rating 450 gives limit 360: 360 W passes and 361 W
            // fails.
            int limit = rating * PartSpecs.PSU_LOAD_PERCENT / 100;
            // Without a supply the load row is UNKNOWN, which leaves the psu row as the reported
            // failure.
            out.add(rating <= 0 ? unknown("load")
                    : watts * 100 > rating * PartSpecs.PSU_LOAD_PERCENT
                    ? fail("load", "load.fail", watts, limit)
                    : okWith("load", "load.ok", watts, limit));

            // Power state as resolved by the caller.
            out.add(switch (power) {
                case POWER_NONE -> fail("power", "power.fail_none");
                case POWER_OK -> ok("power");
                case POWER_STARVED -> fail("power", "power.fail_starved");
                default -> unknown("power");
            });
        }
        return out;
    }

    /** The first real blocker, or null. */
    @Nullable
    public static Row firstFailure(List<Row> rows) {
        for (Row r : rows) if (r.state() == State.FAIL) return r;
        return null;
    }

    /** Every real blocker, in check order. */
    public static List<Row> failures(List<Row> rows) {
        List<Row> out = new ArrayList<>();
        for (Row r : rows) if (r.state() == State.FAIL) out.add(r);
        return out;
    }

    public static boolean ready(List<Row> rows) {
        return firstFailure(rows) == null;
    }
}
