package dev.lanvabex.server.physics;
import dev.lanvabex.CorpseRigProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;

public final class ServerCorpsePhysics {
    /**
     * Points 5, 8, 11 and 14, which lie between the limb endpoints used by the probes, are left
     * out, as are the detached head points 17 and 18. Those two are handled separately.
     */
    private static final int[] ACTIVE_BASE = {0, 1, 2, 3, 4, 6, 7, 9, 10, 12, 13, 15, 16};

    private record Probe(int first, int second, double fraction, double radius) {}
    private record SelfCapsule(int first, int second, double startFraction, double endFraction, double radius) {}
    private final Particle[] points;
    private final Probe[] probes;
    private final SelfCapsule[] selfCapsules;
    private final ClosestSegments closestSegments = new ClosestSegments();
    private final CollisionWorld collisionWorld = new CollisionWorld();
    private final boolean detachedHead;
    private final double[] lastSafeCarryBodyPose;
    private boolean detachedHeadSimulationEnabled = true;
    private boolean hasLastSafeCarryBodyPose;
    private boolean slidingExtremities;
    private boolean draggedThisStep;

    private void applyLimbAngularKick(
        RandomSource random,
        int jointIndex,
        int endIndex,
        double side,
        double minimumAsymmetryFactor,
        double weakestAngularSpeed,
        double strongestAngularSpeed,
        double sideX,
        double sideZ,
        double headingX,
        double headingZ
    ) {
        Particle joint = points[jointIndex];
        Particle end = points[endIndex];
        double axisX = end.x - joint.x;
        double axisY = end.y - joint.y;
        double axisZ = end.z - joint.z;
        double axisLengthSquared = axisX * axisX + axisY * axisY + axisZ * axisZ;
        // A zero-length bone has no axis to spin around.
        if (axisLengthSquared < 1.0E-10) {
            return;
        }

        // The side term shifts the random sideways value toward the sign of side, so the two limbs
        // tend to spin apart.
        double sideway = random.m_188500_() * 2.0 - 1.0 + side * minimumAsymmetryFactor;
        double lift = (random.m_188500_() * 2.0 - 1.0) * 0.38;
        double forward = random.m_188500_() * 2.0 - 1.0;
        double directionX = sideX * sideway + headingX * forward;
        double directionY = lift;
        double directionZ = sideZ * sideway + headingZ * forward;

        // Keep the spin perpendicular to the pose-dependent bone axis. This produces rotation without directly poking the extremity away.
        double axisAlignment = (directionX * axisX + directionY * axisY + directionZ * axisZ) / axisLengthSquared;
        directionX -= axisX * axisAlignment;
        directionY -= axisY * axisAlignment;
        directionZ -= axisZ * axisAlignment;
        double directionLengthSquared = directionX * directionX + directionY * directionY + directionZ * directionZ;
        // The random direction lay almost along the bone, so the heading is projected instead. The
        // Y term is dropped because directionY is 0 here.
        if (directionLengthSquared < 1.0E-10) {
            directionX = headingX;
            directionY = 0.0;
            directionZ = headingZ;
            axisAlignment = (directionX * axisX + directionZ * axisZ) / axisLengthSquared;
            directionX -= axisX * axisAlignment;
            directionY -= axisY * axisAlignment;
            directionZ -= axisZ * axisAlignment;
            directionLengthSquared = directionX * directionX + directionY * directionY + directionZ * directionZ;
            if (directionLengthSquared < 1.0E-10) {
                return;
            }
        }

        // If the strongest speed is below the weakest, every kick uses the weakest speed.
        double angularSpeed = weakestAngularSpeed
            + random.m_188500_() * Math.max(0.0, strongestAngularSpeed - weakestAngularSpeed);
        double directionScale = angularSpeed / Math.sqrt(directionLengthSquared);
        directionX *= directionScale;
        directionY *= directionScale;
        directionZ *= directionScale;

        double inverseMassSum = joint.inverseMass + end.inverseMass;
        // When both ends are immovable, the kick has nothing to act on.
        if (inverseMassSum <= 1.0E-9) {
            return;
        }
        // The two shares add up to 1, so the bone's relative velocity changes by the full kick.
        // The momentum changes are equal and opposite, so the rig's total momentum stays the same.
        // With equal masses each end gets half.
        double jointImpulse = joint.inverseMass / inverseMassSum;
        double endImpulse = end.inverseMass / inverseMassSum;
        joint.vx -= directionX * jointImpulse;
        joint.vy -= directionY * jointImpulse;
        joint.vz -= directionZ * jointImpulse;
        end.vx += directionX * endImpulse;
        end.vy += directionY * endImpulse;
        end.vz += directionZ * endImpulse;
        joint.clampVelocity();
        end.clampVelocity();
    }

