package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.block.LaptopBlock;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;

/**
 * World renderer for a placed laptop: draws the pivoting lid from {@link LaptopModels}, spun to face
 * the block's FACING direction.
 */
public class LaptopRenderer implements BlockEntityRenderer<LaptopBlockEntity> {
  public LaptopRenderer(BlockEntityRendererProvider.Context ctx) {}

  @Override
  public void render(
      LaptopBlockEntity be,
      float partialTick,
      PoseStack pose,
      MultiBufferSource buffers,
      int light,
      int overlay) {
    Direction facing = be.getBlockState().getValue(LaptopBlock.FACING);
    // Spin about the block center to the placed FACING direction.
    int turns = (facing.get2DDataValue() + 2) % 4;
    pose.pushPose();
    // The Y rotation is centred on the block's horizontal middle so the lid stays inside its own
    // block.
    pose.translate(0.5, 0.0, 0.5);
    pose.mulPose(Axis.YP.rotationDegrees(-90.0F * turns));
    pose.translate(-0.5, 0.0, -0.5);
    // The lid angle comes from the block entity, interpolated by partialTick.
    LaptopModels.renderLid(pose, buffers, light, overlay, be.lid(partialTick));
    pose.popPose();
  }
}
