/*
 * Draws the item held by a placed-part block entity as a static item model centered in its block,
 * turned in whole quarter turns about the vertical axis so it follows the block's FACING property;
 * nothing is drawn while the stored stack is empty.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.block.PlacedPartBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws a placed part's item at the block's center, turned to follow the block's facing.
 */
public class PlacedPartRenderer implements BlockEntityRenderer<PlacedPartBlock.Entity> {
    private final ItemRenderer items;

    public PlacedPartRenderer(BlockEntityRendererProvider.Context context) {
        items = context.getItemRenderer();
    }

    @Override
    public void render(PlacedPartBlock.Entity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        ItemStack part = be.getPart();
        if (part.isEmpty()) return;
        Direction facing = be.getBlockState().getValue(PlacedPartBlock.FACING);
        // Maps the horizontal facing to quarter turns; with the standard 2D values (south 0, west
        // 1, north 2, east 3), north gives 0 turns, east 1 (−90°) and south 2 (−180°).
        int quarterTurns = (facing.get2DDataValue() + 2) % 4;
        // Push and pop keep the translate and rotation from leaking into later block entities
        // drawn with the same pose stack.
        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-90f * quarterTurns));
        // The seed comes from the packed block position, so a given block gets the same seed every
        // frame.
        items.renderStatic(part, ItemDisplayContext.NONE, light, overlay, pose, buffers, be.getLevel(),
                (int) be.getBlockPos().asLong());
        pose.popPose();
    }
}