    private Probe[] buildProbes(CorpseRigProfile profile, double bodyWidth) {
        double bodyRadius = profile == CorpseRigProfile.QUADRUPED ? clamp(bodyWidth * 0.38, 0.08, 0.45) : clamp(bodyWidth * 0.24, 0.06, 0.42);
        double limbRadius = clamp(bodyWidth * (profile == CorpseRigProfile.QUADRUPED ? 0.17 : 0.14), 0.04, 0.32);
        double headRadius = clamp(bodyWidth * 0.30, 0.06, 0.42);
        List<Probe> probes = new ArrayList<>();
        for (double fraction : new double[] {0.20, 0.40, 0.60, 0.80}) {
            probes.add(new Probe(0, 1, fraction, bodyRadius));
        }
        for (int[] bone : new int[][] {
            {4, 6}, {7, 9}, {10, 12}, {13, 15}
        }) {
            for (double fraction : new double[] {0.25, 0.50, 0.75}) {
                probes.add(new Probe(bone[0], bone[1], fraction, limbRadius));
            }
        }
        if (detachedHead) {
            probes.add(new Probe(3, 17, 0.5, headRadius));
            probes.add(new Probe(3, 18, 0.5, headRadius));
        } else {
            probes.add(new Probe(2, 3, 0.5, headRadius));
        }
        return probes.toArray(Probe[]::new);
    }

    /**
     * These indices refer to the capsule array, not to points: 0 torso, 1 head, 2 and 3 arms, 4
     * and 5 legs. Torso against head is left out here. It is added only for a detached head.
     */
    private static final int[][] SELF_CAPSULE_PAIRS = {
        {0, 2}, {0, 3}, {0, 4}, {0, 5},
        {1, 2}, {1, 3}, {1, 4}, {1, 5},
        {2, 3}, {2, 4}, {2, 5}, {3, 4}, {3, 5},
        {4, 5}
    };

    private SelfCapsule[] buildSelfCapsules(CorpseRigProfile profile, double bodyWidth, boolean baby) {
        boolean quadruped = profile == CorpseRigProfile.QUADRUPED;
        double torsoRadius = Math.max(0.030, bodyWidth * (quadruped ? 0.30 : 0.28));
        double headRadius = Math.max(0.030, bodyWidth * (baby ? (quadruped ? 0.38 : 0.42) : (quadruped ? 0.30 : 0.31)));
        double armRadius = Math.max(0.025, bodyWidth * (quadruped ? 0.15 : 0.13));
        double legRadius = Math.max(0.025, bodyWidth * 0.15);
        SelfCapsule[] capsules = new SelfCapsule[] {
            new SelfCapsule(0, 1, 0.15, 0.92, torsoRadius),
            detachedHead
                ? new SelfCapsule(17, 18, 0.00, 1.00, headRadius)
                : new SelfCapsule(2, 3, 0.28, 1.00, headRadius),
            new SelfCapsule(4, 6, 0.18, 1.00, armRadius),
            new SelfCapsule(7, 9, 0.18, 1.00, armRadius),
            new SelfCapsule(10, 12, 0.22, 1.00, legRadius),
            new SelfCapsule(13, 15, 0.22, 1.00, legRadius)
        };
        double capsuleScale = 1.0;
        for (int[] pair : SELF_CAPSULE_PAIRS) {
            SelfCapsule a = capsules[pair[0]];
            SelfCapsule b = capsules[pair[1]];
            computeClosestSegments(a, b);
            double desiredDistance = a.radius + b.radius;
            // Skipping pairs with no radius avoids a division by zero.
            if (desiredDistance <= 1.0E-9) {
                continue;
            }
            // Shrink all radii uniformly so that no capsule pair overlaps in the initial pose.
            double naturalDistance = Math.sqrt(Math.max(0.0, closestSegments.distanceSquared));
            // The 0.96 factor leaves a 4% gap in the rest pose. Example: natural distance 0.1
            // against desired 0.2 gives a scale of 0.48. The scale only ever decreases, and it
            // reaches 0 when two segments already touch.
            capsuleScale = Math.min(capsuleScale, clamp((naturalDistance * 0.96) / desiredDistance, 0.0, 1.0));
        }
        if (capsuleScale < 1.0) {
            for (int i = 0; i < capsules.length; i++) {
                SelfCapsule capsule = capsules[i];
                capsules[i] = new SelfCapsule(
                    capsule.first,
                    capsule.second,
                    capsule.startFraction,
                    capsule.endFraction,
                    capsule.radius * capsuleScale
                );
            }
        }
        return capsules;
    }

