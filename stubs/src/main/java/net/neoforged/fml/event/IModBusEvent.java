// Stand-in for FML's IModBusEvent: marks events that are posted on a mod's bus; the game bus refuses them.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
