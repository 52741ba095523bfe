// Stand-in for Minecraft's SoundSource (net.minecraft.sounds): the volume category of a played sound.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS, NEUTRAL, PLAYERS
}
