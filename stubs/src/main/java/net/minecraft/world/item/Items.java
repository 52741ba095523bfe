// Stand-in for Minecraft's Items (net.minecraft.world.item): the vanilla items the mod (code and data) names, registered as minecraft:<id>.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class Items {
    /** Vanilla furnace fuel times in ticks, for the items here. */
    static final Map<Item, Integer> FUEL = new HashMap<>();

    public static final Item AIR = register("air", new BlockItem(Blocks.AIR, new Item.Properties()));
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item(new Item.Properties()));
    /**
     * This item, NETHERITE_SCRAP and NETHERITE_INGOT are not fire resistant here, unlike in
     * Minecraft, where they survive fire and lava.
     */
    public static final Item ANCIENT_DEBRIS = register("ancient_debris", new BlockItem(Blocks.ANCIENT_DEBRIS, new Item.Properties()));
    public static final Item APPLE = register("apple", new Item(new Item.Properties().food(new FoodProperties(4, 2.4F, false))));
    public static final Item BEEF = register("beef", new Item(new Item.Properties().food(new FoodProperties(3, 1.8F, false))));
    public static final Item BEETROOT = register("beetroot", new Item(new Item.Properties().food(new FoodProperties(1, 1.2F, false))));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(new FoodProperties(5, 6.0F, false))));
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
    public static final Item CAKE = register("cake", new BlockItem(Blocks.CAKE, new Item.Properties().stacksTo(1)));
    public static final Item CARROT = register("carrot", new BlockItem(Blocks.CARROTS, new Item.Properties().food(new FoodProperties(3, 3.6F, false))) {
        @Override
        public String getDescriptionId() {
            return getOrCreateDescriptionId();
        }
    });
    /**
     * No eat effects are attached; in Minecraft, eating raw chicken has a chance of giving hunger.
     */
    public static final Item CHICKEN = register("chicken", new Item(new Item.Properties().food(new FoodProperties(2, 1.2F, false))));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item COAL_ORE = register("coal_ore", new BlockItem(Blocks.COAL_ORE, new Item.Properties()));
    public static final Item COBBLESTONE = register("cobblestone", new BlockItem(Blocks.COBBLESTONE, new Item.Properties()));
    public static final Item COCOA_BEANS = register("cocoa_beans", new BlockItem(Blocks.COCOA, new Item.Properties()) {
        @Override
        public String getDescriptionId() {
            return getOrCreateDescriptionId();
        }
    });
    public static final Item COD = register("cod", new Item(new Item.Properties().food(new FoodProperties(2, 0.4F, false))));
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item COPPER_ORE = register("copper_ore", new BlockItem(Blocks.COPPER_ORE, new Item.Properties()));
    public static final Item DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", new BlockItem(Blocks.DEEPSLATE_COAL_ORE, new Item.Properties()));
    public static final Item DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", new BlockItem(Blocks.DEEPSLATE_COPPER_ORE, new Item.Properties()));
    public static final Item DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new BlockItem(Blocks.DEEPSLATE_DIAMOND_ORE, new Item.Properties()));
    public static final Item DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", new BlockItem(Blocks.DEEPSLATE_EMERALD_ORE, new Item.Properties()));
    public static final Item DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", new BlockItem(Blocks.DEEPSLATE_GOLD_ORE, new Item.Properties()));
    public static final Item DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new BlockItem(Blocks.DEEPSLATE_IRON_ORE, new Item.Properties()));
    public static final Item DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", new BlockItem(Blocks.DEEPSLATE_LAPIS_ORE, new Item.Properties()));
    public static final Item DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", new BlockItem(Blocks.DEEPSLATE_REDSTONE_ORE, new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item DIAMOND_BLOCK = register("diamond_block", new BlockItem(Blocks.DIAMOND_BLOCK, new Item.Properties()));
    public static final Item DIAMOND_ORE = register("diamond_ore", new BlockItem(Blocks.DIAMOND_ORE, new Item.Properties()));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item(new Item.Properties().durability(1561)) {
        @Override
        public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return state.is(BlockTags.MINEABLE_WITH_PICKAXE); }
    });
    public static final Item DIRT = register("dirt", new BlockItem(Blocks.DIRT, new Item.Properties()));
    public static final Item EGG = register("egg", new Item(new Item.Properties().stacksTo(16)));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item EMERALD_ORE = register("emerald_ore", new BlockItem(Blocks.EMERALD_ORE, new Item.Properties()));
    /**
     * Only nutrition, saturation and always-edible are set; Minecraft's golden apple also grants
     * regeneration and absorption when eaten.
     */
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().food(new FoodProperties(4, 9.6F, true))));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item(new Item.Properties()));
    public static final Item GOLD_ORE = register("gold_ore", new BlockItem(Blocks.GOLD_ORE, new Item.Properties()));
    /**
     * No crafting remainder is set, so getCraftingRemainingItem gives the empty stack; in
     * Minecraft a honey bottle leaves a glass bottle.
     */
    public static final Item HONEY_BOTTLE = register("honey_bottle", new Item(new Item.Properties().stacksTo(16).food(new FoodProperties(6, 1.2F, false))));
    public static final Item IRON_BLOCK = register("iron_block", new BlockItem(Blocks.IRON_BLOCK, new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item IRON_NUGGET = register("iron_nugget", new Item(new Item.Properties()));
    public static final Item IRON_ORE = register("iron_ore", new BlockItem(Blocks.IRON_ORE, new Item.Properties()));
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item LAPIS_ORE = register("lapis_ore", new BlockItem(Blocks.LAPIS_ORE, new Item.Properties()));
    public static final Item MELON_SLICE = register("melon_slice", new Item(new Item.Properties().food(new FoodProperties(2, 1.2F, false))));
    public static final Item MUTTON = register("mutton", new Item(new Item.Properties().food(new FoodProperties(2, 1.2F, false))));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties()));
    public static final Item NETHERITE_SCRAP = register("netherite_scrap", new Item(new Item.Properties()));
    public static final Item NETHER_GOLD_ORE = register("nether_gold_ore", new BlockItem(Blocks.NETHER_GOLD_ORE, new Item.Properties()));
    public static final Item NETHER_QUARTZ_ORE = register("nether_quartz_ore", new BlockItem(Blocks.NETHER_QUARTZ_ORE, new Item.Properties()));
    public static final Item OAK_PLANKS = register("oak_planks", new BlockItem(Blocks.OAK_PLANKS, new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item PORKCHOP = register("porkchop", new Item(new Item.Properties().food(new FoodProperties(3, 1.8F, false))));
    public static final Item POTATO = register("potato", new BlockItem(Blocks.POTATOES, new Item.Properties().food(new FoodProperties(1, 0.6F, false))) {
        @Override
        public String getDescriptionId() {
            return getOrCreateDescriptionId();
        }
    });
    public static final Item PUMPKIN = register("pumpkin", new BlockItem(Blocks.PUMPKIN, new Item.Properties()));
    public static final Item PUMPKIN_PIE = register("pumpkin_pie", new Item(new Item.Properties().food(new FoodProperties(8, 4.8F, false))));
    public static final Item QUARTZ = register("quartz", new Item(new Item.Properties()));
    public static final Item RAW_COPPER = register("raw_copper", new Item(new Item.Properties()));
    public static final Item RAW_GOLD = register("raw_gold", new Item(new Item.Properties()));
    public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new BlockItem(Blocks.REDSTONE_WIRE, new Item.Properties()) {
        @Override
        public String getDescriptionId() {
            return getOrCreateDescriptionId();
        }
    });
    public static final Item REDSTONE_ORE = register("redstone_ore", new BlockItem(Blocks.REDSTONE_ORE, new Item.Properties()));
    public static final Item SALMON = register("salmon", new Item(new Item.Properties().food(new FoodProperties(2, 0.4F, false))));
    public static final Item STONE = register("stone", new BlockItem(Blocks.STONE, new Item.Properties()));
    public static final Item STONE_BUTTON = register("stone_button", new BlockItem(Blocks.STONE_BUTTON, new Item.Properties()));
    public static final Item SUGAR_CANE = register("sugar_cane", new BlockItem(Blocks.SUGAR_CANE, new Item.Properties()));
    public static final Item SWEET_BERRIES = register("sweet_berries", new BlockItem(Blocks.SWEET_BERRY_BUSH, new Item.Properties().food(new FoodProperties(2, 0.4F, false))) {
        @Override
        public String getDescriptionId() {
            return getOrCreateDescriptionId();
        }
    });
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    public static final Item WRITTEN_BOOK = register("written_book", new Item(new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new Item(new Item.Properties().stacksTo(1).craftRemainder(BUCKET)));

    static {
        FUEL.put(COAL, 1600);
        FUEL.put(OAK_PLANKS, 300);
    }

    private Items() {}

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }
}
