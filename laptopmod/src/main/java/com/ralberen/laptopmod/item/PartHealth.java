package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.registry.ModComponents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Long-term health and overclocking state of a part: wear, overclock level,
 * thermal paste and cooler dust.
 *
 * <p>Everything lives on the ItemStack as data components, stored as integer
 * points.
 */
public final class PartHealth {
    /** Hard ceiling for wear. */
    public static final int WORN = 10_000;
    /** Desktops overclock up to level 3; laptops only level 1. */
    public static final int MAX_OC = 3;
    public static final int LAPTOP_MAX_OC = 1;
    /** Minimum motherboard tier that allows overclocking. */
    public static final int OC_BOARD_TIER = 3;
    /** Fresh thermal paste starts at 1000 points (100.0%). */
    public static final int FRESH_PASTE = 1000;
    /** Dust level of a fully clogged cooler. */
    public static final int FULL_DUST = 1000;

    /** Thresholds for warnings. */
    public static final int WARN_WEAR = 8_000;
    public static final int WARN_PASTE = 200;
    public static final int WARN_DUST = 700;
    public static final int REPAIR = 6_000;

    private PartHealth() {}

    // --- state access ---

    public static int wear(ItemStack s) {
        return s.getOrDefault(ModComponents.WEAR.get(), 0);
    }

    public static int overclock(ItemStack s) {
        return s.getOrDefault(ModComponents.OVERCLOCK.get(), 0);
    }

    public static int paste(ItemStack s) {
        // An absent component reads as fresh paste, matching withPaste, which removes it at that
        // value.
        return s.getOrDefault(ModComponents.PASTE.get(), FRESH_PASTE);
    }

    public static int dust(ItemStack s) {
        return s.getOrDefault(ModComponents.DUST.get(), 0);
    }

    /** Parts that wear: CPU, GPU and all drives. */
    public static boolean wears(ItemStack s) {
        return s.getItem() instanceof PartItem p
                && (p.type == PartType.CPU || p.type == PartType.GPU
                    || p instanceof DriveItem);
    }

    public static boolean overclockable(ItemStack s) {
        return s.getItem() instanceof PartItem p
                && (p.type == PartType.CPU || p.type == PartType.GPU);
    }

    public static boolean broken(ItemStack s) {
        // Only CPUs and GPUs can be broken; drives still count as wearing.
        return overclockable(s) && wear(s) >= WORN;
    }

    // --- derived factors ---

    /** Load multiplier of an overclocked part: +15% per level. */
    public static double ocLoad(ItemStack s) {
        // Level 3 gives 1.45.
        return 1.0 + 0.15 * overclock(s);
    }

    /** Performance multiplier: +10% per level. */
    public static double ocSpeed(ItemStack s) {
        return 1.0 + 0.10 * overclock(s);
    }

    /** CPU heat multiplier: overclock load times the dried-paste penalty (up to +30%). */
    public static double cpuHeat(ItemStack cpu) {
        double ocHeat = ocLoad(cpu);
        // A fully dried paste of 0 gives 1.3; paste 500 gives 1.15. Overclock level 2 with paste
        // 500 gives 1.3 * 1.15 = 1.495.
        double pasteWorst = 1.0 + 0.30 * (FRESH_PASTE - paste(cpu)) / (double) FRESH_PASTE;
        return ocHeat * pasteWorst;
    }

    /** Fan effectiveness scale: 1.0 clean -> 0.5 choked. */
    public static double coolerFactor(ItemStack cooler) {
        // Dust 700, the warning level, leaves 0.65 of fan effectiveness.
        return 1.0 - 0.5 * dust(cooler) / (double) FULL_DUST;
    }

    /** Drive speed scale: 1.0 new -> 0.6 dying. */
    public static double driveFactor(ItemStack drive) {
        // Wear 5000 gives 0.8. The min caps the penalty at 0.6 whatever is stored.
        return 1.0 - 0.4 * Math.min(WORN, wear(drive)) / (double) WORN;
    }

    /** Player-facing health percentage, 100 = new, 0 = worn out. */
    public static int healthPercent(ItemStack s) {
        // Integer division: wear 8050 shows 20%, and any wear below 100 still shows 100%.
        return 100 - Math.min(100, wear(s) / 100);
    }

    /**
     * Highest overclock level a computer may enter; it depends on the
     * motherboard tier and the computer kind.
     */
    public static int maxOverclock(ComputerKind kind, List<ItemStack> parts) {
        int board = ComputerStatus.tierOf(parts, 0, PartType.MOTHERBOARD);
        // A board tier below 3 permits no overclock for any computer kind.
        if (board < OC_BOARD_TIER) return 0;
        return kind == ComputerKind.LAPTOP ? LAPTOP_MAX_OC : MAX_OC;
    }

    // --- stack writers (copies; components are removed at their default value) ---

    public static ItemStack withWear(ItemStack s, int wear) {
        // The input stack is never modified. Callers and the identity check in age depend on
        // receiving a new stack.
        ItemStack c = s.copy();
        int v = Math.max(0, Math.min(WORN, wear));
        // Writing the default removes the component, so a pristine part carries no data. The
        // getters supply the same default when it is absent.
        if (v == 0) c.remove(ModComponents.WEAR.get());
        else c.set(ModComponents.WEAR.get(), v);
        return c;
    }

