/*
 * Simulates a corpse on the client as point masses joined by distance constraints, and hands the
 * resulting pose, scales and bounds to rendering and interaction code. The constructor lays out 17
 * points from the spawn packet: the upright rig is built inline and other rig profiles come from
 * RigNode tables. When the head is detached it appends two head anchors, then builds collision
 * probes, self-collision capsules and constraints that all refer into that one point array. tick()
 * advances the points in short substeps, resolving constraints, limb-against-limb capsules and
 * block collisions, and puts the body to sleep once it stays grounded and slow. Once
 * applyAuthoritativePose accepts a server pose, the corpse stops simulating and only interpolates
 * toward received targets, with advanceAge stepping that interpolation. Burial depth, carry
 * offsets and head orientation are applied at render time and keyed by a pose revision counter.
 */
package dev.lanvabex.client.physics;

import dev.lanvabex.CorpseKind;
import dev.lanvabex.CorpseRigProfile;
import dev.lanvabex.CorpseSideFall;
import dev.lanvabex.CorpseSizeLimits;
import dev.lanvabex.client.CorpseAppearance;
import dev.lanvabex.client.render.HumanoidArmorRenderer;
import dev.lanvabex.network.DetachedHeadStatePacket;
import dev.lanvabex.network.SpawnCorpsePacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The index constants name slots in the points array and also index the upright array and every
 * RigNode layout, so all four layouts must list their 17 entries in exactly this order. Indices 17
 * and 18 exist only when the head is detached, and any code reading them must check headDetached
 * first, as interactionBounds and computeHeadRotation do.
 */
public final class SimulatedCorpse {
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
    /**
     * CHEST_FRONT sits ahead of the chest and gives the torso a front direction.
     * computeHeadRotation and attachedUprightHeadRotation read the chest-to-CHEST_FRONT vector,
     * and five constraints tie this point to the torso.
     */
    public static final int CHEST_FRONT = 16;
    /**
     * The two anchors exist only after appendDetachedHeadAnchors grows the array to 19. The
     * vectors from the head to HEAD_DOWN_ANCHOR and from the head to HEAD_RIGHT_ANCHOR become the
     * detached head's down and right axes.
     */
    private static final int HEAD_DOWN_ANCHOR = 17;
    private static final int HEAD_RIGHT_ANCHOR = 18;

    /**
     * Hands and feet are aliases, not extra points. A constraint to LEFT_HAND is a constraint to
     * the wrist slot, which is why the limb constraints can skip elbows and knees.
     */
    public static final int LEFT_HAND = LEFT_WRIST;
    public static final int RIGHT_HAND = RIGHT_WRIST;
    public static final int LEFT_FOOT = LEFT_ANKLE;
    public static final int RIGHT_FOOT = RIGHT_ANKLE;

    /**
     * The longest substep tick() will take. tick() splits deltaSeconds into ceil(delta / 0.05)
     * equal substeps and rounds delta / 0.05 to get the render interval in ticks, so 0.05 seconds
     * counts as one tick; 0.12 seconds gives 3 substeps of 0.04 and a render interval of 2.
     */
    private static final float MAX_SUBSTEP_SECONDS = 0.05F;
    /**
     * pointLocal clamps every point radius to 0.035..0.45 whatever the body width, so very wide
     * bodies still get points no larger than this.
     */
    private static final float MAX_POINT_RADIUS = 0.45F;
    /**
     * Shared upper limit for collision-probe and self-capsule radii; both use 0.035 as the lower
     * limit.
     */
    private static final float MAX_PROBE_RADIUS = 0.4F;
    /**
     * stillTicks grows by the substep count of each fully stable update, so this means 30 stable
     * substeps, not 30 calls to tick().
     */
    private static final int SLEEP_TICKS = 30;
    /**
     * While asleep, tick() returns at once until advanceAge has raised sleepSupportCheckTicks to
     * 20; only then does it test whether two points still rest on support.
     */
    private static final int SLEEP_SUPPORT_CHECK_INTERVAL = 20;
    /**
     * Compared with the largest PointMass.speedSquared() of a substep; the matching speed is 0.08.
     */
    private static final float SLEEP_SPEED_SQUARED = 0.0064F;
    /**
     * Fraction of the capped penetration removed by one capsule-pair solve; the rest is left to
     * later solver iterations.
     */
    private static final float SELF_COLLISION_STIFFNESS = 0.68F;
    /**
     * Capsules count as touching only when closer than their summed radii minus this margin, so a
     * pair resting almost exactly in contact is not pushed on every iteration.
     */
    private static final float SELF_COLLISION_SLOP = 0.0025F;
    /**
     * Each burial step lowers the body or the detached head by one fifth of a block, so 5 steps
     * sink it a full block.
     */
    private static final double BURIAL_STEP_DEPTH = 1.0D / 5.0D;
    /**
     * The burial depth moves linearly from burialBlendFromDepth to burialTargetDepth over 4 ticks
     * of age, and partialTick smooths it between ticks.
     */
    private static final int BURIAL_BLEND_TICKS = 4;

    /**
     * Indices into selfCapsules; the constructor builds that array in this order.
     */
    private static final int TORSO_CAPSULE = 0;
    private static final int HEAD_CAPSULE = 1;
    private static final int LEFT_ARM_CAPSULE = 2;
    private static final int RIGHT_ARM_CAPSULE = 3;
    private static final int LEFT_LEG_CAPSULE = 4;
    private static final int RIGHT_LEG_CAPSULE = 5;
    /**
     * The capsule pairs tested on every solver iteration, 14 in all. Torso and head are never
     * paired here; solveSelfCollisions adds that pair only when the head is detached. Pairs are
     * solved in list order, so later pairs see the corrections made by earlier ones.
     */
    private static final int[][] SELF_CAPSULE_PAIRS = {
        {TORSO_CAPSULE, LEFT_ARM_CAPSULE},
        {TORSO_CAPSULE, RIGHT_ARM_CAPSULE},
        {TORSO_CAPSULE, LEFT_LEG_CAPSULE},
        {TORSO_CAPSULE, RIGHT_LEG_CAPSULE},
        {HEAD_CAPSULE, LEFT_ARM_CAPSULE},
        {HEAD_CAPSULE, RIGHT_ARM_CAPSULE},
        {HEAD_CAPSULE, LEFT_LEG_CAPSULE},
        {HEAD_CAPSULE, RIGHT_LEG_CAPSULE},
        {LEFT_ARM_CAPSULE, RIGHT_ARM_CAPSULE},
        {LEFT_ARM_CAPSULE, LEFT_LEG_CAPSULE},
        {LEFT_ARM_CAPSULE, RIGHT_LEG_CAPSULE},
        {RIGHT_ARM_CAPSULE, LEFT_LEG_CAPSULE},
        {RIGHT_ARM_CAPSULE, RIGHT_LEG_CAPSULE},
        {LEFT_LEG_CAPSULE, RIGHT_LEG_CAPSULE},
    };

    private final UUID corpseId;
    private final int sourceEntityId;
    private final UUID sourceProfileId;
    private final ResourceLocation entityType;
    private final CorpseKind kind;
    private final CorpseRigProfile rigProfile;
    /**
     * Writes to volatile fields are visible to other threads. This class changes appearance only
     * by assigning the whole value returned from a with... or without... call.
     */
    private volatile CorpseAppearance appearance;
    private volatile boolean skeletonized;
    private volatile boolean ashed;
    private volatile boolean burning;
    /**
     * Burn progress from 0 to 18. setAshStage only raises it, and ashStage() reports 18 outright
     * once ashed is set.
     */
    private volatile int ashStage;
    /**
     * Detached-head state written only by applyDetachedHeadState. Its ash stage and burial steps
     * never decrease.
     */
    private boolean detachedHeadBurning;
    private int detachedHeadAshStage;
    private int headBurialSteps;
    /**
     * Replaced on every head-state packet with whatever block the packet carries, unlike the step
     * count, which keeps its maximum.
     */
    private BlockPos headBurialBlock;
    /**
     * Vertical offset of the detached head, equal to headBurialSteps times 0.2. headRenderY,
     * headRenderCamera and the head bounds apply it.
     */
    private double headFrameDepth;
    /**
     * One-way flag. Once it is set, useEmergencyVisualFallback does nothing more.
     */
    private boolean emergencyVisualFallback;
    private final float bodyWidth;
    private final float bodyHeight;
    private final boolean baby;
    /**
     * Fixed at construction. It decides whether points holds 17 or 19 entries and which probes,
     * capsules and constraints exist.
     */
    private final boolean headDetached;
    /**
     * Only ever goes from false to true, because setHeadCollected ORs the new value in.
     */
    private volatile boolean headCollected;
    /**
     * Render scales computed once from the spawn packet and appearance; see bodyRenderScale and
     * headRenderScale.
     */
    private final float visualWidthScale;
    private final float visualHeadScale;
    /**
     * Must be assigned before the first pointLocal call, because pointLocal reads it to add launch
     * spin and kick to every point.
     */
    private final InitialMotion initialMotion;
    private final PointMass[] points;
    /**
     * DistanceConstraint objects hold the PointMass instances themselves, while probes and
     * capsules hold indices into points.
     */
    private final DistanceConstraint[] constraints;
    private final CollisionProbe[] collisionProbes;
    private final SelfCapsule[] selfCapsules;
    /**
     * Counted up by advanceAge. It drives the burial blend and measures the spacing between
     * authoritative poses.
     */
    private int age;
    /**
     * Counts consecutive stable substeps. Any unstable update or a wake-up resets it to 0.
     */
    private int stillTicks;
    /**
     * Ticks since the last sleep support check. advanceAge caps it at 20, and it is reset when
     * tick() runs the check or when sleep begins.
     */
    private int sleepSupportCheckTicks;
    private boolean sleeping;
    /**
     * Set by the first accepted authoritative pose and never cleared in this class. From then on
     * tick() does nothing, and positions come only from server targets.
     */
    private boolean serverDriven;
    /**
     * Render-only offsets for a carried corpse; setCarryRenderOffset turns non-finite values into
     * 0.
     */
    private double carryRenderOffsetX;
    private double carryRenderOffsetY;
    private double carryRenderOffsetZ;

    /**
     * Ash stage and burial steps keep the larger of the stored and received values, so a late or
     * reordered packet cannot undo progress; burning and the block take the packet's values. The
     * head depth is rebuilt from the kept step count: a stored 3 and a received 2 keep 3, giving a
     * depth of 0.6.
     */
    public void applyDetachedHeadState(DetachedHeadStatePacket state) {
        detachedHeadBurning = state.burning();
        detachedHeadAshStage = Math.max(detachedHeadAshStage, state.ashStage());
        headBurialSteps = Math.max(headBurialSteps, state.burialSteps());
        headBurialBlock = state.burialBlock();
        headFrameDepth = headBurialSteps * BURIAL_STEP_DEPTH;
    }

    /**
     * An attached head burns with the body, so it reports the body's ashStage().
     */
    public int detachedHeadAshStage() { return headDetached ? detachedHeadAshStage : ashStage(); }
    /**
     * Reports false once the head is collected, even if the last packet said it was burning.
     */
    public boolean detachedHeadBurning() { return headDetached && detachedHeadBurning && headVisible(); }
    public boolean headBurialActive() { return headBurialSteps > 0; }
    /**
     * Null when there is no head burial block or the head has been collected; otherwise a box made
     * from headBurialBlock through m_82400_(0.1D).
     */
    public AABB headBurialSurfaceBounds() { return headBurialBlock == null || !headVisible() ? null : new AABB(headBurialBlock).m_82400_(0.1D); }

    public int ashStage() { return ashed ? 18 : ashStage; }
    /**
     * Clamps to 0..18 and never lowers the stage: from 5, setAshStage(3) keeps 5 and
     * setAshStage(40) gives 18.
     */
    public void setAshStage(int stage) { ashStage = Math.max(ashStage, Math.max(0, Math.min(18, stage))); }
    /**
     * An ashed corpse reports that it is not burning, whatever the stored flag says.
     */
    public boolean burning() { return burning && !ashed; }
    public void setBurning(boolean burning) { this.burning = burning; }
    public boolean ashed() { return ashed; }
    public void setAshed(boolean ashed) { this.ashed = ashed; }
    /**
     * Render visibility flags start visible, and the clear methods restore that default.
     */
    private boolean detachedHeadRenderVisible = true;
    private boolean bodyRenderVisible = true;
    /**
     * The burial block and surface height are kept after the steps drop to 0 so the depth can
     * blend back up. setBurialRenderPartialTick clears them once the depth reaches about zero.
     */
    private BlockPos burialBlock;
    private double burialSurfaceY;
    private int burialSteps;
    /**
     * Blend endpoints and start age read by currentBurialDepth. burialFrameDepth caches the
     * blended value for the current frame.
     */
    private double burialBlendFromDepth;
    private double burialTargetDepth;
    private int burialBlendStartAge;
    private double burialFrameDepth;
    /**
     * Highest accepted pose sequence; starting at -1 lets sequence 0 through.
     */
    private int authoritativeSequence = -1;
    /**
     * -1 means no authoritative pose has arrived yet, which makes the next pose snap instead of
     * interpolating.
     */
    private int lastAuthoritativeAge = -1;
    /**
     * releaseStaleVisualSource starts checking only on its third call that finds a visual source.
     */
    private int visualSourceCaptureTicks = 2;
    /**
     * Ticks of render interpolation left. advanceAge steps every point's render state while this
     * is positive.
     */
    private int renderInterpolationTicksRemaining;
    /**
     * Bumped whenever render positions or render-relevant appearance change. renderPoseKey and the
     * head rotation cache compare against it.
     */
    private int renderPoseRevision;
    private final Quaternionf cachedHeadRotation = new Quaternionf();
    /**
     * Starts at MIN_VALUE so the first headRotation call always computes.
     */
    private int cachedHeadRotationRevision = Integer.MIN_VALUE;
    private int cachedHeadRotationPartialBits;

