// Stand-in for Minecraft's SoundEvent (net.minecraft.sounds): a named sound (nothing is played by the stand-in).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    private final Float fixedRange;

    private SoundEvent(ResourceLocation location, Float fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, null); }

    public static SoundEvent createFixedRangeEvent(ResourceLocation location, float range) {
        return new SoundEvent(location, range);
    }

    public ResourceLocation getLocation() { return location; }

    /** Hearing range at a volume: the fixed range, or 16 blocks per unit of volume. */
    public float getRange(float volume) { return fixedRange != null ? fixedRange : volume > 1f ? 16f * volume : 16f; }

    @Override
    public String toString() { return "SoundEvent{" + location + "}"; }
}
