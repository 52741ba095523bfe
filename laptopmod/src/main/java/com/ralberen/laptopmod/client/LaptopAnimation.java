/*
 * Keeps a 0–1 value that rises while a LaptopScreen for a laptop held in hand is open and falls
 * otherwise, stepping once per client tick. progress() blends the last two tick values by the
 * partial tick and then eases the result.
 */
package com.ralberen.laptopmod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Eased 0-1 progress of the laptop being held open in hand.
 */
@EventBusSubscriber(modid = "laptopmod", value = Dist.CLIENT)
public final class LaptopAnimation {

    /**
     * At 0.12 per tick, a full open or close takes 9 ticks: 8 steps reach 0.96 and the 9th clamps
     * to 1.
     */
    private static final float SPEED = 0.12F;
    private static float previous;
    private static float current;

    private LaptopAnimation() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        boolean open = mc.screen instanceof LaptopScreen screen
                && screen.getMenu().inHand();
        // The old value is kept so progress() can interpolate between the last two ticks.
        previous = current;
        current = open ? Math.min(1F, current + SPEED) : Math.max(0F, current - SPEED);
    }

    /** Eased progress, interpolated by the partial tick. */
    public static float progress() {
        float p = Mth.lerp(Minecraft.getInstance().getTimer()
                .getGameTimeDeltaPartialTick(false), previous, current);
        // Smoothstep leaves 0.5 unchanged and maps p = 0.25 to 0.15625.
        return p * p * (3F - 2F * p); // smoothstep
    }
}
