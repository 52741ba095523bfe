// Stand-in for NeoForge's InputEvent: an attack/use/pick key about to act (cancellable).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        /** The headless client draws no arm swing. */
        public void setSwingHand(boolean swingHand) {
        }
    }
}
