/*
 * Keeps two point masses within a length range by moving them along the line that joins them. The
 * three-argument constructor uses their current separation as both bounds, which makes a rigid
 * link. Each solve call makes one correction, and repeated calls tighten the result. The
 * correction is split by inverse mass, so a point with zero inverse mass does not move.
 */
package dev.lanvabex.client.physics;

/** A distance constraint with a length range and weighted positional projection. */
public final class DistanceConstraint {
    private final PointMass first;
    private final PointMass second;
    private final float minimumLength;
    private final float maximumLength;
    private final float stiffness;

    public DistanceConstraint(PointMass first, PointMass second, float stiffness) {
        this(
                first,
                second,
                distance(first, second),
                distance(first, second),
                stiffness);
    }

    public DistanceConstraint(
            PointMass first,
            PointMass second,
            float minimumLength,
            float maximumLength,
            float stiffness) {
        this.first = first;
        this.second = second;
        // Reversed bounds are swapped and negatives are raised to zero, so min 5 and max 2 become
        // 2 and 5, while -3 and -1 both become 0.
        this.minimumLength = Math.max(0f, Math.min(minimumLength, maximumLength));
        this.maximumLength = Math.max(
                this.minimumLength,
                Math.max(minimumLength, maximumLength));
        // Stiffness 0 makes solve do nothing, and 1 removes the whole error in one call.
        this.stiffness = Math.max(0f, Math.min(1f, stiffness));
    }

    public void solve() {
        float dx = second.x - first.x;
        float dy = second.y - first.y;
        float dz = second.z - first.z;
        float lengthSquared = dx * dx + dy * dy + dz * dz;
        // Coincident points give no direction to push along and would divide by zero below.
        if (lengthSquared < 1.0e-10f) {
            return;
        }

        float length = (float) Math.sqrt(lengthSquared);
        // Corrections only act when the length leaves the allowed range.
        float target;
        if (length < minimumLength) {
            target = minimumLength;
        } else if (length > maximumLength) {
            target = maximumLength;
        } else {
            return;
        }
        float totalInverseMass = first.inverseMass + second.inverseMass;
        // Both points are immovable, so there is no mass to share the correction.
        if (totalInverseMass <= 1.0e-8f) {
            return;
        }

        // With length 4, target 2 and stiffness 1, error is 0.5. With equal masses each point
        // moves a quarter of the offset, 1 unit, toward the other, which leaves length 2.
        float error = (length - target) / length * stiffness;
        float firstRatio = first.inverseMass / totalInverseMass;
        float secondRatio = second.inverseMass / totalInverseMass;
        first.x += dx * error * firstRatio;
        first.y += dy * error * firstRatio;
        first.z += dz * error * firstRatio;
        second.x -= dx * error * secondRatio;
        second.y -= dy * error * secondRatio;
        second.z -= dz * error * secondRatio;
    }

    private static float distance(PointMass first, PointMass second) {
        float dx = second.x - first.x;
        float dy = second.y - first.y;
        float dz = second.z - first.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
