/*
 * Draws a simulated corpse as rigid pieces placed between pairs of its interpolated point masses.
 * render picks exactly one path from what the corpse's appearance captured: a polar-bear visual on
 * a quadruped rig, a humanoid visual, a quadruped visual on a quadruped rig, any other
 * whole-entity mesh, or, when none exists, textured cuboids sized by the Dimensions record.
 * renderSkeletalRemains instead draws thin bone-textured cuboids and a skull model. Point indices
 * are read the same way throughout: 0 is the pelvis, 1 the chest, 3 the head, 4 and 7 the
 * shoulders, and 4–6, 7–9, 10–12 and 13–15 are three-point limbs. Every part offsets its world
 * position by the camera position and sits inside a try/finally pair of pose-stack calls; cuboids
 * go through emitCuboid, quad and vertex, and meshes go through renderRigidCentered.
 */
package dev.lanvabex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.lanvabex.CorpseRigProfile;
import dev.lanvabex.client.physics.PointMass;
import dev.lanvabex.client.physics.SimulatedCorpse;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Holds only static helpers and shares no mutable state between calls, so each render call depends
 * only on its arguments and the corpse.
 */
final class RigidBoxCorpseRenderer {
    /**
     * Lower bound on every cuboid half-extent in renderBone, and on the skeletal flat radius, so
     * no bone collapses to a zero-thickness sliver even when the scale factors shrink it.
     */
    private static final float MIN_THICKNESS = 0.025f;
    /**
     * Used both as the bone material texture and as the key for the UV layout lookup, so every
     * skeletal bone samples the same face rectangles.
     */
    private static final ResourceLocation BONE_MATERIAL_TEXTURE =
        ResourceLocation.fromNamespaceAndPath("minecraft", "textures/block/bone_block_side.png");
    /**
     * Only the skull model uses this texture, through its own head material buffer.
     */
    private static final ResourceLocation SKELETON_TEXTURE =
        ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/skeleton/skeleton.png");

    /**
     * The private constructor keeps this helper class from being instantiated.
     */
    private RigidBoxCorpseRenderer() {
    }

    static void renderSkeletalRemains(
        SimulatedCorpse corpse,
        ModelPart skull,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft
    ) {
        // Draws nothing at all when this client field is null.
        if (minecraft.f_91073_ == null) {
            return;
        }

        // A single buffer is requested and shared by every bone, so all segments use one material;
        // the render type built from the bone texture is handed to CorpseAshTextures, which picks
        // the final material.
        VertexConsumer bone = bufferSource.m_6299_(CorpseAshTextures.material(
            corpse,
            BONE_MATERIAL_TEXTURE,
            RenderType.m_110458_(BONE_MATERIAL_TEXTURE)
        ));
        TextureUvCache.UvLayout layout = TextureUvCache.forTexture(BONE_MATERIAL_TEXTURE);
        // The smaller of width and height drives thickness, so a tall, thin body does not get
        // thick bones.
        float sourceWidth = Math.min(corpse.bodyWidth(), corpse.bodyHeight());
        // Example: width 0.6 and height 1.8 give 0.6 * 0.055 = 0.033, which lies inside [0.025,
        // 0.12]; a width of 3.0 would give 0.165 and be capped at 0.12.
        float radius = clamp(sourceWidth * 0.055f, MIN_THICKNESS, 0.12f);
        // Depth is 72% of the radius but never below the minimum: a radius of 0.033 gives 0.0238,
        // which is raised to 0.025, while a radius of 0.077 gives 0.0554.
        float flatRadius = Math.max(MIN_THICKNESS, radius * 0.72f);

        // The pelvis-to-chest spine segment is drawn for every profile before the profile-specific
        // bones.
        renderBone(corpse, 0, 1, radius, flatRadius, layout, poseStack, bone, cameraPosition, partialTick, minecraft);
        // UPRIGHT and QUADRUPED draw the same set of bones; AXIAL draws thin crossbars and no
        // limbs; COMPACT draws only two crossing segments.
        switch (corpse.rigProfile()) {
            case UPRIGHT -> {
                renderBone(corpse, 1, 2, radius * 0.80f, flatRadius, layout, poseStack, bone, cameraPosition, partialTick, minecraft);
                // Point 4 to point 7 is a crossbar between the two shoulder roots, and 10 to 13 is
                // the matching bar between the hind or leg roots, made slightly thicker.
                renderBone(corpse, 4, 7, radius * 0.82f, flatRadius, layout, poseStack, bone, cameraPosition, partialTick, minecraft);
                renderBone(corpse, 10, 13, radius * 0.88f, flatRadius, layout, poseStack, bone, cameraPosition, partialTick, minecraft);
                renderJointedLimb(corpse, 4, 5, 6, radius, flatRadius, layout, poseStack, bone, cameraPosition, partialTick, minecraft);
                renderJointedLimb(corpse, 7, 8, 9, radius, flatRadius, layout, poseStack, bone, cameraPosition, partialTick, minecraft);
                // Legs are 8% thicker than arms; the flat radius is not scaled, so only the width
                // changes.
                renderJointedLimb(corpse, 10, 11, 12, radius * 1.08f, flatRadius, layout, poseStack, bone, cameraPosition, partialTick, minecraft);
                renderJointedLimb(corpse, 13, 14, 15, radius * 1.08f, flatRadius, layout, poseStack, bone, cameraPosition, partialTick, minecraft);
            }
            case AXIAL -> {
                renderBone(corpse, 1, 2, radius * 0.82f, flatRadius, layout, poseStack, bone, cameraPosition, partialTick, minecraft);
                // Once the head has detached, the neck-to-head segment is skipped so no bone
                // bridges the gap to the separated skull.
                if (!corpse.headDetached()) {
                    renderBone(corpse, 2, 3, radius * 0.72f, flatRadius, layout, poseStack, bone, cameraPosition, partialTick, minecraft);
                }
                renderBone(corpse, 4, 7, radius * 0.65f, flatRadius, layout, poseStack, bone, cameraPosition, partialTick, minecraft);
                renderBone(corpse, 10, 13, radius * 0.62f, flatRadius, layout, poseStack, bone, cameraPosition, partialTick, minecraft);
            }
            case QUADRUPED -> {
                renderBone(corpse, 1, 2, radius * 0.80f, flatRadius, layout, poseStack, bone, cameraPosition, partialTick, minecraft);
                renderBone(corpse, 4, 7, radius * 0.82f, flatRadius, layout, poseStack, bone, cameraPosition, partialTick, minecraft);
                renderBone(corpse, 10, 13, radius * 0.88f, flatRadius, layout, poseStack, bone, cameraPosition, partialTick, minecraft);
                renderJointedLimb(corpse, 4, 5, 6, radius, flatRadius, layout, poseStack, bone, cameraPosition, partialTick, minecraft);
                renderJointedLimb(corpse, 7, 8, 9, radius, flatRadius, layout, poseStack, bone, cameraPosition, partialTick, minecraft);
                renderJointedLimb(corpse, 10, 11, 12, radius * 1.08f, flatRadius, layout, poseStack, bone, cameraPosition, partialTick, minecraft);
                renderJointedLimb(corpse, 13, 14, 15, radius * 1.08f, flatRadius, layout, poseStack, bone, cameraPosition, partialTick, minecraft);
            }
            case COMPACT -> {
                // The two diagonals 4→13 and 7→10 form an X across the limb roots, which stands in
                // for the whole skeleton of a compact body.
                renderBone(corpse, 4, 13, radius, flatRadius, layout, poseStack, bone, cameraPosition, partialTick, minecraft);
                renderBone(corpse, 7, 10, radius, flatRadius, layout, poseStack, bone, cameraPosition, partialTick, minecraft);
            }
        }
        // The skull is drawn only while the corpse reports its head as visible, independent of the
        // bones above.
        if (corpse.headRenderVisible()) {
            // UPRIGHT keeps the corpse's own head scale, and the other profiles derive one from
            // width. Example: an AXIAL width of 0.7 gives 0.7 / 1.35 ≈ 0.52, and a QUADRUPED width
            // of 1.4 gives 1.27; a COMPACT sourceWidth of 0.4 gives 0.47.
            float scale = switch (corpse.rigProfile()) {
                case UPRIGHT -> corpse.headScale();
                case AXIAL -> clamp(corpse.bodyWidth() / 1.35f, 0.35f, 1.30f);
                case QUADRUPED -> clamp(corpse.bodyWidth() / 1.10f, 0.45f, 1.55f);
                case COMPACT -> clamp(sourceWidth / 0.85f, 0.30f, 0.90f);
            };
            // The skull goes through the shared head routine with a separate head material, so it
            // can use a different material from the bones.
            CorpseRenderer.renderHead(
                skull,
                corpse,
                scale,
                poseStack,
                bufferSource.m_6299_(CorpseAshTextures.headMaterial(
                    corpse,
                    SKELETON_TEXTURE,
                    RenderType.m_110458_(SKELETON_TEXTURE)
                )),
                cameraPosition,
                partialTick,
                minecraft
            );
        }
    }

