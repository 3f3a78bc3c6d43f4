/*
 * Simulates a corpse on the server as a ragdoll of point particles: elbows and knees are rebuilt
 * as midpoints, and all other points are moved directly. The constructor builds a posed body from
 * a rig layout, then adds seeded limb motion, a topple and distance constraints. Each tick
 * predicts positions from velocity, gravity and water. It then runs six solver passes over the
 * tether, the constraints, capsule self collision and sphere sweeps against cached block boxes,
 * and derives new velocities from how far each particle moved. Carry, release, tether, projectile
 * and detached-head paths share the particle array, the constraint list, the sleep counters and
 * one CollisionWorld, which needs begin(level) before any query. Callers that step many corpses
 * can wrap them in beginSharedCollisionFrame and endSharedCollisionFrame on the same thread so
 * block boxes are cached once per frame.
 */
package dev.lanvabex.server.physics;
import dev.lanvabex.CorpseProjectileMath;
import dev.lanvabex.CorpseRigProfile;
import dev.lanvabex.CorpseSideFall;
import dev.lanvabex.CorpseSizeLimits;
import dev.lanvabex.CorpseSuspensionGeometry;
import dev.lanvabex.CorpseWaterDynamics;
import dev.lanvabex.network.SpawnCorpsePacket;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ServerCorpsePhysics {

    /**
     * Rig-space offset of one particle. right and forward are turned into world axes from the body
     * yaw, up is added to the spawn height, radius is a factor that is multiplied by body width
     * and clamped when the particle is created, and the last value becomes the particle's inverse
     * mass.
     */
    private record Node(double right, double up, double forward, double radius, double inverseMass) {}

    /**
     * Collision sphere placed on the segment between two particles at a fixed fraction: 0 sits on
     * first and 1 on second. Contacts on a probe are pushed back onto both endpoints, so probes
     * cover the gaps between joint spheres.
     */
    private record Probe(int first, int second, double fraction, double radius) {}

    /**
     * Body-part capsule used for self collision and projectile hits: the segment from first to
     * second, trimmed to [startFraction, endFraction], with a radius. The torso, for example, runs
     * from 0.15 to 0.92 of pelvis to chest, so it stays clear of the capsules that start near
     * those joints.
     */
    private record SelfCapsule(int first, int second, double startFraction, double endFraction, double radius) {}

    /**
     * Scratch result of computeClosestSegments, kept as one instance so no object is created per
     * capsule pair. Every call overwrites it, so a caller must read it before it tests the next
     * pair.
     */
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

    /**
     * Callback through which CollisionWorld reports a contact point and approach speed. It is
     * bound to recordBodyImpact, and CollisionWorld holds it only when a step passes it to begin.
     */
    @FunctionalInterface
    private interface BodyImpactRecorder {
        void record(double x, double y, double z, double approachSpeed);
    }

    /**
     * Particle slots. Slots 0 to 16 come from the rig layout for every profile. Slots 17 and 18
     * are created only for a detached head, which then has three points tied into a rigid
     * triangle.
     */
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

    /**
     * Water sampler sized to every particle slot. sampleWater fills its tracked set and copies its
     * answers onto the particles.
     */
    private CorpseWaterWorld water;
    /**
     * Corpse density relative to water, kept in [0.6, 4.0]. In Particle.integrate buoyancy points
     * upward once immersion exceeds the particle's fluid density, so values below 1.0 float at
     * full immersion.
     */
    private double waterDensity;
    /**
     * Set when the body went to sleep held up by floating support; restoreState keeps it only for
     * a sleeping body.
     */
    private boolean waterRest;
    /**
     * False after construction and after restoreState. The first sampleWater call then reports a
     * change for a wet body that is not resting on water, which wakes a sleeping one.
     */
    private boolean waterInitialized;

    /**
     * Step and motion values: one twentieth of a second per step, gravity 18 per second squared
     * and a speed cap of 12.
     */
    private static final double DT = 1.0 / 20.0;
    private static final double GRAVITY = 18.0;
    private static final double MAX_SPEED = 12.0;
    private static final int SOLVER_ITERATIONS = 6;
    private static final int SLEEP_STEPS = 30;
    private static final double SLEEP_SPEED_SQR = 0.0064;
    private static final double REST_JITTER_SPEED_SQR = 0.20 * 0.20;
    private static final double REST_POSE_SPAN_SQR = 0.0001;
    /**
     * Self-collision tuning: 0.68 of each overlap is corrected per pass, overlaps within 0.0025 of
     * touching are left alone, and initial capsules are shrunk to 96% of their natural clearance.
     */
    private static final double SELF_COLLISION_STIFFNESS = 0.68;
    private static final double SELF_COLLISION_SLOP = 0.0025;
    private static final double INITIAL_SELF_CLEARANCE = 0.96;
    /**
     * Slots of selfCapsules and projectileRadii. ProjectileHit.part uses the same numbering, so
     * part 1 is the head.
     */
    private static final int TORSO_CAPSULE = 0;
    private static final int HEAD_CAPSULE = 1;
    private static final int LEFT_ARM_CAPSULE = 2;
    private static final int RIGHT_ARM_CAPSULE = 3;
    private static final int LEFT_LEG_CAPSULE = 4;
    private static final int RIGHT_LEG_CAPSULE = 5;
    /**
     * Salts for limbRandom. Each distinct salt gives the same corpse its own reproducible random
     * stream.
     */
    private static final long LEFT_ARM_MOTION_SALT = 5495876248464872013L;
    private static final long RIGHT_ARM_MOTION_SALT = 5928786961669116493L;
    private static final long LEFT_LEG_MOTION_SALT = 5495876248465589575L;
    private static final long RIGHT_LEG_MOTION_SALT = 5928786961669834055L;
    private static final long HEAD_MOTION_SALT = 5207640306036197699L;
    private static final long DETACHED_HEAD_LAUNCH_SALT = 5207640306036264515L;

    /** Ignores non-finite densities, clamps the rest and wakes a wet or floating corpse when the density changes. */
    public void setWaterDensity(double density) {
        if (!Double.isFinite(density)) return;
        // Clamped before the comparison. For example 5.0 becomes 4.0, so sending 5.0 again while
        // 4.0 is stored returns early and does not wake the body.
        density = clamp(density, 0.6, 4.0);
        if (Math.abs(waterDensity - density) < 1.0e-8) return;
        waterDensity = density;
        // Only a body that water can affect is woken. Density enters only buoyancy and the
        // floating check, so a dry sleeping body stays asleep.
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
            // With headOnly set, only a detached head's base point passes this filter, and the two
            // extra head points are added below. For an attached head nothing passes, so headOnly
            // is meaningful only for detached heads.
            if (headOnly && !isDetachedHeadIndex(point)) continue;
            // A head that is collected or not simulated is left out of tracking.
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
        // The second argument is true only for a full-body sample of a sleeping corpse.
        boolean changed = water.sample(level, sleeping && !headOnly);
        // Every slot is overwritten here, tracked or not, including the elbow and knee midpoints.
        for (int i = 0; i < points.length; i++) {
            var s = points[i];
            s.immersion = water.fraction(i);
            // Wrists, ankles and head points get a density of at least 1.025 when the body would
            // float. Their buoyancy then stays downward at full immersion, so limbs hang below a
            // floating torso; for example waterDensity 0.9 gives the torso 0.9 and the hands
            // 1.025.
            boolean extremity = i == HEAD || i == LEFT_WRIST || i == RIGHT_WRIST ||
                    i == LEFT_ANKLE || i == RIGHT_ANKLE || i >= HEAD_DOWN;
            s.fluidDensity = waterDensity < 1.0 && extremity ? Math.max(1.025, waterDensity) : waterDensity;
            s.flowX = water.flow(i, 0);
            s.flowY = water.flow(i, 1);
            s.flowZ = water.flow(i, 2);
        }
        // The first sample after construction or restore reports a change for a wet body that is
        // not resting on water, so a sleeping audit treats it as unsupported and wakes it.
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
            // A particle's weight is its mass, the reciprocal of its inverse mass, with the
            // inverse mass floored at 0.01 so a zero inverse mass counts as 100.
            double particleWeight = 1.0 / Math.max(0.01, s.inverseMass);
            // immersion / fluidDensity - 1 is the net vertical push per unit weight that integrate
            // applies, and 0 means the particle is in balance. For example density 0.8 with
            // immersion 0.8 gives 0.
            weightedGap += (s.immersion / s.fluidDensity - 1.0) * particleWeight;
            weight += particleWeight;
        }
        // Floating holds when the weighted mean gap is under 0.025 either way: a mean of 0.02
        // passes and 0.03 fails.
        return Math.abs(weightedGap / Math.max(0.01, weight)) < 0.025;
    }

    /**
     * Capsule index pairs tested for self collision: all fifteen pairs of the six capsules except
     * torso with head (0,1). solveSelfCollisions adds that pair on its own, and only for a
     * detached head.
     */
    private static final int[][] SELF_CAPSULE_PAIRS = {{0, 2}, {0, 3}, {0, 4}, {0, 5}, {1, 2}, {1, 3}, {1, 4}, {1, 5},
            {2, 3}, {2, 4}, {2, 5}, {3, 4}, {3, 5}, {4, 5}};
    /**
     * Particles integrated and collided directly, thirteen slots. Elbows and knees (5, 8, 11, 14)
     * are left out because deriveMidpoints rewrites them, and a detached head's points 17 and 18
     * are handled separately.
     */
    private static final int[] ACTIVE_BASE = {0, 1, 2, 3, 4, 6, 7, 9, 10, 12, 13, 15, 16};
    // Points moved directly toward the carry target when the correction is small.
    private static final int[] CARRY_GRIP = {0, 1, 2, 4, 7, 10, 13, 16};
    /**
     * Particles whose ground contact counts as torso support: pelvis, chest, both shoulders, both
     * hips and point 16. The neck, head, wrists and ankles do not count.
     */
    private static final int[] TORSO_SUPPORT_POINTS = {0, 1, 4, 7, 10, 13, 16};
    private static final int[] DETACHED_HEAD_POINTS = {3, 17, 18};
    /**
     * Carry values: the share of velocity kept per carry step, the squared 0.5-block jump above
     * which a carry step moves the whole body, and the overlap and constraint tolerances of the
     * clear-pose checks.
     */
    private static final double CARRY_BODY_VELOCITY_RETENTION = 0.3333333333333333;
    private static final double CARRY_SNAP_STOP_DISTANCE_SQR = 0.25;
    private static final double SAFE_BODY_PENETRATION_SLOP = 0.0005;
    private static final double SAFE_BODY_CONSTRAINT_TOLERANCE = 0.025;
    /**
     * Release search: offsets grow in 0.25-block steps up to 4 blocks.
     */
    private static final double SAFE_RELEASE_SEARCH_STEP = 0.25;
    private static final double SAFE_RELEASE_SEARCH_RADIUS = 4.0;
    /**
     * Impact speed thresholds: 0.6 for the torso, 0.7 for the rest. A placement reports a fixed
     * 0.6 after a 0.075 support probe. After two steps with no body contact, impacts are armed
     * again.
     */
    private static final double MINIMUM_TORSO_IMPACT_SPEED = 0.6;
    private static final double MINIMUM_EXTREMITY_IMPACT_SPEED = 0.7;
    private static final double RELEASE_BODY_SUPPORT_DISTANCE = 0.075;
    private static final int BODY_IMPACT_REARM_AIR_TICKS = 2;
    /**
     * Innermost open collision frame of this thread. Outside a frame it is null, and
     * CollisionWorld.begin then clears and uses its private cache.
     */
    private static final ThreadLocal<SharedCollisionFrame> SHARED_COLLISION_FRAME = new ThreadLocal<>();

    /**
     * All particles, 17 or 19 slots. Constraints, probes and capsules refer to them by index or by
     * object, and the array is filled only in the constructor, so these Particle objects live as
     * long as the simulation.
     */
    private final Particle[] points;
    /**
     * Distance constraints holding Particle references. buildConstraints takes each rest length
     * from the pose at the moment it runs, and the neck tether code replaces the neck joint in
     * place.
     */
    private final List<Constraint> constraints = new ArrayList<>();
    private final Probe[] probes;
    private final SelfCapsule[] selfCapsules;
    private final ClosestSegments closestSegments = new ClosestSegments();
    /**
     * Block-box lookup and contact solver. Its queries read the level set by the last begin call,
     * so every entry point calls begin before it queries.
     */
    private final CollisionWorld collisionWorld = new CollisionWorld();
    /**
     * One recorder instance, passed to CollisionWorld.begin by tick so impacts found during world
     * contacts reach recordBodyImpact.
     */
    private final BodyImpactRecorder impactRecorder = this::recordBodyImpact;
    private final CorpseRigProfile rigProfile;
    private final boolean detachedHead;
    /**
     * x, y, z triples per slot of the last carried pose that was clear of terrain and within
     * constraint tolerance. The slots of a detached head are never written.
     */
    private final double[] lastSafeCarryBodyPose;
    /**
     * Per-coordinate minimum and maximum of each particle since the current rest window began; see
     * updateRestPoseWindow.
     */
    private final double[] restPoseMinimum;
    private final double[] restPoseMaximum;
    /**
     * Once true it stays true. The head is then stopped, dropped from simulation and ignored by
     * projectile hits.
     */
    private boolean detachedHeadCollected;
    /**
     * Set by freezeDetachedHeadForBurial and not cleared in this class.
     * updateDetachedHeadSimulation then keeps the head disabled, and impulses are refused.
     */
    private boolean detachedHeadBurialFrozen;
    /**
     * Consecutive calm steps inside the rest window; reaching 30 lets the body sleep.
     */
    private int stillSteps;
    /**
     * Ticks since the last support audit of a sleeping body; an audit runs once 20 have built up.
     */
    private int supportCheckTicks;
    private boolean sleeping;
    /**
     * Snapshot from the last audit that found support. sleepingTerrainUnchanged compares against
     * it to skip the next audit.
     */
    private double[] auditedSleepingPose;
    private int auditedSleepingMask;
    private double auditedWaterDensity;
    private int ageTicks;

    /**
     * Packs the three settings that decide which particles an audit checks into bits: 1 for a
     * simulated head, 2 for a collected head, 4 for a tether. A simulated head with a tether gives
     * 5.
     */
    private int sleepingMask() {
        return (detachedHeadSimulationEnabled ? 1 : 0) | (detachedHeadCollected ? 2 : 0)
                | (fixedTetherAnchor != null ? 4 : 0);
    }

    /** True when no particle moved and nothing relevant changed since the sleeping pose was last audited. */
    private boolean sleepingTerrainUnchanged() {
        // No snapshot yet, or a change in head state, tether or density, forces a full audit.
        if (auditedSleepingPose == null || auditedSleepingMask != sleepingMask()
                || auditedWaterDensity != waterDensity) return false;
        for (int i = 0; i < points.length; i++) {
            var s = points[i];
            // Exact comparison, so any change at all in any coordinate counts as moved.
            int at = i * 3;
            if (s.x != auditedSleepingPose[at] || s.y != auditedSleepingPose[at + 1]
                    || s.z != auditedSleepingPose[at + 2]) return false;
        }
        return true;
    }

    /**
     * Stores positions, head flags and density after an audit found support, so the next audit can
     * take the fast path while none of them changes.
     */
    private void rememberSleepingPose() {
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

    /**
     * Recomputed by updateDetachedHeadSimulation each step. It is false while the head is
     * collected, frozen for burial or fails the loaded-cell check, and always true for an attached
     * head.
     */
    private boolean detachedHeadSimulationEnabled = true;
    /**
     * Set by carryToward and cleared by tick, tickDetachedHead, release and burial calls. While it
     * is set, saveState writes the remembered carry pose and zero body velocity.
     */
    private boolean beingCarried;
    private boolean detachedHeadSleeping;
    private int detachedHeadStillSteps;
    private int detachedHeadSupportCheckTicks;
    /**
     * Whether lastSafeCarryBodyPose holds a pose from the current carry. Every release clears it.
     */
    private boolean hasLastSafeCarryBodyPose;
    /**
     * An impact is reported at most once per contact. After one is recorded this stays false until
     * the body spends two steps in a row with no grounded body point.
     */
    private boolean bodyImpactArmed = true;
    private int unsupportedBodyImpactTicks;
    /**
     * Strongest impact of the current step. It is reset at each step start and handed out once by
     * consumeBodyImpact.
     */
    @Nullable
    private Vec3 pendingBodyImpact;
    private double pendingBodyImpactSpeed;
    /**
     * Set for one tick while the torso has no support, so limbs slide along terrain instead of
     * stopping at each hit.
     */
    private boolean slidingExtremities;
    private Vec3 fixedTetherAnchor;
    private double fixedTetherLength;
    /**
     * Neck hang mode, used only for upright rigs with an attached head. The rope then pulls at a
     * point behind the chest, and the neck-to-head joint is shortened.
     */
    private boolean fixedTetherNeck;
    /**
     * Set when a tether is cleared and reset when the body next sleeps or gets a new tether. While
     * it is set, wrists and ankles are left out of the rest window, so limbs still settling do not
     * keep the body awake.
     */
    private boolean settlingAfterTetherRelease;
    private boolean draggedThisStep;
    /**
     * Neck-to-head distance measured in the constructor after the spawn pose is final. A neck hang
     * shortens that joint to 0.88 of it.
     */
    private final double attachedHeadRestLength;
    /**
     * Rope point cached by updateNeckRopePoint; it is stale until that method runs again.
     */
    private double neckRopeX;
    private double neckRopeY;
    private double neckRopeZ;
    /**
     * Projectile hit radius per capsule slot, combined with the capsule radius by taking the
     * larger.
     */
    private final double[] projectileRadii;

    public void setFixedTether(Vec3 anchor, double length, boolean neck) {
        // Rejects a missing or non-finite anchor and lengths outside [0.25, 8.0]; for example 0.2
        // or 9 leave the current tether in place.
        if (anchor == null || !Double.isFinite(anchor.f_82479_) || !Double.isFinite(anchor.f_82480_)
                || !Double.isFinite(anchor.f_82481_) || !Double.isFinite(length) || length < 0.25 || length > 8.0) return;
        // Neck mode falls back to a chest tether for rigs that are not upright or have a detached
        // head.
        boolean useNeck = neck && rigProfile == CorpseRigProfile.UPRIGHT && !detachedHead;
        // Sending the same tether again does nothing, so repeated calls do not wake a settled
        // hang.
        if (anchor.equals(fixedTetherAnchor) && length == fixedTetherLength && useNeck == fixedTetherNeck) return;
        // restoreFixedTether does the bookkeeping. Clearing the settle flag and waking
        // unconditionally is what makes this call start a new hang.
        restoreFixedTether(anchor, length, useNeck);
        settlingAfterTetherRelease = false;
        wakeForTerrainChange();
    }

    public void restoreFixedTether(Vec3 anchor, double length, boolean neck) {
        fixedTetherAnchor = anchor;
        fixedTetherLength = length;
        fixedTetherNeck = neck && rigProfile == CorpseRigProfile.UPRIGHT && !detachedHead;
        // A chest tether changes no joint and does not wake the body here.
        if (!fixedTetherNeck) return;
        // A neck hang shortens the neck-to-head joint to the hanging length.
        for (int i = 0; i < constraints.size(); i++) {
            Constraint joint = constraints.get(i);
            // The neck joint is matched in either particle order, and only the first match is
            // replaced.
            if (joint.a == points[NECK] && joint.b == points[HEAD] || joint.a == points[HEAD] && joint.b == points[NECK]) {
                // Equal minimum and maximum make a fixed-length joint at 0.88 of the attached rest
                // length with stiffness 0.98. The upright chest–neck–head angle range built
                // earlier is left as it was.
                constraints.set(i,
                        new Constraint(points[NECK], points[HEAD], hangingHeadLength(), hangingHeadLength(), 0.98));
                break;
            }
        }
        // The body stays asleep only if the head is already in hanging shape and the rope point's
        // measure against the anchor is within 0.03 of the length, as when a settled hang is
        // restored.
        if (hangingHeadCoherent() && Math.abs(tetherAttachment(true).m_82554_(anchor) - length) <= 0.03) return;
        wakeForTerrainChange();
    }

    public void clearFixedTether() {
        if (fixedTetherAnchor == null) return;
        fixedTetherAnchor = null;
        // Only a neck hang altered the neck joint, so only then is the attached rest length put
        // back.
        if (fixedTetherNeck) {
            // The neck-to-head joint returns to its attached rest length.
            for (int i = 0; i < constraints.size(); i++) {
                Constraint joint = constraints.get(i);
                if (joint.a == points[NECK] && joint.b == points[HEAD] || joint.a == points[HEAD] && joint.b == points[NECK]) {
                    constraints.set(i, new Constraint(points[NECK], points[HEAD], attachedHeadRestLength,
                            attachedHeadRestLength, 0.98));
                    break;
                }
            }
        }
        // Starts the settle phase, in which updateRestPoseWindow ignores wrists and ankles until
        // the body sleeps.
        settlingAfterTetherRelease = true;
        wakeForTerrainChange();
    }

    public boolean fixedTether() { return fixedTetherAnchor != null; }

    /**
     * In neck mode this refreshes and returns the rope point behind the chest; otherwise it
     * returns the chest particle, which chest tethers and pullTetherToward also use. The argument
     * is honoured even when no neck tether is set.
     */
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
        // Unit up axis from chest to neck; a collapsed spine falls back to world up.
        double ux = neck.x - chest.x;
        double uy = neck.y - chest.y;
        double uz = neck.z - chest.z;
        double u = Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (u > 1.0e-8) {
            ux /= u;
            uy /= u;
            uz /= u;
        } else {
            ux = 0.0;
            uy = 1.0;
            uz = 0.0;
        }
        // The cross product of the right-to-left shoulder line with up gives a vector
        // perpendicular to both. The rope point is the chest minus that vector scaled to the rear
        // clearance for the hanging head length.
        double rx = left.x - right.x;
        double ry = left.y - right.y;
        double rz = left.z - right.z;
        double fx = ry * uz - rz * uy;
        double fy = rz * ux - rx * uz;
        double fz = rx * uy - ry * ux;
        double length = Math.sqrt(fx * fx + fy * fy + fz * fz);
        double clearance = CorpseSuspensionGeometry.rearClearance(hangingHeadLength());
        // Shoulders lined up with the spine give a zero cross product, and the rope point then
        // falls on the chest.
        double scale = length > 1.0e-8 ? clearance / length : 0.0;
        neckRopeX = chest.x - fx * scale;
        neckRopeY = chest.y - fy * scale;
        neckRopeZ = chest.z - fz * scale;
    }

    /** Pulls the tethered particle back inside the rope length, at most 0.12 per pass. */
    private void solveFixedTether() {
        if (fixedTetherAnchor == null) return;
        // In neck mode the distance is measured from the rope point, but the correction moves the
        // neck particle; the constraints then carry the rest of the body after it.
        var s = points[fixedTetherNeck ? NECK : CHEST];
        if (fixedTetherNeck) updateNeckRopePoint();
        double dx = (fixedTetherNeck ? neckRopeX : s.x) - fixedTetherAnchor.f_82479_;
        double dy = (fixedTetherNeck ? neckRopeY : s.y) - fixedTetherAnchor.f_82480_;
        double dz = (fixedTetherNeck ? neckRopeZ : s.z) - fixedTetherAnchor.f_82481_;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance > fixedTetherLength && distance > 1.0e-8) {
            // At most 0.12 per call. tick calls this twice in each of six passes, so a rope 0.5
            // too long is pulled in 0.12 at a time and can gain up to 1.44 per tick.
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
        // Up axis runs from chest to neck; a collapsed spine skips the stabilization.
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
        // The shoulder line has its part along up removed and is normalised, and forward is the
        // cross product of the two, so right, up and forward are mutually perpendicular unit axes.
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
        // Sideways tilt keeps the head's current lateral share, clamped to ±0.015 of the length,
        // so the head can barely lean.
        double side = clamp((hx * rx + hy * ry + hz * rz) / length, -0.015, 0.015);
        // With nod 0.26 and side at most 0.015, the vertical share is sqrt(1 - side² - 0.0676),
        // about 0.966, which makes the combined direction a unit vector.
        double nod = 0.26;
        double vertical = Math.sqrt(Math.max(0.0, 1.0 - side * side - nod * nod));
        // The head is placed exactly at the hanging length along this direction, overriding where
        // the constraints left it.
        head.x = neck.x + length * (ux * vertical + rx * side + fx * nod);
        head.y = neck.y + length * (uy * vertical + ry * side + fy * nod);
        head.z = neck.z + length * (uz * vertical + rz * side + fz * nod);
    }

    /**
     * For example an attached rest length of 0.25 hangs at 0.22.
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
        // nod is the cosine between the head direction and forward. stabilizeHangingHead produces
        // 0.26, which lies inside the accepted band of 0.2 to 0.32.
        double nod = f > 1.0e-8 && h > 1.0e-8 ? (fx * hx + fy * hy + fz * hz) / (f * h) : 0.0;
        // The head length must also be within 0.01 of the hanging length, and the head within
        // about 20 degrees (cosine 0.94) of the chest-to-neck axis.
        return a > 1.0e-8 && h > 1.0e-8 && Math.abs(h - hangingHeadLength()) < 0.01
                && (ax * hx + ay * hy + az * hz) / (a * h) >= 0.94 && nod >= 0.2 && nod <= 0.32;
    }

    /**
     * Per-thread pool of closed frames kept for reuse, at most four.
     */
    private static final ThreadLocal<ArrayDeque<SharedCollisionFrame>> COLLISION_FRAME_POOL =
            ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Clears the geometry cache held by CorpseCollisionGeometry. Open frames and each corpse's
     * private cache are not touched here.
     */
    public static void clearCollisionGeometryCache() {
        CorpseCollisionGeometry.clear();
    }

    /** Opens a nested collision frame for this thread, reusing a pooled one when available. */
    public static void beginSharedCollisionFrame() {
        SharedCollisionFrame frame = COLLISION_FRAME_POOL.get().pollFirst();
        if (frame == null) frame = new SharedCollisionFrame();
        // Frames nest: the new frame remembers the current one and takes its place, so each begin
        // must be paired with one end on the same thread.
        frame.parent = SHARED_COLLISION_FRAME.get();
        SHARED_COLLISION_FRAME.set(frame);
        // Water sampling opens a matching frame, closed again by endSharedCollisionFrame.
        CorpseWaterWorld.begin();
    }

    /** Closes the innermost collision frame and keeps up to four frames pooled. */
    public static void endSharedCollisionFrame() {
        SharedCollisionFrame frame = SHARED_COLLISION_FRAME.get();
        // An end with no open frame is ignored, and the water frame is not ended either.
        if (frame == null) return;
        SHARED_COLLISION_FRAME.set(frame.parent);
        frame.parent = null;
        CorpseWaterWorld.end();
        // The frame's caches are cleared before pooling, so a reused frame starts empty while
        // keeping a few emptied maps.
        frame.recycle();
        ArrayDeque<SharedCollisionFrame> pool = COLLISION_FRAME_POOL.get();
        if (pool.size() < 4) pool.addFirst(frame);
    }

    /** World positions of the spawn-pose points, including the detached head's extra points when present. */
    public static IntFunction<Vec3> arrowSourcePoints(SpawnCorpsePacket packet) {
        double width = CorpseSizeLimits.width(packet.width());
        double height = CorpseSizeLimits.height(packet.height());
        // A non-finite yaw falls back to 0.
        double yaw = Math.toRadians(Float.isFinite(packet.bodyYaw()) ? packet.bodyYaw() : 0.0);
        // The right axis is (cos yaw, sin yaw); forward is (-sin yaw, cos yaw), written inline
        // below as -rz and rx, the same axes the constructor uses.
        double rx = Math.cos(yaw);
        double rz = Math.sin(yaw);
        Node[] nodes = layout(packet.rigProfile(), width, height, packet.baby());
        Vec3[] points = new Vec3[packet.headDetached() ? 19 : 17];
        // These are raw layout positions, without the limb motion and topple that the constructor
        // applies afterwards.
        for (int i = 0; i < 17; i++) {
            Node n = nodes[i];
            points[i] = new Vec3(packet.x() + rx * n.right - rz * n.forward, packet.y() + n.up,
                    packet.z() + rz * n.right + rx * n.forward);
        }
        if (packet.headDetached()) {
            // Same head-extent formula as the constructor: the radius factor times width is
            // clamped to [0.035, 0.45], and 70% of that is clamped to [0.065, 0.28]. Width 0.6
            // with factor 0.4 gives 0.24, then 0.168.
            double extent = clamp(clamp(nodes[HEAD].radius * width, 0.035, 0.45) * 0.7, 0.065, 0.28);
            // The two extra head slots get the same placement the constructor gives slots 17 and
            // 18.
            points[HEAD_DOWN] = points[HEAD].m_82520_(0.0, -extent, 0.0);
            points[HEAD_RIGHT] = points[HEAD].m_82520_(rx * extent, 0.0, rz * extent);
        }
        // The lambda captures the array, so asking for slot 17 or 18 of an attached head is out of
        // range and throws.
        return index -> points[index];
    }

    public ServerCorpsePhysics(SpawnCorpsePacket packet) {
        // Order matters: particles are created from the layout, limb motion and topple reshape
        // them, head extras are built from the final head, and only then are probes, capsules and
        // constraints made. Constraint lengths, capsule shrinking and the neck rest length all
        // read that final spawn pose.
        double width = CorpseSizeLimits.width(packet.width()); double height = CorpseSizeLimits.height(packet.height());
        rigProfile = packet.rigProfile(); detachedHead = packet.headDetached();
        detachedHeadCollected = packet.headCollected();
        double yaw = Math.toRadians(Float.isFinite(packet.bodyYaw()) ? packet.bodyYaw() : 0.0F);
        // (fx, fz) is the forward axis, the right axis turned 90 degrees about the vertical.
        double rx = Math.cos(yaw), rz = Math.sin(yaw); double fx = -rz, fz = rx;
        // The water sampler is sized to every slot, including midpoints and head extras.
        Node[] layout = layout(packet.rigProfile(), width, height, packet.baby()); points = new Particle[detachedHead ? 19 : 17]; water = new CorpseWaterWorld(points.length);
        waterDensity = CorpseWaterDynamics.density(packet.entityType().toString(), packet.corpseId(), true, 0, false, 0.0D);
        lastSafeCarryBodyPose = new double[points.length * 3];
        restPoseMinimum = new double[points.length * 3];
        restPoseMaximum = new double[points.length * 3];

        // Seeded from the corpse id, so the same corpse always scatters the same way.
        long seed = packet.corpseId().getMostSignificantBits() ^ Long.rotateLeft(packet.corpseId().getLeastSignificantBits(), 29);
        RandomSource random = RandomSource.m_216335_(seed);
        // The head launch uses its own stream, so the body's draws come out the same whether or
        // not the head is detached.
        RandomSource detachedHeadRandom = limbRandom(packet.corpseId(), 5207640306036264515L);
        // The velocity is turned by a random yaw: a draw of 0 gives -16 degrees and 0.5 gives
        // none.
        double impulseYaw = Math.toRadians((random.m_188500_() * 32.0D) - 16.0D);
        double cos = Math.cos(impulseYaw);
        double sin = Math.sin(impulseYaw);
        // Each axis is clamped to ±0.6 and multiplied by 20, matching Particle, which moves by
        // velocity times 0.05 per step; 0.6 becomes 12, the speed cap.
        double baseVx = sanitizeVelocity(packet.velocityX()) * 20.0D;
        double baseVy = sanitizeVelocity(packet.velocityY()) * 20.0D;
        double baseVz = sanitizeVelocity(packet.velocityZ()) * 20.0D;
        double rotatedX = baseVx * cos - baseVz * sin;
        double rotatedZ = baseVx * sin + baseVz * cos;
        // Each horizontal axis is scaled separately by 0.82 plus 0.38 times a draw.
        rotatedX *= 0.82D + random.m_188500_() * 0.38D;
        rotatedZ *= 0.82D + random.m_188500_() * 0.38D;
        double outwardSpread = 0.10D + random.m_188500_() * 0.18D;
        // Spin shrinks as the body grows. A draw of 1 on a body 0.6 wide and 1.8 tall gives 0.65 /
        // 1.8, about 0.36.
        double spin = ((random.m_188500_() * 2.0D) - 1.0D) * 0.65D / Math.max(0.6D, Math.max(width, height));
        for (int i = 0; i < 17; i++) {
            Node n = layout[i];
            double x = packet.x() + rx * n.right + fx * n.forward; double y = packet.y() + n.up;
            double z = packet.z() + rz * n.right + fz * n.forward;
            // The sideways push scales with the node's right offset relative to half the width
            // (with that half floored at 0.075), so nodes on the centre line get none.
            double lateral = outwardSpread * Mth.m_14008_(n.right / Math.max(0.075D, width * 0.5D), -1.0D, 1.0D);
            // The spin term adds forward velocity in proportion to minus the right offset, so the
            // two sides move in opposite directions and the body starts to turn.
            double vx = rotatedX + rx * lateral + fx * (-n.right * spin);
            double vy = baseVy + (random.m_188500_() - 0.5D) * 0.24D;
            double vz = rotatedZ + rz * lateral + fz * (-n.right * spin);
            // A detached head is also launched forward and upward, with a small sideways part,
            // from its own stream.
            if (i == 3 && detachedHead) {
                vx += fx * (1.2D + detachedHeadRandom.m_188500_() * 1.4D) + rx * (detachedHeadRandom.m_188500_() - 0.5D);
                vy += 1.1D + detachedHeadRandom.m_188500_() * 1.5D;
                vz += fz * (1.2D + detachedHeadRandom.m_188500_() * 1.4D) + rz * (detachedHeadRandom.m_188500_() - 0.5D);
            }
            // An attached upright head gets inverse mass 0.60 instead of the layout's 0.85, so it
            // is heavier relative to the neck.
            double inverseMass = i == 3 && rigProfile == CorpseRigProfile.UPRIGHT && !detachedHead ? 0.60D : n.inverseMass;
            // Radius is the layout factor times width, clamped to [0.035, 0.45]; factor 0.4 at
            // width 0.6 gives 0.24. The Particle constructor caps the initial speed at 12.
            points[i] = new Particle(x, y, z, clamp(n.radius * width, 0.035D, 0.45D), inverseMass, vx, vy, vz);
        }
        // Limb motion acts on the layout pose, midpoints are then re-derived, and the topple turns
        // the whole body, lifts it onto packet.y and resets the start positions.
        applyIndependentLimbMotion(packet.corpseId(), rx, rz, fx, fz, width, height);
        deriveMidpoints();
        applyInitialTopple(packet.corpseId(), packet.y(), rx, rz, width, height);
        if (detachedHead) {
            Particle head = points[3];
            // The head extras are built from the toppled head, so they start in the final spawn
            // pose.
            double extent = clamp(head.radius * 0.70D, 0.065D, 0.28D);
            points[17] = new Particle(head.x,                  head.y - extent, head.z,
                    clamp(head.radius * 0.38D, 0.035D, 0.14D), 1.15D, head.vx + fz * 0.35D, head.vy,
                    head.vz - fx * 0.35D);
            points[18] = new Particle(head.x + rx * extent, head.y, head.z + rz * extent,
                    clamp(head.radius * 0.38D, 0.035D, 0.14D), 1.15D, head.vx + fx * 0.35D, head.vy,
                    head.vz + fz * 0.35D);
        }
        probes = buildProbes(packet.rigProfile(), width); selfCapsules = buildSelfCapsules(packet.rigProfile(), width, packet.baby());
        // Hit radius per capsule: torso, head, two arms, two legs. A baby's head gets 0.55 of the
        // width instead of 0.42.
        projectileRadii = new double[] { width * 0.35D, width * (packet.baby() ? 0.55D : 0.42D), width * 0.17D, width * 0.17D, width * 0.18D, width * 0.18D };
        // Measured after topple and limb motion, so this is the spawn pose's neck length rather
        // than the layout's.
        attachedHeadRestLength = distance(points[2], points[3]);
        // Every constraint length is taken from the final spawn pose.
        buildConstraints();
        // Applied last, once all fields exist, so a collected head is stopped and disabled right
        // away.
        if (detachedHeadCollected) setDetachedHeadCollected(true);
    }

    public Vec3 detachedHeadCenter() { Particle h = points[3]; return new Vec3(h.x, h.y, h.z); }

    /**
     * Cube of half-size radius plus tolerance, clamped to [0.20, 1.75], with a negative tolerance
     * treated as 0; radius 0.24 with tolerance 0.5 gives 0.74.
     */
    public AABB detachedHeadBounds(double tolerance) { Particle h = points[3]; double r = clamp(h.radius + Math.max(0.0D, tolerance), 0.20D, 1.75D); return new AABB(h.x - r, h.y - r, h.z - r, h.x + r, h.y + r, h.z + r); }

    /**
     * Can only turn collection on: a false argument or an attached head does nothing. A still
     * count of 30 marks the head as fully at rest.
     */
    public void setDetachedHeadCollected(boolean collected) { if (!detachedHead || !collected) return; detachedHeadCollected = true; detachedHeadSimulationEnabled = false; points[3].stop(); points[17].stop(); points[18].stop(); detachedHeadSleeping = true; detachedHeadStillSteps = 30; }

    /**
     * Ignored once the head is collected. updateDetachedHeadSimulation keeps a frozen head
     * disabled from the next step on.
     */
    public void freezeDetachedHeadForBurial() { if (!detachedHead || detachedHeadCollected) return; detachedHeadBurialFrozen = true; detachedHeadSleeping = true; for (int i : DETACHED_HEAD_POINTS) points[i].stop(); }

    public void impulseDetachedHead(double x, double y, double z) {
        if (!detachedHead || detachedHeadCollected || detachedHeadBurialFrozen) return;
        detachedHeadSleeping = false; detachedHeadStillSteps = 0; detachedHeadSupportCheckTicks = 0;
        // All three head points get the same velocity, so the head is pushed without spin, and
        // each point is capped at speed 12.
        for (int i : DETACHED_HEAD_POINTS) { points[i].vx += x; points[i].vy += y; points[i].vz += z; points[i].clampVelocity(); }
    }

    public AABB bodyBounds(double padding) {
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        // Box around particle centres only, without radii, grown by the padding clamped to [0, 2].
        // A detached head is left out, and the elbow and knee slots are included.
        for (int index = 0; index < points.length; index++) { if (detachedHead && (index == 3 || index == 17 || index == 18)) continue; Particle point = points[index]; minX = Math.min(minX, point.x); minY = Math.min(minY, point.y); minZ = Math.min(minZ, point.z); maxX = Math.max(maxX, point.x); maxY = Math.max(maxY, point.y); maxZ = Math.max(maxZ, point.z); }
        double pad = clamp(padding, 0.0D, 2.0D); return new AABB(minX - pad, minY - pad, minZ - pad, maxX + pad, maxY + pad, maxZ + pad);
    }

    /**
     * Lowest particle surface (centre minus radius) of the body, ignoring a detached head.
     */
    public double bodyMinimumSurfaceY() { double minimum = Double.POSITIVE_INFINITY; for (int index = 0; index < points.length; index++) { if (detachedHead && isDetachedHeadIndex(index)) continue; Particle point = points[index]; minimum = Math.min(minimum, point.y - point.radius); } return minimum; }

    /**
     * Highest particle surface of the body, ignoring a detached head.
     */
    public double bodyMaximumSurfaceY() { double maximum = Double.NEGATIVE_INFINITY; for (int index = 0; index < points.length; index++) { if (detachedHead && isDetachedHeadIndex(index)) continue; Particle point = points[index]; maximum = Math.max(maximum, point.y + point.radius); } return maximum; }

    @Nullable public Vec3 consumeBodyImpact() { Vec3 impact = pendingBodyImpact; pendingBodyImpact = null; pendingBodyImpactSpeed = 0.0D; return impact; }
    /**
     * Each step starts with no pending impact; the armed flag is kept.
     */
    private void beginBodyImpactStep() { pendingBodyImpact = null; pendingBodyImpactSpeed = 0.0D; }
    /**
     * Arms at once, so the placement after a carry can report an impact.
     */
    private void armBodyImpact() { beginBodyImpactStep(); bodyImpactArmed = true; unsupportedBodyImpactTicks = 0; }
    /**
     * Keeps only the fastest impact of a step (0.9 then 0.7 keeps 0.9), and drops non-finite
     * points, speeds under 0.6 and reports made while disarmed.
     */
    private void recordBodyImpact(double x, double y, double z, double approachSpeed) { if (!bodyImpactArmed || approachSpeed < 0.60D || approachSpeed <= pendingBodyImpactSpeed || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return; pendingBodyImpact = new Vec3(x, y, z); pendingBodyImpactSpeed = approachSpeed; }
    /**
     * A recorded impact disarms later reports. Grounded body contact without an impact resets the
     * air count, so a body resting on the ground is not re-armed; two steps in a row without body
     * contact re-arm it.
     */
    private void finishBodyImpactStep(boolean bodyHasGroundContact) { if (pendingBodyImpact != null) { bodyImpactArmed = false; unsupportedBodyImpactTicks = 0; return; } if (bodyHasGroundContact) { unsupportedBodyImpactTicks = 0; return; } unsupportedBodyImpactTicks++; if (unsupportedBodyImpactTicks >= 2) bodyImpactArmed = true; }

    public void freezeForBurial() {
        beingCarried = false; hasLastSafeCarryBodyPose = false;
        forEachBodyActive(Particle::stop);
        // The body is stopped and marked asleep with a full still count; tick still audits its
        // support every 20 ticks. The head state is not changed.
        sleeping = true; stillSteps = 30; supportCheckTicks = 0; deriveMidpoints();
    }

    /**
     * A collected head stays asleep; everything else restarts its sleep counters.
     */
    public void wakeForTerrainChange() { sleeping = false; stillSteps = 0; supportCheckTicks = 0; if (!detachedHeadCollected) { detachedHeadSleeping = false; detachedHeadStillSteps = 0; detachedHeadSupportCheckTicks = 0; } }

    /** Pulls the carry grip toward the target once it is more than 1.5 blocks away; each pull is capped at 0.20 per tick. */
    public boolean pullTetherToward(Vec3 target) { if (target == null || !Double.isFinite(target.f_82479_) || !Double.isFinite(target.f_82480_) || !Double.isFinite(target.f_82481_)) return false; Vec3 toward = target.m_82546_(tetherAttachment(false)); double distance = toward.m_82553_(); if (distance <= 1.5D) return false; Vec3 desired = toward.m_82490_(Math.min(5.2D, (distance - 1.5D) * 6.0D) / distance); double vx = 0.0D, vy = 0.0D, vz = 0.0D; for (int index : CARRY_GRIP) { vx += points[index].vx; vy += points[index].vy; vz += points[index].vz; } Vec3 impulse = new Vec3(desired.f_82479_ - vx / CARRY_GRIP.length, desired.f_82480_ - vy / CARRY_GRIP.length, desired.f_82481_ - vz / CARRY_GRIP.length).m_82490_(0.0425D); if (impulse.m_82556_() > 0.20D * 0.20D) impulse = impulse.m_82541_().m_82490_(0.20D); pullTorso(impulse); return true; }

    /** Adds the given per-tick displacement to the carry grip points as velocity; positions are not written. */
    public void pullTorso(Vec3 delta) { if (delta == null || !Double.isFinite(delta.f_82479_) || !Double.isFinite(delta.f_82480_) || !Double.isFinite(delta.f_82481_)) return; if (delta.m_82556_() > 0.25D) return; wakeForTerrainChange(); draggedThisStep = true; for (int index : CARRY_GRIP) { Particle point = points[index]; point.vx += delta.f_82479_ / 0.05D; point.vy += delta.f_82480_ / 0.05D; point.vz += delta.f_82481_ / 0.05D; point.clampVelocity(); } }

    /**
     * part is a selfCapsules slot; fraction is where along the from–to segment the hit lies.
     */
    public record ProjectileHit(int part, Vec3 position, double fraction) {}

    /**
     * Box around every capsule's trimmed ends, padded by the larger of its capsule and hit radius.
     * The head capsule is skipped once collected.
     */
    public AABB projectileBounds() { double x0 = Double.POSITIVE_INFINITY, y0 = x0, z0 = x0, x1 = -x0, y1 = -x0, z1 = -x0; for (int part = 0; part < selfCapsules.length; part++) { if (part == 1 && detachedHeadCollected) continue; SelfCapsule c = selfCapsules[part]; Particle a = points[c.first], b = points[c.second]; double r = Math.max(c.radius, projectileRadii[part]); for (int end = 0; end < 2; end++) { double t = end == 0 ? c.startFraction : c.endFraction, x = a.x + (b.x - a.x) * t, y = a.y + (b.y - a.y) * t, z = a.z + (b.z - a.z) * t; x0 = Math.min(x0, x - r); y0 = Math.min(y0, y - r); z0 = Math.min(z0, z - r); x1 = Math.max(x1, x + r); y1 = Math.max(y1, y + r); z1 = Math.max(z1, z + r); } } return new AABB(x0, y0, z0, x1, y1, z1); }

    /**
     * Tests each capsule through CorpseProjectileMath.capsule and keeps the smallest finite
     * fraction, so the first part the projectile reaches wins and a non-finite result is a miss.
     */
    public ProjectileHit projectileHit(Vec3 from, Vec3 to, double projectileRadius) { ProjectileHit nearest = null; for (int part = 0; part < selfCapsules.length; part++) { if (part == 1 && detachedHeadCollected) continue; SelfCapsule c = selfCapsules[part]; Particle a = points[c.first], b = points[c.second]; Vec3 start = new Vec3(a.x + (b.x - a.x) * c.startFraction, a.y + (b.y - a.y) * c.startFraction, a.z + (b.z - a.z) * c.startFraction), end = new Vec3(a.x + (b.x - a.x) * c.endFraction, a.y + (b.y - a.y) * c.endFraction, a.z + (b.z - a.z) * c.endFraction); double t = CorpseProjectileMath.capsule(from, to, start, end, Math.max(c.radius, projectileRadii[part]) + projectileRadius); if (Double.isFinite(t) && (nearest == null || t < nearest.fraction)) nearest = new ProjectileHit(part, from.m_165921_(to, t), t); } return nearest; }

    /**
     * Impulses with squared length over 64.0001 or under 1e-12 are ignored. The rest are scaled by
     * 2.8, and doubled for a tethered body with no level or no torso support. A head hit on a
     * detached head moves only the head. Otherwise each body particle gets 0.18 of the impulse,
     * and the capsule's two end particles get up to 1.4 more, split by where the hit lies: at t =
     * 0.25 the first end gains 1.05 and the second 0.35.
     */
    public void projectileImpulse(ProjectileHit hit, Vec3 impulse) { if (hit == null || !CorpseProjectileMath.finite(impulse) || impulse.m_82556_() > 64.0001D || impulse.m_82556_() < 1.0E-12D) return; impulse = impulse.m_82490_(2.8D * (fixedTetherAnchor != null && (collisionWorld.level == null || !hasTorsoSupport()) ? 2.0D : 1.0D)); if (hit.part == 1 && detachedHead) { impulseDetachedHead(impulse.f_82479_, impulse.f_82480_, impulse.f_82481_); return; } wakeForTerrainChange(); SelfCapsule c = selfCapsules[hit.part]; Particle a = points[c.first], b = points[c.second]; double ax = b.x - a.x, ay = b.y - a.y, az = b.z - a.z, len = ax * ax + ay * ay + az * az; double t = len > 1.0E-10D ? clamp(((hit.position.f_82479_ - a.x) * ax + (hit.position.f_82480_ - a.y) * ay + (hit.position.f_82481_ - a.z) * az) / len, 0.0D, 1.0D) : 0.5D; for (int index : ACTIVE_BASE) { if (detachedHead && index == 3) continue; Particle p = points[index]; double weight = 0.18D; if (p == a) weight += (1.0D - t) * 1.4D; if (p == b) weight += t * 1.4D; p.vx += impulse.f_82479_ * weight; p.vy += impulse.f_82480_ * weight; p.vz += impulse.f_82481_ * weight; p.clampVelocity(); } }

    /**
     * Wakes and stops the body; the head flags are not changed here.
     */
    public void resumeAfterBurial() { beingCarried = false; sleeping = false; stillSteps = 0; supportCheckTicks = 0; forEachBodyActive(Particle::stop); deriveMidpoints(); }

    /**
     * Prepares the pose for carrying. Non-finite or torn poses are rejected. Constraints off by
     * more than 0.025 are relaxed, and the starting pose is put back if that leaves the pose
     * broken. The head is then clamped into its cone. A tethered body cannot be carried.
     */
    public boolean beginCarry(ServerLevel level) { if (level == null || fixedTetherAnchor != null) return false; double[] originalPose = copyBodyPose(); double[] originalVelocity = copyBodyVelocity(); collisionWorld.begin(level); if (!bodyPoseIsStructurallySaneForCarry()) return false; if (hasViolatedBodyConstraint(0.025D)) { relaxBodyConstraintsForCarry(); if (!bodyPoseIsStructurallySaneForCarry()) { restoreBodyPose(originalPose); restoreBodyVelocity(originalVelocity); return false; } }
        // A pose inside terrain is lifted or shifted out. If no clear offset exists, the starting
        // pose and velocity are put back and false is returned.
        enforceUprightHeadCone(); if (!bodyPoseIsClear()) { double[] blockedPose = copyBodyPose(); if (!findClearWholeBodyTranslation(blockedPose)) { restoreBodyPose(originalPose); restoreBodyVelocity(originalVelocity); return false; } }
        // On success the body is awake and stopped, the current pose is stored as the first
        // remembered carry pose, and impacts are armed for the placement.
        beingCarried = false; sleeping = false; stillSteps = 0; supportCheckTicks = 0; forEachBodyActive(Particle::stop); deriveMidpoints(); hasLastSafeCarryBodyPose = false; rememberSafeCarryBodyPose(); armBodyImpact(); return true; }


    /**
     * Drop used to check whether a resting head still has ground under it.
     */
    private static final double DETACHED_HEAD_CONTACT_RADIUS = 0.025;
    /**
     * Sleeping bodies and heads audit their support every 20 ticks.
     */
    private static final int SUPPORT_CHECK_INTERVAL_TICKS = 20;
    /**
     * Rest needs 30 steps in a row with every speed under 0.2 (squared 0.04); a tethered body must
     * stay under 0.05.
     */
    private static final int REST_STEPS = 30;
    private static final double REST_SPEED = 0.2;
    private static final double REST_SPEED_SQUARED = REST_SPEED * REST_SPEED;
    private static final double TETHER_REST_SPEED = 0.05;
    private static final double TETHER_REST_SPEED_SQUARED = TETHER_REST_SPEED * TETHER_REST_SPEED;
    private static final double HEAD_UPRIGHT_CONE_DEGREES = 30.0;
    private static final double UPRIGHT_HEAD_CONE_COSINE =
            Math.cos(Math.toRadians(HEAD_UPRIGHT_CONE_DEGREES));
    private static final double UPRIGHT_HEAD_CONE_SINE =
            Math.sin(Math.toRadians(HEAD_UPRIGHT_CONE_DEGREES));

    public boolean carryToward(ServerLevel level, Vec3 target) {
        beginBodyImpactStep();
        if (target == null || !Double.isFinite(target.f_82479_) || !Double.isFinite(target.f_82480_)
                || !Double.isFinite(target.f_82481_)) {
            return false;
        }
        // Counts as one tick of age; no elapsed count is taken.
        ageTicks++;
        beingCarried = true;
        boolean detachedHeadStateChanged = updateDetachedHeadSimulation(level);
        boolean simulateDetachedHead =
                detachedHead && detachedHeadSimulationEnabled && !detachedHeadCollected
                        && !detachedHeadSleeping;
        sleeping = false;
        stillSteps = 0;
        supportCheckTicks = 0;
        collisionWorld.begin(level);
        // A sleeping head is re-checked every 20 carry steps, and new water, lost ground or
        // terrain inside it wakes it for this step.
        if (detachedHead && detachedHeadSimulationEnabled && detachedHeadSleeping
                && ++detachedHeadSupportCheckTicks >= SUPPORT_CHECK_INTERVAL_TICKS) {
            detachedHeadSupportCheckTicks = 0;
            boolean fluidChanged = sampleWater(level, true);
            boolean supported = collisionWorld.hasSupport(points[3], DETACHED_HEAD_CONTACT_RADIUS)
                    || collisionWorld.hasSupport(points[17], DETACHED_HEAD_CONTACT_RADIUS)
                    || collisionWorld.hasSupport(points[18], DETACHED_HEAD_CONTACT_RADIUS);
            if (fluidChanged || !supported || hasDetachedHeadWorldPenetration()) {
                detachedHeadSleeping = false;
                detachedHeadStillSteps = 0;
                simulateDetachedHead = true;
            }
        }
        // The body is sampled every carry step, and waterRest is cleared because a carried body is
        // not floating at rest.
        sampleWater(level, false);
        waterRest = false;
        // integrate stores the start positions that the velocity update at the end reads.
        forEachBodyActive(Particle::integrate);
        if (simulateDetachedHead) {
            sampleWater(level, true);
            forEachDetachedHead(Particle::integrate);
        }

        // Offset from the anchor (the pelvis–chest midpoint) to the target. Past 0.5 blocks (0.25
        // squared) the whole body is moved and its velocity is dropped at the end. Closer, only
        // the grip points move, and the constraints drag the rest after them.
        Vec3 before = anchor();
        double cx = target.f_82479_ - before.f_82479_;
        double cy = target.f_82480_ - before.f_82480_;
        double cz = target.f_82481_ - before.f_82481_;
        double broken = cx * cx + cy * cy + cz * cz;
        if (broken > 0.25) {
            forEachBodyActive(point -> {
                point.x += cx;
                point.y += cy;
                point.z += cz;
            });
            deriveMidpoints();
        } else {
            for (int index : CARRY_GRIP) {
                Particle point = points[index];
                point.x += cx;
                point.y += cy;
                point.z += cz;
            }
        }

        // The body meets no terrain during carry: only constraints, self collision and the head
        // cone shape it. Only a simulated detached head is swept against the world here.
        for (int iteration = 0; iteration < SOLVER_ITERATIONS; iteration++) {
            for (Constraint constraint : constraints) {
                if (!simulateDetachedHead && isDetachedHeadConstraint(constraint)) {
                    continue;
                }
                constraint.solve();
            }
            deriveMidpoints();
            // A detached head not stepped this time is left out of self collision, so the body
            // does not push a resting head.
            solveSelfCollisions(!detachedHead || simulateDetachedHead);
            deriveMidpoints();
            if (simulateDetachedHead) {
                resolveDetachedHeadWorldContacts();
            }
            solveSelfCollisions(!detachedHead || simulateDetachedHead);
            deriveMidpoints();
            if (simulateDetachedHead) {
                resolveDetachedHeadWorldContacts();
            }
            enforceUprightHeadCone();
        }
        deriveMidpoints();

        // Shift the solved body so its anchor lands exactly on the target.
        Vec3 priority = anchor();
        double ax = target.f_82479_ - priority.f_82479_;
        double ay = target.f_82480_ - priority.f_82480_;
        double az = target.f_82481_ - priority.f_82481_;
        forEachBodyActive(point -> {
            point.x += ax;
            point.y += ay;
            point.z += az;
        });
        deriveMidpoints();
        // The pose is stored for release only when it is clear of terrain and within 0.025 of
        // every body constraint.
        if (bodyPoseIsClear() && !hasViolatedBodyConstraint(0.025)) {
            rememberSafeCarryBodyPose();
        }

        // finish turns the step's displacement, including the carry shift, into velocity. Keeping
        // a third of it lets the body swing a little, and a long jump zeroes it.
        forEachBodyActive(Particle::finish);
        forEachBodyActive(point -> point.retainVelocity(1.0 / 3.0));
        if (broken > 0.25) {
            forEachBodyActive(Particle::stop);
        }
        if (simulateDetachedHead) {
            finishDetachedHeadStep();
        }
        // Reports a change when the head's simulation state flipped or any body particle moved
        // more than 1e-4 this step.
        return detachedHeadStateChanged || activeMovementSquared() > 1e-08;
    }

    /**
     * Re-clamps the neck-to-head vector to a 30° cone around the chest-to-neck axis after the
     * collision solver has run. Preserving the solved distance keeps the head attached.
     */
    private void enforceUprightHeadCone() {
        if (rigProfile != CorpseRigProfile.UPRIGHT || detachedHead) {
            return;
        }
        Particle chest = points[1];
        Particle neck = points[2];
        Particle head = points[3];

        double spineX = neck.x - chest.x;
        double spineY = neck.y - chest.y;
        double spineZ = neck.z - chest.z;
        double headX = head.x - neck.x;
        double headY = head.y - neck.y;
        double headZ = head.z - neck.z;
        double spineLengthSquared = spineX * spineX + spineY * spineY + spineZ * spineZ;
        double headLengthSquared = headX * headX + headY * headY + headZ * headZ;
        // A collapsed spine or head gives no direction, so the cone is skipped.
        if (spineLengthSquared < 1e-12 || headLengthSquared < 1e-12) {
            return;
        }

        double spineLength = Math.sqrt(spineLengthSquared);
        double headLength = Math.sqrt(headLengthSquared);
        spineX /= spineLength;
        spineY /= spineLength;
        spineZ /= spineLength;
        headX /= headLength;
        headY /= headLength;
        headZ /= headLength;

        // Cosine of 30 degrees is about 0.866. A head within 30 degrees of the spine is left
        // alone.
        double alignment = clamp(spineX * headX + spineY * headY + spineZ * headZ, -1.0, 1.0);
        if (alignment >= UPRIGHT_HEAD_CONE_COSINE) {
            return;
        }

        // The head direction's part perpendicular to the spine gives the side it tilts toward, and
        // the head is turned within that plane back to the cone's edge.
        double tangentX = headX - spineX * alignment;
        double tangentY = headY - spineY * alignment;
        double tangentZ = headZ - spineZ * alignment;
        double tangentLengthSquared = tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ;
        // Only a head pointing exactly opposite the spine reaches here with no tilt side; the
        // shoulder line, made perpendicular to the spine, is used instead.
        if (tangentLengthSquared < 1e-12) {
            Particle leftShoulder = points[4];
            Particle rightShoulder = points[7];
            tangentX = leftShoulder.x - rightShoulder.x;
            tangentY = leftShoulder.y - rightShoulder.y;
            tangentZ = leftShoulder.z - rightShoulder.z;
            double projected = tangentX * spineX + tangentY * spineY + tangentZ * spineZ;
            tangentX -= spineX * projected;
            tangentY -= spineY * projected;
            tangentZ -= spineZ * projected;
            tangentLengthSquared = tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ;
        }
        // Last fallback: an axis perpendicular to the spine built from its components, with a
        // second choice when the spine is within about 26 degrees of vertical and the first would
        // be short.
        if (tangentLengthSquared < 1e-12) {
            if (Math.abs(spineY) < 0.9) {
                tangentX = -spineZ;
                tangentY = 0.0;
                tangentZ = spineX;
            } else {
                tangentX = 0.0;
                tangentY = spineZ;
                tangentZ = -spineY;
            }
            tangentLengthSquared = tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ;
        }

        double tangentScale = 1.0 / Math.sqrt(tangentLengthSquared);
        tangentX *= tangentScale;
        tangentY *= tangentScale;
        tangentZ *= tangentScale;

        // The head ends exactly 30 degrees off the spine, at its solved distance from the neck.
        double constrainedX = spineX * UPRIGHT_HEAD_CONE_COSINE + tangentX * UPRIGHT_HEAD_CONE_SINE;
        double constrainedY = spineY * UPRIGHT_HEAD_CONE_COSINE + tangentY * UPRIGHT_HEAD_CONE_SINE;
        double constrainedZ = spineZ * UPRIGHT_HEAD_CONE_COSINE + tangentZ * UPRIGHT_HEAD_CONE_SINE;
        head.x = neck.x + constrainedX * headLength;
        head.y = neck.y + constrainedY * headLength;
        head.z = neck.z + constrainedZ * headLength;
    }

    public void releaseFromCarry() {
        beginBodyImpactStep();
        // Release without a level: the remembered carry pose is restored if there is one, and the
        // body is dropped without a terrain check or impact.
        if (beingCarried && hasLastSafeCarryBodyPose) {
            restoreSafeCarryBodyPose();
        }
        finishCarryRelease();
    }

    /**
     * Shared end of every release: not carried, awake, stopped, and the remembered carry pose
     * discarded.
     */
    private void finishCarryRelease() {
        beingCarried = false;
        sleeping = false;
        stillSteps = 0;
        supportCheckTicks = 0;
        forEachBodyActive(Particle::stop);
        deriveMidpoints();
        hasLastSafeCarryBodyPose = false;
    }

    /**
     * Releases the body from carry at a clear pose: the current one, a translated copy of it,
     * or the last safe carry pose. If none is clear the body stays carried and false is returned.
     */
    public boolean releaseFromCarry(ServerLevel level) {
        beginBodyImpactStep();
        if (level == null) {
            // With no level nothing can be checked, so the plain release runs and counts as
            // success.
            releaseFromCarry();
            return true;
        }

        collisionWorld.begin(level);
        // Tries in order: the current pose as it is; the current pose lifted or shifted up to 4
        // blocks; the remembered carry pose; that pose lifted or shifted. The first clear one is
        // kept.
        if (bodyPoseIsClear() && !hasViolatedBodyConstraint(0.025)) {
            finishCarryRelease();
            queueSupportedPlacementImpact();
            return true;
        }

        double[] blockedPose = copyBodyPose();
        if (findClearWholeBodyTranslation(blockedPose)) {
            finishCarryRelease();
            queueSupportedPlacementImpact();
            return true;
        }
        if (hasLastSafeCarryBodyPose) {
            restoreSafeCarryBodyPose();
            if (bodyPoseIsClear() && !hasViolatedBodyConstraint(0.025)) {
                finishCarryRelease();
                queueSupportedPlacementImpact();
                return true;
            }
            // The search restores from this copy before each candidate offset.
            double[] safeSearchBase = lastSafeCarryBodyPose.clone();
            if (findClearWholeBodyTranslation(safeSearchBase)) {
                finishCarryRelease();
                queueSupportedPlacementImpact();
                return true;
            }
        }

        // Every attempt failed, so the blocked pose is put back with zero velocity and the body
        // stays carried.
        restoreBodyPose(blockedPose);
        beingCarried = true;
        return false;
    }

    private void queueSupportedPlacementImpact() {
        // A placement reports one impact at the fixed speed 0.6, at the lowest supported contact,
        // and disarms like a real impact. A disarmed body reports nothing.
        if (!bodyImpactArmed) {
            return;
        }
        Vec3 contact = supportedBodyContact();
        if (contact == null) {
            return;
        }
        pendingBodyImpact = contact;
        pendingBodyImpactSpeed = 0.6;
        bodyImpactArmed = false;
        unsupportedBodyImpactTicks = 0;
    }

    @Nullable
    private Vec3 supportedBodyContact() {
        Vec3 lowest = null;
        for (int index : ACTIVE_BASE) {
            if (detachedHead && index == 3) {
                continue;
            }
            Particle point = points[index];
            if (!collisionWorld.hasSupport(point, 0.075)) {
                continue;
            }
            Vec3 contact = new Vec3(point.x, point.y - point.radius, point.z);
            if (lowest == null || contact.f_82480_ < lowest.f_82480_) {
                lowest = contact;
            }
        }
        for (Probe probe : probes) {
            if (!isDetachedHeadProbe(probe)
                    && collisionWorld.hasSupport(points, probe, 0.075)) {
                Particle a = points[probe.first];
                Particle b = points[probe.second];
                double amount = probe.fraction;
                double inverse = 1.0 - amount;
                Vec3 contact = new Vec3(
                        a.x * inverse + b.x * amount,
                        a.y * inverse + b.y * amount - probe.radius,
                        a.z * inverse + b.z * amount);
                if (lowest == null || contact.f_82480_ < lowest.f_82480_) {
                    lowest = contact;
                }
            }
        }
        return lowest;
    }

    /** Ticks only the detached head by one tick. */
    public boolean tickDetachedHead(ServerLevel level) {
        return tickDetachedHead(level, 1);
    }

    /** Ticks only the detached head, advancing age and support-check counters by elapsedTicks. */
    public boolean tickDetachedHead(ServerLevel level, int elapsedTicks) {
        beginBodyImpactStep();
        if (!detachedHead || detachedHeadCollected) {
            return false;
        }
        ageTicks = saturatedTickAdvance(ageTicks, elapsedTicks);
        beingCarried = false;
        boolean detachedHeadStateChanged = updateDetachedHeadSimulation(level);
        // A disabled head (unloaded, collected or frozen) is not stepped.
        if (!detachedHeadSimulationEnabled) {
            return detachedHeadStateChanged;
        }
        collisionWorld.begin(level);
        if (detachedHeadSleeping) {
            // The counter advances by at least one and saturates, so a sleeping head is audited
            // once 20 ticks have passed in total, and the remainder is kept: 25 elapsed leaves 5.
            detachedHeadSupportCheckTicks =
                    saturatedTickAdvance(detachedHeadSupportCheckTicks, elapsedTicks);
            if (detachedHeadSupportCheckTicks < SUPPORT_CHECK_INTERVAL_TICKS) {
                return detachedHeadStateChanged;
            }
            detachedHeadSupportCheckTicks %= SUPPORT_CHECK_INTERVAL_TICKS;
            boolean fluidChanged = sampleWater(level, true);
            boolean supported = collisionWorld.hasSupport(
                    points[3], DETACHED_HEAD_CONTACT_RADIUS)
                    || collisionWorld.hasSupport(points[17], DETACHED_HEAD_CONTACT_RADIUS)
                    || collisionWorld.hasSupport(points[18], DETACHED_HEAD_CONTACT_RADIUS);
            // The head stays asleep when the water is unchanged, some head point has support and
            // no head part overlaps terrain.
            if (!fluidChanged && supported && !hasDetachedHeadWorldPenetration()) {
                return detachedHeadStateChanged;
            }
            detachedHeadSleeping = false;
            detachedHeadStillSteps = 0;
        }

        sampleWater(level, true);
        // Only head constraints and head contacts are solved, so the body is untouched.
        forEachDetachedHead(Particle::integrate);
        for (int iteration = 0; iteration < SOLVER_ITERATIONS; iteration++) {
            for (Constraint constraint : constraints) {
                if (isDetachedHeadConstraint(constraint)) {
                    constraint.solve();
                }
            }
            resolveDetachedHeadWorldContacts();
        }
        finishDetachedHeadStep();
        // Reports a change whenever the head was stepped.
        return true;
    }

    private void finishDetachedHeadStep() {
        // After 30 steps in a row with a grounded head point and every head speed under 0.08
        // (squared 0.0064), the head sleeps with zero velocity. Any other step restarts the count.
        int grounded = 0;
        double maxSpeed = 0.0;
        for (int index : DETACHED_HEAD_POINTS) {
            Particle point = points[index];
            point.finish();
            if (point.grounded) {
                grounded++;
            }
            maxSpeed = Math.max(maxSpeed, point.speedSquared());
        }
        if (grounded < 1 || !(maxSpeed < 0.0064)) {
            detachedHeadStillSteps = 0;
            return;
        }
        if (++detachedHeadStillSteps >= REST_STEPS) {
            detachedHeadSleeping = true;
            forEachDetachedHead(Particle::stop);
        }
    }

    public boolean detachedHeadSleeping() {
        return detachedHeadSleeping;
    }

    public boolean tick(ServerLevel level) {
        return tick(level, 1);
    }

    /** Steps the body once, advancing age and sleep-check counters by elapsedTicks. */
    public boolean tick(ServerLevel level, int elapsedTicks) {
        beginBodyImpactStep();
        ageTicks = saturatedTickAdvance(ageTicks, elapsedTicks);
        beingCarried = false;
        boolean detachedHeadStateChanged = updateDetachedHeadSimulation(level);
        // An awake simulated head wakes a sleeping body, and an awake body wakes the head, so
        // while the head is simulated the two are asleep only together.
        if (sleeping && detachedHead && detachedHeadSimulationEnabled && !detachedHeadSleeping) {
            sleeping = false;
            stillSteps = 0;
            supportCheckTicks = 0;
        }
        if (!sleeping && detachedHead && detachedHeadSimulationEnabled) {
            detachedHeadSleeping = false;
            detachedHeadStillSteps = 0;
            detachedHeadSupportCheckTicks = 0;
        }
        // A sleeping body does nothing until 20 ticks have built up, then audits its support.
        if (sleeping) {
            supportCheckTicks = saturatedTickAdvance(supportCheckTicks, elapsedTicks);
            if (supportCheckTicks < SUPPORT_CHECK_INTERVAL_TICKS) {
                return detachedHeadStateChanged;
            }
            supportCheckTicks %= SUPPORT_CHECK_INTERVAL_TICKS;
            // The recorder is passed even for an audit, so an impact found in the full step that
            // may follow can be reported.
            collisionWorld.begin(level, impactRecorder);
            boolean sameSleepingPose = sleepingTerrainUnchanged();

            // Water is only resampled when the terrain or the dry sample changed; an unchanged
            // dry pose over unchanged geometry stays asleep without a full support audit.
            boolean fluidChanged = (!sameSleepingPose
                    || !water.drySampleUnchanged(level)) && sampleWater(level, false);
            // Fast path: dry, the same pose, and every cell captured at the last audit still
            // returning the same shape list.
            if (!fluidChanged && !water.wet && sameSleepingPose
                    && collisionWorld.sleepingGeometryUnchanged()) {
                return detachedHeadStateChanged;
            }
            boolean supported = false;
            // Capturing the touched cells is useful only for a dry body whose water is unchanged.
            // The cells are kept only when the audit finds support, and the finally block turns
            // capture off even if the audit throws.
            collisionWorld.beginSleepingAudit(!fluidChanged && !water.wet);
            try {
                // Supported means no terrain inside the body, plus a tether, torso ground contact
                // or balanced floating.
                supported = !fluidChanged && !hasSleepingWorldPenetration()
                        && (fixedTetherAnchor != null || hasTorsoSupport()
                        || floatingSupport());
            } finally {
                collisionWorld.finishSleepingAudit(supported && !water.wet);
            }
            if (supported) {
                // The snapshot lets the next audit take the fast path.
                rememberSleepingPose();
                return detachedHeadStateChanged;
            }
            // Unsupported: the body wakes and takes a full step in this same call.
            sleeping = false;
            stillSteps = 0;
        } else {
            collisionWorld.begin(level, impactRecorder);
        }
        sampleWater(level, false);
        waterRest = false;
        // Without torso support, limbs slide along terrain for this step.
        slidingExtremities = !hasTorsoSupport();
        // A hanging body keeps 0.88 of its velocity per step before integrating, about 0.28 after
        // ten steps.
        if (fixedTetherAnchor != null) {
            // Damp the body's motion while it hangs from a tether.
            forEachBodyActive(particle -> particle.retainVelocity(0.88));
        }
        // The head points are integrated too while they are simulated.
        forEachActive(Particle::integrate);

        // Each pass runs the tether, constraints, self collision, world contacts, self collision
        // again, tether, hanging head and world contacts. Terrain runs last, so it has the final
        // say over joints in each pass.
        for (int iteration = 0; iteration < SOLVER_ITERATIONS; iteration++) {
            solveFixedTether();
            for (Constraint constraint : constraints) {
                // Constraints of a disabled head are skipped, so the frozen head is not pulled by
                // its own triangle.
                if (!detachedHeadSimulationEnabled && isDetachedHeadConstraint(constraint)) {
                    continue;
                }
                constraint.solve();
            }
            deriveMidpoints();
            solveSelfCollisions();
            deriveMidpoints();
            resolveWorldContacts();
            solveSelfCollisions();
            deriveMidpoints();
            solveFixedTether();
            stabilizeHangingHead();
            resolveWorldContacts();
        }
        deriveMidpoints();

        // Grounded counts include head points, but only body points decide whether the body
        // touched ground for impact re-arming.
        int grounded = 0;
        int groundedBodyPoints = 0;
        double maxSpeed = 0.0;
        for (int index : ACTIVE_BASE) {
            // A disabled head's base point is not finished, so its velocity stays zero.
            if (detachedHead && index == 3 && !detachedHeadSimulationEnabled) {
                continue;
            }
            Particle point = points[index];
            point.finish();
            boolean bodySupport = point.grounded;
            if (bodySupport) {
                grounded++;
                if (!detachedHead || index != 3) {
                    groundedBodyPoints++;
                }
            }
            maxSpeed = Math.max(maxSpeed, point.speedSquared());
        }
        if (detachedHead && detachedHeadSimulationEnabled) {
            for (int index = 17; index <= 18; index++) {
                Particle point = points[index];
                point.finish();
                if (point.grounded) {
                    grounded++;
                }
                maxSpeed = Math.max(maxSpeed, point.speedSquared());
            }
        }
        finishBodyImpactStep(groundedBodyPoints > 0);
        double restSpeedSquared = fixedTetherAnchor != null
                ? TETHER_REST_SPEED_SQUARED : REST_SPEED_SQUARED;
        // Sleep needs a tether, or at least two grounded points plus torso support, or balanced
        // floating.
        boolean canSleep = fixedTetherAnchor != null
                || grounded >= 2 && hasTorsoSupport()
                || floatingSupport();
        if (canSleep && maxSpeed < restSpeedSquared) {
            // The pose itself must also stay inside a small box. Drifting out of it restarts the
            // count at 1, since the window restarts at the current pose.
            if (!updateRestPoseWindow()) {
                stillSteps = 0;
            }
            stillSteps++;
            if (stillSteps >= REST_STEPS) {
                // Up to 12 push-out passes remove any overlap left before sleeping, because a
                // sleeping body is not solved again until an audit wakes it.
                for (int pass = 0; pass < 12 && hasSleepingWorldPenetration(); pass++) {
                    resolveWorldPenetrations();
                    deriveMidpoints();
                }
                // Support is checked again after those pushes; if it fails, the body stays awake
                // with the count reset.
                canSleep = !hasSleepingWorldPenetration()
                        && (fixedTetherAnchor != null || hasTorsoSupport() || floatingSupport());
                if (canSleep) {
                    centerSuspendedRestPose();
                    waterRest = floatingSupport();
                    // Resampled so later audits compare against the water state at rest.
                    sampleWater(level, false);
                    sleeping = true;
                    // Sleeping zeroes velocity and puts the head to sleep along with the body.
                    forEachActive(Particle::stop);
                    detachedHeadSleeping = true;
                    detachedHeadStillSteps = REST_STEPS;
                    settlingAfterTetherRelease = false;
                } else {
                    stillSteps = 0;
                }
            }
        } else {
            stillSteps = 0;
        }
        slidingExtremities = false;
        draggedThisStep = false;
        return true;
    }

    // For a body hanging by the neck without torso support, shifts the whole body so its rope
    // point sits exactly the tether length below the anchor, if the offset is small and clear.
    private void centerSuspendedRestPose() {
        if (!fixedTetherNeck || fixedTetherAnchor == null || hasTorsoSupport()) {
            return;
        }
        updateNeckRopePoint();
        double upwardX = fixedTetherAnchor.f_82479_ - neckRopeX;
        double upwardY = fixedTetherAnchor.f_82480_ - fixedTetherLength - neckRopeY;
        double upwardZ = fixedTetherAnchor.f_82481_ - neckRopeZ;
        double upwardSquared = upwardX * upwardX + upwardY * upwardY + upwardZ * upwardZ;
        // 0.04 is 0.2 squared, so offsets of more than 0.2 blocks are left to the solver.
        if (upwardSquared > 0.04000000000000001) {
            // Only small corrections are applied.
            return;
        }
        // Every body sphere and probe must sweep the offset without touching terrain; one blocked
        // sweep cancels the shift.
        for (int index : ACTIVE_BASE) {
            if (detachedHead && index == 3) {
                continue;
            }
            Particle p = points[index];
            if (!collisionWorld.translationClear(
                    p.x, p.y, p.z, p.radius, upwardX, upwardY, upwardZ)) {
                return;
            }
        }
        for (Probe probe : probes) {
            if (isDetachedHeadProbe(probe)) {
                continue;
            }
            Particle a = points[probe.first];
            Particle b = points[probe.second];
            double t = probe.fraction;
            if (!collisionWorld.translationClear(
                    a.x + (b.x - a.x) * t,
                    a.y + (b.y - a.y) * t,
                    a.z + (b.z - a.z) * t,
                    probe.radius, upwardX, upwardY, upwardZ)) {
                return;
            }
        }

        double[] before = copyBodyPose();
        for (int index : ACTIVE_BASE) {
            if (detachedHead && index == 3) {
                continue;
            }
            Particle point = points[index];
            point.x += upwardX;
            point.y += upwardY;
            point.z += upwardZ;
        }
        deriveMidpoints();
        // A final overlap check undoes the shift if the moved pose ends inside terrain.
        if (!bodyPoseIsClear()) {
            restoreBodyPose(before);
        }
    }

    /**
     * Tracks each coordinate's minimum and maximum since the window began (stillSteps 0) and
     * reports whether every particle's span stays within 0.01 blocks, or 0.06 when tethered
     * (squared 0.0001 and 0.0036). Elbows and knees are skipped as derived, and so are head points
     * while unsimulated and wrists and ankles during the settle after a tether release.
     */
    private boolean updateRestPoseWindow() {
        boolean withinWindow = true;
        for (int index = 0; index < points.length; index++) {
            if (index == 5 || index == 8 || index == 11 || index == 14
                    || !detachedHeadSimulationEnabled && isDetachedHeadIndex(index)
                    || settlingAfterTetherRelease
                    && (index == 6 || index == 9 || index == 12 || index == 15)) continue;
            final var point = points[index];
            final var offset = index * 3;
            // The first step of a window only records the pose.
            if (stillSteps == 0) {
                restPoseMinimum[offset] = restPoseMaximum[offset] = point.x;
                restPoseMaximum[offset + 1] = restPoseMinimum[offset + 1] = point.y;
                restPoseMaximum[offset + 2] = restPoseMinimum[offset + 2] = point.z;
                continue;
            }
            restPoseMinimum[offset] = Math.min(restPoseMinimum[offset], point.x);
            restPoseMinimum[offset + 1] = Math.min(restPoseMinimum[offset + 1], point.y);
            restPoseMinimum[offset + 2] = Math.min(restPoseMinimum[offset + 2], point.z);
            restPoseMaximum[offset] = Math.max(restPoseMaximum[offset], point.x);
            restPoseMaximum[offset + 1] = Math.max(restPoseMaximum[offset + 1], point.y);
            restPoseMaximum[offset + 2] = Math.max(restPoseMaximum[offset + 2], point.z);
            final var dx = restPoseMaximum[offset] - restPoseMinimum[offset];
            final var dy = restPoseMaximum[offset + 1] - restPoseMinimum[offset + 1];
            final var dz = restPoseMaximum[offset + 2] - restPoseMinimum[offset + 2];
            // A tethered body is allowed a wider rest window than a free one.
            final var spanSquared = fixedTetherAnchor != null ? 0.0036 : 0.0001;
            withinWindow &= dx * dx + dy * dy + dz * dz <= spanSquared;
        }
        if (!withinWindow) {
            // Restart the window from the current pose.
            stillSteps = 0;
            // Called again with stillSteps 0, this only reinitialises the window and returns true,
            // so the recursion goes one level deep and the caller gets false.
            updateRestPoseWindow();
        }
        return withinWindow;
    }

    /**
     * Support means ground within 0.025 below any torso point or any pelvis–chest probe.
     */
    private boolean hasTorsoSupport() {
        for (int index : TORSO_SUPPORT_POINTS) {
            if (collisionWorld.hasSupport(points[index], 0.025)) return true;
        }
        for (var probe : probes) {
            if (isTorsoImpactProbe(probe)
                    && collisionWorld.hasSupport(points, probe, 0.025)) {
                return true;
            }
        }
        return false;
    }

    /**
     * While dragged, every body point slides. Otherwise only non-torso points slide, and only
     * while the torso lacks support. Detached head points never slide.
     */
    private boolean slidesOnContact(Particle point) {
        if (draggedThisStep) {
            return !detachedHead
                    || point != points[3] && point != points[17] && point != points[18];
        }
        if (!slidingExtremities) return false;
        for (var index : TORSO_SUPPORT_POINTS) {
            if (point == points[index]) return false;
        }
        return !detachedHead || point != points[3]
                && point != points[17] && point != points[18];
    }

    /**
     * Counts at least one tick even for zero or negative input and stops at Integer.MAX_VALUE;
     * MAX_VALUE - 1 plus 5 gives MAX_VALUE.
     */
    private static int saturatedTickAdvance(int current, int elapsedTicks) {
        var elapsed = Math.max(1, elapsedTicks);
        return current > Integer.MAX_VALUE - elapsed ? Integer.MAX_VALUE : current + elapsed;
    }

    /**
     * While carried, body positions come from lastSafeCarryBodyPose if there is one and body
     * velocities are written as zero, so a reload finds a clear pose at rest; a detached head
     * always saves its live state. Constraint lengths are not stored, because restoreState
     * rebuilds them from the saved positions.
     */
    public CompoundTag saveState() {
        var root = new CompoundTag();
        root.m_128379_("Sleeping", sleeping);
        root.m_128379_("WaterRest", waterRest);
        root.m_128347_("WaterDensity", waterDensity);
        root.m_128379_("SettlingAfterTetherRelease", settlingAfterTetherRelease);
        root.m_128379_("DetachedHeadSleeping", detachedHeadSleeping);
        root.m_128379_("BodyImpactArmed", bodyImpactArmed);
        root.m_128405_("Age", ageTicks);
        var savedPoints = new ListTag();
        for (int index = 0; index < points.length; index++) {
            final var point = points[index];
            final var tag = new CompoundTag();
            final boolean saveSafeBody = beingCarried && hasLastSafeCarryBodyPose
                    && !isDetachedHeadIndex(index);
            final var offset = index * 3;
            tag.m_128347_("X", saveSafeBody ? lastSafeCarryBodyPose[offset] : point.x);
            tag.m_128347_("Y", saveSafeBody ? lastSafeCarryBodyPose[offset + 1] : point.y);
            tag.m_128347_("Z", saveSafeBody ? lastSafeCarryBodyPose[offset + 2] : point.z);
            // A carried body is saved without its transient velocity.
            final var clearBodyVelocity = beingCarried && !isDetachedHeadIndex(index);
            tag.m_128347_("Vx", clearBodyVelocity ? 0.0 : point.vx);
            tag.m_128347_("Vy", clearBodyVelocity ? 0.0 : point.vy);
            tag.m_128347_("Vz", clearBodyVelocity ? 0.0 : point.vz);
            savedPoints.add(tag);
        }
        root.m_128365_("Points", savedPoints);
        return root;
    }

    public void restoreState(CompoundTag root) {
        final var saved = root.m_128437_("Points", 10);
        // A point count that does not match this rig leaves the state untouched.
        if (saved.size() != points.length) return;
        for (int index = 0; index < points.length; index++) {
            final var tag = saved.m_128728_(index);
            final var x = tag.m_128459_("X");
            final var y = tag.m_128459_("Y");
            final var z = tag.m_128459_("Z");
            final var vx = tag.m_128459_("Vx");
            final var vy = tag.m_128459_("Vy");
            final var vz = tag.m_128459_("Vz");
            // Every point is checked before any is written, so one bad value rejects the whole
            // state instead of leaving a half-restored pose.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || !Double.isFinite(vx) || !Double.isFinite(vy) || !Double.isFinite(vz)) {
                return;
            }
        }
        for (int index = 0; index < points.length; index++) {
            final var tag = saved.m_128728_(index);
            final var point = points[index];
            point.x = tag.m_128459_("X");
            point.y = tag.m_128459_("Y");
            point.z = tag.m_128459_("Z");
            point.vx = tag.m_128459_("Vx");
            point.vy = tag.m_128459_("Vy");
            point.vz = tag.m_128459_("Vz");
            point.clampVelocity();
        }
        // Constraints are rebuilt from the restored positions, so their lengths become those of
        // the saved pose. A tether set later through restoreFixedTether replaces the neck joint
        // again.
        deriveMidpoints();
        constraints.clear();
        buildConstraints();
        sleeping = root.m_128471_("Sleeping");
        // A missing or non-finite density keeps the current value.
        if (root.m_128425_("WaterDensity", 6)
                && Double.isFinite(root.m_128459_("WaterDensity"))) {
            waterDensity = clamp(root.m_128459_("WaterDensity"), 0.6, 4.0);
        }
        // Water rest is kept only for a sleeping body. Clearing waterInitialized makes the next
        // sample report a wet, non-resting body as changed.
        waterRest = sleeping && root.m_128471_("WaterRest");
        waterInitialized = false;
        settlingAfterTetherRelease = !sleeping && root.m_128471_("SettlingAfterTetherRelease");
        // Without the flag, impacts are armed only for a body that is awake.
        bodyImpactArmed = root.m_128425_("BodyImpactArmed", 1)
                ? root.m_128471_("BodyImpactArmed")
                : !sleeping;
        unsupportedBodyImpactTicks = 0;
        beginBodyImpactStep();
        ageTicks = Math.max(0, root.m_128451_("Age"));
        // A sleeping body restores with a full still count; the next support audit still waits 20
        // ticks.
        stillSteps = sleeping ? 30 : 0;
        if (detachedHead && !detachedHeadCollected) {
            detachedHeadSleeping = root.m_128425_("DetachedHeadSleeping", 1)
                    ? root.m_128471_("DetachedHeadSleeping")
                    : sleeping;
            detachedHeadStillSteps = detachedHeadSleeping ? 30 : 0;
            detachedHeadSupportCheckTicks = 0;
        }
        if (detachedHeadCollected) setDetachedHeadCollected(true);
    }

    /**
     * Pelvis–chest midpoint, the point carryToward moves onto its target.
     */
    public Vec3 anchor() {
        final var pelvis = points[0];
        final var chest = points[1];
        return new Vec3(
                (pelvis.x + chest.x) * 0.5,
                (pelvis.y + chest.y) * 0.5,
                (pelvis.z + chest.z) * 0.5);
    }

    /**
     * Unlike bodyBounds, this covers every slot, including a detached head, and each particle's
     * radius.
     */
    public AABB bounds() {
        double minX = Double.POSITIVE_INFINITY;
        double minY = minX;
        double minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = maxX;
        double maxZ = maxX;
        for (final var point : points) {
            minX = Math.min(minX, point.x - point.radius);
            minY = Math.min(minY, point.y - point.radius);
            minZ = Math.min(minZ, point.z - point.radius);
            maxX = Math.max(maxX, point.x + point.radius);
            maxY = Math.max(maxY, point.y + point.radius);
            maxZ = Math.max(maxZ, point.z + point.radius);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Slot positions relative to the anchor as floats, three per slot in slot order.
     */
    public float[] relativePoints(Vec3 anchor) {
        var result = new float[points.length * 3];
        for (int i = 0; i < points.length; i++) {
            result[i * 3] = (float) (points[i].x - anchor.f_82479_);
            result[i * 3 + 1] = (float) (points[i].y - anchor.f_82480_);
            result[i * 3 + 2] = (float) (points[i].z - anchor.f_82481_);
        }
        return result;
    }

    public boolean sleeping() {
        return sleeping;
    }

    public boolean poseSleeping() {
        return sleeping
                && (!detachedHead
                || detachedHeadCollected
                || !detachedHeadSimulationEnabled
                || detachedHeadSleeping);
    }

    public int ageTicks() {
        return ageTicks;
    }

    /**
     * Covers only ACTIVE_BASE slots, which include a detached head's base point whether or not it
     * is simulated.
     */
    public double maximumSpeedSquared() {
        double result = 0;
        for (final var index : ACTIVE_BASE) result = Math.max(result, points[index].speedSquared());
        return result;
    }

    /**
     * Turns the spawn pose about a pivot by the lean that CorpseSideFall plans for this id, toward
     * the plan's side along the right axis. It adds spin and push velocity, then lifts the body so
     * no particle surface is below floorY.
     */
    private void applyInitialTopple(UUID id, double floorY, double rightX, double rightZ, double width, double height) {
        final var plan = CorpseSideFall.plan(id);
        // Upright rigs lean fully, quadrupeds by 0.9 and other rigs by 0.55.
        final var factor = rigProfile == CorpseRigProfile.UPRIGHT ? 1.0
                : rigProfile == CorpseRigProfile.QUADRUPED ? 0.9 : 0.55;
        final var dx = rightX * plan.side();
        final var dz = rightZ * plan.side();
        final var angle = plan.leanRadians() * factor;
        final var sin = Math.sin(angle);
        final var cos = Math.cos(angle);
        // Pivot between the feet; rigs that are not upright also take the hands into account.
        double px = (points[12].x + points[15].x) * 0.5;
        double py = (points[12].y + points[15].y) * 0.5;
        double pz = (points[12].z + points[15].z) * 0.5;
        if (rigProfile != CorpseRigProfile.UPRIGHT) {
            px = (px + (points[6].x + points[9].x) * 0.5) * 0.5;
            py = (py + (points[6].y + points[9].y) * 0.5) * 0.5;
            pz = (pz + (points[6].z + points[9].z) * 0.5) * 0.5;
        }
        // Tall quadrupeds roll faster: height over width, clamped to [1.0, 1.6], multiplies the
        // spin.
        final var rollShape = rigProfile == CorpseRigProfile.QUADRUPED
                ? clamp(height / width, 1.0, 1.6)
                : 1.0;
        // Spin slows for bodies taller than 2.5; height 5 halves it.
        final var spin = CorpseSideFall.angularSpeed(plan, rigProfile) * factor * rollShape
                / Math.max(1.0, height / 2.5);
        double minimum = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 17; i++) {
            if (detachedHead && i == 3) continue;
            final var p = points[i];
            final var x = p.x - px;
            final var y = p.y - py;
            final var z = p.z - pz;
            // along is the offset along the fall direction. The rotation acts in the plane of that
            // direction and up: the new along is along·cos + y·sin, and the new height is y·cos -
            // along·sin.
            final var along = x * dx + z * dz;
            final var shifted = along * cos + y * sin;
            p.x = px + x + dx * (shifted - along);
            p.y = py + y * cos - along * sin;
            p.z = pz + z + dz * (shifted - along);
            // Points higher above the pivot get more speed along the fall direction, so the top
            // falls faster than the feet.
            final var lever = Math.max(0.0, p.y - py);
            p.vx += dx * (spin * lever + plan.push() * factor);
            p.vz += dz * (spin * lever + plan.push() * factor);
            p.vy -= spin * shifted;
            p.clampVelocity();
            minimum = Math.min(minimum, p.y - p.radius);
        }
        // The lift puts the lowest surface on floorY. Start positions are reset to this pose, so
        // the first contact sweep starts here and not from the unturned layout.
        final var lift = Math.max(0.0, floorY - minimum);
        for (int i = 0; i < 17; i++) {
            if (detachedHead && i == 3) continue;
            points[i].y += lift;
            points[i].startX = points[i].x;
            points[i].startY = points[i].y;
            points[i].startZ = points[i].z;
        }
        deriveMidpoints();
    }

    /**
     * Each add fixes both limits at the current distance, so lengths come from the pose at call
     * time. Stiffness below 1 makes braces softer.
     */
    private void buildConstraints() {
        add(0, 1, 1.0);
        add(1, 2, 1.0);
        // A detached head becomes a rigid triangle of its three points with no link to the neck;
        // an attached head hangs from the neck at stiffness 0.98.
        if (detachedHead) {
            add(3, 17, 1.0);
            add(3, 18, 1.0);
            add(17, 18, 1.0);
        } else {
            add(2, 3, 0.98);
        }
        add(1, 4, 1.0);
        add(1, 7, 1.0);
        add(4, 6, 1.0);
        add(7, 9, 1.0);
        add(0, 10, 1.0);
        add(0, 13, 1.0);
        add(10, 12, 1.0);
        add(13, 15, 1.0);
        // Cross braces across the shoulders and the hips.
        add(4, 7, 1.0);
        add(10, 13, 1.0);
        // Diagonal braces keep the torso from folding.
        add(4, 0, 0.92);
        add(7, 0, 0.92);
        add(10, 1, 0.92);
        add(13, 1, 0.92);
        add(4, 13, 0.84);
        add(7, 10, 0.84);
        // Point 16 braces the upper torso.
        add(16, 1, 0.96);
        add(16, 4, 0.9);
        add(16, 7, 0.9);
        add(16, 0, 0.86);
        add(16, 2, 0.86);
        add(2, 4, 0.88);
        add(2, 7, 0.88);
        if (rigProfile == CorpseRigProfile.UPRIGHT) {
            // Upright rigs also limit bending: pelvis–chest–neck between 140 and 179 degrees and
            // chest–neck–head between 150 and 180. Each range is enforced as a distance range
            // between the outer points.
            addAngleRange(0, 1, 2, 140, 179, 0.35);
            if (!detachedHead) addAngleRange(1, 2, 3, 150, 180, 0.35);
        }
    }

    private void applyIndependentLimbMotion(
            UUID corpseId,
            double rightX,
            double rightZ,
            double forwardX,
            double forwardZ,
            double width,
            double height) {
        // Kick speeds scale with size relative to a 0.6 by 1.8 body, clamped to [0.55, 3.0]; width
        // 0.9 gives 1.5.
        final var sizeScale = clamp(Math.max(width / 0.6, height / 1.8), 0.55, 3.0);
        final var armMinimum = (rigProfile == CorpseRigProfile.UPRIGHT ? 0.38 : 0.14) * sizeScale;
        final var armMaximum = (rigProfile == CorpseRigProfile.UPRIGHT ? 0.92 : 0.42) * sizeScale;
        final var legMinimum = (rigProfile == CorpseRigProfile.UPRIGHT ? 0.26 : 0.12) * sizeScale;
        final var legMaximum = (rigProfile == CorpseRigProfile.UPRIGHT ? 0.68 : 0.38) * sizeScale;
        final var armOutwardBias = rigProfile == CorpseRigProfile.UPRIGHT ? 0.32 : 0.20;
        final var legOutwardBias = rigProfile == CorpseRigProfile.UPRIGHT ? 0.18 : 0.07;
        final var leftArmRandom = limbRandom(corpseId, 5495876248464872013L);
        final var rightArmRandom = limbRandom(corpseId, 5928786961669116493L);
        final var leftLegRandom = limbRandom(corpseId, 5495876248465589575L);
        final var rightLegRandom = limbRandom(corpseId, 5928786961669834055L);
        // Upright rigs first turn the arms 6 to 16 degrees and the legs 4 to 12 degrees off their
        // spawn line. That draws from the same per-limb stream, so the later kick draws differ
        // from those of other rigs.
        if (rigProfile == CorpseRigProfile.UPRIGHT) {
            applyLimbAngularOffset(
                leftArmRandom, 4, 6, 1.0, 70.0, 6.0, 16.0,
                rightX, rightZ, forwardX, forwardZ);
            applyLimbAngularOffset(
                rightArmRandom, 7, 9, -1.0, 70.0, 6.0, 16.0,
                rightX, rightZ, forwardX, forwardZ);
            applyLimbAngularOffset(
                leftLegRandom, 10, 12, 1.0, 60.0, 4.0, 12.0,
                rightX, rightZ, forwardX, forwardZ);
            applyLimbAngularOffset(
                rightLegRandom, 13, 15, -1.0, 60.0, 4.0, 12.0,
                rightX, rightZ, forwardX, forwardZ);
        }
        applyLimbAngularKick(leftArmRandom, 4, 6, 1.0, armOutwardBias, armMinimum, armMaximum, rightX, rightZ, forwardX, forwardZ);
        applyLimbAngularKick(rightArmRandom, 7, 9, -1.0, armOutwardBias, armMinimum, armMaximum, rightX, rightZ, forwardX, forwardZ);
        applyLimbAngularKick(leftLegRandom, 10, 12, 1.0, legOutwardBias, legMinimum, legMaximum, rightX, rightZ, forwardX, forwardZ);
        applyLimbAngularKick(rightLegRandom, 13, 15, -1.0, legOutwardBias, legMinimum, legMaximum, rightX, rightZ, forwardX, forwardZ);
        if (!detachedHead) {
            final var headMinimum = rigProfile == CorpseRigProfile.UPRIGHT ? 0.10 : 0.20;
            final var headMaximum = rigProfile == CorpseRigProfile.UPRIGHT ? 0.25 : 0.45;
            // The head kick has no sideways bias, and it runs only for an attached head.
            applyLimbAngularKick(limbRandom(corpseId, 5207640306036197699L), 2, 3, 0.0, 0.0,
                    headMinimum * sizeScale, headMaximum * sizeScale, rightX, rightZ, forwardX, forwardZ);
        }
    }

    /**
     * Turns the end particle about the joint by a random angle toward a random tangent, keeping
     * the bone length. The tangent starts outward (by sign), turned up to maximumAzimuthDegrees
     * toward forward with a small vertical part.
     */
    private void applyLimbAngularOffset(RandomSource random, int jointIndex,
            int endIndex, double outwardSign, double maximumAzimuthDegrees,
            double minimumAngleDegrees, double maximumAngleDegrees, double rightX, double rightZ,
            double forwardX, double forwardZ) {
        final var joint = points[jointIndex];
        final var end = points[endIndex];
        final var boneX = end.x - joint.x;
        final var boneY = end.y - joint.y;
        final var boneZ = end.z - joint.z;
        final var boneLengthSquared = boneX * boneX + boneY * boneY + boneZ * boneZ;
        if (boneLengthSquared < 1.0e-10) return;
        final var azimuth = Math.toRadians(
                (random.m_188500_() * 2.0 - 1.0) * maximumAzimuthDegrees);
        final var localRight = outwardSign * Math.cos(azimuth);
        final var localForward = Math.sin(azimuth);
        final var localUp = (random.m_188500_() * 2.0 - 1.0) * 0.12;
        var tangentX = rightX * localRight + forwardX * localForward;
        var tangentY = localUp;
        var tangentZ = rightZ * localRight + forwardZ * localForward;
        // The part along the bone is removed so the tangent is perpendicular; a tangent that lies
        // along the bone leaves nothing to turn toward.
        final var along = (tangentX * boneX + tangentY * boneY + tangentZ * boneZ)
                / boneLengthSquared;
        tangentX -= boneX * along;
        tangentY -= boneY * along;
        tangentZ -= boneZ * along;
        final var tangentLengthSquared = tangentX * tangentX + tangentY * tangentY
                + tangentZ * tangentZ;
        if (tangentLengthSquared < 1.0e-10) return;
        final var boneLength = Math.sqrt(boneLengthSquared);
        // The angle is the minimum plus the draw times the range: 6 to 16 degrees with a draw of
        // 0.5 gives 11.
        final var angle = Math.toRadians(minimumAngleDegrees
                + random.m_188500_() * Math.max(0.0, maximumAngleDegrees - minimumAngleDegrees));
        final var cosine = Math.cos(angle);
        final var tangentScale = boneLength * Math.sin(angle) / Math.sqrt(tangentLengthSquared);
        // end = joint + bone·cos + unit tangent·length·sin, a rotation within the bone–tangent
        // plane that keeps the length; the elbow or knee midpoint is re-derived later.
        end.x = joint.x + boneX * cosine + tangentX * tangentScale;
        end.y = joint.y + boneY * cosine + tangentY * tangentScale;
        end.z = joint.z + boneZ * cosine + tangentZ * tangentScale;
    }

    /**
     * Same corpse-id seed as the constructor's main stream, xored with the salt so each salt gets
     * its own reproducible sequence.
     */
    private static RandomSource limbRandom(UUID corpseId, long salt) {
        return RandomSource.m_216335_(corpseId.getMostSignificantBits()
                ^ Long.rotateLeft(corpseId.getLeastSignificantBits(), 29)
                ^ salt);
    }

    /**
     * Gives the joint and end opposite velocities perpendicular to the bone, spinning the bone
     * about their centre of mass. The speed is weakest plus a draw times the range. Splitting it
     * by inverse mass keeps momentum at zero: with 0.9 and 1.9 the joint takes 0.32 and the end
     * 0.68.
     */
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
        if (axisLengthSquared < 1.0E-10) {
            return;
        }

        // side × bias shifts the sideways draw outward: for the left arm with bias 0.32, a draw of
        // 0.5 gives 0.32 instead of 0.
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
        // If the random direction lies along the bone, forward is used; if that too lies along it,
        // there is no kick.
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

        double angularSpeed = weakestAngularSpeed
            + random.m_188500_() * Math.max(0.0, strongestAngularSpeed - weakestAngularSpeed);
        double directionScale = angularSpeed / Math.sqrt(directionLengthSquared);
        directionX *= directionScale;
        directionY *= directionScale;
        directionZ *= directionScale;

        double inverseMassSum = joint.inverseMass + end.inverseMass;
        if (inverseMassSum <= 1.0E-9) {
            return;
        }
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

    /**
     * Probes fill the gaps between joint spheres: four along pelvis–chest, three per arm and leg
     * at the quarter points, and one or two for the head. Radii scale with width and are clamped;
     * an upright body 0.6 wide gets 0.144 for the body, 0.084 for limbs and 0.18 for the head.
     */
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
            // Detached-head probes sit midway to each extra point; isDetachedHeadProbe recognises
            // them by those indices.
            probes.add(new Probe(3, 17, 0.5, headRadius));
            probes.add(new Probe(3, 18, 0.5, headRadius));
        } else {
            probes.add(new Probe(2, 3, 0.5, headRadius));
        }
        return probes.toArray(Probe[]::new);
    }

    private SelfCapsule[] buildSelfCapsules(CorpseRigProfile profile, double bodyWidth, boolean baby) {
        boolean quadruped = profile == CorpseRigProfile.QUADRUPED;
        double torsoRadius = Math.max(0.030, bodyWidth * (quadruped ? 0.30 : 0.28));
        double headRadius = Math.max(0.030, bodyWidth * (baby ? (quadruped ? 0.38 : 0.42) : (quadruped ? 0.30 : 0.31)));
        double armRadius = Math.max(0.025, bodyWidth * (quadruped ? 0.15 : 0.13));
        double legRadius = Math.max(0.025, bodyWidth * 0.15);
        // Slot order matches the capsule index constants: torso, head, left arm, right arm, left
        // leg, right leg. Trim fractions keep capsules off shared joints; an arm starts 18% of the
        // way from shoulder to wrist.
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
            // computeClosestSegments reads the current particles, so this must run after the spawn
            // pose is final.
            computeClosestSegments(a, b);
            double desiredDistance = a.radius + b.radius;
            if (desiredDistance <= 1.0E-9) {
                continue;
            }
            // Shrink all radii uniformly so that no capsule pair overlaps in the initial pose.
            double naturalDistance = Math.sqrt(Math.max(0.0, closestSegments.distanceSquared));
            // A natural gap of 0.2 against radii summing to 0.25 gives min(1, 0.192 / 0.25) =
            // 0.768. Every radius is then multiplied by the smallest such scale over all pairs.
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
        // Each point gets its own impact threshold and slide setting: 0.6 for the torso, 0.7 for
        // the rest, and no reports from a detached head.
        forEachActive((point) -> collisionWorld.resolve(point, bodyImpactThreshold(point), slidesOnContact(point)));
        for (Probe probe : probes) {
            // Head probes are skipped while the head is disabled. Probes slide when dragged, or
            // when the torso is unsupported and the probe is not a torso probe; head probes never
            // slide.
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
        // An infinite threshold turns off impact reports for the detached head, because
        // CollisionWorld reports only for a finite threshold.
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

    private void resolveDetachedHeadWorldContacts() {
        // Contacts for the head alone, with no impact reports or sliding: points, then probes,
        // then points again.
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

    /**
     * Clear means no body particle and no non-head probe overlaps terrain, or the level floor, by
     * more than 0.0005.
     */
    private boolean bodyPoseIsClear() {
        for (int index : ACTIVE_BASE) {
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
     * Fills lastSafeCarryBodyPose from the live body; a detached head's slots are left as they
     * were.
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

    /**
     * A detached head's slots stay zero in the snapshot and are skipped on restore, so the head
     * keeps its own state.
     */
    private double[] copyBodyPose() {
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
        restoreBodyPose(lastSafeCarryBodyPose);
    }

    private void restoreBodyPose(double[] snapshot) {
        // Ignores a snapshot of the wrong length. Restored points get zero velocity, and midpoints
        // are re-derived.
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
            point.stop();
        }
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
     * Tries 16 vertical lifts from 0.25 to 4.0, then 16 distances × 6 heights × 8 directions, 768
     * offsets, nearest distance first. Each try restores the base pose, so offsets do not add up.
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
        // On failure the base pose is put back.
        restoreBodyPose(pose);
        return false;
    }

    /**
     * Static push-out without sweeps, used before sleeping; reports whether anything moved.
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

    /**
     * For a detached head the head capsule is also tested against the torso, since the pair list
     * leaves out (0,1). When the head is excluded every pair with the head is skipped; an attached
     * head always takes part.
     */
    private boolean solveSelfCollisions(boolean includeDetachedHead) {
        boolean moved = false;
        if (detachedHead && includeDetachedHead) {
            moved |= solveCapsulePair(selfCapsules[1], selfCapsules[0]);
        }
        for (int[] pair : SELF_CAPSULE_PAIRS) {
            if (!detachedHead || includeDetachedHead || (pair[0] != 1 && pair[1] != 1)) {
                moved |= solveCapsulePair(selfCapsules[pair[0]], selfCapsules[pair[1]]);
            }
        }
        return moved;
    }

    /**
     * Pushes two capsules apart along the line between their closest points when they are closer
     * than the radius sum minus 0.0025. The move is shared among the four end particles by inverse
     * mass and by how near the contact lies to each end.
     */
    private boolean solveCapsulePair(SelfCapsule a, SelfCapsule b) {
        computeClosestSegments(a, b);
        double normalX = closestSegments.deltaX;
        double normalY = closestSegments.deltaY;
        double normalZ = closestSegments.deltaZ;
        double distanceSquared = closestSegments.distanceSquared;
        double targetDistance = a.radius + b.radius;
        double target = Math.max(0.0, targetDistance - 0.0025);
        if (target <= 0.0 || distanceSquared >= target * target) {
            return false;
        }

        double distance;
        if (distanceSquared > 1.0E-12) {
            // A distance above zero gives the normal directly, from the first capsule's closest
            // point toward the second's.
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
                if (fallbackLengthSquared <= 1.0E-12) {
                    normalX = 1.0;
                    normalY = 0.0;
                    normalZ = 0.0;
                    normalLengthSquared = 1.0;
                } else {
                    double absX = Math.abs(fallbackX);
                    double absY = Math.abs(fallbackY);
                    double absZ = Math.abs(fallbackZ);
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
            distance = 0.0;
        }

        // The closest fractions are along the trimmed capsule; mapping them through start and end
        // gives weights on the real end particles. Torso fraction 0.5 maps to 0.15 + 0.5 × 0.77 =
        // 0.535.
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
        // This is the combined inverse mass at the two contact points. With the response below,
        // the gap between the contact points closes by exactly 0.68 of the capped penetration.
        double denominator =
            a0.inverseMass * weightA0 * weightA0 +
            a1.inverseMass * weightA1 * weightA1 +
            b0.inverseMass * weightB0 * weightB0 +
            b1.inverseMass * weightB1 * weightB1;
        if (denominator <= 1.0E-10) {
            return false;
        }
        // Penetration is capped at 35% of the radius sum per call: radii 0.1 and 0.1 at distance
        // 0.05 give a target of 0.1975 and a penetration of 0.1475, capped to 0.07.
        double penetration = Math.min(target - distance, targetDistance * 0.35);
        double response = penetration * 0.68 / denominator;
        moveParticle(a0, -normalX, -normalY, -normalZ, response * a0.inverseMass * weightA0);
        moveParticle(a1, -normalX, -normalY, -normalZ, response * a1.inverseMass * weightA1);
        moveParticle(b0, normalX, normalY, normalZ, response * b0.inverseMass * weightB0);
        moveParticle(b1, normalX, normalY, normalZ, response * b1.inverseMass * weightB1);
        return true;
    }

    /**
     * Closest points between the two trimmed segments. The infinite-line solution is clamped into
     * [0, 1], and when the second fraction leaves that range it is pinned and the first is
     * recomputed against that end. Degenerate segments use their start.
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
                // The segments count as parallel when the determinant is under 1e-8 of the product
                // of squared lengths, meaning the squared sine of their angle is under 1e-8; the
                // first segment's midpoint is then used.
                double parallelThreshold = 1.0E-8 * firstLengthSquared * secondLengthSquared;
                firstFraction = denominator > parallelThreshold
                    ? clamp((directionsDot * secondOffset - firstOffset * secondLengthSquared) / denominator, 0.0, 1.0)
                    : 0.5;
                secondFraction = (directionsDot * firstFraction + secondOffset) / secondLengthSquared;
                if (secondFraction < 0.0) {
                    secondFraction = 0.0;
                    firstFraction = clamp(-firstOffset / firstLengthSquared, 0.0, 1.0);
                } else if (secondFraction > 1.0) {
                    secondFraction = 1.0;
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
        // delta points from the first capsule's closest point to the second's, which sets the push
        // direction in solveCapsulePair.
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
     * Turns an angle range at the middle particle into a distance range between the outer ones,
     * using the current bone lengths. For two unit bones, 140 to 179 degrees allows 1.88 to 2.00
     * between the ends.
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

    /**
     * True when any body constraint is outside its range by more than the tolerance; head
     * constraints are ignored.
     */
    private boolean hasViolatedBodyConstraint(double tolerance) {
        for (Constraint constraint : constraints) {
            if (!isDetachedHeadConstraint(constraint) && constraint.violated(tolerance)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rejects non-finite positions, links stretched past the larger of four times their maximum
     * and maximum + 0.75, and links shrunk below 5% of their minimum. A 0.3 link fails above 1.2,
     * a 0.1 link above 0.85.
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

    /**
     * Twelve passes over the body constraints, without collisions, to repair a pose before a
     * carry.
     */
    private void relaxBodyConstraintsForCarry() {
        for (int iteration = 0; iteration < 12; iteration++) {
            for (Constraint constraint : constraints) {
                if (!isDetachedHeadConstraint(constraint)) {
                    constraint.solve();
                }
            }
        }
        deriveMidpoints();
    }

    // Law of cosines: distance between the outer ends of two segments meeting at the given angle.
    private static double angleSpan(double firstLength, double secondLength, double degrees) {
        // 180 degrees gives the sum of the lengths, 0 degrees their difference.
        double radians = Math.toRadians(degrees);
        double squared = firstLength * firstLength + secondLength * secondLength
            - 2.0 * firstLength * secondLength * Math.cos(radians);
        return Math.sqrt(Math.max(0.0, squared));
    }

    private static double distance(Particle first, Particle second) {
        double dx = second.x - first.x;
        double dy = second.y - first.y;
        double dz = second.z - first.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Elbows and knees are not simulated. They are placed halfway between shoulder and wrist or
     * hip and ankle after any step that moves those ends.
     */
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

    /**
     * The body set is ACTIVE_BASE without a detached head's base point.
     */
    private void forEachBodyActive(Consumer<Particle> action) {
        for (int index : ACTIVE_BASE) {
            if (!detachedHead || index != 3) {
                action.accept(points[index]);
            }
        }
    }

    /**
     * The head set is slots 3, 17 and 18, and only while the head is detached and simulated.
     */
    private void forEachDetachedHead(Consumer<Particle> action) {
        if (detachedHead && detachedHeadSimulationEnabled) {
            action.accept(points[3]);
            action.accept(points[17]);
            action.accept(points[18]);
        }
    }

    /**
     * Returns whether the enabled flag changed. An attached head is always enabled, and a
     * collected or frozen head is forced off and stopped on every call.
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
        // Becoming enabled wakes the head; being disabled stops it and keeps it marked asleep with
        // a full still count.
        if (detachedHeadSimulationEnabled && !previouslyEnabled) {
            detachedHeadSleeping = false;
            detachedHeadStillSteps = 0;
            detachedHeadSupportCheckTicks = 0;
        }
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

    private boolean isDetachedHeadConstraint(Constraint constraint) {
        if (!detachedHead) {
            return false;
        }
        return constraint.touches(points[3])
            || constraint.touches(points[17])
            || constraint.touches(points[18]);
    }

    /**
     * Largest squared move since the last integrate. The head counts only while it is simulated
     * and awake.
     */
    private double activeMovementSquared() {
        double maximum = 0.0;
        for (int index : ACTIVE_BASE) {
            if (!detachedHead || index != 3) {
                maximum = Math.max(maximum, movementSquared(points[index]));
            }
        }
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

    /**
     * Same 0.0005 tolerance as bodyPoseIsClear, but a simulated head is included.
     */
    private boolean hasSleepingWorldPenetration() {
        for (int index : ACTIVE_BASE) {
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

    /**
     * Rig nodes per profile. right is scaled by width, up by height, and forward by width, height
     * or a body length. Axial rigs use length = max(2w, 0.95h) and the other non-upright rigs
     * max(1.6w, 0.8h): a quadruped 0.9 wide and 1.4 tall gets max(1.44, 1.12) = 1.44. Any other
     * profile uses the generic layout.
     */
    private static Node[] layout(
            CorpseRigProfile profile,
            double w,
            double h,
            boolean baby
    ) {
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
        return Double.isFinite(v) && v > 0.0 ? clamp(v, min, max) : fallback;
    }

    /**
     * Non-finite becomes 0; other values are clamped to ±0.6, so 1.5 becomes 0.6.
     */
    private static double sanitizeVelocity(double v) {
        return Double.isFinite(v) ? clamp(v, -0.6, 0.6) : 0.0;
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Distance range between two particles; equal minimum and maximum make a rigid link.
     */
    private static final class Constraint {
        private final Particle a;
        private final Particle b;
        private final double minimumLength;
        private final double maximumLength;
        private final double stiffness;

        Constraint(Particle a, Particle b, double stiffness) {
            this(a, b, ServerCorpsePhysics.distance(a, b), ServerCorpsePhysics.distance(a, b), stiffness);
        }

        Constraint(Particle a, Particle b, double minimumLength, double maximumLength, double stiffness) {
            this.a = a;
            this.b = b;
            // Limits may arrive in either order: the smaller becomes the minimum, floored at 0,
            // and stiffness is clamped to [0, 1].
            this.minimumLength = Math.max(0.0, Math.min(minimumLength, maximumLength));
            this.maximumLength = Math.max(this.minimumLength, Math.max(minimumLength, maximumLength));
            this.stiffness = ServerCorpsePhysics.clamp(stiffness, 0.0, 1.0);
        }

        // Only pulls the pair back when the distance leaves [minimumLength, maximumLength].
        void solve() {
            double x = this.b.x - this.a.x;
            double y = this.b.y - this.a.y;
            double z = this.b.z - this.a.z;
            double distanceSquared = x * x + y * y + z * z;
            // Particles on top of each other give no direction to push along, so the link is
            // skipped.
            if (distanceSquared < 1e-12) return;
            double current = Math.sqrt(distanceSquared);
            double target;
            if (current < this.minimumLength) {
                target = this.minimumLength;
            } else {
                if (!(current > this.maximumLength)) return;
                target = this.maximumLength;
            }
            double sum = this.a.inverseMass + this.b.inverseMass;
            if (sum <= 1e-09) return;
            // Moves both ends toward the nearest allowed length, split by inverse mass and scaled
            // by stiffness. Length 1.2 with maximum 1.0, stiffness 1 and equal masses moves each
            // end 0.1.
            double correction = (current - target) / current * this.stiffness;
            this.a.x += x * correction * this.a.inverseMass / sum;
            this.a.y += y * correction * this.a.inverseMass / sum;
            this.a.z += z * correction * this.a.inverseMass / sum;
            this.b.x -= x * correction * this.b.inverseMass / sum;
            this.b.y -= y * correction * this.b.inverseMass / sum;
            this.b.z -= z * correction * this.b.inverseMass / sum;
        }

        boolean violated(double tolerance) {
            // True when the distance is outside the range by more than the tolerance; a negative
            // tolerance counts as 0.
            double current = ServerCorpsePhysics.distance(this.a, this.b);
            return current < this.minimumLength - Math.max(0.0, tolerance)
                    || current > this.maximumLength + Math.max(0.0, tolerance);
        }

        boolean touches(Particle point) {
            return this.a == point || this.b == point;
        }
    }

    /**
     * Position-based point. integrate predicts a position from velocity, the solvers move x, y and
     * z directly, and finish rebuilds velocity from the net move since integrate. grounded,
     * immersion, fluid density and flow are per-step inputs set by contacts and sampleWater.
     */
    private static final class Particle {
        double x;
        double y;
        double z;
        double vx;
        double vy;
        double vz;
        double startX;
        double startY;
        double startZ;
        final double radius;
        final double inverseMass;
        boolean grounded;
        double immersion;
        double fluidDensity = 1.0;
        double flowX;
        double flowY;
        double flowZ;

        Particle(double x, double y, double z, double radius, double inverseMass,
                 double vx, double vy, double vz) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.radius = radius;
            this.inverseMass = inverseMass;
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
            clampVelocity();
        }

        // Advances one 0.05 s step; in fluid the velocity is pulled toward the flow and buoyancy applies.
        void integrate() {
            this.startX = this.x;
            this.startY = this.y;
            this.startZ = this.z;
            this.grounded = false;
            if (this.immersion <= 0.0) {
                // In air, velocity keeps exp(-0.015), about 0.985, per step, and gravity removes
                // 0.9 per step, 18 per second.
                double drag = Math.exp(-0.015);
                this.vx *= drag;
                this.vy = this.vy * drag - 0.9;
                this.vz *= drag;
            } else {
                // In water, drag grows with immersion: full immersion keeps exp(-0.365), about
                // 0.69, per step and pulls the rest toward the flow.
                double drag = Math.exp(-(0.3 + 7.0 * this.immersion) * 0.05);
                double coupling = 1.0 - drag;
                this.vx = this.vx * drag + this.flowX * coupling;
                this.vz = this.vz * drag + this.flowZ * coupling;
                // Buoyancy replaces gravity here: 0.9 × (immersion / density - 1) per step, so
                // full immersion at density 0.8 gives +0.225.
                this.vy = this.vy * drag + this.flowY * coupling
                        + 18.0 * (this.immersion / this.fluidDensity - 1.0) * 0.05;
            }
            clampVelocity();
            this.x += this.vx * 0.05;
            this.y += this.vy * 0.05;
            this.z += this.vz * 0.05;
        }

        // Derives the velocity from the corrected positions and applies ground friction.
        void finish() {
            // Velocity is the net move over 0.05 seconds, so any push from a solver shows up as
            // velocity on the next step.
            this.vx = (this.x - this.startX) / 0.05;
            this.vy = (this.y - this.startY) / 0.05;
            this.vz = (this.z - this.startZ) / 0.05;
            if (this.grounded) {
                // Grounded points keep exp(-0.35), about 0.70, of their horizontal velocity per
                // step and lose any downward velocity.
                double friction = Math.exp(-0.35000000000000003);
                this.vx *= friction;
                this.vz *= friction;
                if (this.vy < 0.0) this.vy = 0.0;
            }
            clampVelocity();
        }

        void stop() {
            vx = vy = vz = 0.0;
        }

        void retainVelocity(double factor) {
            vx *= factor;
            vy *= factor;
            vz *= factor;
            clampVelocity();
        }

        double speedSquared() {
            return vx * vx + vy * vy + vz * vz;
        }

        void clampVelocity() {
            // Non-finite velocity is zeroed; speeds above 12 (squared 144) are scaled back to 12
            // in the same direction.
            if (!Double.isFinite(vx) || !Double.isFinite(vy) || !Double.isFinite(vz)) {
                vx = vy = vz = 0.0;
                return;
            }
            double velocitySquared = speedSquared();
            if (velocitySquared > 144.0) {
                double scale = 12.0 / Math.sqrt(velocitySquared);
                vx *= scale;
                vy *= scale;
                vz *= scale;
            }
        }
    }

    /**
     * Per-thread caches of block boxes keyed by level identity, shared by every corpse stepped
     * inside the frame, so nearby corpses look up each cell once.
     */
    private static final class SharedCollisionFrame {
        private final Map<ServerLevel, Long2ObjectMap<List<AABB>>> cacheByLevel =
                new IdentityHashMap<>();
        private SharedCollisionFrame parent;

        Long2ObjectMap<List<AABB>> cache(ServerLevel level) {
            Long2ObjectMap<List<AABB>> cache = this.cacheByLevel.get(level);
            if (cache != null) return cache;
            // Reuses an emptied map when one is pooled.
            cache = emptyMaps.pollFirst();
            if (cache == null) cache = new Long2ObjectOpenHashMap<>();
            this.cacheByLevel.put(level, cache);
            return cache;
        }

        private final ArrayDeque<Long2ObjectMap<List<AABB>>> emptyMaps =
                new ArrayDeque<>();

        void recycle() {
            for (Long2ObjectMap<List<AABB>> cache : this.cacheByLevel.values()) {
                int entries = cache.size();
                cache.clear();
                // Maps that held more than 4096 entries are not pooled, and at most four are kept.
                if (entries <= 4096 && this.emptyMaps.size() < 4) this.emptyMaps.addFirst(cache);
            }
            this.cacheByLevel.clear();
        }
    }

    /**
     * Sphere-against-block-box collision for particles and probes. Cell lookups go through a
     * per-cell cache, and multi-cell results are memoised until the next begin. Contacts are swept
     * from start to current position, then any overlap is pushed out, and ground hits can be
     * reported as impacts.
     */
    private static final class CollisionWorld {
        private static final double EPSILON = 1e-10;
        /**
         * Contact normals with y above 0.55 count as ground, which means surfaces tilted less than
         * about 57 degrees.
         */
        private static final double GROUND_NORMAL_Y = 0.55;

        private final Long2ObjectMap<List<AABB>> privateCache = new Long2ObjectOpenHashMap<>();
        private Long2ObjectMap<List<AABB>> activeCache = this.privateCache;
        private final BlockPos.MutableBlockPos queryPosition = new BlockPos.MutableBlockPos();
        private final Correction correction = new Correction();
        private final SweepHit sweepCandidate = new SweepHit();
        private final SweepHit sweepBest = new SweepHit();
        private final double[] sweepTimes = new double[8];

        /**
         * Flat list of boxes for a cell range. It is valid while epoch equals the current query
         * epoch and the bounds match.
         */
        private static final class BoxRange {
            long epoch;
            int minX;
            int minY;
            int minZ;
            int maxX;
            int maxY;
            int maxZ;
            int count;
            AABB[] boxes = new AABB[0];
        }

        /**
         * 64-slot hash memo of ranges. Ranges over 64 cells share oversizedRange and single cells
         * share singleCellRange, so a returned range is valid only until the next query that lands
         * in the same storage.
         */
        private final BoxRange[] queryRanges = new BoxRange[64];
        private final BoxRange singleCellRange = new BoxRange();
        private final BoxRange oversizedRange = new BoxRange();
        private static final BoxRange EMPTY_RANGE = new BoxRange();

        /**
         * Raised by every begin, which invalidates every memoised range at once.
         */
        private long queryEpoch;

        /**
         * Sleeping audit capture: each cell touched during an audit with the shape list it
         * returned.
         */
        private Long2ObjectMap<List<AABB>> auditCapture;
        private boolean capturingSleep;
        private ServerLevel auditedLevel;

        private long[] sleepingCells;

        private List<AABB>[] sleepingShapes;
        private int sleepingCellCount;
        private static final int MAX_SLEEPING_CELLS = 128;

        private double slideX;
        private double slideY;
        private double slideZ;
        private boolean slideGrounded;
        private ServerLevel level;
        @Nullable
        private BodyImpactRecorder bodyImpactRecorder;

        /**
         * Resets the stored cell count, so sleepingGeometryUnchanged fails until a later audit
         * stores cells again.
         */
        void beginSleepingAudit(boolean capture) {
            this.capturingSleep = capture;
            this.sleepingCellCount = 0;
            if (!capture) return;
            if (this.auditCapture == null) this.auditCapture = new Long2ObjectOpenHashMap<>();
            else this.auditCapture.clear();
        }

        void finishSleepingAudit(boolean supported) {
            // Cells are kept only for a supported audit that captured between 1 and 128 of them;
            // otherwise the stored shapes are cleared.
            boolean reusable = supported
                    && this.capturingSleep
                    && this.auditCapture.size() > 0
                    && this.auditCapture.size() <= MAX_SLEEPING_CELLS;
            this.capturingSleep = false;
            if (!reusable) {
                if (this.sleepingShapes != null) Arrays.fill(this.sleepingShapes, null);
                return;
            }
            int entries = this.auditCapture.size();
            if (this.sleepingCells == null || this.sleepingCells.length < entries) {
                this.sleepingCells = new long[entries];
                this.sleepingShapes = new List[entries];
            } else {
                Arrays.fill(this.sleepingShapes, null);
            }
            var iterator = Long2ObjectMaps.fastIterator(this.auditCapture);
            while (iterator.hasNext()) {
                var entry = iterator.next();
                this.sleepingCells[this.sleepingCellCount] = entry.getLongKey();
                this.sleepingShapes[this.sleepingCellCount++] = entry.getValue();
            }
            this.auditedLevel = this.level;
        }

        // Identity comparison: the cached shape lists are replaced whenever a cell changes.
        boolean sleepingGeometryUnchanged() {
            // A different level or no stored cells means the geometry must be audited again.
            if (this.auditedLevel != this.level || this.sleepingCellCount == 0) return false;
            for (int i = 0; i < this.sleepingCellCount; i++) {
                long key = this.sleepingCells[i];
                int x = BlockPos.m_121983_(key);
                int y = BlockPos.m_122008_(key);
                int z = BlockPos.m_122015_(key);
                if (boxes(x, y, z) != this.sleepingShapes[i]) return false;
            }
            return true;
        }

        void begin(ServerLevel level) {
            begin(level, null);
        }

        /**
         * Starts a query session for a level. It sets the impact recorder (null turns reports
         * off), raises the epoch, and uses the open frame's map for this level, or else empties
         * the private map.
         */
        void begin(ServerLevel level, @Nullable BodyImpactRecorder bodyImpactRecorder) {
            this.level = level;
            this.bodyImpactRecorder = bodyImpactRecorder;
            this.queryEpoch++;
            SharedCollisionFrame frame = SHARED_COLLISION_FRAME.get();
            if (frame == null) {
                this.privateCache.clear();
                this.activeCache = this.privateCache;
            } else {
                this.activeCache = frame.cache(level);
            }
        }

        void resolve(Particle point) {
            resolve(point, Double.POSITIVE_INFINITY);
        }

        void resolve(Particle point, double minimumBodyImpactSpeed) {
            resolve(point, minimumBodyImpactSpeed, false);
        }

        /**
         * Clamps to the level floor first, with a fall-speed impact there. Then it sweeps from the
         * start position to the current one against every box in the covered cells and keeps the
         * earliest hit. The point stops just before that hit, may slide on, and any remaining
         * overlap is pushed out.
         */
        void resolve(Particle point, double minimumBodyImpactSpeed, boolean slide) {
            double minimumY = this.level.m_141937_() + point.radius;
            if (point.y < minimumY) {
                if (this.bodyImpactRecorder != null && Double.isFinite(minimumBodyImpactSpeed)) {
                    // Impact speed at the floor is the downward move this step over 0.05 seconds:
                    // a drop of 0.05 gives 1.0.
                    double impactSpeed = Math.max(0.0,
                            (point.startY - point.y) / 0.05);
                    if (impactSpeed >= minimumBodyImpactSpeed)
                        this.bodyImpactRecorder.record(point.x, this.level.m_141937_(), point.z, impactSpeed);
                }
                point.y = minimumY;
                point.grounded = true;
            }
            double targetX = point.x;
            double targetY = point.y;
            double targetZ = point.z;
            // The cell range covers both the start sphere and the current sphere.
            int minX = Mth.m_14107_(Math.min(point.startX, targetX) - point.radius);
            int minY = Mth.m_14107_(Math.min(point.startY, targetY) - point.radius);
            int minZ = Mth.m_14107_(Math.min(point.startZ, targetZ) - point.radius);
            int maxX = Mth.m_14107_(Math.max(point.startX, targetX) + point.radius);
            int maxY = Mth.m_14107_(Math.max(point.startY, targetY) + point.radius);
            int maxZ = Mth.m_14107_(Math.max(point.startZ, targetZ) + point.radius);

            this.sweepBest.time = Double.POSITIVE_INFINITY;
            BoxRange range = queryBoxes(minX, minY, minZ, maxX, maxY, maxZ);
            for (int index = 0; index < range.count; index++) {
                AABB box = range.boxes[index];
                if (sweepSphere(point.startX, point.startY, point.startZ, targetX, targetY, targetZ,
                                point.radius, box, this.sweepCandidate)
                        && this.sweepCandidate.time < this.sweepBest.time) this.sweepBest.copy(this.sweepCandidate);
            }
            if (Double.isFinite(this.sweepBest.time)) {
                recordGroundImpact(minimumBodyImpactSpeed, point.startX, point.startY, point.startZ, targetX, targetY, targetZ, point.radius, this.sweepBest);
                // Stopping 0.0001 of the step short leaves the sphere just outside the hit box.
                double travel = Math.max(0.0, this.sweepBest.time - 0.0001);
                point.x = lerp(point.startX, targetX, travel);
                point.y = lerp(point.startY, targetY, travel);
                point.z = lerp(point.startZ, targetZ, travel);
                point.grounded |= this.sweepBest.ny > GROUND_NORMAL_Y;
                if (slide) {
                    slideFromContact(point.x, point.y, point.z, targetX, targetY, targetZ, point.radius);
                    point.x = this.slideX;
                    point.y = this.slideY;
                    point.z = this.slideZ;
                    point.grounded |= this.slideGrounded;
                }
            }
            resolvePenetration(point);
        }

        void resolveProbe(Particle[] points, Probe probe) {
            resolveProbe(points, probe, Double.POSITIVE_INFINITY);
        }

        void resolveProbe(Particle[] points, Probe probe, double minimumBodyImpactSpeed) {
            resolveProbe(points, probe, minimumBodyImpactSpeed, false);
        }

        /**
         * Probe version: start and target are blended from both particles' start and current
         * positions at the probe fraction, and the result is pushed back onto both through
         * moveProbe.
         */
        void resolveProbe(Particle[] points, Probe probe, double minimumBodyImpactSpeed,
                          boolean slide) {
            Particle first = points[probe.first];
            Particle second = points[probe.second];
            double secondWeight = probe.fraction;
            double firstWeight = 1.0 - secondWeight;
            double denominator = probeDenominator(first, second, secondWeight);
            if (denominator <= EPSILON) return;
            double startX = first.startX * firstWeight + second.startX * secondWeight;
            double startY = first.startY * firstWeight + second.startY * secondWeight;
            double startZ = first.startZ * firstWeight + second.startZ * secondWeight;
            double targetX = first.x * firstWeight + second.x * secondWeight;
            double targetY = first.y * firstWeight + second.y * secondWeight;
            double targetZ = first.z * firstWeight + second.z * secondWeight;
            double radius = probe.radius;
            int minX = Mth.m_14107_(Math.min(startX, targetX) - radius);
            int minY = Mth.m_14107_(Math.min(startY, targetY) - radius);
            int minZ = Mth.m_14107_(Math.min(startZ, targetZ) - radius);
            int maxX = Mth.m_14107_(Math.max(startX, targetX) + radius);
            int maxY = Mth.m_14107_(Math.max(startY, targetY) + radius);
            int maxZ = Mth.m_14107_(Math.max(startZ, targetZ) + radius);
            this.sweepBest.time = Double.POSITIVE_INFINITY;
            BoxRange candidates = queryBoxes(minX, minY, minZ, maxX, maxY, maxZ);
            for (int index = 0; index < candidates.count; index++) {
                AABB box = candidates.boxes[index];
                if (sweepSphere(startX, startY, startZ, targetX, targetY, targetZ,
                                radius, box, this.sweepCandidate)
                        && this.sweepCandidate.time < this.sweepBest.time) this.sweepBest.copy(this.sweepCandidate);
            }
            if (Double.isFinite(this.sweepBest.time)) {
                recordGroundImpact(minimumBodyImpactSpeed, startX, startY, startZ, targetX, targetY, targetZ, radius, this.sweepBest);
                double travel = Math.max(0.0, this.sweepBest.time - 0.0001);
                double contactX = lerp(startX, targetX, travel);
                double contactY = lerp(startY, targetY, travel);
                double contactZ = lerp(startZ, targetZ, travel);
                boolean grounded = this.sweepBest.ny > GROUND_NORMAL_Y;
                if (slide) {
                    slideFromContact(contactX, contactY, contactZ, targetX, targetY, targetZ, radius);
                    contactX = this.slideX;
                    contactY = this.slideY;
                    contactZ = this.slideZ;
                    grounded |= this.slideGrounded;
                }
                moveProbe(first, second, secondWeight, denominator,
                        contactX - targetX,
                        contactY - targetY,
                        contactZ - targetZ);
                // A ground contact on a probe grounds both end particles.
                if (grounded) {
                    first.grounded = true;
                    second.grounded = true;
                }
            }
            resolveProbePenetration(points, probe);
        }

        private static final int SLIDE_ITERATIONS = 3;

        // Removes the motion into the last contact plane and re-sweeps the rest; result goes to slideX/Y/Z.
        private void slideFromContact(double x, double y, double z, double targetX, double targetY, double targetZ,
                                      double radius) {
            // Up to three slides. Each removes the part of the remaining motion that goes into the
            // last hit's surface and sweeps again, reading cells directly instead of through the
            // range memo.
            this.slideGrounded = false;
            for (int iteration = 0; iteration < SLIDE_ITERATIONS; iteration++) {
                double vx = targetX - x;
                double vy = targetY - y;
                double vz = targetZ - z;
                double intoSurface = vx * this.sweepBest.nx
                        + vy * this.sweepBest.ny
                        + vz * this.sweepBest.nz;
                // Only motion into the surface is removed; min(0, into) leaves motion away from it
                // alone.
                targetX -= this.sweepBest.nx * Math.min(0.0, intoSurface);
                targetY -= this.sweepBest.ny * Math.min(0.0, intoSurface);
                targetZ -= this.sweepBest.nz * Math.min(0.0, intoSurface);
                int minX = Mth.m_14107_(Math.min(x, targetX) - radius);
                int minY = Mth.m_14107_(Math.min(y, targetY) - radius);
                int minZ = Mth.m_14107_(Math.min(z, targetZ) - radius);
                int maxX = Mth.m_14107_(Math.max(x, targetX) + radius);
                int maxY = Mth.m_14107_(Math.max(y, targetY) + radius);
                int maxZ = Mth.m_14107_(Math.max(z, targetZ) + radius);
                this.sweepBest.time = Double.POSITIVE_INFINITY;
                for (int bx = minX; bx <= maxX; bx++) {
                    for (int by = minY; by <= maxY; by++) {
                        for (int bz = minZ; bz <= maxZ; bz++) {
                            List<AABB> shapes = boxes(bx, by, bz);
                            for (int i = 0; i < shapes.size(); i++) {
                                AABB box = shapes.get(i);
                                if (sweepSphere(x, y, z, targetX, targetY, targetZ, radius,
                                        box, this.sweepCandidate)
                                        && this.sweepCandidate.time < this.sweepBest.time)
                                    this.sweepBest.copy(this.sweepCandidate);
                            }
                        }
                    }
                }
                if (!Double.isFinite(this.sweepBest.time)) {
                    x = targetX;
                    y = targetY;
                    z = targetZ;
                    break;
                }
                double travel = Math.max(0.0, this.sweepBest.time - 0.0001);
                x = lerp(x, targetX, travel);
                y = lerp(y, targetY, travel);
                z = lerp(z, targetZ, travel);
                this.slideGrounded |= this.sweepBest.ny > GROUND_NORMAL_Y;
            }
            this.slideX = x;
            this.slideY = y;
            this.slideZ = z;
        }

        /**
         * Reports only ground-like hits whose approach speed along the normal reaches the
         * threshold, at the sphere's contact point (centre minus normal times radius). Falling
         * 0.06 per step onto flat ground gives 1.2.
         */
        private void recordGroundImpact(double minimumBodyImpactSpeed,
                                        double startX, double startY, double startZ,
                                        double targetX, double targetY, double targetZ,
                                        double radius, SweepHit hit) {
            if (this.bodyImpactRecorder == null || !Double.isFinite(minimumBodyImpactSpeed)) return;
            if (hit.ny <= GROUND_NORMAL_Y) return;
            double velocityX = (targetX - startX) / 0.05;
            double velocityY = (targetY - startY) / 0.05;
            double velocityZ = (targetZ - startZ) / 0.05;
            double impactSpeed = -(velocityX * hit.nx + velocityY * hit.ny
                    + velocityZ * hit.nz);
            if (impactSpeed < minimumBodyImpactSpeed) return;
            double centerX = lerp(startX, targetX, hit.time);
            double centerY = lerp(startY, targetY, hit.time);
            double centerZ = lerp(startZ, targetZ, hit.time);
            this.bodyImpactRecorder.record(
                    centerX - hit.nx * radius,
                    centerY - hit.ny * radius,
                    centerZ - hit.nz * radius,
                    impactSpeed);
        }

        /**
         * True when the sphere can move by the delta with no sweep hit in the covered cells. A
         * sphere touching a box and moving into it counts as blocked.
         */
        boolean translationClear(double startX, double startY, double startZ, double radius,
                                 double deltaX, double deltaY, double deltaZ) {
            BoxRange candidates = queryBoxes(Mth.m_14107_(Math.min(startX, startX + deltaX) - radius),
                    Mth.m_14107_(Math.min(startY, startY + deltaY) - radius),
                    Mth.m_14107_(Math.min(startZ, startZ + deltaZ) - radius),
                    Mth.m_14107_(Math.max(startX, startX + deltaX) + radius),
                    Mth.m_14107_(Math.max(startY, startY + deltaY) + radius),
                    Mth.m_14107_(Math.max(startZ, startZ + deltaZ) + radius));
            for (int index = 0; index < candidates.count; index++) {
                if (sweepSphere(startX, startY, startZ, startX + deltaX, startY + deltaY, startZ + deltaZ,
                                radius, candidates.boxes[index], this.sweepCandidate)) return false;
            }
            return true;
        }

        /**
         * True for an overlap deeper than the tolerance with any box, or for a position below the
         * floor minus the tolerance. sphereCorrection adds 0.0001 to its depth, so the real
         * allowance is the tolerance minus 0.0001.
         */
        boolean intersects(Particle point, double tolerance) {
            double allowedPenetration = Math.max(0.0, tolerance);
            double minimumY = this.level.m_141937_() + point.radius;
            if (point.y < minimumY - allowedPenetration) return true;
            int minX = Mth.m_14107_(point.x - point.radius);
            int minY = Mth.m_14107_(point.y - point.radius);
            int minZ = Mth.m_14107_(point.z - point.radius);
            int maxX = Mth.m_14107_(point.x + point.radius);
            int maxY = Mth.m_14107_(point.y + point.radius);
            int maxZ = Mth.m_14107_(point.z + point.radius);
            BoxRange candidates = queryBoxes(minX, minY, minZ, maxX, maxY, maxZ);
            for (int index = 0; index < candidates.count; index++) {
                AABB box = candidates.boxes[index];
                if (sphereCorrection(point.x, point.y, point.z, point.radius, box, this.correction)
                        && this.correction.depth > allowedPenetration) return true;
            }
            return false;
        }

        boolean intersectsProbe(Particle[] points, Probe probe, double tolerance) {
            Particle first = points[probe.first];
            Particle second = points[probe.second];
            double secondWeight = probe.fraction;
            double firstWeight = 1.0 - secondWeight;
            double x = first.x * firstWeight + second.x * secondWeight;
            double y = first.y * firstWeight + second.y * secondWeight;
            double z = first.z * firstWeight + second.z * secondWeight;
            double radius = probe.radius;
            double allowedPenetration = Math.max(0.0, tolerance);
            if (y < this.level.m_141937_() + radius - allowedPenetration) return true;
            int minX = Mth.m_14107_(x - radius);
            int minY = Mth.m_14107_(y - radius);
            int minZ = Mth.m_14107_(z - radius);
            int maxX = Mth.m_14107_(x + radius);
            int maxY = Mth.m_14107_(y + radius);
            int maxZ = Mth.m_14107_(z + radius);
            BoxRange candidates = queryBoxes(minX, minY, minZ, maxX, maxY, maxZ);

            for (int index = 0; index < candidates.count; index++) {
                AABB box = candidates.boxes[index];
                if (sphereCorrection(x, y, z, radius, box, this.correction)
                        && this.correction.depth > allowedPenetration) return true;
            }
            return false;
        }

        /**
         * Pushes the particle out of each overlapping box in query order, so later boxes see the
         * position already moved by earlier ones. The cell range is taken from the position before
         * any push.
         */
        boolean resolvePenetration(Particle particle) {
            boolean changed = false;
            double minimumY = level.m_141937_() + particle.radius;
            if (particle.y < minimumY) {
                particle.y = minimumY;
                particle.grounded = true;
                changed = true;
            }
            int minX = Mth.m_14107_(particle.x - particle.radius);
            int minY = Mth.m_14107_(particle.y - particle.radius);
            int minZ = Mth.m_14107_(particle.z - particle.radius);
            int maxX = Mth.m_14107_(particle.x + particle.radius);
            int maxY = Mth.m_14107_(particle.y + particle.radius);
            int maxZ = Mth.m_14107_(particle.z + particle.radius);
            BoxRange candidates = queryBoxes(minX, minY, minZ, maxX, maxY, maxZ);
            for (int index = 0; index < candidates.count; index++) {
                changed |= correct(particle, candidates.boxes[index]);
            }
            return changed;
        }

        /**
         * Pushes the probe sphere between two particles out of nearby boxes, sharing each move between
         * the two endpoints by inverse mass.
         */
        boolean resolveProbePenetration(Particle[] chain, Probe probe) {
            Particle first = chain[probe.first];
            Particle second = chain[probe.second];
            double fraction = probe.fraction;
            double inverse = 1.0 - fraction;
            double denominator = probeDenominator(first, second, fraction);
            if (denominator <= 1e-10) return false;
            double x = first.x * inverse + second.x * fraction;
            double y = first.y * inverse + second.y * fraction;
            double z = first.z * inverse + second.z * fraction;
            double radius = probe.radius;
            int minX = Mth.m_14107_(x - radius);
            int minY = Mth.m_14107_(y - radius);
            int minZ = Mth.m_14107_(z - radius);
            int maxX = Mth.m_14107_(x + radius);
            int maxY = Mth.m_14107_(y + radius);
            int maxZ = Mth.m_14107_(z + radius);
            boolean changed = false;
            BoxRange candidates = queryBoxes(minX, minY, minZ, maxX, maxY, maxZ);
            for (int index = 0; index < candidates.count; index++) {
                AABB box = candidates.boxes[index];
                // The probe centre is recomputed before each box because the previous push moved
                // its end particles.
                x = first.x * inverse + second.x * fraction;
                y = first.y * inverse + second.y * fraction;
                z = first.z * inverse + second.z * fraction;
                if (terrainCorrection(x, y, z, radius, box, correction)) {
                    moveProbe(first, second, fraction, denominator, correction.nx * correction.depth,
                            correction.ny * correction.depth, correction.nz * correction.depth);
                    changed = true;
                    if (correction.ny > 0.55) {
                        first.grounded = true;
                        second.grounded = true;
                    }
                }
            }
            return changed;
        }

        boolean hasSupport(Particle particle, double footprintExtent) {
            return hasSupport(particle.x, particle.y, particle.z, particle.radius, footprintExtent);
        }

        boolean hasSupport(Particle[] chain, Probe probe, double footprintExtent) {
            Particle first = chain[probe.first];
            Particle second = chain[probe.second];
            double fraction = probe.fraction;
            double inverse = 1.0 - fraction;
            return hasSupport(first.x * inverse + second.x * fraction, first.y * inverse + second.y * fraction,
                    first.z * inverse + second.z * fraction, probe.radius, footprintExtent);
        }

        /**
         * Drops the sphere by the footprint and looks for a box that then overlaps it from above:
         * a closest point inside the radius whose direction to the centre has y above 0.55.
         * Reaching the level floor counts. A centre inside a box is ignored. For example, radius
         * 0.2 at 0.21 above a block top, dropped 0.025 to 0.185, is supported.
         */
        private boolean hasSupport(double probeX, double probeY, double probeZ, double radius, double footprintExtent) {
            double footprint = Math.max(0.0, footprintExtent);
            probeY -= footprint;
            double minimumY = level.m_141937_();
            if (probeY - radius <= minimumY + 0.0001) return true;

            int minX = Mth.m_14107_(probeX - radius);
            int minY = Mth.m_14107_(probeY - radius);
            int minZ = Mth.m_14107_(probeZ - radius);
            int maxX = Mth.m_14107_(probeX + radius);
            int maxY = Mth.m_14107_(probeY + radius);
            int maxZ = Mth.m_14107_(probeZ + radius);
            BoxRange candidates = queryBoxes(minX, minY, minZ, maxX, maxY, maxZ);
            for (int index = 0; index < candidates.count; index++) {
                AABB box = candidates.boxes[index];
                double closestX = clamp(probeX, box.f_82288_, box.f_82291_);
                double closestY = clamp(probeY, box.f_82289_, box.f_82292_);
                double closestZ = clamp(probeZ, box.f_82290_, box.f_82293_);
                double dx = probeX - closestX;
                double dy = probeY - closestY;
                double dz = probeZ - closestZ;
                double distanceSquared = dx * dx + dy * dy + dz * dz;
                if (distanceSquared <= 1e-10 || distanceSquared >= radius * radius) continue;
                double distance = Math.sqrt(distanceSquared);
                if (dy / distance > 0.55) return true;
            }
            return false;
        }

        /**
         * Combined inverse mass at the probe point: (1 - f)² × first + f² × second.
         */
        private static double probeDenominator(Particle first, Particle second, double fraction) {
            double inverse = 1.0 - fraction;
            return first.inverseMass * inverse * inverse + second.inverseMass * fraction * fraction;
        }

        /**
         * A single cell is read directly. Larger ranges are memoised in a slot chosen by hashing
         * their bounds, and a range of more than 64 cells (5 × 5 × 3 = 75, say) uses the one
         * oversized range.
         */
        private BoxRange queryBoxes(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            if (minX == maxX && minY == maxY && minZ == maxZ) {
                List<AABB> cachedCell = boxes(minX, minY, minZ);
                return cachedCell.isEmpty() ? EMPTY_RANGE : singleCell(cachedCell);
            }
            long key = BlockPos.m_121882_(minX, minY, minZ)
                ^ Long.rotateLeft(BlockPos.m_121882_(maxX, maxY, maxZ), 31);
            int slot = (int) HashCommon.mix(key) & (queryRanges.length - 1);
            long volume = ((long) maxX - minX + 1L)
                * ((long) maxY - minY + 1L) * ((long) maxZ - minZ + 1L);
            BoxRange range = volume > 64L ? oversizedRange : queryRanges[slot];
            if (range == null) queryRanges[slot] = range = new BoxRange();
            if (range.epoch == queryEpoch && range.minX == minX && range.minY == minY && range.minZ == minZ
                && range.maxX == maxX && range.maxY == maxY && range.maxZ == maxZ) return range;
            return fillRange(range, minX, minY, minZ, maxX, maxY, maxZ);
        }

        /**
         * Copies one cell's boxes into the shared single-cell range and nulls the leftover tail.
         */
        private BoxRange singleCell(List<AABB> cell) {
            BoxRange range = singleCellRange;
            int oldCount = range.count;
            range.count = cell.size();
            if (range.count > range.boxes.length) range.boxes = new AABB[Math.max(4, range.count)];
            for (int index = 0; index < range.count; index++) range.boxes[index] = cell.get(index);
            Arrays.fill(range.boxes, range.count, Math.max(oldCount, range.count), null);
            return range;
        }

        /**
         * Joins the cell lists in x, y, z order and grows the array to at least twice its size
         * plus four; the leftover tail is nulled.
         */
        private BoxRange fillRange(BoxRange range, int minX, int minY, int minZ,
                                   int maxX, int maxY, int maxZ) {
            range.epoch = queryEpoch;
            range.minX = minX;
            range.minY = minY;
            range.minZ = minZ;
            range.maxX = maxX;
            range.maxY = maxY;
            range.maxZ = maxZ;
            int oldCount = range.count;
            range.count = 0;
            for (int x = minX; x <= maxX; x++)
                for (int y = minY; y <= maxY; y++)
                    for (int z = minZ; z <= maxZ; z++) {
                        List<AABB> cell = boxes(x, y, z);
                        int needed = range.count + cell.size();
                        if (needed > range.boxes.length)
                            range.boxes = Arrays.copyOf(range.boxes, Math.max(needed, range.boxes.length * 2 + 4));
                        for (int index = 0; index < cell.size(); index++) range.boxes[range.count++] = cell.get(index);
                    }
            Arrays.fill(range.boxes, range.count, Math.max(oldCount, range.count), null);
            return range;
        }

        /**
         * Splitting the move this way moves the probe centre by exactly (dx, dy, dz): the blended
         * change is dx × ((1 - f)² × first + f² × second) / denominator, which equals dx.
         */
        private static void moveProbe(Particle first, Particle second, double fraction, double denominator,
                                      double dx, double dy, double dz) {
            double inverse = 1.0 - fraction;
            double firstDenominator = inverse * first.inverseMass / denominator;
            double secondDenominator = fraction * second.inverseMass / denominator;
            first.x += dx * firstDenominator;
            first.y += dy * firstDenominator;
            first.z += dz * firstDenominator;
            second.x += dx * secondDenominator;
            second.y += dy * secondDenominator;
            second.z += dz * secondDenominator;
        }

        /** Collision boxes of one block cell, cached; while capturing sleep they are also recorded. */
        private List<AABB> boxes(int x, int y, int z) {
            long key = BlockPos.m_121882_(x, y, z);
            List<AABB> found = activeCache.get(key);
            if (found == null) {
                queryPosition.m_122178_(x, y, z);
                found = CorpseCollisionGeometry.boxes(level, queryPosition);
                activeCache.put(key, found);
            }
            // Capture lets the map reach 129 entries, which finishSleepingAudit then treats as too
            // many to keep.
            if (capturingSleep && auditCapture.size() <= 128) {
                auditCapture.put(key, found);
            }
            return found;
        }

        /**
         * Pushes the particle out of one box, marking it grounded for an upward push steeper than
         * 0.55.
         */
        private boolean correct(Particle particle, AABB aabb) {
            if (!terrainCorrection(particle.x, particle.y, particle.z, particle.radius, aabb, correction)) return false;
            particle.x += correction.nx * correction.depth;
            particle.y += correction.ny * correction.depth;
            particle.z += correction.nz * correction.depth;
            particle.grounded |= correction.ny > 0.55;
            return true;
        }

        /**
         * Like sphereCorrection, except that a centre inside the box leaves by the direction in
         * which clearAxisEscape clears every nearby box soonest, so the particle is not pushed
         * into a neighbour.
         */
        private boolean terrainCorrection(double x, double y, double z, double radius, AABB aabb, Correction result) {
            if (!sphereCorrection(x, y, z, radius, aabb, result)) return false;
            if (distanceSquaredToBox(x, y, z, aabb) > 1e-10) return true;

            // Centre inside the box: escape along the axis direction that clears all nearby boxes soonest.
            double bestDepth = Double.POSITIVE_INFINITY;
            int bestAxis = -1;
            for (int axis = 0; axis < 6; axis++) {
                double depth = clearAxisEscape(x, y, z, radius, axis);
                if (depth < bestDepth) {
                    bestDepth = depth;
                    bestAxis = axis;
                }
            }
            // If no direction clears within 4 blocks, sphereCorrection's nearest-face result
            // stands.
            if (bestAxis >= 0) {
                result.nx = 0.0;
                result.ny = 0.0;
                result.nz = 0.0;
                switch (bestAxis) {
                    case 0 -> result.nx = -1.0;
                    case 1 -> result.nx = 1.0;
                    case 2 -> result.ny = -1.0;
                    case 3 -> result.ny = 1.0;
                    case 4 -> result.nz = -1.0;
                    default -> result.nz = 1.0;
                }
                result.depth = bestDepth;
            }
            return true;
        }

        /**
         * Moves the centre along one axis direction past the far face of each overlapping box plus
         * the radius, up to 32 times as new boxes are met. It returns the total distance, or
         * infinity if that passes 4, stops changing or would need to go below the floor. Axes 0 to
         * 5 are -x, +x, -y, +y, -z, +z.
         */
        private double clearAxisEscape(double probeX, double probeY, double probeZ, double radius, int axis) {
            int coordinate = axis / 2;
            boolean positive = (axis & 1) != 0;
            double original = coordinate == 0 ? probeX : coordinate == 1 ? probeY : probeZ;
            double current = original;
            for (int pass = 0; pass < 32; pass++) {
                double probeCurrentX = coordinate == 0 ? current : probeX;
                double probeCurrentY = coordinate == 1 ? current : probeY;
                double probeCurrentZ = coordinate == 2 ? current : probeZ;
                double next = current;
                boolean overlapping = false;

                double minimumY = level.m_141937_();
                if (probeCurrentY - radius < minimumY) {
                    // Below the floor only the upward direction (axis 3) can escape.
                    if (axis != 3) return Double.POSITIVE_INFINITY;
                    next = minimumY + radius + 0.0001;
                    overlapping = true;
                }

                int minX = Mth.m_14107_(probeCurrentX - radius);
                int maxX = Mth.m_14107_(probeCurrentX + radius);
                int minY = Mth.m_14107_(probeCurrentY - radius);
                int maxY = Mth.m_14107_(probeCurrentY + radius);
                int minZ = Mth.m_14107_(probeCurrentZ - radius);
                int maxZ = Mth.m_14107_(probeCurrentZ + radius);
                for (int x = minX; x <= maxX; x++)
                    for (int y = minY; y <= maxY; y++)
                        for (int z = minZ; z <= maxZ; z++)
                            for (AABB box : boxes(x, y, z)) {
                                if (distanceSquaredToBox(probeCurrentX, probeCurrentY, probeCurrentZ, box)
                                    >= radius * radius) continue;
                                overlapping = true;
                                double bounds = coordinate == 0
                                    ? positive ? box.f_82291_ : box.f_82288_
                                    : coordinate == 1 ? positive ? box.f_82292_ : box.f_82289_
                                    : positive ? box.f_82293_ : box.f_82290_;
                                double escape = bounds + (positive ? 1.0 : -1.0) * (radius + 0.0001);
                                next = positive ? Math.max(next, escape) : Math.min(next, escape);
                            }
                if (!overlapping) return Math.abs(current - original);
                double totalEscape = Math.abs(next - original);
                if (totalEscape > 4.0 || next == current) break;
                current = next;
            }
            return Double.POSITIVE_INFINITY;
        }

        /**
         * Push-out normal and depth for a sphere overlapping one box. The normal points away from
         * the closest point, with depth radius - distance + 0.0001. When the centre is inside, it
         * points out through the nearest face, with that face distance plus radius: a centre 0.1
         * below the top with radius 0.25 is pushed up 0.3501.
         */
        private static boolean sphereCorrection(double cx, double cy, double cz, double radius,
                                                AABB aabb, Correction result) {
            double closestX = clamp(cx, aabb.f_82288_, aabb.f_82291_);
            double closestY = clamp(cy, aabb.f_82289_, aabb.f_82292_);
            double closestZ = clamp(cz, aabb.f_82290_, aabb.f_82293_);
            double dx = cx - closestX;
            double dy = cy - closestY;
            double dz = cz - closestZ;
            double distanceSquared = dx * dx + dy * dy + dz * dz;
            if (distanceSquared >= radius * radius) return false;

            if (distanceSquared > 1.0e-12) {
                double distance = Math.sqrt(distanceSquared);
                result.nx = dx / distance;
                result.ny = dy / distance;
                result.nz = dz / distance;
                result.depth = radius - distance + 0.0001;
                return true;
            }
            double[] penetration = {
                cx - aabb.f_82288_, aabb.f_82291_ - cx,
                cy - aabb.f_82289_, aabb.f_82292_ - cy,
                cz - aabb.f_82290_, aabb.f_82293_ - cz
            };
            int axis = 0;
            for (int i = 1; i < penetration.length; i++) if (penetration[i] < penetration[axis]) axis = i;
            result.nx = 0.0;
            result.ny = 0.0;
            result.nz = 0.0;
            switch (axis) {
                case 0 -> result.nx = -1.0;
                case 1 -> result.nx = 1.0;
                case 2 -> result.ny = -1.0;
                case 3 -> result.ny = 1.0;
                case 4 -> result.nz = -1.0;
                default -> result.nz = 1.0;
            }
            result.depth = penetration[axis] + radius + 0.0001;
            return true;
        }

        /**
         * Earliest time in [0, 1] at which the moving sphere touches the box. The path is split
         * where the centre crosses the box's faces on each axis. Within each piece the closest box
         * point is fixed to one face, edge or corner, so the squared distance is a quadratic in
         * time and its first root is the contact.
         */
        private boolean sweepSphere(double startX, double startY, double startZ, double endX, double endY, double endZ,
                                    double radius, AABB aabb, SweepHit result) {
            double deltaX = endX - startX;
            double deltaY = endY - startY;
            double deltaZ = endZ - startZ;
            double radiusSquared = radius * radius;

            // A sphere already touching the box hits at time zero when it moves toward the surface;
            // one that overlaps it counts only while approaching and not centred inside the box.
            double startDistance = distanceSquaredToBox(startX, startY, startZ, aabb);
            if (startDistance <= radiusSquared + 1e-10) {
                setContactNormal(startX, startY, startZ, aabb, result);
                boolean penetrating = startDistance < radiusSquared - 1e-10;
                boolean closingContact = deltaX * result.nx + deltaY * result.ny + deltaZ * result.nz < -1e-10;
                if (penetrating && (startDistance <= 1e-10 || !closingContact)) {
                    return false;
                }
                if (closingContact) {
                    result.time = 0.0;
                    return true;
                }
            }

            double deltaSquared = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
            if (deltaSquared < 1e-10) return false;

            double[] knots = sweepTimes;
            int count = 0;
            knots[count++] = 0.0;
            knots[count++] = 1.0;
            count = addCrossings(knots, count, startX, deltaX, aabb.f_82288_, aabb.f_82291_);
            count = addCrossings(knots, count, startY, deltaY, aabb.f_82289_, aabb.f_82292_);
            count = addCrossings(knots, count, startZ, deltaZ, aabb.f_82290_, aabb.f_82293_);
            Arrays.sort(knots, 0, count);

            // Intervals are walked in time order, and the first valid root wins.
            double lastAccepted = Double.NaN;
            for (int index = 0; index < count - 1; index++) {
                double intervalStart = knots[index];
                double intervalEnd = knots[index + 1];
                if (intervalEnd - intervalStart < 1e-10 || intervalStart == lastAccepted) continue;
                lastAccepted = intervalStart;

                double middle = (intervalStart + intervalEnd) * 0.5;
                double middleX = startX + deltaX * middle;
                double middleY = startY + deltaY * middle;
                double middleZ = startZ + deltaZ * middle;

                double constantX = 0.0;
                double slopeX = 0.0;
                if (middleX < aabb.f_82288_) {
                    constantX = startX - aabb.f_82288_;
                    slopeX = deltaX;
                } else if (middleX > aabb.f_82291_) {
                    constantX = startX - aabb.f_82291_;
                    slopeX = deltaX;
                }

                double constantY = 0.0;
                double slopeY = 0.0;
                if (middleY < aabb.f_82289_) {
                    constantY = startY - aabb.f_82289_;
                    slopeY = deltaY;
                } else if (middleY > aabb.f_82292_) {
                    constantY = startY - aabb.f_82292_;
                    slopeY = deltaY;
                }

                double constantZ = 0.0;
                double slopeZ = 0.0;
                if (middleZ < aabb.f_82290_) {
                    constantZ = startZ - aabb.f_82290_;
                    slopeZ = deltaZ;
                } else if (middleZ > aabb.f_82293_) {
                    constantZ = startZ - aabb.f_82293_;
                    slopeZ = deltaZ;
                }

                double quadraticA = slopeX * slopeX + slopeY * slopeY + slopeZ * slopeZ;
                double quadraticB = 2.0 * (constantX * slopeX + constantY * slopeY + constantZ * slopeZ);
                double quadraticC = constantX * constantX + constantY * constantY
                    + constantZ * constantZ - radiusSquared;
                double root = firstEnteringRoot(quadraticA, quadraticB, quadraticC, intervalStart, intervalEnd);
                if (!Double.isFinite(root)) continue;
                // A root at time zero counts only for a sphere that starts overlapping; a start
                // outside or just touching was already handled above.
                if (root <= 1.0e-8 && startDistance >= radiusSquared - 1e-10) continue;

                double contactX = startX + deltaX * root;
                double contactY = startY + deltaY * root;
                double contactZ = startZ + deltaZ * root;
                // A root that does not actually bring the sphere within the radius is rejected.
                if (distanceSquaredToBox(contactX, contactY, contactZ, aabb) > radiusSquared + 1.0e-7) continue;
                result.time = Mth.m_14008_(root, 0.0, 1.0);
                setContactNormal(contactX, contactY, contactZ, aabb, result);
                return true;
            }
            return false;
        }

        /**
         * Adds the times strictly inside (0, 1) at which the centre crosses the box's lower and
         * upper bound on one axis.
         */
        private static int addCrossings(double[] knots, int count, double start, double delta, double min, double max) {
            if (Math.abs(delta) < 1e-10) return count;
            double first = (min - start) / delta;
            double second = (max - start) / delta;
            if (first > 1e-10 && first < 0.9999999999) knots[count++] = first;
            if (second > 1e-10 && second < 0.9999999999) knots[count++] = second;
            return count;
        }

        private static double firstEnteringRoot(double a, double b, double c, double min, double max) {
            double value = (a * min + b) * min + c;
            // Already within the radius at a later interval start: the contact begins there.
            if (value <= 1.0e-9 && min > 1.0e-8) return min;
            // Linear case: only a shrinking distance (b < 0) can bring the sphere into contact.
            if (a < 1e-10) {
                if (Math.abs(b) < 1e-10 || b >= 0.0) return Double.NaN;
                double only = -c / b;
                return only >= min - 1.0e-9 && only <= max + 1.0e-9 ? only : Double.NaN;
            }
            double discriminant = b * b - 4.0 * a * c;
            if (discriminant < -1.0e-9) return Double.NaN;
            // The smaller root is the entry point, and it must lie inside the interval.
            double low = (-b - Math.sqrt(Math.max(0.0, discriminant))) / (2.0 * a);
            if (low < min - 1.0e-9 || low > max + 1.0e-9) return Double.NaN;
            return low;
        }

        private static double distanceSquaredToBox(double cx, double cy, double cz, AABB aabb) {
            double closestX = clamp(cx, aabb.f_82288_, aabb.f_82291_);
            double closestY = clamp(cy, aabb.f_82289_, aabb.f_82292_);
            double closestZ = clamp(cz, aabb.f_82290_, aabb.f_82293_);
            double dx = cx - closestX;
            double dy = cy - closestY;
            double dz = cz - closestZ;
            return dx * dx + dy * dy + dz * dz;
        }

        /**
         * Same normal choice as sphereCorrection, without the depth.
         */
        private static void setContactNormal(double cx, double cy, double cz, AABB aabb, SweepHit result) {
            double closestX = clamp(cx, aabb.f_82288_, aabb.f_82291_);
            double closestY = clamp(cy, aabb.f_82289_, aabb.f_82292_);
            double closestZ = clamp(cz, aabb.f_82290_, aabb.f_82293_);
            double dx = cx - closestX;
            double dy = cy - closestY;
            double dz = cz - closestZ;
            double distanceSquared = dx * dx + dy * dy + dz * dz;
            if (distanceSquared > 1.0e-10) {
                double inverse = 1.0 / Math.sqrt(distanceSquared);
                result.nx = dx * inverse;
                result.ny = dy * inverse;
                result.nz = dz * inverse;
                return;
            }
            double[] penetration = {
                cx - aabb.f_82288_, aabb.f_82291_ - cx,
                cy - aabb.f_82289_, aabb.f_82292_ - cy,
                cz - aabb.f_82290_, aabb.f_82293_ - cz
            };
            int axis = 0;
            for (int i = 1; i < penetration.length; i++) if (penetration[i] < penetration[axis]) axis = i;
            result.nx = 0.0;
            result.ny = 0.0;
            result.nz = 0.0;
            switch (axis) {
                case 0 -> result.nx = -1.0;
                case 1 -> result.nx = 1.0;
                case 2 -> result.ny = -1.0;
                case 3 -> result.ny = 1.0;
                case 4 -> result.nz = -1.0;
                default -> result.nz = 1.0;
            }
        }
    }

    private static final class Correction {
        double nx;
        double ny;
        double nz;
        double depth;
    }

    private static final class SweepHit {
        double time;
        double nx;
        double ny;
        double nz;

        /**
         * Copies a candidate hit into the best-hit record, so the two scratch objects can be
         * reused without allocating.
         */
        void copy(SweepHit other) {
            this.time = other.time;
            this.nx = other.nx;
            this.ny = other.ny;
            this.nz = other.nz;
        }
    }

    private static double lerp(double start, double end, double fraction) {
        return start + (end - start) * fraction;
    }
}
