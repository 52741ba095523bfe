// Stand-in for NeoForge's RegisterDataMapTypesEvent: mods register their data map types (mod bus).
package net.neoforged.neoforge.registries.datamaps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterDataMapTypesEvent extends Event implements IModBusEvent {
    private static final List<DataMapType<?, ?>> TYPES = new ArrayList<>();

    public <T, R> void register(DataMapType<R, T> type) {
        for (DataMapType<?, ?> t : TYPES) {
            if (t.id().equals(type.id()) && t.registryKey().equals(type.registryKey())) {
                throw new IllegalArgumentException("Tried to register data map type " + type.id() + " twice");
            }
        }
        TYPES.add(type);
    }

    /** Host side: every registered type (the launcher registers NeoForge's own ones too). */
    public static List<DataMapType<?, ?>> registered() { return Collections.unmodifiableList(TYPES); }
}
