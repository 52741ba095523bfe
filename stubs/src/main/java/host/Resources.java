// Stand-in launcher part (not a Minecraft class): the ResourceManager over the data/ files found on the classpath.
package host;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class Resources implements ResourceManager {
    /** data/<namespace>/<path> files, keyed namespace:path. */
    private final Map<ResourceLocation, URL> files = new LinkedHashMap<>();

    public Resources() {
        for (Map.Entry<String, URL> e : Scan.files("data/").entrySet()) {
            String[] parts = e.getKey().split("/", 3);
            if (parts.length < 3) continue;
            try {
                files.putIfAbsent(ResourceLocation.fromNamespaceAndPath(parts[1], parts[2]), e.getValue());
            } catch (RuntimeException invalid) {
                System.err.println("[host] ignoring data file with an invalid name: " + e.getKey());
            }
        }
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, URL> e : files.entrySet()) {
            ResourceLocation id = e.getKey();
            if (id.getPath().startsWith(path + "/") && filter.test(id)) out.put(id, new Resource(e.getValue()));
        }
        return out;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        URL url = files.get(location);
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }
}
