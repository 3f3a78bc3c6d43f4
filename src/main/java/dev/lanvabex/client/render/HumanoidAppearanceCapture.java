/*
 * Builds a corpse appearance from a living entity's rendering state. capture asks the MCA, MoBends
 * and advanced-model capturers in turn and returns the first non-null result; otherwise it
 * snapshots the renderer's HumanoidModel into separate limb meshes with a texture resolved through
 * EntityTextureCompat. Before snapshotting, every part under the model's roots is saved as a
 * PartState and reset, and a finally block puts pose, scales, visibility and skip flag back, so
 * the model object is left as it was. The isolated limb snapshots share one vertex budget, and the
 * summed vertex count is checked against the same cap. When the model uses custom EMF parts, cubes
 * are also regrouped by per-part texture overrides into material passes, read reflectively from
 * the parts' classes.
 */
package dev.lanvabex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.lanvabex.client.CorpseAppearance;
import dev.lanvabex.client.PlayerCorpseSkin;
import dev.lanvabex.network.SpawnCorpsePacket;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;

/** Captures the concrete humanoid model into a corpse-local CPU mesh. */
public final class HumanoidAppearanceCapture {
    /**
     * Caps vertices for one capture. It seeds the shared budget for the isolated limb snapshots,
     * bounds each material recorder, and is checked against the summed geometry and the summed
     * material passes; going over returns null rather than a truncated mesh.
     */
    private static final int MAX_CAPTURED_VERTICES = 50_000;
    /**
     * Upper bound on distinct raw textures in captureMaterialPasses. It is checked after each
     * role, so finding a 65th texture abandons all passes.
     */
    private static final int MAX_MATERIAL_PASSES = 64;
    /**
     * Compared against a part's runtime class name; only parts whose class name starts with it are
     * probed reflectively for a texture override, hidden states or a vanilla snapshot.
     */
    private static final String EMF_PART_PREFIX =
            "traben.entity_model_features.models.parts.";

    private HumanoidAppearanceCapture() {
    }

