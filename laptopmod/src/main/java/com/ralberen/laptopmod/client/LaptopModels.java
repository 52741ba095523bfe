package com.ralberen.laptopmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;

/**
 * Shared rendering of the laptop, used by both the world BlockEntityRenderer and the item renderer.
 *
 * <p>The laptop is two mesh parts: a static base and a pivoting lid. {@code lid} (0 closed → 1 open)
 * drives the hinge.
 */
public final class LaptopModels {
  /**
   * Both locations are registered in ClientSetup.registerModels, and getModel can only resolve
   * models registered that way.
   */
  public static final ModelResourceLocation BASE = model("block/device_laptop_base");
  public static final ModelResourceLocation LID = model("block/device_laptop_screen");

  private static ModelResourceLocation model(String path) {
    return ModelResourceLocation.standalone(
        ResourceLocation.fromNamespaceAndPath("laptopmod", path));
  }

  /** Opening angle (degrees, negative raises the screen) and lean applied during the open. */
  private static final float OPEN_ANGLE = -90.0F;

  private static final float LEAN_ANGLE = -22.5F;

  private LaptopModels() {}

  /**
   * Draws the pivoting lid at {@code lid} ∈ [0,1]: a lean about one pivot, then the opening rotation
   * about the hinge, both scaled by {@code lid}.
   */
  public static void renderLid(
      PoseStack pose, MultiBufferSource buffers, int light, int overlay, float lid) {
    BakedModel screen =
        Minecraft.getInstance().getModelManager().getModel(LID);
    // The push and pop keep the hinge transforms from leaking into whatever the caller draws next.
    pose.pushPose();
    // Offsets are in block units: back is 3.5/16, leanY is 0.5/16 and y is 1.5/16.
    final float back = 0.21875F;
    final float leanY = 0.03125F;
    final float y = 0.09375F;
    // Lean about the lower pivot.
    pose.translate(0.0, leanY, back);
    pose.mulPose(Axis.XP.rotationDegrees(LEAN_ANGLE * lid));
    pose.translate(0.0, -leanY, -back);
    // Rotate about the hinge to the OPEN_ANGLE opening pose.
    pose.translate(0.0, y, 0.25);
    // At lid = 1 the lid leans -22.5° and opens -90°. At lid = 0.5 these become -11.25° and -45°.
    pose.mulPose(Axis.XP.rotationDegrees(OPEN_ANGLE * lid));
    pose.translate(0.0, -y, -0.25);
    // PoseStack applies the last transform to vertices first, so this seat offset moves the mesh
    // before the hinge and lean rotations act on it.
    pose.translate(0.0, y, back);
    draw(pose, buffers, screen, light, overlay);
    pose.popPose();
  }

  public static void renderBase(
      PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
    BakedModel base =
        Minecraft.getInstance().getModelManager().getModel(BASE);
    draw(pose, buffers, base, light, overlay);
  }

  private static void draw(
      PoseStack pose, MultiBufferSource buffers, BakedModel model, int light, int overlay) {
    // A null state with a white 1/1/1 tint draws the baked quads with their own texture colours in
    // the cutout layer.
    Minecraft.getInstance()
        .getBlockRenderer()
        .getModelRenderer()
        .renderModel(
            pose.last(), buffers.getBuffer(RenderType.cutout()), null, model, 1F, 1F, 1F, light, overlay);
  }
}
