package com.ralberen.laptopmod.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** The computer a monitor drives is the one the device net links it to. */
public final class MonitorLink {
    /**
     * This can return null; callers treat that as "no linked computer".
     */
    public static @Nullable LaptopBlockEntity computerNear(Level level, BlockPos pos) {
        return DeviceNet.computerFor(level, pos);
    }

    private MonitorLink() {}
}
