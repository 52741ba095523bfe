// Stand-in for Minecraft's SoundInstance (net.minecraft.client.resources.sounds): a sound to play.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
