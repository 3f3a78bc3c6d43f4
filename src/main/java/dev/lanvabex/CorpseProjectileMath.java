/*
 * Finds the first contact between a moving point and a capsule, as the fraction of the step from
 * previous to current at which it touches. It returns 0 when the point starts inside, and positive
 * infinity for no contact or invalid input. The capsule is tested as two end spheres plus the
 * cylinder between them, keeping the smallest fraction in range.
 */
package dev.lanvabex;

import net.minecraft.world.phys.Vec3;

/** Earliest fraction along a projectile segment at which it touches a capsule. */
public final class CorpseProjectileMath {
    private CorpseProjectileMath() {}

    public static double capsule(Vec3 previous, Vec3 current, Vec3 first, Vec3 second, double radius) {
        if (!finite(previous) || !finite(current) || !finite(first) || !finite(second)
                || !Double.isFinite(radius) || radius < 0.0) {
            return Double.POSITIVE_INFINITY;
        }
        Vec3 move = current.m_82546_(previous);
        Vec3 axis = second.m_82546_(first);
        Vec3 start = previous.m_82546_(first);
        double axisLength = axis.m_82556_();
        double moveLength = move.m_82556_();
        double axisProjection = axisLength > 1.0e-12
                ? Math.max(0.0, Math.min(1.0, start.m_82526_(axis) / axisLength))
                : 0.0;
        Vec3 nearestAxis = first.m_82549_(axis.m_82490_(axisProjection));
        // Starting inside the capsule counts as immediate contact, even for a zero-length step.
        if (previous.m_82557_(nearestAxis) <= radius * radius) return 0.0;
        if (moveLength < 1.0e-16) return Double.POSITIVE_INFINITY;

        double best = Math.min(sphere(previous, move, first, radius), sphere(previous, move, second, radius));
        if (axisLength <= 1.0e-12) return best;
        double axisMove = axis.m_82526_(move);
        double axisStart = axis.m_82526_(start);
        // Solves a half-b quadratic for the infinite cylinder, using the components perpendicular
        // to the axis. a is near zero when moving parallel to the axis, a case the end spheres
        // cover.
        double a = axisLength * moveLength - axisMove * axisMove;
        double c = axisLength * (start.m_82556_() - radius * radius) - axisStart * axisStart;
        double b = axisLength * start.m_82526_(move) - axisStart * axisMove;
        double discriminant = b * b - a * c;
        if (a > axisLength * moveLength * 1.0e-12 && discriminant >= 0.0) {
            double s = (-b - Math.sqrt(discriminant)) / a;
            // axisPosition equals axis·(point − first), so comparing it with the squared axis
            // length keeps the hit between the end caps.
            double axisPosition = axisStart + s * axisMove;
            if (s >= 0.0 && s <= 1.0 && axisPosition >= 0.0 && axisPosition <= axisLength) best = Math.min(best, s);
        }
        return best;
    }

    private static double sphere(Vec3 start, Vec3 move, Vec3 center, double radius) {
        Vec3 delta = start.m_82546_(center);
        double a = move.m_82556_();
        double b = delta.m_82526_(move);
        double c = delta.m_82556_() - radius * radius;
        double discriminant = b * b - a * c;
        if (discriminant < 0.0) return Double.POSITIVE_INFINITY;
        // Example: start (0,0,-2), move (0,0,4), centre at the origin and radius 1 give a 16, b -8
        // and c 3, so the fraction is 0.25, at the point (0,0,-1).
        double fraction = (-b - Math.sqrt(discriminant)) / a;
        return fraction >= 0.0 && fraction <= 1.0 ? fraction : Double.POSITIVE_INFINITY;
    }

    public static boolean finite(Vec3 v) {
        return v != null && Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_);
    }
}
