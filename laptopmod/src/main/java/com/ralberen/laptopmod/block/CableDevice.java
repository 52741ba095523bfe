package com.ralberen.laptopmod.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A non-cable block that cables connect to.
 */
public interface CableDevice {
    /**
     * Whether a cable on {@code side} of this device, in blockstate {@code state}, plugs into it.
     */
    default boolean acceptsCable(BlockState state, Direction side) {
        // By default a device accepts cables on every side; override to restrict this.
        return true;
    }
}
