/*
 * Draws every client-side simulated corpse each frame by placing humanoid model parts, captured
 * meshes or fallback boxes along bones formed by pairs of the corpse's point masses. renderAll
 * filters corpses by distance and frustum. It renders each survivor inside an isolation frame that
 * snapshots the caller's pose and caches bone transforms for that corpse and partial tick.
 * renderCorpse then picks the skeleton, rigid-box, captured-visual or vanilla-model path and
 * layers blood, overlays, armour and items on top. Each bone placement goes through boneTransform,
 * which derives a centre, length and rotation from two points plus a torso basis. Models, part
 * measurements and related caches are built lazily and discarded by onResourceReload.
 */
package dev.lanvabex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.lanvabex.CorpseBloodSnapshot;
import dev.lanvabex.CorpseCarryPose;
import dev.lanvabex.CorpseKind;
import dev.lanvabex.CorpseRigProfile;
import dev.lanvabex.LanvaBex;
import dev.lanvabex.client.ClientCorpseManager;
import dev.lanvabex.client.CorpseAppearance;
import dev.lanvabex.client.physics.PointMass;
import dev.lanvabex.client.physics.SimulatedCorpse;
import dev.lanvabex.config.ClientConfig;
import dev.lanvabex.config.RagdollRenderStyle;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.DrownedModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.ZombieModel;
import net.minecraft.client.model.ZombieVillagerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Renders simulated corpses by placing model parts and captured meshes along
 * the bones of their ragdoll skeleton.
 */
public final class CorpseRenderer {
    /**
     * Model-space axis that boneRotation turns onto each bone direction; it is only read, never
     * changed.
     */
    private static final Vector3f UP = new Vector3f(0f, 1f, 0f);
    /**
     * Per-thread reusable vectors for boneRotation and computeBoneTransform, so the per-bone maths
     * allocates only the returned quaternion and record. Every call overwrites their contents, so
     * no reference to them may be kept.
     */
    private static final ThreadLocal<RotationScratch> ROTATION_SCRATCH = ThreadLocal.withInitial(RotationScratch::new);
    /**
     * Measured bounds per ModelPart, keyed by object identity rather than equals. metricsFor fills
     * it, and resource reload empties it so parts from discarded models are not held.
     */
    private static final Map<ModelPart, PartMetrics> PART_METRICS = new IdentityHashMap<>();
    /**
     * Corpses whose emergency-box rendering has already been logged as failing. Weak keys let
     * removed corpses be collected, and the set limits that warning to one per corpse.
     */
    private static final Set<SimulatedCorpse> LOGGED_EMERGENCY_FAILURES =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Per-thread pool of RenderIsolationFrame objects reused by renderCorpseIsolated. Frames go
     * back after each corpse, so the pool grows only to the deepest nesting seen.
     */
    private static final ThreadLocal<ArrayDeque<RenderIsolationFrame>> ISOLATION_FRAMES =
            ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Per-thread stack of frames currently rendering. boneTransform looks only at the top entry,
     * so a nested render of another corpse shadows the outer frame until it ends.
     */
    private static final ThreadLocal<ArrayDeque<RenderIsolationFrame>> ACTIVE_RENDER_FRAMES =
            ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Bone-transform cache per corpse that outlives a single render and is reused while the
     * corpse's render pose key stays the same. Weak keys drop entries for corpses that are no
     * longer referenced.
     */
    private static final Map<SimulatedCorpse, BonePoseCache> BONE_POSES =
            new WeakHashMap<>();

    // Pooled scratch PoseStacks: mesh rendering copies the caller's top matrix
    // into one of these so the caller's stack gains no extra levels.
    private static final ThreadLocal<ArrayDeque<PoseStack>> MESH_POSES =
            ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Returns a pooled or new PoseStack whose top entry holds copies of the caller's current
     * transform and normal matrices. Callers translate, rotate and scale only this copy and must
     * hand it back with releaseMeshPose in a finally block. Both matrices are overwritten on every
     * borrow, so no reset is needed between uses, and a nested borrow with an empty pool simply
     * allocates another stack.
     */
    private static PoseStack borrowMeshPose(PoseStack source) {
        ArrayDeque<PoseStack> pool = MESH_POSES.get();
        PoseStack pose = pool.pollFirst();
        if (pose == null) {
            pose = new PoseStack();
        }
        pose.m_85850_().m_252922_().set(source.m_85850_().m_252922_());
        pose.m_85850_().m_252943_().set(source.m_85850_().m_252943_());
        return pose;
    }

    private static void releaseMeshPose(PoseStack pose) {
        ArrayDeque<PoseStack> pool = MESH_POSES.get();
        // Keeps at most eight idle stacks per thread; any extra returned stack is dropped and left
        // to the garbage collector.
        if (pool.size() < 8) {
            pool.addFirst(pose);
        }
    }

    /**
     * Set by ensureModels once every model field below is filled and cleared by onResourceReload;
     * the model fields are null while it is false.
     */
    private static boolean initialized;
    /**
     * Shared model instances reused for every corpse of the matching type, which is why resetModel
     * runs before each use.
     */
    private static PlayerModel<?> playerModel;
    private static PlayerModel<?> slimPlayerModel;
    private static ZombieModel<?> zombieModel;
    private static DrownedModel<?> drownedModel;
    private static DrownedModel<?> drownedOuterModel;
    private static ZombieVillagerModel<?> zombieVillagerModel;
    private static SkeletonModel<?> skeletonModel;
    private static SkeletonModel<?> witherSkeletonModel;
    private static SkeletonModel<?> strayOuterModel;

    /**
     * Vanilla texture locations: the skeleton body, plus the drowned and stray outer layers that
     * overlayTextureFor returns.
     */
    private static final ResourceLocation SKELETON_TEXTURE =
            minecraft("textures/entity/skeleton/skeleton.png");
    private static final ResourceLocation DROWNED_OUTER_TEXTURE =
            minecraft("textures/entity/zombie/drowned_outer_layer.png");
    private static final ResourceLocation STRAY_OUTER_TEXTURE =
            minecraft("textures/entity/skeleton/stray_overlay.png");

    private CorpseRenderer() {
    }

    /**
     * Drops every baked model and clears each cache tied to model parts, meshes, skins, textures,
     * ash textures, light samples and armour models. The next frame then rebuilds them from the
     * reloaded resources through ensureModels and the lazy caches. BONE_POSES is emptied as well,
     * so all bone transforms are recomputed.
     */
    public static void onResourceReload() {
        initialized = false;
        playerModel = null;
        slimPlayerModel = null;
        zombieModel = null;
        drownedModel = null;
        drownedOuterModel = null;
        zombieVillagerModel = null;
        skeletonModel = null;
        witherSkeletonModel = null;
        strayOuterModel = null;
        PART_METRICS.clear();
        BONE_POSES.clear();
        ArticulatedPartMesh.clearCache();
        PlayerSkinMeshes.clear();
        TextureUvCache.clear();
        CorpseAshTextures.clear();
        CorpseLightSampler.clear();
        HumanoidArmorRenderer.clearModels();
    }

    /**
     * Renders without frustum culling: a null frustum makes isVisible accept any non-null bounds,
     * leaving only the distance check.
     */
    public static void renderAll(PoseStack poseStack, float partialTick) {
        renderAll(poseStack, partialTick, null);
    }

