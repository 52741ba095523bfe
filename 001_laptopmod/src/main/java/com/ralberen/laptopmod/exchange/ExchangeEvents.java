package com.ralberen.laptopmod.exchange;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Drives the exchange from the game clock, once per server tick.
 */
@EventBusSubscriber(modid = "laptopmod")
public final class ExchangeEvents {
    private ExchangeEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Post phase, so the market steps after the rest of the tick's server work.
        Market.tick(event.getServer());
    }
}
