/*
 * Builds a static, articulated snapshot of a wolf's model for a corpse visual. capture resolves
 * the texture and scale, then captureModel reads eight model parts by reflection, poses them at
 * rest, snapshots six meshes (head, a body with the upper body and tail merged in, and four limbs)
 * with their pivots, and passes them to QuadrupedAppearanceCapture.createVisual. The renderer's
 * own model is tried first, and a freshly built WolfModel is the fallback. A one-element budget
 * array is shared by the body pass and the optional collar pass. Caught runtime, reflective and
 * linkage failures yield null, and a finally block restores the model's part trees and three
 * fields.
 */
package dev.lanvabex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.lanvabex.network.SpawnCorpsePacket;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.model.WolfModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.joml.Vector3f;

public final class WolfAppearanceCapture {
    /**
     * Order matters: captureModel reads index 0 as the head, 1 as the body, 2 to 5 as limbs, 6 as
     * a piece merged into the body and 7 as the tail. An entry is null when neither name resolves,
     * and a null entry makes every capture return null.
     */
    private static final Field[] PARTS = {
        find("head", "f_104107_"), find("body", "f_104109_"),
        find("leftFrontLeg", "f_171084_"), find("rightFrontLeg", "f_171083_"),
        find("leftHindLeg", "f_171082_"), find("rightHindLeg", "f_171081_"),
        find("upperBody", "f_104116_"), find("tail", "f_104114_")
    };
    private static final ResourceLocation COLLAR =
            new ResourceLocation("minecraft", "textures/entity/wolf/wolf_collar.png");

    private WolfAppearanceCapture() {
    }