    /**
     * Splits a three-point limb into an upper and a lower segment at the middle point.
     */
    private static void renderJointedLimb(
        SimulatedCorpse corpse,
        int proximal,
        int joint,
        int distal,
        float radius,
        float flatRadius,
        TextureUvCache.UvLayout layout,
        PoseStack poseStack,
        VertexConsumer bone,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft
    ) {
        renderBone(corpse, proximal, joint, radius, flatRadius, layout, poseStack, bone, cameraPosition, partialTick, minecraft);
        // The lower segment is 18% thinner in both directions. Example: radius 0.05 and flat
        // radius 0.036 become 0.041 and 0.0295, and renderBone still floors both at 0.025.
        renderBone(corpse, joint, distal, radius * 0.82f, flatRadius * 0.82f, layout, poseStack, bone, cameraPosition, partialTick, minecraft);
    }

    /**
     * The branches are tried in a fixed order and each one returns, so only one representation is
     * drawn per call; reordering them changes which visual wins when an appearance carries more
     * than one.
     */
    static void render(
        SimulatedCorpse corpse,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft
    ) {
        // Returns without drawing when this client field is null, the same as the skeletal path.
        if (minecraft.f_91073_ == null) {
            return;
        }
        CapturedPolarBearVisual polarBear = corpse.appearance().capturedPolarBearVisual();
        // A polar-bear visual on a rig that is not quadruped is ignored here and falls through to
        // the checks below.
        if (polarBear != null && corpse.rigProfile() == dev.lanvabex.CorpseRigProfile.QUADRUPED) {
            renderPolarBear(
                polarBear,
                corpse,
                poseStack,
                bufferSource,
                cameraPosition,
                partialTick,
                minecraft
            );
            return;
        }
        CapturedHumanoidVisual capturedVisual = corpse.appearance().capturedVisual();
        // The humanoid visual is used whatever the rig profile is.
        if (capturedVisual != null) {
            renderCaptured(
                capturedVisual,
                corpse,
                poseStack,
                bufferSource,
                cameraPosition,
                partialTick,
                minecraft
            );
            return;
        }
        CapturedEntityVisual wholeModel = corpse.appearance().capturedEntityVisual();
        // The pattern match both tests the type and binds it; a quadruped visual on a
        // non-quadruped rig is not dropped but falls through to the generic whole-model branch
        // below.
        if (
            wholeModel instanceof CapturedQuadrupedVisual quadruped &&
            corpse.rigProfile() == dev.lanvabex.CorpseRigProfile.QUADRUPED
        ) {
            renderQuadruped(quadruped, corpse, poseStack, bufferSource, cameraPosition, partialTick, minecraft);
            return;
        }
        if (wholeModel != null) {
            renderWholeModel(
                wholeModel,
                corpse,
                poseStack,
                bufferSource,
                cameraPosition,
                partialTick,
                minecraft
            );
            return;
        }

        // Fallback when nothing was captured: body and limbs share this buffer, and the head gets
        // its own head material further down.
        VertexConsumer buffer = bufferSource.m_6299_(CorpseAshTextures.material(
            corpse,
            corpse.texture(),
            RenderType.m_110458_(corpse.texture())
        ));
        TextureUvCache.UvLayout layout = TextureUvCache.forTexture(corpse.texture());
        CorpseRigProfile rigProfile = corpse.rigProfile();
        // The last argument is the head scale: 1.5 for babies, otherwise 1.0. It survives the
        // [0.8, 1.8] clamp in forProfile, and only the UPRIGHT profile multiplies it in.
        Dimensions dimensions = Dimensions.forProfile(rigProfile, corpse.bodyWidth(), corpse.bodyHeight(), corpse.baby()
            ? 1.5f
            : 1.0f);

        // The torso runs from chest (anchor) to pelvis (tip), the reverse order of the skeletal
        // spine segment.
        renderBone(corpse, 1, 0, dimensions.torsoHalfWidth, dimensions.torsoHalfDepth, layout, poseStack, buffer, cameraPosition, partialTick, minecraft);
        // COMPACT sets drawHead to false, so neither the neck nor the head cuboid is drawn for it.
        if (dimensions.drawHead) {
            renderBone(corpse, 1, 2, dimensions.neckHalfWidth, dimensions.neckHalfDepth, layout, poseStack, buffer, cameraPosition, partialTick, minecraft);
            renderHead(
                corpse,
                dimensions,
                layout,
                poseStack,
                bufferSource.m_6299_(CorpseAshTextures.headMaterial(
                    corpse,
                    corpse.texture(),
                    RenderType.m_110458_(corpse.texture())
                )),
                cameraPosition,
                partialTick,
                minecraft
            );
        }
        // Each limb becomes one straight cuboid from its root to its end point; the middle joint
        // (5, 8, 11, 14) is skipped, so these limbs never bend.
        if (dimensions.drawLimbs) {
            renderLimb(corpse, 4, 6, dimensions.armHalfWidth, dimensions.armHalfDepth, layout, poseStack, buffer, cameraPosition, partialTick, minecraft);
            renderLimb(corpse, 7, 9, dimensions.armHalfWidth, dimensions.armHalfDepth, layout, poseStack, buffer, cameraPosition, partialTick, minecraft);
            renderLimb(corpse, 10, 12, dimensions.legHalfWidth, dimensions.legHalfDepth, layout, poseStack, buffer, cameraPosition, partialTick, minecraft);
            renderLimb(corpse, 13, 15, dimensions.legHalfWidth, dimensions.legHalfDepth, layout, poseStack, buffer, cameraPosition, partialTick, minecraft);
        }
    }

