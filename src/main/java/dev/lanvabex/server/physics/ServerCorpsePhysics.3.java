package dev.lanvabex.server.physics;

import dev.lanvabex.CorpseRigProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ServerCorpsePhysics {

    private static final double DETACHED_HEAD_CONTACT_RADIUS = 0.025;
    private static final int SOLVER_ITERATIONS = 6;
    private static final int SUPPORT_CHECK_INTERVAL_TICKS = 20;
    private static final int REST_STEPS = 30;
    private static final double REST_SPEED = 0.2;
    /**
     * Squared so it compares directly with speedSquared without a square root.
     */
    private static final double REST_SPEED_SQUARED = REST_SPEED * REST_SPEED;
    private static final double TETHER_REST_SPEED = 0.05;
    private static final double TETHER_REST_SPEED_SQUARED = TETHER_REST_SPEED * TETHER_REST_SPEED;

    private static final int[] ACTIVE_BASE = {0, 1, 2, 3, 4, 6, 7, 9, 10, 12, 13, 15, 16};

    // Points moved directly toward the carry target when the correction is small.
    private static final int[] CARRY_GRIP = {
            0, 1, 2, 4, 7, 10, 13, 16
    };
    // Points that make up the separated head.
    private static final int[] DETACHED_HEAD_POINTS = {3, 17, 18};
    private static final double HEAD_UPRIGHT_CONE_DEGREES = 30.0;
    /**
     * cos 30° ≈ 0.866; a head whose unit direction dots with the spine at or above this is inside
     * the cone.
     */
    private static final double UPRIGHT_HEAD_CONE_COSINE =
            Math.cos(Math.toRadians(HEAD_UPRIGHT_CONE_DEGREES));
    private static final double UPRIGHT_HEAD_CONE_SINE =
            Math.sin(Math.toRadians(HEAD_UPRIGHT_CONE_DEGREES));

    private final Particle[] points;
    private final List<Constraint> constraints = new ArrayList<>();
    private final Probe[] probes;
    private final CollisionWorld collisionWorld = new CollisionWorld();
    /**
     * One recorder instance is created here and reused for every collision pass.
     */
    private final BodyImpactRecorder impactRecorder = this::recordBodyImpact;

    private final CorpseRigProfile rigProfile;

    private boolean beingCarried;
    private int stillSteps;
    private int supportCheckTicks;
    private boolean sleeping;
    private int ageTicks;
    private final boolean detachedHead;
    private boolean detachedHeadSimulationEnabled = true;
    private boolean detachedHeadSleeping;
    private int detachedHeadStillSteps;
    private int detachedHeadSupportCheckTicks;
    private boolean detachedHeadCollected;
    private final double[] lastSafeCarryBodyPose;
    private boolean hasLastSafeCarryBodyPose;
    private boolean bodyImpactArmed = true;
    private int unsupportedBodyImpactTicks;
    @Nullable private Vec3 pendingBodyImpact;
    private double pendingBodyImpactSpeed;
    private boolean slidingExtremities;
    private Vec3 fixedTetherAnchor;
    private double fixedTetherLength;
    private boolean fixedTetherNeck;
    private boolean settlingAfterTetherRelease;
    private boolean draggedThisStep;
    private double neckRopeX;
    private double neckRopeY;
    private double neckRopeZ;
    private CorpseWaterWorld water;
    private boolean waterRest;

    /**
     * A sphere of radius placed at fraction along the segment from point first to point second.
     */
    private record Probe(int first, int second, double fraction, double radius) {}

    public boolean carryToward(ServerLevel level, Vec3 target) {
        beginBodyImpactStep();
        // A non-finite target is rejected before age or carry state change. The impact step has
        // still begun.
        if (target == null || !Double.isFinite(target.f_82479_) || !Double.isFinite(target.f_82480_)
                || !Double.isFinite(target.f_82481_)) {
            return false;
        }
        ageTicks++;
        beingCarried = true;
        boolean detachedHeadStateChanged = updateDetachedHeadSimulation(level);
        boolean simulateDetachedHead =
                detachedHead && detachedHeadSimulationEnabled && !detachedHeadCollected
                        && !detachedHeadSleeping;
        // Carrying always wakes the body and restarts the rest and support counters.
        sleeping = false;
        stillSteps = 0;
        supportCheckTicks = 0;
        collisionWorld.begin(level);
        // A sleeping detached head is still audited every SUPPORT_CHECK_INTERVAL_TICKS ticks. Lost
        // support, a water change or penetration wakes it for this step.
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
        sampleWater(level, false);
        waterRest = false;
        forEachBodyActive(Particle::integrate);
        if (simulateDetachedHead) {
            sampleWater(level, true);
            forEachDetachedHead(Particle::integrate);
        }

        Vec3 before = anchor();
        double cx = target.f_82479_ - before.f_82479_;
        double cy = target.f_82480_ - before.f_82480_;
        double cz = target.f_82481_ - before.f_82481_;
        double broken = cx * cx + cy * cy + cz * cz;
        // 0.25 is 0.5 squared. A correction longer than 0.5 blocks moves the whole body at once
        // and its velocity is dropped below. A shorter one pulls only the grip points and lets the
        // solver drag the rest along.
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

        // The cone is enforced last in each pass, so it overrides any head push from the collision
        // and contact steps.
        for (int iteration = 0; iteration < SOLVER_ITERATIONS; iteration++) {
            for (Constraint constraint : constraints) {
                if (!simulateDetachedHead && isDetachedHeadConstraint(constraint)) {
                    continue;
                }
                constraint.solve();
            }
            deriveMidpoints();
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
        // Only a pose that is clear of the world, with every body constraint within 0.025, may
        // become the restore point for release.
        if (bodyPoseIsClear() && !hasViolatedBodyConstraint(0.025)) {
            rememberSafeCarryBodyPose();
        }

        forEachBodyActive(Particle::finish);
        // Keeps a third of the velocity, damping motion picked up while carried.
        forEachBodyActive(point -> point.retainVelocity(1.0 / 3.0));
        if (broken > 0.25) {
            forEachBodyActive(Particle::stop);
        }
        if (simulateDetachedHead) {
            finishDetachedHeadStep();
        }
        // 1e-08 is 1e-4 squared, so sub-1e-4 motion with no head state change reports nothing
        // moved.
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

        double alignment = clamp(spineX * headX + spineY * headY + spineZ * headZ, -1.0, 1.0);
        if (alignment >= UPRIGHT_HEAD_CONE_COSINE) {
            return;
        }

        double tangentX = headX - spineX * alignment;
        double tangentY = headY - spineY * alignment;
        double tangentZ = headZ - spineZ * alignment;
        double tangentLengthSquared = tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ;
        // The head points straight away from or along the spine, so there is no bend direction.
        // Use the shoulder axis with its spine component removed instead.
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
        // Fallback axis perpendicular to the unit spine: (-z, 0, x) and (0, z, -y) both dot to
        // zero with it. The branch on |spineY| keeps the length away from zero, since x² + z² = 1
        // - y² > 0.19 in the first case and y² + z² ≥ 0.81 in the second.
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

        // Places the head exactly on the cone edge in the bend plane, keeping the solved neck
        // length. A head bent 90° from the spine ends at 30°: cos 0.866 along the spine, sin 0.5
        // sideways.
        double constrainedX = spineX * UPRIGHT_HEAD_CONE_COSINE + tangentX * UPRIGHT_HEAD_CONE_SINE;
        double constrainedY = spineY * UPRIGHT_HEAD_CONE_COSINE + tangentY * UPRIGHT_HEAD_CONE_SINE;
        double constrainedZ = spineZ * UPRIGHT_HEAD_CONE_COSINE + tangentZ * UPRIGHT_HEAD_CONE_SINE;
        head.x = neck.x + constrainedX * headLength;
        head.y = neck.y + constrainedY * headLength;
        head.z = neck.z + constrainedZ * headLength;
    }

    public void releaseFromCarry() {
        beginBodyImpactStep();
        // This overload does no world check. It puts back the last safe carry pose, if any, before
        // releasing.
        if (beingCarried && hasLastSafeCarryBodyPose) {
            restoreSafeCarryBodyPose();
        }
        finishCarryRelease();
    }

    private void finishCarryRelease() {
        beingCarried = false;
        sleeping = false;
        stillSteps = 0;
        supportCheckTicks = 0;
        forEachBodyActive(Particle::stop);
        deriveMidpoints();
        // The safe pose belongs to one carry and is discarded on release.
        hasLastSafeCarryBodyPose = false;
    }

    /**
     * Releases the body from carry at a clear pose: the current one, a translated copy of it,
     * or the last safe carry pose. If none is clear the body stays carried and false is returned.
     */
    public boolean releaseFromCarry(ServerLevel level) {
        beginBodyImpactStep();
        if (level == null) {
            releaseFromCarry();
            return true;
        }

        collisionWorld.begin(level);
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
            // The translation search runs on a copy, so the stored safe pose is not the array
            // being searched.
            double[] safeSearchBase = lastSafeCarryBodyPose.clone();
            if (findClearWholeBodyTranslation(safeSearchBase)) {
                finishCarryRelease();
                queueSupportedPlacementImpact();
                return true;
            }
        }

        restoreBodyPose(blockedPose);
        beingCarried = true;
        return false;
    }

    /**
     * One-shot placement impact at a fixed speed 0.6. It stays disarmed until something re-arms
     * bodyImpactArmed.
     */
    private void queueSupportedPlacementImpact() {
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

    /**
     * Returns the lowest supported contact at the bottom of a point or probe sphere, or null when
     * nothing has support. A detached head is left out.
     */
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
                // Probe centre interpolated at fraction; a fraction of 0.25 takes 75% of a and 25%
                // of b.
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
        // With head simulation off, only a state change is reported and nothing moves.
        if (!detachedHeadSimulationEnabled) {
            return detachedHeadStateChanged;
        }
        collisionWorld.begin(level);
        if (detachedHeadSleeping) {
            // The sleeping head only rechecks support and water every SUPPORT_CHECK_INTERVAL_TICKS
            // ticks. Otherwise the tick returns early.
            detachedHeadSupportCheckTicks =
                    saturatedTickAdvance(detachedHeadSupportCheckTicks, elapsedTicks);
            if (detachedHeadSupportCheckTicks < SUPPORT_CHECK_INTERVAL_TICKS) {
                return detachedHeadStateChanged;
            }
            // Keeps the remainder past the interval; a counter advanced to 45 carries 5 into the
            // next interval.
            detachedHeadSupportCheckTicks %= SUPPORT_CHECK_INTERVAL_TICKS;
            boolean fluidChanged = sampleWater(level, true);
            boolean supported = collisionWorld.hasSupport(
                    points[3], DETACHED_HEAD_CONTACT_RADIUS)
                    || collisionWorld.hasSupport(points[17], DETACHED_HEAD_CONTACT_RADIUS)
                    || collisionWorld.hasSupport(points[18], DETACHED_HEAD_CONTACT_RADIUS);
            if (!fluidChanged && supported && !hasDetachedHeadWorldPenetration()) {
                return detachedHeadStateChanged;
            }
            detachedHeadSleeping = false;
            detachedHeadStillSteps = 0;
        }

        sampleWater(level, true);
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
        return true;
    }

    private void finishDetachedHeadStep() {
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
        // The negated comparison also treats a NaN speed as moving. 0.0064 is 0.08 squared, so the
        // head counts as still only below 0.08 per step with at least one point grounded.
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
        // An awake head wakes the body, because tick steps body and head together.
        if (sleeping && detachedHead && detachedHeadSimulationEnabled && !detachedHeadSleeping) {
            sleeping = false;
            stillSteps = 0;
            supportCheckTicks = 0;
        }
        // A body that is awake keeps the head awake too, so the head is stepped with it rather
        // than on its own sleep schedule.
        if (!sleeping && detachedHead && detachedHeadSimulationEnabled) {
            detachedHeadSleeping = false;
            detachedHeadStillSteps = 0;
            detachedHeadSupportCheckTicks = 0;
        }
        if (sleeping) {
            supportCheckTicks = saturatedTickAdvance(supportCheckTicks, elapsedTicks);
            if (supportCheckTicks < SUPPORT_CHECK_INTERVAL_TICKS) {
                return detachedHeadStateChanged;
            }
            supportCheckTicks %= SUPPORT_CHECK_INTERVAL_TICKS;
            collisionWorld.begin(level, impactRecorder);
            boolean sameSleepingPose = sleepingTerrainUnchanged();

            // Water is only resampled when the terrain or the dry sample changed; an unchanged
            // dry pose over unchanged geometry stays asleep without a full support audit.
            boolean fluidChanged = (!sameSleepingPose
                    || !water.drySampleUnchanged(level)) && sampleWater(level, false);
            // Unchanged dry terrain and geometry keep the body asleep without the penetration and
            // support audit.
            if (!fluidChanged && !water.wet && sameSleepingPose
                    && collisionWorld.sleepingGeometryUnchanged()) {
                return detachedHeadStateChanged;
            }
            boolean supported = false;
            // finishSleepingAudit runs even if a check throws, so the audit begun here is always
            // closed.
            collisionWorld.beginSleepingAudit(!fluidChanged && !water.wet);
            try {
                supported = !fluidChanged && !hasSleepingWorldPenetration()
                        && (fixedTetherAnchor != null || hasTorsoSupport()
                        || floatingSupport());
            } finally {
                collisionWorld.finishSleepingAudit(supported && !water.wet);
            }
            if (supported) {
                rememberSleepingPose();
                return detachedHeadStateChanged;
            }
            sleeping = false;
            stillSteps = 0;
        } else {
            collisionWorld.begin(level, impactRecorder);
        }
        sampleWater(level, false);
        waterRest = false;
        // Extremities slide only for this step, when the torso has no support. The flag is cleared
        // at the end of tick.
        slidingExtremities = !hasTorsoSupport();
        if (fixedTetherAnchor != null) {
            // Damp the body's motion while it hangs from a tether.
            forEachBodyActive(particle -> particle.retainVelocity(0.88));
        }
        forEachActive(Particle::integrate);

        // The tether is solved first and again after the collision passes. World contacts run last
        // so the body ends each pass out of the terrain.
        for (int iteration = 0; iteration < SOLVER_ITERATIONS; iteration++) {
            solveFixedTether();
            for (Constraint constraint : constraints) {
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

        int grounded = 0;
        int groundedBodyPoints = 0;
        double maxSpeed = 0.0;
        for (int index : ACTIVE_BASE) {
            // A detached head with simulation off is neither finished nor counted toward rest.
            if (detachedHead && index == 3 && !detachedHeadSimulationEnabled) {
                continue;
            }
            Particle point = points[index];
            point.finish();
            boolean bodySupport = point.grounded;
            if (bodySupport) {
                grounded++;
                // The detached head is left out of this count, so only the body can arm or fire
                // the body impact.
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
        // Squared thresholds: a tethered body must drop below 0.05 per step (0.0025), a free one
        // below 0.2 (0.04).
        double restSpeedSquared = fixedTetherAnchor != null
                ? TETHER_REST_SPEED_SQUARED : REST_SPEED_SQUARED;
        // && binds tighter than ||, so this reads: tethered, or (at least two grounded points and
        // torso support), or floating.
        boolean canSleep = fixedTetherAnchor != null
                || grounded >= 2 && hasTorsoSupport()
                || floatingSupport();
        if (canSleep && maxSpeed < restSpeedSquared) {
            // A broken rest-pose window restarts the count, so the increment below makes it 1.
            if (!updateRestPoseWindow()) {
                stillSteps = 0;
            }
            stillSteps++;
            if (stillSteps >= REST_STEPS) {
                // Up to 12 push-out passes. Sleep is then allowed only if no penetration remains
                // and support still holds.
                for (int pass = 0; pass < 12 && hasSleepingWorldPenetration(); pass++) {
                    resolveWorldPenetrations();
                    deriveMidpoints();
                }
                canSleep = !hasSleepingWorldPenetration()
                        && (fixedTetherAnchor != null || hasTorsoSupport() || floatingSupport());
                if (canSleep) {
                    centerSuspendedRestPose();
                    waterRest = floatingSupport();
                    sampleWater(level, false);
                    sleeping = true;
                    forEachActive(Particle::stop);
                    // The head is put to sleep with the body. Its still count is set to REST_STEPS
                    // so it reads as fully settled.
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
        // 0.04000000000000001 is 0.2 squared, so the whole body moves at most 0.2 blocks. The
        // target puts the rope point straight below the anchor at the tether length.
        if (upwardSquared > 0.04000000000000001) {
            // Only small corrections are applied.
            return;
        }
        for (int index : ACTIVE_BASE) {
            if (detachedHead && index == 3) {
                continue;
            }
            Particle p = points[index];
            // Every point and probe sweep must be clear before anything moves. The pose check
            // afterwards is a second guard, and a failure rolls the pose back.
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
        if (!bodyPoseIsClear()) {
            restoreBodyPose(before);
        }
    }
}
