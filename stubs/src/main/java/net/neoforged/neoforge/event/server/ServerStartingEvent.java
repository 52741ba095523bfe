// Stand-in for NeoForge's ServerStartingEvent: the server is about to start ticking.
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerStartingEvent extends Event {
}
