// Stand-in for Minecraft's FaceBakery (net.minecraft.client.renderer.block.model): bakes a box face into a quad (positions and UVs, unrotated).
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.core.Direction;
import org.joml.Vector3f;

public class FaceBakery {
    /** Ints per vertex in the block format: x, y, z, colour, u, v, light, normal. */
    private static final int STRIDE = 8;

    /**
     * The model state and element rotation are ignored, so quads come out unrotated; Minecraft's
     * FaceBakery transforms positions and facing by both.
     */
    public BakedQuad bakeQuad(Vector3f from, Vector3f to, BlockElementFace face, TextureAtlasSprite sprite,
            Direction direction, ModelState state, BlockElementRotation rotation, boolean shade) {
        float x0 = from.x() / 16f, y0 = from.y() / 16f, z0 = from.z() / 16f;
        float x1 = to.x() / 16f, y1 = to.y() / 16f, z1 = to.z() / 16f;
        float[][] corners = switch (direction) {
            case DOWN -> new float[][] {{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
            case UP -> new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
            case NORTH -> new float[][] {{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
            case SOUTH -> new float[][] {{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
            case WEST -> new float[][] {{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
            case EAST -> new float[][] {{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
        };
        float[] uv = face.uv().uvs;
        float[][] uvs = {{uv[0], uv[1]}, {uv[0], uv[3]}, {uv[2], uv[3]}, {uv[2], uv[1]}};
        int[] data = new int[4 * STRIDE];
        for (int i = 0; i < 4; i++) {
            data[i * STRIDE] = Float.floatToRawIntBits(corners[i][0]);
            data[i * STRIDE + 1] = Float.floatToRawIntBits(corners[i][1]);
            data[i * STRIDE + 2] = Float.floatToRawIntBits(corners[i][2]);
            data[i * STRIDE + 3] = -1;
            // A null sprite gives raw fractions here, where Minecraft's would fail.
            data[i * STRIDE + 4] = Float.floatToRawIntBits(sprite == null ? uvs[i][0] / 16f : sprite.getU(uvs[i][0] / 16f));
            data[i * STRIDE + 5] = Float.floatToRawIntBits(sprite == null ? uvs[i][1] / 16f : sprite.getV(uvs[i][1] / 16f));
        }
        return new BakedQuad(data, face.tintIndex(), direction, sprite, shade);
    }
}
