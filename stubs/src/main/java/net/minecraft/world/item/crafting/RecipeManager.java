// Stand-in for Minecraft's RecipeManager (net.minecraft.world.item.crafting): the loaded recipes, filled by the host from recipe JSON.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class RecipeManager {
    private Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    public Collection<RecipeHolder<?>> getRecipes() {
        return Collections.unmodifiableCollection(byName.values());
    }

    @SuppressWarnings("unchecked")
    public <T extends Recipe<?>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> h : byName.values()) if (h.value().getType() == type) out.add((RecipeHolder<T>) h);
        return out;
    }

    /** Host side: replaces the recipes with the given ones. */
    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        Map<ResourceLocation, RecipeHolder<?>> map = new LinkedHashMap<>();
        for (RecipeHolder<?> h : recipes) map.put(h.id(), h);
        byName = map;
    }

    /**
     * Host side: parses recipe JSON (minecraft:crafting_shaped and crafting_shapeless; other types are
     * skipped) and replaces the recipes with them. A recipe naming an unknown item is skipped, as vanilla does.
     */
    public void replaceRecipes(Map<ResourceLocation, JsonObject> json) {
        List<RecipeHolder<?>> out = new ArrayList<>();
        for (Map.Entry<ResourceLocation, JsonObject> e : json.entrySet()) {
            Recipe<?> r = fromJson(e.getValue());
            if (r != null) out.add(new RecipeHolder<>(e.getKey(), r));
        }
        replaceRecipes(out);
    }

    private static Recipe<?> fromJson(JsonObject o) {
        String type = o.has("type") ? o.get("type").getAsString() : "";
        try {
            // Only the two crafting types are built; every other type, smelting included, yields
            // null and is dropped, whereas Minecraft loads every type that has a registered
            // serializer.
            switch (type) {
                case "minecraft:crafting_shaped": {
                    var pattern = o.getAsJsonArray("pattern");
                    JsonObject key = o.getAsJsonObject("key");
                    int height = pattern.size();
                    int width = 0;
                    // Rows shorter than the widest are padded with blank cells, so a pattern of
                    // "#" and "##" gives a 2x2 grid with one blank cell; Minecraft rejects rows of
                    // unequal width.
                    for (JsonElement row : pattern) width = Math.max(width, row.getAsString().length());
                    NonNullList<Ingredient> cells = NonNullList.withSize(width * height, Ingredient.EMPTY);
                    for (int y = 0; y < height; y++) {
                        String row = pattern.get(y).getAsString();
                        for (int x = 0; x < row.length(); x++) {
                            char c = row.charAt(x);
                            if (c == ' ') continue;
                            cells.set(y * width + x, ingredient(key.get(String.valueOf(c))));
                        }
                    }
                    return new ShapedRecipe(cells, result(o.getAsJsonObject("result")));
                }
                case "minecraft:crafting_shapeless": {
                    NonNullList<Ingredient> list = NonNullList.create();
                    for (JsonElement i : o.getAsJsonArray("ingredients")) list.add(ingredient(i));
                    return new ShapelessRecipe(result(o.getAsJsonObject("result")), list);
                }
                default:
                    return null;
            }
        } catch (IllegalArgumentException | NullPointerException | IllegalStateException ex) {
            return null;
        }
    }

    private static Ingredient ingredient(JsonElement e) {
        List<Item> items = new ArrayList<>();
        List<TagKey<Item>> tags = new ArrayList<>();
        List<JsonElement> parts = new ArrayList<>();
        // An empty array, or one whose entries all lack both item and tag, gives Ingredient.EMPTY,
        // which matches only an empty slot; Minecraft's crafting recipes reject empty ingredients.
        if (e.isJsonArray()) e.getAsJsonArray().forEach(parts::add);
        else parts.add(e);
        for (JsonElement p : parts) {
            JsonObject o = p.getAsJsonObject();
            if (o.has("item")) items.add(item(o.get("item").getAsString()));
            else if (o.has("tag")) tags.add(TagKey.create(Registries.ITEM, ResourceLocation.parse(o.get("tag").getAsString())));
        }
        return Ingredient.of(items, tags);
    }

    private static ItemStack result(JsonObject o) {
        // Any count is accepted and result components are ignored, whereas Minecraft reads
        // components and requires a count from 1 to 99.
        int count = o.has("count") ? o.get("count").getAsInt() : 1;
        return new ItemStack(item(o.get("id").getAsString()), count);
    }

    private static Item item(String id) {
        ResourceLocation rl = ResourceLocation.parse(id);
        if (!BuiltInRegistries.ITEM.containsKey(rl)) throw new IllegalArgumentException("Unknown item " + id);
        return BuiltInRegistries.ITEM.get(rl);
    }
}
