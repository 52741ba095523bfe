// Stand-in for Minecraft's SoundManager (net.minecraft.client.sounds): the headless client plays no sound.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    /** Nothing is audible headless. */
    public void play(SoundInstance sound) {
    }

}
