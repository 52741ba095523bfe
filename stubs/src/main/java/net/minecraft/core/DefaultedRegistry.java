// Stand-in for Minecraft's DefaultedRegistry (net.minecraft.core): a registry answering a default entry for unknown ids.
package net.minecraft.core;


public interface DefaultedRegistry<T> extends Registry<T> {
}