    /**
     * Snapshots the humanoid geometry and texture selected for the victim.
     * Every captured part's transform and visibility is restored afterwards.
     */
    public static CorpseAppearance capture(SpawnCorpsePacket packet,
                                           LivingEntity entity,
                                           LivingEntityRenderer<?, ?> renderer) {
        if (packet == null) {
            return null;
        }

        // Tried first with only the packet, a null entity and the value of Minecraft.m_91087_();
        // any non-null result wins over every later path.
        CorpseAppearance mca = McaAppearanceCapture.capture(
                packet, null, Minecraft.m_91087_());
        if (mca != null) {
            return mca;
        }

        // The MoBends and then the advanced-model capturers get the entity and renderer and can
        // each pre-empt the humanoid snapshot; a null result falls through to the next.
        CorpseAppearance bends = MoBendsAppearanceCapture.capture(
                packet, entity, renderer);
        if (bends != null) {
            return bends;
        }

        CorpseAppearance advanced = AdvancedModelAppearanceCapture.capture(
                packet, entity, renderer);
        if (advanced != null) {
            return advanced;
        }

        // Only renderers whose model is a HumanoidModel reach the mesh capture; any other model
        // type, like a null entity or renderer, yields null.
        if (packet == null
                || entity == null
                || renderer == null
                || !(renderer.m_7200_() instanceof HumanoidModel<?> model)) {
            return null;
        }

        ResourceLocation rawBase;
        ResourceLocation texture;
        RenderType renderType;
        // Texture resolution runs in three steps: the renderer's own location for the entity, then
        // the raw top-level base for this model, then a variant-only resolution of that base.
        // rawBase is kept because material passes compare cube overrides against it, and any
        // runtime failure here abandons the capture.
        try {
            ResourceLocation rendererRaw = textureLocation(renderer, entity);
            rawBase = EntityTextureCompat.resolveRawTopLevel(model, rendererRaw);
            texture = EntityTextureCompat.resolveVariantOnly(entity, rawBase);
            renderType = texture == null ? null : model.m_103119_(texture);
        } catch (RuntimeException exception) {
            return null;
        }
        if (texture == null || renderType == null) {
            return null;
        }

        // The entity and raw base are passed so that captureVisual may also build EMF material
        // passes.
        CapturedHumanoidVisual capturedVisual = captureVisual(
                model, texture, renderType, entity, rawBase);
        if (capturedVisual == null) {
            return null;
        }

        // Non-player entities bake the renderer's intrinsic scale into the
        // captured geometry.
        if (!(entity instanceof Player)) {
            // combined is given 1.0F as the starting scale; players skip this step entirely.
            capturedVisual = capturedVisual.withIntrinsicScale(
                    LivingRendererScaleCapture.combined(
                            entity, renderer, 1.0F));
        }

        // Slim arms only for client players whose m_108564_ value equals "slim"; every other
        // entity gets wide arms.
        boolean slimArms = entity instanceof AbstractClientPlayer player
                && "slim".equals(player.m_108564_());
        // Overlay layers default to visible so non-player humanoids keep all their layers; only
        // Player entities ask PlayerCorpseSkin per part, keyed by the packet's profile id.
        boolean jacketVisible = true;
        boolean leftSleeveVisible = true;
        boolean rightSleeveVisible = true;
        boolean leftPantsLegVisible = true;
        boolean rightPantsLegVisible = true;
        boolean hatVisible = true;
        if (entity instanceof Player humanPlayer) {
            jacketVisible = PlayerCorpseSkin.shown(
                    packet.profileId(), humanPlayer, PlayerModelPart.JACKET);
            leftSleeveVisible = PlayerCorpseSkin.shown(
                    packet.profileId(), humanPlayer,
                    PlayerModelPart.LEFT_SLEEVE);
            rightSleeveVisible = PlayerCorpseSkin.shown(
                    packet.profileId(), humanPlayer,
                    PlayerModelPart.RIGHT_SLEEVE);
            leftPantsLegVisible = PlayerCorpseSkin.shown(
                    packet.profileId(), humanPlayer,
                    PlayerModelPart.LEFT_PANTS_LEG);
            rightPantsLegVisible = PlayerCorpseSkin.shown(
                    packet.profileId(), humanPlayer,
                    PlayerModelPart.RIGHT_PANTS_LEG);
            hatVisible = PlayerCorpseSkin.shown(
                    packet.profileId(), humanPlayer, PlayerModelPart.HAT);
        }

        // Equipment comes from the packet rather than the live entity, and the two trailing
        // constructor slots are left null on this path.
        return new CorpseAppearance(
                texture,
                slimArms,
                packet.mainArmLeft(),
                jacketVisible,
                leftSleeveVisible,
                rightSleeveVisible,
                leftPantsLegVisible,
                rightPantsLegVisible,
                hatVisible,
                entity,
                packet.headItem(),
                packet.chestItem(),
                packet.legsItem(),
                packet.feetItem(),
                packet.mainHandItem(),
                packet.offhandItem(),
                capturedVisual,
                null,
                null);
    }

