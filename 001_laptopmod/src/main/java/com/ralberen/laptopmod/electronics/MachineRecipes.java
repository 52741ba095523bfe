package com.ralberen.laptopmod.electronics;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The chip-fab machine recipe table. Each {@link MachineBlock.Type} takes one
 * input item (and, on lithography, one photomask tool) and makes one output
 * item (two on the logic-wafer dicer recipe).
 */
public final class MachineRecipes {
    /** Coverage radius of an air filter. */
    public static final int FILTER_RANGE = 8;
    /** Per-op chance of the scrap branch for lithography in dirty air. */
    public static final float DIRTY_SCRAP = 0.4f;

    /**
     * One recipe. {@code count} inputs from {@code in} (+1 damage on the
     * {@code tool} mask when present) become the {@code out} stacks; each craft
     * takes {@code ticks} server ticks at {@code watts} power.
     */
    public record Recipe(String in, int count, @Nullable String tool,
                         List<ItemStack> out, int watts, int ticks) {
        /**
         * a is the IN_A stack and must hold at least count items. b matters only when the recipe
         * has a tool.
         */
        public boolean matches(ItemStack a, ItemStack b) {
            if (!is(a, in) || a.getCount() < count) return false;
            return tool == null || is(b, tool);
        }
    }

    public static Item item(String id) {
        // Every id is looked up in the laptopmod namespace.
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("laptopmod", id));
    }

    public static boolean is(ItemStack s, String id) {
        // An empty stack never matches.
        return !s.isEmpty() && s.is(item(id));
    }

    private static ItemStack out(String id, int n) {
        return new ItemStack(item(id), n);
    }

    /**
     * A fresh list is built on every call, and tick() calls this every tick through find().
     */
    public static List<Recipe> of(MachineBlock.Type type) {
        return switch (type) {
            case CRYSTAL_GROWER -> List.of(
                    new Recipe("silicon", 4, null, List.of(out("silicon_boule", 1)), 200, 400));
            case WAFER_SAW -> List.of(
                    new Recipe("silicon_boule", 1, null, List.of(out("silicon_wafer", 8)), 100, 160));
            // These recipes share an input and differ only by mask, so the tool in IN_B decides
            // which one matches.
            case LITHOGRAPHY -> List.of(
                    new Recipe("silicon_wafer", 1, "photomask_cpu",
                            List.of(out("patterned_wafer_cpu", 1)), 300, 300),
                    new Recipe("silicon_wafer", 1, "photomask_memory",
                            List.of(out("patterned_wafer_memory", 1)), 300, 300),
                    new Recipe("silicon_wafer", 1, "photomask_logic",
                            List.of(out("patterned_wafer_logic", 1)), 300, 300));
            case WAFER_DICER -> List.of(
                    new Recipe("patterned_wafer_cpu", 1, null,
                            List.of(out("processor_die", 4)), 150, 160),
                    new Recipe("patterned_wafer_memory", 1, null,
                            List.of(out("memory_chip", 6)), 150, 160),
                    new Recipe("patterned_wafer_logic", 1, null,
                            List.of(out("transistor", 12), out("diode", 4)), 150, 160));
            // An air filter has no recipes, so find() returns null and accepts() rejects
            // everything.
            case AIR_FILTER -> List.of();
        };
    }

    @Nullable
    public static Recipe find(MachineBlock.Type type, ItemStack a, ItemStack b) {
        // The first recipe in list order that matches wins.
        for (Recipe r : of(type)) if (r.matches(a, b)) return r;
        return null;
    }

    /** Input-slot automation/menu gate: main input or the recipe's tool, per machine. */
    public static boolean accepts(MachineBlock.Type type, int slot, ItemStack s) {
        for (Recipe r : of(type)) {
            // IN_A accepts the input of any recipe for this type, even before a matching tool is
            // present.
            if (slot == MachineBlock.Entity.IN_A && is(s, r.in())) return true;
            if (slot == MachineBlock.Entity.IN_B && r.tool() != null && is(s, r.tool())) return true;
        }
        return false;
    }

    private MachineRecipes() {}
}
