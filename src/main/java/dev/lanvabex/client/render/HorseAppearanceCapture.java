/*
 * Builds a corpse visual for horse-family entities by snapshotting model geometry into separate
 * head, body and four leg meshes with their pivots. capture tries three routes in order: a
 * delegate for renderers that IcyHorseAppearanceCapture supports, the renderer's live HorseModel
 * read through reflected fields, and finally a freshly built model shaped by the entity's
 * equipment flags. The live-model route temporarily rewrites model fields and part poses and puts
 * them back in a finally block, so the renderer keeps drawing normally afterwards. Both local
 * routes draw from one vertex budget per capture, and failures go to a capped, deduplicated
 * warning log.
 */
package dev.lanvabex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import dev.lanvabex.network.SpawnCorpsePacket;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.ChestedHorseModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.horse.AbstractChestedHorse;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.animal.horse.Markings;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.joml.Vector3f;

/** Captures complete horse geometry with the variant texture selected by Minecraft. */
public final class HorseAppearanceCapture {
    /**
     * Upper bound on vertices for one whole capture. It is shared across head, body and all four
     * legs through a one-element array, not granted per part.
     */
    private static final int MAX_CAPTURED_VERTICES = 50_000;
    /**
     * Keys already logged by reportOnce. It holds at most 64 entries, after which new failures are
     * no longer logged.
     */
    private static final Set<String> REPORTED_FAILURES = new HashSet<>();
    /**
     * Each field is resolved once, when the class loads. A field that cannot be found stays null,
     * which makes reflectionReady false and sends every capture to the fresh-model fallback.
     */
    private static final Field BODY = find("body", "f_102751_");
    private static final Field HEAD = find("headParts", "f_102752_");
    private static final Field LEFT_FRONT = find("leftFrontLeg", "f_170642_");
    private static final Field RIGHT_HIND_BABY = find("rightHindBabyLeg", "f_170643_");
    private static final Field LEFT_HIND_BABY = find("leftHindBabyLeg", "f_170644_");
    private static final Field RIGHT_FRONT_BABY = find("rightFrontBabyLeg", "f_170645_");
    private static final Field LEFT_FRONT_BABY = find("leftFrontBabyLeg", "f_170646_");
    private static final Field RIGHT_HIND = find("rightHindLeg", "f_170664_");
    private static final Field LEFT_HIND = find("leftHindLeg", "f_170665_");
    private static final Field RIGHT_FRONT = find("rightFrontLeg", "f_170666_");

    private HorseAppearanceCapture() {}

    /**
     * Returns null for a null packet or renderer, for entities that are not AbstractHorse, and for
     * Llama and Camel, which this class does not handle.
     */
    public static CapturedQuadrupedVisual capture(SpawnCorpsePacket packet,
            LivingEntity entity, LivingEntityRenderer<?, ?> renderer) {
        if (packet == null || !(entity instanceof AbstractHorse horse)
                || horse instanceof Llama
                || horse instanceof Camel
                || renderer == null) return null;
        // Once the Icy delegate claims the renderer, its result is final. A null or an exception
        // is logged and returned as null, without trying the local routes.
        if (IcyHorseAppearanceCapture.supports(renderer)) {
            try {
                CapturedQuadrupedVisual icy =
                        IcyHorseAppearanceCapture.capture(packet, entity, renderer);
                if (icy == null) {
                    reportOnce(entity, "Icy horse root capture was incomplete");
                }
                return icy;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                reportOnce(entity, "Icy horse capture failed: " + exception);
                return null;
            }
        }
        // Otherwise the live renderer model is tried first. The fresh-model fallback runs only
        // when that returns null.
        CapturedQuadrupedVisual current = captureCurrent(packet, entity, renderer);
        if (current != null) return current;
        try {
            ResourceLocation texture =
                    HumanoidAppearanceCapture.captureTexture(entity, renderer);
            if (texture == null) return null;
            // The fallback passes three equipment flags. The chested layout is chosen for any
            // AbstractChestedHorse, saddled comes from m_6254_, and the chest parts follow
            // m_30502_ only on chested horses. The scale is the same combined renderer scale the
            // live route uses.
            CapturedQuadrupedVisual fallback = captureVanillaGeometry(packet, texture,
                    markingRenderType(entity),
                    LivingRendererScaleCapture.combined(entity, renderer,
                            packet.visualScale()),
                    entity instanceof AbstractChestedHorse, horse.m_6254_(),
                    entity instanceof AbstractChestedHorse chested && chested.m_30502_());
            // A successful fallback is still logged, so that a silently failing live route shows
            // up once per entity type.
            if (fallback != null) {
                reportOnce(entity, "complete vanilla horse geometry used after custom capture failed");
            }
            return fallback;
        } catch (RuntimeException | LinkageError exception) {
            reportOnce(entity, "vanilla geometry fallback failed: " + exception.toString());
            return null;
        }
    }

