/*
 * Builds a corpse visual for horses drawn by the BhHorseRenderer class, which is reached only
 * through reflection by class name. `supports` lets a caller test a renderer first. `capture`
 * takes the baby or adult model from that renderer and passes its root part to `captureRoot`.
 * `captureRoot` resets the part tree to a neutral pose, splits the body at its "neck2" child and
 * snapshots the four legs. The live model's part state is always put back before it returns.
 */
package dev.lanvabex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.lanvabex.network.SpawnCorpsePacket;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

final class IcyHorseAppearanceCapture {
    private static final String RENDERER = "icy.betterhorses.net.client.render.BhHorseRenderer";
    private static final String MODEL = "icy.betterhorses.net.client.render.BhHorseModel";

    private IcyHorseAppearanceCapture() {
    }

    /**
     * Matches the named renderer class anywhere up the superclass chain, so subclasses of that
     * renderer are also supported.
     */
    static boolean supports(LivingEntityRenderer<?, ?> renderer) {
        return inherits(renderer.getClass(), RENDERER);
    }

    static CapturedQuadrupedVisual capture(
            SpawnCorpsePacket packet,
            LivingEntity entity,
            LivingEntityRenderer<?, ?> renderer
    ) throws ReflectiveOperationException {
        // Walks up to the exact renderer class, because getDeclaredField only sees fields declared
        // on that one class and not on subclasses.
        Class<?> type = renderer.getClass();
        while (type != null && !type.getName().equals(RENDERER)) {
            type = type.getSuperclass();
        }
        if (type == null) {
            return null;
        }

        // The entity's m_6162_ flag picks which of the two declared model fields to read. A
        // missing field throws NoSuchFieldException to the caller.
        Field field = type.getDeclaredField(entity.m_6162_() ? "babyModel" : "adultModel");
        if (!field.trySetAccessible() || !(field.get(renderer) instanceof EntityModel<?> model)
                || !inherits(model.getClass(), MODEL)) {
            return null;
        }

        Object root = model.getClass().getMethod("root").invoke(model);
        return root instanceof ModelPart modelRoot ? captureRoot(packet, entity, renderer, model, modelRoot) : null;
    }

    /**
     * Any check that fails returns null. The finally block still restores the saved part states,
     * so the model keeps the pose it had before the capture.
     */
    static CapturedQuadrupedVisual captureRoot(
            SpawnCorpsePacket packet,
            LivingEntity entity,
            LivingEntityRenderer<?, ?> renderer,
            EntityModel<?> model,
            ModelPart root
    ) {
        // Snapshots the whole tree under the root before neutralize changes it. The same list is
        // what the finally block restores.
        List<QuadrupedAppearanceCapture.PartState> states =
                QuadrupedAppearanceCapture.saveTrees(new ModelPart[] { root });
        try {
            QuadrupedAppearanceCapture.neutralize(states);
            ModelPart body = root.m_171324_("body");
            ModelPart[] legs = {
                    root.m_171324_("front_left_leg"),
                    root.m_171324_("front_right_leg"),
                    root.m_171324_("back_left_leg"),
                    root.m_171324_("back_right_leg")
            };
            // The root's f_104207_ flag must be set, and the body and all four legs must pass
            // allDistinctAndRenderable, or there is nothing usable to mesh.
            if (!root.f_104207_
                    || !QuadrupedAppearanceCapture.allDistinctAndRenderable(new ModelPart[] {
                    body, legs[0], legs[1], legs[2], legs[3]
            })) {
                return null;
            }

            ResourceLocation texture = HumanoidAppearanceCapture.captureTexture(entity, renderer);
            if (texture == null) {
                return null;
            }

            PoseStack restPose = new PoseStack();
            // The root is applied once to restPose, and that one pose is then shared by the body
            // split and every leg snapshot.
            root.m_104299_(restPose);
            // A one-element array is used so that the snapshot calls below share one mutable
            // vertex budget of 50,000.
            int[] vertices = { 50_000 };
            // Cuts the body mesh at the child named "neck2". The separated branch later fills the
            // head slot of the visual, and its pivot becomes pivots[0].
            ArticulatedPartMesh.PartSplit split = ArticulatedPartMesh.snapshotSeparatingChild(
                    body, restPose, vertices, "neck2");
            if (split == null || !present(split.remainder()) || !present(split.separated())) {
                return null;
            }

            ArticulatedPartMesh[] limbs = new ArticulatedPartMesh[4];
            Vector3f[] pivots = new Vector3f[5];
            pivots[0] = split.pivot();
            // Legs are kept in this order: front-left, front-right, back-left, back-right. Their
            // pivots fill pivots[1] to pivots[4] in the same order.
            for (int i = 0; i < legs.length; i++) {
                limbs[i] = ArticulatedPartMesh.snapshot(legs[i], restPose, vertices);
                if (!present(limbs[i])) {
                    return null;
                }
                pivots[i + 1] = QuadrupedAppearanceCapture.pivot(legs[i], restPose);
            }

            return QuadrupedAppearanceCapture.createVisual(
                    packet,
                    texture,
                    model.m_103119_(texture),
                    null,
                    LivingRendererScaleCapture.combined(entity, renderer, packet.visualScale()),
                    split.separated(),
                    split.remainder(),
                    limbs[0],
                    limbs[1],
                    limbs[2],
                    limbs[3],
                    pivots
            );
        } finally {
            QuadrupedAppearanceCapture.restore(states);
        }
    }

    /**
     * A mesh counts only if it exists and has volume, so an empty or flat snapshot rejects the
     * whole capture.
     */
    private static boolean present(ArticulatedPartMesh mesh) {
        return mesh != null && mesh.hasVolume();
    }

    private static boolean inherits(Class<?> type, String name) {
        while (type != null) {
            if (type.getName().equals(name)) {
                return true;
            }
            type = type.getSuperclass();
        }
        return false;
    }
}
