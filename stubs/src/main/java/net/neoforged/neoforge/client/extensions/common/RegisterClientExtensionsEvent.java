// Stand-in for NeoForge's RegisterClientExtensionsEvent: collects client extensions per item (the headless client asks for none; a second registration for one item fails).
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private static final Set<Item> ITEMS = new HashSet<>();

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) {
            if (!ITEMS.add(item)) throw new IllegalStateException("Duplicate client extensions for item " + item);
        }
    }
}
