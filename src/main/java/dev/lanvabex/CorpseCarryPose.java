/*
 * Computes where a carried corpse is held: a point ahead of the carrier, shifted sideways by
 * LEFT_OFFSET. It works either from body yaw in world space or, in first person, from the camera's
 * eye position and axes.
 */
package dev.lanvabex;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class CorpseCarryPose {
    /** Sideways offset of the carried corpse towards the carrier's left. */
    public static final double LEFT_OFFSET = 0.12;
    public static final float FIRST_PERSON_LEFT_TRANSLATION = -(float) LEFT_OFFSET;
    public static final float VANILLA_ARM_LEFT_YAW = -0.17f;
    public static final double FIRST_PERSON_DOWN_OFFSET = 0.4;

    private CorpseCarryPose() {}

    public static double forwardDistance(float width) {
        // Wider corpses sit farther out: width 0.6 gives 0.72, widths from 1.46 up are capped at
        // 1.15, and widths below 0.46 are floored at 0.65.
        return Mth.m_14008_(0.42 + width * 0.5, 0.65, 1.15);
    }

    public static Vec3 bodyYawTarget(double x, double y, double z, float bodyYaw, float width, float height) {
        // Converts degrees to radians. Forward is (-sin, cos) and the sideways axis is (cos, sin),
        // and the point is raised to two thirds of the corpse height.
        double yaw = bodyYaw * 0.017453292F;
        double fx = -Mth.m_14031_((float) yaw);
        double fz = Mth.m_14089_((float) yaw);
        double rx = Mth.m_14089_((float) yaw);
        double rz = Mth.m_14031_((float) yaw);
        double forward = forwardDistance(width);
        return new Vec3(x + fx * forward + rx * LEFT_OFFSET, y + height * 0.67, z + fz * forward + rz * LEFT_OFFSET);
    }

    public static Vec3 cameraTarget(Vec3 eyePosition, Vec3 viewVector, Vec3 upVector, float width) {
        Vec3 right = upVector.m_82537_(viewVector);
        if (right.m_82556_() > 1.0e-8) right = right.m_82541_();
        return eyePosition.m_82549_(viewVector.m_82490_(forwardDistance(width)))
                .m_82549_(right.m_82490_(LEFT_OFFSET))
                .m_82546_(upVector.m_82490_(FIRST_PERSON_DOWN_OFFSET));
    }
}
