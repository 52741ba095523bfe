// Stand-in for Minecraft's PacketListener (net.minecraft.network): the receiving side of packets.
package net.minecraft.network;

public interface PacketListener {
}