    /**
     * Captures a vanilla player model for the fallback appearance; the fallback
     * is returned unchanged when the capture fails.
     */
    public static CorpseAppearance captureDefaultPlayer(SpawnCorpsePacket packet,
                                                        CorpseAppearance fallback,
                                                        Minecraft minecraft) {
        // Any null argument hands back the fallback untouched.
        if (packet == null || fallback == null || minecraft == null) {
            return fallback;
        }

        try {
            // A fresh player model is built from the part returned for ModelLayers.f_171166_ when
            // the fallback has slim arms, otherwise f_171162_, so its arm width matches the
            // fallback instead of any live renderer.
            PlayerModel<?> model = new PlayerModel<>(
                    minecraft.m_167973_().m_171103_(fallback.slimArms()
                            ? ModelLayers.f_171166_
                            : ModelLayers.f_171162_),
                    fallback.slimArms());
            ResourceLocation texture = fallback.texture();
            RenderType renderType = texture == null
                    ? null
                    : model.m_103119_(texture);
            // Uses the three-argument captureVisual, so no material passes are attempted; a null
            // visual keeps the fallback as is.
            CapturedHumanoidVisual visual = renderType == null
                    ? null
                    : captureVisual(model, texture, renderType);
            return visual == null ? fallback : fallback.withHumanoidVisual(visual);
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

    /**
     * Resolves the entity's texture through its renderer, or null on failure.
     */
    public static ResourceLocation captureTexture(LivingEntity entity,
                                                  LivingEntityRenderer<?, ?> renderer) {
        if (entity == null || renderer == null) {
            return null;
        }
        // Unlike capture, this resolves through EntityTextureCompat.resolve with the renderer's
        // model instead of the raw-base and variant steps, and any runtime failure becomes null.
        try {
            EntityModel<?> model = renderer.m_7200_();
            return resolvedTexture(renderer, entity, model);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Passing no entity and no raw base makes captureVisual skip material passes.
     */
    private static CapturedHumanoidVisual captureVisual(HumanoidModel<?> model,
                                                        ResourceLocation texture,
                                                        RenderType renderType) {
        return captureVisual(model, texture, renderType, null, null);
    }

    /**
     * Saves all part states first, then resets, snapshots and validates inside try/finally, so the
     * restore runs on every early null return as well; a failure while saving returns null before
     * any part has been touched.
     */
    private static CapturedHumanoidVisual captureVisual(HumanoidModel<?> model,
                                                        ResourceLocation texture,
                                                        RenderType renderType,
                                                        LivingEntity entity,
                                                        ResourceLocation rawBase) {
        List<PartState> states;
        try {
            states = savePartStates(model);
        } catch (RuntimeException exception) {
            return null;
        }

        try {
            // Identity set, so six distinct part objects are required; if two roles share one
            // ModelPart, the size drops below 6 and the model is rejected.
            Set<ModelPart> required = Collections.newSetFromMap(new IdentityHashMap<>());
            required.addAll(List.of(
                    model.f_102808_,
                    model.f_102810_,
                    model.f_102812_,
                    model.f_102811_,
                    model.f_102814_,
                    model.f_102813_));
            if (required.size() != 6) {
                return null;
            }

            // Reset every saved part to its initial pose before snapshotting.
            for (PartState state : states) {
                // The states list holds each part once, so no part is reset twice, and the saved
                // values undo this reset in the finally block.
                state.part.m_233569_();
            }

            // Each semantic root is snapshotted on its own, without the
            // subtrees of the other roots.
            Set<ModelPart> semanticRoots = Collections.newSetFromMap(
                    new IdentityHashMap<>());
            // Listing the hat and, for player models, the five overlay roots keeps those subtrees
            // out of the limb meshes even when they sit beneath a limb.
            semanticRoots.addAll(List.of(
                    model.f_102808_,
                    model.f_102809_,
                    model.f_102810_,
                    model.f_102812_,
                    model.f_102811_,
                    model.f_102814_,
                    model.f_102813_));
            if (model instanceof PlayerModel<?> player) {
                semanticRoots.addAll(List.of(
                        player.f_103378_,
                        player.f_103374_,
                        player.f_103375_,
                        player.f_103376_,
                        player.f_103377_));
            }
            // One-element array used as a mutable budget shared across the isolated snapshots; the
            // PlayerSkinMeshes snapshots do not draw on it, which is why the grand total is
            // checked again below.
            int[] remaining = {MAX_CAPTURED_VERTICES};
            ArticulatedPartMesh head = ArticulatedPartMesh.snapshotIsolated(
                    model.f_102808_, semanticRoots, remaining);
            ArticulatedPartMesh hat = model instanceof PlayerModel
                    // Player hats are captured as a skin-layer mesh.
                    ? PlayerSkinMeshes.snapshot(model.f_102809_)
                    : ArticulatedPartMesh.snapshotIsolated(
                            model.f_102809_, semanticRoots, remaining);
            ArticulatedPartMesh body = ArticulatedPartMesh.snapshotIsolated(
                    model.f_102810_, semanticRoots, remaining);
            ArticulatedPartMesh leftArm = ArticulatedPartMesh.snapshotIsolated(
                    model.f_102812_, semanticRoots, remaining);
            ArticulatedPartMesh rightArm = ArticulatedPartMesh.snapshotIsolated(
                    model.f_102811_, semanticRoots, remaining);
            ArticulatedPartMesh leftLeg = ArticulatedPartMesh.snapshotIsolated(
                    model.f_102814_, semanticRoots, remaining);
            ArticulatedPartMesh rightLeg = ArticulatedPartMesh.snapshotIsolated(
                    model.f_102813_, semanticRoots, remaining);
            // A null from any snapshot aborts the capture, so a partial humanoid is never
            // returned.
            if (head == null
                    || hat == null
                    || body == null
                    || leftArm == null
                    || rightArm == null
                    || leftLeg == null
                    || rightLeg == null) {
                return null;
            }

            ArticulatedPartMesh jacket = null;
            ArticulatedPartMesh leftSleeve = null;
            ArticulatedPartMesh rightSleeve = null;
            ArticulatedPartMesh leftPants = null;
            ArticulatedPartMesh rightPants = null;
            ModelPart materialHeadRoot = model.f_102808_;
            ModelPart materialHatRoot = model.f_102809_;
            // Each overlay mesh is bound to the limb mesh it sits on: jacket to body, sleeves to
            // the matching arm, pants to the matching leg. Non-player models leave all five null,
            // and vertices() counts them as zero.
            if (model instanceof PlayerModel<?> playerModel) {
                jacket = PlayerSkinMeshes.bind(
                        PlayerSkinMeshes.snapshot(playerModel.f_103378_), body);
                leftSleeve = PlayerSkinMeshes.bind(
                        PlayerSkinMeshes.snapshot(playerModel.f_103374_), leftArm);
                rightSleeve = PlayerSkinMeshes.bind(
                        PlayerSkinMeshes.snapshot(playerModel.f_103375_), rightArm);
                leftPants = PlayerSkinMeshes.bind(
                        PlayerSkinMeshes.snapshot(playerModel.f_103376_), leftLeg);
                rightPants = PlayerSkinMeshes.bind(
                        PlayerSkinMeshes.snapshot(playerModel.f_103377_), rightLeg);
            }

            // A model whose head geometry lives only in the hat part uses the
            // hat as its head.
            if (!head.hasVolume() && hat.hasVolume()) {
                // The hat takes the head's role, an empty packed mesh replaces the hat, and the
                // material roots move so passes use the hat part for the head slot and nothing for
                // the hat slot.
                head = hat;
                hat = ArticulatedPartMesh.fromPacked(new float[0]);
                materialHeadRoot = model.f_102809_;
                materialHatRoot = null;
            }
            // After any swap, every core limb must have volume; the hat and the overlays may be
            // empty.
            if (!head.hasVolume()
                    || !body.hasVolume()
                    || !leftArm.hasVolume()
                    || !rightArm.hasVolume()
                    || !leftLeg.hasVolume()
                    || !rightLeg.hasVolume()) {
                return null;
            }
            // Summed as a long so twelve counts cannot overflow int; for example head 12,000 +
            // body 20,000 + four limbs at 5,000 each gives 52,000, which exceeds 50,000 and is
            // rejected.
            long totalVertices = (long) head.vertexCount()
                    + hat.vertexCount()
                    + body.vertexCount()
                    + leftArm.vertexCount()
                    + rightArm.vertexCount()
                    + leftLeg.vertexCount()
                    + rightLeg.vertexCount()
                    + vertices(jacket)
                    + vertices(leftSleeve)
                    + vertices(rightSleeve)
                    + vertices(leftPants)
                    + vertices(rightPants);
            if (totalVertices > MAX_CAPTURED_VERTICES) {
                return null;
            }

            List<CapturedHumanoidVisual.MaterialPass> materialPasses = null;
            // Material passes are only tried on the entity path, with a raw base and a model that
            // EntityTextureCompat reports as a custom EMF model; captureDefaultPlayer never gets
            // here.
            if (entity != null
                    && rawBase != null
                    && EntityTextureCompat.usesCustomEmfModel(model)) {
                try {
                    materialPasses = captureMaterialPasses(
                            model, entity, rawBase, materialHeadRoot,
                            materialHatRoot, head, hat, body, leftArm,
                            rightArm, leftLeg, rightLeg, jacket, leftSleeve,
                            rightSleeve, leftPants, rightPants);
                } catch (RuntimeException | LinkageError ignored) {
                    // A material capture failure keeps the geometry; the visual
                    // then uses its single resolved base texture.
                    materialPasses = null;
                }
            }

            // A null materialPasses list means the visual draws everything with the single
            // resolved texture.
            return new CapturedHumanoidVisual(
                    texture, renderType,
                    head, hat, body, leftArm, rightArm,
                    leftLeg, rightLeg,
                    jacket, leftSleeve, rightSleeve,
                    leftPants, rightPants,
                    materialPasses);
        } catch (RuntimeException exception) {
            // Any runtime failure during snapshotting yields null; the finally block still
            // restores the parts.
            return null;
        } finally {
            // Also undoes the pose reset done above, so callers see the model in the state it had
            // before capture.
            restorePartStates(states);
        }
    }

    /**
     * Keyed by identity so that a part reachable from two roots is saved once and restored once;
     * the list copy fixes the set of parts before anything is changed.
     */
    private static List<PartState> savePartStates(HumanoidModel<?> model) {
        Map<ModelPart, PartState> distinct = new IdentityHashMap<>();
        addPartTree(distinct, model.f_102808_);
        addPartTree(distinct, model.f_102809_);
        addPartTree(distinct, model.f_102810_);
        addPartTree(distinct, model.f_102812_);
        addPartTree(distinct, model.f_102811_);
        addPartTree(distinct, model.f_102814_);
        addPartTree(distinct, model.f_102813_);
        if (model instanceof PlayerModel<?> player) {
            addPartTree(distinct, player.f_103378_);
            addPartTree(distinct, player.f_103374_);
            addPartTree(distinct, player.f_103375_);
            addPartTree(distinct, player.f_103376_);
            addPartTree(distinct, player.f_103377_);
        }
        return List.copyOf(distinct.values());
    }

    /**
     * Groups each role's cubes by their EMF texture override into separate
     * material passes. Returns null when only the base texture is used or a
     * limit is exceeded.
     */
    private static List<CapturedHumanoidVisual.MaterialPass> captureMaterialPasses(
            HumanoidModel<?> model,
            LivingEntity entity,
            ResourceLocation rawBase,
            ModelPart headRoot,
            ModelPart hatRoot,
            ArticulatedPartMesh head,
            ArticulatedPartMesh hat,
            ArticulatedPartMesh body,
            ArticulatedPartMesh leftArm,
            ArticulatedPartMesh rightArm,
            ArticulatedPartMesh leftLeg,
            ArticulatedPartMesh rightLeg,
            ArticulatedPartMesh jacket,
            ArticulatedPartMesh leftSleeve,
            ArticulatedPartMesh rightSleeve,
            ArticulatedPartMesh leftPants,
            ArticulatedPartMesh rightPants) {
        // Role slots 0 to 11 follow the MaterialPass constructor order: head, hat, body, left arm,
        // right arm, left leg, right leg, then jacket, two sleeves and two pants. Non-player
        // models leave 7 to 11 null, and hatRoot is null after the head swap.
        ModelPart[] roots = new ModelPart[12];
        roots[0] = headRoot;
        roots[1] = hatRoot;
        roots[2] = model.f_102810_;
        roots[3] = model.f_102812_;
        roots[4] = model.f_102811_;
        roots[5] = model.f_102814_;
        roots[6] = model.f_102813_;
        if (model instanceof PlayerModel<?> player) {
            roots[7] = player.f_103378_;
            roots[8] = player.f_103374_;
            roots[9] = player.f_103375_;
            roots[10] = player.f_103376_;
            roots[11] = player.f_103377_;
        }
        // Indexed by the same role numbers, so roots[role] is paired with the mesh whose binding
        // its material meshes take.
        ArticulatedPartMesh[] bindings = {
            head, hat, body, leftArm, rightArm, leftLeg, rightLeg,
            jacket, leftSleeve, rightSleeve, leftPants, rightPants
        };

        // Null roots are skipped, so an absent hat or overlay root never enters the isolation
        // mask.
        Set<ModelPart> materialRoots = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ModelPart root : roots) {
            if (root != null) {
                materialRoots.add(root);
            }
        }

        // Insertion order determines the order of the material passes.
        Map<ResourceLocation, ArticulatedPartMesh[]> byRawTexture = new LinkedHashMap<>();
        for (int role = 0; role < roots.length; role++) {
            if (roots[role] == null || bindings[role] == null) {
                continue;
            }
            Map<ResourceLocation, ArticulatedPartMesh> roleMeshes;
            // The mask isolates this role from the other material roots while its cubes are
            // recorded; try-with-resources closes it even if recording throws.
            try (ArticulatedPartMesh.PartMask ignored =
                    ArticulatedPartMesh.isolate(roots[role], materialRoots)) {
                roleMeshes = captureMaterialMeshes(roots[role], bindings[role], rawBase);
            }
            for (Map.Entry<ResourceLocation, ArticulatedPartMesh> entry : roleMeshes.entrySet()) {
                // Each texture gets a 12-slot array on first sight, and roles without that texture
                // keep null in their slot. For example, a head override A plus base B everywhere
                // else gives A with only slot 0 set and B with the other drawn roles.
                ArticulatedPartMesh[] meshes = byRawTexture.computeIfAbsent(
                        entry.getKey(), ignored -> new ArticulatedPartMesh[12]);
                meshes[role] = entry.getValue();
            }
            if (byRawTexture.size() > MAX_MATERIAL_PASSES) {
                // Too many materials: give up rather than truncate.
                return null;
            }
        }
        // No textures, or only the base texture, means the single-texture visual already covers
        // everything, so null is returned; a lone override different from the base still yields
        // one pass.
        if (byRawTexture.isEmpty()
                || (byRawTexture.size() == 1 && byRawTexture.containsKey(rawBase))) {
            return null;
        }

        List<CapturedHumanoidVisual.MaterialPass> passes = new ArrayList<>();
        long totalVertices = 0L;
        for (Map.Entry<ResourceLocation, ArticulatedPartMesh[]> entry : byRawTexture.entrySet()) {
            // Each raw key goes through the same variant step as the base texture; one
            // unresolvable key discards all passes.
            ResourceLocation resolvedTexture =
                    EntityTextureCompat.resolveVariantOnly(entity, entry.getKey());
            RenderType resolvedRenderType = resolvedTexture == null
                    ? null
                    : model.m_103119_(resolvedTexture);
            if (resolvedTexture == null || resolvedRenderType == null) {
                return null;
            }
            ArticulatedPartMesh[] mesh = entry.getValue();
            CapturedHumanoidVisual.MaterialPass pass =
                    new CapturedHumanoidVisual.MaterialPass(
                            resolvedTexture, resolvedRenderType,
                            mesh[0], mesh[1], mesh[2], mesh[3], mesh[4], mesh[5],
                            mesh[6], mesh[7], mesh[8], mesh[9], mesh[10], mesh[11]);
            // The budget covers the sum over all passes, not each pass on its own.
            totalVertices += pass.vertexCount();
            if (totalVertices > MAX_CAPTURED_VERTICES) {
                return null;
            }
            passes.add(pass);
        }
        return passes.isEmpty() ? null : List.copyOf(passes);
    }

    /**
     * Records the visible cubes under the root, keyed by their effective raw
     * texture, and binds each resulting mesh to the role's mesh.
     */
    private static Map<ResourceLocation, ArticulatedPartMesh> captureMaterialMeshes(
            ModelPart root,
            ArticulatedPartMesh binding,
            ResourceLocation rawBase) {
        // Geometry may come from a vanilla snapshot, but decisions still walk the original root,
        // so overrides and hidden states are read from the EMF parts at the same path.
        ModelPart geometryRoot = emfVanillaSnapshot(root);
        Map<String, MaterialDecision> decisions = new LinkedHashMap<>();
        Map<ResourceLocation, ArticulatedPartMesh.Recorder> recorders = new LinkedHashMap<>();
        // Visiting the vanilla ModelPart snapshot avoids calling EMF's own
        // part rendering.
        PoseStack poseStack = new PoseStack();
        geometryRoot.m_171309_(poseStack, (pose, path, cubeIndex, cube) -> {
            // Cached per path string, so every cube of one part shares a single walk from the
            // root.
            MaterialDecision decision = decisions.computeIfAbsent(
                    path, key -> materialDecision(root, key, rawBase));
            if (!decision.draw()) {
                return;
            }
            // Each raw texture gets its own recorder capped at MAX_CAPTURED_VERTICES, and the cube
            // is compiled into it with all four colour arguments at 1.0F.
            ArticulatedPartMesh.Recorder recorder = recorders.computeIfAbsent(
                    decision.rawTexture(),
                    ignored -> new ArticulatedPartMesh.Recorder(MAX_CAPTURED_VERTICES));
            cube.m_171332_(pose, recorder, 0, OverlayTexture.f_118083_,
                    1.0F, 1.0F, 1.0F, 1.0F);
        });

        Map<ResourceLocation, ArticulatedPartMesh> meshes = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, ArticulatedPartMesh.Recorder> entry : recorders.entrySet()) {
            ArticulatedPartMesh mesh = entry.getValue().finish();
            // Empty recordings are dropped; the rest take the role mesh's center, middle and
            // height as binding, so every texture of a role shares one reference frame.
            if (!mesh.isEmpty()) {
                meshes.put(entry.getKey(), mesh.withBinding(
                        binding.centerX(),
                        binding.middleY(),
                        binding.centerZ(),
                        binding.height()));
            }
        }
        return meshes;
    }

    /**
     * For EMF parts, returns the vanilla part tree of the current state; other
     * parts are returned unchanged.
     */
    private static ModelPart emfVanillaSnapshot(ModelPart root) {
        // Null and non-EMF parts pass straight through unchanged.
        if (root == null
                || !((Object) root).getClass().getName().startsWith(EMF_PART_PREFIX)) {
            return root;
        }
        try {
            // Looked up by name at run time; failure to find or call it becomes an
            // IllegalStateException, which captureMaterialPasses' caller catches and answers by
            // dropping the material passes.
            Object result = ((Object) root).getClass()
                    .getMethod("getVanillaModelPartsOfCurrentState")
                    .invoke(root);
            if (!(result instanceof ModelPart vanillaRoot)) {
                throw new IllegalStateException(
                        "EMF current-state snapshot is unavailable");
            }
            // Descendant counts must match because paths from the snapshot are later resolved by
            // name against the original root.
            if (root.m_171331_().count() != vanillaRoot.m_171331_().count()) {
                throw new IllegalStateException(
                        "EMF current-state snapshot tree mismatch");
            }
            return vanillaRoot;
        } catch (ReflectiveOperationException | LinkageError exception) {
            throw new IllegalStateException(
                    "EMF current-state snapshot failed", exception);
        }
    }

    private static MaterialDecision materialDecision(ModelPart root, String path,
                                                     ResourceLocation rawBase) {
        // The root's override, or else the raw base, is the starting texture; each part along the
        // path may replace it, so the deepest override wins.
        ModelPart current = root;
        ResourceLocation effective = textureOverride(current);
        if (effective == null) {
            effective = rawBase;
        }
        if (!current.f_104207_ || emfHiddenInCurrentState(current)) {
            return MaterialDecision.HIDDEN;
        }
        if (path != null && !path.isEmpty()) {
            // Segments are split on '/' and empty ones skipped, so leading or doubled slashes are
            // tolerated; for example "arm/sleeve" walks root, then arm, then sleeve.
            for (String name : path.split("/")) {
                if (name.isEmpty()) {
                    continue;
                }
                try {
                    // A name the original tree lacks hides the cube instead of guessing its
                    // texture.
                    current = current.m_171324_(name);
                } catch (RuntimeException exception) {
                    return MaterialDecision.HIDDEN;
                }
                // A hidden ancestor hides every cube beneath it.
                if (!current.f_104207_ || emfHiddenInCurrentState(current)) {
                    return MaterialDecision.HIDDEN;
                }
                ResourceLocation override = textureOverride(current);
                if (override != null) {
                    effective = override;
                }
            }
        }
        // Only the final part's skipDraw flag hides its cubes; skip flags on ancestors do not,
        // unlike visibility.
        return !current.f_233556_ && effective != null
                ? new MaterialDecision(true, effective)
                : MaterialDecision.HIDDEN;
    }

    private static ResourceLocation textureOverride(ModelPart part) {
        if (part == null
                || !((Object) part).getClass().getName().startsWith(EMF_PART_PREFIX)) {
            return null;
        }
        try {
            // Public field read through getField; a missing field, a failing read or a
            // non-ResourceLocation value all count as no override.
            Object value = ((Object) part).getClass().getField("textureOverride").get(part);
            return value instanceof ResourceLocation location ? location : null;
        } catch (ReflectiveOperationException | RuntimeException
                 | LinkageError ignored) {
            return null;
        }
    }

    /**
     * A part counts as hidden when its current variant number is in its hidden-state set; a
     * missing or inaccessible field, or any failure, counts as visible.
     */
    private static boolean emfHiddenInCurrentState(ModelPart part) {
        if (part == null
                || !((Object) part).getClass().getName().startsWith(EMF_PART_PREFIX)) {
            return false;
        }
        try {
            Field hiddenStates = inheritedField(((Object) part).getClass(), "hideInTheseStates");
            Field currentVariant = inheritedField(((Object) part).getClass(), "currentModelVariant");
            if (hiddenStates == null
                    || currentVariant == null
                    || !hiddenStates.trySetAccessible()
                    || !currentVariant.trySetAccessible()) {
                return false;
            }
            Object states = hiddenStates.get(part);
            int variant = currentVariant.getInt(part);
            return states instanceof Set<?> set && set.contains(variant);
        } catch (ReflectiveOperationException | RuntimeException
                 | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Walks up the class chain because getDeclaredField only sees the exact class; returns null
     * when no class in the chain declares the name.
     */
    private static Field inheritedField(Class<?> type, String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    /**
     * HIDDEN is shared by every non-drawn case; a drawn decision is only ever built with a
     * non-null raw texture.
     */
    private record MaterialDecision(boolean draw, ResourceLocation rawTexture) {
        private static final MaterialDecision HIDDEN = new MaterialDecision(false, null);
    }

    private static int vertices(ArticulatedPartMesh mesh) {
        return mesh == null ? 0 : mesh.vertexCount();
    }

    private static void addPartTree(Map<ModelPart, PartState> states,
                                    ModelPart root) {
        // computeIfAbsent keeps the first state captured for a part that is reached again from
        // another root.
        root.m_171331_().forEach(part -> states.computeIfAbsent(part, PartState::capture));
    }

    /**
     * Every state is restored even if some throw, and only the first failure is rethrown
     * afterwards, so one bad part cannot leave the others changed.
     */
    private static void restorePartStates(List<PartState> states) {
        RuntimeException firstFailure = null;
        for (PartState state : states) {
            try {
                state.restore();
            } catch (RuntimeException exception) {
                if (firstFailure == null) {
                    firstFailure = exception;
                }
            }
        }
        if (firstFailure != null) {
            throw firstFailure;
        }
    }

    private static ResourceLocation textureLocation(
            LivingEntityRenderer<?, ?> renderer, LivingEntity entity) {
        // The unchecked cast lets the wildcard-typed renderer accept this entity.
        return ((LivingEntityRenderer<LivingEntity, ?>) renderer).m_5478_(entity);
    }

    private static ResourceLocation resolvedTexture(
            LivingEntityRenderer<?, ?> renderer, LivingEntity entity,
            EntityModel<?> model) {
        return EntityTextureCompat.resolve(
                entity,
                model,
                textureLocation(renderer, entity));
    }

    /**
     * Holds exactly what captureVisual may change on a part: pose, the three scales, the visible
     * flag and the skip flag.
     */
    private record PartState(ModelPart part,
                             PartPose pose,
                             float xScale,
                             float yScale,
                             float zScale,
                             boolean visible,
                             boolean skipDraw) {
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