    /**
     * Reads the renderer's current model, which must be a HorseModel. It poses that model
     * neutrally, snapshots the selected roots and restores the model. Any missing root, hidden or
     * shared leg, missing texture or empty mesh makes it return null.
     */
    private static CapturedQuadrupedVisual captureCurrent(SpawnCorpsePacket packet,
            LivingEntity entity, LivingEntityRenderer<?, ?> renderer) {
        if (packet == null || entity == null || renderer == null || !reflectionReady()) return null;
        EntityModel<?> rawModel;
        // A RuntimeException from the renderer's model getter is treated as "no model", not as a
        // failure to log.
        try { rawModel = renderer.m_7200_(); } catch (RuntimeException exception) { return null; }
        if (!(rawModel instanceof HorseModel<?> model)) return null;
        // These three model fields are overwritten during capture and written back in the finally
        // block.
        boolean previousYoung = model.f_102610_;
        boolean previousRiding = model.f_102609_;
        float previousAttackTime = model.f_102608_;
        // Starts as an empty list, so the finally block's restore has nothing to undo when a
        // failure happens before the trees are saved.
        List<QuadrupedAppearanceCapture.PartState> originalStates = List.of();
        try {
            ModelPart body = part(BODY, model); ModelPart head = part(HEAD, model);
            ModelPart leftFront = part(LEFT_FRONT, model); ModelPart rightFront = part(RIGHT_FRONT, model);
            ModelPart leftHind = part(LEFT_HIND, model); ModelPart rightHind = part(RIGHT_HIND, model);
            ModelPart leftFrontBaby = part(LEFT_FRONT_BABY, model);
            ModelPart rightFrontBaby = part(RIGHT_FRONT_BABY, model);
            ModelPart leftHindBaby = part(LEFT_HIND_BABY, model);
            ModelPart rightHindBaby = part(RIGHT_HIND_BABY, model);
            // All ten roots are saved and restored together, including the adult or baby legs that
            // will not be used, because prepareNeutral may move any of them.
            ModelPart[] allRoots = {body, head, leftFront, rightFront, leftHind, rightHind,
                leftFrontBaby, rightFrontBaby, leftHindBaby, rightHindBaby};
            if (Arrays.stream(allRoots).anyMatch(Objects::isNull)) {
                reportOnce(entity, "a HorseModel root is missing");
                return null;
            }
            // The saved states are taken before any field or pose changes. That order is what lets
            // the finally block return the model to exactly what the renderer had.
            originalStates = QuadrupedAppearanceCapture.saveTrees(allRoots);
            // f_102610_ follows the entity's m_6162_ value, f_102609_ is cleared and f_102608_ is
            // zeroed before posing, so the snapshot does not inherit values left on the shared
            // model by the last render.
            model.f_102610_ = entity.m_6162_();
            model.f_102609_ = false;
            model.f_102608_ = 0.0F;
            prepareNeutral(model, entity);
            // The pose that prepareNeutral produced is saved and handed to neutralize.
            List<QuadrupedAppearanceCapture.PartState> preparedStates =
                    QuadrupedAppearanceCapture.saveTrees(allRoots);
            QuadrupedAppearanceCapture.neutralize(preparedStates);
            // The same m_6162_ flag picks the baby leg roots or the adult ones, e.g. true gives
            // leftFrontBaby for the left front slot.
            ModelPart selectedLeftFront = entity.m_6162_() ? leftFrontBaby : leftFront;
            ModelPart selectedRightFront = entity.m_6162_() ? rightFrontBaby : rightFront;
            ModelPart selectedLeftHind = entity.m_6162_() ? leftHindBaby : leftHind;
            ModelPart selectedRightHind = entity.m_6162_() ? rightHindBaby : rightHind;
            ModelPart[] selected = {body, selectedLeftFront, selectedRightFront,
                selectedLeftHind, selectedRightHind};
            // Rejects the case where any selected root is hidden or the same object as another,
            // since two slots would then share one mesh.
            if (!QuadrupedAppearanceCapture.allDistinctAndRenderable(selected)) {
                reportOnce(entity, "selected body or leg roots are hidden or aliased");
                return null;
            }
            ResourceLocation texture =
                    HumanoidAppearanceCapture.captureTexture(entity, renderer);
            if (texture == null) return null;
            // The body mesh uses the model's own render type for the texture. The marking overlay,
            // if any, is passed separately.
            RenderType renderType = model.m_103119_(texture); if (renderType == null) return null;
            QuadrupedAppearanceCapture.BabyTransform transform =
                    QuadrupedAppearanceCapture.babyTransform(model, entity.m_6162_());
            if (transform == null) return null;
            // One-element array so each snapshot call below can draw from the same budget.
            int[] remainingVertices = {MAX_CAPTURED_VERTICES};
            ArticulatedPartMesh capturedHead =
                    ArticulatedPartMesh.snapshot(head, transform.headPose(), remainingVertices);
            Vector3f headPivot =
                    QuadrupedAppearanceCapture.pivot(head, transform.headPose());
            if (capturedHead == null) return null;
            // If the head root has no volume, try to split the neck/head children out of the body tree.
            ArticulatedPartMesh capturedBody;
            if (!capturedHead.hasVolume()) {
                // The split works on a copy of the budget. Whatever it uses is kept only when both
                // halves have volume. Otherwise the whole body is snapshotted again against the
                // untouched budget.
                int[] splitBudget = {remainingVertices[0]};
                // The child names are passed in this order: neck2, neck, head2, head. When the
                // split succeeds, its separated part replaces the empty head mesh and its pivot
                // replaces the head pivot.
                ArticulatedPartMesh.PartSplit split = ArticulatedPartMesh.snapshotSeparatingChild(
                        body, transform.bodyPose(), splitBudget,
                        "neck2", "neck", "head2", "head");
                if (split == null || !present(split.remainder()) || !present(split.separated())) {
                    capturedBody = ArticulatedPartMesh.snapshot(body, transform.bodyPose(),
                            remainingVertices);
                } else {
                    remainingVertices[0] = splitBudget[0];
                    capturedBody = split.remainder();
                    capturedHead = split.separated();
                    headPivot = split.pivot();
                }
            } else capturedBody = ArticulatedPartMesh.snapshot(body, transform.bodyPose(), remainingVertices);
            // All four legs use the body pose, not the head pose, so they stay placed relative to
            // the body.
            ArticulatedPartMesh capturedLeftFront =
                    ArticulatedPartMesh.snapshot(selectedLeftFront, transform.bodyPose(), remainingVertices);
            ArticulatedPartMesh capturedRightFront =
                    ArticulatedPartMesh.snapshot(selectedRightFront, transform.bodyPose(), remainingVertices);
            ArticulatedPartMesh capturedLeftHind =
                    ArticulatedPartMesh.snapshot(selectedLeftHind, transform.bodyPose(), remainingVertices);
            ArticulatedPartMesh capturedRightHind =
                    ArticulatedPartMesh.snapshot(selectedRightHind, transform.bodyPose(), remainingVertices);
            // Every one of the six meshes must exist and have volume. A single empty leg rejects
            // the whole capture.
            if (!present(capturedHead) || !present(capturedBody) || !present(capturedLeftFront)
                    || !present(capturedRightFront) || !present(capturedLeftHind)
                    || !present(capturedRightHind)) { reportOnce(entity, "selected body or leg mesh has no volume"); return null; }
            float modelScale = LivingRendererScaleCapture.combined(entity, renderer, packet.visualScale());
            // The pivot array order is head, left front, right front, left hind, right hind,
            // matching the order of the four leg meshes after body.
            return QuadrupedAppearanceCapture.createVisual(packet, texture, renderType,
                    markingRenderType(entity), modelScale, capturedHead, capturedBody, capturedLeftFront,
                    capturedRightFront, capturedLeftHind, capturedRightHind,
                    new Vector3f[] { headPivot, QuadrupedAppearanceCapture.pivot(selectedLeftFront, transform.bodyPose()),
                        QuadrupedAppearanceCapture.pivot(selectedRightFront, transform.bodyPose()),
                        QuadrupedAppearanceCapture.pivot(selectedLeftHind, transform.bodyPose()),
                        QuadrupedAppearanceCapture.pivot(selectedRightHind, transform.bodyPose()) });
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            reportOnce(entity, "custom geometry capture failed: " + exception.toString());
            return null;
        } finally {
            QuadrupedAppearanceCapture.restore(originalStates);
            model.f_102610_ = previousYoung; model.f_102609_ = previousRiding;
            model.f_102608_ = previousAttackTime;
        }
    }

