/*
 * Defines a computer part item that holds one per stack and carries a computer kind, a part type,
 * a tier and a step. fits decides which computer kinds accept the part. appendHoverText builds the
 * tooltip in order: tier, compatibility and, for anything but a motherboard, the board tier it
 * needs. It then adds spec lines per type, drawn from PartSpecs. RAM, storage, cooler and monitor
 * lines come from subclasses through appendPartLines.
 */
package com.ralberen.laptopmod.item;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Part item: stores its computer kind, part type, tier and step, and builds
 * the tooltip from the part specs.
 */
public class PartItem extends Item {
    /**
     * Read by fits, compatKey and the tooltip switch to choose which lines appear.
     */
    public final PartType type;
    /**
     * A null kind means the part fits every computer and shows the "all" compatibility key.
     */
    public final ComputerKind kind;
    public final int tier;
    /**
     * Sub-step within the tier, passed to the PartSpecs climbs; the four-argument constructor sets
     * it to 0.
     */
    public final int step;

    public PartItem(Properties properties, ComputerKind kind, PartType type, int tier) {
        this(properties, kind, type, tier, 0);
    }

    public PartItem(Properties properties, ComputerKind kind, PartType type, int tier,
            int step) {
        // Forces a stack size of one whatever the caller's properties set.
        super(properties.stacksTo(1));
        this.kind = kind;
        this.type = type;
        this.tier = tier;
        this.step = step;
    }

    /**
     * Prefixes the key with "tooltip.laptopmod.", passes the args to the translation and colours
     * the line blue.
     */
    private static Component line(String key, Object... args) {
        return Component.translatable("tooltip.laptopmod." + key, args)
                .withStyle(ChatFormatting.BLUE);
    }

    /** Subclass hook to append part-specific descriptive lines. */
    protected void appendPartLines(List<Component> tooltip) {}

    /**
     * A null or matching kind fits. The one cross-kind case is a desktop GPU in a server: it
     * returns true for SERVER and false for LAPTOP.
     */
    public boolean fits(ComputerKind computer) {
        if (kind == null || kind == computer) {
            return true;
        }
        return type == PartType.GPU && kind == ComputerKind.DESKTOP
                && computer == ComputerKind.SERVER;
    }

    /** Translation key suffix for the compatibility line; subclasses may override it. */
    protected String compatKey() {
        // Checked before the kind id so desktop GPUs get the same desktop-and-server wording that
        // fits allows.
        if (type == PartType.GPU && kind == ComputerKind.DESKTOP) {
            return "desktop_server";
        }
        return kind == null ? "all" : kind.id;
    }

    private Component compatibility() {
        Component who = Component.translatable("tooltip.laptopmod.compat." + compatKey());
        return Component.translatable("tooltip.laptopmod.compat", who)
                .withStyle(ChatFormatting.DARK_GREEN);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
            TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.laptopmod.tier", tier).withStyle(ChatFormatting.GRAY));
        tooltip.add(compatibility());
        // Every other part shows its own tier as the motherboard tier it needs.
        if (type != PartType.MOTHERBOARD) {
            tooltip.add(Component.translatable("tooltip.laptopmod.needs_board", tier)
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
        switch (type) {
            case MOTHERBOARD -> {
                tooltip.add(line("motherboard.cpu", PartSpecs.boardCpuSlots(kind, tier)));
                tooltip.add(line("motherboard.ram", PartSpecs.boardRamSlots(kind, tier)));
                tooltip.add(line("motherboard.storage", PartSpecs.boardStorageSlots(kind, tier)));
                tooltip.add(line("motherboard.gpu", PartSpecs.boardGpuSlots(kind, tier)));
                tooltip.add(line("motherboard.cooler", PartSpecs.boardCoolerSlots(kind, tier)));
                tooltip.add(line("motherboard.tier", tier));
                tooltip.add(Component.translatable("tooltip.laptopmod.motherboard.chassis", tier)
                        .withStyle(ChatFormatting.DARK_AQUA));
                // Locale.ROOT keeps a dot as the decimal mark. The factor runs from 0.5 at tier 1
                // step 0 ("0.50") to 2.0 at tier 5 step 3 ("2.00").
                tooltip.add(line("motherboard.speed",
                        String.format(Locale.ROOT, "%.2f", PartSpecs.boardBootFactor(tier, step))));
                tooltip.add(line("watts", PartSpecs.boardWatts(kind, tier, step)));
            }
            case CPU -> {
                int p = PartSpecs.cpuPerformanceCores(kind, tier, step);
                int e = PartSpecs.cpuEfficiencyCores(kind, tier, step);
                // With both core counts positive the combined line is shown; otherwise the
                // positive one is shown, and the efficiency line appears when both are zero. A
                // desktop at tier 1 step 0 has 2 P and 0 E cores, so it shows cores_p 2.
                if (p > 0 && e > 0) {
                    tooltip.add(line("cpu.cores_pe", p, e));
                } else {
                    tooltip.add(p > 0 ? line("cpu.cores_p", p) : line("cpu.cores_e", e));
                }
                int threads = PartSpecs.cpuThreads(kind, tier, step);
                // Shows the thread count beside threads times 64, e.g. 8 threads gives 512.
                tooltip.add(line("cpu.threads", threads,
                        threads * PartSpecs.ITEMS_PER_THREAD));
                tooltip.add(line("watts", PartSpecs.cpuWatts(kind, tier, step)));
            }
            case GPU -> {
                tooltip.add(line("gpu.drives", tier));
                tooltip.add(line("gpu.speed",
                        String.format(Locale.ROOT, "%.2f", PartSpecs.gpuBootFactor(tier, step))));
                tooltip.add(line("watts", PartSpecs.gpuWatts(kind, tier, step)));
            }
            // These types add only what a subclass puts in the hook; the base hook adds nothing.
            case RAM, STORAGE, COOLER -> appendPartLines(tooltip);
            case SCREEN -> {
                tooltip.add(line("screen"));
                int hz = PartSpecs.screenHz(tier, step);
                tooltip.add(line("screen.hz", hz));
                // The speed shown is derived from the refresh rate computed just above.
                tooltip.add(line("screen.speed",
                        String.format(Locale.ROOT, "%.2f", ComputerStatus.screenSpeed(hz))));
                tooltip.add(line("watts", PartSpecs.screenWatts(tier, step)));
            }
            case MONITOR -> {
                // Subclass lines come before the generic monitor line.
                appendPartLines(tooltip);
                tooltip.add(line("monitor"));
            }
            case PSU -> {
                tooltip.add(line("psu.rating", PartSpecs.psuWatts(kind, tier, step)));
                tooltip.add(line("psu.efficiency", PartSpecs.psuEfficiency(kind, tier, step)));
                // Safe load is 80% of the rating, using integer division. A desktop PSU at tier 1
                // step 0 is rated 300 W, giving a safe load of 240.
                tooltip.add(line("psu.safe",
                        PartSpecs.psuWatts(kind, tier, step) * PartSpecs.PSU_LOAD_PERCENT / 100));
            }
            // BATTERY, and any type not listed, shows only the common lines.
            default -> {}
        }
    }
}
