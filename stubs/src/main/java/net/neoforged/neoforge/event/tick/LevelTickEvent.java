// Stand-in for NeoForge's LevelTickEvent: posted before (Pre) and after (Post) each level's tick.
package net.neoforged.neoforge.event.tick;

import net.neoforged.bus.api.Event;

public abstract class LevelTickEvent extends Event {
    public static class Pre extends LevelTickEvent {
    }

    public static class Post extends LevelTickEvent {
    }
}
