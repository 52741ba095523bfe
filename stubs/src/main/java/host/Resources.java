// Stand-in launcher part (not a Minecraft class): the ResourceManager over the data/ files found on the classpath and in the world's data packs.
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.fml.loading.FMLPaths;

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
        // The world's data packs (<runDir>/world/datapacks/<pack>/data/<ns>/<path>) come on top of the mods' data.
        Path packs = FMLPaths.GAMEDIR.get().resolve("world/datapacks");
        if (!Files.isDirectory(packs)) return;
        try (Stream<Path> walk = Files.walk(packs)) {
            // Every pack folder here is read, whether or not the world enables it, and zipped
            // packs are skipped because their path is too short. Minecraft, by contrast, loads
            // only the packs the world's data configuration enables, and it reads zip packs too.
            for (Path f : walk.filter(Files::isRegularFile).sorted().toList()) {
                String[] parts = packs.relativize(f).toString().replace('\\', '/').split("/", 4);
                if (parts.length < 4 || !parts[1].equals("data")) continue;
                files.put(ResourceLocation.fromNamespaceAndPath(parts[2], parts[3]), f.toUri().toURL());
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read the data packs in " + packs, e);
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
