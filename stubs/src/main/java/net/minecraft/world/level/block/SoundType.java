// Stand-in for Minecraft's SoundType (net.minecraft.world.level.block): a block's break/step/place/hit/fall sounds.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Unlike vanilla, only break and place events are kept (no step, hit or fall sound), and the
 * constructor is private, so no custom SoundType can be made.
 */
public class SoundType {
    public static final SoundType WOOD = named("wood", 1.0F, 1.0F);
    public static final SoundType GRAVEL = named("gravel", 1.0F, 1.0F);
    public static final SoundType GRASS = named("grass", 1.0F, 1.0F);
    public static final SoundType STONE = named("stone", 1.0F, 1.0F);
    public static final SoundType METAL = named("metal", 1.0F, 1.5F);
    public static final SoundType GLASS = named("glass", 1.0F, 1.0F);
    public static final SoundType WOOL = named("wool", 1.0F, 1.0F);
    public static final SoundType SNOW = named("snow", 1.0F, 1.0F);
    public static final SoundType POWDER_SNOW = named("powder_snow", 1.0F, 1.0F);
    public static final SoundType LANTERN = named("lantern", 1.0F, 1.0F);
    public static final SoundType NETHERITE_BLOCK = named("netherite_block", 1.0F, 1.0F);

    public final float volume;
    public final float pitch;
    private final SoundEvent breakSound, placeSound;

    private SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent placeSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.placeSound = placeSound;
    }

    private static SoundType named(String name, float volume, float pitch) {
        String p = "block." + name + ".";
        return new SoundType(volume, pitch, event(p + "break"), event(p + "place"));
    }

    private static SoundEvent event(String path) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(path));
    }

    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public SoundEvent getBreakSound() { return breakSound; }
    public SoundEvent getPlaceSound() { return placeSound; }
}
