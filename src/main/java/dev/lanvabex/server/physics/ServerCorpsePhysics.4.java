package dev.lanvabex.server.physics;
import dev.lanvabex.CorpseRigProfile;
import dev.lanvabex.CorpseSideFall;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ServerCorpsePhysics {
    private double waterDensity;
    private boolean waterRest;
    private boolean waterInitialized;
    private static final int[] ACTIVE_BASE = {0, 1, 2, 3, 4, 6, 7, 9, 10, 12, 13, 15, 16};
    private static final int[] TORSO_SUPPORT_POINTS = {0, 1, 4, 7, 10, 13, 16};
    private final Particle[] points;
    private final List<Constraint> constraints = new ArrayList<>();
    private final Probe[] probes;
    private final CollisionWorld collisionWorld = new CollisionWorld();
    private final CorpseRigProfile rigProfile;
    private final boolean detachedHead;
    private final double[] lastSafeCarryBodyPose;
    private final double[] restPoseMinimum;
    private final double[] restPoseMaximum;
    private boolean detachedHeadCollected;
    private int stillSteps;
    private boolean sleeping;
    private int ageTicks;

    private boolean detachedHeadSimulationEnabled = true;
    private boolean beingCarried;
    private boolean detachedHeadSleeping;
    private int detachedHeadStillSteps;
    private int detachedHeadSupportCheckTicks;
    private boolean hasLastSafeCarryBodyPose;
    private boolean bodyImpactArmed = true;
    private int unsupportedBodyImpactTicks;
    private boolean slidingExtremities;
    private Vec3 fixedTetherAnchor;
    private boolean settlingAfterTetherRelease;
    private boolean draggedThisStep;

    private record Probe(int first, int second, double fraction, double radius) {}

    private boolean updateRestPoseWindow() {
        boolean withinWindow = true;
        for (int index = 0; index < points.length; index++) {
            // Points 5, 8, 11 and 14 are never tracked here. A head that is not simulated is
            // ignored. While settling after a tether release, points 6, 9, 12 and 15 may keep
            // moving without breaking the window.
            if (index == 5 || index == 8 || index == 11 || index == 14
                    || !detachedHeadSimulationEnabled && isDetachedHeadIndex(index)
                    || settlingAfterTetherRelease
                    && (index == 6 || index == 9 || index == 12 || index == 15)) continue;
            final var point = points[index];
            final var offset = index * 3;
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
        // Any point leaving its box restarts the window for every point. With stillSteps at 0, the
        // recursive call only reseeds each box from the current pose and returns true, so it
        // recurses one level at most. This call still returns false.
        if (!withinWindow) {
            // Restart the window from the current pose.
            stillSteps = 0;
            updateRestPoseWindow();
        }
        return withinWindow;
    }

    private boolean hasTorsoSupport() {
        for (int index : TORSO_SUPPORT_POINTS) {
            // Single points are tried before the more costly probe checks. Both use the same 0.025
            // tolerance.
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

    private boolean slidesOnContact(Particle point) {
        // Every dragged point slides, except the detached head points 3, 17 and 18.
        if (draggedThisStep) {
            return !detachedHead
                    || point != points[3] && point != points[17] && point != points[18];
        }
        if (!slidingExtremities) return false;
        // Torso support points never slide on contact.
        for (var index : TORSO_SUPPORT_POINTS) {
            if (point == points[index]) return false;
        }
        return !detachedHead || point != points[3]
                && point != points[17] && point != points[18];
    }

    private static int saturatedTickAdvance(int current, int elapsedTicks) {
        // Zero or negative elapsed counts still advance by one. The total stops at
        // Integer.MAX_VALUE instead of wrapping, so MAX_VALUE - 1 plus 5 gives MAX_VALUE.
        var elapsed = Math.max(1, elapsedTicks);
        return current > Integer.MAX_VALUE - elapsed ? Integer.MAX_VALUE : current + elapsed;
    }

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
            // While the body is carried, it is saved at its last safe pose with zero velocity.
            // Detached head points keep their live values.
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
        if (saved.size() != points.length) return;
        // Every saved value is checked before any is written. A list that is non-finite or the
        // wrong length leaves the points, constraints and all flags exactly as they were.
        for (int index = 0; index < points.length; index++) {
            final var tag = saved.m_128728_(index);
            final var x = tag.m_128459_("X");
            final var y = tag.m_128459_("Y");
            final var z = tag.m_128459_("Z");
            final var vx = tag.m_128459_("Vx");
            final var vy = tag.m_128459_("Vy");
            final var vz = tag.m_128459_("Vz");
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
        deriveMidpoints();
        // The list is cleared before the rebuild so that entries are not duplicated.
        constraints.clear();
        buildConstraints();
        sleeping = root.m_128471_("Sleeping");
        if (root.m_128425_("WaterDensity", 6)
                && Double.isFinite(root.m_128459_("WaterDensity"))) {
            // A missing or non-finite density keeps the current value. Other values are clamped to
            // 0.6 through 4.0.
            waterDensity = clamp(root.m_128459_("WaterDensity"), 0.6, 4.0);
        }
        // Water rest and the settling flag are only honoured in the sleep state that matches them.
        waterRest = sleeping && root.m_128471_("WaterRest");
        waterInitialized = false;
        settlingAfterTetherRelease = !sleeping && root.m_128471_("SettlingAfterTetherRelease");
        // When the key is absent, the impact check is armed only for a body that is awake.
        bodyImpactArmed = root.m_128425_("BodyImpactArmed", 1)
                ? root.m_128471_("BodyImpactArmed")
                : !sleeping;
        unsupportedBodyImpactTicks = 0;
        beginBodyImpactStep();
        ageTicks = Math.max(0, root.m_128451_("Age"));
        // A restored sleeper starts with 30 still steps instead of rebuilding that count from
        // zero.
        stillSteps = sleeping ? 30 : 0;
        if (detachedHead && !detachedHeadCollected) {
            // When this key is absent, the head follows the body's sleep state.
            detachedHeadSleeping = root.m_128425_("DetachedHeadSleeping", 1)
                    ? root.m_128471_("DetachedHeadSleeping")
                    : sleeping;
            detachedHeadStillSteps = detachedHeadSleeping ? 30 : 0;
            detachedHeadSupportCheckTicks = 0;
        }
        // The collected state is applied again so that it holds for the restored points.
        if (detachedHeadCollected) setDetachedHeadCollected(true);
    }

    public Vec3 anchor() {
        final var pelvis = points[0];
        final var chest = points[1];
        return new Vec3(
                (pelvis.x + chest.x) * 0.5,
                (pelvis.y + chest.y) * 0.5,
                (pelvis.z + chest.z) * 0.5);
    }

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

    public float[] relativePoints(Vec3 anchor) {
        var result = new float[points.length * 3];
        for (int i = 0; i < points.length; i++) {
            // This holds three floats per point in x, y, z order. A point at x 10.25 with an
            // anchor at 10.0 gives 0.25.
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
        // The head counts as resting if it is attached, collected or not simulated.
        return sleeping
                && (!detachedHead
                || detachedHeadCollected
                || !detachedHeadSimulationEnabled
                || detachedHeadSleeping);
    }

    public int ageTicks() {
        return ageTicks;
    }

    public double maximumSpeedSquared() {
        double result = 0;
        // Only the points in ACTIVE_BASE are measured. Points 5, 8, 11, 14, 17 and 18 never raise
        // the result.
        for (final var index : ACTIVE_BASE) result = Math.max(result, points[index].speedSquared());
        return result;
    }

    private void applyInitialTopple(UUID id, double floorY, double rightX, double rightZ, double width, double height) {
        final var plan = CorpseSideFall.plan(id);
        // Upright rigs lean at the full planned angle, quadrupeds at 0.9 and the rest at 0.55. The
        // same factor scales spin and push.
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
        final var rollShape = rigProfile == CorpseRigProfile.QUADRUPED
                ? clamp(height / width, 1.0, 1.6)
                : 1.0;
        final var spin = CorpseSideFall.angularSpeed(plan, rigProfile) * factor * rollShape
                / Math.max(1.0, height / 2.5);
        double minimum = Double.POSITIVE_INFINITY;
        // Points 17 and 18 are never moved here. Point 3 is skipped while the head is detached.
        for (int i = 0; i < 17; i++) {
            if (detachedHead && i == 3) continue;
            final var p = points[i];
            final var x = p.x - px;
            final var y = p.y - py;
            final var z = p.z - pz;
            final var along = x * dx + z * dz;
            final var shifted = along * cos + y * sin;
            p.x = px + x + dx * (shifted - along);
            p.y = py + y * cos - along * sin;
            p.z = pz + z + dz * (shifted - along);
            // Only points above the pivot gain horizontal speed, in proportion to their height.
            final var lever = Math.max(0.0, p.y - py);
            p.vx += dx * (spin * lever + plan.push() * factor);
            p.vz += dz * (spin * lever + plan.push() * factor);
            p.vy -= spin * shifted;
            p.clampVelocity();
            minimum = Math.min(minimum, p.y - p.radius);
        }
        // The lift only raises the body, so that its lowest sphere bottom rests on floorY. For
        // example, a minimum of 63.8 and a floorY of 64 give a lift of 0.2. A body already above
        // the floor stays where it is.
        final var lift = Math.max(0.0, floorY - minimum);
        for (int i = 0; i < 17; i++) {
            if (detachedHead && i == 3) continue;
            points[i].y += lift;
            // The start positions are reset after the lift so that they match the toppled pose.
            points[i].startX = points[i].x;
            points[i].startY = points[i].y;
            points[i].startZ = points[i].z;
        }
        deriveMidpoints();
    }

    private void buildConstraints() {
        add(0, 1, 1.0);
        add(1, 2, 1.0);
        // A detached head is a closed triangle with no link to the neck.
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
        // Angle limits apply only to upright rigs, and the neck limit applies only while the head
        // is attached.
        if (rigProfile == CorpseRigProfile.UPRIGHT) {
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
        // A 0.6 by 1.8 body has a scale of 1.0. The result is clamped to 0.55 through 3.0, so a
        // 1.4 by 0.9 body gets about 2.33.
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
        // Only upright rigs get the extra bend, and only they consume those extra random draws
        // before the kicks.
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
        // The head kick uses no outward side or bias. It is skipped while the head is detached.
        if (!detachedHead) {
            final var headMinimum = rigProfile == CorpseRigProfile.UPRIGHT ? 0.10 : 0.20;
            final var headMaximum = rigProfile == CorpseRigProfile.UPRIGHT ? 0.25 : 0.45;
            applyLimbAngularKick(limbRandom(corpseId, 5207640306036197699L), 2, 3, 0.0, 0.0,
                    headMinimum * sizeScale, headMaximum * sizeScale, rightX, rightZ, forwardX, forwardZ);
        }
    }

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
        // Three values are drawn in a fixed order. These same generators then feed the kicks, so
        // adding or reordering draws changes every pose derived from a given corpse id.
        final var azimuth = Math.toRadians(
                (random.m_188500_() * 2.0 - 1.0) * maximumAzimuthDegrees);
        final var localRight = outwardSign * Math.cos(azimuth);
        final var localForward = Math.sin(azimuth);
        final var localUp = (random.m_188500_() * 2.0 - 1.0) * 0.12;
        var tangentX = rightX * localRight + forwardX * localForward;
        var tangentY = localUp;
        var tangentZ = rightZ * localRight + forwardZ * localForward;
        final var along = (tangentX * boneX + tangentY * boneY + tangentZ * boneZ)
                / boneLengthSquared;
        // This removes the part of the tangent along the bone so that the rotation is
        // perpendicular to it.
        tangentX -= boneX * along;
        tangentY -= boneY * along;
        tangentZ -= boneZ * along;
        final var tangentLengthSquared = tangentX * tangentX + tangentY * tangentY
                + tangentZ * tangentZ;
        if (tangentLengthSquared < 1.0e-10) return;
        final var boneLength = Math.sqrt(boneLengthSquared);
        final var angle = Math.toRadians(minimumAngleDegrees
                + random.m_188500_() * Math.max(0.0, maximumAngleDegrees - minimumAngleDegrees));
        final var cosine = Math.cos(angle);
        final var tangentScale = boneLength * Math.sin(angle) / Math.sqrt(tangentLengthSquared);
        // Because the tangent is perpendicular to the bone, the end stays at the same distance
        // from the joint. For example, a 0.6 bone turned 10 degrees is still 0.6 long.
        end.x = joint.x + boneX * cosine + tangentX * tangentScale;
        end.y = joint.y + boneY * cosine + tangentY * tangentScale;
        end.z = joint.z + boneZ * cosine + tangentZ * tangentScale;
    }

    private static RandomSource limbRandom(UUID corpseId, long salt) {
        // Both halves of the id are mixed with a per-limb salt. The same corpse always gets the
        // same limbs, and each limb gets its own sequence.
        return RandomSource.m_216335_(corpseId.getMostSignificantBits()
                ^ Long.rotateLeft(corpseId.getLeastSignificantBits(), 29)
                ^ salt);
    }
}