    private void resolveWorldContacts() {
        forEachActive((point) -> collisionWorld.resolve(point, bodyImpactThreshold(point), slidesOnContact(point)));
        for (Probe probe : probes) {
            // Torso probes slide only while the body is dragged. Detached head probes never slide,
            // and they are skipped entirely when head simulation is off.
            if (detachedHeadSimulationEnabled || !isDetachedHeadProbe(probe)) {
                collisionWorld.resolveProbe(
                    points,
                    probe,
                    bodyImpactThreshold(probe),
                    (draggedThisStep || (slidingExtremities && !isTorsoImpactProbe(probe))) && !isDetachedHeadProbe(probe)
                );
            }
        }
        // Resolve joints again after segment contacts because probe corrections may have moved a neighboring endpoint.
        forEachActive((point) -> collisionWorld.resolve(point, bodyImpactThreshold(point), slidesOnContact(point)));
    }

    private double bodyImpactThreshold(Particle point) {
        if (detachedHead && (point == points[3] || point == points[17] || point == points[18])) {
            return Double.POSITIVE_INFINITY;
        }
        return point == points[0] || point == points[1] ? 0.6 : 0.7;
    }

    private double bodyImpactThreshold(Probe probe) {
        if (isDetachedHeadProbe(probe)) {
            return Double.POSITIVE_INFINITY;
        }
        return isTorsoImpactProbe(probe) ? 0.6 : 0.7;
    }

    private static boolean isTorsoImpactProbe(Probe probe) {
        return probe.first == 0 && probe.second == 1;
    }

    /**
     * Same order as the body: points, then probes, then points again, because the probe pushes can
     * move the head endpoints.
     */
    private void resolveDetachedHeadWorldContacts() {
        collisionWorld.resolve(points[3]);
        collisionWorld.resolve(points[17]);
        collisionWorld.resolve(points[18]);
        for (Probe probe : probes) {
            if (isDetachedHeadProbe(probe)) {
                collisionWorld.resolveProbe(points, probe);
            }
        }
        collisionWorld.resolve(points[3]);
        collisionWorld.resolve(points[17]);
        collisionWorld.resolve(points[18]);
    }