    /**
     * Places the captured polar-bear meshes on the spine and limbs, with the leg meshes stretched
     * to their simulated lengths.
     */
    private static void renderPolarBear(
        CapturedPolarBearVisual visual,
        SimulatedCorpse corpse,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft
    ) {
        VertexConsumer buffer = bufferSource.m_6299_(CorpseAshTextures.material(
            corpse,
            visual.texture(),
            visual.renderType()
        ));
        // Example: a body width of 1.4 gives a scale of 1.2, and a width of 0.7 gives 0.6.
        float bodyScale = 1.2f * corpse.bodyWidth() / 1.4f;
        renderPolarBody(visual.body(), corpse, bodyScale, poseStack, buffer, cameraPosition, partialTick, minecraft);
        // Legs reuse the humanoid mesh-bone path: width scaled by bodyScale, length stretched to
        // the simulated distance.
        renderMeshBone(visual.leftFrontLeg(), corpse, 4, 6, bodyScale, poseStack, buffer, cameraPosition, partialTick, minecraft);
        renderMeshBone(visual.rightFrontLeg(), corpse, 7, 9, bodyScale, poseStack, buffer, cameraPosition, partialTick, minecraft);
        renderMeshBone(visual.leftHindLeg(), corpse, 10, 12, bodyScale, poseStack, buffer, cameraPosition, partialTick, minecraft);
        renderMeshBone(visual.rightHindLeg(), corpse, 13, 15, bodyScale, poseStack, buffer, cameraPosition, partialTick, minecraft);
        // A baby's head is a third larger than its body scale: 0.6 becomes 0.8.
        float headScale = bodyScale * (corpse.baby() ? 1.3333334f : 1.0f);
        renderPolarHead(
            visual.head(),
            corpse,
            headScale,
            poseStack,
            bufferSource.m_6299_(CorpseAshTextures.headMaterial(corpse, visual.texture(), visual.renderType())),
            cameraPosition,
            partialTick,
            minecraft
        );
    }

    /**
     * Draws up to three passes over the same geometry: the base material, an optional overlay, and
     * an optional decoration visual.
     */
    private static void renderQuadruped(
        CapturedQuadrupedVisual visual,
        SimulatedCorpse corpse,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft
    ) {
        renderQuadrupedPass(
            visual,
            corpse,
            poseStack,
            bufferSource.m_6299_(CorpseAshTextures.material(corpse, visual.texture(), visual.renderType())),
            bufferSource.m_6299_(CorpseAshTextures.headMaterial(corpse, visual.texture(), visual.renderType())),
            cameraPosition,
            partialTick,
            minecraft
        );
        // The overlay buffers come directly from the overlay render type, not through
        // CorpseAshTextures, and both the overlay and the decoration are skipped once the corpse
        // is ashed.
        if (!corpse.ashed() && visual.overlayRenderType() != null) {
            renderQuadrupedPass(
                visual,
                corpse,
                poseStack,
                bufferSource.m_6299_(visual.overlayRenderType()),
                bufferSource.m_6299_(visual.overlayRenderType()),
                cameraPosition,
                partialTick,
                minecraft
            );
        }
        // The decoration is itself a quadruped visual with its own meshes, bindings, texture and
        // render type, drawn with the same spine anchor logic.
        if (!corpse.ashed() && visual.decoration() != null) {
            CapturedQuadrupedVisual decoration = visual.decoration();
            renderQuadrupedPass(
                decoration,
                corpse,
                poseStack,
                bufferSource.m_6299_(CorpseAshTextures.material(corpse, decoration.texture(), decoration.renderType())),
                bufferSource.m_6299_(CorpseAshTextures.headMaterial(corpse, decoration.texture(), decoration.renderType())),
                cameraPosition,
                partialTick,
                minecraft
            );
        }
    }

    /**
     * Computes the spine anchor and spine frame once and passes them to the legs and head, so
     * their joint bindings attach in the torso's frame.
     */
    private static void renderQuadrupedPass(
        CapturedQuadrupedVisual visual,
        SimulatedCorpse corpse,
        PoseStack poseStack,
        VertexConsumer buffer,
        VertexConsumer headBuffer,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft
    ) {
        PointMass pelvis = corpse.point(0);
        PointMass chest = corpse.point(1);
        // The spine anchor is the midpoint of pelvis and chest. Example: pelvis (0, 1, 0) and
        // chest (0, 1, 1) give (0, 1, 0.5).
        Vector3f spineAnchor = new Vector3f(
            (pelvis.renderX(partialTick) + chest.renderX(partialTick)) * 0.5f,
            (pelvis.renderY(partialTick) + chest.renderY(partialTick)) * 0.5f,
            (pelvis.renderZ(partialTick) + chest.renderZ(partialTick)) * 0.5f
        );
        // The frame ignores the head direction, so the limb joints follow the torso alone;
        // renderQuadrupedBody recomputes the same anchor and frame itself.
        Quaternionf spineFrame = polarFrame(corpse, partialTick, false);
        renderQuadrupedBody(
            visual.body(),
            visual.bodyBinding(),
            corpse,
            visual.modelScale(),
            poseStack,
            buffer,
            cameraPosition,
            partialTick,
            minecraft
        );
        // Joint binding 0 belongs to the head, and bindings 1 to 4 are the left-front,
        // right-front, left-hind and right-hind legs, matched to point ranges 4–6, 7–9, 10–12 and
        // 13–15.
        renderQuadrupedBone(visual.leftFrontLeg(), visual.leftFrontBinding(), visual.joint(1), spineAnchor, spineFrame, corpse, 4, 6, visual.modelScale(), poseStack, buffer, cameraPosition, partialTick, minecraft);
        renderQuadrupedBone(visual.rightFrontLeg(), visual.rightFrontBinding(), visual.joint(2), spineAnchor, spineFrame, corpse, 7, 9, visual.modelScale(), poseStack, buffer, cameraPosition, partialTick, minecraft);
        renderQuadrupedBone(visual.leftHindLeg(), visual.leftHindBinding(), visual.joint(3), spineAnchor, spineFrame, corpse, 10, 12, visual.modelScale(), poseStack, buffer, cameraPosition, partialTick, minecraft);
        renderQuadrupedBone(visual.rightHindLeg(), visual.rightHindBinding(), visual.joint(4), spineAnchor, spineFrame, corpse, 13, 15, visual.modelScale(), poseStack, buffer, cameraPosition, partialTick, minecraft);
        renderQuadrupedHead(
            visual.head(),
            visual.headBinding(),
            visual.joint(0),
            spineAnchor,
            spineFrame,
            corpse,
            visual.modelScale(),
            poseStack,
            headBuffer,
            cameraPosition,
            partialTick,
            minecraft
        );
    }