    /**
     * Builds a new horse model instead of using the renderer's. Parts are looked up by child name,
     * so a missing child throws a RuntimeException, which the caller's catch logs. Only
     * ReflectiveOperationException is caught here.
     */
    static CapturedQuadrupedVisual captureVanillaGeometry(SpawnCorpsePacket packet,
            ResourceLocation texture, RenderType overlay, float scale,
            boolean chested, boolean saddled, boolean hasChest) {
        // Chested horses use the chested layer definition. Others bake the HorseModel mesh with a
        // 64 by 64 texture size.
        ModelPart root = chested
                ? ChestedHorseModel.m_170483_().m_171564_()
                : HorseModel.m_170669_(CubeDeformation.f_171458_).m_171576_().m_171583_(64, 64);
        AgeableListModel ageableModel = chested
                ? new ChestedHorseModel(root) : new HorseModel(root);
        // Show the saddle and chest layers to match the entity's equipment.
        ModelPart body = root.m_171324_("body");
        ModelPart head = root.m_171324_("head_parts");
        // The saddle parts on body and head follow saddled. The two saddle-line parts are always
        // hidden.
        body.m_171324_("saddle").f_104207_ = saddled;
        for (String name : List.of("left_saddle_mouth", "right_saddle_mouth",
                "head_saddle", "mouth_saddle_wrap")) {
            head.m_171324_(name).f_104207_ = saddled;
        }
        head.m_171324_("left_saddle_line").f_104207_ = false;
        head.m_171324_("right_saddle_line").f_104207_ = false;
        // Chest parts are only set when the chested layout was built, since the plain horse root
        // is not asked for them.
        if (chested) {
            body.m_171324_("left_chest").f_104207_ = hasChest;
            body.m_171324_("right_chest").f_104207_ = hasChest;
        }
        try {
            // Age comes from packet.baby(), not from the entity, both for the transform and for
            // choosing the leg names by suffix, e.g. baby gives left_front_baby_leg.
            QuadrupedAppearanceCapture.BabyTransform transform =
                    QuadrupedAppearanceCapture.babyTransform(ageableModel, packet.baby());
            if (transform == null) return null;
            String suffix = packet.baby() ? "_baby_leg" : "_leg";
            ModelPart[] parts = {
                    head, body,
                    root.m_171324_("left_front" + suffix), root.m_171324_("right_front" + suffix),
                    root.m_171324_("left_hind" + suffix), root.m_171324_("right_hind" + suffix)
            };
            int[] budget = {MAX_CAPTURED_VERTICES};
            ArticulatedPartMesh[] meshes = new ArticulatedPartMesh[6];
            Vector3f[] pivots = new Vector3f[5];
            // Index 0 is the head, posed with the head pose, and index 1 is the body. The pivot
            // slot is skipped for the body, so legs at indexes 2 to 5 land in pivots 1 to 4. For
            // example i = 3, the right front leg, goes to pivots[2].
            for (int i = 0; i < parts.length; i++) {
                PoseStack pose = i == 0 ? transform.headPose() : transform.bodyPose();
                meshes[i] = ArticulatedPartMesh.snapshot(parts[i], pose, budget);
                if (!present(meshes[i])) return null;
                if (i != 1) pivots[i == 0 ? 0 : i - 1] =
                        QuadrupedAppearanceCapture.pivot(parts[i], pose);
            }
            // Uses m_110458_ on the texture rather than a model-specific render type, because the
            // fresh model is never attached to a renderer.
            return QuadrupedAppearanceCapture.createVisual(packet, texture,
                    RenderType.m_110458_(texture), overlay, scale,
                    meshes[0], meshes[1], meshes[2], meshes[3], meshes[4], meshes[5], pivots);
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }

    /**
     * The key combines entity type and reason, so each distinct reason is logged once per type.
     * add returns false for a repeat, and once 64 keys exist nothing further is logged.
     */
    private static void reportOnce(LivingEntity entity, String reason) {
        String key = entity.m_6095_() + ": " + reason;
        if (REPORTED_FAILURES.size() < 64 && REPORTED_FAILURES.add(key)) {
            LogUtils.getLogger().warn("Corpse horse model capture [{}]: {}",
                    entity.m_6095_(), reason);
        }
    }

    /**
     * Calls m_6839_ and then m_6973_ with every numeric argument zero, giving a pose that does not
     * depend on walk or look state.
     */
    private static void prepareNeutral(HorseModel<?> model, LivingEntity entity) {
        // The raw type lets the wildcard model accept the entity.
        var erased = (EntityModel) model;
        erased.m_6839_(entity, 0.0F, 0.0F, 0.0F);
        erased.m_6973_(entity, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    }

    /**
     * Only Horse gets an overlay. Other horse types, and horses whose markings map to no texture,
     * return null, meaning no marking layer.
     */
    private static RenderType markingRenderType(LivingEntity entity) {
        if (entity instanceof Horse horse) {
            ResourceLocation raw = markingTexture(horse.m_30724_());
            if (raw == null) return null;
            // The vanilla marking path is passed through the variant resolver before building the
            // render type.
            ResourceLocation texture = EntityTextureCompat.resolveVariantOnly(entity, raw);
            return RenderType.m_110473_(texture);
        }
        return null;
    }

    /**
     * NONE, null and any constant without a case here all yield null.
     */
    private static ResourceLocation markingTexture(Markings markings) {
        if (markings == null || markings == Markings.NONE) return null;
        String path = switch (markings) {
            case WHITE -> "textures/entity/horse/horse_markings_white.png";
            case WHITE_FIELD -> "textures/entity/horse/horse_markings_whitefield.png";
            case WHITE_DOTS -> "textures/entity/horse/horse_markings_whitedots.png";
            case BLACK_DOTS -> "textures/entity/horse/horse_markings_blackdots.png";
            default -> null;
        };
        return path == null ? null : ResourceLocation.fromNamespaceAndPath("minecraft", path);
    }

    /**
     * A mesh counts only when it exists and hasVolume is true.
     */
    private static boolean present(ArticulatedPartMesh mesh) {
        return mesh != null && mesh.hasVolume();
    }

    /**
     * Returns null when the field holds null or anything that is not a ModelPart, so callers can
     * check every root at once.
     */
    private static ModelPart part(Field field, HorseModel<?> model)
            throws IllegalAccessException {
        Object value = field.get(model);
        return value instanceof ModelPart part ? part : null;
    }

    /**
     * Looks up a field declared directly on HorseModel by the first name. If that name is absent
     * it tries the second name through the Forge reflection helper, and a RuntimeException there
     * yields null.
     */
    private static Field find(String mappedName, String srgName) {
        try {
            Field field = HorseModel.class.getDeclaredField(mappedName);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException ignored) {
            try {
                return ObfuscationReflectionHelper.findField(HorseModel.class, srgName);
            } catch (RuntimeException ignoredAgain) { return null; }
        }
    }

    /**
     * True only when all ten reflected fields resolved. captureCurrent checks this before touching
     * the model.
     */
    private static boolean reflectionReady() {
        return BODY != null && HEAD != null && LEFT_FRONT != null && RIGHT_FRONT != null
                && LEFT_HIND != null && RIGHT_HIND != null && LEFT_FRONT_BABY != null
                && RIGHT_FRONT_BABY != null && LEFT_HIND_BABY != null && RIGHT_HIND_BABY != null;
    }
}
