// Stand-in for Minecraft's Packet (net.minecraft.network.protocol): a message for a listener of type T (nothing is sent here).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
