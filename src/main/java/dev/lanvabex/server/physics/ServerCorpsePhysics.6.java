package dev.lanvabex.server.physics;

import dev.lanvabex.CorpseRigProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class ServerCorpsePhysics {
    /**
     * Body points that are simulated directly. Midpoints 5, 8, 11 and 14 are left out because
     * deriveMidpoints rebuilds them, and head points 17 and 18 are covered by the detached-head
     * helpers. Index 3 is skipped wherever the head is detached.
     */
    private static final int[] ACTIVE_BASE = {0, 1, 2, 3, 4, 6, 7, 9, 10, 12, 13, 15, 16};
    /**
     * Must stay in step with isDetachedHeadIndex and forEachDetachedHead, which list the same
     * three indices by hand.
     */
    private static final int[] DETACHED_HEAD_POINTS = {3, 17, 18};

    private final Particle[] points;
    private final List<Constraint> constraints = new ArrayList<>();
    private final Probe[] probes;
    private final ClosestSegments closestSegments = new ClosestSegments();
    private final CollisionWorld collisionWorld = new CollisionWorld();
    private final boolean detachedHead;

    private boolean detachedHeadCollected;
    private boolean detachedHeadBurialFrozen;
    private boolean detachedHeadSimulationEnabled = true;
    private boolean detachedHeadSleeping;
    private int detachedHeadStillSteps;
    private int detachedHeadSupportCheckTicks;

    /**
     * Finds the closest points between two capsule cores, each being the part of its source
     * segment from startFraction to endFraction. The result goes into the shared closestSegments
     * holder, so every call overwrites the previous result and it must be read before the next
     * call.
     */
    private void computeClosestSegments(SelfCapsule first, SelfCapsule second) {
        Particle firstSourceStart = points[first.first];
        Particle firstSourceEnd = points[first.second];
        Particle secondSourceStart = points[second.first];
        Particle secondSourceEnd = points[second.second];
        double firstStartX = lerp(firstSourceStart.x, firstSourceEnd.x, first.startFraction);
        double firstStartY = lerp(firstSourceStart.y, firstSourceEnd.y, first.startFraction);
        double firstStartZ = lerp(firstSourceStart.z, firstSourceEnd.z, first.startFraction);
        double firstEndX = lerp(firstSourceStart.x, firstSourceEnd.x, first.endFraction);
        double firstEndY = lerp(firstSourceStart.y, firstSourceEnd.y, first.endFraction);
        double firstEndZ = lerp(firstSourceStart.z, firstSourceEnd.z, first.endFraction);
        double secondStartX = lerp(secondSourceStart.x, secondSourceEnd.x, second.startFraction);
        double secondStartY = lerp(secondSourceStart.y, secondSourceEnd.y, second.startFraction);
        double secondStartZ = lerp(secondSourceStart.z, secondSourceEnd.z, second.startFraction);
        double secondEndX = lerp(secondSourceStart.x, secondSourceEnd.x, second.endFraction);
        double secondEndY = lerp(secondSourceStart.y, secondSourceEnd.y, second.endFraction);
        double secondEndZ = lerp(secondSourceStart.z, secondSourceEnd.z, second.endFraction);
        double firstDirectionX = firstEndX - firstStartX;
        double firstDirectionY = firstEndY - firstStartY;
        double firstDirectionZ = firstEndZ - firstStartZ;
        double secondDirectionX = secondEndX - secondStartX;
        double secondDirectionY = secondEndY - secondStartY;
        double secondDirectionZ = secondEndZ - secondStartZ;
        double offsetX = firstStartX - secondStartX;
        double offsetY = firstStartY - secondStartY;
        double offsetZ = firstStartZ - secondStartZ;
        double firstLengthSquared = dot(firstDirectionX, firstDirectionY, firstDirectionZ,
            firstDirectionX, firstDirectionY, firstDirectionZ);
        double secondLengthSquared = dot(secondDirectionX, secondDirectionY, secondDirectionZ,
            secondDirectionX, secondDirectionY, secondDirectionZ);
        double firstFraction;
        double secondFraction;
        // A squared length at or below 1.0E-12 means the core is under 1.0E-6 long and is treated
        // as a single point. This avoids dividing by a near-zero length.
        if (firstLengthSquared <= 1.0E-12 && secondLengthSquared <= 1.0E-12) {
            firstFraction = 0.0;
            secondFraction = 0.0;
        } else if (firstLengthSquared <= 1.0E-12) {
            firstFraction = 0.0;
            secondFraction = clamp(dot(secondDirectionX, secondDirectionY, secondDirectionZ,
                offsetX, offsetY, offsetZ) / secondLengthSquared, 0.0, 1.0);
        } else {
            double firstOffset = dot(firstDirectionX, firstDirectionY, firstDirectionZ, offsetX, offsetY, offsetZ);
            if (secondLengthSquared <= 1.0E-12) {
                secondFraction = 0.0;
                firstFraction = clamp(-firstOffset / firstLengthSquared, 0.0, 1.0);
            } else {
                double directionsDot = dot(firstDirectionX, firstDirectionY, firstDirectionZ,
                    secondDirectionX, secondDirectionY, secondDirectionZ);
                double secondOffset = dot(secondDirectionX, secondDirectionY, secondDirectionZ,
                    offsetX, offsetY, offsetZ);
                double denominator = firstLengthSquared * secondLengthSquared - directionsDot * directionsDot;
                // The denominator equals |d1|²|d2|² times sin² of the angle between the cores. It
                // is compared with a threshold scaled by the same product, so the parallel test
                // does not depend on segment length and trips when sin² is at most 1.0E-8 (an
                // angle under about 1.0E-4 radians).
                double parallelThreshold = 1.0E-8 * firstLengthSquared * secondLengthSquared;
                firstFraction = denominator > parallelThreshold
                    ? clamp((directionsDot * secondOffset - firstOffset * secondLengthSquared) / denominator, 0.0, 1.0)
                    : 0.5;
                // Projects the chosen point on the first core onto the second core's line. This
                // result can fall outside 0..1, which the branches below correct.
                secondFraction = (directionsDot * firstFraction + secondOffset) / secondLengthSquared;
                if (secondFraction < 0.0) {
                    secondFraction = 0.0;
                    // The second core is clamped to its start, so the first fraction is found
                    // again by projecting that endpoint onto the first core. Without this, the
                    // pair would not be the closest one.
                    firstFraction = clamp(-firstOffset / firstLengthSquared, 0.0, 1.0);
                } else if (secondFraction > 1.0) {
                    secondFraction = 1.0;
                    // Same as above, but with the second core clamped to its end (fraction 1.0).
                    firstFraction = clamp((directionsDot - firstOffset) / firstLengthSquared, 0.0, 1.0);
                }
            }
        }
        double firstClosestX = firstStartX + firstDirectionX * firstFraction;
        double firstClosestY = firstStartY + firstDirectionY * firstFraction;
        double firstClosestZ = firstStartZ + firstDirectionZ * firstFraction;
        double secondClosestX = secondStartX + secondDirectionX * secondFraction;
        double secondClosestY = secondStartY + secondDirectionY * secondFraction;
        double secondClosestZ = secondStartZ + secondDirectionZ * secondFraction;
        closestSegments.firstFraction = firstFraction;
        closestSegments.secondFraction = secondFraction;
        closestSegments.firstDirectionX = firstDirectionX;
        closestSegments.firstDirectionY = firstDirectionY;
        closestSegments.firstDirectionZ = firstDirectionZ;
        closestSegments.secondDirectionX = secondDirectionX;
        closestSegments.secondDirectionY = secondDirectionY;
        closestSegments.secondDirectionZ = secondDirectionZ;
        closestSegments.firstLengthSquared = firstLengthSquared;
        closestSegments.secondLengthSquared = secondLengthSquared;
        // Delta points from the closest point on the first core to the closest point on the
        // second. Direction fields hold the sub-segment directions, not the full source segments.
        closestSegments.deltaX = secondClosestX - firstClosestX;
        closestSegments.deltaY = secondClosestY - firstClosestY;
        closestSegments.deltaZ = secondClosestZ - firstClosestZ;
        closestSegments.distanceSquared = closestSegments.deltaX * closestSegments.deltaX
            + closestSegments.deltaY * closestSegments.deltaY
            + closestSegments.deltaZ * closestSegments.deltaZ;
    }

    private static double dot(
        double firstX,
        double firstY,
        double firstZ,
        double secondX,
        double secondY,
        double secondZ
    ) {
        return firstX * secondX + firstY * secondY + firstZ * secondZ;
    }

    /**
     * The direction is not normalised here, so the shift is distance times the direction's length.
     */
    private static void moveParticle(
        Particle point,
        double directionX,
        double directionY,
        double directionZ,
        double distance
    ) {
        point.x += directionX * distance;
        point.y += directionY * distance;
        point.z += directionZ * distance;
    }

    private void add(int a, int b, double stiffness) {
        constraints.add(new Constraint(points[a], points[b], stiffness));
    }

    /**
     * Segment lengths are measured from the current point positions, so this must be called after
     * the points are placed. Between 0 and 180 degrees the span grows with the angle, so
     * minimumDegrees <= maximumDegrees gives a minimum length no greater than the maximum.
     */
    private void addAngleRange(int first, int joint, int second, double minimumDegrees, double maximumDegrees, double stiffness) {
        double firstLength = distance(points[first], points[joint]);
        double secondLength = distance(points[joint], points[second]);
        constraints.add(new Constraint(
            points[first], points[second],
            angleSpan(firstLength, secondLength, minimumDegrees),
            angleSpan(firstLength, secondLength, maximumDegrees),
            stiffness));
    }

    private boolean hasViolatedBodyConstraint(double tolerance) {
        for (Constraint constraint : constraints) {
            if (!isDetachedHeadConstraint(constraint) && constraint.violated(tolerance)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only body points and body constraints. A detached head never makes the pose fail.
     */
    private boolean bodyPoseIsStructurallySaneForCarry() {
        for (int index = 0; index < points.length; index++) {
            if (isDetachedHeadIndex(index)) {
                continue;
            }

            Particle point = points[index];
            if (!Double.isFinite(point.x) || !Double.isFinite(point.y) || !Double.isFinite(point.z)) {
                return false;
            }
        }

        for (Constraint constraint : constraints) {
            if (isDetachedHeadConstraint(constraint)) {
                continue;
            }

            double current = distance(constraint.a, constraint.b);
            if (!Double.isFinite(current)) {
                return false;
            }

            // The allowed stretch is the larger of four times the maximum length or the maximum
            // plus 0.75. For example, a maximum of 0.2 allows up to 0.95, and a maximum of 1.0
            // allows up to 4.0.
            double maximum = Math.max(constraint.maximumLength * 4.0, constraint.maximumLength + 0.75);
            if (current > maximum) {
                return false;
            }

            // Do not reject intentionally tight anatomical pairs only because they
            // are close together. Reject only near-collapsed distances.
            if (constraint.minimumLength > 0.0001 && current < constraint.minimumLength * 0.05) {
                return false;
            }
        }

        return true;
    }

    private void relaxBodyConstraintsForCarry() {
        // Twelve full passes over the body constraints. Constraints that touch a detached head are
        // skipped, so the head is left where it is.
        for (int iteration = 0; iteration < 12; iteration++) {
            for (Constraint constraint : constraints) {
                if (!isDetachedHeadConstraint(constraint)) {
                    constraint.solve();
                }
            }
        }
        // Runs after relaxation so points 5, 8, 11 and 14 end up exactly halfway between their
        // neighbours, whatever the constraint passes did to them.
        deriveMidpoints();
    }

    // Law of cosines: distance between the outer ends of two segments meeting at the given angle.
    private static double angleSpan(double firstLength, double secondLength, double degrees) {
        double radians = Math.toRadians(degrees);
        double squared = firstLength * firstLength + secondLength * secondLength
            - 2.0 * firstLength * secondLength * Math.cos(radians);
        // Math.max keeps rounding at 0 degrees from producing a negative value and a NaN root. For
        // example, lengths 1 and 1 give about 1.414 at 90 degrees and 2.0 at 180.
        return Math.sqrt(Math.max(0.0, squared));
    }

    private static double distance(Particle first, Particle second) {
        double dx = second.x - first.x;
        double dy = second.y - first.y;
        double dz = second.z - first.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private void deriveMidpoints() {
        midpoint(5, 4, 6);
        midpoint(8, 7, 9);
        midpoint(11, 10, 12);
        midpoint(14, 13, 15);
    }

    private void midpoint(int target, int a, int b) {
        Particle p = points[target];
        Particle first = points[a];
        Particle second = points[b];
        p.x = (first.x + second.x) * 0.5;
        p.y = (first.y + second.y) * 0.5;
        p.z = (first.z + second.z) * 0.5;
    }

    private void forEachActive(Consumer<Particle> action) {
        forEachBodyActive(action);
        forEachDetachedHead(action);
    }

    private void forEachBodyActive(Consumer<Particle> action) {
        for (int index : ACTIVE_BASE) {
            // With a detached head, point 3 is visited only through forEachDetachedHead, and only
            // while its simulation is enabled.
            if (!detachedHead || index != 3) {
                action.accept(points[index]);
            }
        }
    }

    private void forEachDetachedHead(Consumer<Particle> action) {
        if (detachedHead && detachedHeadSimulationEnabled) {
            action.accept(points[3]);
            action.accept(points[17]);
            action.accept(points[18]);
        }
    }

    /**
     * Returns true only when the enabled flag changed. A collected or burial-frozen head is always
     * disabled and stopped, and is marked sleeping with the still counter at 30.
     */
    private boolean updateDetachedHeadSimulation(ServerLevel level) {
        if (!detachedHead) {
            boolean changed = !detachedHeadSimulationEnabled;
            detachedHeadSimulationEnabled = true;
            return changed;
        }
        if (detachedHeadCollected || detachedHeadBurialFrozen) {
            boolean changed = detachedHeadSimulationEnabled;
            detachedHeadSimulationEnabled = false;
            points[3].stop();
            points[17].stop();
            points[18].stop();
            detachedHeadSleeping = true;
            detachedHeadStillSteps = 30;
            detachedHeadSupportCheckTicks = 0;
            return changed;
        }
        boolean previouslyEnabled = detachedHeadSimulationEnabled;
        // Only simulate the detached head while all of its points are in loaded chunks.
        detachedHeadSimulationEnabled = level.m_46805_(BlockPos.m_274561_(
            points[3].x, points[3].y, points[3].z))
            && level.m_46805_(BlockPos.m_274561_(points[17].x, points[17].y, points[17].z))
            && level.m_46805_(BlockPos.m_274561_(points[18].x, points[18].y, points[18].z));
        // A head that becomes enabled again starts awake, with its counters cleared.
        if (detachedHeadSimulationEnabled && !previouslyEnabled) {
            detachedHeadSleeping = false;
            detachedHeadStillSteps = 0;
            detachedHeadSupportCheckTicks = 0;
        }
        // While disabled, the head points are stopped and the head counts as asleep, so its motion
        // does not count in activeMovementSquared.
        if (!detachedHeadSimulationEnabled) {
            points[3].stop();
            points[17].stop();
            points[18].stop();
            detachedHeadSleeping = true;
            detachedHeadStillSteps = 30;
            detachedHeadSupportCheckTicks = 0;
        }
        return previouslyEnabled != detachedHeadSimulationEnabled;
    }

    private boolean isDetachedHeadIndex(int index) {
        return detachedHead && (index == 3 || index == 17 || index == 18);
    }

    private boolean isDetachedHeadProbe(Probe probe) {
        return isDetachedHeadIndex(probe.first()) || isDetachedHeadIndex(probe.second());
    }

    /**
     * Any constraint with an end on 3, 17 or 18 counts, including links that join the head to the
     * body. Without a detached head the result is always false.
     */
    private boolean isDetachedHeadConstraint(Constraint constraint) {
        if (!detachedHead) {
            return false;
        }
        return constraint.touches(points[3])
            || constraint.touches(points[17])
            || constraint.touches(points[18]);
    }

    private double activeMovementSquared() {
        double maximum = 0.0;
        for (int index : ACTIVE_BASE) {
            if (!detachedHead || index != 3) {
                maximum = Math.max(maximum, movementSquared(points[index]));
            }
        }
        // A sleeping or disabled head's displacement is left out of the maximum.
        if (detachedHead && detachedHeadSimulationEnabled && !detachedHeadSleeping) {
            maximum = Math.max(maximum, movementSquared(points[3]));
            maximum = Math.max(maximum, movementSquared(points[17]));
            maximum = Math.max(maximum, movementSquared(points[18]));
        }
        return maximum;
    }

    private static double movementSquared(Particle point) {
        double dx = point.x - point.startX;
        double dy = point.y - point.startY;
        double dz = point.z - point.startZ;
        return dx * dx + dy * dy + dz * dz;
    }

    private boolean hasSleepingWorldPenetration() {
        for (int index : ACTIVE_BASE) {
            // Index 3 is checked here only when the head is attached or its simulation is enabled.
            // Points 17 and 18 are not in ACTIVE_BASE, so they are checked below.
            if ((detachedHeadSimulationEnabled || !isDetachedHeadIndex(index))
                    && collisionWorld.intersects(points[index], 0.0005)) {
                return true;
            }
        }
        if (detachedHead && detachedHeadSimulationEnabled
            && (collisionWorld.intersects(points[17], 0.0005)
            || collisionWorld.intersects(points[18], 0.0005))) {
            return true;
        }
        for (Probe probe : probes) {
            if ((detachedHeadSimulationEnabled || !isDetachedHeadProbe(probe))
                    && collisionWorld.intersectsProbe(points, probe, 0.0005)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasDetachedHeadWorldPenetration() {
        for (int index : DETACHED_HEAD_POINTS) {
            if (collisionWorld.intersects(points[index], 0.0005)) {
                return true;
            }
        }
        for (Probe probe : probes) {
            if (isDetachedHeadProbe(probe) && collisionWorld.intersectsProbe(points, probe, 0.0005)) {
                return true;
            }
        }
        return false;
    }

    private static Node[] layout(
            CorpseRigProfile profile,
            double w,
            double h,
            boolean baby
    ) {
        // Each node is right, up and forward scaled by w, h or length, then radius, then a value
        // stored as inverseMass. Array order fixes the point indices used throughout this class.
        if (profile == CorpseRigProfile.UPRIGHT) {
            return new Node[] {
                n(0.000, 0.410 * h,  0.000, 0.200, 0.70), // 0 pelvis center
                n(0.000, 0.800 * h,  0.000, 0.220, 0.65), // 1 chest center
                n(0.000, 0.840 * h,  0.004 * h, 0.140, 1.10), // 2 neck base
                n(0.000, 0.920 * h,  0.025 * h, baby ? 0.580 : 0.400, 0.85), // 3 head
                n( 0.520 * w, 0.790 * h, 0.000, 0.170, 0.90), // 4 right shoulder
                n( 0.550 * w, 0.590 * h, 0.012 * h, 0.140, 1.35), // 5 right elbow
                n( 0.550 * w, 0.380 * h, 0.025 * h, 0.140, 1.90), // 6 right wrist
                n(-0.520 * w, 0.790 * h, 0.000, 0.170, 0.90), // 7 left shoulder
                n(-0.550 * w, 0.590 * h, 0.012 * h, 0.140, 1.35), // 8 left elbow
                n(-0.550 * w, 0.380 * h, 0.025 * h, 0.140, 1.90), // 9 left wrist
                n( 0.200 * w, 0.420 * h, 0.000, 0.180, 0.85), // 10 right hip
                n( 0.200 * w, 0.230 * h, 0.014 * h, 0.160, 1.25), // 11 right knee
                n( 0.200 * w, 0.040 * h, 0.000, 0.170, 1.55), // 12 right ankle
                n(-0.200 * w, 0.420 * h, 0.000, 0.180, 0.85), // 13 left hip
                n(-0.200 * w, 0.230 * h, 0.014 * h, 0.160, 1.25), // 14 left knee
                n(-0.200 * w, 0.040 * h, 0.000, 0.170, 1.55), // 15 left ankle
                n(0.000, 0.680 * h,  0.070 * h, 0.120, 1.00)  // 16 spine
            };
        }

        // Body length along the forward axis. For example, AXIAL with w 0.6 and h 0.4 gives
        // max(1.2, 0.38) = 1.2, while the other non-upright profiles use max(w * 1.6, h * 0.8).
        double length = profile == CorpseRigProfile.AXIAL
            ? Math.max(w * 2.0, h * 0.95)
            : Math.max(w * 1.6, h * 0.8);

        if (profile == CorpseRigProfile.QUADRUPED) {
            return new Node[] {
                n(0.000, 0.670 * h, -0.360 * length, 0.340, 0.70), // 0 rear pelvis
                n(0.000, 0.750 * h,  0.280 * length, 0.360, 0.65), // 1 thorax center
                n(0.000, 0.820 * h,  0.400 * length, 0.200, 1.10), // 2 neck base
                n(0.000, 0.880 * h,  0.560 * length, 0.400, 0.85), // 3 head
                n( 0.320 * w, 0.590 * h,  0.220 * length, 0.180, 0.90), // 4 right front shoulder
                n( 0.340 * w, 0.340 * h,  0.240 * length, 0.160, 1.35), // 5 right front knee
                n( 0.350 * w, 0.070 * h,  0.250 * length, 0.170, 1.90), // 6 right front paw
                n(-0.320 * w, 0.590 * h,  0.220 * length, 0.180, 0.90), // 7 left front shoulder
                n(-0.340 * w, 0.340 * h,  0.240 * length, 0.160, 1.35), // 8 left front knee
                n(-0.350 * w, 0.070 * h,  0.250 * length, 0.170, 1.90), // 9 left front paw
                n( 0.300 * w, 0.510 * h, -0.280 * length, 0.190, 0.85), // 10 right rear hip
                n( 0.320 * w, 0.290 * h, -0.300 * length, 0.170, 1.25), // 11 right rear knee
                n( 0.330 * w, 0.070 * h, -0.310 * length, 0.180, 1.55), // 12 right rear paw
                n(-0.300 * w, 0.510 * h, -0.280 * length, 0.190, 0.85), // 13 left rear hip
                n(-0.320 * w, 0.290 * h, -0.300 * length, 0.170, 1.25), // 14 left rear knee
                n(-0.330 * w, 0.070 * h, -0.310 * length, 0.180, 1.55), // 15 left rear paw
                n(0.000, 0.750 * h,  0.360 * length, 0.140, 1.00)  // 16 front body center
            };
        }

        if (profile == CorpseRigProfile.AXIAL) {
            return new Node[] {
                n(0.000, 0.450 * h, -0.120 * length, 0.230, 0.70), // 0 tail root
                n(0.000, 0.480 * h,  0.080 * length, 0.250, 0.65), // 1 thorax
                n(0.000, 0.500 * h,  0.230 * length, 0.170, 1.10), // 2 forward spine
                n(0.000, 0.510 * h,  0.370 * length, 0.300, 0.85), // 3 head
                n( 0.300 * w, 0.480 * h,  0.080 * length, 0.130, 0.90), // 4 right fin root
                n( 0.520 * w, 0.430 * h,  0.030 * length, 0.110, 1.35), // 5 right fin mid
                n( 0.700 * w, 0.390 * h, -0.010 * length, 0.100, 1.90), // 6 right fin tip
                n(-0.300 * w, 0.480 * h,  0.080 * length, 0.130, 0.90), // 7 left fin root
                n(-0.520 * w, 0.430 * h,  0.030 * length, 0.110, 1.35), // 8 left fin mid
                n(-0.700 * w, 0.390 * h, -0.010 * length, 0.100, 1.90), // 9 left fin tip
                n( 0.180 * w, 0.450 * h, -0.120 * length, 0.130, 0.85), // 10 right tail root
                n( 0.220 * w, 0.440 * h, -0.290 * length, 0.110, 1.25), // 11 right tail mid
                n( 0.110 * w, 0.430 * h, -0.460 * length, 0.100, 1.55), // 12 right tail tip
                n(-0.180 * w, 0.450 * h, -0.120 * length, 0.130, 0.85), // 13 left tail root
                n(-0.220 * w, 0.440 * h, -0.290 * length, 0.110, 1.25), // 14 left tail mid
                n(-0.110 * w, 0.430 * h, -0.460 * length, 0.100, 1.55), // 15 left tail tip
                n(0.000, 0.480 * h,  0.190 * length, 0.110, 1.00)  // 16 front body center
            };
        }

        // Generic fallback with a small two-arm/two-leg limb structure.
        return new Node[] {
            n(0.000, 0.340 * h,  0.000, 0.240, 0.70), // 0 pelvis center
            n(0.000, 0.570 * h,  0.000, 0.270, 0.65), // 1 chest center
            n(0.000, 0.680 * h,  0.020 * w, 0.180, 1.10), // 2 neck base
            n(0.000, 0.790 * h,  0.080 * w, 0.330, 0.85), // 3 head
            n( 0.320 * w, 0.560 * h,  0.000, 0.160, 0.90), // 4 right shoulder
            n( 0.400 * w, 0.430 * h,  0.080 * w, 0.140, 1.35), // 5 right elbow
            n( 0.340 * w, 0.270 * h,  0.130 * w, 0.140, 1.90), // 6 right hand
            n(-0.320 * w, 0.560 * h,  0.000, 0.160, 0.90), // 7 left shoulder
            n(-0.400 * w, 0.430 * h,  0.080 * w, 0.140, 1.35), // 8 left elbow
            n(-0.340 * w, 0.270 * h,  0.130 * w, 0.140, 1.90), // 9 left hand
            n( 0.230 * w, 0.340 * h,  0.000, 0.170, 0.85), // 10 right hip
            n( 0.290 * w, 0.210 * h,  0.050 * w, 0.150, 1.25), // 11 right knee
            n( 0.230 * w, 0.080 * h,  0.000, 0.160, 1.55), // 12 right foot
            n(-0.230 * w, 0.340 * h,  0.000, 0.170, 0.85), // 13 left hip
            n(-0.290 * w, 0.210 * h,  0.050 * w, 0.150, 1.25), // 14 left knee
            n(-0.230 * w, 0.080 * h,  0.000, 0.160, 1.55), // 15 left foot
            n(0.000, 0.540 * h,  0.230 * w, 0.120, 1.00)  // 16 front body center
        };
    }

    private static Node n(double r, double u, double f, double radius, double mass) {
        return new Node(r, u, f, radius, mass);
    }

    private static double sanitize(double v, double fallback, double min, double max) {
        // Zero, negative or non-finite input returns the fallback unclamped. Positive input is
        // clamped to min..max.
        return Double.isFinite(v) && v > 0.0 ? clamp(v, min, max) : fallback;
    }

    private static double sanitizeVelocity(double v) {
        // NaN and infinities become 0. Finite values are limited to ±0.6.
        return Double.isFinite(v) ? clamp(v, -0.6, 0.6) : 0.0;
    }

    /**
     * NaN input passes through unchanged, so callers must filter non-finite values first, as the
     * sanitize helpers do.
     */
    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    private record Node(double right, double up, double forward, double radius, double inverseMass) {}

    private record Probe(int first, int second, double fraction, double radius) {}

    /**
     * Describes the part of the segment from point first to point second that lies between
     * startFraction and endFraction, with the given radius.
     */
    private record SelfCapsule(int first, int second, double startFraction, double endFraction, double radius) {}

    private static final class ClosestSegments {
        double firstFraction;
        double secondFraction;
        double firstDirectionX;
        double firstDirectionY;
        double firstDirectionZ;
        double secondDirectionX;
        double secondDirectionY;
        double secondDirectionZ;
        double firstLengthSquared;
        double secondLengthSquared;
        double deltaX;
        double deltaY;
        double deltaZ;
        double distanceSquared;
    }
}
