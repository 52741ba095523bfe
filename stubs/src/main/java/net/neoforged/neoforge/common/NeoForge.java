// Stand-in for NeoForge's NeoForge class: holds the game event bus (EVENT_BUS), which refuses mod-bus events.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder()
            .classChecker(type -> {
                if (IModBusEvent.class.isAssignableFrom(type)) {
                    throw new IllegalArgumentException("This bus does not accept mod-bus events (" + type.getName()
                            + "); subscribe with bus = EventBusSubscriber.Bus.MOD or on the mod's bus");
                }
            })
            .build();

    private NeoForge() {}
}