    /**
     * Returns null when an argument is missing, the entity is not a Wolf, no texture is found, or
     * both the renderer's model and the fallback model fail.
     */
    public static CapturedQuadrupedVisual capture(
            SpawnCorpsePacket packet, LivingEntity entity, LivingEntityRenderer<?, ?> renderer) {
        if (packet == null || !(entity instanceof Wolf wolf) || renderer == null) return null;
        try {
            ResourceLocation texture = HumanoidAppearanceCapture.captureTexture(wolf, renderer);
            if (texture == null) return null;
            float scale = LivingRendererScaleCapture.combined(wolf, renderer, packet.visualScale());
            // The budget is held in an array so the callee can change it; the retries below reset
            // it before each fallback attempt.
            int[] budget = {50_000};
            CapturedQuadrupedVisual visual = renderer.m_7200_() instanceof WolfModel<?> model
                    ? captureModel(packet, wolf, model, texture, scale, budget, null)
                    : null;
            if (visual == null) {
                // The failed attempt may have used up part of the budget, so the budget is
                // refilled before the fallback model is tried.
                budget[0] = 50_000;
                visual = captureModel(packet, wolf, vanillaModel(), texture, scale, budget, null);
            }
            // A second, decoration pass runs only when wolf.m_21824_() is true; otherwise the
            // body-only visual is returned.
            if (visual == null || !wolf.m_21824_()) return visual;
            ResourceLocation collar = EntityTextureCompat.resolveVariantOnly(wolf, COLLAR);
            // Only the first three entries are used, as red, green and blue multipliers in
            // captureModel.
            float[] color = wolf.m_30428_().m_41068_();
            CapturedQuadrupedVisual decoration = renderer.m_7200_() instanceof WolfModel<?> model
                    ? captureModel(packet, wolf, model, collar, scale, budget, color)
                    : null;
            if (decoration == null) {
                // Worked example: a body of 12,000 vertices leaves 38,000 for the fallback collar,
                // so body and collar together stay within 50,000.
                budget[0] = 50_000 - visual.vertexCount();
                decoration = captureModel(packet, wolf, vanillaModel(), collar, scale, budget, color);
            }
            // The collar is optional; a failed collar capture still keeps the body.
            return visual.withDecoration(decoration);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Snapshots one model under one texture. A non-null tint replaces the shade on all six meshes.
     * Returns null if any part is missing, hidden, shared or without volume.
     */
    static CapturedQuadrupedVisual captureModel(
            SpawnCorpsePacket packet, Wolf wolf, WolfModel<?> model,
            ResourceLocation texture, float scale, int[] budget, float[] tint) {
        // These three fields are saved before anything is changed, so the finally block can put
        // the shared model back even after an early return.
        boolean young = model.f_102610_;
        boolean riding = model.f_102609_;
        float attack = model.f_102608_;
        List<QuadrupedAppearanceCapture.PartState> original = List.of();
        try {
            ModelPart[] parts = new ModelPart[8];
            for (int index = 0; index < parts.length; index++) {
                // A null Field or a value that is not a ModelPart aborts the capture; the finally
                // block then restores an empty list, which changes nothing.
                if (PARTS[index] == null || !(PARTS[index].get(model) instanceof ModelPart part)) return null;
                parts[index] = part;
            }
            // Taken before the pose is changed, so restore returns the part trees to the state the
            // renderer left them in.
            original = QuadrupedAppearanceCapture.saveTrees(parts);
            // Pose the model neutrally for the capture; the original state is restored afterwards.
            model.f_102610_ = wolf.m_6162_();
            model.f_102609_ = false;
            model.f_102608_ = 0.0F;
            prepareNeutral(model, wolf);
            // neutralize works on a fresh save taken after prepareNeutral, while the earlier save
            // stays the one that is restored.
            QuadrupedAppearanceCapture.neutralize(QuadrupedAppearanceCapture.saveTrees(parts));

            // Each of the body and the four limbs must have f_104207_ set and must be a different
            // object from the head and from the others, because each one becomes its own mesh.
            for (int index = 1; index <= 5; index++) {
                if (!parts[index].f_104207_) return null;
                if (parts[index] == parts[0]) return null;
                for (int previous = 1; previous < index; previous++) {
                    if (parts[index] == parts[previous]) return null;
                }
            }
            // The head and the body get separate poses, both chosen from the same m_6162_ value
            // that was written to f_102610_.
            var transforms = QuadrupedAppearanceCapture.babyTransform(model, wolf.m_6162_());
            PoseStack headPose = transforms.headPose();
            PoseStack bodyPose = transforms.bodyPose();
            ArticulatedPartMesh head = ArticulatedPartMesh.snapshot(parts[0], headPose, budget);
            if (head == null) return null;
            Vector3f headPivot = QuadrupedAppearanceCapture.pivot(parts[0], headPose);
            // An empty head part means the head is nested in the body; split it out as its own mesh.
            ArticulatedPartMesh body;
            // If the head part has no geometry, the body is split at a child with one of the names
            // head2, real_head or head; both resulting halves must have volume.
            if (!head.hasVolume()) {
                ArticulatedPartMesh.PartSplit split = ArticulatedPartMesh.snapshotSeparatingChild(
                        parts[1], bodyPose, budget, "head2", "real_head", "head");
                if (split == null || !split.separated().hasVolume() || !split.remainder().hasVolume()) return null;
                head = split.separated();
                headPivot = split.pivot();
                body = split.remainder();
            } else {
                body = ArticulatedPartMesh.snapshot(parts[1], bodyPose, budget);
            }
            ArticulatedPartMesh shoulder = ArticulatedPartMesh.snapshot(parts[6], bodyPose, budget);
            ArticulatedPartMesh tail = ArticulatedPartMesh.snapshot(parts[7], bodyPose, budget);
            if (body == null || shoulder == null || tail == null) return null;
            // Empty upper-body and tail meshes are skipped rather than rejected, so only the body
            // itself has to have volume here.
            if (shoulder.hasVolume()) body = ArticulatedPartMesh.concatenate(body, shoulder);
            if (tail.hasVolume()) body = ArticulatedPartMesh.concatenate(body, tail);
            ArticulatedPartMesh[] meshes = {head, body, null, null, null, null};
            // There are five pivots: the head at 0 and one for each limb at 1 to 4. The body has
            // no pivot.
            Vector3f[] pivots = {headPivot, null, null, null, null};
            for (int index = 2; index <= 5; index++) {
                meshes[index] = ArticulatedPartMesh.snapshot(parts[index], bodyPose, budget);
                // Limb mesh 2 pairs with pivot 1, and so on up to mesh 5 with pivot 4.
                pivots[index - 1] = QuadrupedAppearanceCapture.pivot(parts[index], bodyPose);
            }
            // The grey shade comes from m_30446_(0.0F) only when m_30426_() holds; otherwise it is
            // 1.0.
            float shade = wolf.m_30426_() ? wolf.m_30446_(0.0F) : 1.0F;
            for (int index = 0; index < meshes.length; index++) {
                if (meshes[index] == null || !meshes[index].hasVolume()) return null;
                // A tint takes precedence over the shade. A shade of exactly 1.0, or one that is
                // not finite, leaves the mesh untouched.
                if (tint != null) meshes[index] = meshes[index].tinted(tint[0], tint[1], tint[2]);
                else if (Float.isFinite(shade) && shade != 1.0F) meshes[index] = meshes[index].tinted(shade, shade, shade);
            }
            return QuadrupedAppearanceCapture.createVisual(packet, texture, model.m_103119_(texture), null, scale,
                    meshes[0], meshes[1], meshes[2], meshes[3], meshes[4], meshes[5], pivots);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        } finally {
            // Runs on every exit, including the early null returns, so a renderer's shared model
            // never keeps the capture pose.
            QuadrupedAppearanceCapture.restore(original);
            model.f_102610_ = young;
            model.f_102609_ = riding;
            model.f_102608_ = attack;
        }
    }

    /**
     * Built from the model's own layer definition; used when the renderer's model is not a
     * WolfModel or fails to capture.
     */
    private static WolfModel<?> vanillaModel() {
        return new WolfModel<>(WolfModel.m_171088_().m_171564_());
    }

    /**
     * Calls the two setup methods with every float argument at zero. The unchecked cast lets the
     * wolf be passed whatever the model's declared type argument is.
     */
    @SuppressWarnings("unchecked")
    private static void prepareNeutral(WolfModel<?> model, Wolf wolf) {
        WolfModel<Wolf> erased = (WolfModel<Wolf>) model;
        erased.m_6839_(wolf, 0.0F, 0.0F, 0.0F);
        erased.m_6973_(wolf, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    }

    /**
     * Looks for the declared field by its first name, then asks the Forge reflection helper for
     * the second name. Returns null if both lookups fail, and captureModel treats a null as a
     * missing part.
     */
    private static Field find(String mapped, String srg) {
        try {
            Field field = WolfModel.class.getDeclaredField(mapped);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException ignored) {
            try {
                return ObfuscationReflectionHelper.findField(WolfModel.class, srg);
            } catch (RuntimeException unavailable) {
                return null;
            }
        }
    }
}