    public static ItemStack withOverclock(ItemStack s, int level) {
        ItemStack c = s.copy();
        // The clamp is to the desktop ceiling only. The laptop and motherboard limits must be
        // enforced through maxOverclock before calling this.
        int v = Math.max(0, Math.min(MAX_OC, level));
        if (v == 0) c.remove(ModComponents.OVERCLOCK.get());
        else c.set(ModComponents.OVERCLOCK.get(), v);
        return c;
    }

    public static ItemStack withPaste(ItemStack s, int paste) {
        ItemStack c = s.copy();
        int v = Math.max(0, Math.min(FRESH_PASTE, paste));
        // Paste defaults to full rather than zero, so the component is removed at FRESH_PASTE.
        if (v == FRESH_PASTE) c.remove(ModComponents.PASTE.get());
        else c.set(ModComponents.PASTE.get(), v);
        return c;
    }

    public static ItemStack withDust(ItemStack s, int dust) {
        ItemStack c = s.copy();
        int v = Math.max(0, Math.min(FULL_DUST, dust));
        if (v == 0) c.remove(ModComponents.DUST.get());
        else c.set(ModComponents.DUST.get(), v);
        return c;
    }

    // --- aging ---

    /** A warning threshold crossed while aging; slot is the index in the part list. */
    public record Event(int slot, String what, ItemStack part) { }

    public record Aged(List<ItemStack> parts, List<Event> events, boolean changed) { }

    /**
     * Age the parts of a machine by one step.
     *
     * @param heatRatio heat relative to the cooling limit
     *                  (>0.75 wears 1.5x, >0.9 wears 3x)
     * @param rate aging multiplier; nothing ages when it is not positive
     * @param roll uniform value in [0,1) deciding whether fractional points
     *             round up
     */
    public static Aged age(List<ItemStack> parts, double heatRatio,
                           double rate, double roll) {
        List<ItemStack> out = new ArrayList<>(parts);
        List<Event> events = new ArrayList<>();
        // A non-positive rate returns an unchanged copy with no events.
        if (rate <= 0.0) return new Aged(out, events, false);

        // The thresholds are strict, so a ratio of exactly 0.9 still wears 1.5x.
        double thermal = heatRatio > 0.9 ? 3.0 : heatRatio > 0.75 ? 1.5 : 1.0;
        boolean changed = false;

        for (int i = 0; i < out.size(); i++) {
            ItemStack s = out.get(i);
            if (s.isEmpty() || !(s.getItem() instanceof PartItem p)) continue;
            ItemStack next = s;

            // Silicon wear: base rate, quadratic in overclock level, multiplied by heat.
            if (wears(s) && !broken(s)) {
                double oc = 1 + overclock(s);
                int before = wear(s);
                // Level 2 gives (1+2)^2 = 9. At heat above 0.9 and rate 1 that is 27 points per
                // step. The same roll is reused for paste and dust, so all three round up or down
                // together.
                int after = Math.min(WORN, before + steps(1.0 * oc * oc * thermal * rate, roll));
                if (after != before) {
                    next = withWear(next, after);
                    // Fires only when a step crosses 8000 without reaching WORN. A step that jumps
                    // straight to WORN raises only "broken", and only for CPU and GPU.
                    if (before < WARN_WEAR && after >= WARN_WEAR && after < WORN)
                        events.add(new Event(i, "worn", next));
                    // Fires once, because a broken part skips this block on later steps. Drives
                    // are never broken, so they keep entering it at the WORN cap.
                    if (after >= WORN && overclockable(next))
                        events.add(new Event(i, "broken", next));
                }
            }

            // Non-laptop CPUs dry their paste.
            if (p.type == PartType.CPU && p.kind != ComputerKind.LAPTOP) {
                int before = paste(next);
                // Rate 0.3 dries 0.6 points per step: none when the roll is 0.6 or higher,
                // otherwise one.
                int after = Math.max(0, before - steps(2.0 * rate, roll));
                if (after != before) {
                    next = withPaste(next, after);
                    if (before > WARN_PASTE && after <= WARN_PASTE)
                        events.add(new Event(i, "paste", next));
                }
            }

            // Coolers collect dust.
            if (s.getItem() instanceof CoolerItem) {
                int before = dust(next);
                int after = Math.min(FULL_DUST, before + steps(3.0 * rate, roll));
                if (after != before) {
                    next = withDust(next, after);
                    if (before < WARN_DUST && after >= WARN_DUST)
                        events.add(new Event(i, "dust", next));
                }
            }

            // This identity test works because every writer returns a copy, even when the stored
            // value is unchanged.
            if (next != s) {
                out.set(i, next);
                changed = true;
            }
        }
        return new Aged(out, events, changed);
    }

    /** Whole points of the amount, plus one when the roll falls below the fraction. */
    private static int steps(double amount, double fractionalRoll) {
        int whole = (int) amount;
        // Amount 2.7 with roll 0.5 gives 3; with roll 0.8 it gives 2. Over many uniform rolls the
        // average equals the amount.
        return whole + (fractionalRoll < amount - whole ? 1 : 0);
    }

    /** Slot index of the most worn wearing part, -1 when nothing has wear. */
    public static int mostWorn(List<ItemStack> parts) {
        // Starting at 0 means parts without wear are never chosen. On ties the earliest slot wins.
        int best = -1;
        int bestWear = 0;
        for (int i = 0; i < parts.size(); i++) {
            ItemStack s = parts.get(i);
            if (wears(s) && wear(s) > bestWear) {
                best = i;
                bestWear = wear(s);
            }
        }
        return best;
    }
}
