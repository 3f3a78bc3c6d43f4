package dev.lanvabex.server.physics;

import dev.lanvabex.CorpseProjectileMath;
import dev.lanvabex.CorpseRigProfile;
import dev.lanvabex.CorpseSizeLimits;
import dev.lanvabex.CorpseWaterDynamics;
import dev.lanvabex.network.SpawnCorpsePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ServerCorpsePhysics {
    private CorpseWaterWorld water;
    private double waterDensity;

    private static final int[] ACTIVE_BASE = {0, 1, 2, 3, 4, 6, 7, 9, 10, 12, 13, 15, 16};
    private static final int[] CARRY_GRIP = {0, 1, 2, 4, 7, 10, 13, 16};
    private static final int[] DETACHED_HEAD_POINTS = {3, 17, 18};

    private final Particle[] points;
    private final Probe[] probes;
    private final SelfCapsule[] selfCapsules;
    private final CollisionWorld collisionWorld = new CollisionWorld();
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
    private Vec3 fixedTetherAnchor;
    private boolean draggedThisStep;
    private final double attachedHeadRestLength;
    private final double[] projectileRadii;

    private record Node(double right, double up, double forward, double radius, double inverseMass) {}

    private record SelfCapsule(int first, int second, double startFraction, double endFraction, double radius) {}

    public ServerCorpsePhysics(SpawnCorpsePacket packet) {
        double width = CorpseSizeLimits.width(packet.width()); double height = CorpseSizeLimits.height(packet.height());
        rigProfile = packet.rigProfile(); detachedHead = packet.headDetached();
        detachedHeadCollected = packet.headCollected();
        // A non-finite yaw falls back to 0.
        double yaw = Math.toRadians(Float.isFinite(packet.bodyYaw()) ? packet.bodyYaw() : 0.0F);
        // Right is (cos, sin) and forward is perpendicular to it. For example, yaw 0 gives right
        // (1, 0) and forward (0, 1).
        double rx = Math.cos(yaw), rz = Math.sin(yaw); double fx = -rz, fz = rx;
        // 19 points with a detached head (two extra head points), 17 otherwise. The water world is
        // sized to match.
        Node[] layout = layout(packet.rigProfile(), width, height, packet.baby()); points = new Particle[detachedHead ? 19 : 17]; water = new CorpseWaterWorld(points.length);
        waterDensity = CorpseWaterDynamics.density(packet.entityType().toString(), packet.corpseId(), true, 0, false, 0.0D);
        lastSafeCarryBodyPose = new double[points.length * 3];
        restPoseMinimum = new double[points.length * 3];
        restPoseMaximum = new double[points.length * 3];

        // Seeded from the corpse id, so the same corpse always scatters the same way.
        long seed = packet.corpseId().getMostSignificantBits() ^ Long.rotateLeft(packet.corpseId().getLeastSignificantBits(), 29);
        RandomSource random = RandomSource.m_216335_(seed);
        // The head gets its own random stream, so the body's scatter draws from the main stream
        // are the same whether or not the head is detached.
        RandomSource detachedHeadRandom = limbRandom(packet.corpseId(), 5207640306036264515L);
        double impulseYaw = Math.toRadians((random.m_188500_() * 32.0D) - 16.0D);
        double cos = Math.cos(impulseYaw);
        double sin = Math.sin(impulseYaw);
        // Packet velocity is scaled by 20. pullTorso uses the same factor when it divides
        // displacement by 0.05.
        double baseVx = sanitizeVelocity(packet.velocityX()) * 20.0D;
        double baseVy = sanitizeVelocity(packet.velocityY()) * 20.0D;
        double baseVz = sanitizeVelocity(packet.velocityZ()) * 20.0D;
        double rotatedX = baseVx * cos - baseVz * sin;
        double rotatedZ = baseVx * sin + baseVz * cos;
        rotatedX *= 0.82D + random.m_188500_() * 0.38D;
        rotatedZ *= 0.82D + random.m_188500_() * 0.38D;
        double outwardSpread = 0.10D + random.m_188500_() * 0.18D;
        // Spin is divided by the larger of width and height, floored at 0.6, so bigger bodies
        // start with less rotation.
        double spin = ((random.m_188500_() * 2.0D) - 1.0D) * 0.65D / Math.max(0.6D, Math.max(width, height));
        // Only the 17 base nodes come from the layout. Points 17 and 18 are built later from the
        // head's final state.
        for (int i = 0; i < 17; i++) {
            Node n = layout[i];
            double x = packet.x() + rx * n.right + fx * n.forward; double y = packet.y() + n.up;
            double z = packet.z() + rz * n.right + fz * n.forward;
            // The lateral push grows with how far the node sits right of centre, relative to half
            // the width, clamped to [-1, 1]. For example, width 0.6 and right 0.15 give 0.5 ×
            // outwardSpread. The 0.075 floor keeps a very narrow body from dividing by near zero.
            double lateral = outwardSpread * Mth.m_14008_(n.right / Math.max(0.075D, width * 0.5D), -1.0D, 1.0D);
            double vx = rotatedX + rx * lateral + fx * (-n.right * spin);
            double vy = baseVy + (random.m_188500_() - 0.5D) * 0.24D;
            double vz = rotatedZ + rz * lateral + fz * (-n.right * spin);
            if (i == 3 && detachedHead) {
                vx += fx * (1.2D + detachedHeadRandom.m_188500_() * 1.4D) + rx * (detachedHeadRandom.m_188500_() - 0.5D);
                vy += 1.1D + detachedHeadRandom.m_188500_() * 1.5D;
                vz += fz * (1.2D + detachedHeadRandom.m_188500_() * 1.4D) + rz * (detachedHeadRandom.m_188500_() - 0.5D);
            }
            // An attached head on an upright rig uses inverse mass 0.60 instead of the layout's
            // value.
            double inverseMass = i == 3 && rigProfile == CorpseRigProfile.UPRIGHT && !detachedHead ? 0.60D : n.inverseMass;
            // The radius scales with width and is clamped to [0.035, 0.45].
            points[i] = new Particle(x, y, z, clamp(n.radius * width, 0.035D, 0.45D), inverseMass, vx, vy, vz);
        }
        applyIndependentLimbMotion(packet.corpseId(), rx, rz, fx, fz, width, height);
        deriveMidpoints();
        applyInitialTopple(packet.corpseId(), packet.y(), rx, rz, width, height);
        // The extra head points are placed after the topple, so they start from where the head
        // ended up. The offset is 0.70 × head radius, clamped to [0.065, 0.28]. For example, a
        // radius of 0.2 gives 0.14.
        if (detachedHead) {
            Particle head = points[3];
            double extent = clamp(head.radius * 0.70D, 0.065D, 0.28D);
            points[17] = new Particle(head.x,                  head.y - extent, head.z,
                    clamp(head.radius * 0.38D, 0.035D, 0.14D), 1.15D, head.vx + fz * 0.35D, head.vy,
                    head.vz - fx * 0.35D);
            points[18] = new Particle(head.x + rx * extent, head.y, head.z + rz * extent,
                    clamp(head.radius * 0.38D, 0.035D, 0.14D), 1.15D, head.vx + fx * 0.35D, head.vy,
                    head.vz + fz * 0.35D);
        }
        probes = buildProbes(packet.rigProfile(), width); selfCapsules = buildSelfCapsules(packet.rigProfile(), width, packet.baby());
        // Indexed by self capsule part, so there must be an entry for every capsule.
        projectileRadii = new double[] { width * 0.35D, width * (packet.baby() ? 0.55D : 0.42D), width * 0.17D, width * 0.17D, width * 0.18D, width * 0.18D };
        // Measured after the topple, so the rest length matches the spawned pose.
        attachedHeadRestLength = distance(points[2], points[3]);
        buildConstraints();
        // Applied last, because stopping the head needs points 17 and 18 to exist.
        if (detachedHeadCollected) setDetachedHeadCollected(true);
    }

    public Vec3 detachedHeadCenter() { Particle h = points[3]; return new Vec3(h.x, h.y, h.z); }

    /**
     * A negative tolerance counts as zero, and the half size is clamped to [0.20, 1.75].
     */
    public AABB detachedHeadBounds(double tolerance) { Particle h = points[3]; double r = clamp(h.radius + Math.max(0.0D, tolerance), 0.20D, 1.75D); return new AABB(h.x - r, h.y - r, h.z - r, h.x + r, h.y + r, h.z + r); }

    /**
     * Collecting is one way: passing false does nothing. The head is stopped and marked asleep.
     */
    public void setDetachedHeadCollected(boolean collected) { if (!detachedHead || !collected) return; detachedHeadCollected = true; detachedHeadSimulationEnabled = false; points[3].stop(); points[17].stop(); points[18].stop(); detachedHeadSleeping = true; detachedHeadStillSteps = 30; }

    /**
     * Has no effect on a head that is already collected.
     */
    public void freezeDetachedHeadForBurial() { if (!detachedHead || detachedHeadCollected) return; detachedHeadBurialFrozen = true; detachedHeadSleeping = true; for (int i : DETACHED_HEAD_POINTS) points[i].stop(); }

    public void impulseDetachedHead(double x, double y, double z) {
        if (!detachedHead || detachedHeadCollected || detachedHeadBurialFrozen) return;
        detachedHeadSleeping = false; detachedHeadStillSteps = 0; detachedHeadSupportCheckTicks = 0;
        for (int i : DETACHED_HEAD_POINTS) { points[i].vx += x; points[i].vy += y; points[i].vz += z; points[i].clampVelocity(); }
    }

    public AABB bodyBounds(double padding) {
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        // Detached head points are skipped, so the bounds follow the body alone.
        for (int index = 0; index < points.length; index++) { if (detachedHead && (index == 3 || index == 17 || index == 18)) continue; Particle point = points[index]; minX = Math.min(minX, point.x); minY = Math.min(minY, point.y); minZ = Math.min(minZ, point.z); maxX = Math.max(maxX, point.x); maxY = Math.max(maxY, point.y); maxZ = Math.max(maxZ, point.z); }
        // Padding is clamped to [0, 2].
        double pad = clamp(padding, 0.0D, 2.0D); return new AABB(minX - pad, minY - pad, minZ - pad, maxX + pad, maxY + pad, maxZ + pad);
    }

    public double bodyMinimumSurfaceY() { double minimum = Double.POSITIVE_INFINITY; for (int index = 0; index < points.length; index++) { if (detachedHead && isDetachedHeadIndex(index)) continue; Particle point = points[index]; minimum = Math.min(minimum, point.y - point.radius); } return minimum; }

    public double bodyMaximumSurfaceY() { double maximum = Double.NEGATIVE_INFINITY; for (int index = 0; index < points.length; index++) { if (detachedHead && isDetachedHeadIndex(index)) continue; Particle point = points[index]; maximum = Math.max(maximum, point.y + point.radius); } return maximum; }

    @Nullable public Vec3 consumeBodyImpact() { Vec3 impact = pendingBodyImpact; pendingBodyImpact = null; pendingBodyImpactSpeed = 0.0D; return impact; }
    private void beginBodyImpactStep() { pendingBodyImpact = null; pendingBodyImpactSpeed = 0.0D; }
    private void armBodyImpact() { beginBodyImpactStep(); bodyImpactArmed = true; unsupportedBodyImpactTicks = 0; }
    /**
     * Only the fastest approach per step is kept, and only when armed, at 0.60 or more, and with
     * finite coordinates.
     */
    private void recordBodyImpact(double x, double y, double z, double approachSpeed) { if (!bodyImpactArmed || approachSpeed < 0.60D || approachSpeed <= pendingBodyImpactSpeed || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return; pendingBodyImpact = new Vec3(x, y, z); pendingBodyImpactSpeed = approachSpeed; }
    /**
     * Once an impact is recorded, impacts stay disarmed until two steps in a row finish with no
     * ground contact and no impact. Any contact resets that count.
     */
    private void finishBodyImpactStep(boolean bodyHasGroundContact) { if (pendingBodyImpact != null) { bodyImpactArmed = false; unsupportedBodyImpactTicks = 0; return; } if (bodyHasGroundContact) { unsupportedBodyImpactTicks = 0; return; } unsupportedBodyImpactTicks++; if (unsupportedBodyImpactTicks >= 2) bodyImpactArmed = true; }

    public void freezeForBurial() {
        beingCarried = false; hasLastSafeCarryBodyPose = false;
        forEachBodyActive(Particle::stop);
        sleeping = true; stillSteps = 30; supportCheckTicks = 0; deriveMidpoints();
    }

    /**
     * A collected head is never woken here.
     */
    public void wakeForTerrainChange() { sleeping = false; stillSteps = 0; supportCheckTicks = 0; if (!detachedHeadCollected) { detachedHeadSleeping = false; detachedHeadStillSteps = 0; detachedHeadSupportCheckTicks = 0; } }

    /** Pulls the carry grip toward the target once it is more than 1.5 blocks away; each pull is capped at 0.20 per tick. */
    public boolean pullTetherToward(Vec3 target) { if (target == null || !Double.isFinite(target.f_82479_) || !Double.isFinite(target.f_82480_) || !Double.isFinite(target.f_82481_)) return false; Vec3 toward = target.m_82546_(tetherAttachment(false)); double distance = toward.m_82553_(); if (distance <= 1.5D) return false; Vec3 desired = toward.m_82490_(Math.min(5.2D, (distance - 1.5D) * 6.0D) / distance); double vx = 0.0D, vy = 0.0D, vz = 0.0D; for (int index : CARRY_GRIP) { vx += points[index].vx; vy += points[index].vy; vz += points[index].vz; } Vec3 impulse = new Vec3(desired.f_82479_ - vx / CARRY_GRIP.length, desired.f_82480_ - vy / CARRY_GRIP.length, desired.f_82481_ - vz / CARRY_GRIP.length).m_82490_(0.0425D); if (impulse.m_82556_() > 0.20D * 0.20D) impulse = impulse.m_82541_().m_82490_(0.20D); pullTorso(impulse); return true; }

    /** Adds the given per-tick displacement to the carry grip points as velocity; positions are not written. */
    public void pullTorso(Vec3 delta) { if (delta == null || !Double.isFinite(delta.f_82479_) || !Double.isFinite(delta.f_82480_) || !Double.isFinite(delta.f_82481_)) return; if (delta.m_82556_() > 0.25D) return; wakeForTerrainChange(); draggedThisStep = true; for (int index : CARRY_GRIP) { Particle point = points[index]; point.vx += delta.f_82479_ / 0.05D; point.vy += delta.f_82480_ / 0.05D; point.vz += delta.f_82481_ / 0.05D; point.clampVelocity(); } }

    public record ProjectileHit(int part, Vec3 position, double fraction) {}

    /**
     * The head capsule is skipped once collected. Each part uses the larger of its capsule radius
     * and its projectile radius.
     */
    public AABB projectileBounds() { double x0 = Double.POSITIVE_INFINITY, y0 = x0, z0 = x0, x1 = -x0, y1 = -x0, z1 = -x0; for (int part = 0; part < selfCapsules.length; part++) { if (part == 1 && detachedHeadCollected) continue; SelfCapsule c = selfCapsules[part]; Particle a = points[c.first], b = points[c.second]; double r = Math.max(c.radius, projectileRadii[part]); for (int end = 0; end < 2; end++) { double t = end == 0 ? c.startFraction : c.endFraction, x = a.x + (b.x - a.x) * t, y = a.y + (b.y - a.y) * t, z = a.z + (b.z - a.z) * t; x0 = Math.min(x0, x - r); y0 = Math.min(y0, y - r); z0 = Math.min(z0, z - r); x1 = Math.max(x1, x + r); y1 = Math.max(y1, y + r); z1 = Math.max(z1, z + r); } } return new AABB(x0, y0, z0, x1, y1, z1); }

    /**
     * Returns the hit with the smallest fraction along the path, or null when no capsule gives a
     * finite fraction.
     */
    public ProjectileHit projectileHit(Vec3 from, Vec3 to, double projectileRadius) { ProjectileHit nearest = null; for (int part = 0; part < selfCapsules.length; part++) { if (part == 1 && detachedHeadCollected) continue; SelfCapsule c = selfCapsules[part]; Particle a = points[c.first], b = points[c.second]; Vec3 start = new Vec3(a.x + (b.x - a.x) * c.startFraction, a.y + (b.y - a.y) * c.startFraction, a.z + (b.z - a.z) * c.startFraction), end = new Vec3(a.x + (b.x - a.x) * c.endFraction, a.y + (b.y - a.y) * c.endFraction, a.z + (b.z - a.z) * c.endFraction); double t = CorpseProjectileMath.capsule(from, to, start, end, Math.max(c.radius, projectileRadii[part]) + projectileRadius); if (Double.isFinite(t) && (nearest == null || t < nearest.fraction)) nearest = new ProjectileHit(part, from.m_165921_(to, t), t); } return nearest; }

    /**
     * Impulses with squared length above 64.0001 or below 1e-12 are dropped. The rest are scaled
     * by 2.8, and doubled when a tether anchor is set and there is no level or no torso support.
     * Each active base point gets 0.18 of it, and the capsule's two end points split a further 1.4
     * by t. For example, t = 0.25 gives the first end 1.23 and the second 0.53. A zero-length
     * capsule uses t = 0.5.
     */
    public void projectileImpulse(ProjectileHit hit, Vec3 impulse) { if (hit == null || !CorpseProjectileMath.finite(impulse) || impulse.m_82556_() > 64.0001D || impulse.m_82556_() < 1.0E-12D) return; impulse = impulse.m_82490_(2.8D * (fixedTetherAnchor != null && (collisionWorld.level == null || !hasTorsoSupport()) ? 2.0D : 1.0D)); if (hit.part == 1 && detachedHead) { impulseDetachedHead(impulse.f_82479_, impulse.f_82480_, impulse.f_82481_); return; } wakeForTerrainChange(); SelfCapsule c = selfCapsules[hit.part]; Particle a = points[c.first], b = points[c.second]; double ax = b.x - a.x, ay = b.y - a.y, az = b.z - a.z, len = ax * ax + ay * ay + az * az; double t = len > 1.0E-10D ? clamp(((hit.position.f_82479_ - a.x) * ax + (hit.position.f_82480_ - a.y) * ay + (hit.position.f_82481_ - a.z) * az) / len, 0.0D, 1.0D) : 0.5D; for (int index : ACTIVE_BASE) { if (detachedHead && index == 3) continue; Particle p = points[index]; double weight = 0.18D; if (p == a) weight += (1.0D - t) * 1.4D; if (p == b) weight += t * 1.4D; p.vx += impulse.f_82479_ * weight; p.vy += impulse.f_82480_ * weight; p.vz += impulse.f_82481_ * weight; p.clampVelocity(); } }

    public void resumeAfterBurial() { beingCarried = false; sleeping = false; stillSteps = 0; supportCheckTicks = 0; forEachBodyActive(Particle::stop); deriveMidpoints(); }

    /**
     * Pose and velocity are copied before anything changes, so the later failure paths can put
     * both back.
     */
    public boolean beginCarry(ServerLevel level) { if (level == null || fixedTetherAnchor != null) return false; double[] originalPose = copyBodyPose(); double[] originalVelocity = copyBodyVelocity(); collisionWorld.begin(level); if (!bodyPoseIsStructurallySaneForCarry()) return false; if (hasViolatedBodyConstraint(0.025D)) { relaxBodyConstraintsForCarry(); if (!bodyPoseIsStructurallySaneForCarry()) { restoreBodyPose(originalPose); restoreBodyVelocity(originalVelocity); return false; } }
        // A blocked pose is only accepted if the whole body can be moved clear. Otherwise the
        // original state is restored.
        enforceUprightHeadCone(); if (!bodyPoseIsClear()) { double[] blockedPose = copyBodyPose(); if (!findClearWholeBodyTranslation(blockedPose)) { restoreBodyPose(originalPose); restoreBodyVelocity(originalVelocity); return false; } }
        // Velocities are cleared and this pose is stored as the first safe carry pose before
        // impacts are re-armed.
        beingCarried = false; sleeping = false; stillSteps = 0; supportCheckTicks = 0; forEachBodyActive(Particle::stop); deriveMidpoints(); hasLastSafeCarryBodyPose = false; rememberSafeCarryBodyPose(); armBodyImpact(); return true; }

}
