/*
 * Builds a corpse appearance for an MCA villager on the client by loading the packet's entity data
 * into a throwaway probe entity, then reading its scale, skin and layer data through reflection.
 * Each drawable model becomes one material pass through addPass. addPass saves the pose and
 * visibility of every reachable part of the shared live model, renders the seven base roots one at
 * a time into separate meshes, and restores the saved state in a finally block. The first pass
 * supplies the body of the returned visual. Any caught failure is logged at debug level and gives
 * null.
 */
package dev.lanvabex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.lanvabex.CorpseKind;
import dev.lanvabex.LanvaBex;
import dev.lanvabex.client.CorpseAppearance;
import dev.lanvabex.compat.CorpseVisualData;
import dev.lanvabex.compat.McaCorpseData;
import dev.lanvabex.network.SpawnCorpsePacket;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** Captures MCA villager appearances by recording the base model and each MCA layer into part meshes. */
public final class McaAppearanceCapture {
    private McaAppearanceCapture() {
    }

    public static CorpseAppearance capture(SpawnCorpsePacket packet, CorpseAppearance fallback,
            Minecraft minecraft) {
        CompoundTag visualData = McaCorpseData.decode(packet.visualEntityData());
        // Without decoded data, or when minecraft.f_91073_ is null, no probe can be created, so
        // capture stops here.
        if (visualData == null || minecraft.f_91073_ == null) {
            return null;
        }
        try {
            // Player corpses are always probed as the mca:male_villager type, so the player case
            // depends on that id being registered; other corpses use the packet's own entity type.
            ResourceLocation entityId = packet.kind() == CorpseKind.PLAYER
                    ? ResourceLocation.parse("mca:male_villager") : packet.entityType();
            EntityType<?> type = BuiltInRegistries.f_256780_
                    .m_6612_(entityId).orElse(null);
            Entity created = type == null ? null : type.m_20615_(minecraft.f_91073_);
            // An unknown id, or a type that does not create a LivingEntity, ends capture.
            if (!(created instanceof LivingEntity probe)) {
                return null;
            }
            probe.m_20258_(visualData);
            probe.m_20084_(packet.profileId());
            // CorpseVisualData.install receives the raw packet bytes, while m_20258_ above was
            // given the decoded tag.
            CorpseVisualData.install(probe, packet.visualEntityData(), packet.corpseId());
            probe.getPersistentData().m_128379_("corpsebound:wound_player",
                    packet.kind() == CorpseKind.PLAYER);
            probe.m_6842_(false);
            // MCA types are reached only through McaCorpseData.api, so the probe must implement
            // VillagerLike before any scale or skin method can be invoked.
            Class<?> villagerApi = McaCorpseData.api("entity.VillagerLike");
            if (!villagerApi.isInstance(probe)) {
                return null;
            }
            // A player corpse is captured only when getPlayerModel, compared by its string form,
            // is VILLAGER; any other value, including null, returns null.
            if (packet.kind() == CorpseKind.PLAYER
                    && !"VILLAGER".equals(String.valueOf(
                            villagerApi.getMethod("getPlayerModel").invoke(probe)))) {
                return null;
            }

            EntityRenderer<? super LivingEntity> raw =
                    minecraft.m_91290_().m_114382_(probe);
            // Casting through Object lets the pattern match a raw LivingEntityRenderer despite the
            // generic bound on raw.
            if (!((Object) raw instanceof LivingEntityRenderer renderer)) {
                return null;
            }
            // positive throws for a bad factor, and the catch below turns that into a null result
            // rather than a partly scaled capture.
            float scaleX = positive(villagerApi.getMethod("getHorizontalScaleFactor")
                    .invoke(probe));
            float scaleY = positive(villagerApi.getMethod("getRawScaleFactor").invoke(probe));
            List<CapturedHumanoidVisual.MaterialPass> passes = new ArrayList<>();
            // The base model gets a white pass with the renderer's own texture only when MCA
            // reports a custom skin and the renderer's model is humanoid; otherwise the MCA layers
            // alone supply the passes.
            if (Boolean.TRUE.equals(villagerApi.getMethod("hasCustomSkin").invoke(probe))
                    && renderer.m_7200_() instanceof HumanoidModel<?> base) {
                ResourceLocation texture = renderer.m_5478_(probe);
                addPass(passes, base, probe, texture, new float[] {1F, 1F, 1F}, scaleX, scaleY,
                        packet.visualScale());
            }
            // Layers are chosen by package name. Each chosen layer must expose a public model
            // field and getSkin, canUse and getColor methods, or the lookup throws and the whole
            // capture fails rather than just skipping that layer.
            for (Object layer : layers(renderer)) {
                if (!layer.getClass().getName().contains(".mca.client.render.layer.")) {
                    continue;
                }
                Object candidate = layer.getClass().getField("model").get(layer);
                if (!(candidate instanceof HumanoidModel<?> model)) {
                    continue;
                }
                ResourceLocation texture = (ResourceLocation) layer.getClass()
                        .getMethod("getSkin", LivingEntity.class).invoke(layer, probe);
                // A layer with no skin, or one whose canUse rejects its own skin, adds no pass.
                if (texture == null || !Boolean.TRUE.equals(layer.getClass()
                        .getMethod("canUse", ResourceLocation.class).invoke(layer, texture))) {
                    continue;
                }
                // getColor is asked for partial tick 0, and addPass reads indices 0 to 2 of the
                // returned array as red, green and blue.
                float[] color = (float[]) layer.getClass()
                        .getMethod("getColor", LivingEntity.class, float.class)
                        .invoke(layer, probe, 0F);
                addPass(passes, model, probe, texture, color, scaleX, scaleY, packet.visualScale());
            }
            if (passes.isEmpty()) {
                return null;
            }
            // Pass order decides the body: the custom-skin pass when present, otherwise the first
            // usable MCA layer. The full list is also handed to the visual.
            CapturedHumanoidVisual.MaterialPass body = passes.get(0);
            CapturedHumanoidVisual visual = new CapturedHumanoidVisual(body.texture(),
                    body.renderType(), body.head(), body.hat(), body.body(), body.leftArm(),
                    body.rightArm(), body.leftLeg(), body.rightLeg(), null, null, null, null,
                    null, passes, true);
            return new CorpseAppearance(body.texture(), false, packet.mainArmLeft(), true, true,
                    true, true, true, true, probe, packet.headItem(), packet.chestItem(),
                    packet.legsItem(), packet.feetItem(), packet.mainHandItem(),
                    packet.offhandItem(), visual, null, null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // Reflection misses, out-of-range scales and linkage errors all end here, logged only
            // at debug level.
            LanvaBex.LOGGER.debug(
                    "MCA corpse appearance capture failed", exception);
            return null;
        }
    }

    /** Finds the renderer's layer list by looking for a list field holding MCA layers. */
    private static List<?> layers(LivingEntityRenderer<?, ?> renderer)
            throws IllegalAccessException {
        // Walking up every superclass lets a list declared on a parent renderer class still be
        // found. The first accessible List field holding at least one MCA layer is used; with
        // none, an empty list leaves only the custom-skin pass.
        for (Class<?> type = renderer.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Fields that cannot be made accessible are skipped rather than failing the
                // search.
                if (!List.class.isAssignableFrom(field.getType()) || !field.trySetAccessible()) {
                    continue;
                }
                Object value = field.get(renderer);
                if (value instanceof List<?> list && list.stream().anyMatch(layer -> layer != null
                        && layer.getClass().getName().contains(".mca.client.render.layer."))) {
                    return list;
                }
            }
        }
        return List.of();
    }

