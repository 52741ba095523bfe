// Stand-in for Minecraft's SimpleSoundInstance (net.minecraft.client.resources.sounds): a one-shot sound at a place or in the UI.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** Nothing is audible headless (SoundManager.play does nothing), so no part of the sound is kept. */
public class SimpleSoundInstance implements SoundInstance {
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random,
            BlockPos pos) {
    }

    private SimpleSoundInstance() {
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return forUI(sound, pitch, 0.25F);
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance();
    }
}
