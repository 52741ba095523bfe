// Stand-in for Minecraft's SoundEvent (net.minecraft.sounds): a named sound (nothing is played by the stand-in).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location); }

    @Override
    public String toString() { return "SoundEvent{" + location + "}"; }
}
