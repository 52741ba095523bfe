// Stand-in for NeoForge's RenderGuiEvent: before/after the HUD is drawn (Pre is cancellable).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderGuiEvent extends Event {
    public static class Pre extends RenderGuiEvent implements ICancellableEvent {
    }

    public static class Post extends RenderGuiEvent {
    }
}
