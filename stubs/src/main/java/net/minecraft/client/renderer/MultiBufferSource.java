// Stand-in for Minecraft's MultiBufferSource (net.minecraft.client.renderer): vertex consumers per render type; nothing is drawn headless.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Hands out a fresh builder per request and discards it on end. */
    class BufferSource implements MultiBufferSource {
        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return new BufferBuilder(VertexFormat.Mode.QUADS, type.format());
        }

        public void endBatch(RenderType type) {
        }
    }
}
