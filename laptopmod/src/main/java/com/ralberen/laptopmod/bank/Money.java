package com.ralberen.laptopmod.bank;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.item.MoneyItem;
import com.ralberen.laptopmod.registry.ModItems;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * What things are worth, in cents, and the tables behind that.
 */
public final class Money {

    /**
     * The cash denominations, in cents, biggest first.
     */
    public static final int[] DENOMINATIONS = {10_000, 5_000, 2_500, 1_000, 500, 100, 50, 25, 10, 1};

    /* Bounds on an item's value in cents; configured values are clamped to at most MAX_ORE. */
    public static final int MAX_ORE = 500;
    public static final int MIN_ORE = 1;

    // Built-in values for vanilla ores and materials
    private static final Map<Item, Integer> VANILLA = new HashMap<>();

    static {
        // Values are cents per item. An item listed twice keeps the last value put. This table is
        // consulted after the config overrides and before the tag fallbacks.
        put(2, Items.COAL, Items.COAL_ORE, Items.DEEPSLATE_COAL_ORE);
        put(3, Items.RAW_COPPER, Items.COPPER_ORE, Items.DEEPSLATE_COPPER_ORE);
        put(4, Items.COPPER_INGOT);
        put(1, Items.IRON_NUGGET);
        put(8, Items.RAW_IRON, Items.IRON_ORE, Items.DEEPSLATE_IRON_ORE);
        put(10, Items.IRON_INGOT);
        put(3, Items.GOLD_NUGGET);
        put(6, Items.NETHER_GOLD_ORE);
        put(20, Items.RAW_GOLD, Items.GOLD_ORE, Items.DEEPSLATE_GOLD_ORE);
        put(25, Items.GOLD_INGOT);
        put(2, Items.REDSTONE);
        put(8, Items.REDSTONE_ORE, Items.DEEPSLATE_REDSTONE_ORE);
        put(4, Items.LAPIS_LAZULI);
        put(16, Items.LAPIS_ORE, Items.DEEPSLATE_LAPIS_ORE);
        put(5, Items.QUARTZ, Items.NETHER_QUARTZ_ORE);
        put(6, Items.AMETHYST_SHARD);
        put(150, Items.EMERALD, Items.EMERALD_ORE, Items.DEEPSLATE_EMERALD_ORE);
        put(250, Items.DIAMOND, Items.DIAMOND_ORE, Items.DEEPSLATE_DIAMOND_ORE);
        put(300, Items.ANCIENT_DEBRIS);
        put(350, Items.NETHERITE_SCRAP);
        put(500, Items.NETHERITE_INGOT);
    }

    private static void put(int cents, Item... items) {
        for (Item item : items) {
            VANILLA.put(item, cents);
        }
    }

    // Fallback values for anything carrying one of the common "c" material tags and
    // not listed above. The tags are checked in order and the first match wins
    private static TagKey<Item> tag(String path) {
        return ItemTags.create(ResourceLocation.fromNamespaceAndPath("c", path));
    }

    /**
     * List.of keeps this order, so an item tagged both as a gem and as an ore is worth 50, not 10.
     */
    private static final List<Map.Entry<TagKey<Item>, Integer>> TAGS = List.of(
            Map.entry(tag("gems"), 50),
            Map.entry(tag("ingots"), 15),
            Map.entry(tag("raw_materials"), 10),
            Map.entry(tag("ores"), 10),
            Map.entry(tag("dusts"), 3),
            Map.entry(tag("nuggets"), 1));

    /** The config list the overrides were last built from, so unchanged lines are not parsed again. */
    private static List<? extends String> overridesFrom;
    private static Map<Item, Integer> overrides = Map.of();

