// Stand-in for Minecraft's HumanoidModel (net.minecraft.client.model): the humanoid bones and arm poses.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.IArmPoseTransformer;

public class HumanoidModel<T extends LivingEntity> {
    public final ModelPart rightArm = new ModelPart();
    public final ModelPart leftArm = new ModelPart();

    /**
     * Arm poses; mods add more through NeoForge's enum extension, which calls the (boolean, transformer)
     * constructor by reflection. The headless client poses no arms, so neither argument is kept.
     */
    public enum ArmPose {
        EMPTY, ITEM, BLOCK, BOW_AND_ARROW, THROW_SPEAR, CROSSBOW_CHARGE, CROSSBOW_HOLD, SPYGLASS, TOOT_HORN, BRUSH;

        ArmPose() {
        }

        ArmPose(boolean twoHanded, IArmPoseTransformer transformer) {
        }
    }
}
