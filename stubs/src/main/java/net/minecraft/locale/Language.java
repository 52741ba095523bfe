// Stand-in for Minecraft's Language (net.minecraft.locale): the loaded translation table (en_us); the launcher fills it.
// Vanilla entries the mod shows come from a few built-in ones and, for item, block and entity names, the words of the id.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Language {
    private static final Language INSTANCE = new Language();

    /** Minecraft's own English for the vanilla keys the mod shows (the game ships them; the stand-in has no vanilla assets). */
    private final Map<String, String> table = new ConcurrentHashMap<>(Map.of("container.inventory", "Inventory", "gui.done", "Done"));

    public static Language getInstance() { return INSTANCE; }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public String getOrDefault(String key, String fallback) {
        String text = table.get(key);
        if (text != null || !key.matches("(item|block|entity)\\.minecraft\\.[a-z0-9_]+")) return text != null ? text : fallback;
        // a vanilla item, block or entity: the words of its id ("item.minecraft.raw_iron" is "Raw Iron")
        StringBuilder name = new StringBuilder();
        for (String w : key.substring(key.lastIndexOf('.') + 1).split("_"))
            if (!w.isEmpty()) name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return name.toString();
    }

    public boolean has(String key) { return getOrDefault(key, null) != null; }

    /** Host side: adds the translations of a lang JSON file ({"key": "text", ...}). */
    public static void loadJson(Reader json) {
        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(json).getAsJsonObject().entrySet())
            INSTANCE.table.put(e.getKey(), e.getValue().getAsString());
    }
}
