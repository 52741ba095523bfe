/*
 * Runs after every server tick because the annotation subscribes it to ServerTickEvent.Post. The
 * market advances first and lending second, and each is passed the running server.
 */
package com.ralberen.laptopmod.exchange;

import com.ralberen.laptopmod.bank.Lending;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Ticks the market and lending after every server tick. */
@EventBusSubscriber(modid = "laptopmod")
public final class ExchangeEvents {

    private ExchangeEvents() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        Market.tick(event.getServer());
        Lending.tick(event.getServer());
    }
}