    private static Map<Item, Integer> overrides() {
        List<? extends String> lines = Config.ORE_VALUES.get();
        // Compared by identity: the lines are parsed again only when the config hands back a
        // different list object.
        if (lines != overridesFrom) {
            Map<Item, Integer> parsed = new HashMap<>();
            for (String line : lines) {
                int eq = line.indexOf('=');
                // Skips lines with no '=' or nothing before it. A line reads id=cents.
                if (eq <= 0) {
                    continue;
                }
                ResourceLocation id = ResourceLocation.tryParse(line.substring(0, eq).trim());
                // Unparsable or unregistered item ids are skipped.
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
                    continue;
                }
                try {
                    int cents = Integer.parseInt(line.substring(eq + 1).trim());
                    // Clamped to 0..MAX_ORE, so 900 becomes 500 and -5 becomes 0. An override of 0
                    // still beats the built-in value and makes the item worthless.
                    parsed.put(BuiltInRegistries.ITEM.get(id), Math.max(0, Math.min(MAX_ORE, cents)));
                } catch (NumberFormatException ignored) {
                    // an entry with a bad number is skipped
                }
            }
            overrides = parsed;
            overridesFrom = lines;
        }
        return overrides;
    }

    /** What this is worth, in cents. Cash is itself. */
    public static int valueOf(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }
        // Cash is checked first, so no override can change what a note is worth.
        if (stack.getItem() instanceof MoneyItem cash) {
            return cash.cents;
        }
        Integer own = overrides().get(stack.getItem());
        if (own != null) {
            return own;
        }
        // A data pack's laptopmod:bank_value price comes next, ahead of the built-in table.
        Integer priced = BankValues.of(stack);
        if (priced != null) {
            return priced;
        }
        Integer v = VANILLA.get(stack.getItem());
        if (v != null) {
            return v;
        }
        // Reached only for items in neither table; the first matching tag wins.
        for (Map.Entry<TagKey<Item>, Integer> entry : TAGS) {
            if (stack.is(entry.getKey())) {
                return entry.getValue();
            }
        }
        return 0;
    }

    /** Whether the stack is cash, as opposed to ore or other valuables. */
    public static boolean isCash(ItemStack stack) {
        return stack.getItem() instanceof MoneyItem;
    }

    /** An amount, as notes and coins, biggest denominations first. */
    public static List<ItemStack> cash(long cents) {
        List<ItemStack> out = new ArrayList<>();
        // A negative amount gives an empty list.
        long left = Math.max(0, cents);
        // Relies on DENOMINATIONS being biggest first; with 1 first, everything would come out as
        // single cents.
        for (int denomination : DENOMINATIONS) {
            long notes = left / denomination;
            left %= denomination;
            Item item = ModItems.money(denomination);
            while (notes > 0 && item != null) {
                // Split into stacks no bigger than the item allows; 130 notes with a limit of 64
                // give 64, 64 and 2.
                int stack = (int) Math.min(notes, item.getDefaultMaxStackSize());
                out.add(new ItemStack(item, stack));
                notes -= stack;
            }
        }
        return out;
    }

    /** How an amount of the bank's money is written: $1,234.56. */
    public static String format(long cents) {
        String sign = cents < 0 ? "-" : "";
        long abs = Math.abs(cents);
        // Locale.ROOT fixes the comma grouping and the dot whatever the server's locale; -123456
        // gives -$1,234.56.
        return String.format(Locale.ROOT, "%s$%,d.%02d", sign, abs / 100, abs % 100);
    }

    /**
     * Parses what a player typed into cents, or -1 at anything that is not an amount.
     * A $ sign and thousands separators are allowed; negative amounts and more than
     * two decimals are rejected.
     */
    public static long parse(String text) {
        if (text == null) {
            return -1;
        }
        // Commas are removed wherever they stand, not checked as thousands groups.
        String trimmed = text.trim().replace("$", "").replace(",", "");
        if (trimmed.isEmpty()) {
            return -1;
        }
        try {
            BigDecimal amount = new BigDecimal(trimmed);
            // A scale above 2 is rejected, so 1.005 fails while 1.5 gives 150. Zero passes and
            // returns 0.
            if (amount.signum() < 0 || amount.scale() > 2) {
                return -1;
            }
            // longValueExact throws on overflow, which lands in the catch and gives -1.
            return amount.movePointRight(2).longValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            return -1;
        }
    }

    private Money() {
    }
}
