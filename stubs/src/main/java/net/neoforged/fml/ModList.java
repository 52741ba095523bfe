// Stand-in for FML's ModList: which mods are loaded (the mod itself, neoforge, minecraft and -Dhost.mods).
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new LinkedHashSet<>();

    private ModList() {
        loaded.add("minecraft");
        loaded.add("neoforge");
        for (String id : System.getProperty("host.mods", "").split(",")) {
            if (!id.isBlank()) loaded.add(id.trim());
        }
    }

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }

    /** Host side: the launcher adds the mod it loads. */
    public void add(String modId) { loaded.add(modId); }
}
