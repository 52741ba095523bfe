// Stand-in for Minecraft's ModelManager (net.minecraft.client.resources.model): the baked models by id (placeholders headless).
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    private final BakedModel missing = new Placeholder();
    private final Set<ModelResourceLocation> additional = new LinkedHashSet<>();
    private final Map<ModelResourceLocation, BakedModel> baked = new HashMap<>();

    public BakedModel getModel(ModelResourceLocation id) {
        return baked.getOrDefault(id, missing);
    }

    public BakedModel getMissingModel() {
        return missing;
    }

    /** Host side: a standalone model asked for through ModelEvent.RegisterAdditional. */
    public void registerAdditional(ModelResourceLocation id) {
        additional.add(id);
    }

    /** Host side: "bakes" a placeholder for every block state and every additional model; returns the live map. */
    public Map<ModelResourceLocation, BakedModel> bake() {
        baked.clear();
        for (Block block : BuiltInRegistries.BLOCK)
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                ModelResourceLocation id = BlockModelShaper.stateToModelLocation(state);
                baked.put(id, new Placeholder());
            }
        for (ModelResourceLocation id : additional) baked.put(id, new Placeholder());
        return baked;
    }

    /** A model with no quads: the headless host draws no geometry. */
    static final class Placeholder implements BakedModel {
        private final TextureAtlasSprite particle = new TextureAtlasSprite();

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand) {
            return List.of();
        }

        @Override
        public TextureAtlasSprite getParticleIcon() {
            return particle;
        }
    }
}
