/*
 * Adds an extra arm pose whose transformer hands model, entity and arm to AtmAnimation.poseArms.
 */
package com.ralberen.laptopmod.client;

import net.minecraft.client.model.HumanoidModel;
import net.neoforged.fml.common.asm.enumextension.EnumProxy;
import net.neoforged.neoforge.client.IArmPoseTransformer;

/** ATM 取卡的手臂姿态（枚举扩展），由 {@link AtmAnimation#poseArms} 摆臂。 */
public final class AtmArmPose {

    /**
     * The true value goes to the enum's boolean constructor argument.
     */
    public static final EnumProxy<HumanoidModel.ArmPose> ATM = new EnumProxy<>(HumanoidModel.ArmPose.class,
            true, (IArmPoseTransformer) (model, entity, arm) -> AtmAnimation.poseArms(model, entity, arm));

    private AtmArmPose() {}
}
