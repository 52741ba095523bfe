// Stand-in for Minecraft's BlockModelShaper (net.minecraft.client.renderer.block): the model id of a block state.
package net.minecraft.client.renderer.block;

import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockModelShaper {
    /**
     * Unlike Minecraft, where BlockRenderDispatcher builds an instance holding a per-state model
     * cache, this stub has no instances and only the static lookup.
     */
    private BlockModelShaper() {
    }

    /** block id + "prop=value,..." sorted by property name. */
    public static ModelResourceLocation stateToModelLocation(BlockState state) {
        String variant = state.getValues().entrySet().stream()
                .sorted(Map.Entry.comparingByKey((a, b) -> a.getName().compareTo(b.getName())))
                .map(e -> e.getKey().getName() + "=" + value(e.getKey(), e.getValue()))
                .collect(Collectors.joining(","));
        return new ModelResourceLocation(BuiltInRegistries.BLOCK.getKey(state.getBlock()), variant);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String value(Property property, Comparable value) {
        return property.getName(value);
    }
}
