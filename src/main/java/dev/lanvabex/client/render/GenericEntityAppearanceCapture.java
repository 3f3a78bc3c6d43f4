/*
 * Turns the posed model of a living entity's renderer into a CapturedEntityVisual for a corpse
 * spawn packet. capture sets the model's flag saved as wasBaby from the entity, delegates to
 * capturePrepared, and restores the flag. captureNeutral also resets two more model fields, runs
 * the model's two update calls with zero arguments, and saves and restores every part of a
 * hierarchical model through PartState. capturePrepared resolves the texture via
 * HumanoidAppearanceCapture, takes the render type from the model, snapshots the mesh, and
 * combines the scale with the packet's visualScale.
 */
package dev.lanvabex.client.render;

import dev.lanvabex.network.SpawnCorpsePacket;

import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Records the posed model of a living entity's renderer as a mesh.
 *
 * <p>If a model cannot be captured, {@code null} is returned.
 */
public final class GenericEntityAppearanceCapture {
    /**
     * Vertex budget passed to ArticulatedPartMesh.snapshot.
     */
    private static final int MAX_CAPTURED_VERTICES = 50_000;

    private GenericEntityAppearanceCapture() {}

    public static CapturedEntityVisual capture(
        SpawnCorpsePacket packet,
        LivingEntity entity,
        LivingEntityRenderer<?, ?> renderer) {
        if (packet == null || entity == null || renderer == null) {
            return null;
        }
        try {
            // The model returned by the renderer is changed in place, so the saved flag is written
            // back in finally even when capture fails.
            EntityModel<?> model = renderer.m_7200_();
            boolean wasBaby = model.f_102610_;
            try {
                model.f_102610_ = entity.m_6162_();
                return capturePrepared(packet, entity, renderer, model);
            } finally {
                model.f_102610_ = wasBaby;
            }
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Captures the model in a neutral pose instead of its current animation state.
     *
     * <p>Riding and attack state are cleared and the animation is reset before capture. Hierarchical
     * model part transforms are recorded and restored in a finally block. Non-hierarchical models
     * skip this neutral path and use ordinary appearance capture.
     */
    public static CapturedEntityVisual captureNeutral(
        SpawnCorpsePacket packet,
        LivingEntity entity,
        LivingEntityRenderer<?, ?> renderer) {
        if (packet == null || entity == null || renderer == null) {
            return null;
        }
        EntityModel<?> model;
        try {
            model = renderer.m_7200_();
        } catch (RuntimeException ignored) {
            return null;
        }
        if (model == null) {
            return null;
        }
        boolean wasBaby = model.f_102610_;
        boolean wasRiding = model.f_102609_;
        float wasAttackTime = model.f_102608_;
        // Null means the model is not hierarchical or its parts could not be listed. The call then
        // falls back to capture, leaving the riding and attack fields untouched.
        List<PartState> states = saveHierarchicalParts(model);
        if (states == null) {
            return capture(packet, entity, renderer);
        }
        try {
            model.f_102610_ = entity.m_6162_();
            model.f_102609_ = false;
            model.f_102608_ = 0.0f;
            prepareNeutralModel(model, entity);
            return capturePrepared(packet, entity, renderer, model);
        } catch (RuntimeException ignored) {
            return null;
        } finally {
            // Parts are restored before the model fields, and this runs on success, failure and
            // exception alike.
            restorePartStates(states);
            model.f_102610_ = wasBaby;
            model.f_102609_ = wasRiding;
            model.f_102608_ = wasAttackTime;
        }
    }

    /**
     * Returns null when the texture or render type is missing, or when the snapshot is null or
     * empty.
     */
    private static CapturedEntityVisual capturePrepared(
        SpawnCorpsePacket packet,
        LivingEntity entity,
        LivingEntityRenderer<?, ?> renderer,
        EntityModel<?> model) {
        ResourceLocation texture = HumanoidAppearanceCapture.captureTexture(entity, renderer);
        if (texture == null) {
            return null;
        }
        RenderType renderType = model.m_103119_(texture);
        if (renderType == null) {
            return null;
        }
        ArticulatedPartMesh mesh = ArticulatedPartMesh.snapshot(
            model, MAX_CAPTURED_VERTICES);
        // Combines the entity's and renderer's scaling with the scale carried in the packet.
        float modelScale = LivingRendererScaleCapture.combined(
            entity, renderer, packet.visualScale());
        return mesh != null && !mesh.isEmpty()
            ? new CapturedEntityVisual(texture, renderType, mesh, modelScale)
            : null;
    }

    @SuppressWarnings("unchecked")
    private static void prepareNeutralModel(EntityModel<?> model, LivingEntity entity) {
        // Raw view of the model, so its generic methods can be called with the entity despite the
        // wildcard type parameter. Every numeric argument is zero.
        @SuppressWarnings("rawtypes")
        EntityModel erased = model;
        erased.m_6839_(entity, 0.0F, 0.0F, 0.0F);
        erased.m_6973_(entity, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    }

    private static List<PartState> saveHierarchicalParts(EntityModel<?> model) {
        if (!(model instanceof HierarchicalModel<?> hierarchical)) {
            return null;
        }
        try {
            // Records one PartState for each part the root's stream yields; any failure here
            // disables the neutral path.
            return hierarchical.m_142109_().m_171331_()
                .map(PartState::capture)
                .toList();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static void restorePartStates(List<PartState> states) {
        for (PartState state : states) {
            try {
                state.restore();
            } catch (RuntimeException ignored) {
                // Keep restoring the remaining parts when one fails.
            }
        }
    }

    /**
     * Snapshot of a model part's pose, three scale values and two flags. restore writes each one
     * back onto the same part.
     */
    private record PartState(
        ModelPart part,
        PartPose pose,
        float xScale,
        float yScale,
        float zScale,
        boolean visible,
        boolean skipDraw
    ) {
        static PartState capture(ModelPart part) {
            return new PartState(
                part,
                part.m_171308_(),
                part.f_233553_,
                part.f_233554_,
                part.f_233555_,
                part.f_104207_,
                part.f_233556_);
        }

        void restore() {
            part.m_171322_(pose);
            part.f_233553_ = xScale;
            part.f_233554_ = yScale;
            part.f_233555_ = zScale;
            part.f_104207_ = visible;
            part.f_233556_ = skipDraw;
        }
    }
}
