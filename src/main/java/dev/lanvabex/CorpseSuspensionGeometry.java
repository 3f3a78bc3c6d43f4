package dev.lanvabex;

import net.minecraft.world.phys.Vec3;

/** Pure rear-exit geometry for hanging trophies. Mutates neither input vector. */
public final class CorpseSuspensionGeometry {
    private CorpseSuspensionGeometry() {}

    /**
     * Distance from the collar to the rear hanger, scaled from the head joint length
     * and clamped to a display-sized range.
     */
    public static double rearClearance(double headJointLength) {
        // A length of 0.25 gives 0.5625; any length above about 0.667 caps at 1.5, and zero or
        // negative lengths floor at 0.05.
        return Math.max(0.05, Math.min(1.5, headJointLength * 2.25));
    }

    /** Head basis is (right, front, up) with front = cross(right, up); the exit lies behind the collar. */
    public static Vec3 rearExit(Vec3 collar, Vec3 neck, Vec3 head, Vec3 right) {
        Vec3 up = neck.m_82546_(collar).m_82541_();
        Vec3 front = right.m_82537_(up).m_82541_();
        // Steps from the collar against the front axis, so the exit sits behind the head at the
        // clamped clearance.
        return collar.m_82546_(front.m_82490_(rearClearance(head.m_82554_(neck))));
    }

    /**
     * Snaps an exit that lies below the suspension point and nearly vertically under it
     * onto the suspension point's column; the height is kept.
     */
    public static Vec3 stableExit(Vec3 rearExit, Vec3 suspensionPoint, double clearance) {
        double dx = rearExit.f_82479_ - suspensionPoint.f_82479_;
        double dz = rearExit.f_82481_ - suspensionPoint.f_82481_;
        // The tolerance is a tenth of the clearance held to [0.005, 0.04]: clearance 0.1 gives
        // 0.01, and clearance 0.5 gives 0.04.
        double nearVertical = Math.min(0.04, Math.max(0.005, clearance * 0.10));
        // An exit level with or above the suspension point is never snapped.
        if (rearExit.f_82480_ < suspensionPoint.f_82480_ && dx * dx + dz * dz <= nearVertical * nearVertical) {
            return new Vec3(suspensionPoint.f_82479_, rearExit.f_82480_, suspensionPoint.f_82481_);
        }
        return rearExit;
    }
}
