// Stand-in host's tag store (not a Minecraft class): ids per tag, loaded from the data files' tag JSON plus the vanilla tags the mod and the stand-in's own blocks name.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public final class HostTags {
    private HostTags() {}

    /** Per tag: its direct entries; an entry starting with '#' names another tag of the same registry. */
    private static final Map<TagKey<?>, Set<String>> ENTRIES = new ConcurrentHashMap<>();

    static {
        vanilla(BlockTags.FIRE, "fire", "soul_fire");
        vanilla(BlockTags.CAMPFIRES, "campfire", "soul_campfire");
        vanilla(BlockTags.ICE, "ice", "packed_ice", "blue_ice", "frosted_ice");
        vanilla(BlockTags.CROPS, "beetroots", "carrots", "potatoes", "wheat", "melon_stem", "pumpkin_stem",
                "torchflower_crop", "pitcher_crop");
        vanilla(BlockTags.MINEABLE_WITH_PICKAXE, "stone", "cobblestone", "smooth_stone", "magma_block", "redstone_block",
                "iron_block", "diamond_block", "coal_ore", "iron_ore", "copper_ore", "gold_ore", "redstone_ore",
                "emerald_ore", "lapis_ore", "diamond_ore", "deepslate_coal_ore", "deepslate_iron_ore",
                "deepslate_copper_ore", "deepslate_gold_ore", "deepslate_redstone_ore", "deepslate_emerald_ore",
                "deepslate_lapis_ore", "deepslate_diamond_ore", "nether_gold_ore", "nether_quartz_ore", "ancient_debris");
        vanilla(BlockTags.create(ResourceLocation.withDefaultNamespace("mineable/shovel")), "snow_block");
        vanilla(FluidTags.WATER, "water", "flowing_water");
        vanilla(FluidTags.LAVA, "lava", "flowing_lava");
    }

    private static void vanilla(TagKey<?> tag, String... paths) {
        for (String p : paths) add(tag, ResourceLocation.withDefaultNamespace(p));
    }

    private static void add(TagKey<?> tag, ResourceLocation id) {
        ENTRIES.computeIfAbsent(tag, t -> new LinkedHashSet<>()).add(id.toString());
    }

    /**
     * Loads one tag file. registryFolder is the folder under tags/ ("item", "block", "fluid"), tag the file's id
     * (data/c/tags/item/silicon.json is c:silicon). "replace": true drops what was there; entries are ids or
     * "#tag" references, optionally as {"id": ..., "required": false}.
     */
    public static void loadJson(String registryFolder, ResourceLocation tag, Reader json) {
        ResourceKey<? extends Registry<Object>> registry =
                ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace(registryFolder));
        TagKey<?> key = TagKey.create(registry, tag);
        JsonObject o = JsonParser.parseReader(json).getAsJsonObject();
        if (o.has("replace") && o.get("replace").getAsBoolean()) ENTRIES.remove(key);
        Set<String> set = ENTRIES.computeIfAbsent(key, t -> new LinkedHashSet<>());
        for (JsonElement v : o.getAsJsonArray("values")) {
            String entry = v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString();
            set.add(entry.startsWith("#") ? "#" + ResourceLocation.parse(entry.substring(1))
                    : ResourceLocation.parse(entry).toString());
        }
    }

    /** Is the registry entry with this id in the tag (directly or through a referenced tag)? */
    public static boolean contains(TagKey<?> tag, ResourceLocation id) {
        return id != null && members(tag).contains(id);
    }

    /** All ids in the tag, referenced tags resolved. */
    public static Set<ResourceLocation> members(TagKey<?> tag) {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        collect(tag, out, new HashSet<>());
        return out;
    }

    /** Every tag of that registry holding the id (for ItemStack.getTags / Holder.tags). */
    @SuppressWarnings("unchecked")
    public static <T> Stream<TagKey<T>> tagsOf(ResourceKey<? extends Registry<T>> registry, ResourceLocation id) {
        List<TagKey<T>> out = new ArrayList<>();
        for (TagKey<?> tag : ENTRIES.keySet())
            if (tag.registry() == registry && contains(tag, id)) out.add((TagKey<T>) tag);
        return out.stream();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void collect(TagKey<?> tag, Set<ResourceLocation> out, Set<TagKey<?>> seen) {
        if (!seen.add(tag)) return;
        for (String e : ENTRIES.getOrDefault(tag, Set.of())) {
            if (e.startsWith("#")) collect(TagKey.create((ResourceKey) tag.registry(), ResourceLocation.parse(e.substring(1))), out, seen);
            else out.add(ResourceLocation.parse(e));
        }
    }
}
