/*
 * Read-only view of a camera that the laptop viewer needs: position, removal state, name, power,
 * yaw, tilt, pan and eye point, with the tier defaulting to the lowest and turning allowed by
 * default.
 */
package com.ralberen.laptopmod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * 笔记本取景所需的摄像头视图：位置、名称、供电、朝向与镜头坐标。
 */
public interface CameraView {
    BlockPos getBlockPos();

    boolean isRemoved();

    Component displayName();

    boolean powered();

    float yaw();

    float tilt();

    float pan();

    Vec3 eye();

    /** 画质档位（CameraBlock.TIER_ID 的下标）；没有档位的视图用最低档。 */
    default int tier() {
        return 0;
    }

    /** 是否允许转动镜头。 */
    default boolean turnable() {
        return true;
    }
}
