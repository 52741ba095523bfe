// Stand-in for Minecraft's BlockElementFace (net.minecraft.client.renderer.block.model): a model element face (cull side, tint, texture, uv).
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

public record BlockElementFace(Direction cullForDirection, int tintIndex, String texture, BlockFaceUV uv) {
}
