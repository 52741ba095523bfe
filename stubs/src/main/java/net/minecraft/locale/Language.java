// Stand-in for Minecraft's Language (net.minecraft.locale): the loaded translation table (en_us); the launcher fills it.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Language {
    private static final Language INSTANCE = new Language();

    private final Map<String, String> table = new ConcurrentHashMap<>();

    public static Language getInstance() { return INSTANCE; }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }

    public boolean has(String key) { return table.containsKey(key); }

    /** Host side: adds the translations of a lang JSON file ({"key": "text", ...}). */
    public static void loadJson(Reader json) {
        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(json).getAsJsonObject().entrySet())
            INSTANCE.table.put(e.getKey(), e.getValue().getAsString());
    }
}
