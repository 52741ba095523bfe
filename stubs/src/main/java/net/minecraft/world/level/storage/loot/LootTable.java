// Stand-in for Minecraft's LootTable (net.minecraft.world.level.storage.loot): a block's drops, read from the data
// file loot_table/blocks/<path>.json: pools of item entries, with the conditions and functions block tables use.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class LootTable {
    private final JsonObject json;

    private LootTable(JsonObject json) { this.json = json; }

    /** The table of a block, or empty when no data file names one. */
    public static Optional<LootTable> forBlock(ResourceLocation blockId) {
        if (host.Host.resources() == null) return Optional.empty();
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(blockId.getNamespace(), "loot_table/blocks/" + blockId.getPath() + ".json");
        Optional<Resource> res = host.Host.resources().getResource(file);
        if (res.isEmpty()) return Optional.empty();
        try (Reader r = res.get().openAsReader()) {
            return Optional.of(new LootTable(JsonParser.parseReader(r).getAsJsonObject()));
        } catch (Exception e) {
            throw new IllegalStateException("Bad loot table " + file, e);
        }
    }

    /**
     * Vanilla blocks whose default table drops something other than the block (the stand-in has no vanilla data
     * files): block path -> item path, min count, max count. Silk touch and fortune are not modelled.
     */
    private static final java.util.Map<String, Object[]> VANILLA_DROPS = java.util.Map.ofEntries(
            java.util.Map.entry("stone", new Object[]{"cobblestone", 1, 1}),
            java.util.Map.entry("coal_ore", new Object[]{"coal", 1, 1}),
            java.util.Map.entry("deepslate_coal_ore", new Object[]{"coal", 1, 1}),
            java.util.Map.entry("iron_ore", new Object[]{"raw_iron", 1, 1}),
            java.util.Map.entry("deepslate_iron_ore", new Object[]{"raw_iron", 1, 1}),
            java.util.Map.entry("copper_ore", new Object[]{"raw_copper", 2, 5}),
            java.util.Map.entry("deepslate_copper_ore", new Object[]{"raw_copper", 2, 5}),
            java.util.Map.entry("gold_ore", new Object[]{"raw_gold", 1, 1}),
            java.util.Map.entry("deepslate_gold_ore", new Object[]{"raw_gold", 1, 1}),
            java.util.Map.entry("redstone_ore", new Object[]{"redstone", 4, 5}),
            java.util.Map.entry("deepslate_redstone_ore", new Object[]{"redstone", 4, 5}),
            java.util.Map.entry("emerald_ore", new Object[]{"emerald", 1, 1}),
            java.util.Map.entry("deepslate_emerald_ore", new Object[]{"emerald", 1, 1}),
            java.util.Map.entry("lapis_ore", new Object[]{"lapis_lazuli", 4, 9}),
            java.util.Map.entry("deepslate_lapis_ore", new Object[]{"lapis_lazuli", 4, 9}),
            java.util.Map.entry("diamond_ore", new Object[]{"diamond", 1, 1}),
            java.util.Map.entry("deepslate_diamond_ore", new Object[]{"diamond", 1, 1}),
            java.util.Map.entry("nether_gold_ore", new Object[]{"gold_nugget", 2, 6}),
            java.util.Map.entry("nether_quartz_ore", new Object[]{"quartz", 1, 1}),
            java.util.Map.entry("redstone_wire", new Object[]{"redstone", 1, 1}),
            java.util.Map.entry("carrots", new Object[]{"carrot", 1, 1}),
            java.util.Map.entry("potatoes", new Object[]{"potato", 1, 1}),
            java.util.Map.entry("snow_block", new Object[]{"snowball", 4, 4}),
            java.util.Map.entry("glass", new Object[]{"air", 0, 0}),
            java.util.Map.entry("cake", new Object[]{"air", 0, 0}),
            java.util.Map.entry("powder_snow", new Object[]{"air", 0, 0}),
            java.util.Map.entry("sweet_berry_bush", new Object[]{"sweet_berries", 1, 1}),
            java.util.Map.entry("cocoa", new Object[]{"cocoa_beans", 1, 1}));

    /** Drops of a vanilla block with no data file: the table above, else the block's own item. */
    public static List<ItemStack> vanillaDrops(BlockState state, LootParams.Builder params) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        Object[] d = id == null ? null : VANILLA_DROPS.get(id.getPath());
        ItemStack s;
        if (d == null) {
            s = new ItemStack(state.getBlock().asItem());
        } else {
            int min = (Integer) d[1], max = (Integer) d[2];
            s = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace((String) d[0])),
                    min + (max > min ? params.getLevel().random.nextInt(max - min + 1) : 0));
        }
        return s.isEmpty() ? List.of() : List.of(s);
    }

    /** Rolls every pool once per roll: the first passing entry of each pool gives its item. */
    public List<ItemStack> getRandomItems(BlockState state, LootParams.Builder params) {
        List<ItemStack> out = new ArrayList<>();
        if (!json.has("pools")) return out;
        for (JsonElement p : json.getAsJsonArray("pools")) {
            JsonObject pool = p.getAsJsonObject();
            if (!conditions(pool, state, params)) continue;
            int rolls = number(pool.get("rolls"), params, 1);
            for (int i = 0; i < rolls; i++) {
                // Weights are ignored: the first entry whose conditions pass is taken, unlike
                // Minecraft, which picks by weight among all passing entries.
                for (JsonElement e : pool.getAsJsonArray("entries")) {
                    ItemStack s = entry(e.getAsJsonObject(), state, params);
                    if (s == null) continue;
                    if (!s.isEmpty()) out.add(s);
                    break;
                }
            }
        }
        return out;
    }

    /** The entry's stack, EMPTY for an empty entry, or null when its conditions fail. */
    @Nullable
    private ItemStack entry(JsonObject e, BlockState state, LootParams.Builder params) {
        if (!conditions(e, state, params)) return null;
        String type = e.has("type") ? e.get("type").getAsString() : "minecraft:item";
        switch (type) {
            case "minecraft:alternatives" -> {
                for (JsonElement c : e.getAsJsonArray("children")) {
                    ItemStack s = entry(c.getAsJsonObject(), state, params);
                    if (s != null) return s;
                }
                return null;
            }
            case "minecraft:item" -> {
                ItemStack s = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(e.get("name").getAsString())));
                if (e.has("functions")) for (JsonElement f : e.getAsJsonArray("functions")) apply(f.getAsJsonObject(), s, state, params);
                return s;
            }
            // Entry types other than item and alternatives, such as tag, dynamic or loot_table,
            // give nothing here, unlike Minecraft, which draws items from them.
            default -> { return ItemStack.EMPTY; }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void apply(JsonObject f, ItemStack s, BlockState state, LootParams.Builder params) {
        if (!conditions(f, state, params)) return;
        switch (f.get("function").getAsString()) {
            // The add flag is ignored and the count is always replaced, unlike Minecraft, which
            // adds to the count when add is true.
            case "minecraft:set_count" -> s.setCount(number(f.get("count"), params, 1));
            case "minecraft:copy_components" -> {
                if (params.blockEntity == null) return;
                DataComponentMap from = params.blockEntity.collectComponents();
                // An exclude list is ignored here, unlike Minecraft, which leaves those components
                // out of the copy.
                JsonArray include = f.has("include") ? f.getAsJsonArray("include") : null;
                for (DataComponentType<?> t : from.keySet()) {
                    ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(t);
                    boolean wanted = include == null;
                    if (include != null) for (JsonElement i : include) wanted |= id != null && ResourceLocation.parse(i.getAsString()).equals(id);
                    if (wanted) s.set((DataComponentType) t, from.get(t));
                }
            }
            // Other functions, such as apply_bonus or explosion_decay, leave the stack unchanged
            // here, unlike Minecraft.
            default -> {}
        }
    }

    /** Block-table conditions: block-state properties are checked; tool and explosion conditions pass as a plain break. */
    private boolean conditions(JsonObject o, BlockState state, LootParams.Builder params) {
        if (!o.has("conditions")) return true;
        for (JsonElement c : o.getAsJsonArray("conditions")) {
            JsonObject cond = c.getAsJsonObject();
            String type = cond.get("condition").getAsString();
            if (type.equals("minecraft:block_state_property") && cond.has("properties")) {
                for (var kv : cond.getAsJsonObject("properties").entrySet()) {
                    Property<?> p = state.getBlock().getStateDefinition().getProperty(kv.getKey());
                    if (p == null || !name(p, state).equals(kv.getValue().getAsString())) return false;
                }
            } else if (type.equals("minecraft:match_tool") || type.equals("minecraft:random_chance")) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Property p, BlockState state) { return p.getName(state.getValue(p)); }

    private static int number(@Nullable JsonElement n, LootParams.Builder params, int fallback) {
        if (n == null) return fallback;
        if (n.isJsonPrimitive()) return (int) n.getAsFloat();
        JsonObject o = n.getAsJsonObject();
        if (o.has("value")) return (int) o.get("value").getAsFloat();
        if (o.has("min") && o.has("max")) {
            int min = (int) o.get("min").getAsFloat(), max = (int) o.get("max").getAsFloat();
            return min + params.getLevel().random.nextInt(Math.max(1, max - min + 1));
        }
        // Other number providers, such as binomial, give the fallback here, unlike Minecraft,
        // which rolls them.
        return fallback;
    }
}
