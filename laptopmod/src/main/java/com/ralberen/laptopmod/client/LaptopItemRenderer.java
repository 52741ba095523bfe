/*
 * Draws every registered laptop item through one shared, lazily created renderer that paints
 * LaptopModels' base and then its lid. The lid follows LaptopAnimation's eased openness only in
 * first- or third-person hand contexts; every other context, such as inventory slots, draws it
 * closed.
 */
package com.ralberen.laptopmod.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Renders the laptop item's 3D base plus a lid that opens while held. */
public class LaptopItemRenderer extends BlockEntityWithoutLevelRenderer {
  private static LaptopItemRenderer instance;

  /** The shared item renderer, created on first use. */
  public static LaptopItemRenderer get() {
    // Creation waits for first use because the constructor reads the game's block entity
    // dispatcher and entity models.
    if (instance == null) {
      Minecraft mc = Minecraft.getInstance();
      instance = new LaptopItemRenderer(mc);
    }
    return instance;
  }

  private LaptopItemRenderer(Minecraft mc) {
    super(mc.getBlockEntityRenderDispatcher(), mc.getEntityModels());
  }

  @Override
  public void renderByItem(
      ItemStack stack,
      ItemDisplayContext type,
      PoseStack pose,
      MultiBufferSource buffers,
      int light,
      int overlay) {
    // Only the four hand contexts count as held.
    boolean held =
        type == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
            || type == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
            || type == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
            || type == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
    LaptopModels.renderBase(pose, buffers, light, overlay);
    LaptopModels.renderLid(
        pose, buffers, light, overlay, held ? LaptopAnimation.progress() : 0.0F);
  }
}
