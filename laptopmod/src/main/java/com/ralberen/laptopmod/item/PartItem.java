/*
 * Defines a single computer part item whose type, computer kind, tier, step and optional PartSpec
 * are fixed at construction. Stat getters read the spec when present and otherwise fall back to
 * fixed defaults. Right-clicking places the part as a block when PlacedPartBlock has a form for
 * its kind and type; otherwise it behaves like a normal item. The tooltip builds its lines in this
 * order: tier, compatibility, board fit, type-specific stats, a placeable hint, and then wear,
 * overclock, paste and dust lines read from the stack through PartHealth.
 */
package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.block.PlacedPartBlock;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Only the PartSpec constructor sets partSpec; the other two leave it null, so every stat getter
 * on those items returns its fallback.
 */
public class PartItem extends Item {
    public final PartType type;
    public final ComputerKind kind; // null for generic
    public final int tier;
    public final int step; // variant step within the tier
    public final PartSpec partSpec;

    /**
     * Same as the full constructor with step 0.
     */
    public PartItem(Properties properties, ComputerKind kind, PartType type, int tier) {
        this(properties, kind, type, tier, 0);
    }

    public PartItem(Properties properties, ComputerKind kind, PartType type, int tier, int step) {
        // stacksTo(1) keeps each part in its own stack, so each part carries its own wear,
        // overclock, paste and dust components.
        super(properties.stacksTo(1));
        this.kind = kind;
        this.type = type;
        this.tier = tier;
        this.step = step;
        this.partSpec = null;
    }

    public PartItem(Properties properties, PartSpec partSpec) {
        super(properties.stacksTo(1));
        this.kind = partSpec.kind;
        this.type = partSpec.type;
        this.tier = partSpec.tier;
        this.step = partSpec.step;
        this.partSpec = partSpec;
    }

    public int watts() {
        if (partSpec != null) return partSpec.watts();
        // Without a spec, only screens draw power, computed from tier and step; every other
        // spec-less part reports 0 watts.
        return type == PartType.SCREEN ? PartSpecs.screenWatts(tier, step) : 0;
    }

    public int heat() {
        return partSpec != null ? partSpec.heat() : 0;
    }

    public double bootFactor() {
        // Spec-less fallback: GPUs use PartSpecs.BASE_GPU_BOOT, and every other type uses 0.5.
        return partSpec != null ? partSpec.boot() : (type == PartType.GPU ? PartSpecs.BASE_GPU_BOOT : 0.5);
    }

    public int cpuThreads() {
        return partSpec != null ? partSpec.threads() : 0;
    }

    public int cpuItems() {
        return partSpec != null ? partSpec.items() : 0;
    }

    public int psuRating() {
        return partSpec != null ? partSpec.rating() : 0;
    }

    public int psuEfficiency() {
        // With no spec the efficiency reads as 100, while the rating reads as 0.
        return partSpec != null ? partSpec.efficiency() : 100;
    }

    /**
     * Every stat line shares the tooltip.laptopmod. key prefix and blue style; args fill the
     * translation placeholders in order.
     */
    private static Component line(String key, Object... args) {
        return Component.translatable("tooltip.laptopmod." + key, args)
                .withStyle(ChatFormatting.BLUE);
    }

    /** Parts with a placed-block form are placed on right-click; everything else keeps vanilla behavior. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Kind.of returns null when this kind and type pair has no placed form; the placeable
        // tooltip hint uses the same check.
        if (PlacedPartBlock.Kind.of(this.kind, this.type) != null) {
            return PlacedPartBlock.place(context);
        }
        return super.useOn(context);
    }

    /** Extra tooltip lines supplied by subclasses. */
    protected void appendPartLines(List<Component> tooltip) {
    }

    /** Whether this part fits the given computer kind; desktop GPUs also fit servers. */
    public boolean fits(ComputerKind computer) {
        // A null kind marks a generic part that fits anything. For example, a desktop GPU in a
        // server passes the second test, but a laptop GPU in a desktop returns false.
        if (this.kind == null || this.kind == computer) return true;
        return this.type == PartType.GPU && this.kind == ComputerKind.DESKTOP
                && computer == ComputerKind.SERVER;
    }