    /**
     * Draws all corpses for one frame. The light sampler starts once per frame before any corpse.
     * Here, baked models are created only for the captured-models style; the skeleton branch of
     * renderCorpse ensures them on its own. Each corpse gets a carry offset and visibility flags
     * that a finally block clears, so nothing set for one corpse reaches the next, even when
     * rendering throws.
     */
    public static void renderAll(PoseStack poseStack, float partialTick,
            Frustum frustum) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a client level there is nothing to draw and no carrier to look up. An empty
        // corpse list also skips the per-frame light setup.
        if (minecraft.f_91073_ == null) {
            return;
        }
        if (ClientCorpseManager.corpses().isEmpty()) {
            return;
        }
        CorpseLightSampler.beginFrame(minecraft.f_91073_);
        RagdollRenderStyle style = ClientConfig.RENDER_STYLE.get();
        boolean capturedEligible = style == RagdollRenderStyle.CAPTURED_MODELS;
        if (capturedEligible) {
            ensureModels(minecraft);
        }
        // Distances are compared squared, which avoids a square root. With a far distance of 64,
        // rangeSqr is 4096, so a body centre offset (30, 40, 0) from the camera gives 900 + 1600 =
        // 2500 and passes.
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        double range = ClientConfig.FAR_SIMULATION_DISTANCE.get();
        double rangeSqr = range * range;
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        for (SimulatedCorpse corpse : ClientCorpseManager.corpses()) {
            // Per-corpse render state is set before anything measures the corpse; the matching
            // clear calls sit in the finally block below.
            corpse.setBurialRenderPartialTick(partialTick);
            Vec3 carryOffset = carryRenderOffset(minecraft, corpse, partialTick);
            corpse.setCarryRenderOffset(carryOffset.f_82479_, carryOffset.f_82480_, carryOffset.f_82481_);
            try {
                // The body centre is the midpoint of points 0 and 1, passed through the corpse's
                // bodyRender adjustments. For example, pelvis y 64.2 and chest y 64.8 give a raw
                // 64.5 before adjustment.
                PointMass pelvis = corpse.point(0);
                PointMass chest = corpse.point(1);
                double centerX = corpse.bodyRenderX((pelvis.renderX(partialTick)
                        + chest.renderX(partialTick)) * 0.5);
                double centerY = corpse.bodyRenderY((pelvis.renderY(partialTick)
                        + chest.renderY(partialTick)) * 0.5);
                double centerZ = corpse.bodyRenderZ((pelvis.renderZ(partialTick)
                        + chest.renderZ(partialTick)) * 0.5);
                double fdx = centerX - camera.f_82479_;
                double fdy = centerY - camera.f_82480_;
                double fdz = centerZ - camera.f_82481_;
                boolean bodyRangeVisible = fdx * fdx + fdy * fdy + fdz * fdz <= rangeSqr;
                boolean headRangeVisible = false;
                // A detached, visible head is range-tested on its own point. A corpse whose body
                // is out of range still renders when its head is in range, and the reverse.
                if (corpse.headDetached() && corpse.headVisible()) {
                    PointMass head = corpse.point(3);
                    fdx = head.renderX(partialTick) - camera.f_82479_;
                    fdy = head.renderY(partialTick) - camera.f_82480_;
                    fdz = head.renderZ(partialTick) - camera.f_82481_;
                    headRangeVisible = fdx * fdx + fdy * fdy + fdz * fdz <= rangeSqr;
                }
                if (!bodyRangeVisible && !headRangeVisible) {
                    continue;
                }
                // The frustum refines the range results. A corpse is skipped only when neither
                // body nor head survives, and both flags are stored so the part renderers can skip
                // the invisible half.
                boolean bodyVisible = bodyRangeVisible
                        && isVisible(frustum, corpse.bodyRenderBounds(partialTick));
                boolean headVisible = headRangeVisible
                        && isVisible(frustum, corpse.detachedHeadRenderBounds(partialTick));
                if (!bodyVisible && !headVisible) {
                    continue;
                }
                corpse.setBodyRenderVisible(bodyVisible);
                corpse.setDetachedHeadRenderVisible(headVisible);
                // Read before rendering so a failure can be attributed: if emergency boxes were
                // already in use, the boxes themselves failed.
                boolean emergencyWasActive = corpse.emergencyVisualFallback();
                try {
                    // Fire, arrows, tethers and blood decals are drawn after the isolated body
                    // render, against the caller's stack and the unadjusted camera.
                    renderCorpseIsolated(corpse, poseStack, buffers, camera, partialTick, minecraft, style);
                    CorpseFireRenderer.render(corpse, poseStack, buffers, camera, partialTick, minecraft);
                    CorpseArrowRenderer.render(corpse, poseStack, buffers, camera, partialTick, minecraft);
                    CorpseTetherRenderer.render(corpse, poseStack, buffers, camera, partialTick, minecraft);
                    CorpseBloodDecals.observe(corpse);
                } catch (RuntimeException exception) {
                    // Second failure: log once and move on. The continue still runs the outer
                    // finally, so the visibility flags and carry offset are cleared.
                    if (emergencyWasActive) {
                        logEmergencyFailureOnce(corpse, exception);
                        continue;
                    }
                    // Keep the corpse record alive and switch it to emergency boxes.
                    if (corpse.useEmergencyVisualFallback()) {
                        LanvaBex.LOGGER.warn(
                                "Falling back to emergency corpse boxes for {} after a renderer compatibility failure",
                                corpse.entityType(), exception);
                    }
                }
            } finally {
                // Runs on every path, including skipped and failed corpses, so nothing set above
                // leaks into the next corpse.
                corpse.clearBodyRenderVisibility();
                corpse.clearDetachedHeadRenderVisibility();
                corpse.clearCarryRenderOffset();
            }
        }
    }

    /**
     * Renders one corpse's body inside an isolation frame. The frame is pushed onto
     * ACTIVE_RENDER_FRAMES for the whole call, which lets boneTransform reuse transforms across
     * all the part renderers below. It is removed and returned to the pool even if rendering
     * throws. The body is drawn relative to corpse.bodyRenderCamera(camera) rather than the raw
     * camera.
     */
    private static void renderCorpseIsolated(SimulatedCorpse corpse, PoseStack poseStack,
            MultiBufferSource buffers, Vec3 camera, float partialTick, Minecraft minecraft,
            RagdollRenderStyle style) {
        // Snapshot the caller's top pose, render under a pushed level, and on
        // every exit path unwind to that level and restore its matrices, so an
        // unbalanced or throwing renderer cannot leave the shared stack changed.
        PoseStack.Pose callerPose = poseStack.m_85850_();
        ArrayDeque<RenderIsolationFrame> pool = ISOLATION_FRAMES.get();
        RenderIsolationFrame isolationFrame = pool.pollFirst();
        if (isolationFrame == null) {
            isolationFrame = new RenderIsolationFrame();
        }
        // The caller's matrices are copied into the frame rather than referenced, because the
        // renderer below may change that same Pose object in place.
        isolationFrame.transform.set(callerPose.m_252922_());
        isolationFrame.normal.set(callerPose.m_252943_());
        // begin must follow the matrix snapshot and precede activation, since it binds the frame
        // to the corpse and partial tick that boneTransform matches against.
        isolationFrame.begin(corpse, partialTick);
        ArrayDeque<RenderIsolationFrame> activeFrames = ACTIVE_RENDER_FRAMES.get();
        activeFrames.addFirst(isolationFrame);
        poseStack.m_85836_();
        try {
            renderCorpse(corpse, poseStack, buffers, corpse.bodyRenderCamera(camera), partialTick,
                    minecraft, style);
        } finally {
            try {
                // Pop back to the caller's level, never past the stack's last entry.
                while (poseStack.m_85850_() != callerPose && !poseStack.m_85851_()) {
                    poseStack.m_85849_();
                }
                // Restores the matrices even when the levels balanced, undoing any in-place edits
                // to the caller's top entry.
                poseStack.m_85850_().m_252922_().set(isolationFrame.transform);
                poseStack.m_85850_().m_252943_().set(isolationFrame.normal);
            } finally {
                // Normally this frame is on top. If a nested render left its own frame above it,
                // this frame is removed from wherever it sits so the stack stays consistent.
                if (activeFrames.peekFirst() == isolationFrame) {
                    activeFrames.removeFirst();
                } else {
                    activeFrames.remove(isolationFrame);
                }
                // end writes the bone count back to the shared cache and drops the corpse
                // reference before the frame is pooled.
                isolationFrame.end();
                pool.addFirst(isolationFrame);
            }
        }
    }

    /**
     * Null bounds count as invisible; a null frustum accepts any non-null bounds.
     */
    private static boolean isVisible(Frustum frustum, AABB bounds) {
        return bounds != null && (frustum == null || frustum.m_113029_(bounds));
    }

    /**
     * Returns the displacement from the corpse's raw pelvis-chest midpoint to the point where its
     * carrier holds it. It returns zero when there is no level, no recorded carrier, or the
     * carrier player is not loaded. For example, a target of (10, 65, 5) and a midpoint of (9, 64,
     * 5) yield (1, 1, 0).
     */
    private static Vec3 carryRenderOffset(Minecraft minecraft, SimulatedCorpse corpse, float partialTick) {
        if (minecraft.f_91073_ == null) {
            return Vec3.f_82478_;
        }
        UUID carrierId = ClientCorpseManager.carrierIdForCorpse(corpse.corpseId());
        if (carrierId == null) {
            return Vec3.f_82478_;
        }
        Player carrier = minecraft.f_91073_.m_46003_(carrierId);
        if (carrier == null) {
            return Vec3.f_82478_;
        }
        // carrierX, carrierY and carrierZ are used only in the body-yaw branch below.
        double carrierX = Mth.m_14139_(partialTick, carrier.f_19854_, carrier.m_20185_());
        double carrierY = Mth.m_14139_(partialTick, carrier.f_19855_, carrier.m_20186_());
        double carrierZ = Mth.m_14139_(partialTick, carrier.f_19856_, carrier.m_20189_());
        double targetX;
        double targetY;
        double targetZ;
        // When the carrier is the local player and the camera-type check passes, the target hangs
        // off the main camera. Its up vector is built from the camera angles with 90 subtracted
        // from the first angle, and the carrier's width is passed along to CorpseCarryPose.
        if (carrier == minecraft.f_91074_ && minecraft.f_91066_.m_92176_().m_90612_()) {
            Camera mainCamera = minecraft.f_91063_.m_109153_();
            Vec3 cameraPosition = mainCamera.m_90583_();
            Vec3 forward = Vec3.m_82498_(mainCamera.m_90589_(), mainCamera.m_90590_());
            Vec3 up = Vec3.m_82498_(mainCamera.m_90589_() - 90f, mainCamera.m_90590_());
            Vec3 target = CorpseCarryPose.cameraTarget(
                    cameraPosition, forward, up, carrier.m_20205_());
            targetX = target.f_82479_;
            targetY = target.f_82480_;
            targetZ = target.f_82481_;
        } else {
            // Other carriers use their body yaw, blended between its two stored values by
            // partialTick, together with their width and height.
            float bodyYaw = Mth.m_14189_(partialTick, carrier.f_20884_, carrier.f_20883_);
            Vec3 target = CorpseCarryPose.bodyYawTarget(
                    carrierX, carrierY, carrierZ, bodyYaw, carrier.m_20205_(), carrier.m_20206_());
            targetX = target.f_82479_;
            targetY = target.f_82480_;
            targetZ = target.f_82481_;
        }
        // The midpoint uses the raw interpolated points, without the bodyRender adjustments
        // applied for culling.
        PointMass pelvis = corpse.point(0);
        PointMass chest = corpse.point(1);
        double currentX = (pelvis.renderX(partialTick) + chest.renderX(partialTick)) * 0.5;
        double currentY = (pelvis.renderY(partialTick) + chest.renderY(partialTick)) * 0.5;
        double currentZ = (pelvis.renderZ(partialTick) + chest.renderZ(partialTick)) * 0.5;
        return new Vec3(targetX - currentX, targetY - currentY, targetZ - currentZ);
    }

    /**
     * Adding to the weak-keyed set returns false for a corpse already logged, so repeated
     * per-frame failures produce a single warning.
     */
    private static void logEmergencyFailureOnce(SimulatedCorpse corpse, RuntimeException exception) {
        if (LOGGED_EMERGENCY_FAILURES.add(corpse)) {
            LanvaBex.LOGGER.warn(
                    "Emergency corpse boxes also failed for {}; retaining its interactive corpse record",
                    corpse.entityType(), exception);
        }
    }

    /**
     * Chooses the drawing path for one corpse. Skeletonized corpses are handled first. Otherwise
     * emergency boxes replace everything, including armour and items. The rigid-box path covers
     * the rigid style, captured entity or polar-bear visuals, and auto humanoids without a
     * captured visual; it adds armour only for upright rigs. Captured humanoid visuals come next,
     * and any remaining corpse uses a baked vanilla humanoid model.
     */
    private static void renderCorpse(SimulatedCorpse corpse, PoseStack poseStack, MultiBufferSource buffers,
            Vec3 camera, float partialTick, Minecraft minecraft, RagdollRenderStyle style) {
        // Skeletonized corpses draw through the skeleton model: articulated for
        // upright rigs, rigid remains otherwise.
        if (corpse.skeletonized()) {
            // Called unconditionally, because renderAll creates models only for the
            // captured-models style but this branch needs the skeleton model under any style.
            ensureModels(minecraft);
            // The shared skeleton model may still carry part state from a previous corpse.
            resetModel(skeletonModel);
            // Emergency skeletal remains return before the item renderer, so they draw no items.
            if (corpse.emergencyVisualFallback()) {
                RigidBoxCorpseRenderer.renderSkeletalRemains(corpse,
                        skeletonModel.f_102808_, poseStack, buffers, camera,
                        partialTick, minecraft);
                return;
            } else if (corpse.rigProfile() == CorpseRigProfile.UPRIGHT) {
                // Body parts and the head get separate consumers so CorpseAshTextures can pick the
                // head material independently.
                renderHumanoidGeometry(skeletonModel, corpse, poseStack,
                        buffers.m_6299_(CorpseAshTextures.material(corpse, SKELETON_TEXTURE,
                                RenderType.m_110458_(SKELETON_TEXTURE))),
                        buffers.m_6299_(CorpseAshTextures.headMaterial(corpse, SKELETON_TEXTURE,
                                RenderType.m_110458_(SKELETON_TEXTURE))),
                        camera, partialTick, minecraft);
                HumanoidArmorRenderer.render(
                        corpse, poseStack, buffers, camera, partialTick, minecraft);
            } else {
                RigidBoxCorpseRenderer.renderSkeletalRemains(corpse,
                        skeletonModel.f_102808_, poseStack, buffers, camera,
                        partialTick, minecraft);
            }
            CorpseItemRenderer.render(corpse, poseStack, buffers, camera, partialTick, minecraft);
            return;
        }
        if (corpse.emergencyVisualFallback()) {
            RigidBoxCorpseRenderer.render(
                    corpse, poseStack, buffers, camera, partialTick, minecraft);
            return;
        }
        // An auto humanoid takes the captured path only when it has a captured visual; without one
        // it falls to rigid boxes.
        boolean autoVanilla = corpse.kind() == CorpseKind.AUTO_HUMANOID
                && corpse.appearance().capturedVisual() == null;
        if (style == RagdollRenderStyle.RIGID_BOXES
                || corpse.appearance().capturedEntityVisual() != null
                || corpse.appearance().capturedPolarBearVisual() != null
                || autoVanilla) {
            RigidBoxCorpseRenderer.render(corpse, poseStack, buffers, camera, partialTick, minecraft);
            if (supportsHumanoidArmor(corpse)) {
                HumanoidArmorRenderer.render(
                        corpse, poseStack, buffers, camera, partialTick, minecraft);
            }
            CorpseItemRenderer.render(corpse, poseStack, buffers, camera, partialTick, minecraft);
            return;
        }
        CapturedHumanoidVisual capturedHumanoid = corpse.appearance().capturedVisual();
        if (capturedHumanoid != null) {
            renderCapturedVisual(capturedHumanoid, corpse, poseStack, buffers, camera, partialTick, minecraft);
            HumanoidArmorRenderer.render(corpse, poseStack, buffers, camera, partialTick, minecraft);
            CorpseItemRenderer.render(corpse, poseStack, buffers, camera, partialTick, minecraft);
            return;
        }
        // modelFor reads fields filled by ensureModels, which renderAll calls when the style is
        // captured models.
        HumanoidModel<?> model = modelFor(corpse);
        resetModel(model);
        VertexConsumer consumer = buffers.m_6299_(
                CorpseAshTextures.material(corpse, corpse.texture(),
                        RenderType.m_110458_(corpse.texture())));
        renderHumanoidGeometry(model, corpse, poseStack, consumer,
                buffers.m_6299_(
                        CorpseAshTextures.headMaterial(corpse, corpse.texture(),
                                RenderType.m_110458_(corpse.texture()))),
                camera, partialTick, minecraft);
        // Blood is drawn after the base geometry so it lies over it, and before any drowned or
        // stray overlay.
        renderHumanoidBloodVisual(
                model, corpse, poseStack, buffers, camera, partialTick, minecraft);
        // Only drowned and stray have overlays, and both the model and the texture must resolve
        // before the overlay pass runs.
        HumanoidModel<?> overlay = overlayModelFor(corpse);
        ResourceLocation overlayTexture = overlayTextureFor(corpse);
        if (overlay != null && overlayTexture != null) {
            resetModel(overlay);
            renderHumanoidGeometry(overlay, corpse, poseStack,
                    buffers.m_6299_(
                            CorpseAshTextures.material(corpse, overlayTexture,
                                    RenderType.m_110458_(overlayTexture))),
                    buffers.m_6299_(
                            CorpseAshTextures.headMaterial(corpse, overlayTexture,
                                    RenderType.m_110458_(overlayTexture))),
                    camera, partialTick, minecraft);
        }
        HumanoidArmorRenderer.render(
                corpse, poseStack, buffers, camera, partialTick, minecraft);
        CorpseItemRenderer.render(corpse, poseStack, buffers, camera, partialTick, minecraft);
    }

    /**
     * Rigid-box corpses get humanoid armour only on upright rigs.
     */
    private static boolean supportsHumanoidArmor(SimulatedCorpse corpse) {
        return corpse.rigProfile() == CorpseRigProfile.UPRIGHT;
    }

    /**
     * Draws each material pass of a captured humanoid model along the ragdoll
     * bones, then its blood overlay.
     */
    private static void renderCapturedVisual(CapturedHumanoidVisual visual, SimulatedCorpse corpse,
            PoseStack poseStack, MultiBufferSource buffers, Vec3 camera, float partialTick,
            Minecraft minecraft) {
        // bodyScale is read once for the torso and limbs; heads use headScale instead.
        float bodyScale = corpse.bodyScale();
        for (CapturedHumanoidVisual.MaterialPass layer : visual.materialPasses()) {
            // Each material pass gets its own pair of consumers from its texture and render type,
            // so passes draw in list order on top of one another.
            VertexConsumer consumer = buffers.m_6299_(CorpseAshTextures.material(
                    corpse, layer.texture(), layer.renderType()));
            VertexConsumer headConsumer = buffers.m_6299_(
                    CorpseAshTextures.headMaterial(corpse, layer.texture(), layer.renderType()));
            if (present(layer.body())) {
                renderCapturedTorso(layer.body(), corpse, bodyScale, poseStack, consumer,
                        camera, partialTick, minecraft);
            }
            if (present(layer.leftArm())) {
                // Point pairs used for limbs: 4 to 6 left arm, 7 to 9 right arm, 10 to 12 left
                // leg, 13 to 15 right leg, the same pairs every other path in this class uses.
                renderCapturedLimb(layer.leftArm(), corpse, corpse.point(4), corpse.point(6),
                        bodyScale, poseStack, consumer, camera, partialTick, minecraft);
            }
            if (present(layer.rightArm())) {
                renderCapturedLimb(layer.rightArm(), corpse, corpse.point(7), corpse.point(9),
                        bodyScale, poseStack, consumer, camera, partialTick, minecraft);
            }
            if (present(layer.leftLeg())) {
                renderCapturedLimb(layer.leftLeg(), corpse, corpse.point(10), corpse.point(12),
                        bodyScale, poseStack, consumer, camera, partialTick, minecraft);
            }
            if (present(layer.rightLeg())) {
                renderCapturedLimb(layer.rightLeg(), corpse, corpse.point(13), corpse.point(15),
                        bodyScale, poseStack, consumer, camera, partialTick, minecraft);
            }
            if (present(layer.head())) {
                renderCapturedHead(layer.head(), corpse, corpse.headScale(), poseStack,
                        headConsumer, camera, partialTick, minecraft);
            }
            // The hat is skipped unless the appearance shows it, even when the pass has a hat
            // mesh.
            if (present(layer.hat()) && corpse.appearance().hatVisible()) {
                renderCapturedHead(layer.hat(), corpse, corpse.headScale(), poseStack,
                        headConsumer, camera, partialTick, minecraft);
            }
            renderCapturedPlayerOuterSkin(
                    layer, corpse, poseStack, consumer, camera, partialTick, minecraft);
        }
        // Blood runs once after all passes, not once per pass.
        renderCapturedBloodVisual(visual, corpse, poseStack, buffers, camera, partialTick, minecraft);
    }

    /**
     * Draws the visible player outer-skin parts (jacket, sleeves, pants) of a
     * material pass on the same bones as the base parts.
     */
    static void renderCapturedPlayerOuterSkin(CapturedHumanoidVisual.MaterialPass layer, SimulatedCorpse corpse,
            PoseStack poseStack, VertexConsumer consumer, Vec3 camera, float partialTick,
            Minecraft minecraft) {
        CorpseAppearance appearance = corpse.appearance();
        float scale = corpse.bodyScale();
        // Each outer part needs both its appearance flag and a non-empty mesh. The hat is not
        // handled here; the caller draws it.
        if (appearance.jacketVisible() && present(layer.jacket())) {
            renderCapturedTorso(layer.jacket(), corpse, scale, poseStack, consumer,
                    camera, partialTick, minecraft);
        }
        if (appearance.leftSleeveVisible() && present(layer.leftSleeve())) {
            renderCapturedLimb(layer.leftSleeve(), corpse, corpse.point(4), corpse.point(6),
                    scale, poseStack, consumer, camera, partialTick, minecraft);
        }
        if (appearance.rightSleeveVisible() && present(layer.rightSleeve())) {
            renderCapturedLimb(layer.rightSleeve(), corpse, corpse.point(7), corpse.point(9),
                    scale, poseStack, consumer, camera, partialTick, minecraft);
        }
        if (appearance.leftPantsLegVisible() && present(layer.leftPants())) {
            renderCapturedLimb(layer.leftPants(), corpse, corpse.point(10), corpse.point(12),
                    scale, poseStack, consumer, camera, partialTick, minecraft);
        }
        if (appearance.rightPantsLegVisible() && present(layer.rightPants())) {
            renderCapturedLimb(layer.rightPants(), corpse, corpse.point(13), corpse.point(15),
                    scale, poseStack, consumer, camera, partialTick, minecraft);
        }
    }

    /**
     * Draws the corpse's blood layers over a captured model's base and outer
     * meshes; ashed corpses and empty blood visuals draw nothing.
     */
    static void renderCapturedBloodVisual(CapturedHumanoidVisual visual, SimulatedCorpse corpse,
            PoseStack poseStack, MultiBufferSource buffers, Vec3 camera, float partialTick,
            Minecraft minecraft) {
        CapturedHumanoidBloodVisual blood = corpse.appearance().capturedBloodVisual();
        if (corpse.ashed() || blood == null || blood.isEmpty()) {
            return;
        }
        // Base and outer meshes come from the visual's own accessors, not from its material
        // passes.
        renderBloodMeshes(blood, visual.head(), visual.body(), visual.leftArm(), visual.rightArm(),
                visual.leftLeg(), visual.rightLeg(), corpse, poseStack, buffers,
                camera, partialTick, minecraft);
        renderBloodOuterMeshes(blood, visual.hat(), visual.jacket(), visual.leftSleeve(),
                visual.rightSleeve(), visual.leftPants(), visual.rightPants(), corpse,
                poseStack, buffers, camera, partialTick, minecraft);
    }

    /**
     * Draws the corpse's blood layers over a vanilla humanoid model's parts;
     * outer layers other than the hat exist only for player models.
     */
    private static void renderHumanoidBloodVisual(HumanoidModel<?> model, SimulatedCorpse corpse,
            PoseStack poseStack, MultiBufferSource buffers, Vec3 camera, float partialTick,
            Minecraft minecraft) {
        CapturedHumanoidBloodVisual blood = corpse.appearance().capturedBloodVisual();
        if (corpse.ashed() || blood == null || blood.isEmpty()) {
            return;
        }
        // Wraps the vanilla parts with ArticulatedPartMesh.of so vanilla and captured models share
        // the same mesh-based blood path.
        renderBloodMeshes(blood, ArticulatedPartMesh.of(model.f_102808_), ArticulatedPartMesh.of(model.f_102810_),
                ArticulatedPartMesh.of(model.f_102812_), ArticulatedPartMesh.of(model.f_102811_),
                ArticulatedPartMesh.of(model.f_102814_), ArticulatedPartMesh.of(model.f_102813_),
                corpse, poseStack, buffers, camera, partialTick, minecraft);
        // Non-player models pass null for every outer part except the hat, and
        // renderBloodOuterMeshes skips null parts through present.
        PlayerModel<?> player = model instanceof PlayerModel<?> playerModel ? playerModel : null;
        renderBloodOuterMeshes(blood, ArticulatedPartMesh.of(model.f_102809_),
                player == null ? null : ArticulatedPartMesh.of(player.f_103378_),
                player == null ? null : ArticulatedPartMesh.of(player.f_103374_),
                player == null ? null : ArticulatedPartMesh.of(player.f_103375_),
                player == null ? null : ArticulatedPartMesh.of(player.f_103376_),
                player == null ? null : ArticulatedPartMesh.of(player.f_103377_),
                corpse, poseStack, buffers, camera, partialTick, minecraft);
    }

    /**
     * Renders each outer-layer blood region only when its layer exists, the
     * matching outer part is visible and its mesh is present.
     */
    private static void renderBloodOuterMeshes(
            CapturedHumanoidBloodVisual blood, ArticulatedPartMesh hat, ArticulatedPartMesh jacket,
            ArticulatedPartMesh leftSleeve, ArticulatedPartMesh rightSleeve, ArticulatedPartMesh leftPants,
            ArticulatedPartMesh rightPants, SimulatedCorpse corpse, PoseStack poseStack,
            MultiBufferSource buffers, Vec3 camera, float partialTick, Minecraft minecraft) {
        // Each region is fetched afresh into layer. A missing region returns null and its part is
        // skipped. Tints come from the layer's colour and alpha.
        CorpseAppearance appearance = corpse.appearance();
        float scale = corpse.bodyScale();
        CapturedHumanoidBloodVisual.Layer layer = blood.layer(CorpseBloodSnapshot.Region.HEAD);
        if (layer != null && appearance.hatVisible() && present(hat)) {
            renderCapturedHead(hat, corpse, corpse.headScale(), poseStack, buffers.m_6299_(layer.renderType()),
                    camera, partialTick, minecraft, layer.red(), layer.green(), layer.blue(), layer.alpha());
        }
        layer = blood.layer(CorpseBloodSnapshot.Region.TORSO);
        if (layer != null && appearance.jacketVisible() && present(jacket)) {
            renderCapturedTorso(jacket, corpse, scale, poseStack, buffers.m_6299_(layer.renderType()),
                    camera, partialTick, minecraft, layer.red(), layer.green(), layer.blue(), layer.alpha());
        }
        layer = blood.layer(CorpseBloodSnapshot.Region.LEFT_ARM);
        if (layer != null && appearance.leftSleeveVisible() && present(leftSleeve)) {
            renderCapturedLimb(leftSleeve, corpse, corpse.point(4), corpse.point(6), scale,
                    poseStack, buffers.m_6299_(layer.renderType()), camera, partialTick, minecraft,
                    layer.red(), layer.green(), layer.blue(), layer.alpha());
        }
        layer = blood.layer(CorpseBloodSnapshot.Region.RIGHT_ARM);
        if (layer != null && appearance.rightSleeveVisible() && present(rightSleeve)) {
            renderCapturedLimb(rightSleeve, corpse, corpse.point(7), corpse.point(9), scale,
                    poseStack, buffers.m_6299_(layer.renderType()), camera, partialTick, minecraft,
                    layer.red(), layer.green(), layer.blue(), layer.alpha());
        }
        layer = blood.layer(CorpseBloodSnapshot.Region.LEFT_LEG);
        if (layer != null && appearance.leftPantsLegVisible() && present(leftPants)) {
            renderCapturedLimb(leftPants, corpse, corpse.point(10), corpse.point(12), scale,
                    poseStack, buffers.m_6299_(layer.renderType()), camera, partialTick, minecraft,
                    layer.red(), layer.green(), layer.blue(), layer.alpha());
        }
        layer = blood.layer(CorpseBloodSnapshot.Region.RIGHT_LEG);
        if (layer != null && appearance.rightPantsLegVisible() && present(rightPants)) {
            renderCapturedLimb(rightPants, corpse, corpse.point(13), corpse.point(15), scale,
                    poseStack, buffers.m_6299_(layer.renderType()), camera, partialTick, minecraft,
                    layer.red(), layer.green(), layer.blue(), layer.alpha());
        }
    }

    /**
     * A part counts as present only when it exists and has geometry; empty meshes are skipped
     * instead of being scaled and drawn.
     */
    private static boolean present(ArticulatedPartMesh part) {
        return part != null && !part.isEmpty();
    }

    /**
     * Draws each blood region found in the visual over its base part, torso first and head last.
     * Unlike the outer-mesh variant, this does not check presence, so callers pass non-null parts;
     * empty limb meshes are still skipped inside renderMeshBone.
     */
    private static void renderBloodMeshes(
            CapturedHumanoidBloodVisual blood, ArticulatedPartMesh head, ArticulatedPartMesh body,
            ArticulatedPartMesh leftArm, ArticulatedPartMesh rightArm, ArticulatedPartMesh leftLeg,
            ArticulatedPartMesh rightLeg, SimulatedCorpse corpse, PoseStack poseStack,
            MultiBufferSource buffers, Vec3 camera, float partialTick, Minecraft minecraft) {
        float bodyScale = corpse.bodyScale();
        CapturedHumanoidBloodVisual.Layer layer = blood.layer(CorpseBloodSnapshot.Region.TORSO);
        if (layer != null) {
            renderCapturedTorso(body, corpse, bodyScale, poseStack, buffers.m_6299_(layer.renderType()),
                    camera, partialTick, minecraft, layer.red(), layer.green(), layer.blue(), layer.alpha());
        }
        layer = blood.layer(CorpseBloodSnapshot.Region.LEFT_ARM);
        if (layer != null) {
            renderCapturedLimb(leftArm, corpse, corpse.point(4), corpse.point(6), bodyScale,
                    poseStack, buffers.m_6299_(layer.renderType()), camera, partialTick, minecraft,
                    layer.red(), layer.green(), layer.blue(), layer.alpha());
        }
        layer = blood.layer(CorpseBloodSnapshot.Region.RIGHT_ARM);
        if (layer != null) {
            renderCapturedLimb(rightArm, corpse, corpse.point(7), corpse.point(9), bodyScale,
                    poseStack, buffers.m_6299_(layer.renderType()), camera, partialTick, minecraft,
                    layer.red(), layer.green(), layer.blue(), layer.alpha());
        }
        layer = blood.layer(CorpseBloodSnapshot.Region.LEFT_LEG);
        if (layer != null) {
            renderCapturedLimb(leftLeg, corpse, corpse.point(10), corpse.point(12), bodyScale,
                    poseStack, buffers.m_6299_(layer.renderType()), camera, partialTick, minecraft,
                    layer.red(), layer.green(), layer.blue(), layer.alpha());
        }
        layer = blood.layer(CorpseBloodSnapshot.Region.RIGHT_LEG);
        if (layer != null) {
            renderCapturedLimb(rightLeg, corpse, corpse.point(13), corpse.point(15), bodyScale,
                    poseStack, buffers.m_6299_(layer.renderType()), camera, partialTick, minecraft,
                    layer.red(), layer.green(), layer.blue(), layer.alpha());
        }
        layer = blood.layer(CorpseBloodSnapshot.Region.HEAD);
        if (layer != null) {
            renderCapturedHead(head, corpse, corpse.headScale(), poseStack,
                    buffers.m_6299_(layer.renderType()), camera, partialTick, minecraft,
                    layer.red(), layer.green(), layer.blue(), layer.alpha());
        }
    }

    /**
     * Untinted overload: white and fully opaque.
     */
    static void renderCapturedTorso(ArticulatedPartMesh mesh, SimulatedCorpse corpse,
            float bodyScale, PoseStack poseStack, VertexConsumer consumer, Vec3 camera,
            float partialTick, Minecraft minecraft) {
        renderCapturedTorso(mesh, corpse, bodyScale, poseStack, consumer, camera,
                partialTick, minecraft, 1f, 1f, 1f, 1f);
    }

    /**
     * Tinted variant: draws the mesh centred on the chest-pelvis bone and
     * stretched to its length.
     */
    static void renderCapturedTorso(ArticulatedPartMesh mesh, SimulatedCorpse corpse,
            float bodyScale, PoseStack poseStack, VertexConsumer consumer, Vec3 camera,
            float partialTick, Minecraft minecraft, float red, float green, float blue, float alpha) {
        // Body parts are skipped when the body failed culling, even if the detached head is being
        // drawn.
        if (!corpse.bodyRenderVisible()) {
            return;
        }
        PointMass pelvis = corpse.point(0);
        PointMass chest = corpse.point(1);
        // The bone runs from chest to pelvis. A degenerate bone, with points closer than 1.0E-4 or
        // non-finite, yields null and nothing is drawn.
        CorpseRenderer.BoneTransform transform = boneTransform(
                corpse, chest, pelvis, partialTick);
        if (transform == null) {
            return;
        }
        // Render through a borrowed pose so the caller's stack is untouched.
        poseStack = borrowMeshPose(poseStack);
        try {
            poseStack.m_85837_(transform.centerX() - camera.f_82479_,
                    transform.centerY() - camera.f_82480_,
                    transform.centerZ() - camera.f_82481_);
            poseStack.m_252781_(transform.rotation());
            // Width scales uniformly by bodyScale, while height stretches so the mesh spans the
            // bone: a 0.75-tall mesh on a 0.9-long bone gets a vertical scale of 1.2.
            poseStack.m_85841_(bodyScale, transform.length() / mesh.height(), bodyScale);
            mesh.renderRigidCentered(poseStack, consumer,
                    bodyLightAt(minecraft, corpse, transform.centerX(), transform.centerY(),
                            transform.centerZ()),
                    red, green, blue, alpha);
        } finally {
            // Returns the borrowed stack to the pool; the caller's stack was never pushed.
            releaseMeshPose(poseStack);
        }
    }

    /**
     * Untinted overload for limbs.
     */
    static void renderCapturedLimb(ArticulatedPartMesh mesh, SimulatedCorpse corpse,
            PointMass first, PointMass second, float widthScale, PoseStack poseStack,
            VertexConsumer consumer, Vec3 camera, float partialTick, Minecraft minecraft) {
        renderCapturedLimb(mesh, corpse, first, second, widthScale, poseStack, consumer,
                camera, partialTick, minecraft, 1f, 1f, 1f, 1f);
    }

    /**
     * Draws the mesh unstretched at the pelvis point, oriented along the
     * chest-pelvis bone.
     */
    static void renderCapturedWaist(ArticulatedPartMesh mesh, SimulatedCorpse corpse,
            float scale, PoseStack poseStack, VertexConsumer consumer, Vec3 camera,
            float partialTick, Minecraft minecraft, float red, float green, float blue, float alpha) {
        // Unlike renderCapturedTorso, this pushes and pops on the caller's own stack. The bone
        // transform supplies only the rotation, yet a degenerate chest-pelvis bone still
        // suppresses drawing.
        if (!corpse.bodyRenderVisible()) {
            return;
        }
        PointMass chest = corpse.point(1);
        PointMass pelvis = corpse.point(0);
        CorpseRenderer.BoneTransform transform = boneTransform(
                corpse, chest, pelvis, partialTick);
        if (transform == null || mesh == null || mesh.isEmpty()) {
            return;
        }
        float centerX = pelvis.renderX(partialTick);
        float centerY = pelvis.renderY(partialTick);
        float centerZ = pelvis.renderZ(partialTick);
        poseStack.m_85836_();
        try {
            poseStack.m_85837_(centerX - camera.f_82479_, centerY - camera.f_82480_, centerZ - camera.f_82481_);
            poseStack.m_252781_(transform.rotation());
            poseStack.m_85841_(scale, scale, scale);
            mesh.renderRigidCentered(poseStack, consumer,
                    bodyLightAt(minecraft, corpse, centerX, centerY, centerZ), red, green, blue, alpha);
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * Tinted limb entry point; every limb mesh goes through renderMeshBone.
     */
    static void renderCapturedLimb(ArticulatedPartMesh mesh, SimulatedCorpse corpse,
            PointMass first, PointMass second, float widthScale, PoseStack poseStack,
            VertexConsumer consumer, Vec3 camera, float partialTick, Minecraft minecraft,
            float red, float green, float blue, float alpha) {
        renderMeshBone(mesh, corpse, first, second, widthScale, poseStack, consumer,
                camera, partialTick, minecraft, red, green, blue, alpha);
    }

    /**
     * Untinted head overload.
     */
    static void renderCapturedHead(ArticulatedPartMesh mesh, SimulatedCorpse corpse,
            float scale, PoseStack poseStack, VertexConsumer consumer, Vec3 camera,
            float partialTick, Minecraft minecraft) {
        renderCapturedHead(mesh, corpse, scale, poseStack, consumer, camera,
                partialTick, minecraft, 1f, 1f, 1f, 1f);
    }

    static void renderCapturedHead(ArticulatedPartMesh mesh, SimulatedCorpse corpse,
            float scale, PoseStack poseStack, VertexConsumer consumer, Vec3 camera,
            float partialTick, Minecraft minecraft, float red, float green, float blue, float alpha) {
        // Head parts are gated by headRenderVisible rather than the body flag.
        if (!corpse.headRenderVisible()) {
            return;
        }
        // The head uses its own camera from the corpse, so its translation may be relative to a
        // different origin than the body parts.
        camera = corpse.headRenderCamera(camera);
        PointMass head = corpse.point(3);
        float centerX = head.renderX(partialTick);
        float centerY = head.renderY(partialTick);
        float centerZ = head.renderZ(partialTick);
        // Head orientation comes straight from the corpse rather than from a bone, so it does not
        // depend on the torso basis.
        Quaternionf rotation = corpse.headRotation(partialTick);
        // Render relative to the head point through a borrowed pose.
        poseStack = borrowMeshPose(poseStack);
        try {
            poseStack.m_85837_(centerX - camera.f_82479_, centerY - camera.f_82480_, centerZ - camera.f_82481_);
            poseStack.m_252781_(rotation);
            poseStack.m_85841_(scale, scale, scale);
            mesh.renderRigidCentered(poseStack, consumer,
                    headLightAt(minecraft, corpse, centerX, centerY, centerZ), red, green, blue, alpha);
        } finally {
            releaseMeshPose(poseStack);
        }
    }

    /**
     * Draws a vanilla humanoid model part by part: the torso on the chest-pelvis bone, each limb
     * on its point pair, then the head at point 3 with the head consumer. Player models add their
     * jacket, sleeve, pant and hat layers. Other models draw the part in f_102809_ as a second
     * head layer only when both checks on it pass.
     */
    private static void renderHumanoidGeometry(HumanoidModel<?> model, SimulatedCorpse corpse,
            PoseStack poseStack, VertexConsumer consumer, VertexConsumer headConsumer,
            Vec3 camera, float partialTick, Minecraft minecraft) {
        float bodyScale = corpse.bodyScale();
        renderTorso(model.f_102810_, corpse, bodyScale, poseStack, consumer, camera,
                partialTick, minecraft);
        renderArticulatedPart(model.f_102812_, corpse, corpse.point(4), corpse.point(6),
                bodyScale, poseStack, consumer, camera, partialTick, minecraft);
        renderArticulatedPart(model.f_102811_, corpse, corpse.point(7), corpse.point(9),
                bodyScale, poseStack, consumer, camera, partialTick, minecraft);
        renderArticulatedPart(model.f_102814_, corpse, corpse.point(10), corpse.point(12),
                bodyScale, poseStack, consumer, camera, partialTick, minecraft);
        renderArticulatedPart(model.f_102813_, corpse, corpse.point(13), corpse.point(15),
                bodyScale, poseStack, consumer, camera, partialTick, minecraft);
        renderHead(model.f_102808_, corpse, corpse.headScale(), poseStack, headConsumer,
                camera, partialTick, minecraft);
        if (model instanceof PlayerModel<?> player) {
            renderPlayerOuterLayers(player, corpse, poseStack, consumer, headConsumer,
                    camera, partialTick, minecraft);
        } else if (model.f_102809_.f_104207_ && !model.f_102809_.m_171326_()) {
            renderHead(model.f_102809_, corpse, corpse.headScale(), poseStack, headConsumer,
                    camera, partialTick, minecraft);
        }
    }

    /**
     * Outer player parts are baked into meshes together with their matching base part and drawn
     * through the captured-mesh path, each gated by its appearance flag. Only the hat uses the
     * ModelPart head path.
     */
    private static void renderPlayerOuterLayers(PlayerModel<?> model, SimulatedCorpse corpse,
            PoseStack poseStack, VertexConsumer consumer, VertexConsumer headConsumer,
            Vec3 camera, float partialTick, Minecraft minecraft) {
        float scale = corpse.bodyScale();
        CorpseAppearance appearance = corpse.appearance();
        if (appearance.jacketVisible()) {
            renderCapturedTorso(PlayerSkinMeshes.baked(model.f_103378_, model.f_102810_), corpse,
                    scale, poseStack, consumer, camera, partialTick, minecraft);
        }
        if (appearance.leftSleeveVisible()) {
            renderCapturedLimb(PlayerSkinMeshes.baked(model.f_103374_, model.f_102812_),
                    corpse, corpse.point(4), corpse.point(6), scale, poseStack, consumer,
                    camera, partialTick, minecraft);
        }
        if (appearance.rightSleeveVisible()) {
            renderCapturedLimb(PlayerSkinMeshes.baked(model.f_103375_, model.f_102811_),
                    corpse, corpse.point(7), corpse.point(9), scale, poseStack, consumer,
                    camera, partialTick, minecraft);
        }
        if (appearance.leftPantsLegVisible()) {
            renderCapturedLimb(PlayerSkinMeshes.baked(model.f_103376_, model.f_102814_),
                    corpse, corpse.point(10), corpse.point(12), scale, poseStack, consumer,
                    camera, partialTick, minecraft);
        }
        if (appearance.rightPantsLegVisible()) {
            renderCapturedLimb(PlayerSkinMeshes.baked(model.f_103377_, model.f_102813_),
                    corpse, corpse.point(13), corpse.point(15), scale, poseStack, consumer,
                    camera, partialTick, minecraft);
        }
        if (appearance.hatVisible()) {
            renderHead(model.f_102809_, corpse, corpse.headScale(), poseStack, headConsumer,
                    camera, partialTick, minecraft);
        }
    }

    /**
     * Untinted torso overload for ModelParts.
     */
    static void renderTorso(ModelPart part, SimulatedCorpse corpse, float bodyScale,
            PoseStack poseStack, VertexConsumer consumer, Vec3 camera, float partialTick,
            Minecraft minecraft) {
        renderTorso(part, corpse, bodyScale, poseStack, consumer, camera,
                partialTick, minecraft, 1f, 1f, 1f);
    }

    // Tinted variant.
    static void renderTorso(ModelPart part, SimulatedCorpse corpse, float bodyScale,
            PoseStack poseStack, VertexConsumer consumer, Vec3 camera, float partialTick,
            Minecraft minecraft, float red, float green, float blue) {
        // Unlike the mesh version, this pushes on the caller's stack and measures the ModelPart's
        // bounds to get the height used for stretching.
        if (!corpse.bodyRenderVisible()) {
            return;
        }
        PointMass pelvis = corpse.point(0);
        PointMass chest = corpse.point(1);
        CorpseRenderer.BoneTransform transform = boneTransform(
                corpse, chest, pelvis, partialTick);
        if (transform == null) {
            return;
        }
        poseStack.m_85836_();
        try {
            poseStack.m_85837_(transform.centerX() - camera.f_82479_,
                    transform.centerY() - camera.f_82480_, transform.centerZ() - camera.f_82481_);
            poseStack.m_252781_(transform.rotation());
            CorpseRenderer.PartMetrics torsoMetrics = metricsFor(part);
            // The vertical scale maps the part's measured height onto the bone: a 12-pixel torso
            // measures 0.75 blocks, so a 0.75-long bone gives a scale of 1.0.
            poseStack.m_85841_(bodyScale, transform.length() / torsoMetrics.height(),
                    bodyScale);
            // Recentre the part on its measured bounds so it sits on the bone centre.
            renderCentered(part, poseStack, consumer,
                    bodyLightAt(minecraft, corpse, transform.centerX(),
                            transform.centerY(), transform.centerZ()),
                    red, green, blue, 1f);
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * Untinted overload for ModelParts on a bone.
     */
    static void renderArticulatedPart(ModelPart part, SimulatedCorpse corpse,
            PointMass first, PointMass second, float widthScale, PoseStack poseStack,
            VertexConsumer consumer, Vec3 camera, float partialTick, Minecraft minecraft) {
        renderArticulatedPart(part, corpse, first, second, widthScale, poseStack,
                consumer, camera, partialTick, minecraft, 1f, 1f, 1f);
    }

    // Tinted variant; the part's mesh is cached.
    static void renderArticulatedPart(ModelPart part, SimulatedCorpse corpse,
            PointMass first, PointMass second, float widthScale, PoseStack poseStack,
            VertexConsumer consumer, Vec3 camera, float partialTick, Minecraft minecraft,
            float red, float green, float blue) {
        // The built mesh is cached by default.
        renderArticulatedPart(part, corpse, first, second, widthScale, poseStack,
                consumer, camera, partialTick, minecraft, red, green, blue, true);
    }

    /** Renders the part's mesh along the bone; cacheMesh controls whether that mesh is cached. */
    static void renderArticulatedPart(ModelPart part, SimulatedCorpse corpse,
            PointMass first, PointMass second, float widthScale, PoseStack poseStack,
            VertexConsumer consumer, Vec3 camera, float partialTick, Minecraft minecraft,
            float red, float green, float blue, boolean cacheMesh) {
        renderMeshBone(ArticulatedPartMesh.of(part, cacheMesh), corpse, first, second,
                widthScale, poseStack, consumer, camera, partialTick, minecraft,
                red, green, blue, 1f);
    }

    /**
     * Shared bone renderer for every limb. It culls on the body flag, gets the cached or computed
     * transform for first to second, and borrows a pose. It then moves to the bone midpoint
     * relative to the camera and rotates the mesh's +Y onto the bone. Finally it stretches Y so
     * the mesh height equals the bone length, while widthScale sizes X and Z. Light is sampled at
     * the bone midpoint.
     */
    private static void renderMeshBone(ArticulatedPartMesh mesh, SimulatedCorpse corpse,
            PointMass first, PointMass second, float widthScale, PoseStack poseStack,
            VertexConsumer consumer, Vec3 camera, float partialTick, Minecraft minecraft,
            float red, float green, float blue, float alpha) {
        if (!corpse.bodyRenderVisible()) {
            return;
        }
        CorpseRenderer.BoneTransform transform = boneTransform(
                corpse, first, second, partialTick);
        // Degenerate bones and empty meshes are rejected before a pose is borrowed, so no pool
        // entry is taken for them.
        if (transform == null || mesh.isEmpty()) {
            return;
        }
        // Render through a borrowed pose so the caller's stack gains no levels.
        poseStack = borrowMeshPose(poseStack);
        try {
            poseStack.m_85837_(transform.centerX() - camera.f_82479_,
                    transform.centerY() - camera.f_82480_, transform.centerZ() - camera.f_82481_);
            poseStack.m_252781_(transform.rotation());
            poseStack.m_85841_(widthScale, transform.length() / mesh.height(), widthScale);
            mesh.renderRigidCentered(poseStack, consumer,
                    bodyLightAt(minecraft, corpse, transform.centerX(),
                            transform.centerY(), transform.centerZ()), red,
                    green, blue, alpha);
        } finally {
            releaseMeshPose(poseStack);
        }
    }

    /**
     * Untinted head overload for ModelParts.
     */
    static void renderHead(ModelPart part, SimulatedCorpse corpse, float scale,
            PoseStack poseStack, VertexConsumer consumer, Vec3 camera,
            float partialTick, Minecraft minecraft) {
        renderHead(part, corpse, scale, poseStack, consumer, camera, partialTick,
                minecraft, 1f, 1f, 1f);
    }

    // Tinted variant.
    static void renderHead(ModelPart part, SimulatedCorpse corpse, float scale,
            PoseStack poseStack, VertexConsumer consumer, Vec3 camera,
            float partialTick, Minecraft minecraft, float red, float green, float blue) {
        // Same placement as renderCapturedHead, but through the caller's stack and renderCentered,
        // with alpha fixed at 1.
        if (!corpse.headRenderVisible()) {
            return;
        }
        camera = corpse.headRenderCamera(camera);
        PointMass head = corpse.point(3);
        float centerX = head.renderX(partialTick);
        float centerY = head.renderY(partialTick);
        float centerZ = head.renderZ(partialTick);
        Quaternionf rotation = corpse.headRotation(partialTick);
        poseStack.m_85836_();
        try {
            poseStack.m_85837_(centerX - camera.f_82479_, centerY - camera.f_82480_, centerZ - camera.f_82481_);
            poseStack.m_252781_(rotation);
            poseStack.m_85841_(scale, scale, scale);
            renderCentered(part, poseStack, consumer,
                    headLightAt(minecraft, corpse, centerX, centerY, centerZ),
                    red, green, blue, 1f);
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * Pushes, shifts the part so the centre of its measured bounds lands on the current origin,
     * draws with the default overlay constant and the given light and tint, then pops, leaving the
     * caller's transform as it was. For example, a part whose bounds span y 0 to 0.75 is moved
     * down by 0.375.
     */
    static void renderCentered(ModelPart part, PoseStack poseStack, VertexConsumer consumer, int light,
            float red, float green, float blue, float alpha) {
        PartMetrics metrics = metricsFor(part);
        poseStack.m_85836_();
        try {
            poseStack.m_252880_(-metrics.centerX(), -metrics.centerY(), -metrics.centerZ());
            part.m_104306_(poseStack, consumer, light, OverlayTexture.f_118083_, red, green, blue, alpha);
        } finally {
            poseStack.m_85849_();
        }
    }

    // Measures the bounds of the part's posed cubes in block units; the
    // result is cached per part until the next resource reload.
    private static PartMetrics metricsFor(ModelPart part) {
        // Cached per part identity and measured with the part's pose at the first call, so callers
        // reset the model before drawing it.
        PartMetrics cached = PART_METRICS.get(part);
        if (cached != null) {
            return cached;
        }
        float[] bounds = {
                Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY
        };
        PoseStack measuringStack = new PoseStack();
        part.m_171309_(measuringStack, (pose, path, cubeIndex, cube) -> {
            // Cube corners are stored in pixel units, and dividing by 16 gives blocks. All eight
            // corners go through the posed matrix, so rotated cubes widen the bounds correctly.
            float[] xs = {cube.f_104335_ / 16f, cube.f_104338_ / 16f};
            float[] ys = {cube.f_104336_ / 16f, cube.f_104339_ / 16f};
            float[] zs = {cube.f_104337_ / 16f, cube.f_104340_ / 16f};
            for (float x : xs) {
                for (float y : ys) {
                    for (float z : zs) {
                        Vector4f transformed = pose.m_252922_().transform(new Vector4f(x, y, z, 1f));
                        bounds[0] = Math.min(bounds[0], transformed.x);
                        bounds[1] = Math.min(bounds[1], transformed.y);
                        bounds[2] = Math.min(bounds[2], transformed.z);
                        bounds[3] = Math.max(bounds[3], transformed.x);
                        bounds[4] = Math.max(bounds[4], transformed.y);
                        bounds[5] = Math.max(bounds[5], transformed.z);
                    }
                }
            }
        });
        // An untouched minimum means the part has no cubes; such parts get a zero centre and a
        // 0.75 height. Height is floored at 0.01 so dividing by it later cannot blow up. Example:
        // one cube from y 0 to 12 pixels gives 0 to 0.75, centre 0.375 and height 0.75.
        cached = Float.isFinite(bounds[0])
                ? new PartMetrics((bounds[0] + bounds[3]) * 0.5f,
                        (bounds[1] + bounds[4]) * 0.5f,
                        (bounds[2] + bounds[5]) * 0.5f,
                        Math.max(0.01f, bounds[4] - bounds[1]))
                : new PartMetrics(0f, 0f, 0f, 0.75f);
        PART_METRICS.put(part, cached);
        return cached;
    }

    /**
     * Builds a rotation that turns model +Y onto the bone direction down, then twists about that
     * axis so model +X points along right projected perpendicular to the bone. If right is nearly
     * parallel to the bone, the target becomes down crossed with the projected front. Failing
     * that, it is down crossed with world up when the bone is not near vertical, and otherwise
     * world X. Inputs are copied into scratch vectors, so the caller's vectors stay unmodified.
     */
    static Quaternionf boneRotation(Vector3f down, Vector3f right, Vector3f front) {
        RotationScratch scratch = ROTATION_SCRATCH.get();
        Vector3f safeDown = scratch.down.set(down).normalize();
        // Example: a bone pointing straight down, (0, -1, 0), gives a half turn that maps +Y to
        // -Y.
        Quaternionf rotation = new Quaternionf().rotationTo(UP, safeDown);
        Vector3f base = scratch.baseRight.set(1f, 0f, 0f).rotate(rotation);
        Vector3f wanted = scratch.desiredRight.set(right);
        // Removes the component of right along the bone, leaving only the part perpendicular to
        // it.
        wanted.fma(-wanted.dot(safeDown), safeDown);
        if (wanted.lengthSquared() < 1.0E-6f) {
            Vector3f frontFlat = scratch.projectedFront.set(front);
            frontFlat.fma(-frontFlat.dot(safeDown), safeDown);
            if (frontFlat.lengthSquared() >= 1.0E-6f) {
                wanted.set(safeDown).cross(frontFlat.normalize());
            } else if (Math.abs(safeDown.y) < 0.9f) {
                wanted.set(safeDown).cross(0f, 1f, 0f);
            } else {
                wanted.set(1f, 0f, 0f);
            }
        }
        wanted.normalize();
        // This is the signed angle from base to wanted about the bone. Cosine is clamped into [-1,
        // 1], and the sign comes from the bone axis dotted with base cross wanted, so atan2 yields
        // an angle from minus pi to pi.
        float cosine = Math.max(-1f, Math.min(1f, base.dot(wanted)));
        float sine = safeDown.dot(scratch.cross.set(base).cross(wanted));
        // rotateY applies the twist in the model's local frame, that is, about the axis already
        // mapped onto the bone.
        return rotation.rotateY((float) Math.atan2(sine, cosine));
    }

    /**
     * Returns a fresh copy so callers may mutate it without changing a cached transform; a
     * degenerate bone gives the identity rotation.
     */
    static Quaternionf rotationForBone(SimulatedCorpse corpse, PointMass a, PointMass b, float partialTick) {
        BoneTransform transform = boneTransform(corpse, a, b, partialTick);
        return transform == null ? new Quaternionf() : new Quaternionf(transform.rotation());
    }

    /** Reuses bone transforms computed within the active render-isolation frame. */
    static BoneTransform boneTransform(SimulatedCorpse corpse, PointMass a, PointMass b, float partialTick) {
        // Only the innermost active frame is consulted. It applies when it belongs to this corpse
        // and to this partial tick, compared by float bit pattern.
        RenderIsolationFrame frame = ACTIVE_RENDER_FRAMES.get().peekFirst();
        if (frame != null && frame.matches(corpse, partialTick)) {
            // Lookup keys are the ordered point pair by identity, so (a, b) and (b, a) are cached
            // separately.
            BoneTransform cached = frame.find(a, b);
            if (cached != null) {
                return cached;
            }
            BoneTransform computed = computeBoneTransform(
                    corpse, a, b, partialTick, frame.torsoRight(partialTick), frame.torsoFront(partialTick));
            // Degenerate results are not remembered and are recomputed on each request.
            if (computed != null) {
                frame.remember(a, b, computed);
            }
            return computed;
        }
        // Outside a matching frame, the torso basis is rebuilt from the points and nothing is
        // cached.
        return computeBoneTransform(corpse, a, b, partialTick,
                torsoRight(corpse, partialTick), torsoFront(corpse, partialTick));
    }

    /**
     * The bone centre is the midpoint of the interpolated points, and its length is the distance
     * between them. Example: a at (0, 2, 0) and b at (0, 0, 0) give centre (0, 1, 0), length 2,
     * and the unit direction (0, -1, 0) passed to boneRotation.
     */
    private static BoneTransform computeBoneTransform(SimulatedCorpse corpse, PointMass a, PointMass b,
            float partialTick, Vector3f right, Vector3f front) {
        float ax = a.renderX(partialTick);
        float ay = a.renderY(partialTick);
        float az = a.renderZ(partialTick);
        float bx = b.renderX(partialTick);
        float by = b.renderY(partialTick);
        float bz = b.renderZ(partialTick);
        Vector3f vector = ROTATION_SCRATCH.get().direction.set(bx - ax, by - ay, bz - az);
        float length = vector.length();
        // Non-finite lengths and lengths below 1.0E-4 return null, which every caller treats as
        // nothing to draw.
        if (!Float.isFinite(length) || length < 1.0E-4f) {
            return null;
        }
        return new BoneTransform((ax + bx) * 0.5f, (ay + by) * 0.5f,
                (az + bz) * 0.5f, length, boneRotation(vector.div(length), right, front));
    }

    /**
     * Placement of one bone: world-space midpoint, length, and model rotation. The record is
     * immutable, but its quaternion is mutable and shared through the caches.
     */
    record BoneTransform(float centerX, float centerY, float centerZ, float length, Quaternionf rotation) {
    }

    /**
     * Bounds centre and height of a ModelPart, in blocks.
     */
    private record PartMetrics(float centerX, float centerY, float centerZ, float height) {
    }

    /**
     * Scratch vectors for one thread. Each field has a single role, so boneRotation and
     * computeBoneTransform do not overwrite each other's inputs; direction is copied into down
     * before boneRotation changes anything.
     */
    private static final class RotationScratch {
        final Vector3f direction = new Vector3f();
        final Vector3f down = new Vector3f();
        final Vector3f baseRight = new Vector3f();
        final Vector3f desiredRight = new Vector3f();
        final Vector3f projectedFront = new Vector3f();
        final Vector3f cross = new Vector3f();
    }

    /**
     * Vector from point 7 to point 4, the shoulder points of the arm bones, passed to boneRotation
     * as the right hint.
     */
    private static Vector3f torsoRight(SimulatedCorpse corpse, float partialTick) {
        PointMass leftShoulder = corpse.point(4);
        PointMass rightShoulder = corpse.point(7);
        return new Vector3f(
                leftShoulder.renderX(partialTick) - rightShoulder.renderX(partialTick),
                leftShoulder.renderY(partialTick) - rightShoulder.renderY(partialTick),
                leftShoulder.renderZ(partialTick) - rightShoulder.renderZ(partialTick));
    }

    /**
     * Vector from chest point 1 to point 16, passed to boneRotation as the fallback front hint.
     */
    private static Vector3f torsoFront(SimulatedCorpse corpse, float partialTick) {
        PointMass chest = corpse.point(1);
        PointMass anterior = corpse.point(16);
        return new Vector3f(anterior.renderX(partialTick) - chest.renderX(partialTick),
                anterior.renderY(partialTick) - chest.renderY(partialTick),
                anterior.renderZ(partialTick) - chest.renderZ(partialTick));
    }

    /**
     * Players get the slim or wide player model. Skeleton-kind corpses get the wither or plain
     * skeleton model, chosen by entity path. Other corpses get the drowned or zombie-villager
     * model by path, and the zombie model otherwise. Only the path of the type id is compared, so
     * the namespace does not matter.
     */
    private static HumanoidModel<?> modelFor(SimulatedCorpse corpse) {
        if (corpse.kind() == CorpseKind.PLAYER) {
            return corpse.appearance().slimArms() ? slimPlayerModel : playerModel;
        }
        String path = corpse.entityType().m_135815_();
        if (corpse.kind() == CorpseKind.SKELETON) {
            return path.equals("wither_skeleton") ? witherSkeletonModel : skeletonModel;
        }
        if (path.equals("drowned")) {
            return drownedModel;
        }
        if (path.equals("zombie_villager")) {
            return zombieVillagerModel;
        }
        return zombieModel;
    }

    /**
     * Returns null for types without an outer layer, and callers then skip the overlay pass.
     */
    private static HumanoidModel<?> overlayModelFor(SimulatedCorpse corpse) {
        return switch (corpse.entityType().m_135815_()) {
            case "drowned" -> drownedOuterModel;
            case "stray" -> strayOuterModel;
            default -> null;
        };
    }

    private static ResourceLocation overlayTextureFor(SimulatedCorpse corpse) {
        return switch (corpse.entityType().m_135815_()) {
            case "drowned" -> DROWNED_OUTER_TEXTURE;
            case "stray" -> STRAY_OUTER_TEXTURE;
            default -> null;
        };
    }

    /**
     * Calls m_233569_ on each listed part and m_8009_(true) on the model. These shared instances
     * serve every corpse of their type, so this runs before each use; player models also cover
     * their five outer parts.
     */
    private static void resetModel(HumanoidModel<?> model) {
        model.f_102808_.m_233569_();
        model.f_102809_.m_233569_();
        model.f_102810_.m_233569_();
        model.f_102812_.m_233569_();
        model.f_102811_.m_233569_();
        model.f_102814_.m_233569_();
        model.f_102813_.m_233569_();
        model.m_8009_(true);
        if (model instanceof PlayerModel<?> player) {
            player.f_103378_.m_233569_();
            player.f_103374_.m_233569_();
            player.f_103375_.m_233569_();
            player.f_103376_.m_233569_();
            player.f_103377_.m_233569_();
        }
    }

    /**
     * Bakes all nine models once from their ModelLayers entries. The flag is set last, so if one
     * throws part-way it stays false and the next call rebakes everything.
     */
    private static void ensureModels(Minecraft minecraft) {
        if (initialized) {
            return;
        }
        playerModel = new PlayerModel<>(minecraft.m_167973_().m_171103_(ModelLayers.f_171162_), false);
        slimPlayerModel = new PlayerModel<>(
                minecraft.m_167973_().m_171103_(ModelLayers.f_171166_), true);
        zombieModel = new ZombieModel<>(minecraft.m_167973_().m_171103_(ModelLayers.f_171223_));
        drownedModel = new DrownedModel<>(minecraft.m_167973_().m_171103_(ModelLayers.f_171136_));
        drownedOuterModel = new DrownedModel<>(
                minecraft.m_167973_().m_171103_(ModelLayers.f_171139_));
        zombieVillagerModel = new ZombieVillagerModel<>(
                minecraft.m_167973_().m_171103_(ModelLayers.f_171228_));
        skeletonModel = new SkeletonModel<>(
                minecraft.m_167973_().m_171103_(ModelLayers.f_171236_));
        witherSkeletonModel = new SkeletonModel<>(
                minecraft.m_167973_().m_171103_(ModelLayers.f_171216_));
        strayOuterModel = new SkeletonModel<>(
                minecraft.m_167973_().m_171103_(ModelLayers.f_171250_));
        initialized = true;
    }

    /**
     * Both light helpers pass false as the last argument to CorpseLightSampler.
     */
    private static int bodyLightAt(Minecraft minecraft, SimulatedCorpse corpse,
            float x, float y, float z) {
        return CorpseLightSampler.body(minecraft, corpse, x, y, z, false);
    }

    private static int headLightAt(Minecraft minecraft, SimulatedCorpse corpse,
            float x, float y, float z) {
        return CorpseLightSampler.head(minecraft, corpse, x, y, z, false);
    }

    /**
     * Persistent bone cache for one corpse, shared across frames; an active frame borrows its
     * arrays.
     */
    private static final class BonePoseCache {
        /**
         * Starts at Long.MIN_VALUE, so the first prepare with any other key clears the cache and
         * adopts that key.
         */
        private long key = Long.MIN_VALUE;
        /**
         * True while a frame is using this cache; a second frame for the same corpse then gets a
         * private cache.
         */
        private boolean active;
        private int count;
        private final PointMass[] first = new PointMass[RenderIsolationFrame.MAX_CACHED_BONES];
        private final PointMass[] second = new PointMass[RenderIsolationFrame.MAX_CACHED_BONES];
        private final BoneTransform[] transforms = new BoneTransform[RenderIsolationFrame.MAX_CACHED_BONES];

        /**
         * Keeps cached transforms while the key is unchanged. A new key clears only the first
         * count slots, because remember fills slots in order and later ones stay null.
         */
        private void prepare(long next) {
            if (key == next) {
                return;
            }
            key = next;
            Arrays.fill(first, 0, count, null);
            Arrays.fill(second, 0, count, null);
            Arrays.fill(transforms, 0, count, null);
            count = 0;
        }
    }

    /** Reusable per-render state: the caller's pose snapshot and the corpse's bone transform cache. */
    private static final class RenderIsolationFrame {
        /**
         * Upper bound on remembered bones per corpse pose; any further bones are computed on every
         * request.
         */
        private static final int MAX_CACHED_BONES = 32;

        /**
         * Snapshot of the caller's top matrices, which renderCorpseIsolated restores on exit.
         */
        private final Matrix4f transform = new Matrix4f();
        private final Matrix3f normal = new Matrix3f();
        private final Vector3f cachedTorsoRight = new Vector3f();
        private final Vector3f cachedTorsoFront = new Vector3f();
        /**
         * The cache in use for this render. The bone arrays below alias its arrays, so remember
         * writes straight into it, while boneCount is copied back only in end.
         */
        private BonePoseCache pose;
        private PointMass[] boneFirst;
        private PointMass[] boneSecond;
        private BoneTransform[] boneTransforms;
        private SimulatedCorpse corpse;
        /**
         * The partial tick is stored as raw bits so matches compares exactly.
         */
        private int partialTickBits;
        private int boneCount;
        /**
         * Set once the torso basis has been computed for this frame; cleared in begin and end.
         */
        private boolean torsoBasisReady;

        /**
         * Binds the frame to a corpse. It takes the corpse's shared cache, or a new one if an
         * outer frame already holds the shared cache, marks it active, and clears it when the pose
         * key changed.
         */
        private void begin(SimulatedCorpse corpse, float partialTick) {
            this.corpse = corpse;
            this.partialTickBits = Float.floatToIntBits(partialTick);
            BonePoseCache shared = BONE_POSES.computeIfAbsent(corpse, ignored -> new BonePoseCache());
            pose = shared.active ? new BonePoseCache() : shared;
            pose.active = true;
            pose.prepare(corpse.renderPoseKey(partialTick));
            this.boneFirst = pose.first;
            this.boneSecond = pose.second;
            this.boneTransforms = pose.transforms;
            this.boneCount = pose.count;
            this.torsoBasisReady = false;
        }

        /**
         * Compares the corpse by identity and the partial tick by exact bits, so -0.0 and 0.0 do
         * not match.
         */
        private boolean matches(SimulatedCorpse corpse, float partialTick) {
            return this.corpse == corpse && partialTickBits == Float.floatToIntBits(partialTick);
        }

        /**
         * Linear scan over at most 32 entries using reference equality.
         */
        private BoneTransform find(PointMass first, PointMass second) {
            for (int i = 0; i < boneCount; i++) {
                if (boneFirst[i] == first && boneSecond[i] == second) {
                    return boneTransforms[i];
                }
            }
            return null;
        }

        /**
         * Silently stops remembering once the cache is full.
         */
        private void remember(PointMass first, PointMass second, BoneTransform transform) {
            if (boneCount >= MAX_CACHED_BONES) {
                return;
            }
            boneFirst[boneCount] = first;
            boneSecond[boneCount] = second;
            boneTransforms[boneCount] = transform;
            boneCount++;
        }

        private Vector3f torsoRight(float partialTick) {
            ensureTorsoBasis(partialTick);
            return cachedTorsoRight;
        }

        private Vector3f torsoFront(float partialTick) {
            ensureTorsoBasis(partialTick);
            return cachedTorsoFront;
        }

        /**
         * Computed once per frame from this frame's corpse, so it is valid only between begin and
         * end. The vectors match those of the static torsoRight and torsoFront.
         */
        private void ensureTorsoBasis(float partialTick) {
            if (torsoBasisReady) {
                return;
            }
            PointMass leftShoulder = corpse.point(4);
            PointMass rightShoulder = corpse.point(7);
            cachedTorsoRight.set(leftShoulder.renderX(partialTick) - rightShoulder.renderX(partialTick),
                    leftShoulder.renderY(partialTick) - rightShoulder.renderY(partialTick),
                    leftShoulder.renderZ(partialTick) - rightShoulder.renderZ(partialTick));
            PointMass chest = corpse.point(1);
            PointMass anterior = corpse.point(16);
            cachedTorsoFront.set(anterior.renderX(partialTick) - chest.renderX(partialTick),
                    anterior.renderY(partialTick) - chest.renderY(partialTick),
                    anterior.renderZ(partialTick) - chest.renderZ(partialTick));
            torsoBasisReady = true;
        }

        /**
         * Publishes the bone count to the cache and releases the cache for other frames. It also
         * drops the corpse and array references, so a pooled frame keeps no corpse alive.
         */
        private void end() {
            corpse = null;
            pose.count = boneCount;
            pose.active = false;
            pose = null;
            boneFirst = null;
            boneSecond = null;
            boneTransforms = null;
            boneCount = 0;
            torsoBasisReady = false;
        }
    }

    /**
     * Builds a resource location in the vanilla namespace.
     */
    private static ResourceLocation minecraft(String path) {
        return ResourceLocation.fromNamespaceAndPath("minecraft", path);
    }
}
