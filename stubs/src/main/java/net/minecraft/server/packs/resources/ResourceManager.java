// Stand-in for Minecraft's ResourceManager: finds the data files (data/<namespace>/<path>) of the loaded packs.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** Files under {@code path} (e.g. "part_specs"), keyed namespace:path/rest, filtered by the predicate. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    Optional<Resource> getResource(ResourceLocation location);
}
