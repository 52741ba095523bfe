// Stand-in for Minecraft's ModelBlockRenderer (net.minecraft.client.renderer.block): emits a model's quads to a consumer.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBlockRenderer {
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
            float red, float green, float blue, int light, int overlay) {
        // Seeded once; Minecraft reseeds to 42 before each side.
        RandomSource rand = RandomSource.create(42L);
        // All quads take the colour unclamped; Minecraft colours only tinted ones, clamped to
        // 0..1.
        for (Direction side : Direction.values())
            for (BakedQuad q : model.getQuads(state, side, rand))
                consumer.putBulkData(pose, q, red, green, blue, 1.0F, light, overlay);
        for (BakedQuad q : model.getQuads(state, null, rand))
            consumer.putBulkData(pose, q, red, green, blue, 1.0F, light, overlay);
    }
}
