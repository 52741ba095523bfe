// Stand-in for NeoForge's RegisterKeyMappingsEvent: collects the mod's key mappings (readable afterwards).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    public void register(KeyMapping key) {
        REGISTERED.add(key);
    }

    /** Host side: every key mapping registered so far. */
    public static List<KeyMapping> registered() {
        return Collections.unmodifiableList(REGISTERED);
    }
}