    /** Translation suffix for the compatibility line. */
    protected String compatKey() {
        // Checked before the kind lookup so the label matches the extra server case in fits.
        if (this.type == PartType.GPU && this.kind == ComputerKind.DESKTOP) return "desktop_server";
        return this.kind == null ? "all" : this.kind.id;
    }

    private Component compatibility() {
        // The computer label is translated first and then inserted as an argument into the compat
        // line.
        Component who = Component.translatable("tooltip.laptopmod.compat." + compatKey());
        return Component.translatable("tooltip.laptopmod.compat", who)
                .withStyle(ChatFormatting.DARK_GREEN);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.laptopmod.tier", this.tier).withStyle(ChatFormatting.GRAY));
        tooltip.add(compatibility());
        // Storage and monitors show the single board tier they need, and motherboards get no fit
        // line. All other parts show the range from tier to tier+1; a tier 2 part gets
        // tierRange(2, 3).
        if (this.type == PartType.STORAGE || this.type == PartType.MONITOR) {
            tooltip.add(Component.translatable("tooltip.laptopmod.needs_board", this.tier)
                    .withStyle(ChatFormatting.DARK_AQUA));
        } else if (this.type != PartType.MOTHERBOARD) {
            // Board tiers this part fits.
            tooltip.add(Component.translatable("tooltip.laptopmod.fits_boards",
                    PartRules.tierRange(this.tier, this.tier + 1))
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
        switch (type) {
            case MOTHERBOARD -> {
                tooltip.add(line("motherboard.cpu", PartSpecs.boardCpuSlots(kind, tier)));
                tooltip.add(line("motherboard.ram", PartSpecs.boardRamSlots(kind, tier)));
                tooltip.add(line("motherboard.storage", PartSpecs.boardStorageSlots(kind, tier)));
                tooltip.add(line("motherboard.gpu", PartSpecs.boardGpuSlots(kind, tier)));
                if (kind != ComputerKind.LAPTOP) {
                    tooltip.add(line("motherboard.cooler", PartSpecs.boardCoolerSlots(kind, tier)));
                }
                if (kind != ComputerKind.LAPTOP) {
                    tooltip.add(line("motherboard.psu", PartSpecs.boardPsuSlots(kind, tier)));
                }
                if (partSpec != null && !partSpec.socket.isEmpty()) {
                    tooltip.add(line("motherboard.socket", partSpec.socket,
                            PartSpec.genLabel(kind, partSpec.genMin()),
                            PartSpec.genLabel(kind, partSpec.genMax())));
                }
                // The motherboard.tier line spans tier-1 to tier and the chassis line spans tier
                // to tier+1, so a tier 3 board shows 2..3 and 3..4.
                tooltip.add(line("motherboard.tier", PartRules.tierRange(tier - 1, tier)));
                tooltip.add(Component.translatable("tooltip.laptopmod.motherboard.chassis",
                        PartRules.tierRange(tier, tier + 1))
                        .withStyle(ChatFormatting.DARK_AQUA));
                // Locale.ROOT keeps a dot as the decimal separator whatever the player's locale,
                // and the value is rounded to two places.
                tooltip.add(line("motherboard.speed", String.format(Locale.ROOT, "%.2f", bootFactor())));
                tooltip.add(line("watts", watts()));
            }
            case CPU -> {
                int p = partSpec != null ? partSpec.performanceCores() : 0;
                int e = partSpec != null ? partSpec.efficiencyCores() : 0;
                // Both core counts above zero pick the combined line. Otherwise the P line shows
                // when P is positive, and the E line is the fallback even when E is 0, as it is
                // for a spec-less CPU.
                if (p > 0 && e > 0) {
                    tooltip.add(line("cpu.cores_pe", p, e));
                } else if (p > 0) {
                    tooltip.add(line("cpu.cores_p", p));
                } else {
                    tooltip.add(line("cpu.cores_e", e));
                }
                tooltip.add(line("cpu.threads", cpuThreads(), cpuItems()));
                if (partSpec != null && partSpec.generation() > 0) {
                    tooltip.add(line("cpu.gen", PartSpec.genLabel(kind, partSpec.generation())));
                }
                tooltip.add(line("watts", watts()));
            }
            case GPU -> {
                if (partSpec != null && partSpec.vram() > 0) {
                    tooltip.add(line("gpu.vram", partSpec.vram()));
                }
                tooltip.add(line("gpu.drives", PartSpecs.graphicsLevel(tier)));
                tooltip.add(line("gpu.speed", String.format(Locale.ROOT, "%.2f", bootFactor())));
                tooltip.add(line("watts", watts()));
            }
            // These types add nothing here unless a subclass overrides appendPartLines.
            case RAM, STORAGE, COOLER -> appendPartLines(tooltip);
            case SCREEN -> {
                tooltip.add(line("screen"));
                // The refresh rate is derived from tier and step, then converted by
                // ComputerStatus.screenSpeed into the speed multiplier shown next.
                int hz = PartSpecs.screenHz(tier, step);
                tooltip.add(line("screen.hz", hz));
                tooltip.add(line("screen.speed",
                        String.format(Locale.ROOT, "%.2f", ComputerStatus.screenSpeed(hz))));
                tooltip.add(line("watts", watts()));
            }
            case MONITOR -> {
                appendPartLines(tooltip);
                tooltip.add(line("monitor"));
            }
            case PSU -> {
                tooltip.add(line("psu.rating", psuRating()));
                tooltip.add(line("psu.efficiency", psuEfficiency()));
                // Integer math multiplies before dividing, so the safe load is truncated toward
                // zero rather than rounded.
                tooltip.add(line("psu.safe", psuRating() * PartSpecs.PSU_LOAD_PERCENT / 100));
            }
            default -> { }
        }
        if (PlacedPartBlock.Kind.of(this.kind, this.type) != null) {
            tooltip.add(Component.translatable("tooltip.laptopmod.placeable").withStyle(ChatFormatting.DARK_GRAY));
        }
        // Health lines always come last, after every static stat line.
        healthLines(stack, tooltip);
    }

    /** Wear, overclock, paste and dust lines from PartHealth; nothing for pristine parts. */
    private static void healthLines(ItemStack stack, List<Component> tooltip) {
        // The broken line replaces the wear line. Only CPUs and GPUs at WORN wear count as broken;
        // a drive at WORN still shows health 0.
        if (com.ralberen.laptopmod.item.PartHealth.broken(stack)) {
            tooltip.add(Component.translatable("tooltip.laptopmod.health.broken")
                    .withStyle(ChatFormatting.RED));
        } else if (com.ralberen.laptopmod.item.PartHealth.wears(stack)
                && com.ralberen.laptopmod.item.PartHealth.wear(stack) > 0) {
            // healthPercent subtracts wear/100 from 100. Wear 8500 gives 15, shown in red; wear
            // 6000 gives 40, shown in gold; wear 3000 gives 70, shown in green.
            int h = com.ralberen.laptopmod.item.PartHealth.healthPercent(stack);
            tooltip.add(Component.translatable("tooltip.laptopmod.health.wear", h)
                    .withStyle(h < 20 ? ChatFormatting.RED
                            : h < 50 ? ChatFormatting.GOLD : ChatFormatting.GREEN));
        }
        // The level is stored clamped to 0..MAX_OC, so this line appears only for levels 1 to 3.
        if (com.ralberen.laptopmod.item.PartHealth.overclock(stack) > 0) {
            tooltip.add(Component.translatable("tooltip.laptopmod.health.oc",
                    com.ralberen.laptopmod.item.PartHealth.overclock(stack))
                    .withStyle(ChatFormatting.GOLD));
        }
        // Paste defaults to FRESH_PASTE when the component is absent, so untouched and repasted
        // parts show no paste line. Dividing by 10 turns points into percent; 450 shows 45.
        if (com.ralberen.laptopmod.item.PartHealth.paste(stack)
                < com.ralberen.laptopmod.item.PartHealth.FRESH_PASTE) {
            tooltip.add(Component.translatable("tooltip.laptopmod.health.paste",
                    com.ralberen.laptopmod.item.PartHealth.paste(stack) / 10)
                    .withStyle(ChatFormatting.GRAY));
        }
        // Dust points over 10 give percent clogged; 700, the warning threshold, shows 70.
        if (com.ralberen.laptopmod.item.PartHealth.dust(stack) > 0) {
            tooltip.add(Component.translatable("tooltip.laptopmod.health.dust",
                    com.ralberen.laptopmod.item.PartHealth.dust(stack) / 10)
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
