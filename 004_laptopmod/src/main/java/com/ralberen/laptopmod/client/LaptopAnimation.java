package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.menu.LaptopMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Eases the held laptop's lid open/shut. While a laptop screen is shown for a held laptop the lid
 * rises; otherwise it eases back down. The held-item renderer reads {@link #progress()}.
 */
@EventBusSubscriber(modid = "laptopmod", value = Dist.CLIENT)
public final class LaptopAnimation {
  /** Per-tick step toward the target. */
  private static final float SPEED = 0.12F;

  private static float previous;
  private static float current;

  @SubscribeEvent
  public static void onClientTick(ClientTickEvent.Post event) {
    Minecraft mc = Minecraft.getInstance();
    // A laptop screen opened for a placed block leaves the target at closed.
    boolean open = mc.screen instanceof LaptopScreen ls && ((LaptopMenu) ls.getMenu()).isHeld();
    // Keeping last tick's value lets progress() blend between ticks using the partial tick.
    previous = current;
    // At 0.12 per tick a full open takes 9 ticks: eight steps reach 0.96 and the ninth clamps to
    // 1.
    current = open ? Math.min(1.0F, current + SPEED) : Math.max(0.0F, current - SPEED);
  }

  /** Interpolated lid openness in [0, 1], smoothstep-eased. */
  public static float progress() {
    float p = Mth.lerp(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false), previous, current);
    // Smoothstep keeps 0 and 1 fixed and eases the ends, for example 0.25 becomes 0.15625 and 0.5
    // stays 0.5.
    return p * p * (3.0F - 2.0F * p);
  }

  private LaptopAnimation() {}
}