    /**
     * The pivot is the spine midpoint plus the binding's offset rotated into the spine frame, and
     * the mesh is scaled uniformly by the model scale.
     */
    private static void renderQuadrupedBody(
        ArticulatedPartMesh mesh,
        CapturedQuadrupedVisual.PartBinding binding,
        SimulatedCorpse corpse,
        float modelScale,
        PoseStack poseStack,
        VertexConsumer buffer,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft
    ) {
        if (!corpse.bodyRenderVisible()) {
            return;
        }
        PointMass pelvis = corpse.point(0);
        PointMass chest = corpse.point(1);
        float anchorX = (pelvis.renderX(partialTick) + chest.renderX(partialTick)) * 0.5f;
        float anchorY = (pelvis.renderY(partialTick) + chest.renderY(partialTick)) * 0.5f;
        float anchorZ = (pelvis.renderZ(partialTick) + chest.renderZ(partialTick)) * 0.5f;
        Quaternionf spineFrame = polarFrame(corpse, partialTick, false);
        // Example: an offset of (0, 0.2, 0) under an identity frame puts the pivot 0.2 above the
        // midpoint; under a tilted frame the same offset tilts with the torso.
        Vector3f offset = rotatedOffset(binding, spineFrame);
        float x = anchorX + offset.x;
        float y = anchorY + offset.y;
        float z = anchorZ + offset.z;
        // The try/finally pairs the two pose-stack calls, so the second one still runs if
        // rendering throws and later parts are not drawn in a leftover transform.
        poseStack.m_85836_();
        try {
            // Subtracting the camera position makes the translation camera-relative.
            poseStack.m_85837_(x - cameraPosition.f_82479_, y - cameraPosition.f_82480_, z - cameraPosition.f_82481_);
            poseStack.m_252781_(spineFrame);
            poseStack.m_85841_(modelScale, modelScale, modelScale);
            mesh.renderRigidCentered(poseStack, buffer, bodyLightAt(minecraft, corpse, x, y, z), 1.0f, 1.0f, 1.0f, 1.0f);
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * Stretches a leg mesh to the simulated bone length and hangs it from its joint on the torso
     * rather than from the bone's center.
     */
    private static void renderQuadrupedBone(
        ArticulatedPartMesh mesh,
        CapturedQuadrupedVisual.PartBinding binding,
        CapturedQuadrupedVisual.JointBinding jointBinding,
        Vector3f spineAnchor,
        Quaternionf spineFrame,
        SimulatedCorpse corpse,
        int start,
        int child,
        float modelScale,
        PoseStack poseStack,
        VertexConsumer buffer,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft
    ) {
        if (!corpse.bodyRenderVisible()) {
            return;
        }
        PointMass anchor = corpse.point(start);
        PointMass tip = corpse.point(child);
        // boneTransform gives the rotation and length from the start point to the child point; a
        // null result means there is no usable bone this frame.
        CorpseRenderer.BoneTransform transform = CorpseRenderer.boneTransform(corpse, anchor, tip, partialTick);
        if (transform == null || mesh.isEmpty()) {
            return;
        }
        Quaternionf distalFrame = transform.rotation();
        // Stretch the limb mesh along its length to match the simulated bone.
        float verticalScale = transform.length() / binding.restLength();
        // A rest length of zero gives an infinite or NaN ratio, and a zero length gives zero;
        // either way the part is skipped instead of drawn with a broken scale.
        if (!Float.isFinite(verticalScale) || verticalScale <= 0.0f) {
            return;
        }
        // The joint center is built from both frames and the stretch, so the top of the leg stays
        // attached at the shoulder or hip while the bone swings.
        Vector3f joint = jointBinding.center(spineAnchor, spineFrame, distalFrame, verticalScale);
        float pivotX = joint.x;
        float pivotY = joint.y;
        float pivotZ = joint.z;
        poseStack.m_85836_();
        try {
            poseStack.m_85837_(pivotX - cameraPosition.f_82479_, pivotY - cameraPosition.f_82480_, pivotZ - cameraPosition.f_82481_);
            poseStack.m_252781_(distalFrame);
            // Only the local Y axis is stretched, so the leg gets longer without getting thicker.
            poseStack.m_85841_(modelScale, modelScale * verticalScale, modelScale);
            mesh.renderRigidCentered(poseStack, buffer, bodyLightAt(minecraft, corpse, pivotX, pivotY, pivotZ), 1.0f, 1.0f, 1.0f, 1.0f);
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * Same as the quadruped body, except that no binding offset is added, so the mesh is centered
     * exactly on the pelvis-chest midpoint.
     */
    private static void renderPolarBody(
        ArticulatedPartMesh mesh,
        SimulatedCorpse corpse,
        float modelScale,
        PoseStack poseStack,
        VertexConsumer buffer,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft
    ) {
        if (!corpse.bodyRenderVisible()) {
            return;
        }
        PointMass pelvis = corpse.point(0);
        PointMass chest = corpse.point(1);
        float x = (pelvis.renderX(partialTick) + chest.renderX(partialTick)) * 0.5f;
        float y = (pelvis.renderY(partialTick) + chest.renderY(partialTick)) * 0.5f;
        float z = (pelvis.renderZ(partialTick) + chest.renderZ(partialTick)) * 0.5f;
        poseStack.m_85836_();
        try {
            poseStack.m_85837_(x - cameraPosition.f_82479_, y - cameraPosition.f_82480_, z - cameraPosition.f_82481_);
            poseStack.m_252781_(polarFrame(corpse, partialTick, false));
            poseStack.m_85841_(modelScale, modelScale, modelScale);
            mesh.renderRigidCentered(poseStack, buffer, bodyLightAt(minecraft, corpse, x, y, z), 1.0f, 1.0f, 1.0f, 1.0f);
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * Draws the polar-bear head mesh at the head point with the corpse's head rotation, using head
     * lighting.
     */
    private static void renderPolarHead(
        ArticulatedPartMesh mesh,
        SimulatedCorpse corpse,
        float scale,
        PoseStack poseStack,
        VertexConsumer buffer,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft
    ) {
        if (!corpse.headRenderVisible()) {
            return;
        }
        // The camera is replaced by the corpse's head camera before it is subtracted; every head
        // routine here does the same, so heads and bodies can use different reference points.
        cameraPosition = corpse.headRenderCamera(cameraPosition);
        PointMass head = corpse.point(3);
        float x = head.renderX(partialTick);
        float y = head.renderY(partialTick);
        float z = head.renderZ(partialTick);
        poseStack.m_85836_();
        try {
            poseStack.m_85837_(x - cameraPosition.f_82479_, y - cameraPosition.f_82480_, z - cameraPosition.f_82481_);
            poseStack.m_252781_(corpse.headRotation(partialTick));
            poseStack.m_85841_(scale, scale, scale);
            mesh.renderRigidCentered(poseStack, buffer, headLightAt(minecraft, corpse, x, y, z), 1.0f, 1.0f, 1.0f, 1.0f);
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * An attached head is oriented along the neck (points 2→3); a detached head uses the corpse's
     * own head rotation and position.
     */
    private static void renderQuadrupedHead(
        ArticulatedPartMesh mesh,
        CapturedQuadrupedVisual.PartBinding binding,
        CapturedQuadrupedVisual.JointBinding jointBinding,
        Vector3f spineAnchor,
        Quaternionf spineFrame,
        SimulatedCorpse corpse,
        float modelScale,
        PoseStack poseStack,
        VertexConsumer buffer,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft
    ) {
        if (!corpse.headRenderVisible()) {
            return;
        }
        cameraPosition = corpse.headRenderCamera(cameraPosition);
        PointMass head = corpse.point(3);
        float anchorX = head.renderX(partialTick);
        float anchorY = head.renderY(partialTick);
        float anchorZ = head.renderZ(partialTick);
        // When attached, polarFrame is asked for the neck direction instead of the spine
        // direction, so the head turns with the neck while the shoulders still fix its roll.
        Quaternionf frame = corpse.headDetached()
            ? corpse.headRotation(partialTick)
            : polarFrame(corpse, partialTick, true);
        // The offset pivot computed here is kept only for a detached head.
        Vector3f offset = rotatedOffset(binding, frame);
        float pivotX = anchorX + offset.x;
        float pivotY = anchorY + offset.y;
        float pivotZ = anchorZ + offset.z;
        // An attached head is pinned to its neck joint on the torso.
        if (!corpse.headDetached()) {
            // A stretch of 1.0 means the neck joint is placed without any length scaling, unlike
            // the legs.
            Vector3f attached = jointBinding.center(spineAnchor, spineFrame, frame, 1.0f);
            pivotX = attached.x;
            pivotY = attached.y;
            pivotZ = attached.z;
        }
        poseStack.m_85836_();
        try {
            poseStack.m_85837_(pivotX - cameraPosition.f_82479_, pivotY - cameraPosition.f_82480_, pivotZ - cameraPosition.f_82481_);
            poseStack.m_252781_(frame);
            poseStack.m_85841_(modelScale, modelScale, modelScale);
            mesh.renderRigidCentered(poseStack, buffer, headLightAt(minecraft, corpse, pivotX, pivotY, pivotZ), 1.0f, 1.0f, 1.0f, 1.0f);
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * Rotates the binding's fixed offset into the given frame and returns a new vector.
     */
    private static Vector3f rotatedOffset(
        CapturedQuadrupedVisual.PartBinding binding,
        Quaternionf frame
    ) {
        return new Vector3f(binding.offsetX(), binding.offsetY(), binding.offsetZ()).rotate(frame);
    }

    // Builds an orthonormal frame from the shoulder axis and the spine (or neck) direction.
    private static Quaternionf polarFrame(
        SimulatedCorpse corpse,
        float partialTick,
        boolean includeHeadDirection
    ) {
        // The lateral axis runs from the right shoulder (7) to the left shoulder (4).
        PointMass leftShoulder = corpse.point(4);
        PointMass rightShoulder = corpse.point(7);
        Vector3f lateral = new Vector3f(
            leftShoulder.renderX(partialTick) - rightShoulder.renderX(partialTick),
            leftShoulder.renderY(partialTick) - rightShoulder.renderY(partialTick),
            leftShoulder.renderZ(partialTick) - rightShoulder.renderZ(partialTick)
        );
        // With the head direction, the forward axis runs from neck point 2 to head point 3;
        // otherwise it runs from pelvis 0 to chest 1.
        PointMass back = includeHeadDirection ? corpse.point(2) : corpse.point(0);
        PointMass front = includeHeadDirection ? corpse.point(3) : corpse.point(1);
        Vector3f direction = new Vector3f(
            front.renderX(partialTick) - back.renderX(partialTick),
            front.renderY(partialTick) - back.renderY(partialTick),
            front.renderZ(partialTick) - back.renderZ(partialTick)
        );
        // A squared length under 1e-8 means a length under 1e-4; a frame cannot be built from such
        // a vector, so the identity rotation is returned.
        if (
            lateral.lengthSquared() < 0.00000001f ||
            direction.lengthSquared() < 0.00000001f
        ) {
            return new Quaternionf();
        }
        lateral.normalize();
        // Removes the lateral component from the forward direction. Example: lateral (1, 0, 0) and
        // direction (0.3, 1, 0) give a dot product of 0.3, leaving (0, 1, 0).
        direction.fma(-direction.dot(lateral), lateral);
        // If the spine runs parallel to the shoulder line, nothing is left after the projection,
        // so the identity rotation is returned.
        if (direction.lengthSquared() < 0.00000001f) {
            return new Quaternionf();
        }
        direction.normalize();
        // The cross product of two perpendicular unit vectors completes the third axis;
        // normalizing only absorbs rounding error.
        Vector3f normal = new Vector3f(lateral).cross(direction).normalize();
        // The three axes are handed to boneRotation in the order normal, lateral, direction, and
        // that order decides how the mesh axes line up.
        return CorpseRenderer.boneRotation(normal, lateral, direction);
    }

    /**
     * Each material pass draws every present humanoid part with its own body and head buffers,
     * then the outer skin for that pass; blood is drawn once, after all passes.
     */
    private static void renderCaptured(
        CapturedHumanoidVisual visual,
        SimulatedCorpse corpse,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft
    ) {
        // The body scale sets only the width of the parts; their length always comes from the
        // simulated bone.
        float scale = corpse.bodyScale();
        for (CapturedHumanoidVisual.MaterialPass pass : visual.materialPasses()) {
            VertexConsumer buffer = bufferSource.m_6299_(CorpseAshTextures.material(
                corpse,
                pass.texture(),
                pass.renderType()
            ));
            VertexConsumer headBuffer = bufferSource.m_6299_(CorpseAshTextures.headMaterial(
                corpse,
                pass.texture(),
                pass.renderType()
            ));
            // Parts that are null or empty are skipped one by one, so a pass may hold only some of
            // the meshes.
            if (present(pass.body())) {
                // As in the cuboid fallback, the body runs from chest to pelvis.
                renderMeshBone(pass.body(), corpse, 1, 0, scale, poseStack, buffer, cameraPosition, partialTick, minecraft);
            }
            if (present(pass.leftArm())) {
                renderMeshBone(pass.leftArm(), corpse, 4, 6, scale, poseStack, buffer, cameraPosition, partialTick, minecraft);
            }
            if (present(pass.rightArm())) {
                renderMeshBone(pass.rightArm(), corpse, 7, 9, scale, poseStack, buffer, cameraPosition, partialTick, minecraft);
            }
            if (present(pass.leftLeg())) {
                renderMeshBone(pass.leftLeg(), corpse, 10, 12, scale, poseStack, buffer, cameraPosition, partialTick, minecraft);
            }
            if (present(pass.rightLeg())) {
                renderMeshBone(pass.rightLeg(), corpse, 13, 15, scale, poseStack, buffer, cameraPosition, partialTick, minecraft);
            }
            if (present(pass.head())) {
                renderCapturedHead(
                    pass.head(),
                    corpse,
                    corpse.headScale(),
                    poseStack,
                    headBuffer,
                    cameraPosition,
                    partialTick,
                    minecraft
                );
            }
            // The hat is drawn at the same head point, rotation and scale as the head, but only
            // when the appearance marks it visible.
            if (present(pass.hat()) && corpse.appearance().hatVisible()) {
                renderCapturedHead(
                    pass.hat(),
                    corpse,
                    corpse.headScale(),
                    poseStack,
                    headBuffer,
                    cameraPosition,
                    partialTick,
                    minecraft
                );
            }
            // The outer skin gets the pass's body buffer, not its head buffer.
            CorpseRenderer.renderCapturedPlayerOuterSkin(
                pass,
                corpse,
                poseStack,
                buffer,
                cameraPosition,
                partialTick,
                minecraft
            );
        }
        // Blood receives the buffer source instead of a single buffer, so it can choose its own
        // materials.
        CorpseRenderer.renderCapturedBloodVisual(
            visual,
            corpse,
            poseStack,
            bufferSource,
            cameraPosition,
            partialTick,
            minecraft
        );
    }

    /**
     * Treats a null mesh and an empty mesh the same way: both count as absent.
     */
    private static boolean present(ArticulatedPartMesh mesh) {
        return mesh != null && !mesh.isEmpty();
    }

    /**
     * Places a single mesh for the whole entity, choosing its pose from the rig profile.
     */
    private static void renderWholeModel(
        CapturedEntityVisual visual,
        SimulatedCorpse corpse,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft
    ) {
        if (!corpse.bodyRenderVisible()) {
            return;
        }
        // The mesh is read without a null check here, unlike the humanoid parts, which are
        // filtered through present.
        ArticulatedPartMesh mesh = visual.mesh();
        if (mesh.isEmpty()) {
            return;
        }
        PointMass pelvis = corpse.point(0);
        PointMass chest = corpse.point(1);
        float pelvisX = pelvis.renderX(partialTick);
        float pelvisY = pelvis.renderY(partialTick);
        float pelvisZ = pelvis.renderZ(partialTick);
        float chestX = chest.renderX(partialTick);
        float chestY = chest.renderY(partialTick);
        float chestZ = chest.renderZ(partialTick);
        float centerX;
        float centerY;
        float centerZ;
        Quaternionf rotation;
        // UPRIGHT and COMPACT take their orientation from the chest-to-pelvis bone; the other
        // profiles use the shoulder-and-spine frame at the spine midpoint.
        if (
            corpse.rigProfile() == CorpseRigProfile.UPRIGHT ||
            corpse.rigProfile() == CorpseRigProfile.COMPACT
        ) {
            CorpseRenderer.BoneTransform frame =
                CorpseRenderer.boneTransform(corpse, chest, pelvis, partialTick);
            // A null bone transform means no pose is available, so nothing is drawn.
            if (frame == null) {
                return;
            }
            rotation = frame.rotation();
            centerX = frame.centerX();
            centerY = frame.centerY();
            centerZ = frame.centerZ();
            if (corpse.rigProfile() == CorpseRigProfile.UPRIGHT) {
                // The rotated unit Y axis is named directionDown. Example: a body height of 1.8
                // gives a raise of 0.18, and the center becomes the pelvis moved 0.18 against that
                // axis instead of the bone midpoint.
                Vector3f directionDown = new Vector3f(0.0f, 1.0f, 0.0f).rotate(rotation);
                float raise = corpse.bodyHeight() * 0.10f;
                centerX = pelvisX - directionDown.x * raise;
                centerY = pelvisY - directionDown.y * raise;
                centerZ = pelvisZ - directionDown.z * raise;
            }
        } else {
            // The polar frame here ignores the neck, so a whole-entity mesh on these rigs follows
            // the torso alone.
            rotation = polarFrame(corpse, partialTick, false);
            centerX = (pelvisX + chestX) * 0.5f;
            centerY = (pelvisY + chestY) * 0.5f;
            centerZ = (pelvisZ + chestZ) * 0.5f;
        }
        float modelScale = visual.modelScale();
        // The buffer is requested only after every early return, so nothing is requested when the
        // part will not be drawn.
        VertexConsumer buffer = bufferSource.m_6299_(CorpseAshTextures.material(
            corpse,
            visual.texture(),
            visual.renderType()
        ));
        poseStack.m_85836_();
        try {
            poseStack.m_85837_(centerX - cameraPosition.f_82479_, centerY - cameraPosition.f_82480_, centerZ - cameraPosition.f_82481_);
            poseStack.m_252781_(rotation);
            poseStack.m_85841_(modelScale, modelScale, modelScale);
            mesh.renderRigidCentered(poseStack, buffer, bodyLightAt(minecraft, corpse, centerX, centerY, centerZ), 1.0f, 1.0f, 1.0f, 1.0f);
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * Fits a mesh between two points: X and Z are scaled by widthScale, and Y by the bone length
     * over the mesh height.
     */
    private static void renderMeshBone(
        ArticulatedPartMesh mesh,
        SimulatedCorpse corpse,
        int start,
        int child,
        float widthScale,
        PoseStack poseStack,
        VertexConsumer buffer,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft
    ) {
        if (!corpse.bodyRenderVisible()) {
            return;
        }
        PointMass anchor = corpse.point(start);
        PointMass tip = corpse.point(child);
        CorpseRenderer.BoneTransform transform = CorpseRenderer.boneTransform(corpse, anchor, tip, partialTick);
        if (transform == null || mesh.isEmpty()) {
            return;
        }
        poseStack.m_85836_();
        try {
            poseStack.m_85837_(
                transform.centerX() - cameraPosition.f_82479_,
                transform.centerY() - cameraPosition.f_82480_,
                transform.centerZ() - cameraPosition.f_82481_
            );
            poseStack.m_252781_(transform.rotation());
            // Example: a mesh height of 0.75 and a bone length of 0.6 give a Y scale of 0.8,
            // squashing the mesh to the simulated length.
            poseStack.m_85841_(widthScale, transform.length() / mesh.height(), widthScale);
            mesh.renderRigidCentered(
                poseStack,
                buffer,
                bodyLightAt(minecraft, corpse, transform.centerX(), transform.centerY(), transform.centerZ()),
                1.0f,
                1.0f,
                1.0f,
                1.0f
            );
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * Draws a humanoid head or hat mesh at point 3 with the corpse's head rotation and a uniform
     * scale.
     */
    private static void renderCapturedHead(
        ArticulatedPartMesh mesh,
        SimulatedCorpse corpse,
        float scale,
        PoseStack poseStack,
        VertexConsumer buffer,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft
    ) {
        if (!corpse.headRenderVisible()) {
            return;
        }
        // The head camera replaces the passed-in camera for this part only, because the parameter
        // is reassigned locally.
        cameraPosition = corpse.headRenderCamera(cameraPosition);
        PointMass head = corpse.point(3);
        float x = head.renderX(partialTick);
        float y = head.renderY(partialTick);
        float z = head.renderZ(partialTick);
        poseStack.m_85836_();
        try {
            poseStack.m_85837_(x - cameraPosition.f_82479_, y - cameraPosition.f_82480_, z - cameraPosition.f_82481_);
            poseStack.m_252781_(corpse.headRotation(partialTick));
            poseStack.m_85841_(scale, scale, scale);
            mesh.renderRigidCentered(
                poseStack,
                buffer,
                headLightAt(minecraft, corpse, x, y, z),
                1.0f,
                1.0f,
                1.0f,
                1.0f
            );
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * Passes straight through to renderBone with the limb's root and end points.
     */
    private static void renderLimb(
        SimulatedCorpse corpse,
        int start,
        int child,
        float halfWidth,
        float halfDepth,
        TextureUvCache.UvLayout layout,
        PoseStack poseStack,
        VertexConsumer buffer,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft
    ) {
        renderBone(corpse, start, child, halfWidth, halfDepth, layout, poseStack, buffer, cameraPosition, partialTick, minecraft);
    }

    /**
     * Draws the fallback head as one cuboid. Its size comes entirely from the half-extents in
     * Dimensions, because no scale is applied.
     */
    private static void renderHead(
        SimulatedCorpse corpse,
        Dimensions dimensions,
        TextureUvCache.UvLayout layout,
        PoseStack poseStack,
        VertexConsumer buffer,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft
    ) {
        if (!corpse.headRenderVisible()) {
            return;
        }
        cameraPosition = corpse.headRenderCamera(cameraPosition);
        PointMass head = corpse.point(3);
        float x = head.renderX(partialTick);
        float y = head.renderY(partialTick);
        float z = head.renderZ(partialTick);
        // The head uses the corpse's head rotation, not a bone frame, so it turns independently of
        // the neck cuboid.
        Quaternionf rotation = corpse.headRotation(partialTick);
        poseStack.m_85836_();
        try {
            poseStack.m_85837_(x - cameraPosition.f_82479_, y - cameraPosition.f_82480_, z - cameraPosition.f_82481_);
            poseStack.m_252781_(rotation);
            emitCuboid(
                poseStack,
                buffer,
                dimensions.headHalfWidth,
                dimensions.headHalfHeight,
                dimensions.headHalfDepth,
                layout,
                headLightAt(minecraft, corpse, x, y, z)
            );
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * Draws one cuboid centered on the bone's midpoint, with its local Y running along the bone
     * and its width and depth floored.
     */
    private static void renderBone(
        SimulatedCorpse corpse,
        int start,
        int child,
        float halfWidth,
        float halfDepth,
        TextureUvCache.UvLayout layout,
        PoseStack poseStack,
        VertexConsumer buffer,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft
    ) {
        if (!corpse.bodyRenderVisible()) {
            return;
        }
        PointMass anchor = corpse.point(start);
        PointMass tip = corpse.point(child);
        CorpseRenderer.BoneTransform transform = CorpseRenderer.boneTransform(corpse, anchor, tip, partialTick);
        if (transform == null) {
            return;
        }
        // Example: a requested half width of 0.01 becomes 0.025, and 0.05 stays 0.05.
        halfWidth = Math.max(MIN_THICKNESS, halfWidth);
        halfDepth = Math.max(MIN_THICKNESS, halfDepth);
        // The cuboid's half height is half the bone length, so its ends reach both points.
        // Example: a length of 0.7 gives 0.35.
        float halfLength = transform.length() * 0.5f;

        poseStack.m_85836_();
        try {
            poseStack.m_85837_(transform.centerX() - cameraPosition.f_82479_, transform.centerY() - cameraPosition.f_82480_, transform.centerZ() - cameraPosition.f_82481_);
            poseStack.m_252781_(transform.rotation());
            emitCuboid(poseStack, buffer, halfWidth, halfLength, halfDepth, layout, bodyLightAt(minecraft, corpse, transform.centerX(), transform.centerY(), transform.centerZ()));
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * Emits six quads for a box centered on the current pose origin; the layout face indices 0 to
     * 5 are the −Z, +Z, −X, +X, −Y and +Y faces, in that order.
     */
    private static void emitCuboid(
        PoseStack poseStack,
        VertexConsumer buffer,
        float halfWidth,
        float halfHeight,
        float halfDepth,
        TextureUvCache.UvLayout layout,
        int light
    ) {
        // The position and normal matrices are read once from the current pose, so this must run
        // after the translation and rotation above it.
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normals = poseStack.m_85850_().m_252943_();

        // Every face lists its corners starting from the lower edge (−Y for the side faces), so
        // the texture is upright on the sides.
        quad(buffer, pose, normals, layout.face(0), light, 0.0f, 0.0f, -1.0f,
            -halfWidth, -halfHeight, -halfDepth,
            halfWidth, -halfHeight, -halfDepth,
            halfWidth, halfHeight, -halfDepth,
            -halfWidth, halfHeight, -halfDepth);
        quad(buffer, pose, normals, layout.face(1), light, 0.0f, 0.0f, 1.0f,
            halfWidth, -halfHeight, halfDepth,
            -halfWidth, -halfHeight, halfDepth,
            -halfWidth, halfHeight, halfDepth,
            halfWidth, halfHeight, halfDepth);
        quad(buffer, pose, normals, layout.face(2), light, -1.0f, 0.0f, 0.0f,
            -halfWidth, -halfHeight, halfDepth,
            -halfWidth, -halfHeight, -halfDepth,
            -halfWidth, halfHeight, -halfDepth,
            -halfWidth, halfHeight, halfDepth);
        quad(buffer, pose, normals, layout.face(3), light, 1.0f, 0.0f, 0.0f,
            halfWidth, -halfHeight, -halfDepth,
            halfWidth, -halfHeight, halfDepth,
            halfWidth, halfHeight, halfDepth,
            halfWidth, halfHeight, -halfDepth);
        // Bottom and top faces walk their corners over X and Z instead, with the normal along Y.
        quad(buffer, pose, normals, layout.face(4), light, 0.0f, -1.0f, 0.0f,
            -halfWidth, -halfHeight, halfDepth,
            halfWidth, -halfHeight, halfDepth,
            halfWidth, -halfHeight, -halfDepth,
            -halfWidth, -halfHeight, -halfDepth);
        quad(buffer, pose, normals, layout.face(5), light, 0.0f, 1.0f, 0.0f,
            -halfWidth, halfHeight, -halfDepth,
            halfWidth, halfHeight, -halfDepth,
            halfWidth, halfHeight, halfDepth,
            -halfWidth, halfHeight, halfDepth);
    }

    /**
     * Writes one face as four vertices, mapping its corners to the UV rectangle's corners.
     */
    private static void quad(
        VertexConsumer buffer,
        Matrix4f pose,
        Matrix3f normals,
        TextureUvCache.UvRect uv,
        int light,
        float normalX,
        float normalY,
        float normalZ,
        float x0,
        float y0,
        float z0,
        float x1,
        float y1,
        float z1,
        float x2,
        float y2,
        float z2,
        float x3,
        float y3,
        float z3
    ) {
        // The first two corners get maxV and the last two get minV, so the lower edge of each face
        // samples the bottom of its rectangle.
        vertex(buffer, pose, normals, light, normalX, normalY, normalZ, x0, y0, z0, uv.minU(), uv.maxV());
        vertex(buffer, pose, normals, light, normalX, normalY, normalZ, x1, y1, z1, uv.maxU(), uv.maxV());
        vertex(buffer, pose, normals, light, normalX, normalY, normalZ, x2, y2, z2, uv.maxU(), uv.minV());
        vertex(buffer, pose, normals, light, normalX, normalY, normalZ, x3, y3, z3, uv.minU(), uv.minV());
    }

    /**
     * Writes one fully lit, untinted vertex: the color is fixed white at full alpha and the
     * overlay is the default one, so only the texture and the light value change its appearance.
     */
    private static void vertex(
        VertexConsumer buffer,
        Matrix4f pose,
        Matrix3f normals,
        int light,
        float normalX,
        float normalY,
        float normalZ,
        float x,
        float y,
        float z,
        float u,
        float v
    ) {
        // The position and the normal each pass through their own matrix, so the face normals
        // rotate with the part.
        buffer.m_252986_(pose, x, y, z)
            .m_85950_(1.0f, 1.0f, 1.0f, 1.0f)
            .m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(light)
            .m_252939_(normals, normalX, normalY, normalZ)
            .m_5752_();
    }

    /**
     * Always passes true as the final flag to the body light sampler.
     */
    private static int bodyLightAt(Minecraft minecraft, SimulatedCorpse corpse, float x, float y, float z) {
        return CorpseLightSampler.body(minecraft, corpse, x, y, z, true);
    }

    /**
     * Always passes true as the final flag to the head light sampler.
     */
    private static int headLightAt(Minecraft minecraft, SimulatedCorpse corpse, float x, float y, float z) {
        return CorpseLightSampler.head(minecraft, corpse, x, y, z, true);
    }

    /**
     * Clamps to [low, high]. Any non-finite input, including positive infinity, returns low.
     * Example: clamp(NaN, 0.15, 8.0) is 0.15, and clamp(20, 0.15, 8.0) is 8.0.
     */
    private static float clamp(float value, float low, float high) {
        if (!Float.isFinite(value)) {
            return low;
        }
        return Math.max(low, Math.min(high, value));
    }

    /**
     * Half-extents of every fallback cuboid as fractions of the clamped body width, plus flags
     * that turn the head and limbs on or off.
     */
    private record Dimensions(
        float torsoHalfWidth,
        float torsoHalfDepth,
        float neckHalfWidth,
        float neckHalfDepth,
        float armHalfWidth,
        float armHalfDepth,
        float legHalfWidth,
        float legHalfDepth,
        float headHalfWidth,
        float headHalfHeight,
        float headHalfDepth,
        boolean drawHead,
        boolean drawLimbs
    ) {
        private static Dimensions forProfile(
            CorpseRigProfile profile,
            float bodyWidth,
            float bodyHeight,
            float headScale
        ) {
            // Width, height and head scale are clamped first, so extreme or non-finite corpse
            // sizes still yield bounded cuboids.
            float width = clamp(bodyWidth, 0.15f, 8.0f);
            float height = clamp(bodyHeight, 0.30f, 12.0f);
            float headSize = clamp(headScale, 0.8f, 1.8f);
            return switch (profile) {
                // Example for UPRIGHT with width 0.6: the torso half width is 0.24, the half depth
                // 0.138, and the head half width 0.24, which becomes 0.36 for a baby whose head
                // scale is 1.5.
                case UPRIGHT -> new Dimensions(
                    width * 0.400f,
                    width * 0.230f,
                    width * 0.120f,
                    width * 0.130f,
                    width * 0.145f,
                    width * 0.155f,
                    width * 0.180f,
                    width * 0.190f,
                    width * 0.400f * headSize,
                    width * 0.390f * headSize,
                    width * 0.390f * headSize,
                    true,
                    true
                );
                // The torso depth takes the larger of a width share and a height share. Example:
                // width 0.5 and height 2.0 give max(0.14, 0.24) = 0.24. The head ignores the head
                // scale.
                case AXIAL -> new Dimensions(
                    width * 0.420f,
                    Math.max(width * 0.280f, height * 0.120f),
                    width * 0.130f,
                    width * 0.140f,
                    width * 0.080f,
                    width * 0.080f,
                    width * 0.080f,
                    width * 0.080f,
                    width * 0.290f,
                    width * 0.260f,
                    width * 0.250f,
                    true,
                    true
                );
                // Same shape as AXIAL with larger shares; the head is also fixed to width alone.
                case QUADRUPED -> new Dimensions(
                    width * 0.430f,
                    Math.max(width * 0.260f, height * 0.130f),
                    width * 0.160f,
                    width * 0.170f,
                    width * 0.130f,
                    width * 0.140f,
                    width * 0.150f,
                    width * 0.170f,
                    width * 0.340f,
                    width * 0.310f,
                    width * 0.310f,
                    true,
                    true
                );
                // With both flags false, render draws only the torso, so the neck, limb and head
                // values here are never read.
                case COMPACT -> new Dimensions(
                    width * 0.480f,
                    Math.max(width * 0.420f, height * 0.180f),
                    width * 0.100f,
                    width * 0.100f,
                    width * 0.080f,
                    width * 0.080f,
                    width * 0.080f,
                    width * 0.080f,
                    width * 0.260f,
                    width * 0.230f,
                    width * 0.240f,
                    false,
                    false
                );
            };
        }
    }
}
