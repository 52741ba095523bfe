// Stand-in for Minecraft's BlockRenderDispatcher (net.minecraft.client.renderer.block): block models by state.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final ModelManager models;
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public BlockRenderDispatcher(ModelManager models) {
        this.models = models;
    }

    /**
     * Unlike Minecraft, which reads a per-state map built at model reload, this builds the model
     * location and queries ModelManager on every call.
     */
    public BakedModel getBlockModel(BlockState state) {
        return models.getModel(BlockModelShaper.stateToModelLocation(state));
    }

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }
}
