package dev.lanvabex.server.physics;
import dev.lanvabex.CorpseRigProfile;
import dev.lanvabex.CorpseSizeLimits;
import dev.lanvabex.CorpseSuspensionGeometry;
import dev.lanvabex.network.SpawnCorpsePacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ServerCorpsePhysics {

    private record Node(double right, double up, double forward, double radius, double inverseMass) {}

    private record Probe(int first, int second, double fraction, double radius) {}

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

    @FunctionalInterface
    private interface BodyImpactRecorder {
        void record(double x, double y, double z, double approachSpeed);
    }

    public static final int PELVIS = 0;
    public static final int CHEST = 1;
    public static final int NECK = 2;
    public static final int HEAD = 3;
    public static final int LEFT_SHOULDER = 4;
    public static final int LEFT_ELBOW = 5;
    public static final int LEFT_WRIST = 6;
    public static final int RIGHT_SHOULDER = 7;
    public static final int RIGHT_ELBOW = 8;
    public static final int RIGHT_WRIST = 9;
    public static final int LEFT_HIP = 10;
    public static final int LEFT_KNEE = 11;
    public static final int LEFT_ANKLE = 12;
    public static final int RIGHT_HIP = 13;
    public static final int RIGHT_KNEE = 14;
    public static final int RIGHT_ANKLE = 15;
    public static final int CHEST_FRONT = 16;
    public static final int HEAD_DOWN = 17;
    public static final int HEAD_RIGHT = 18;

    private CorpseWaterWorld water;
    private double waterDensity;
    private boolean waterRest;
    private boolean waterInitialized;

    /**
     * One step per tick at 20 ticks a second.
     */
    private static final double DT = 1.0 / 20.0;
    private static final double GRAVITY = 18.0;
    private static final double MAX_SPEED = 12.0;
    private static final int SOLVER_ITERATIONS = 6;
    private static final int SLEEP_STEPS = 30;
    /**
     * A speed of 0.08, squared.
     */
    private static final double SLEEP_SPEED_SQR = 0.0064;
    /**
     * A speed of 0.2, squared.
     */
    private static final double REST_JITTER_SPEED_SQR = 0.20 * 0.20;
    /**
     * A span of 0.01, squared.
     */
    private static final double REST_POSE_SPAN_SQR = 0.0001;
    private static final double SELF_COLLISION_STIFFNESS = 0.68;
    private static final double SELF_COLLISION_SLOP = 0.0025;
    private static final double INITIAL_SELF_CLEARANCE = 0.96;
    private static final int TORSO_CAPSULE = 0;
    private static final int HEAD_CAPSULE = 1;
    private static final int LEFT_ARM_CAPSULE = 2;
    private static final int RIGHT_ARM_CAPSULE = 3;
    private static final int LEFT_LEG_CAPSULE = 4;
    private static final int RIGHT_LEG_CAPSULE = 5;
    private static final long LEFT_ARM_MOTION_SALT = 5495876248464872013L;
    private static final long RIGHT_ARM_MOTION_SALT = 5928786961669116493L;
    private static final long LEFT_LEG_MOTION_SALT = 5495876248465589575L;
    private static final long RIGHT_LEG_MOTION_SALT = 5928786961669834055L;
    private static final long HEAD_MOTION_SALT = 5207640306036197699L;
    private static final long DETACHED_HEAD_LAUNCH_SALT = 5207640306036264515L;

    /** Ignores non-finite densities, clamps the rest and wakes a wet or floating corpse when the density changes. */
    public void setWaterDensity(double density) {
        // NaN and infinities are dropped; other values are clamped to 0.6..4.0.
        if (!Double.isFinite(density)) return;
        density = clamp(density, 0.6, 4.0);
        // Repeating the current density is a no-op, so it never wakes the corpse.
        if (Math.abs(waterDensity - density) < 1.0e-8) return;
        waterDensity = density;
        if (waterRest || (water != null && water.wet)) wakeForTerrainChange();
    }

    /** True while the corpse sleeps floating on water. */
    public boolean restingOnWater() { return waterRest && sleeping; }

    /**
     * Samples the water around the tracked particles and copies immersion, fluid
     * density and flow onto every particle. Returns whether the water state changed.
     */
    private boolean sampleWater(ServerLevel level, boolean headOnly) {
        water.clearTracked();
        for (int point : ACTIVE_BASE) {
            // A head-only pass skips every point isDetachedHeadIndex rejects. Detached head points
            // are skipped while their simulation is off or the head is collected.
            if (headOnly && !isDetachedHeadIndex(point)) continue;
            if (isDetachedHeadIndex(point) && (!detachedHeadSimulationEnabled || detachedHeadCollected)) continue;
            var s = points[point];
            water.track(point, s.x, s.y, s.z, s.radius);
        }
        if (detachedHead && detachedHeadSimulationEnabled) {
            for (int point = HEAD_DOWN; point <= HEAD_RIGHT; point++) {
                var s = points[point];
                water.track(point, s.x, s.y, s.z, s.radius);
            }
        }
        // The flag is true only for a full sample of a sleeping corpse.
        boolean changed = water.sample(level, sleeping && !headOnly);
        for (int i = 0; i < points.length; i++) {
            var s = points[i];
            s.immersion = water.fraction(i);
            boolean extremity = i == HEAD || i == LEFT_WRIST || i == RIGHT_WRIST ||
                    i == LEFT_ANKLE || i == RIGHT_ANKLE || i >= HEAD_DOWN;
            // In water lighter than 1.0, extremities use at least 1.025. For example, at 0.8 the
            // head, wrists, ankles and detached head points get 1.025 while the rest get 0.8. At
            // 1.0 or more every particle uses the water density.
            s.fluidDensity = waterDensity < 1.0 && extremity ? Math.max(1.025, waterDensity) : waterDensity;
            s.flowX = water.flow(i, 0);
            s.flowY = water.flow(i, 1);
            s.flowZ = water.flow(i, 2);
        }
        // The very first sample counts as a change whenever the corpse is wet and not resting on
        // water, even if the sampler reported none.
        if (!waterInitialized) { waterInitialized = true; return water.wet && !waterRest; }
        return changed;
    }

    private boolean floatingSupport() {
        // Calm water holds the body when its mass-weighted buoyancy nearly balances gravity.
        if (!water.wet || !water.calm || waterDensity >= 1.0) return false;
        double weightedGap = 0.0, weight = 0.0;
        for (int index : ACTIVE_BASE) {
            if (detachedHead && index == HEAD) continue;
            var s = points[index];
            // Particle weight is the reciprocal of inverse mass, with inverse mass floored at
            // 0.01, so one particle weighs at most 100.
            double particleWeight = 1.0 / Math.max(0.01, s.inverseMass);
            // The gap is zero when immersion equals fluid density. For example, half-immersed at
            // density 0.5 gives 0.5 / 0.5 - 1 = 0.
            weightedGap += (s.immersion / s.fluidDensity - 1.0) * particleWeight;
            weight += particleWeight;
        }
        // Floating needs the weighted gap within 2.5% of zero.
        return Math.abs(weightedGap / Math.max(0.01, weight)) < 0.025;
    }

    /**
     * Capsule index pairs tested for self collision. Torso and head are never paired with each
     * other; every other pair is.
     */
    private static final int[][] SELF_CAPSULE_PAIRS = {{0, 2}, {0, 3}, {0, 4}, {0, 5}, {1, 2}, {1, 3}, {1, 4}, {1, 5},
            {2, 3}, {2, 4}, {2, 5}, {3, 4}, {3, 5}, {4, 5}};
    /**
     * Elbows, knees and the two extra detached-head points are left out of the base set.
     */
    private static final int[] ACTIVE_BASE = {0, 1, 2, 3, 4, 6, 7, 9, 10, 12, 13, 15, 16};
    private static final int[] CARRY_GRIP = {0, 1, 2, 4, 7, 10, 13, 16};
    private static final int[] TORSO_SUPPORT_POINTS = {0, 1, 4, 7, 10, 13, 16};
    private static final int[] DETACHED_HEAD_POINTS = {3, 17, 18};
    /**
     * A carried body keeps one third of its velocity.
     */
    private static final double CARRY_BODY_VELOCITY_RETENTION = 0.3333333333333333;
    /**
     * The upright head cone has a 30 degree half-angle.
     */
    private static final double UPRIGHT_HEAD_CONE_COSINE = Math.cos(Math.toRadians(30.0));
    private static final double UPRIGHT_HEAD_CONE_SINE = Math.sin(Math.toRadians(30.0));
    /**
     * A distance of 0.5, squared.
     */
    private static final double CARRY_SNAP_STOP_DISTANCE_SQR = 0.25;
    private static final double SAFE_BODY_PENETRATION_SLOP = 0.0005;
    private static final double SAFE_BODY_CONSTRAINT_TOLERANCE = 0.025;
    private static final double SAFE_RELEASE_SEARCH_STEP = 0.25;
    private static final double SAFE_RELEASE_SEARCH_RADIUS = 4.0;
    private static final double MINIMUM_TORSO_IMPACT_SPEED = 0.6;
    private static final double MINIMUM_EXTREMITY_IMPACT_SPEED = 0.7;
    private static final double RELEASE_BODY_SUPPORT_DISTANCE = 0.075;
    private static final int BODY_IMPACT_REARM_AIR_TICKS = 2;
    private static final ThreadLocal<SharedCollisionFrame> SHARED_COLLISION_FRAME = new ThreadLocal<>();

    private final Particle[] points;
    private final List<Constraint> constraints = new ArrayList<>();
    private final Probe[] probes;
    private final SelfCapsule[] selfCapsules;
    private final ClosestSegments closestSegments = new ClosestSegments();
    private final CollisionWorld collisionWorld = new CollisionWorld();
    private final BodyImpactRecorder impactRecorder = this::recordBodyImpact;
    private final CorpseRigProfile rigProfile;
    private final boolean detachedHead;
    private final double[] lastSafeCarryBodyPose;
    private final double[] restPoseMinimum;
    private final double[] restPoseMaximum;
    private boolean detachedHeadCollected;
    private boolean detachedHeadBurialFrozen;
    private int stillSteps;
    private int supportCheckTicks;
    private boolean sleeping;
    private double[] auditedSleepingPose;
    private int auditedSleepingMask;
    private double auditedWaterDensity;
    private int ageTicks;

    /**
     * Bit 1 means head simulation is on, bit 2 means the head is collected and bit 4 means a
     * tether is set.
     */
    private int sleepingMask() {
        return (detachedHeadSimulationEnabled ? 1 : 0) | (detachedHeadCollected ? 2 : 0)
                | (fixedTetherAnchor != null ? 4 : 0);
    }

    /** True when no particle moved and nothing relevant changed since the sleeping pose was last audited. */
    private boolean sleepingTerrainUnchanged() {
        // Coordinates are compared exactly, so any change at all counts as movement. A changed
        // mask or water density also voids the audit.
        if (auditedSleepingPose == null || auditedSleepingMask != sleepingMask()
                || auditedWaterDensity != waterDensity) return false;
        for (int i = 0; i < points.length; i++) {
            var s = points[i];
            int at = i * 3;
            if (s.x != auditedSleepingPose[at] || s.y != auditedSleepingPose[at + 1]
                    || s.z != auditedSleepingPose[at + 2]) return false;
        }
        return true;
    }

    private void rememberSleepingPose() {
        // The pose is stored flat, three doubles per particle at index i * 3.
        if (auditedSleepingPose == null) auditedSleepingPose = new double[points.length * 3];
        for (int i = 0; i < points.length; i++) {
            var s = points[i];
            int at = i * 3;
            auditedSleepingPose[at] = s.x;
            auditedSleepingPose[at + 1] = s.y;
            auditedSleepingPose[at + 2] = s.z;
        }
        auditedSleepingMask = sleepingMask();
        auditedWaterDensity = waterDensity;
    }

    private boolean detachedHeadSimulationEnabled = true;
    private boolean beingCarried;
    private boolean detachedHeadSleeping;
    private int detachedHeadStillSteps;
    private int detachedHeadSupportCheckTicks;
    private boolean hasLastSafeCarryBodyPose;
    private boolean bodyImpactArmed = true;
    private int unsupportedBodyImpactTicks;
    @Nullable
    private Vec3 pendingBodyImpact;
    private double pendingBodyImpactSpeed;
    private boolean slidingExtremities;
    private Vec3 fixedTetherAnchor;
    private double fixedTetherLength;
    private boolean fixedTetherNeck;
    private boolean settlingAfterTetherRelease;
    private boolean draggedThisStep;
    private final double attachedHeadRestLength;
    private double neckRopeX;
    private double neckRopeY;
    private double neckRopeZ;
    private final double[] projectileRadii;

    public void setFixedTether(Vec3 anchor, double length, boolean neck) {
        // Null or non-finite anchors and lengths outside 0.25..8.0 are ignored silently.
        if (anchor == null || !Double.isFinite(anchor.f_82479_) || !Double.isFinite(anchor.f_82480_)
                || !Double.isFinite(anchor.f_82481_) || !Double.isFinite(length) || length < 0.25 || length > 8.0) return;
        // A neck hang needs an upright rig with the head attached; otherwise the rope holds the
        // chest.
        boolean useNeck = neck && rigProfile == CorpseRigProfile.UPRIGHT && !detachedHead;
        // An identical tether does not wake the corpse.
        if (anchor.equals(fixedTetherAnchor) && length == fixedTetherLength && useNeck == fixedTetherNeck) return;
        restoreFixedTether(anchor, length, useNeck);
        settlingAfterTetherRelease = false;
        wakeForTerrainChange();
    }

    public void restoreFixedTether(Vec3 anchor, double length, boolean neck) {
        fixedTetherAnchor = anchor;
        fixedTetherLength = length;
        fixedTetherNeck = neck && rigProfile == CorpseRigProfile.UPRIGHT && !detachedHead;
        // Unlike setFixedTether, this method takes anchor and length as given, without validation.
        if (!fixedTetherNeck) return;
        // A neck hang shortens the neck-to-head joint to the hanging length.
        for (int i = 0; i < constraints.size(); i++) {
            Constraint joint = constraints.get(i);
            // The joint may be stored in either order. Only the first match is replaced, rebuilt
            // as NECK to HEAD with the hanging length passed twice.
            if (joint.a == points[NECK] && joint.b == points[HEAD] || joint.a == points[HEAD] && joint.b == points[NECK]) {
                constraints.set(i,
                        new Constraint(points[NECK], points[HEAD], hangingHeadLength(), hangingHeadLength(), 0.98));
                break;
            }
        }
        // A head already hanging coherently within 0.03 of the rope length is left asleep.
        if (hangingHeadCoherent() && Math.abs(tetherAttachment(true).m_82554_(anchor) - length) <= 0.03) return;
        wakeForTerrainChange();
    }

    public void clearFixedTether() {
        // Clearing with no tether set does not wake the corpse or mark it as settling.
        if (fixedTetherAnchor == null) return;
        fixedTetherAnchor = null;
        settlingAfterTetherRelease = true;
        wakeForTerrainChange();
    }

    public boolean fixedTether() { return fixedTetherAnchor != null; }

    public Vec3 tetherAttachment(boolean neck) {
        if (neck && rigProfile == CorpseRigProfile.UPRIGHT && !detachedHead) {
            updateNeckRopePoint();
            return new Vec3(neckRopeX, neckRopeY, neckRopeZ);
        }
        var s = points[CHEST];
        return new Vec3(s.x, s.y, s.z);
    }

    /** Places the rope point behind the chest, offset against the body's forward direction. */
    private void updateNeckRopePoint() {
        var chest = points[CHEST];
        var neck = points[NECK];
        var left = points[LEFT_SHOULDER];
        var right = points[RIGHT_SHOULDER];
        double ux = neck.x - chest.x;
        double uy = neck.y - chest.y;
        double uz = neck.z - chest.z;
        double u = Math.sqrt(ux * ux + uy * uy + uz * uz);
        // If the neck sits on the chest, world up stands in for the body axis.
        if (u > 1.0e-8) {
            ux /= u;
            uy /= u;
            uz /= u;
        } else {
            ux = 0.0;
            uy = 1.0;
            uz = 0.0;
        }
        double rx = left.x - right.x;
        double ry = left.y - right.y;
        double rz = left.z - right.z;
        // The cross product of the shoulder axis and the body axis gives the front-back direction.
        // It is scaled to the rear clearance. When the shoulders line up with the axis the scale
        // is 0, and the rope point falls on the chest.
        double fx = ry * uz - rz * uy;
        double fy = rz * ux - rx * uz;
        double fz = rx * uy - ry * ux;
        double length = Math.sqrt(fx * fx + fy * fy + fz * fz);
        double clearance = CorpseSuspensionGeometry.rearClearance(hangingHeadLength());
        double scale = length > 1.0e-8 ? clearance / length : 0.0;
        neckRopeX = chest.x - fx * scale;
        neckRopeY = chest.y - fy * scale;
        neckRopeZ = chest.z - fz * scale;
    }

    /** Pulls the tethered particle back inside the rope length, at most 0.12 per pass. */
    private void solveFixedTether() {
        if (fixedTetherAnchor == null) return;
        var s = points[fixedTetherNeck ? NECK : CHEST];
        if (fixedTetherNeck) updateNeckRopePoint();
        double dx = (fixedTetherNeck ? neckRopeX : s.x) - fixedTetherAnchor.f_82479_;
        double dy = (fixedTetherNeck ? neckRopeY : s.y) - fixedTetherAnchor.f_82480_;
        double dz = (fixedTetherNeck ? neckRopeZ : s.z) - fixedTetherAnchor.f_82481_;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance > fixedTetherLength && distance > 1.0e-8) {
            // The pull is capped per pass. For example, at distance 3 with a 2-long rope only 0.12
            // of the 1 overshoot is removed. In a neck hang the distance is measured from the rope
            // point, but the NECK particle moves.
            double correction = Math.min(0.12, distance - fixedTetherLength) / distance;
            s.x -= dx * correction;
            s.y -= dy * correction;
            s.z -= dz * correction;
        }
    }

    /** Holds a neck-hung head along the neck axis with a fixed forward nod and little sideways tilt. */
    private void stabilizeHangingHead() {
        if (!fixedTetherNeck || fixedTetherAnchor == null) return;
        var neck = points[NECK];
        var head = points[HEAD];
        var chest = points[CHEST];
        double hx = head.x - neck.x;
        double hy = head.y - neck.y;
        double hz = head.z - neck.z;
        double ux = neck.x - chest.x;
        double uy = neck.y - chest.y;
        double uz = neck.z - chest.z;
        double up = Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (up < 1.0e-8) return;
        ux /= up;
        uy /= up;
        uz /= up;
        var left = points[LEFT_SHOULDER];
        var right = points[RIGHT_SHOULDER];
        double rx = left.x - right.x;
        double ry = left.y - right.y;
        double rz = left.z - right.z;
        // This strips the shoulder axis's component along the body axis, so the side direction is
        // perpendicular to it.
        double along = rx * ux + ry * uy + rz * uz;
        rx -= along * ux;
        ry -= along * uy;
        rz -= along * uz;
        double lateral = Math.sqrt(rx * rx + ry * ry + rz * rz);
        if (lateral < 1.0e-8) return;
        rx /= lateral;
        ry /= lateral;
        rz /= lateral;
        double fx = ry * uz - rz * uy;
        double fy = rz * ux - rx * uz;
        double fz = rx * uy - ry * ux;
        double length = hangingHeadLength();
        // Sideways tilt is limited to 0.015 of the head length.
        double side = clamp((hx * rx + hy * ry + hz * rz) / length, -0.015, 0.015);
        double nod = 0.26;
        // Side, nod and vertical form a unit vector. With side 0 and nod 0.26, vertical is about
        // 0.966.
        double vertical = Math.sqrt(Math.max(0.0, 1.0 - side * side - nod * nod));
        // The head is placed at exactly the hanging length from the neck; its velocity is not
        // touched here.
        head.x = neck.x + length * (ux * vertical + rx * side + fx * nod);
        head.y = neck.y + length * (uy * vertical + ry * side + fy * nod);
        head.z = neck.z + length * (uz * vertical + rz * side + fz * nod);
    }

    /**
     * For example, a rest length of 0.25 hangs at 0.22.
     */
    private double hangingHeadLength() { return attachedHeadRestLength * 0.88; }

    /** True when the head already sits at the hanging length, aligned with the neck and nodding forward. */
    private boolean hangingHeadCoherent() {
        var neck = points[NECK];
        var chest = points[CHEST];
        var head = points[HEAD];
        double ax = neck.x - chest.x;
        double ay = neck.y - chest.y;
        double az = neck.z - chest.z;
        double hx = head.x - neck.x;
        double hy = head.y - neck.y;
        double hz = head.z - neck.z;
        double h = Math.sqrt(hx * hx + hy * hy + hz * hz);
        double a = Math.sqrt(ax * ax + ay * ay + az * az);
        var left = points[LEFT_SHOULDER];
        var right = points[RIGHT_SHOULDER];
        double rx = left.x - right.x;
        double ry = left.y - right.y;
        double rz = left.z - right.z;
        double fx = ry * az - rz * ay;
        double fy = rz * ax - rx * az;
        double fz = rx * ay - ry * ax;
        double f = Math.sqrt(fx * fx + fy * fy + fz * fz);
        // The nod is the cosine between the head direction and the front direction. It must lie
        // within 0.2..0.32, around the 0.26 that stabilizeHangingHead sets.
        double nod = f > 1.0e-8 && h > 1.0e-8 ? (fx * hx + fy * hy + fz * hz) / (f * h) : 0.0;
        // The length must be within 0.01, and the head within about 20 degrees of the body axis
        // (cosine 0.94).
        return a > 1.0e-8 && h > 1.0e-8 && Math.abs(h - hangingHeadLength()) < 0.01
                && (ax * hx + ay * hy + az * hz) / (a * h) >= 0.94 && nod >= 0.2 && nod <= 0.32;
    }

    private static final ThreadLocal<ArrayDeque<SharedCollisionFrame>> COLLISION_FRAME_POOL =
            ThreadLocal.withInitial(ArrayDeque::new);

    public static void clearCollisionGeometryCache() {
        CorpseCollisionGeometry.clear();
    }

    /** Opens a nested collision frame for this thread, reusing a pooled one when available. */
    public static void beginSharedCollisionFrame() {
        SharedCollisionFrame frame = COLLISION_FRAME_POOL.get().pollFirst();
        if (frame == null) frame = new SharedCollisionFrame();
        // The parent link lets frames nest; ending one restores the outer frame.
        frame.parent = SHARED_COLLISION_FRAME.get();
        SHARED_COLLISION_FRAME.set(frame);
        // Every frame opens a water frame, and endSharedCollisionFrame closes it.
        CorpseWaterWorld.begin();
    }

    /** Closes the innermost collision frame and keeps up to four frames pooled. */
    public static void endSharedCollisionFrame() {
        SharedCollisionFrame frame = SHARED_COLLISION_FRAME.get();
        // Ending with no open frame does nothing, including no water frame end.
        if (frame == null) return;
        SHARED_COLLISION_FRAME.set(frame.parent);
        frame.parent = null;
        CorpseWaterWorld.end();
        frame.recycle();
        ArrayDeque<SharedCollisionFrame> pool = COLLISION_FRAME_POOL.get();
        // At most four frames stay pooled per thread; extras are dropped.
        if (pool.size() < 4) pool.addFirst(frame);
    }

    /** World positions of the spawn-pose points, including the detached head's extra points when present. */
    public static IntFunction<Vec3> arrowSourcePoints(SpawnCorpsePacket packet) {
        double width = CorpseSizeLimits.width(packet.width());
        double height = CorpseSizeLimits.height(packet.height());
        // A non-finite yaw falls back to 0.
        double yaw = Math.toRadians(Float.isFinite(packet.bodyYaw()) ? packet.bodyYaw() : 0.0);
        double rx = Math.cos(yaw);
        double rz = Math.sin(yaw);
        Node[] nodes = layout(packet.rigProfile(), width, height, packet.baby());
        // The first 17 points come from the layout; 19 slots are allocated only for a detached
        // head.
        Vec3[] points = new Vec3[packet.headDetached() ? 19 : 17];
        for (int i = 0; i < 17; i++) {
            Node n = nodes[i];
            // The yaw turns the local right and forward axes. Right is (cos, sin) and forward is
            // (-sin, cos) in x and z.
            points[i] = new Vec3(packet.x() + rx * n.right - rz * n.forward, packet.y() + n.up,
                    packet.z() + rz * n.right + rx * n.forward);
        }
        if (packet.headDetached()) {
            // For example, head radius 0.25 and width 0.6 give 0.15, then 0.105 after the 0.7
            // factor. The result always lies within 0.065..0.28.
            double extent = clamp(clamp(nodes[HEAD].radius * width, 0.035, 0.45) * 0.7, 0.065, 0.28);
            points[HEAD_DOWN] = points[HEAD].m_82520_(0.0, -extent, 0.0);
            points[HEAD_RIGHT] = points[HEAD].m_82520_(rx * extent, 0.0, rz * extent);
        }
        // With the head attached, asking for index 17 or 18 throws ArrayIndexOutOfBoundsException.
        return index -> points[index];
    }
}
