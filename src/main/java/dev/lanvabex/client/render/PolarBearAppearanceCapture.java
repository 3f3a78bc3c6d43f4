/*
 * Snapshots a polar bear's texture, render type and six body-part meshes into a
 * CapturedPolarBearVisual. capture rejects other entities and renderers with a custom model, then
 * resolves the texture through HumanoidAppearanceCapture. Next it builds a new PolarBearModel from
 * a root part and copies the head, body and four legs from that root. A missing texture or render
 * type, an empty part, an oversized total mesh, or any runtime exception makes it return null.
 */
package dev.lanvabex.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PolarBearModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.PolarBear;

/**
 * Captures a polar bear's appearance from a freshly baked neutral model.
 * Renderers using a custom EMF model are rejected.
 */
public final class PolarBearAppearanceCapture {
    /**
     * Upper bound on the total vertex count of the captured parts.
     */
    private static final int MAX_CAPTURED_VERTICES = 50_000;

    private PolarBearAppearanceCapture() {
    }

    /**
     * Never throws a RuntimeException to the caller; a null return means the bear is drawn without
     * a captured appearance.
     */
    public static CapturedPolarBearVisual capture(
            Minecraft minecraft, LivingEntity entity, LivingEntityRenderer<?, ?> renderer) {
        if (minecraft == null || !(entity instanceof PolarBear) || renderer == null) {
            return null;
        }
        try {
            if (EntityTextureCompat.usesCustomEmfModel(renderer.m_7200_())) {
                return null;
            }
            ResourceLocation texture =
                    HumanoidAppearanceCapture.captureTexture(entity, renderer);
            if (texture == null) {
                return null;
            }

            ModelPart root = minecraft.m_167973_().m_171103_(ModelLayers.f_171170_);
            PolarBearModel<PolarBear> neutralModel = new PolarBearModel<>(root);
            // The render type comes from the neutral model for the captured texture, and a null
            // type ends the capture.
            RenderType renderType = neutralModel.m_103119_(texture);
            if (renderType == null) {
                return null;
            }

            ArticulatedPartMesh head = ArticulatedPartMesh.snapshot(root.m_171324_("head"));
            ArticulatedPartMesh body = ArticulatedPartMesh.snapshot(root.m_171324_("body"));
            ArticulatedPartMesh leftFrontLeg =
                    ArticulatedPartMesh.snapshot(root.m_171324_("left_front_leg"));
            ArticulatedPartMesh rightFrontLeg =
                    ArticulatedPartMesh.snapshot(root.m_171324_("right_front_leg"));
            ArticulatedPartMesh leftHindLeg =
                    ArticulatedPartMesh.snapshot(root.m_171324_("left_hind_leg"));
            ArticulatedPartMesh rightHindLeg =
                    ArticulatedPartMesh.snapshot(root.m_171324_("right_hind_leg"));
            // All six parts are needed; if even one of them snapshots as empty, the whole capture
            // is rejected.
            if (head.isEmpty() || body.isEmpty() || leftFrontLeg.isEmpty()
                    || rightFrontLeg.isEmpty() || leftHindLeg.isEmpty()
                    || rightHindLeg.isEmpty()) {
                return null;
            }
            // The sum is done in long, so six large int counts cannot overflow; for example, a
            // total of 50,001 fails the check below.
            long vertexCount = (long) head.vertexCount() + body.vertexCount()
                    + leftFrontLeg.vertexCount() + rightFrontLeg.vertexCount()
                    + leftHindLeg.vertexCount() + rightHindLeg.vertexCount();
            if (vertexCount > MAX_CAPTURED_VERTICES) {
                return null;
            }
            return new CapturedPolarBearVisual(texture, renderType,
                    head, body, leftFrontLeg, rightFrontLeg, leftHindLeg, rightHindLeg);
        } catch (RuntimeException exception) {
            // Runtime failures from the part lookups or snapshots are turned into a plain null and
            // nothing is logged.
            return null;
        }
    }
}