    /**
     * Accepts any Number from a reflective call; for example 0.9 passes, while 0, 17 or NaN throw.
     * A null value or a non-Number also throws, which likewise ends capture.
     */
    private static float positive(Object value) {
        float scale = ((Number) value).floatValue();
        if (!Float.isFinite(scale) || scale <= 0F || scale > 16F) {
            throw new IllegalArgumentException("MCA scale");
        }
        return scale;
    }

    /**
     * The model is shared and gets mutated, so its part states, baby flag, MCA dimensions and
     * breast size are saved before the try and written back in its finally block, whether
     * recording succeeds or throws.
     */
    private static void addPass(List<CapturedHumanoidVisual.MaterialPass> passes, HumanoidModel<?> model,
            LivingEntity probe, ResourceLocation texture, float[] color, float scaleX,
            float scaleY, float sphereScale) throws ReflectiveOperationException {
        // The resolved texture, not the one passed in, is what the pass stores and builds its
        // render type from.
        texture = VisualHealthCorpseCompat.resolve(probe, texture);
        // The first seven roots keep a fixed order: index 2 is treated as the body below, and
        // meshes 0 to 6 fill the pass in this same order. PlayerModel extras go after them, so
        // they are hidden in every base render but still saved and restored.
        List<ModelPart> roots = new ArrayList<>(List.of(model.f_102808_, model.f_102809_, model.f_102810_,
                model.f_102812_, model.f_102811_, model.f_102814_, model.f_102813_));
        if (model instanceof PlayerModel<?> player) {
            roots.addAll(List.of(player.f_103378_, player.f_103374_, player.f_103375_,
                    player.f_103376_, player.f_103377_));
        }
        // Only models whose class name contains .mca. are checked against CommonVillagerModel; for
        // others, breast and dimensions stay null and no MCA restore runs.
        boolean common = model.getClass().getName().contains(".mca.");
        Class<?> villagerModel = common ? McaCorpseData.api("client.model.CommonVillagerModel")
                : null;
        ModelPart breast = villagerModel != null && villagerModel.isInstance(model)
                ? (ModelPart) villagerModel.getMethod("getBreastPart").invoke(model) : null;
        Object dimensions = villagerModel != null && villagerModel.isInstance(model)
                ? villagerModel.getMethod("getDimensions").invoke(model) : null;
        Class<?> dimensionType = dimensions == null ? null : McaCorpseData.api(
                "entity.ai.relationship.VillagerDimensions");
        // A copy built through the copy constructor holds the original dimensions, so set can
        // write them back after applyVillagerDimensions has run.
        Object previousDimensions = dimensions == null ? null : dimensions.getClass()
                .getConstructor(dimensionType).newInstance(dimensions);
        float previousBreast = dimensions == null ? 0F
                : ((Number) villagerModel.getMethod("getBreastSize").invoke(model)).floatValue();
        // Appending the breast after the seven base roots keeps indices 0 to 6 unchanged while
        // still hiding, saving and restoring it with the rest.
        if (breast != null) {
            roots.add(breast);
        }
        // Identity keys and putIfAbsent save each part once even when several roots reach it, so
        // the state kept is the one from before any change.
        IdentityHashMap<ModelPart, State> states = new IdentityHashMap<>();
        boolean previousBaby = model.f_102610_;
        for (ModelPart root : roots) {
            root.m_171331_().forEach(part -> states.putIfAbsent(part, new State(part.m_171308_(),
                    part.f_233553_, part.f_233554_, part.f_233555_, part.f_104207_, part.f_233556_)));
        }
        try {
            model.f_102610_ = false;
            states.keySet().forEach(ModelPart::m_233569_);
            if (villagerModel != null && villagerModel.isInstance(model)) {
                villagerModel.getMethod("applyVillagerDimensions",
                        McaCorpseData.api("entity.VillagerLike"), boolean.class)
                        .invoke(model, probe, false);
            }
            // Breast visibility is read after applyVillagerDimensions, then reapplied only while
            // the body root renders.
            boolean breastVisible = breast != null && breast.f_104207_;
            List<ArticulatedPartMesh> meshes = new ArrayList<>();
            // Record each of the seven base roots on its own; the breast part belongs to the body.
            for (int index = 0; index < 7; index++) {
                // Every root is hidden and only the current one shown, so each mesh holds that
                // single root's geometry.
                for (ModelPart root : roots) {
                    root.f_104207_ = false;
                }
                roots.get(index).f_104207_ = true;
                if (index == 2 && breast != null) {
                    breast.f_104207_ = breastVisible;
                }
                // Each root gets a fresh recorder with a limit of 50,000.
                ArticulatedPartMesh.Recorder recorder = new ArticulatedPartMesh.Recorder(50_000);
                PoseStack poseStack = new PoseStack();
                // X and Z share the horizontal factor, and all three axes also take the packet's
                // visualScale: with scaleX 0.9, scaleY 1.1 and visualScale 2, the stack is scaled
                // 1.8, 2.2, 1.8.
                poseStack.m_85841_(scaleX * sphereScale, scaleY * sphereScale, scaleX * sphereScale);
                model.m_7695_(poseStack, recorder, 0, 0, color[0], color[1], color[2], 1F);
                meshes.add(recorder.finish());
            }
            passes.add(new CapturedHumanoidVisual.MaterialPass(texture, RenderType.m_110458_(texture),
                    meshes.get(0), meshes.get(1), meshes.get(2), meshes.get(3), meshes.get(4),
                    meshes.get(5), meshes.get(6), null, null, null, null, null));
        } finally {
            // Runs even when recording throws, leaving the live model, its parts and the MCA
            // dimensions as they were before the call.
            model.f_102610_ = previousBaby;
            states.forEach((part, state) -> {
                part.m_171322_(state.pose());
                part.f_233553_ = state.x();
                part.f_233554_ = state.y();
                part.f_233555_ = state.z();
                part.f_104207_ = state.visible();
                part.f_233556_ = state.skip();
            });
            // Dimensions and breast size are restored only when dimensions were read, matching how
            // previousDimensions and previousBreast were filled.
            if (dimensions != null) {
                dimensions.getClass().getMethod("set", dimensionType).invoke(dimensions,
                        previousDimensions);
                villagerModel.getMethod("setBreastSize", float.class).invoke(model, previousBreast);
            }
        }
    }

    /**
     * Holds the per-part values addPass overwrites, in the order the finally block writes them
     * back.
     */
    private record State(PartPose pose, float x, float y, float z, boolean visible, boolean skip) {
    }
}