    /**
     * Builds the whole rig from the packet in a required order: sizes and scales first, then
     * initialMotion, which pointLocal reads, then points, then elbows and knees moved to
     * midpoints. Probes and capsules come next, by index. Constraints come last because they take
     * point objects and, for angle ranges, current distances.
     */
    public SimulatedCorpse(SpawnCorpsePacket packet, CorpseAppearance appearance) {
        this.corpseId = packet.corpseId();
        this.sourceEntityId = packet.entityId();
        this.sourceProfileId = packet.profileId();
        this.entityType = packet.entityType();
        this.kind = packet.kind();
        this.rigProfile = packet.rigProfile();
        this.appearance = appearance;
        // Width and height pass through CorpseSizeLimits once. They are then used both as the
        // stored dimensions and to scale every layout offset and radius.
        float packetWidth = CorpseSizeLimits.width(packet.width());
        float height = CorpseSizeLimits.height(packet.height());
        this.bodyWidth = packetWidth;
        this.bodyHeight = height;
        this.baby = packet.baby();
        // A detached head is honoured only for upright rigs, for appearances without a captured
        // entity visual, or for visuals that report support for it. Otherwise the corpse keeps an
        // attached head even if the packet says detached.
        this.headDetached = packet.headDetached() && (rigProfile == CorpseRigProfile.UPRIGHT
            || appearance.capturedEntityVisual() == null || appearance.capturedEntityVisual().supportsDetachedHead());
        this.headCollected = packet.headCollected();
        this.visualWidthScale = bodyRenderScale(packet, appearance);
        this.visualHeadScale = headRenderScale(packet, appearance, visualWidthScale);

        // A non-finite yaw falls back to 0. The right axis is (cos, sin) of the yaw and forward is
        // right turned a quarter turn, so yaw 0 gives right (1, 0) and forward (0, 1), and yaw 90
        // gives right (0, 1) and forward (-1, 0).
        float yaw = Float.isFinite(packet.bodyYaw()) ? (float) Math.toRadians(packet.bodyYaw()) : 0.0F;
        float rightX = (float) Math.cos(yaw);
        float rightZ = (float) Math.sin(yaw);
        float forwardX = -rightZ;
        float forwardZ = rightX;

        // Half-spacings across the body. A width of 0.6 puts shoulders at 0.312, elbows and wrists
        // at 0.33 and hips at 0.12 either side of the centre.
        float shoulderHalfWidth = packetWidth * 0.52F;
        float armHalfWidth = packetWidth * 0.55F;
        float hipHalfWidth = packetWidth * 0.2F;
        // The position is checked before any point exists. A coordinate that is not finite or lies
        // beyond 60,000,000 throws instead of producing a corpse.
        if (!isValidSpawnCoordinate(packet.x()) || !isValidSpawnCoordinate(packet.y()) || !isValidSpawnCoordinate(packet.z())) {
            throw new IllegalArgumentException("Corpse spawn position is invalid");
        }
        float baseX = (float) packet.x();
        float baseY = (float) packet.y();
        float baseZ = (float) packet.z();
        // Packet velocities are per tick; sanitizeVelocity turns them into per-second values
        // capped at 12.
        float velocityX = sanitizeVelocity(packet.velocityX());
        float velocityY = sanitizeVelocity(packet.velocityY());
        float velocityZ = sanitizeVelocity(packet.velocityZ());
        // InitialMotion reshapes the launch velocity from the corpse id. From here on, every point
        // starts from the varied velocity, not the packet's.
        this.initialMotion = InitialMotion.create(corpseId, velocityX, velocityY, velocityZ,
            rightX, rightZ, forwardX, forwardZ, packetWidth, height, packet.rigProfile());
        velocityX = initialMotion.velocityX;
        velocityY = initialMotion.velocityY;
        velocityZ = initialMotion.velocityZ;
        // Lateral spread in 0.10..0.28, drawn by InitialMotion and used to push the two sides of
        // the body apart at launch.
        float asymmetry = initialMotion.lateralAsymmetry;
        // NONE has zero impulse and zero spin, so an attached head gets nothing extra from it.
        DetachedHeadMotion detachedHeadMotion = headDetached
            ? DetachedHeadMotion.create(corpseId, rightX, rightZ, forwardX, forwardZ, packetWidth, height)
            : DetachedHeadMotion.NONE;
        // A detached head is lighter (inverse mass 0.85 instead of 0.6) and thrown forward harder
        // (0.2 instead of 0.15).
        float uprightHeadInverseMass = headDetached ? 0.85F : 0.6F;
        float uprightHeadKick = headDetached ? 0.2F : 0.15F;
        // The upright layout has one entry per index constant 0..16: local right, height, forward,
        // radius and inverse mass, then velocity. One side adds asymmetry along the right axis and
        // the other subtracts it, scaled 0.25 at the shoulder, 0.60 at the elbow and 1.0 at the
        // wrist; wrists also drop 0.15. Hands and feet get higher inverse mass than the torso.
        PointMass[] uprightPoints = new PointMass[] {
            pointLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ,
                0.0F, height * 0.41F, 0.0F, packetWidth * 0.20F, 0.70F,
                velocityX, velocityY, velocityZ),
            pointLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ,
                0.0F, height * 0.80F, 0.0F, packetWidth * 0.22F, 0.65F,
                velocityX, velocityY, velocityZ),
            pointLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ,
                0.0F, height * 0.84F, height * 0.004F, packetWidth * 0.14F, 1.10F,
                velocityX, velocityY, velocityZ),
            pointLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ,
                0.0F, height * 0.92F, height * 0.025F,
                packetWidth * (baby ? 0.58F : 0.40F),
                uprightHeadInverseMass,
                velocityX + forwardX * uprightHeadKick + detachedHeadMotion.impulseX,
                velocityY + detachedHeadMotion.impulseY,
                velocityZ + forwardZ * uprightHeadKick + detachedHeadMotion.impulseZ),
            pointLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ,
                shoulderHalfWidth, height * 0.79F, 0.0F, packetWidth * 0.17F, 0.90F,
                velocityX + rightX * asymmetry * 0.25F, velocityY, velocityZ + rightZ * asymmetry * 0.25F),
            pointLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ,
                armHalfWidth, height * 0.59F, height * 0.012F, packetWidth * 0.14F, 1.35F,
                velocityX + rightX * asymmetry * 0.60F, velocityY, velocityZ + rightZ * asymmetry * 0.60F),
            pointLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ,
                armHalfWidth, height * 0.38F, height * 0.025F, packetWidth * 0.14F, 1.90F,
                velocityX + rightX * asymmetry, velocityY - 0.15F, velocityZ + rightZ * asymmetry),
            pointLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ,
                -shoulderHalfWidth, height * 0.79F, 0.0F, packetWidth * 0.17F, 0.90F,
                velocityX - rightX * asymmetry * 0.25F, velocityY, velocityZ - rightZ * asymmetry * 0.25F),
            pointLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ,
                -armHalfWidth, height * 0.59F, height * 0.012F, packetWidth * 0.14F, 1.35F,
                velocityX - rightX * asymmetry * 0.60F, velocityY, velocityZ - rightZ * asymmetry * 0.60F),
            pointLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ,
                -armHalfWidth, height * 0.38F, height * 0.025F, packetWidth * 0.14F, 1.90F,
                velocityX - rightX * asymmetry, velocityY - 0.15F, velocityZ - rightZ * asymmetry),
            pointLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ,
                hipHalfWidth, height * 0.42F, 0.0F, packetWidth * 0.18F, 0.85F,
                velocityX, velocityY, velocityZ),
            pointLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ,
                hipHalfWidth, height * 0.23F, height * 0.014F, packetWidth * 0.16F, 1.25F,
                velocityX, velocityY, velocityZ),
            pointLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ,
                hipHalfWidth, height * 0.04F, 0.0F, packetWidth * 0.17F, 1.55F,
                velocityX, velocityY, velocityZ),
            pointLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ,
                -hipHalfWidth, height * 0.42F, 0.0F, packetWidth * 0.18F, 0.85F,
                velocityX, velocityY, velocityZ),
            pointLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ,
                -hipHalfWidth, height * 0.23F, height * 0.014F, packetWidth * 0.16F, 1.25F,
                velocityX, velocityY, velocityZ),
            pointLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ,
                -hipHalfWidth, height * 0.04F, 0.0F, packetWidth * 0.17F, 1.55F,
                velocityX, velocityY, velocityZ),
            pointLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ,
                0.0F, height * 0.68F, height * 0.07F, packetWidth * 0.12F, 1.0F,
                velocityX, velocityY, velocityZ)
        };
        // Other rig profiles come from RigNode tables; createProfilePoints throws for UPRIGHT,
        // which never reaches it here.
        PointMass[] basePoints = rigProfile == CorpseRigProfile.UPRIGHT ? uprightPoints : createProfilePoints(
            rigProfile, baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ,
            packetWidth, height, velocityX, velocityY, velocityZ, asymmetry, detachedHeadMotion);
        // A detached head grows the array to 19 with two anchors; otherwise the 17 layout points
        // are used as they are.
        this.points = headDetached
            ? appendDetachedHeadAnchors(basePoints, baseX, baseY, baseZ, rightX, rightZ,
                forwardX, forwardZ, velocityX, velocityY, velocityZ, detachedHeadMotion)
            : basePoints;
        // Elbows and knees are overwritten with the midpoints of their limbs. After this they are
        // never integrated or collided, only recomputed.
        updateLimbMidpoints();

        // Block-collision probes sample points along segments: three per limb at quarter spacing
        // from shoulder to wrist or hip to ankle, two along the torso, and one between neck and
        // head. Radii scale with width and are clamped by probe().
        CollisionProbe[] attachedCollisionProbes = new CollisionProbe[] {
            probe(LEFT_SHOULDER, LEFT_WRIST, 0.25F, packetWidth * 0.14F),
            probe(LEFT_SHOULDER, LEFT_WRIST, 0.50F, packetWidth * 0.14F),
            probe(LEFT_SHOULDER, LEFT_WRIST, 0.75F, packetWidth * 0.14F),
            probe(RIGHT_SHOULDER, RIGHT_WRIST, 0.25F, packetWidth * 0.14F),
            probe(RIGHT_SHOULDER, RIGHT_WRIST, 0.50F, packetWidth * 0.14F),
            probe(RIGHT_SHOULDER, RIGHT_WRIST, 0.75F, packetWidth * 0.14F),
            probe(LEFT_HIP, LEFT_ANKLE, 0.25F, packetWidth * 0.16F),
            probe(LEFT_HIP, LEFT_ANKLE, 0.50F, packetWidth * 0.16F),
            probe(LEFT_HIP, LEFT_ANKLE, 0.75F, packetWidth * 0.16F),
            probe(RIGHT_HIP, RIGHT_ANKLE, 0.25F, packetWidth * 0.16F),
            probe(RIGHT_HIP, RIGHT_ANKLE, 0.50F, packetWidth * 0.16F),
            probe(RIGHT_HIP, RIGHT_ANKLE, 0.75F, packetWidth * 0.16F),
            probe(PELVIS, CHEST, 0.33F, packetWidth * 0.22F),
            probe(PELVIS, CHEST, 0.66F, packetWidth * 0.22F),
            probe(NECK, HEAD, 0.50F, packetWidth * 0.24F)
        };
        if (headDetached) {
            // The neck probe is replaced by two probes spanning the detached head.
            this.collisionProbes = Arrays.copyOf(attachedCollisionProbes, attachedCollisionProbes.length + 1);
            // Slot 14, which held the neck-to-head probe, now holds the head-to-down-anchor probe,
            // and the new slot 15 holds the head-to-right-anchor probe, for 16 probes in total.
            collisionProbes[attachedCollisionProbes.length - 1] = probe(HEAD, HEAD_DOWN_ANCHOR, 0.50F, packetWidth * 0.18F);
            collisionProbes[attachedCollisionProbes.length] = probe(HEAD, HEAD_RIGHT_ANCHOR, 0.50F, packetWidth * 0.18F);
        } else {
            this.collisionProbes = attachedCollisionProbes;
        }

        // The capsules must stay in TORSO_CAPSULE..RIGHT_LEG_CAPSULE order. Each covers part of a
        // point-to-point segment: the torso runs from 15% to 92% of pelvis to chest, arms start
        // 18% and legs 22% of the way out, so each capsule begins some distance from the joint it
        // hangs from.
        SelfCapsule[] attachedSelfCapsules = new SelfCapsule[] {
            capsule(PELVIS, CHEST, 0.15F, 0.92F, packetWidth * 0.28F),
            capsule(NECK, HEAD, 0.28F, 1.0F, packetWidth * (rigProfile == CorpseRigProfile.UPRIGHT && baby ? 0.48F : 0.34F)),
            capsule(LEFT_SHOULDER, LEFT_WRIST, 0.18F, 1.0F, packetWidth * 0.13F),
            capsule(RIGHT_SHOULDER, RIGHT_WRIST, 0.18F, 1.0F, packetWidth * 0.13F),
            capsule(LEFT_HIP, LEFT_ANKLE, 0.22F, 1.0F, packetWidth * 0.15F),
            capsule(RIGHT_HIP, RIGHT_ANKLE, 0.22F, 1.0F, packetWidth * 0.15F)
        };
        if (headDetached) {
            // The detached head capsule runs the full length between the two anchors instead of
            // from neck to head.
            attachedSelfCapsules[HEAD_CAPSULE] = capsule(HEAD_DOWN_ANCHOR, HEAD_RIGHT_ANCHOR, 0.0F, 1.0F, packetWidth * (baby ? 0.42F : 0.31F));
        }
        this.selfCapsules = attachedSelfCapsules;

        // List order is the order in which tick() solves the constraints. Each constraint holds
        // PointMass objects taken from points, so this must come after points is assigned.
        List<DistanceConstraint> physicalConstraints = new ArrayList<>();
        physicalConstraints.add(constraint(PELVIS, CHEST, 1.00F));
        physicalConstraints.add(constraint(CHEST, NECK, 1.00F));
        // A detached head keeps its shape through a triangle of head and both anchors and has no
        // link to the neck. An attached head hangs from the neck with stiffness 0.98.
        if (headDetached) {
            physicalConstraints.add(constraint(HEAD, HEAD_DOWN_ANCHOR, 1.00F));
            physicalConstraints.add(constraint(HEAD, HEAD_RIGHT_ANCHOR, 1.00F));
            physicalConstraints.add(constraint(HEAD_DOWN_ANCHOR, HEAD_RIGHT_ANCHOR, 1.00F));
        } else {
            physicalConstraints.add(constraint(NECK, HEAD, 0.98F));
        }
        physicalConstraints.add(constraint(CHEST, LEFT_SHOULDER, 1.00F));
        physicalConstraints.add(constraint(CHEST, RIGHT_SHOULDER, 1.00F));
        // Elbows and knees are derived midpoints, so limbs are constrained end to end.
        physicalConstraints.add(constraint(LEFT_SHOULDER, LEFT_HAND, 1.00F));
        physicalConstraints.add(constraint(RIGHT_SHOULDER, RIGHT_HAND, 1.00F));
        physicalConstraints.add(constraint(PELVIS, LEFT_HIP, 1.00F));
        physicalConstraints.add(constraint(PELVIS, RIGHT_HIP, 1.00F));
        physicalConstraints.add(constraint(LEFT_HIP, LEFT_FOOT, 1.00F));
        physicalConstraints.add(constraint(RIGHT_HIP, RIGHT_FOOT, 1.00F));
        // Cross-body links brace the torso in several directions: shoulder to shoulder, hip to
        // hip, each shoulder to the pelvis, each hip to the chest, and the two
        // shoulder-to-opposite-hip diagonals.
        physicalConstraints.add(constraint(LEFT_SHOULDER, RIGHT_SHOULDER, 1.00F));
        physicalConstraints.add(constraint(LEFT_HIP, RIGHT_HIP, 1.00F));
        physicalConstraints.add(constraint(LEFT_SHOULDER, PELVIS, 0.92F));
        physicalConstraints.add(constraint(RIGHT_SHOULDER, PELVIS, 0.92F));
        physicalConstraints.add(constraint(LEFT_HIP, CHEST, 0.92F));
        physicalConstraints.add(constraint(RIGHT_HIP, CHEST, 0.92F));
        physicalConstraints.add(constraint(LEFT_SHOULDER, RIGHT_HIP, 0.84F));
        physicalConstraints.add(constraint(RIGHT_SHOULDER, LEFT_HIP, 0.84F));
        // CHEST_FRONT is tied to five torso points so it stays in front of the chest and can serve
        // as the torso's front direction.
        physicalConstraints.add(constraint(CHEST_FRONT, CHEST, 0.96F));
        physicalConstraints.add(constraint(CHEST_FRONT, LEFT_SHOULDER, 0.90F));
        physicalConstraints.add(constraint(CHEST_FRONT, RIGHT_SHOULDER, 0.90F));
        physicalConstraints.add(constraint(CHEST_FRONT, PELVIS, 0.86F));
        physicalConstraints.add(constraint(CHEST_FRONT, NECK, 0.86F));
        // Links from the neck to both shoulders hold it against sideways drift relative to the
        // shoulder line.
        physicalConstraints.add(constraint(NECK, LEFT_SHOULDER, 0.88F));
        physicalConstraints.add(constraint(NECK, RIGHT_SHOULDER, 0.88F));
        // Upright rigs also limit bending. angleRange turns an allowed angle at the middle point
        // into a minimum and maximum distance between the outer two, keeping the spine between 140
        // and 179 degrees at the chest and, for an attached head, between 150 and 180 at the neck.
        if (rigProfile == CorpseRigProfile.UPRIGHT) {
            physicalConstraints.add(angleRange(PELVIS, CHEST, NECK, 140.0F, 179.0F, 0.35F));
            if (!headDetached) {
                physicalConstraints.add(angleRange(CHEST, NECK, HEAD, 150.0F, 180.0F, 0.35F));
            }
        }
        this.constraints = physicalConstraints.toArray(DistanceConstraint[]::new);
    }

    /**
     * Builds the 17 points for non-upright profiles from a RigNode table. Each node's sideways
     * offset over half the width, clamped to -1..1, scales the asymmetry kick, so outer nodes fly
     * apart most. Half the width is kept at least 0.075 so the division stays bounded. For width
     * 0.6 and asymmetry 0.2, a node 0.192 to the side gets side 0.64 and a kick of 0.064.
     */
    private PointMass[] createProfilePoints(
        CorpseRigProfile profile,
        float baseX,
        float baseY,
        float baseZ,
        float rightX,
        float rightZ,
        float forwardX,
        float forwardZ,
        float width,
        float height,
        float velocityX,
        float velocityY,
        float velocityZ,
        float asymmetry,
        DetachedHeadMotion detachedHeadMotion
    ) {
        RigNode[] layout = switch (profile) {
            case AXIAL -> axialLayout(width, height);
            case QUADRUPED -> quadrupedLayout(width, height);
            case COMPACT -> compactLayout(width, height);
            case UPRIGHT -> throw new IllegalArgumentException("Upright layout is built directly");
        };
        PointMass[] result = new PointMass[layout.length];
        float safeHalfWidth = Math.max(0.075F, width * 0.5F);
        for (int index = 0; index < layout.length; index++) {
            RigNode node = layout[index];
            float side = clamp(node.localRight / safeHalfWidth, -1.0F, 1.0F);
            float lateralKick = asymmetry * side * 0.5F;
            // Layout indices equal point indices, so only the head slot receives the forward kick
            // and the detached-head impulse.
            float headKick = index == HEAD ? 0.2F : 0.0F;
            float detachedImpulseX = index == HEAD ? detachedHeadMotion.impulseX : 0.0F;
            float detachedImpulseY = index == HEAD ? detachedHeadMotion.impulseY : 0.0F;
            float detachedImpulseZ = index == HEAD ? detachedHeadMotion.impulseZ : 0.0F;
            result[index] = pointLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ,
                node.localRight, node.localY, node.localForward, width * node.radiusScale,
                node.inverseMass,
                velocityX + rightX * lateralKick + forwardX * headKick + detachedImpulseX,
                velocityY + detachedImpulseY,
                velocityZ + rightZ * lateralKick + forwardZ * headKick + detachedImpulseZ);
        }
        return result;
    }

    /**
     * Places two extra points beside the head so a detached head has its own orientation. Down
     * runs from the head toward the neck, and right runs from the right shoulder toward the left,
     * made perpendicular to down. Both anchors are expressed in the body frame and rebuilt by
     * pointLocal, so they get the launch spin plus the head's own spin from
     * DetachedHeadMotion.atOffset.
     */
    private PointMass[] appendDetachedHeadAnchors(
        PointMass[] basePoints,
        float baseX,
        float baseY,
        float baseZ,
        float bodyRightX,
        float bodyRightZ,
        float bodyForwardX,
        float bodyForwardZ,
        float velocityX,
        float velocityY,
        float velocityZ,
        DetachedHeadMotion detachedHeadMotion
    ) {
        PointMass[] result = Arrays.copyOf(basePoints, HEAD_RIGHT_ANCHOR + 1);
        PointMass head = basePoints[HEAD];
        PointMass neck = basePoints[NECK];
        PointMass leftShoulder = basePoints[LEFT_SHOULDER];
        PointMass rightShoulder = basePoints[RIGHT_SHOULDER];

        Vector3f down = new Vector3f(neck.x - head.x, neck.y - head.y, neck.z - head.z);
        // A head and neck at the same spot give no direction, so straight down is used.
        if (down.lengthSquared() < 1.0E-8F) {
            down.set(0.0F, -1.0F, 0.0F);
        } else {
            down.normalize();
        }

        Vector3f right = new Vector3f(leftShoulder.x - rightShoulder.x,
            leftShoulder.y - rightShoulder.y, leftShoulder.z - rightShoulder.z);
        // Removes the part of right that lies along down, leaving right perpendicular to down.
        right.fma(-right.dot(down), down);
        // If the shoulders lie along the head-neck line, right falls back to the body's right
        // axis. If that is also parallel, it uses a vector perpendicular to down, built from world
        // up or X.
        if (right.lengthSquared() < 1.0E-8F) {
            right.set(bodyRightX, 0.0F, bodyRightZ);
            right.fma(-right.dot(down), down);
        }
        if (right.lengthSquared() < 1.0E-8F) {
            right.set(Math.abs(down.y) < 0.9F
                ? new Vector3f(down).cross(0.0F, 1.0F, 0.0F)
                : new Vector3f(1.0F, 0.0F, 0.0F));
        }
        right.normalize();

        // Anchor distances and radius follow the head radius within fixed limits. A head radius of
        // 0.24 gives a down offset of 0.1728, a right offset of 0.1632 and an anchor radius of
        // 0.0912.
        float downExtent = clamp(head.radius * 0.72F, 0.07F, 0.30F);
        float rightExtent = clamp(head.radius * 0.68F, 0.065F, 0.28F);
        float anchorRadius = clamp(head.radius * 0.38F, 0.035F, 0.14F);
        // Converts the head's world position back to body-local values by projecting onto the
        // right and forward axes. Those axes are horizontal, unit length and perpendicular, so
        // pointLocal turns the values back into the same world point.
        float headLocalRight = (head.x - baseX) * bodyRightX + (head.z - baseZ) * bodyRightZ;
        float headLocalY = head.y - baseY;
        float headLocalForward = (head.x - baseX) * bodyForwardX + (head.z - baseZ) * bodyForwardZ;

        // Each anchor's world offset is projected into local right, up and forward in the same way
        // before it is handed to pointLocal and atOffset.
        float downOffsetRight = (down.x * bodyRightX + down.z * bodyRightZ) * downExtent;
        float downOffsetY = down.y * downExtent;
        float downOffsetForward = (down.x * bodyForwardX + down.z * bodyForwardZ) * downExtent;
        MotionVector downMotion = detachedHeadMotion.atOffset(downOffsetRight, downOffsetY, downOffsetForward);
        // The anchors get the same 0.2 forward kick as the head, so all three leave together.
        result[HEAD_DOWN_ANCHOR] = pointLocal(baseX, baseY, baseZ, bodyRightX, bodyRightZ, bodyForwardX, bodyForwardZ,
            headLocalRight + downOffsetRight, headLocalY + downOffsetY, headLocalForward + downOffsetForward,
            anchorRadius, 1.15F, velocityX + bodyForwardX * 0.20F + downMotion.x,
            velocityY + downMotion.y, velocityZ + bodyForwardZ * 0.20F + downMotion.z);

        float rightOffsetRight = (right.x * bodyRightX + right.z * bodyRightZ) * rightExtent;
        float rightOffsetY = right.y * rightExtent;
        float rightOffsetForward = (right.x * bodyForwardX + right.z * bodyForwardZ) * rightExtent;
        MotionVector rightMotion = detachedHeadMotion.atOffset(rightOffsetRight, rightOffsetY, rightOffsetForward);
        result[HEAD_RIGHT_ANCHOR] = pointLocal(baseX, baseY, baseZ, bodyRightX, bodyRightZ, bodyForwardX, bodyForwardZ,
            headLocalRight + rightOffsetRight, headLocalY + rightOffsetY, headLocalForward + rightOffsetForward,
            anchorRadius, 1.15F, velocityX + bodyForwardX * 0.20F + rightMotion.x,
            velocityY + rightMotion.y, velocityZ + bodyForwardZ * 0.20F + rightMotion.z);
        return result;
    }

    /**
     * Lays the body along the forward axis. Length is the larger of 1.6 times the width and 0.8
     * times the height; width 0.9 and height 1.4 give 1.44. The pelvis sits 0.36 lengths behind
     * the origin and the head 0.56 ahead. Each node gives right, height, forward, radius as a
     * fraction of width, and inverse mass, in index-constant order.
     */
    private static RigNode[] quadrupedLayout(float width, float height) {
        float length = Math.max(width * 1.6F, height * 0.8F);
        return new RigNode[] {
            node(0.0F, height * 0.67F, -length * 0.36F, 0.34F, 0.7F),
            node(0.0F, height * 0.75F, length * 0.28F, 0.36F, 0.65F),
            node(0.0F, height * 0.82F, length * 0.40F, 0.2F, 1.1F),
            node(0.0F, height * 0.88F, length * 0.56F, 0.4F, 0.85F),
            node(width * 0.32F, height * 0.59F, length * 0.22F, 0.18F, 0.9F),
            node(width * 0.34F, height * 0.34F, length * 0.24F, 0.16F, 1.35F),
            node(width * 0.35F, height * 0.07F, length * 0.25F, 0.17F, 1.9F),
            node(-width * 0.32F, height * 0.59F, length * 0.22F, 0.18F, 0.9F),
            node(-width * 0.34F, height * 0.34F, length * 0.24F, 0.16F, 1.35F),
            node(-width * 0.35F, height * 0.07F, length * 0.25F, 0.17F, 1.9F),
            node(width * 0.30F, height * 0.51F, -length * 0.28F, 0.19F, 0.85F),
            node(width * 0.32F, height * 0.29F, -length * 0.30F, 0.17F, 1.25F),
            node(width * 0.33F, height * 0.07F, -length * 0.31F, 0.18F, 1.55F),
            node(-width * 0.30F, height * 0.51F, -length * 0.28F, 0.19F, 0.85F),
            node(-width * 0.32F, height * 0.29F, -length * 0.30F, 0.17F, 1.25F),
            node(-width * 0.33F, height * 0.07F, -length * 0.31F, 0.18F, 1.55F),
            node(0.0F, height * 0.75F, length * 0.36F, 0.14F, 1.0F)
        };
    }

    /**
     * Keeps every node near half height and spreads the nodes along forward. Length is the larger
     * of twice the width and 0.95 times the height, running from the feet at -0.46 lengths to the
     * head at 0.37.
     */
    private static RigNode[] axialLayout(float width, float height) {
        float length = Math.max(width * 2.0F, height * 0.95F);
        return new RigNode[] {
            node(0.0F, height * 0.45F, -length * 0.12F, 0.23F, 0.7F),
            node(0.0F, height * 0.48F, length * 0.08F, 0.25F, 0.65F),
            node(0.0F, height * 0.50F, length * 0.23F, 0.17F, 1.1F),
            node(0.0F, height * 0.51F, length * 0.37F, 0.30F, 0.85F),
            node(width * 0.30F, height * 0.48F, length * 0.08F, 0.13F, 0.9F),
            node(width * 0.52F, height * 0.43F, length * 0.03F, 0.11F, 1.35F),
            node(width * 0.70F, height * 0.39F, -length * 0.01F, 0.10F, 1.9F),
            node(-width * 0.30F, height * 0.48F, length * 0.08F, 0.13F, 0.9F),
            node(-width * 0.52F, height * 0.43F, length * 0.03F, 0.11F, 1.35F),
            node(-width * 0.70F, height * 0.39F, -length * 0.01F, 0.10F, 1.9F),
            node(width * 0.18F, height * 0.45F, -length * 0.12F, 0.13F, 0.85F),
            node(width * 0.22F, height * 0.44F, -length * 0.29F, 0.11F, 1.25F),
            node(width * 0.11F, height * 0.43F, -length * 0.46F, 0.10F, 1.55F),
            node(-width * 0.18F, height * 0.45F, -length * 0.12F, 0.13F, 0.85F),
            node(-width * 0.22F, height * 0.44F, -length * 0.29F, 0.11F, 1.25F),
            node(-width * 0.11F, height * 0.43F, -length * 0.46F, 0.10F, 1.55F),
            node(0.0F, height * 0.48F, length * 0.19F, 0.11F, 1.0F)
        };
    }

    /**
     * Stacks the nodes upward from a pelvis at 0.34 of the height to a head at 0.79. Forward
     * offsets scale with width instead of a separate length.
     */
    private static RigNode[] compactLayout(float width, float height) {
        return new RigNode[] {
            node(0.0F, height * 0.34F, 0.0F, 0.24F, 0.7F),
            node(0.0F, height * 0.57F, 0.0F, 0.27F, 0.65F),
            node(0.0F, height * 0.68F, width * 0.02F, 0.18F, 1.1F),
            node(0.0F, height * 0.79F, width * 0.08F, 0.33F, 0.85F),
            node(width * 0.32F, height * 0.56F, 0.0F, 0.16F, 0.9F),
            node(width * 0.40F, height * 0.43F, width * 0.08F, 0.14F, 1.35F),
            node(width * 0.34F, height * 0.27F, width * 0.13F, 0.14F, 1.9F),
            node(-width * 0.32F, height * 0.56F, 0.0F, 0.16F, 0.9F),
            node(-width * 0.40F, height * 0.43F, width * 0.08F, 0.14F, 1.35F),
            node(-width * 0.34F, height * 0.27F, width * 0.13F, 0.14F, 1.9F),
            node(width * 0.23F, height * 0.34F, 0.0F, 0.17F, 0.85F),
            node(width * 0.29F, height * 0.21F, width * 0.05F, 0.15F, 1.25F),
            node(width * 0.23F, height * 0.08F, 0.0F, 0.16F, 1.55F),
            node(-width * 0.23F, height * 0.34F, 0.0F, 0.17F, 0.85F),
            node(-width * 0.29F, height * 0.21F, width * 0.05F, 0.15F, 1.25F),
            node(-width * 0.23F, height * 0.08F, 0.0F, 0.16F, 1.55F),
            node(0.0F, height * 0.54F, width * 0.23F, 0.12F, 1.0F)
        };
    }

    private static RigNode node(
        float localRight,
        float localY,
        float localForward,
        float radiusScale,
        float inverseMass
    ) {
        return new RigNode(localRight, localY, localForward, radiusScale, inverseMass);
    }

    /**
     * Turns a body-local offset into a world point: X and Z mix the right and forward axes, and Y
     * is simply added. For yaw 0, a local right of 0.3 and forward of 0.1 lands at base plus (0.3,
     * localY, 0.1). The velocity first passes through initialMotion.atPoint, which adds spin and a
     * position-dependent kick, and the radius is clamped to 0.035..0.45.
     */
    private PointMass pointLocal(
        float baseX,
        float baseY,
        float baseZ,
        float rightX,
        float rightZ,
        float forwardX,
        float forwardZ,
        float localRight,
        float localY,
        float localForward,
        float radius,
        float inverseMass,
        float velocityX,
        float velocityY,
        float velocityZ
    ) {
        MotionVector motion = initialMotion.atPoint(localRight, localY, localForward, velocityX, velocityY, velocityZ);
        return new PointMass(
            baseX + rightX * localRight + forwardX * localForward,
            baseY + localY,
            baseZ + rightZ * localRight + forwardZ * localForward,
            clamp(radius, 0.035F, MAX_POINT_RADIUS),
            inverseMass,
            motion.x,
            motion.y,
            motion.z
        );
    }

    /**
     * Reads this.points, so it is valid only after points has been assigned.
     */
    private DistanceConstraint constraint(int first, int second, float stiffness) {
        return new DistanceConstraint(points[first], points[second], stiffness);
    }

    /**
     * The fraction is clamped to 0..1 and the radius to 0.035..0.4.
     */
    private static CollisionProbe probe(int first, int second, float fraction, float radius) {
        return new CollisionProbe(first, second, clamp(fraction, 0.0F, 1.0F), clamp(radius, 0.035F, MAX_PROBE_RADIUS));
    }

    /**
     * The end is clamped to at least the start, so a capsule can shrink to a single point but
     * never run backwards.
     */
    private static SelfCapsule capsule(int first, int second, float startFraction, float endFraction, float radius) {
        float start = clamp(startFraction, 0.0F, 1.0F);
        float end = clamp(endFraction, start, 1.0F);
        return new SelfCapsule(first, second, start, end, clamp(radius, 0.035F, MAX_PROBE_RADIUS));
    }

    /**
     * Expresses a joint angle range as a distance range between the two outer points, using the
     * current lengths of both segments, so a plain DistanceConstraint can enforce it.
     */
    private DistanceConstraint angleRange(
        int first,
        int joint,
        int second,
        float minimumDegrees,
        float maximumDegrees,
        float stiffness
    ) {
        float firstLength = distance(points[first], points[joint]);
        float secondLength = distance(points[joint], points[second]);
        float minimumSpan = angleSpan(firstLength, secondLength, minimumDegrees);
        float maximumSpan = angleSpan(firstLength, secondLength, maximumDegrees);
        return new DistanceConstraint(points[first], points[second], minimumSpan, maximumSpan, stiffness);
    }

    /**
     * Law of cosines gives the side opposite the joint angle. With both segments of length 1, 180
     * degrees gives 2, 140 gives about 1.879 and 90 gives about 1.414; the max with 0 absorbs
     * rounding below zero.
     */
    private static float angleSpan(float firstLength, float secondLength, float degrees) {
        float radians = (float) Math.toRadians(degrees);
        float squared = firstLength * firstLength + secondLength * secondLength
            - 2.0F * firstLength * secondLength * (float) Math.cos(radians);
        return (float) Math.sqrt(Math.max(0.0F, squared));
    }

    private static float distance(PointMass first, PointMass second) {
        float dx = second.x - first.x;
        float dy = second.y - first.y;
        float dz = second.z - first.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Non-finite or non-positive input returns the fallback; any other value is clamped into
     * range.
     */
    private static float sanitizeDimension(float value, float fallback, float minimum, float maximum) {
        return !Float.isFinite(value) || value <= 0.0F ? fallback : clamp(value, minimum, maximum);
    }

    /**
     * Multiplies by 20 to get a per-second value and clamps to ±12: 0.5 becomes 10, 1.0 becomes
     * 12, and NaN or infinity becomes 0.
     */
    private static float sanitizeVelocity(double blocksPerTick) {
        if (!Double.isFinite(blocksPerTick)) {
            return 0.0F;
        }
        return clamp((float) (blocksPerTick * 20.0D), -12.0F, 12.0F);
    }

    /**
     * Accepts a coordinate only if it is finite and within 60,000,000 of zero.
     */
    private static boolean isValidSpawnCoordinate(double value) {
        return Double.isFinite(value) && Math.abs(value) <= 60_000_000.0D;
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Sets positions only. The midpoints keep their own velocities, and integration, collision,
     * substep finishing and support checks all skip them.
     */
    private void updateLimbMidpoints() {
        setMidpoint(points[LEFT_ELBOW], points[LEFT_SHOULDER], points[LEFT_HAND]);
        setMidpoint(points[RIGHT_ELBOW], points[RIGHT_SHOULDER], points[RIGHT_HAND]);
        setMidpoint(points[LEFT_KNEE], points[LEFT_HIP], points[LEFT_FOOT]);
        setMidpoint(points[RIGHT_KNEE], points[RIGHT_HIP], points[RIGHT_FOOT]);
    }

    private static void setMidpoint(PointMass midpoint, PointMass first, PointMass second) {
        midpoint.x = (first.x + second.x) * 0.5F;
        midpoint.y = (first.y + second.y) * 0.5F;
        midpoint.z = (first.z + second.z) * 0.5F;
    }

    private static boolean isLimbMidpoint(int index) {
        return index == LEFT_ELBOW || index == RIGHT_ELBOW
            || index == LEFT_KNEE || index == RIGHT_KNEE;
    }

    /**
     * Advances the client simulation by deltaSeconds. A server-driven corpse or a non-positive
     * time step does nothing. Each substep integrates, runs the solver iterations, finishes the
     * substep and tests for stability. Afterwards every point gets a render target over the
     * rounded tick count, and the pose revision is bumped.
     */
    public void tick(BlockCollisionCache collisions, float deltaSeconds, float gravity, int solverIterations) {
        if (serverDriven) {
            return;
        }
        if (deltaSeconds <= 0.0F) {
            return;
        }
        // A sleeping body stays frozen until the support check is due. If two points still have
        // support it stays asleep; otherwise it wakes with stillTicks cleared.
        if (sleeping) {
            if (sleepSupportCheckTicks < SLEEP_SUPPORT_CHECK_INTERVAL) {
                return;
            }
            sleepSupportCheckTicks = 0;
            if (hasSleepingSupport(collisions)) {
                return;
            }
            sleeping = false;
            stillTicks = 0;
        }
        // Rounding and ceiling can differ: 0.07 seconds gives 1 render tick but 2 substeps of
        // 0.035, so no substep exceeds 0.05.
        int renderIntervalTicks = Math.max(1, Math.round(deltaSeconds / MAX_SUBSTEP_SECONDS));
        int substeps = Math.max(1, (int) Math.ceil(deltaSeconds / MAX_SUBSTEP_SECONDS));
        float substepSeconds = deltaSeconds / substeps;
        // At least one solver iteration runs even when 0 or a negative count is passed.
        int iterations = Math.max(1, solverIterations);
        boolean stableForWholeUpdate = true;
        for (int substep = 0; substep < substeps; substep++) {
            for (int index = 0; index < points.length; index++) {
                if (!isLimbMidpoint(index)) points[index].integrate(substepSeconds, gravity);
            }
            updateLimbMidpoints();

            // Each iteration runs constraints, then self-collision, then probes along limbs and
            // torso, then each real point against blocks, so block contact is the last stage to
            // move points in every pass. Elbows and knees are recomputed after each stage that can
            // move limb ends.
            for (int iteration = 0; iteration < iterations; iteration++) {
                for (DistanceConstraint constraint : constraints) {
                    constraint.solve();
                }
                updateLimbMidpoints();
                solveSelfCollisions();
                updateLimbMidpoints();

                for (CollisionProbe probe : collisionProbes) {
                    collisions.resolveProbe(points[probe.first], points[probe.second], probe.fraction, probe.radius);
                }

                for (int index = 0; index < points.length; index++) {
                    if (!isLimbMidpoint(index)) collisions.resolve(points[index]);
                }
                updateLimbMidpoints();
            }

            // A substep counts as stable when at least two real points are grounded and none moves
            // faster than the sleep speed. One unstable substep makes the whole update unstable.
            int groundedPoints = 0;
            float maximumSpeedSquared = 0.0F;
            for (int index = 0; index < points.length; index++) {
                if (isLimbMidpoint(index)) continue;
                PointMass point = points[index];
                point.finishSubstep(substepSeconds);
                if (point.isGrounded()) groundedPoints++;
                maximumSpeedSquared = Math.max(maximumSpeedSquared, point.speedSquared());
            }
            updateLimbMidpoints();
            stableForWholeUpdate &= groundedPoints >= 2 && maximumSpeedSquared < SLEEP_SPEED_SQUARED;
        }

        // A stable update adds its substep count. At 30 the body sleeps and every point, midpoints
        // included, is stopped.
        if (stableForWholeUpdate) {
            stillTicks += substeps;
            if (stillTicks >= SLEEP_TICKS) {
                sleeping = true;
                sleepSupportCheckTicks = 0;
                for (PointMass point : points) {
                    point.stop();
                }
            }
        } else {
            stillTicks = 0;
        }
        // Every point, midpoints included, gets a render target over renderIntervalTicks.
        // renderInterpolationTicksRemaining is set to match, so advanceAge steps the same number
        // of ticks.
        for (PointMass point : points) {
            point.setRenderTarget(renderIntervalTicks);
        }
        renderInterpolationTicksRemaining = renderIntervalTicks;
        renderPoseRevision++;
    }

    /**
     * Takes a server pose as x, y, z triples relative to an anchor. Stale or repeated sequences,
     * null arrays and arrays covering fewer than 17 points are ignored, so the head anchors are
     * optional and extra triples are dropped. The first accepted pose snaps, and later ones
     * interpolate. Accepting any pose makes the corpse server driven permanently.
     */
    public void applyAuthoritativePose(
        int sequence,
        boolean sleeping,
        double anchorX,
        double anchorY,
        double anchorZ,
        float[] relativePoints
    ) {
        if (sequence <= authoritativeSequence || relativePoints == null) {
            return;
        }
        // For a 19-point corpse, 51 floats cover 17 points and leave the anchors unchanged, while
        // 57 floats cover all 19.
        int pointCount = Math.min(points.length, relativePoints.length / 3);
        if (pointCount < HEAD_DOWN_ANCHOR) {
            return;
        }
        boolean firstAuthoritativePose = lastAuthoritativeAge < 0;
        // The interval is the age difference since the previous pose, clamped to 1..3. Poses 2
        // ticks apart interpolate over 2 ticks and poses 5 apart over 3; the first pose gets 1 but
        // snaps anyway.
        int interval = firstAuthoritativePose
            ? 1
            : Math.max(1, Math.min(3, age - lastAuthoritativeAge));
        // Validate every value before changing ownership, tick count or render targets.
        for (int index = 0; index < pointCount; index++) {
            float x = (float) (anchorX + relativePoints[index * 3]);
            float y = (float) (anchorY + relativePoints[index * 3 + 1]);
            float z = (float) (anchorZ + relativePoints[index * 3 + 2]);
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
                return;
            }
        }
        authoritativeSequence = sequence;
        lastAuthoritativeAge = age;
        serverDriven = true;
        this.sleeping = sleeping;
        for (int index = 0; index < pointCount; index++) {
            float targetX = (float) (anchorX + relativePoints[index * 3]);
            float targetY = (float) (anchorY + relativePoints[index * 3 + 1]);
            float targetZ = (float) (anchorZ + relativePoints[index * 3 + 2]);
            if (firstAuthoritativePose) {
                points[index].snapAuthoritativeTarget(targetX, targetY, targetZ);
            } else {
                points[index].setAuthoritativeTarget(targetX, targetY, targetZ, interval);
            }
        }
        updateLimbMidpoints();
        // No interpolation follows a snap. Otherwise advanceAge steps the points toward the
        // targets for interval ticks.
        renderInterpolationTicksRemaining = firstAuthoritativePose ? 0 : interval;
        renderPoseRevision++;
    }

    /**
     * Packs the pose revision into the high 32 bits and, only while interpolating, the bit pattern
     * of partialTick into the low 32. A resting pose therefore gives the same key on every frame;
     * for revision 5 at rest the key is 5 << 32.
     */
    public long renderPoseKey(float partialTick) {
        int fraction = renderInterpolationTicksRemaining > 0 ? Float.floatToIntBits(partialTick) : 0;
        return ((long) renderPoseRevision << 32) | (fraction & 0xffffffffL);
    }

    public boolean isServerDriven() {
        return serverDriven;
    }

    /**
     * Mirrors tick()'s early returns: false once server driven, and while asleep true only when
     * the support check is due.
     */
    public boolean needsClientSimulationStep() {
        return !serverDriven && (!sleeping || sleepSupportCheckTicks >= SLEEP_SUPPORT_CHECK_INTERVAL);
    }

    /**
     * A detached head gets one extra pair against the torso, solved before the fixed table.
     */
    private void solveSelfCollisions() {
        if (headDetached) {
            solveCapsulePair(selfCapsules[HEAD_CAPSULE], selfCapsules[TORSO_CAPSULE]);
        }
        for (int[] pair : SELF_CAPSULE_PAIRS) {
            solveCapsulePair(selfCapsules[pair[0]], selfCapsules[pair[1]]);
        }
    }

    /**
     * Pushes two capsules apart when their segments come closer than their radii allow. It finds
     * the closest points of the two segments, builds a contact normal, and splits the correction
     * over the four real points by inverse mass and by how near the contact lies to each end.
     * Points are moved directly, and velocities are not touched here.
     */
    private void solveCapsulePair(SelfCapsule firstCapsule, SelfCapsule secondCapsule) {
        PointMass firstStartPoint = points[firstCapsule.first];
        PointMass firstEndPoint = points[firstCapsule.second];
        PointMass secondStartPoint = points[secondCapsule.first];
        PointMass secondEndPoint = points[secondCapsule.second];

        // Capsule ends are interpolated along the point-to-point segment; for the torso capsule,
        // the start is 15% and the end 92% of the way from pelvis to chest.
        float firstStartX = lerp(firstStartPoint.x, firstEndPoint.x, firstCapsule.startFraction);
        float firstStartY = lerp(firstStartPoint.y, firstEndPoint.y, firstCapsule.startFraction);
        float firstStartZ = lerp(firstStartPoint.z, firstEndPoint.z, firstCapsule.startFraction);
        float firstEndX = lerp(firstStartPoint.x, firstEndPoint.x, firstCapsule.endFraction);
        float firstEndY = lerp(firstStartPoint.y, firstEndPoint.y, firstCapsule.endFraction);
        float firstEndZ = lerp(firstStartPoint.z, firstEndPoint.z, firstCapsule.endFraction);

        float secondStartX = lerp(secondStartPoint.x, secondEndPoint.x, secondCapsule.startFraction);
        float secondStartY = lerp(secondStartPoint.y, secondEndPoint.y, secondCapsule.startFraction);
        float secondStartZ = lerp(secondStartPoint.z, secondEndPoint.z, secondCapsule.startFraction);
        float secondEndX = lerp(secondStartPoint.x, secondEndPoint.x, secondCapsule.endFraction);
        float secondEndY = lerp(secondStartPoint.y, secondEndPoint.y, secondCapsule.endFraction);
        float secondEndZ = lerp(secondStartPoint.z, secondEndPoint.z, secondCapsule.endFraction);

        float firstDirectionX = firstEndX - firstStartX;
        float firstDirectionY = firstEndY - firstStartY;
        float firstDirectionZ = firstEndZ - firstStartZ;
        float secondDirectionX = secondEndX - secondStartX;
        float secondDirectionY = secondEndY - secondStartY;
        float secondDirectionZ = secondEndZ - secondStartZ;
        float offsetX = firstStartX - secondStartX;
        float offsetY = firstStartY - secondStartY;
        float offsetZ = firstStartZ - secondStartZ;

        // Squared lengths pick the closest-point case: both segments are points, one is a point,
        // or the general segment-to-segment solution applies.
        float firstLengthSquared = dot(firstDirectionX, firstDirectionY, firstDirectionZ,
            firstDirectionX, firstDirectionY, firstDirectionZ);
        float secondLengthSquared = dot(secondDirectionX, secondDirectionY, secondDirectionZ,
            secondDirectionX, secondDirectionY, secondDirectionZ);
        float firstFraction;
        float secondFraction;
        // Both segments are single points, so their starts are the closest points.
        if (firstLengthSquared <= 1.0E-10F && secondLengthSquared <= 1.0E-10F) {
            firstFraction = 0.0F;
            secondFraction = 0.0F;
        } else if (firstLengthSquared <= 1.0E-10F) {
            // The first segment is a point, so it is projected onto the second segment and
            // clamped.
            firstFraction = 0.0F;
            secondFraction = clamp(dot(secondDirectionX, secondDirectionY, secondDirectionZ,
                offsetX, offsetY, offsetZ) / secondLengthSquared, 0.0F, 1.0F);
        } else {
            float firstOffset = dot(firstDirectionX, firstDirectionY, firstDirectionZ,
                offsetX, offsetY, offsetZ);
            if (secondLengthSquared <= 1.0E-10F) {
                // The second segment is a point, so it is projected onto the first segment and
                // clamped.
                secondFraction = 0.0F;
                firstFraction = clamp(-firstOffset / firstLengthSquared, 0.0F, 1.0F);
            } else {
                float directionsDot = dot(firstDirectionX, firstDirectionY, firstDirectionZ,
                    secondDirectionX, secondDirectionY, secondDirectionZ);
                float secondOffset = dot(secondDirectionX, secondDirectionY, secondDirectionZ,
                    offsetX, offsetY, offsetZ);
                // The denominator is zero for parallel segments. Below a threshold relative to
                // both lengths, the first fraction is fixed at 0.5 and the second follows from it.
                float denominator = firstLengthSquared * secondLengthSquared - directionsDot * directionsDot;
                float parallelThreshold = 1.0E-6F * firstLengthSquared * secondLengthSquared;
                firstFraction = denominator > parallelThreshold
                    ? clamp((directionsDot * secondOffset - firstOffset * secondLengthSquared)
                        / denominator, 0.0F, 1.0F)
                    : 0.5F;
                // The second fraction follows from the first. If it falls outside 0..1 it is
                // clamped, and the first fraction is recomputed against that end, so both closest
                // points stay on their segments.
                secondFraction = (directionsDot * firstFraction + secondOffset) / secondLengthSquared;
                if (secondFraction < 0.0F) {
                    secondFraction = 0.0F;
                    firstFraction = clamp(-firstOffset / firstLengthSquared, 0.0F, 1.0F);
                } else if (secondFraction > 1.0F) {
                    secondFraction = 1.0F;
                    firstFraction = clamp((directionsDot - firstOffset) / firstLengthSquared, 0.0F, 1.0F);
                }
            }
        }

        float firstClosestX = firstStartX + firstDirectionX * firstFraction;
        float firstClosestY = firstStartY + firstDirectionY * firstFraction;
        float firstClosestZ = firstStartZ + firstDirectionZ * firstFraction;
        float secondClosestX = secondStartX + secondDirectionX * secondFraction;
        float secondClosestY = secondStartY + secondDirectionY * secondFraction;
        float secondClosestZ = secondStartZ + secondDirectionZ * secondFraction;
        float normalX = secondClosestX - firstClosestX;
        float normalY = secondClosestY - firstClosestY;
        float normalZ = secondClosestZ - firstClosestZ;
        float distanceSquared = normalX * normalX + normalY * normalY + normalZ * normalZ;
        // Contact begins at the summed radii minus the slop. At width 0.6, a torso radius of 0.168
        // and an arm radius of 0.078 sum to 0.246, so contact starts below 0.2435.
        float minimumDistance = firstCapsule.radius + secondCapsule.radius;
        float contactDistance = Math.max(0.0F, minimumDistance - SELF_COLLISION_SLOP);
        if (distanceSquared >= contactDistance * contactDistance) {
            return;
        }

        float distance;
        // The normal points from the first closest point to the second, and the first capsule is
        // pushed the opposite way.
        if (distanceSquared > 1.0E-10F) {
            distance = (float) Math.sqrt(distanceSquared);
            float inverseDistance = 1.0F / distance;
            normalX *= inverseDistance;
            normalY *= inverseDistance;
            normalZ *= inverseDistance;
        } else {
            // Overlapping centre lines give no direction. The code tries the cross product of the
            // two segments, then a vector perpendicular to whichever segment has length, and
            // finally the X axis.
            normalX = firstDirectionY * secondDirectionZ - firstDirectionZ * secondDirectionY;
            normalY = firstDirectionZ * secondDirectionX - firstDirectionX * secondDirectionZ;
            normalZ = firstDirectionX * secondDirectionY - firstDirectionY * secondDirectionX;
            float normalLengthSquared = normalX * normalX + normalY * normalY + normalZ * normalZ;
            if (normalLengthSquared <= 1.0E-10F) {
                float axisX = firstDirectionX;
                float axisY = firstDirectionY;
                float axisZ = firstDirectionZ;
                float axisLengthSquared = firstLengthSquared;
                if (axisLengthSquared <= 1.0E-10F) {
                    axisX = secondDirectionX;
                    axisY = secondDirectionY;
                    axisZ = secondDirectionZ;
                    axisLengthSquared = secondLengthSquared;
                }
                if (axisLengthSquared <= 1.0E-10F) {
                    normalX = 1.0F;
                    normalY = 0.0F;
                    normalZ = 0.0F;
                    normalLengthSquared = 1.0F;
                } else {
                    float absoluteX = Math.abs(axisX);
                    float absoluteY = Math.abs(axisY);
                    float absoluteZ = Math.abs(axisZ);
                    // Zeroes the smallest component of the axis and swaps the other two with one
                    // sign flipped. The result is perpendicular to the axis and cannot be zero
                    // while the axis is not zero.
                    if (absoluteX <= absoluteY && absoluteX <= absoluteZ) {
                        normalX = 0.0F;
                        normalY = axisZ;
                        normalZ = -axisY;
                    } else if (absoluteY <= absoluteZ) {
                        normalX = -axisZ;
                        normalY = 0.0F;
                        normalZ = axisX;
                    } else {
                        normalX = axisY;
                        normalY = -axisX;
                        normalZ = 0.0F;
                    }
                    normalLengthSquared = normalX * normalX + normalY * normalY + normalZ * normalZ;
                }
            }
            float inverseNormalLength = 1.0F / (float) Math.sqrt(normalLengthSquared);
            normalX *= inverseNormalLength;
            normalY *= inverseNormalLength;
            normalZ *= inverseNormalLength;
            distance = 0.0F;
        }

        // Maps the capsule-local fraction back onto the full point-to-point segment so the weights
        // fall on the real end points. A torso fraction of 0.5 becomes 0.15 + 0.77 × 0.5 = 0.535,
        // weighting the pelvis 0.465 and the chest 0.535.
        float firstSourceFraction = lerp(firstCapsule.startFraction, firstCapsule.endFraction, firstFraction);
        float secondSourceFraction = lerp(secondCapsule.startFraction, secondCapsule.endFraction, secondFraction);
        float firstStartWeight = 1.0F - firstSourceFraction;
        float firstEndWeight = firstSourceFraction;
        float secondStartWeight = 1.0F - secondSourceFraction;
        float secondEndWeight = secondSourceFraction;
        // The effective inverse mass sums each point's inverse mass times its weight squared. If
        // all four points are immovable, the pair is skipped.
        float effectiveInverseMass = firstStartPoint.inverseMass * firstStartWeight * firstStartWeight
            + firstEndPoint.inverseMass * firstEndWeight * firstEndWeight
            + secondStartPoint.inverseMass * secondStartWeight * secondStartWeight
            + secondEndPoint.inverseMass * secondEndWeight * secondEndWeight;
        if (effectiveInverseMass <= 1.0E-8F) {
            return;
        }

        // Penetration is capped at 35% of the summed radii per solve, scaled by stiffness and
        // divided by the effective inverse mass. Each point moves along the normal by that
        // correction times its inverse mass and weight, so heavier points and points far from the
        // contact move less. Penetration 0.05 with effective inverse mass 1.0 gives a correction
        // of 0.034.
        float penetration = Math.min(contactDistance - distance, minimumDistance * 0.35F);
        float correction = penetration * SELF_COLLISION_STIFFNESS / effectiveInverseMass;
        movePoint(firstStartPoint, -normalX, -normalY, -normalZ,
            correction * firstStartPoint.inverseMass * firstStartWeight);
        movePoint(firstEndPoint, -normalX, -normalY, -normalZ,
            correction * firstEndPoint.inverseMass * firstEndWeight);
        movePoint(secondStartPoint, normalX, normalY, normalZ,
            correction * secondStartPoint.inverseMass * secondStartWeight);
        movePoint(secondEndPoint, normalX, normalY, normalZ,
            correction * secondEndPoint.inverseMass * secondEndWeight);
    }

    private static float dot(float firstX, float firstY, float firstZ,
                             float secondX, float secondY, float secondZ) {
        return firstX * secondX + firstY * secondY + firstZ * secondZ;
    }

    private static float lerp(float first, float second, float amount) {
        return first + (second - first) * amount;
    }

    private static void movePoint(PointMass point, float directionX, float directionY, float directionZ,
                                  float distance) {
        point.x += directionX * distance;
        point.y += directionY * distance;
        point.z += directionZ * distance;
    }

    /**
     * Probes a short distance below each real point: 35% of its radius, clamped to 0.02..0.07, so
     * radius 0.12 gives 0.042. It returns as soon as a second supported point is found.
     */
    private boolean hasSleepingSupport(BlockCollisionCache collisions) {
        int supports = 0;
        for (int index = 0; index < points.length; index++) {
            if (isLimbMidpoint(index)) continue;
            PointMass point = points[index];
            float downwardDistance = Math.max(0.02F, Math.min(0.07F, point.radius * 0.35F));
            if (collisions.hasSupport(point, downwardDistance) && ++supports >= 2) return true;
        }
        return false;
    }

    public int sourceEntityId() {
        return sourceEntityId;
    }

    public UUID corpseId() {
        return corpseId;
    }

    public UUID sourceProfileId() {
        return sourceProfileId;
    }

    public CorpseKind kind() {
        return kind;
    }

    public CorpseRigProfile rigProfile() {
        return rigProfile;
    }

    public boolean skeletonized() {
        return skeletonized;
    }

    public void setSkeletonized(boolean skeletonized) {
        this.skeletonized = skeletonized;
    }

    public float bodyWidth() {
        return bodyWidth;
    }

    public float bodyHeight() {
        return bodyHeight;
    }

    public boolean baby() {
        return baby;
    }

    public boolean headDetached() {
        return headDetached;
    }

    /**
     * Non-finite components become 0, so render positions and camera shifts stay finite.
     */
    public void setCarryRenderOffset(double x, double y, double z) {
        this.carryRenderOffsetX = Double.isFinite(x) ? x : 0.0D;
        this.carryRenderOffsetY = Double.isFinite(y) ? y : 0.0D;
        this.carryRenderOffsetZ = Double.isFinite(z) ? z : 0.0D;
    }

    public void clearCarryRenderOffset() {
        this.carryRenderOffsetX = 0.0D;
        this.carryRenderOffsetY = 0.0D;
        this.carryRenderOffsetZ = 0.0D;
    }

    /**
     * Blends to the new depth over four ticks; snapBurialState jumps straight to it.
     */
    public void setBurialState(BlockPos burialBlock, double surfaceY, int steps) {
        applyBurialState(burialBlock, surfaceY, steps, false);
    }

    public void snapBurialState(BlockPos burialBlock, double surfaceY, int steps) {
        applyBurialState(burialBlock, surfaceY, steps, true);
    }

    /**
     * A null block or zero steps starts blending from the current depth back to 0, while the block
     * and surface stay for rendering until the depth nears zero. Otherwise the block and surface
     * are stored; a non-finite surfaceY becomes burialBlock.m_123342_() plus 1, and the target
     * becomes steps × 0.2. With snap, the blend starts at the target with its start age four ticks
     * back, so it reads as finished.
     */
    private void applyBurialState(BlockPos burialBlock, double surfaceY, int steps, boolean snap) {
        if (burialBlock == null || steps <= 0) {
            double currentDepth = currentBurialDepth(0.0F);
            burialSteps = 0;
            burialBlendFromDepth = currentDepth;
            burialTargetDepth = 0.0D;
            burialFrameDepth = currentDepth;
            burialBlendStartAge = age;
            return;
        }
        // From a depth of 0.2 at age 100, setting 3 steps targets 0.6. At age 102 with partialTick
        // 0 the depth is 0.2 + 0.4 × 2/4 = 0.4, and it reaches 0.6 at age 104.
        double currentDepth = currentBurialDepth(0.0F);
        this.burialBlock = burialBlock.m_7949_();
        this.burialSurfaceY = Double.isFinite(surfaceY) ? surfaceY : burialBlock.m_123342_() + 1.0D;
        this.burialSteps = steps;
        this.burialTargetDepth = steps * BURIAL_STEP_DEPTH;
        this.burialBlendFromDepth = snap ? burialTargetDepth : currentDepth;
        this.burialBlendStartAge = snap ? age - BURIAL_BLEND_TICKS : age;
        this.burialFrameDepth = burialBlendFromDepth;
    }

    public boolean burialActive() {
        return burialBlock != null && burialSteps > 0;
    }

    /**
     * Stays true while the depth blends back toward zero after the steps reach 0.
     */
    public boolean burialLightingActive() {
        return burialBlock != null && (burialSteps > 0 || burialFrameDepth > 0.0001D);
    }

    public BlockPos burialBlock() {
        return burialBlock;
    }

    public int burialSteps() {
        return burialSteps;
    }

    /**
     * burialFrameDepth, which bodyRenderY and the camera shifts read, is refreshed only here and
     * in applyBurialState. Once the steps are 0 and the depth has blended to about zero, the block
     * and surface height are dropped.
     */
    public void setBurialRenderPartialTick(float partialTick) {
        burialFrameDepth = currentBurialDepth(partialTick);
        if (burialSteps <= 0 && burialFrameDepth <= 0.0001D) {
            burialBlock = null;
            burialSurfaceY = 0.0D;
        }
    }

    /**
     * The blend fraction is the ticks since the blend start, plus partialTick clamped to 0..1,
     * divided by 4 and clamped; four or more ticks give the target.
     */
    private double currentBurialDepth(float partialTick) {
        double elapsed = (age - burialBlendStartAge)
            + Math.max(0.0F, Math.min(1.0F, partialTick));
        double amount = Math.max(0.0D, Math.min(1.0D, elapsed / BURIAL_BLEND_TICKS));
        return burialBlendFromDepth + (burialTargetDepth - burialBlendFromDepth) * amount;
    }

    /**
     * Null unless burial is active. The box spans x − 0.12 to x + 1.12, z likewise, and from 0.12
     * below the surface to 0.28 above it.
     */
    public AABB burialSurfaceInteractionBounds() {
        if (!burialActive()) return null;
        double x = burialBlock.m_123341_();
        double y = burialSurfaceY;
        double z = burialBlock.m_123343_();
        return new AABB(x - 0.12D, y - 0.12D, z - 0.12D, x + 1.12D, y + 0.28D, z + 1.12D);
    }

    /**
     * Shifts the camera by the opposite of the offset that bodyRenderX/Y/Z add, so drawing
     * unshifted points against this camera matches drawing shifted points against the real one. It
     * returns the given instance when there is no offset.
     */
    public Vec3 bodyRenderCamera(Vec3 camera) {
        if (!hasBodyRenderOffset()) return camera;
        return new Vec3(
            camera.f_82479_ - carryRenderOffsetX,
            camera.f_82480_ - (carryRenderOffsetY - burialFrameDepth),
            camera.f_82481_ - carryRenderOffsetZ
        );
    }

    public double bodyRenderX(double x) {
        return x + carryRenderOffsetX;
    }

    /**
     * The carry offset moves the body and the current frame's burial depth lowers it.
     */
    public double bodyRenderY(double y) {
        return y + carryRenderOffsetY - burialFrameDepth;
    }

    public double bodyRenderZ(double z) {
        return z + carryRenderOffsetZ;
    }

    public Vec3 bodyRenderPosition(double x, double y, double z) {
        return new Vec3(bodyRenderX(x), bodyRenderY(y), bodyRenderZ(z));
    }

    /**
     * Adds the body shift back and raises by headFrameDepth. For a detached head the result is the
     * original camera raised by headFrameDepth, whatever the carry or body burial. An attached
     * head keeps the body camera.
     */
    public Vec3 headRenderCamera(Vec3 bodyCamera) {
        if (!headDetached || (!hasBodyRenderOffset() && headFrameDepth == 0.0D)) return bodyCamera;
        return new Vec3(
            bodyCamera.f_82479_ + carryRenderOffsetX,
            bodyCamera.f_82480_ + carryRenderOffsetY - burialFrameDepth + headFrameDepth,
            bodyCamera.f_82481_ + carryRenderOffsetZ
        );
    }

    /**
     * A detached head ignores carrying and body burial and sinks only by its own depth; an
     * attached head moves with the body.
     */
    public Vec3 headRenderPosition(double x, double y, double z) {
        return headDetached ? new Vec3(x, y - headFrameDepth, z) : bodyRenderPosition(x, y, z);
    }

    public double headRenderX(double x) {
        return headDetached ? x : bodyRenderX(x);
    }

    public double headRenderY(double y) {
        return headDetached ? y - headFrameDepth : bodyRenderY(y);
    }

    public double headRenderZ(double z) {
        return headDetached ? z : bodyRenderZ(z);
    }

    /**
     * Tests the net vertical shift, so a carry Y offset exactly equal to the burial depth counts
     * as no offset.
     */
    private boolean hasBodyRenderOffset() {
        return carryRenderOffsetX != 0.0D
            || carryRenderOffsetY - burialFrameDepth != 0.0D
            || carryRenderOffsetZ != 0.0D;
    }

    public boolean headCollected() {
        return headCollected;
    }

    /**
     * ORing makes collection permanent; passing false never brings the head back.
     */
    public void setHeadCollected(boolean headCollected) {
        this.headCollected |= headCollected;
    }

    public boolean headVisible() {
        return !headCollected;
    }

    /**
     * A collected head is never drawn, and a detached head also needs its own render flag.
     */
    public boolean headRenderVisible() {
        return headVisible() && (!headDetached || detachedHeadRenderVisible);
    }

    public void setDetachedHeadRenderVisible(boolean visible) {
        this.detachedHeadRenderVisible = visible;
    }

    public void clearDetachedHeadRenderVisibility() {
        this.detachedHeadRenderVisible = true;
    }

    public boolean bodyRenderVisible() {
        return bodyRenderVisible;
    }

    public void setBodyRenderVisible(boolean visible) {
        this.bodyRenderVisible = visible;
    }

    public void clearBodyRenderVisibility() {
        this.bodyRenderVisible = true;
    }

    /**
     * Caches the result per pose revision and exact partialTick bits, so repeated calls in one
     * frame compute once. It returns the same Quaternionf instance every time, so a caller that
     * modifies it changes the cached value until the next recompute.
     */
    public Quaternionf headRotation(float partialTick) {
        int partialBits = Float.floatToIntBits(partialTick);
        if (cachedHeadRotationRevision == renderPoseRevision
            && cachedHeadRotationPartialBits == partialBits) {
            return cachedHeadRotation;
        }
        cachedHeadRotation.set(computeHeadRotation(partialTick));
        cachedHeadRotationRevision = renderPoseRevision;
        cachedHeadRotationPartialBits = partialBits;
        return cachedHeadRotation;
    }

    /**
     * Chooses the head's axes by case. A detached head uses its two anchors, with front as right
     * crossed with down. A quadruped with a capturedPolarBearVisual uses the shoulder span and the
     * neck-to-head forward. An upright attached head tries attachedUprightHeadRotation, and every
     * other case, including a null from that method, uses head-to-neck, shoulders and chest front
     * directly.
     */
    private Quaternionf computeHeadRotation(float partialTick) {
        PointMass head = points[HEAD];
        if (headDetached) {
            Vector3f down = direction(head, points[HEAD_DOWN_ANCHOR], partialTick);
            Vector3f right = direction(head, points[HEAD_RIGHT_ANCHOR], partialTick);
            Vector3f front = new Vector3f(right).cross(down);
            return orientHead(down, right, front);
        }
        if (rigProfile == CorpseRigProfile.QUADRUPED && appearance.capturedPolarBearVisual() != null) {
            Vector3f lateral = direction(points[RIGHT_SHOULDER], points[LEFT_SHOULDER], partialTick);
            Vector3f forward = direction(points[NECK], head, partialTick);
            if (lateral.lengthSquared() < 1.0E-8F || forward.lengthSquared() < 1.0E-8F) return new Quaternionf();
            lateral.normalize();
            // Removes the lateral part of forward so the two axes are perpendicular before down is
            // built from their cross product; degenerate inputs give the identity.
            forward.fma(-forward.dot(lateral), lateral);
            if (forward.lengthSquared() < 1.0E-8F) return new Quaternionf();
            forward.normalize();
            Vector3f down = new Vector3f(lateral).cross(forward).normalize();
            return orientHead(down, lateral, forward);
        }
        if (rigProfile == CorpseRigProfile.UPRIGHT) {
            Quaternionf stabilized = attachedUprightHeadRotation(partialTick);
            if (stabilized != null) return stabilized;
        }
        return orientHead(
            direction(head, points[NECK], partialTick),
            direction(points[RIGHT_SHOULDER], points[LEFT_SHOULDER], partialTick),
            direction(points[CHEST], points[CHEST_FRONT], partialTick)
        );
    }

    /**
     * Aligns an upright attached head with the torso spine and shoulders,
     * keeping the neck direction within a 30 degree cone around the spine.
     */
    private Quaternionf attachedUprightHeadRotation(float partialTick) {
        // Right comes from the shoulders and front from the chest to CHEST_FRONT, made
        // perpendicular to right. A null return tells the caller to use its plain fallback.
        Vector3f right = direction(points[RIGHT_SHOULDER], points[LEFT_SHOULDER], partialTick);
        Vector3f front = direction(points[CHEST], points[CHEST_FRONT], partialTick);
        if (right.lengthSquared() < 1.0E-8F || front.lengthSquared() < 1.0E-8F) {
            return null;
        }
        right.normalize();
        front.fma(-front.dot(right), right);
        if (front.lengthSquared() < 1.0E-8F) {
            return null;
        }
        front.normalize();

        // The spine from neck to chest is the ideal down. When head and neck coincide there is no
        // actual down, so the ideal is used outright.
        Vector3f idealDown = direction(points[NECK], points[CHEST], partialTick);
        if (idealDown.lengthSquared() < 1.0E-8F) {
            return null;
        }
        idealDown.normalize();
        Vector3f actualDown = direction(points[HEAD], points[NECK], partialTick);
        if (actualDown.lengthSquared() < 1.0E-8F) {
            return orientHead(idealDown, right, front);
        }
        actualDown.normalize();
        Vector3f limitedDown = limitDirectionCone(
            idealDown, actualDown, right, (float) Math.toRadians(30.0D));
        return orientHead(limitedDown, right, front);
    }

    /**
     * Returns actual when it lies within maximumAngle of ideal; otherwise returns ideal turned
     * toward actual by exactly maximumAngle. For ideal (0, -1, 0), actual (1, 0, 0) and 30
     * degrees, the axis is (0, 0, 1), the tangent (1, 0, 0) and the result (0.5, -0.866, 0).
     * Opposite vectors have no usable cross product, so the fallback axis, made perpendicular to
     * ideal, takes its place.
     */
    private static Vector3f limitDirectionCone(
        Vector3f ideal, Vector3f actual, Vector3f fallbackAxis, float maximumAngle
    ) {
        float cosine = Math.max(-1.0F, Math.min(1.0F, ideal.dot(actual)));
        float angle = (float) Math.acos(cosine);
        if (!Float.isFinite(angle) || angle <= maximumAngle) return new Vector3f(actual);
        Vector3f axis = new Vector3f(ideal).cross(actual);
        if (cosine < -0.9995F || axis.lengthSquared() < 1.0E-8F) {
            axis.set(fallbackAxis);
            axis.fma(-axis.dot(ideal), ideal);
        }
        if (axis.lengthSquared() < 1.0E-8F) return new Vector3f(ideal);
        axis.normalize();
        float sine = (float) Math.sin(maximumAngle);
        float limitedCosine = (float) Math.cos(maximumAngle);
        Vector3f tangent = new Vector3f(axis).cross(ideal);
        return new Vector3f(ideal).mul(limitedCosine).fma(sine, tangent).normalize();
    }

    /**
     * Uses interpolated render positions, so orientations follow what is drawn at this
     * partialTick, not the latest simulated pose.
     */
    private static Vector3f direction(PointMass first, PointMass second, float partialTick) {
        return new Vector3f(
            second.renderX(partialTick) - first.renderX(partialTick),
            second.renderY(partialTick) - first.renderY(partialTick),
            second.renderZ(partialTick) - first.renderZ(partialTick)
        );
    }

    /**
     * Builds a rotation that first carries the model's +Y onto down and then twists about that
     * axis. A zero-length down gives the identity. If the requested right lies along down, right
     * is derived from the projected front, or else from world up or X.
     */
    private static Quaternionf orientHead(Vector3f downDirection, Vector3f rightDirection, Vector3f frontDirection) {
        if (downDirection.lengthSquared() < 1.0E-8F) return new Quaternionf();
        Vector3f down = new Vector3f(downDirection).normalize();
        Quaternionf rotation = new Quaternionf().rotationTo(new Vector3f(0.0F, 1.0F, 0.0F), down);

        // Twist around the down axis so the head's right axis follows the requested right direction.
        Vector3f baseRight = new Vector3f(1.0F, 0.0F, 0.0F).rotate(rotation);
        Vector3f desiredRight = new Vector3f(rightDirection);
        desiredRight.fma(-desiredRight.dot(down), down);
        if (desiredRight.lengthSquared() < 1.0E-6F) {
            Vector3f projectedFront = new Vector3f(frontDirection);
            projectedFront.fma(-projectedFront.dot(down), down);
            if (projectedFront.lengthSquared() >= 1.0E-6F) {
                desiredRight = new Vector3f(down).cross(projectedFront.normalize());
            } else {
                desiredRight = Math.abs(down.y) < 0.9F
                    ? new Vector3f(down).cross(0.0F, 1.0F, 0.0F)
                    : new Vector3f(1.0F, 0.0F, 0.0F);
            }
        }
        desiredRight.normalize();
        // Signed twist angle: cosine from the dot product and sine from the cross product measured
        // along down. rotateY applies it in the rotated frame, where local Y is down.
        float cosine = Math.max(-1.0F, Math.min(1.0F, baseRight.dot(desiredRight)));
        float sine = down.dot(new Vector3f(baseRight).cross(desiredRight));
        return rotation.rotateY((float) Math.atan2(sine, cosine));
    }

    public ResourceLocation entityType() {
        return entityType;
    }

    public ResourceLocation texture() {
        return appearance.texture();
    }

    public CorpseAppearance appearance() {
        return appearance;
    }

    /**
     * Drops the live entity used as the visual source once it stops matching. Nothing happens
     * without a level or a source, and the first two calls that find a source only count down.
     * After that the source is released when source.m_213877_() is true, source.m_9236_() is not
     * the active level, or the level's m_6815_ lookup does not return that very object with this
     * corpse's sourceEntityId and sourceProfileId.
     */
    public void releaseStaleVisualSource(ClientLevel activeLevel) {
        if (activeLevel == null) {
            return;
        }
        LivingEntity source = appearance.visualSource();
        if (source == null) {
            return;
        }
        if (visualSourceCaptureTicks > 0) {
            visualSourceCaptureTicks--;
            return;
        }
        Entity tracked = activeLevel.m_6815_(source.m_19879_());
        boolean exactTrackedSource = tracked == source
            && tracked.m_19879_() == sourceEntityId
            && sourceProfileId.equals(tracked.m_20148_());
        if (source.m_213877_() || source.m_9236_() != activeLevel || !exactTrackedSource) {
            appearance = appearance.withoutVisualSource();
        }
    }

    public boolean emergencyVisualFallback() {
        return emergencyVisualFallback;
    }

    /**
     * Works once: the first call strips captured visuals and bumps the pose revision, so
     * revision-keyed caches such as the head rotation refresh, and returns true; later calls
     * return false.
     */
    public boolean useEmergencyVisualFallback() {
        if (emergencyVisualFallback) return false;
        emergencyVisualFallback = true;
        appearance = appearance.withoutCapturedVisuals();
        renderPoseRevision++;
        return true;
    }

    /**
     * The old armor stacks are read before the appearance is replaced so each slot can be
     * compared. Only slots whose stacks fail ItemStack.m_41728_ call
     * HumanoidArmorRenderer.invalidate. Hand items are stored but invalidate nothing.
     */
    public void updateEquipment(
        ItemStack head,
        ItemStack chest,
        ItemStack legs,
        ItemStack feet,
        ItemStack mainHand,
        ItemStack offhand
    ) {
        ItemStack oldHead = appearance.headItem();
        ItemStack oldChest = appearance.chestItem();
        ItemStack oldLegs = appearance.legsItem();
        ItemStack oldFeet = appearance.feetItem();
        appearance = appearance.withEquipment(head, chest, legs, feet, mainHand, offhand);
        if (!ItemStack.m_41728_(oldHead, head)) HumanoidArmorRenderer.invalidate(this, EquipmentSlot.HEAD);
        if (!ItemStack.m_41728_(oldChest, chest)) HumanoidArmorRenderer.invalidate(this, EquipmentSlot.CHEST);
        if (!ItemStack.m_41728_(oldLegs, legs)) HumanoidArmorRenderer.invalidate(this, EquipmentSlot.LEGS);
        if (!ItemStack.m_41728_(oldFeet, feet)) HumanoidArmorRenderer.invalidate(this, EquipmentSlot.FEET);
    }

    /**
     * A box around the render positions of every point except a detached head and its anchors,
     * lowered by the blended burial depth and padded. It calls currentBurialDepth directly, so it
     * does not depend on setBurialRenderPartialTick having run this frame, and it leaves out the
     * carry offset. Padding is 0.3 × width within 0.35..1.25: width 0.6 gives 0.35 and width 2
     * gives 0.6.
     */
    public AABB interactionBounds(float partialTick) {
        double burialDepth = currentBurialDepth(partialTick);
        PointMass first = points[PELVIS];
        double minimumX = first.renderX(partialTick);
        double minimumY = first.renderY(partialTick) - burialDepth;
        double minimumZ = first.renderZ(partialTick);
        double maximumX = minimumX;
        double maximumY = minimumY;
        double maximumZ = minimumZ;
        for (int index = 1; index < points.length; index++) {
            if (headDetached && (index == HEAD || index == HEAD_DOWN_ANCHOR
                || index == HEAD_RIGHT_ANCHOR)) continue;
            PointMass point = points[index];
            double x = point.renderX(partialTick);
            double y = point.renderY(partialTick) - burialDepth;
            double z = point.renderZ(partialTick);
            minimumX = Math.min(minimumX, x);
            minimumY = Math.min(minimumY, y);
            minimumZ = Math.min(minimumZ, z);
            maximumX = Math.max(maximumX, x);
            maximumY = Math.max(maximumY, y);
            maximumZ = Math.max(maximumZ, z);
        }
        double padding = Math.max(0.35D, Math.min(1.25D, bodyWidth * 0.30D));
        return new AABB(
            minimumX - padding,
            minimumY - padding,
            minimumZ - padding,
            maximumX + padding,
            maximumY + padding,
            maximumZ + padding
        );
    }

    /**
     * Covers only the first 17 points, so head anchors never count. It skips the head when
     * detached or collected and applies the full body render offset. Padding is the largest of
     * 0.5, 0.75 × width and 0.15 × height, so 0.6 by 1.8 gives 0.5. The result is null when the
     * minimum X is not finite, as with NaN render positions.
     */
    public AABB bodyRenderBounds(float partialTick) {
        double minimumX = Double.POSITIVE_INFINITY;
        double minimumY = Double.POSITIVE_INFINITY;
        double minimumZ = Double.POSITIVE_INFINITY;
        double maximumX = Double.NEGATIVE_INFINITY;
        double maximumY = Double.NEGATIVE_INFINITY;
        double maximumZ = Double.NEGATIVE_INFINITY;
        int visiblePointCount = Math.min(points.length, CHEST_FRONT + 1);
        for (int index = 0; index < visiblePointCount; index++) {
            if (index == HEAD && (headDetached || headCollected)) continue;
            PointMass point = points[index];
            double x = bodyRenderX(point.renderX(partialTick));
            double y = bodyRenderY(point.renderY(partialTick));
            double z = bodyRenderZ(point.renderZ(partialTick));
            minimumX = Math.min(minimumX, x);
            minimumY = Math.min(minimumY, y);
            minimumZ = Math.min(minimumZ, z);
            maximumX = Math.max(maximumX, x);
            maximumY = Math.max(maximumY, y);
            maximumZ = Math.max(maximumZ, z);
        }
        if (!Double.isFinite(minimumX)) return null;
        double padding = Math.max(0.5D, Math.max(bodyWidth * 0.75D, bodyHeight * 0.15D));
        return new AABB(
            minimumX - padding,
            minimumY - padding,
            minimumZ - padding,
            maximumX + padding,
            maximumY + padding,
            maximumZ + padding
        );
    }

    /**
     * A cube around the head's render position, lowered by its burial depth. Half the size is the
     * larger of the head radius and a quarter of the head scale, plus 0.12, clamped to 0.25..1.75;
     * radius 0.24 and scale 1 give 0.37.
     */
    public AABB detachedHeadRenderBounds(float partialTick) {
        if (!headDetached || !headVisible()) return null;
        PointMass head = points[HEAD];
        double x = head.renderX(partialTick);
        double y = head.renderY(partialTick) - headFrameDepth;
        double z = head.renderZ(partialTick);
        double halfExtent = Math.max(0.25D,
            Math.min(1.75D, Math.max(head.radius, 0.25D * visualHeadScale) + 0.12D));
        return new AABB(x - halfExtent, y - halfExtent, z - halfExtent,
            x + halfExtent, y + halfExtent, z + halfExtent);
    }

    /**
     * Uses the same centre with a tighter 0.04 margin and limits of 0.20..1.50, so radius 0.24 and
     * scale 1 give 0.29.
     */
    public AABB detachedHeadInteractionBounds(float partialTick) {
        if (!headDetached || headCollected) return null;
        PointMass head = points[HEAD];
        double x = head.renderX(partialTick);
        double y = head.renderY(partialTick) - headFrameDepth;
        double z = head.renderZ(partialTick);
        double halfExtent = Math.max(0.20D,
            Math.min(1.50D, Math.max(head.radius, 0.25D * visualHeadScale) + 0.04D));
        return new AABB(x - halfExtent, y - halfExtent, z - halfExtent,
            x + halfExtent, y + halfExtent, z + halfExtent);
    }

    /**
     * Native-proportion visuals render at 1. Otherwise the scale is the packet width over an adult
     * width, times the visual's intrinsic scale. Without a captured visual the adult width is 0.6
     * and the factor 1, so a packet width of 0.3 renders at 0.5; with one, the adult width comes
     * from the registry entry for the packet's entity type, defaulting to 0.6.
     */
    private static float bodyRenderScale(SpawnCorpsePacket packet, CorpseAppearance appearance) {
        if (appearance.capturedVisual() != null && appearance.capturedVisual().nativeProportions()) {
            return 1.0F;
        }
        float adultWidth = appearance.capturedVisual() == null ? 0.6F : BuiltInRegistries.f_256780_
            .m_6612_(packet.entityType()).map(type -> type.m_20680_().f_20377_).orElse(0.6F);
        adultWidth = CorpseSizeLimits.width(adultWidth);
        return CorpseSizeLimits.width(packet.width()) / adultWidth
            * (appearance.capturedVisual() == null ? 1.0F
            : appearance.capturedVisual().intrinsicScale());
    }

    /**
     * Recomputes the body scale from the packet and appearance itself before applying the head
     * rule.
     */
    public static float headRenderScale(SpawnCorpsePacket packet, CorpseAppearance appearance) {
        return headRenderScale(packet, appearance, bodyRenderScale(packet, appearance));
    }

    /**
     * Upright babies get heads at 1.5 times the body scale, so 0.5 becomes 0.75; native
     * proportions stay at 1.
     */
    private static float headRenderScale(SpawnCorpsePacket packet, CorpseAppearance appearance, float bodyScale) {
        if (appearance.capturedVisual() != null && appearance.capturedVisual().nativeProportions()) {
            return 1.0F;
        }
        return packet.rigProfile() == CorpseRigProfile.UPRIGHT && packet.baby()
            ? bodyScale * 1.5F : bodyScale;
    }

    public float bodyScale() {
        return visualWidthScale;
    }

    public float headScale() {
        return visualHeadScale;
    }

    /**
     * Returns the live PointMass, so changes made by the caller reach the simulation.
     */
    public PointMass point(int index) {
        return points[index];
    }

    /**
     * The chest point is used as the corpse's centre.
     */
    public PointMass center() {
        return points[CHEST];
    }

    public int age() {
        return age;
    }

    /**
     * Moves the clock one tick. While render interpolation remains, every point steps its render
     * state and the revision changes so keyed caches refresh. While asleep, it counts toward the
     * next support check and stops at 20.
     */
    public void advanceAge() {
        age++;
        if (renderInterpolationTicksRemaining > 0) {
            for (PointMass point : points) point.advanceRenderTick();
            renderInterpolationTicksRemaining--;
            renderPoseRevision++;
        }
        if (sleeping && sleepSupportCheckTicks < SLEEP_SUPPORT_CHECK_INTERVAL) {
            sleepSupportCheckTicks++;
        }
    }

    /**
     * Tests the simulated pelvis height, not its render position or burial offset.
     */
    public boolean isBelow(float minimumY) {
        return points[PELVIS].y < minimumY;
    }

    /**
     * Probes and capsules store point indices, which are looked up in points at solve time.
     */
    private record CollisionProbe(int first, int second, float fraction, float radius) {}

    private record SelfCapsule(
        int first,
        int second,
        float startFraction,
        float endFraction,
        float radius
    ) {}

    /**
     * One layout entry: offsets in the body frame, radius as a fraction of width, and inverse
     * mass.
     */
    private record RigNode(
        float localRight,
        float localY,
        float localForward,
        float radiusScale,
        float inverseMass
    ) {}

    /**
     * Deterministic launch impulse and spin for a detached head, seeded from
     * the corpse id.
     */
    private static final class DetachedHeadMotion {
        /**
         * NONE has zero impulse and zero spin with unit axes, so its atOffset returns a zero
         * vector.
         */
        private static final DetachedHeadMotion NONE =
            new DetachedHeadMotion(0.0F, 0.0F, 0.0F,
                1.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F);

        private final float impulseX;
        private final float impulseY;
        private final float impulseZ;
        /**
         * The body axes are stored so atOffset can turn local spin velocities into world X and Z.
         */
        private final float rightX;
        private final float rightZ;
        private final float forwardX;
        private final float forwardZ;
        private final float angularRight;
        private final float angularUp;
        private final float angularForward;

        private DetachedHeadMotion(
            float impulseX,
            float impulseY,
            float impulseZ,
            float rightX,
            float rightZ,
            float forwardX,
            float forwardZ,
            float angularRight,
            float angularUp,
            float angularForward
        ) {
            this.impulseX = impulseX;
            this.impulseY = impulseY;
            this.impulseZ = impulseZ;
            this.rightX = rightX;
            this.rightZ = rightZ;
            this.forwardX = forwardX;
            this.forwardZ = forwardZ;
            this.angularRight = angularRight;
            this.angularUp = angularUp;
            this.angularForward = angularForward;
        }

        private static DetachedHeadMotion create(
            UUID corpseId,
            float rightX,
            float rightZ,
            float forwardX,
            float forwardZ,
            float width,
            float height
        ) {
            // XORing both halves of the id with fixed constants seeds a sequence separate from the
            // one InitialMotion draws from the unsalted id, so the head's launch does not reuse
            // the body's numbers.
            UUID saltedId = new UUID(
                corpseId.getMostSignificantBits() ^ 0xC6BC279692B5CC83L,
                corpseId.getLeastSignificantBits() ^ 0xD1B54A32D192ED03L);
            DeterministicSequence sequence = new DeterministicSequence(saltedId);
            // A random horizontal heading plus an upward share of 0.24..0.78 is normalized and
            // then scaled to a speed of 1.65..3.25. Heading 0 with up 0.24 gives the direction
            // (0.972, 0.233, 0) before scaling.
            float horizontalAngle = sequence.nextUnit() * (float) (Math.PI * 2.0D);
            float localRight = (float) Math.cos(horizontalAngle);
            float localForward = (float) Math.sin(horizontalAngle);
            float localUp = lerp(0.24F, 0.78F, sequence.nextUnit());
            float inverseLength = 1.0F / length(localRight, localUp, localForward);
            float magnitude = lerp(1.65F, 3.25F, sequence.nextUnit());
            localRight *= inverseLength * magnitude;
            localUp *= inverseLength * magnitude;
            localForward *= inverseLength * magnitude;

            // Larger bodies spin slower. Sizes up to 0.6 by 1.8 keep a factor of 1, while a height
            // of 3.6 halves the spin.
            float inverseSize = 1.0F / Math.max(1.0F, Math.max(width / 0.6F, height / 1.8F));
            // Draw order matters: each call takes the next value, and Java evaluates the
            // constructor arguments left to right, so reordering them changes every head's motion.
            float handedness = sequence.nextSigned() < 0.0F ? -1.0F : 1.0F;
            return new DetachedHeadMotion(
                rightX * localRight + forwardX * localForward,
                localUp,
                rightZ * localRight + forwardZ * localForward,
                rightX, rightZ, forwardX, forwardZ,
                sequence.nextSigned() * 6.5F * inverseSize,
                sequence.nextSigned() * 8.0F * inverseSize,
                handedness * lerp(5.0F, 10.0F, sequence.nextUnit()) * inverseSize);
        }

        /**
         * Velocity of a point at this local offset from the head: the impulse plus angular
         * velocity crossed with the offset. It is computed in right, up and forward, then turned
         * into world X and Z with the stored axes.
         */
        private MotionVector atOffset(float offsetRight, float offsetUp, float offsetForward) {
            float spinRight = angularUp * offsetForward - angularForward * offsetUp;
            float spinUp = angularForward * offsetRight - angularRight * offsetForward;
            float spinForward = angularRight * offsetUp - angularUp * offsetRight;
            return new MotionVector(
                impulseX + rightX * spinRight + forwardX * spinForward,
                impulseY + spinUp,
                impulseZ + rightZ * spinRight + forwardZ * spinForward);
        }
    }
    /**
     * Per-corpse launch variation derived from the corpse id. create reshapes the incoming
     * velocity once, and atPoint then adds a rigid spin about a centre at 0.58 of the height plus
     * a kick that fades with distance from a random focus point.
     */
    private static final class InitialMotion {
        /**
         * Upper bound on the varied launch speed, in blocks per second.
         */
        private static final float MAX_SHARED_SPEED = 10.25F;

        private final float velocityX;
        private final float velocityY;
        private final float velocityZ;
        private final float rightX;
        private final float rightZ;
        private final float forwardX;
        private final float forwardZ;
        private final float centerY;
        private final float inverseSizeScale;
        private final float rightExtent;
        private final float forwardExtent;
        private final float focusRight;
        private final float focusY;
        private final float focusForward;
        private final float kickRight;
        private final float kickUp;
        private final float kickForward;
        private final float kickMagnitude;
        private final float angularRight;
        private final float angularUp;
        private final float angularForward;
        private final float lateralAsymmetry;

        private InitialMotion(
            float velocityX,
            float velocityY,
            float velocityZ,
            float rightX,
            float rightZ,
            float forwardX,
            float forwardZ,
            float centerY,
            float inverseSizeScale,
            float rightExtent,
            float forwardExtent,
            float focusRight,
            float focusY,
            float focusForward,
            float kickRight,
            float kickUp,
            float kickForward,
            float kickMagnitude,
            float angularRight,
            float angularUp,
            float angularForward,
            float lateralAsymmetry
        ) {
            this.velocityX = velocityX;
            this.velocityY = velocityY;
            this.velocityZ = velocityZ;
            this.rightX = rightX;
            this.rightZ = rightZ;
            this.forwardX = forwardX;
            this.forwardZ = forwardZ;
            this.centerY = centerY;
            this.inverseSizeScale = inverseSizeScale;
            this.rightExtent = rightExtent;
            this.forwardExtent = forwardExtent;
            this.focusRight = focusRight;
            this.focusY = focusY;
            this.focusForward = focusForward;
            this.kickRight = kickRight;
            this.kickUp = kickUp;
            this.kickForward = kickForward;
            this.kickMagnitude = kickMagnitude;
            this.angularRight = angularRight;
            this.angularUp = angularUp;
            this.angularForward = angularForward;
            this.lateralAsymmetry = lateralAsymmetry;
        }

        private static InitialMotion create(
            UUID corpseId,
            float sourceVelocityX,
            float sourceVelocityY,
            float sourceVelocityZ,
            float rightX,
            float rightZ,
            float forwardX,
            float forwardZ,
            float width,
            float height,
            CorpseRigProfile profile
        ) {
            // Every value below comes from one sequence in a fixed order, so moving or adding a
            // draw changes the motion of every corpse.
            DeterministicSequence sequence = new DeterministicSequence(corpseId);
            CorpseSideFall.Plan sideFall = CorpseSideFall.plan(corpseId);
            // Force scale in 0.82..1.20, yaw jitter within ±16 degrees and pitch jitter within ±8
            // degrees.
            float forceScale = lerp(0.82F, 1.20F, sequence.nextUnit());
            float yawJitter = (float) Math.toRadians(sequence.nextSigned() * 16.0F);
            float pitchJitter = (float) Math.toRadians(sequence.nextSigned() * 8.0F);

            float sourceSpeed = length(sourceVelocityX, sourceVelocityY, sourceVelocityZ);
            float velocityX = sourceVelocityX;
            float velocityY = sourceVelocityY;
            float velocityZ = sourceVelocityZ;
            // Only a moving source is varied. The horizontal part is turned by the yaw jitter, the
            // pitch is jittered and clamped to ±85 degrees, and the speed is scaled then capped; a
            // source speed of 10 with scale 1.1 gives 11, capped to 10.25.
            if (sourceSpeed > 0.0001F) {
                float cosine = (float) Math.cos(yawJitter);
                float sine = (float) Math.sin(yawJitter);
                float yawedX = sourceVelocityX * cosine - sourceVelocityZ * sine;
                float yawedZ = sourceVelocityX * sine + sourceVelocityZ * cosine;
                float horizontalSpeed = (float) Math.sqrt(yawedX * yawedX + yawedZ * yawedZ);
                float horizontalDirectionX;
                float horizontalDirectionZ;
                if (horizontalSpeed > 0.0001F) {
                    horizontalDirectionX = yawedX / horizontalSpeed;
                    horizontalDirectionZ = yawedZ / horizontalSpeed;
                } else {
                    // A straight-up or straight-down launch has no horizontal heading, so the
                    // jittered body forward is used instead.
                    horizontalDirectionX = forwardX * cosine - forwardZ * sine;
                    horizontalDirectionZ = forwardX * sine + forwardZ * cosine;
                }
                float pitch = (float) Math.atan2(sourceVelocityY, horizontalSpeed);
                pitch = clamp(pitch + pitchJitter,
                    (float) Math.toRadians(-85.0D), (float) Math.toRadians(85.0D));
                float variedSpeed = Math.min(sourceSpeed * forceScale, MAX_SHARED_SPEED);
                float variedHorizontal = (float) Math.cos(pitch) * variedSpeed;
                velocityX = horizontalDirectionX * variedHorizontal;
                velocityY = (float) Math.sin(pitch) * variedSpeed;
                velocityZ = horizontalDirectionZ * variedHorizontal;
            }

            // The varied velocity is re-expressed as a unit direction along the body's right, up
            // and forward axes.
            float variedSpeed = length(velocityX, velocityY, velocityZ);
            float directionRight;
            float directionUp;
            float directionForward;
            if (variedSpeed > 0.0001F) {
                directionRight = (velocityX * rightX + velocityZ * rightZ) / variedSpeed;
                directionUp = velocityY / variedSpeed;
                directionForward = (velocityX * forwardX + velocityZ * forwardZ) / variedSpeed;
            } else {
                // Without launch velocity, kick toward the planned fall side.
                directionRight = sideFall.side();
                // A small upward share of 0.16 tilts the fallback kick above the horizontal.
                directionUp = 0.16F;
                directionForward = 0.0F;
            }

            // The kick direction is the launch direction plus up to ±0.28 of sideways and forward
            // noise, ±0.16 of vertical noise and a 0.08 upward bias, then normalized; the 0.0001
            // floor keeps the division finite.
            float kickRight = directionRight + sequence.nextSigned() * 0.28F;
            float kickUp = directionUp + sequence.nextSigned() * 0.16F + 0.08F;
            float kickForward = directionForward + sequence.nextSigned() * 0.28F;
            float inverseKickLength = 1.0F / Math.max(
                0.0001F, length(kickRight, kickUp, kickForward));
            kickRight *= inverseKickLength;
            kickUp *= inverseKickLength;
            kickForward *= inverseKickLength;

            // Spin shrinks for bodies larger than 0.6 by 1.8. The two extents, with floors of 0.10
            // and 0.18, normalize positions in atPoint. The forward spin component comes from the
            // side-fall plan and points opposite its side.
            float sizeScale = Math.max(1.0F, Math.max(width / 0.6F, height / 1.8F));
            return new InitialMotion(
                velocityX, velocityY, velocityZ,
                rightX, rightZ, forwardX, forwardZ,
                height * 0.58F,
                1.0F / sizeScale,
                Math.max(0.10F, width * 0.62F),
                Math.max(0.18F, Math.max(width, height * 0.48F)),
                sequence.nextSigned() * 0.78F,
                lerp(0.22F, 0.92F, sequence.nextUnit()),
                sequence.nextSigned() * 0.36F,
                kickRight, kickUp, kickForward,
                lerp(0.22F, 0.68F, sequence.nextUnit()),
                sequence.nextSigned() * 0.18F,
                sequence.nextSigned() * 0.12F,
                -sideFall.side() * (float) CorpseSideFall.angularSpeed(sideFall, profile),
                lerp(0.10F, 0.28F, sequence.nextUnit()));
        }

        /**
         * The spin part is angular velocity crossed with the offset from (0, centerY, 0), scaled
         * by inverseSizeScale. For the kick, positions are normalized, the distance d to the focus
         * is weighted per axis, and the weight is (1 − 0.66 d) clamped to 0..1 and squared: d = 0
         * gives 1, d = 1 about 0.116, and d from 1.52 on gives 0.
         */
        private MotionVector atPoint(
            float localRight,
            float localY,
            float localForward,
            float pointVelocityX,
            float pointVelocityY,
            float pointVelocityZ
        ) {
            float radiusRight = localRight;
            float radiusUp = localY - centerY;
            float radiusForward = localForward;
            float spinRight = (angularUp * radiusForward - angularForward * radiusUp) * inverseSizeScale;
            float spinUp = (angularForward * radiusRight - angularRight * radiusForward) * inverseSizeScale;
            float spinForward = (angularRight * radiusUp - angularUp * radiusRight) * inverseSizeScale;

            float normalizedRight = localRight / rightExtent;
            // Dividing centerY by 0.58 recovers the height, so normalizedY is the fraction of the
            // body height, with 0.25 as a floor for tiny bodies.
            float normalizedY = localY / Math.max(0.25F, centerY / 0.58F);
            float normalizedForward = localForward / forwardExtent;
            float focusDistance = length(
                (normalizedRight - focusRight) * 0.78F,
                (normalizedY - focusY) * 0.90F,
                (normalizedForward - focusForward) * 0.72F);
            float focusWeight = clamp(1.0F - focusDistance * 0.66F, 0.0F, 1.0F);
            focusWeight *= focusWeight;

            float localKick = kickMagnitude * focusWeight;
            spinRight += kickRight * localKick;
            spinUp += kickUp * localKick;
            spinForward += kickForward * localKick;

            return new MotionVector(
                pointVelocityX + rightX * spinRight + forwardX * spinForward,
                pointVelocityY + spinUp,
                pointVelocityZ + rightZ * spinRight + forwardZ * spinForward);
        }
    }

    /**
     * Reproducible pseudo-random numbers seeded from a UUID, so every client that sees the same
     * corpse id computes the same launch.
     */
    private static final class DeterministicSequence {
        private long state;

        private DeterministicSequence(UUID corpseId) {
            state = mix64(corpseId.getMostSignificantBits()
                ^ Long.rotateLeft(corpseId.getLeastSignificantBits(), 29)
                ^ 0x6A09E667F3BCC909L);
        }

        /**
         * Keeps the top 24 bits of the next value and scales them by 2^-24, giving a float in [0,
         * 1).
         */
        private float nextUnit() {
            return (nextLong() >>> 40) * 0x1.0p-24F;
        }

        /**
         * Maps [0, 1) onto [-1, 1).
         */
        private float nextSigned() {
            return nextUnit() * 2.0F - 1.0F;
        }

        /**
         * Advances the state by a fixed constant and returns the state passed through mix64; the
         * stored state itself is not mixed.
         */
        private long nextLong() {
            state += 0x9E3779B97F4A7C15L;
            return mix64(state);
        }

        /**
         * Scrambles the bits with alternating right-shift XORs and multiplications by fixed
         * constants.
         */
        private static long mix64(long value) {
            value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
            value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
            return value ^ (value >>> 31);
        }
    }

    private record MotionVector(float x, float y, float z) {}

    /**
     * Euclidean length computed in float.
     */
    private static float length(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

}
