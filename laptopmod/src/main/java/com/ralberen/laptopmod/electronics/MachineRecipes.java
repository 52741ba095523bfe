package com.ralberen.laptopmod.electronics;

import com.ralberen.laptopmod.registry.ModComponents;
import com.ralberen.laptopmod.registry.ModHardware;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * semiconductor process recipes for the machine roles. watts are drawn from
 * GridPower only while a batch can run; an unpowered machine stops progressing.
 */
public final class MachineRecipes {
    /** one input + optional mask tool → items + watts + game ticks. */
    public record Recipe(String in, int count, @Nullable String tool,
                         List<ItemStack> out, int watts, int ticks) {
        public boolean matches(ItemStack a, ItemStack b) {
            // The stack in a must hold at least count items; b is checked only when a tool is set.
            return is(a, in) && a.getCount() >= count && (tool == null || is(b, tool));
        }
    }

    public static Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("laptopmod", id));
    }

    public static boolean is(ItemStack s, String id) {
        return !s.isEmpty() && s.is(item(id));
    }

    private static ItemStack out(String id, int n) {
        return new ItemStack(item(id), n);
    }

    /** chance a lithography run without clean air yields a scrap wafer. */
    public static final float DIRTY_SCRAP = 0.40f;
    /** recycler power and duration. */
    public static final int RECYCLE_WATTS = 120;
    public static final int RECYCLE_TICKS = 200;
    /** 3D printing power; duration scales with the filament used. */
    public static final int PRINT_WATTS = 80;
    public static final int PRINT_TICKS_PER_FILAMENT = 60;

    public static List<Recipe> of(MachineBlock.Type type) {
        return switch (type) {
            case CRYSTAL_GROWER -> List.of(
                    new Recipe("silicon", 4, null, List.of(out("silicon_boule", 1)), 200, 400));
            case WAFER_SAW -> List.of(
                    new Recipe("silicon_boule", 1, null, List.of(out("silicon_wafer", 8)), 100, 160));
            case LITHOGRAPHY -> List.of(
                    new Recipe("silicon_wafer", 1, "photomask_cpu",
                            List.of(out("patterned_wafer_cpu", 1)), 300, 300),
                    new Recipe("silicon_wafer", 1, "photomask_memory",
                            List.of(out("patterned_wafer_memory", 1)), 300, 300),
                    new Recipe("silicon_wafer", 1, "photomask_logic",
                            List.of(out("patterned_wafer_logic", 1)), 300, 300));
            case WAFER_DICER -> List.of(
                    new Recipe("patterned_wafer_cpu", 1, null, List.of(out("processor_die", 4)), 150, 160),
                    new Recipe("patterned_wafer_memory", 1, null, List.of(out("memory_chip", 6)), 150, 160),
                    new Recipe("patterned_wafer_logic", 1, null,
                            List.of(out("transistor", 12), out("diode", 4)), 150, 160));
            case AIR_FILTER, RECYCLER, PRINTER_3D -> List.of(); // special-cased
        };
    }

    @Nullable
    public static Recipe find(MachineBlock.Type type, ItemStack a, ItemStack b) {
        // First match wins in list order; lithography recipes share an input and differ only by
        // mask.
        for (Recipe r : of(type)) if (r.matches(a, b)) return r;
        return null;
    }

    /** world-aware lookup; recycler and printer recipes are derived from the world's crafting recipes. */
    @Nullable
    public static Recipe find(@Nullable Level level,
                              MachineBlock.Type type, ItemStack a, ItemStack b) {
        if (type == MachineBlock.Type.RECYCLER) {
            // The recycler derives its recipe from slot 0 and the printer from slot 1. Both need a
            // level and give null without one.
            Recipe r = level == null ? null : recycle(level, a);
            return r != null && r.matches(a, b) ? r : null;
        }
        if (type == MachineBlock.Type.PRINTER_3D) {
            Recipe r = level == null ? null : print(level, b);
            return r != null && r.matches(a, b) ? r : null;
        }
        return find(type, a, b);
    }

    // ---- crafting-tree math ----

    /** a crafting recipe's yield and the count of each input item it needs. */
    public record Crafted(int makes, Map<Item, Integer> needs) {
        public int units() {
            int n = 0;
            for (int c : needs.values()) n += c;
            return n;
        }
    }

    private static final Map<Item, Optional<Crafted>> CACHE = new HashMap<>();
    private static RecipeManager cacheOwner;

    /**
     * one level deep: the crafting recipe with the fewest inputs that yields {@code item},
     * each ingredient resolved via its first stack variant. {@code null} when none makes it.
     */
    @Nullable
    public static synchronized Crafted crafted(Level level, Item item) {
        RecipeManager rm = level.getRecipeManager();
        // Compared by identity: a new RecipeManager instance after a reload empties the memo.
        if (rm != cacheOwner) { // recipes changed under us (reload) → drop the memo
            CACHE.clear();
            cacheOwner = rm;
        }
        Optional<Crafted> known = CACHE.get(item);
        // Optional.empty caches "no recipe", so misses are not scanned again.
        if (known != null) return known.orElse(null);
        Crafted best = null;
        for (var h : rm.getAllRecipesFor(RecipeType.CRAFTING)) {
            ItemStack result = h.value().getResultItem(level.registryAccess());
            if (result.isEmpty() || !result.is(item)) continue;
            Map<Item, Integer> needs = new LinkedHashMap<>();
            for (var ing : h.value().getIngredients()) {
                if (ing.isEmpty()) continue;
                ItemStack[] choices = ing.getItems();
                if (choices.length == 0) continue;
                // Each non-empty ingredient counts once toward its first listed item, e.g. 3
                // planks and 1 stick give {planks=3, stick=1}, units 4.
                needs.merge(choices[0].getItem(), 1, Integer::sum);
            }
            if (needs.isEmpty()) continue;
            Crafted c = new Crafted(result.getCount(), needs);
            // Ties keep the first recipe found.
            if (best == null || c.units() < best.units()) best = c;
        }
        CACHE.put(item, Optional.ofNullable(best));
        return best;
    }

    /** only laptopmod items without parts, stacks or storage data can be recycled. */
    public static boolean recyclable(ItemStack s) {
        if (s.isEmpty()) return false;
        Item item = s.getItem();
        if (!"laptopmod".equals(BuiltInRegistries.ITEM.getKey(item).getNamespace()))
            return false;
        return !s.has(ModComponents.PARTS.get()) && !s.has(ModComponents.STACKS.get())
                && !s.has(ModComponents.STORAGE.get());
    }

    /** input → half of each of its two most-used crafting inputs. */
    @Nullable
    public static Recipe recycle(Level level, ItemStack in) {
        if (!recyclable(in)) return null;
        Crafted c = crafted(level, in.getItem());
        if (c == null) return null;
        List<Map.Entry<Item, Integer>> top = new ArrayList<>(c.needs().entrySet());
        // Largest counts first; List.sort is stable, so ties keep ingredient order.
        top.sort((x, y) -> y.getValue() - x.getValue());
        List<ItemStack> out = new ArrayList<>();
        for (int k = 0; k < Math.min(2, top.size()); k++) {
            int n = top.get(k).getValue() / 2;
            // E.g. {A=3, B=1} returns A×1 only; {A=1, B=1} would return nothing, so the first gets
            // 1; a single-input {A=1} still yields nothing and gives null.
            if (n == 0 && k == 0 && c.units() >= 2) n = 1; // at least one back from multi-input recipes
            if (n > 0) out.add(new ItemStack(top.get(k).getKey(), n));
        }
        if (out.isEmpty()) return null;
        // The recycler needs a full batch of the input, e.g. 4 items for a recipe that makes 4.
        // The path resolves under laptopmod, which recyclable already requires.
        return new Recipe(BuiltInRegistries.ITEM.getKey(in.getItem()).getPath(), Math.max(1, c.makes()),
                null, out, RECYCLE_WATTS, RECYCLE_TICKS);
    }

    /** filament cost = crafting inputs per item made, clamped 1..MAX_FILAMENT;
     *  4 when no crafting recipe makes the item. */
    public static final int MAX_FILAMENT = 16;

    public static int filamentFor(Level level, Item item) {
        Crafted c = crafted(level, item);
        if (c == null) return 4;
        // Rounds up: 9 units making 4 give 3 filament, so printing takes 3 × 60 = 180 ticks.
        int per = (c.units() + c.makes() - 1) / c.makes(); // units per 1 made
        return Math.max(1, Math.min(MAX_FILAMENT, per));
    }

    @Nullable
    public static Recipe print(Level level, ItemStack template) {
        if (template.isEmpty() || !template.is(ModHardware.PRINTABLE)) return null;
        if (!"laptopmod".equals(BuiltInRegistries.ITEM.getKey(template.getItem()).getNamespace()))
            return null;
        int cost = filamentFor(level, template.getItem());
        // The template's own path is the tool, so slot 1 must hold the template. It is not
        // consumed, only worn if damageable.
        return new Recipe("filament", cost,
                BuiltInRegistries.ITEM.getKey(template.getItem()).getPath(),
                List.of(new ItemStack(template.getItem())), PRINT_WATTS,
                PRINT_TICKS_PER_FILAMENT * cost);
    }

    /** which items each input slot accepts. */
    public static boolean accepts(MachineBlock.Type type, int slot, ItemStack s) {
        if (type == MachineBlock.Type.RECYCLER)
            return slot == 0 && recyclable(s);
        if (type == MachineBlock.Type.PRINTER_3D)
            return slot == 0 ? is(s, "filament")
                    : s.is(ModHardware.PRINTABLE);
        for (Recipe r : of(type)) {
            if (slot == 0 && is(s, r.in())) return true;
            if (slot == 1 && r.tool() != null && is(s, r.tool())) return true;
        }
        return false;
    }

    /** range in blocks within which a lit air filter keeps the air clean. */
    public static final int FILTER_RANGE = 8;

    private MachineRecipes() {
    }
}