    private boolean bodyPoseIsClear() {
        for (int index : ACTIVE_BASE) {
            // With a detached head, point 3 and the head probes belong to the head, so the
            // clearance check covers only the body.
            if (detachedHead && index == 3) {
                continue;
            }
            if (collisionWorld.intersects(points[index], 0.0005)) {
                return false;
            }
        }
        for (Probe probe : probes) {
            if (!isDetachedHeadProbe(probe) && collisionWorld.intersectsProbe(points, probe, 0.0005)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Head slots are not written, so they keep whatever the array held before. Restoring skips
     * those same slots.
     */
    private void rememberSafeCarryBodyPose() {
        for (int index = 0; index < points.length; index++) {
            if (isDetachedHeadIndex(index)) {
                continue;
            }
            Particle point = points[index];
            int offset = index * 3;
            lastSafeCarryBodyPose[offset] = point.x;
            lastSafeCarryBodyPose[offset + 1] = point.y;
            lastSafeCarryBodyPose[offset + 2] = point.z;
        }
        hasLastSafeCarryBodyPose = true;
    }

    private double[] copyBodyPose() {
        // Head slots stay 0.0 but are never read back, because restores skip the same indices.
        double[] snapshot = new double[points.length * 3];
        for (int index = 0; index < points.length; index++) {
            if (isDetachedHeadIndex(index)) {
                continue;
            }
            Particle point = points[index];
            int offset = index * 3;
            snapshot[offset] = point.x;
            snapshot[offset + 1] = point.y;
            snapshot[offset + 2] = point.z;
        }
        return snapshot;
    }

    private double[] copyBodyVelocity() {
        double[] snapshot = new double[points.length * 3];
        for (int index = 0; index < points.length; index++) {
            if (isDetachedHeadIndex(index)) {
                continue;
            }
            Particle point = points[index];
            int offset = index * 3;
            snapshot[offset] = point.vx;
            snapshot[offset + 1] = point.vy;
            snapshot[offset + 2] = point.vz;
        }
        return snapshot;
    }

    private void restoreSafeCarryBodyPose() {
        // This does not check hasLastSafeCarryBodyPose. The restore does nothing only when the
        // array has the wrong length.
        restoreBodyPose(lastSafeCarryBodyPose);
    }

    private void restoreBodyPose(double[] snapshot) {
        if (snapshot == null || snapshot.length != points.length * 3) {
            return;
        }
        for (int index = 0; index < points.length; index++) {
            if (isDetachedHeadIndex(index)) {
                continue;
            }
            Particle point = points[index];
            int offset = index * 3;
            point.x = snapshot[offset];
            point.y = snapshot[offset + 1];
            point.z = snapshot[offset + 2];
            // Restoring a pose stops every body point. Call restoreBodyVelocity afterwards if
            // motion should carry on.
            point.stop();
        }
        // The endpoints have moved, so the points derived from them must be recomputed.
        deriveMidpoints();
    }

    private void restoreBodyVelocity(double[] snapshot) {
        if (snapshot == null || snapshot.length != points.length * 3) {
            return;
        }
        for (int index = 0; index < points.length; index++) {
            if (isDetachedHeadIndex(index)) {
                continue;
            }
            Particle point = points[index];
            int offset = index * 3;
            point.vx = snapshot[offset];
            point.vy = snapshot[offset + 1];
            point.vz = snapshot[offset + 2];
            point.clampVelocity();
        }
    }

    private void translateBodyPose(double x, double y, double z) {
        forEachBodyActive((point) -> {
            point.x += x;
            point.y += y;
            point.z += z;
        });
        deriveMidpoints();
    }

    /**
     * This tries 16 pure lifts, then 16 distances × 6 heights × 8 directions = 768 offsets. Each
     * try starts again from the saved pose so offsets do not add up, and the tolerance keeps the
     * 4.0 step inside the loop. On failure the saved pose is restored, with velocities stopped.
     */
    private boolean findClearWholeBodyTranslation(double[] pose) {
        // Try whole-rig vertical lifts first, then horizontal offsets at several heights.
        for (double lift = 0.25; lift <= 4.0 + 1.0E-9; lift += 0.25) {
            restoreBodyPose(pose);
            translateBodyPose(0.0, lift, 0.0);
            if (bodyPoseIsClear()) {
                return true;
            }
        }

        // The diagonals have unit length, so every direction moves the same horizontal distance.
        double diagonal = 1.0 / Math.sqrt(2.0);
        double[][] horizontalDirections = {
            {1.0, 0.0}, {-1.0, 0.0}, {0.0, 1.0}, {0.0, -1.0},
            {diagonal, diagonal}, {diagonal, -diagonal}, {-diagonal, diagonal}, {-diagonal, -diagonal}
        };
        double[] heights = {0.0, 0.25, 0.5, 1.0, 1.5, 2.0};
        for (double horizontal = 0.25; horizontal <= 4.0 + 1.0E-9; horizontal += 0.25) {
            for (double height : heights) {
                for (double[] direction : horizontalDirections) {
                    restoreBodyPose(pose);
                    translateBodyPose(direction[0] * horizontal, height, direction[1] * horizontal);
                    if (bodyPoseIsClear()) {
                        return true;
                    }
                }
            }
        }
        restoreBodyPose(pose);
        return false;
    }

    /**
     * Returns true if any point or probe push moved something.
     */
    private boolean resolveWorldPenetrations() {
        boolean moved = false;
        for (int index : ACTIVE_BASE) {
            if (detachedHeadSimulationEnabled || !isDetachedHeadIndex(index)) {
                moved |= collisionWorld.resolvePenetration(points[index]);
            }
        }
        if (detachedHead && detachedHeadSimulationEnabled) {
            moved |= collisionWorld.resolvePenetration(points[17]);
            moved |= collisionWorld.resolvePenetration(points[18]);
        }
        for (Probe probe : probes) {
            if (detachedHeadSimulationEnabled || !isDetachedHeadProbe(probe)) {
                moved |= collisionWorld.resolveProbePenetration(points, probe);
            }
        }
        // Resolve the joints again after the probe pushes.
        for (int index : ACTIVE_BASE) {
            if (detachedHeadSimulationEnabled || !isDetachedHeadIndex(index)) {
                moved |= collisionWorld.resolvePenetration(points[index]);
            }
        }
        if (detachedHead && detachedHeadSimulationEnabled) {
            moved |= collisionWorld.resolvePenetration(points[17]);
            moved |= collisionWorld.resolvePenetration(points[18]);
        }
        return moved;
    }

    private boolean solveSelfCollisions() {
        return solveSelfCollisions(detachedHeadSimulationEnabled);
    }

    private boolean solveSelfCollisions(boolean includeDetachedHead) {
        boolean moved = false;
        if (detachedHead && includeDetachedHead) {
            // Only a detached head is tested against the torso. An attached head never is.
            moved |= solveCapsulePair(selfCapsules[1], selfCapsules[0]);
        }
        for (int[] pair : SELF_CAPSULE_PAIRS) {
            // When a detached head is not simulated, every pair that involves the head capsule
            // (index 1) is skipped.
            if (!detachedHead || includeDetachedHead || (pair[0] != 1 && pair[1] != 1)) {
                moved |= solveCapsulePair(selfCapsules[pair[0]], selfCapsules[pair[1]]);
            }
        }
        return moved;
    }

    private boolean solveCapsulePair(SelfCapsule a, SelfCapsule b) {
        computeClosestSegments(a, b);
        double normalX = closestSegments.deltaX;
        double normalY = closestSegments.deltaY;
        double normalZ = closestSegments.deltaZ;
        double distanceSquared = closestSegments.distanceSquared;
        double targetDistance = a.radius + b.radius;
        // The 0.0025 slack lets pairs resting just inside contact distance count as separated,
        // which keeps them from being nudged every step. A zero or negative target means no
        // capsule has any radius left to enforce.
        double target = Math.max(0.0, targetDistance - 0.0025);
        if (target <= 0.0 || distanceSquared >= target * target) {
            return false;
        }

        double distance;
        if (distanceSquared > 1.0E-12) {
            distance = Math.sqrt(distanceSquared);
            double inverseDistance = 1.0 / distance;
            normalX *= inverseDistance;
            normalY *= inverseDistance;
            normalZ *= inverseDistance;
        } else {
            // Segment directions cannot separate two coincident segments. A
            // cross product is the fallback whenever they are not parallel;
            // parallel inputs use an axis perpendicular to a segment direction.
            normalX = closestSegments.firstDirectionY * closestSegments.secondDirectionZ
                - closestSegments.firstDirectionZ * closestSegments.secondDirectionY;
            normalY = closestSegments.firstDirectionZ * closestSegments.secondDirectionX
                - closestSegments.firstDirectionX * closestSegments.secondDirectionZ;
            normalZ = closestSegments.firstDirectionX * closestSegments.secondDirectionY
                - closestSegments.firstDirectionY * closestSegments.secondDirectionX;
            double normalLengthSquared = normalX * normalX + normalY * normalY + normalZ * normalZ;
            if (normalLengthSquared <= 1.0E-12) {
                double fallbackX = closestSegments.firstDirectionX;
                double fallbackY = closestSegments.firstDirectionY;
                double fallbackZ = closestSegments.firstDirectionZ;
                double fallbackLengthSquared = closestSegments.firstLengthSquared;
                if (fallbackLengthSquared <= 1.0E-12) {
                    fallbackX = closestSegments.secondDirectionX;
                    fallbackY = closestSegments.secondDirectionY;
                    fallbackZ = closestSegments.secondDirectionZ;
                    fallbackLengthSquared = closestSegments.secondLengthSquared;
                }
                // Both segments have no length, so any axis separates them equally well.
                if (fallbackLengthSquared <= 1.0E-12) {
                    normalX = 1.0;
                    normalY = 0.0;
                    normalZ = 0.0;
                    normalLengthSquared = 1.0;
                } else {
                    double absX = Math.abs(fallbackX);
                    double absY = Math.abs(fallbackY);
                    double absZ = Math.abs(fallbackZ);
                    // For parallel or coincident segments, zero the smallest-magnitude component
                    // of the direction and swap the other two with one sign flipped. The result is
                    // perpendicular to the direction and nonzero whenever the direction is
                    // nonzero.
                    if (absX <= absY && absX <= absZ) {
                        normalX = 0.0;
                        normalY = fallbackZ;
                        normalZ = -fallbackY;
                    } else if (absY <= absZ) {
                        normalX = -fallbackZ;
                        normalY = 0.0;
                        normalZ = fallbackX;
                    } else {
                        normalX = fallbackY;
                        normalY = -fallbackX;
                        normalZ = 0.0;
                    }
                    normalLengthSquared = normalX * normalX + normalY * normalY + normalZ * normalZ;
                }
            }
            double inverseNormalLength = 1.0 / Math.sqrt(normalLengthSquared);
            normalX *= inverseNormalLength;
            normalY *= inverseNormalLength;
            normalZ *= inverseNormalLength;
            // Coincident segments count as fully overlapping, so the penetration becomes the whole
            // target, subject to the 35% cap.
            distance = 0.0;
        }

        // The closest-point fractions are measured along the capsule's trimmed span. They are
        // placed back between startFraction and endFraction so the endpoint weights refer to the
        // whole bone. Example: span 0.18 to 1.00 at 0.5 gives 0.59.
        double fractionA = lerp(a.startFraction, a.endFraction, closestSegments.firstFraction);
        double fractionB = lerp(b.startFraction, b.endFraction, closestSegments.secondFraction);
        double weightA0 = 1.0 - fractionA;
        double weightA1 = fractionA;
        double weightB0 = 1.0 - fractionB;
        double weightB1 = fractionB;
        Particle a0 = points[a.first];
        Particle a1 = points[a.second];
        Particle b0 = points[b.first];
        Particle b1 = points[b.second];
        // This is the effective inverse mass at the contact point. Each endpoint is weighted by
        // the square of its share of the interpolated point. It is zero only when every weighted
        // endpoint is immovable, and then nothing can be pushed.
        double denominator =
            a0.inverseMass * weightA0 * weightA0 +
            a1.inverseMass * weightA1 * weightA1 +
            b0.inverseMass * weightB0 * weightB0 +
            b1.inverseMass * weightB1 * weightB1;
        if (denominator <= 1.0E-10) {
            return false;
        }
        // Each call removes at most 35% of the combined radius and then only 68% of that, so deep
        // overlaps separate over several iterations instead of jumping. Example: radii 0.1 and 0.1
        // give targetDistance 0.2 and target 0.1975. At distance 0.05 the penetration is
        // min(0.1475, 0.07) = 0.07, and the response is 0.0476 / denominator.
        double penetration = Math.min(target - distance, targetDistance * 0.35);
        double response = penetration * 0.68 / denominator;
        // Each endpoint moves by its inverse mass times its weight, so the end nearer the contact
        // and the lighter end move more. Side a moves against the normal and side b along it.
        moveParticle(a0, -normalX, -normalY, -normalZ, response * a0.inverseMass * weightA0);
        moveParticle(a1, -normalX, -normalY, -normalZ, response * a1.inverseMass * weightA1);
        moveParticle(b0, normalX, normalY, normalZ, response * b0.inverseMass * weightB0);
        moveParticle(b1, normalX, normalY, normalZ, response * b1.inverseMass * weightB1);
        return true;
    }
}
