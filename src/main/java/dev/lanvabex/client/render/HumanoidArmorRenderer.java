/*
 * Draws the head, chest, legs and feet armor of a simulated corpse by capturing the armor's model
 * parts into meshes once, then drawing those meshes along the corpse's physics points. snapshotFor
 * is the hub. It picks a hook entity and tries the AzureArmorCapture path, then GeoArmorCapture,
 * then a Forge-supplied or shared humanoid model. It then resolves the textures and caches one
 * ArmorSnapshot per corpse and slot. Snapshots marked degraded are recaptured later on a growing
 * delay. ensureModels must succeed before any capture, and clearModels drops the models, the
 * geometry caches and the degraded snapshots together. Each slot runs inside its own try, so a
 * failure skips only that slot and is logged once per item.
 */
package dev.lanvabex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.lanvabex.LanvaBex;
import dev.lanvabex.client.physics.PointMass;
import dev.lanvabex.client.physics.SimulatedCorpse;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.ForgeHooksClient;

/**
 * Renders the four equipped armor slots of a humanoid corpse from a cached snapshot of the
 * armor model, with armor and trim textures.
 */
public final class HumanoidArmorRenderer {
    /**
     * Shared vertex budget for one slot capture: every part captured for that slot draws from the
     * same counter, so a large custom model cannot produce an unbounded mesh.
     */
    private static final int MAX_CAPTURED_ARMOR_VERTICES = 50_000;
    /**
     * A degraded snapshot's retry delay starts at this value and doubles per attempt;
     * RETRY_MAX_MILLIS caps it, and retryDelayMillis adds up to 999 ms of jitter on top.
     */
    private static final long RETRY_BASE_MILLIS = 1_000L;
    private static final long RETRY_MAX_MILLIS = 30_000L;
    /**
     * Once a snapshot's retryAttempt reaches this count, and the corpse has no visual source
     * entity, the degraded snapshot is kept for good.
     */
    private static final int MAX_DEGRADED_RETRIES = 7;
    /**
     * Texture used whenever neither the resolved nor the conventional armor texture can be found
     * as a resource, so the armor still draws visibly instead of as a missing texture.
     */
    private static final ResourceLocation SAFE_TEXTURE =
        ResourceLocation.fromNamespaceAndPath("minecraft", "textures/models/armor/iron_layer_1.png");

    /**
     * Both models are built together by ensureModels and nulled together by clearModels. LEGS is
     * captured on innerModel and every other slot on outerModel.
     */
    private static HumanoidModel<?> innerModel;
    private static HumanoidModel<?> outerModel;
    /**
     * Per-slot geometry cache for the shared inner model. Only fallbackGeometry fills it, and only
     * with non-null captures, so a failed capture is retried on the next call.
     */
    private static final EnumMap<EquipmentSlot, ArmorGeometry> INNER_GEOMETRY =
        new EnumMap<>(EquipmentSlot.class);
    /**
     * Same cache for outerModel, and also for any other model passed to fallbackGeometry that is
     * not innerModel.
     */
    private static final EnumMap<EquipmentSlot, ArmorGeometry> OUTER_GEOMETRY =
        new EnumMap<>(EquipmentSlot.class);
    /**
     * Item ids that have already logged a capture or render failure; the set only limits logging
     * to once per item and never blocks a later attempt.
     */
    private static final Set<ResourceLocation> FAILED_ARMOR_ITEMS = new HashSet<>();
    private static final Set<ResourceLocation> FALLBACK_ARMOR_ITEMS = new HashSet<>();
    private static final Set<ResourceLocation> MISSING_ARMOR_TEXTURES = new HashSet<>();
    /**
     * Snapshots per corpse and slot. The WeakHashMap lets an entry disappear once its corpse is no
     * longer strongly referenced elsewhere, and invalidate removes entries explicitly.
     */
    private static final Map<SimulatedCorpse, EnumMap<EquipmentSlot, ArmorSnapshot>> CAPTURED_ARMOR =
        new WeakHashMap<>();

    private HumanoidArmorRenderer() {
    }

    static void render(
        SimulatedCorpse corpse,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft
    ) {
        // A model-building failure skips the whole corpse for this frame; ensureModels leaves both
        // fields unset, so the next frame tries again.
        try {
            ensureModels(minecraft);
        } catch (RuntimeException | LinkageError exception) {
            return;
        }

        // Each slot gets its own guarded call, so an exception in the chest armor still lets legs
        // and feet draw.
        renderSlotSafely(corpse, corpse.appearance().headItem(), EquipmentSlot.HEAD, outerModel,
            poseStack, bufferSource, cameraPosition, partialTick, minecraft);
        renderSlotSafely(corpse, corpse.appearance().chestItem(), EquipmentSlot.CHEST, outerModel,
            poseStack, bufferSource, cameraPosition, partialTick, minecraft);
        renderSlotSafely(corpse, corpse.appearance().legsItem(), EquipmentSlot.LEGS, innerModel,
            poseStack, bufferSource, cameraPosition, partialTick, minecraft);
        renderSlotSafely(corpse, corpse.appearance().feetItem(), EquipmentSlot.FEET, outerModel,
            poseStack, bufferSource, cameraPosition, partialTick, minecraft);
    }

    /**
     * Captures the corpse's equipped armor ahead of rendering.
     */
    public static void preCapture(SimulatedCorpse corpse, Minecraft minecraft) {
        // Null guards matter here because this is public and may be called outside the render
        // path; render itself assumes non-null arguments.
        if (corpse == null || minecraft == null) {
            return;
        }
        try {
            ensureModels(minecraft);
        } catch (RuntimeException | LinkageError exception) {
            return;
        }
        // Uses the same slot-to-model mapping as render (LEGS on innerModel, the rest on
        // outerModel), so the snapshot built here is the one render later reuses from
        // CAPTURED_ARMOR.
        preCaptureSlot(
            corpse,
            corpse.appearance().headItem(),
            EquipmentSlot.HEAD,
            outerModel,
            minecraft
        );
        preCaptureSlot(
            corpse,
            corpse.appearance().chestItem(),
            EquipmentSlot.CHEST,
            outerModel,
            minecraft
        );
        preCaptureSlot(
            corpse,
            corpse.appearance().legsItem(),
            EquipmentSlot.LEGS,
            innerModel,
            minecraft
        );
        preCaptureSlot(
            corpse,
            corpse.appearance().feetItem(),
            EquipmentSlot.FEET,
            outerModel,
            minecraft
        );
    }

    private static void preCaptureSlot(
        SimulatedCorpse corpse,
        ItemStack stack,
        EquipmentSlot slot,
        HumanoidModel<?> fallbackModel,
        Minecraft minecraft
    ) {
        // Only ArmorItem stacks are captured; any other item in an armor slot is ignored silently,
        // matching the check in renderSlot.
        if (stack == null || stack.m_41619_() || !(stack.m_41720_() instanceof ArmorItem)) {
            return;
        }
        try {
            snapshotFor(corpse, stack, slot, fallbackModel, minecraft);
        } catch (RuntimeException | LinkageError exception) {
            // Failures are logged at most once per item id across pre-capture and rendering,
            // because both paths add to FAILED_ARMOR_ITEMS.
            ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            if (FAILED_ARMOR_ITEMS.add(itemId)) {
                LanvaBex.LOGGER.warn(
                    "Could not pre-capture corpse armor for {}", itemId, exception);
            }
        }
    }

    /**
     * Catches both RuntimeException and LinkageError so that armor from another mod whose classes
     * fail to link only costs this slot rather than breaking the frame.
     */
    private static void renderSlotSafely(
        SimulatedCorpse corpse,
        ItemStack stack,
        EquipmentSlot slot,
        HumanoidModel<?> fallbackModel,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft
    ) {
        try {
            renderSlot(
                corpse, stack, slot, fallbackModel, poseStack, bufferSource, cameraPosition,
                partialTick, minecraft
            );
        } catch (RuntimeException | LinkageError exception) {
            ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            if (FAILED_ARMOR_ITEMS.add(itemId)) {
                LanvaBex.LOGGER.warn(
                    "Skipping incompatible corpse armor renderer for {}", itemId, exception);
            }
        }
    }

    private static void renderSlot(
        SimulatedCorpse corpse,
        ItemStack stack,
        EquipmentSlot slot,
        HumanoidModel<?> fallbackModel,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft
    ) {
        // A hidden head also hides its helmet; this is checked before any snapshot work so no
        // capture happens for it.
        if (slot == EquipmentSlot.HEAD && !corpse.headVisible()) {
            return;
        }
        if (stack.m_41619_() || !(stack.m_41720_() instanceof ArmorItem armorItem)) {
            return;
        }

        // A null snapshot means no geometry covers this slot; nothing is cached then, so the next
        // frame tries the capture again.
        ArmorSnapshot snapshot =
            snapshotFor(corpse, stack, slot, fallbackModel, minecraft);
        if (snapshot == null) {
            return;
        }
        // Dyeable items draw twice: a tinted base pass, then an untinted overlay pass. The packed
        // color is split into 8-bit channels, so 0xA06540 gives red 160/255≈0.627, green
        // 101/255≈0.396 and blue 64/255≈0.251.
        if (stack.m_41720_() instanceof DyeableLeatherItem dyeable) {
            int color = dyeable.m_41121_(stack);
            renderArmorPass(
                corpse, slot, snapshot.geometry(), snapshot.baseTexture(), poseStack,
                bufferSource, cameraPosition, partialTick, minecraft,
                (color >> 16 & 0xFF) / 255.0F,
                (color >> 8 & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F
            );
            if (snapshot.overlayTexture() != null) {
                renderArmorPass(
                    corpse, slot, snapshot.geometry(), snapshot.overlayTexture(), poseStack,
                    bufferSource, cameraPosition, partialTick, minecraft, 1.0F, 1.0F, 1.0F
                );
            }
        } else {
            renderArmorPass(
                corpse, slot, snapshot.geometry(), snapshot.baseTexture(), poseStack,
                bufferSource, cameraPosition, partialTick, minecraft, 1.0F, 1.0F, 1.0F
            );
        }

        // Trims are only layered onto geometry from the standard texture pipeline; snapshots that
        // use an Azure or Geo custom texture get trimCompatible false.
        if (snapshot.trimCompatible()) {
            renderTrimPass(
                corpse, stack, armorItem, slot, snapshot.geometry(), poseStack,
                bufferSource, cameraPosition, partialTick, minecraft
            );
        }
        // When stack.m_41790_() holds, the same geometry is drawn a further time into the
        // RenderType.m_110484_ buffer with white color, after the base, overlay and trim passes.
        if (stack.m_41790_()) {
            renderArmorGeometry(
                corpse, slot, snapshot.geometry(), poseStack,
                bufferSource.m_6299_(RenderType.m_110484_()), cameraPosition, partialTick,
                minecraft, 1.0F, 1.0F, 1.0F
            );
        }
    }

    private static ArmorSnapshot snapshotFor(
        SimulatedCorpse corpse,
        ItemStack stack,
        EquipmentSlot slot,
        HumanoidModel<?> fallbackModel,
        Minecraft minecraft
    ) {
        // Gets or creates the corpse's slot map; the snapshot is stored into this map at the end,
        // so later calls for the same corpse see it.
        EnumMap<EquipmentSlot, ArmorSnapshot> corpseSnapshots =
            CAPTURED_ARMOR.computeIfAbsent(corpse, ignored -> new EnumMap<>(EquipmentSlot.class));
        ArmorSnapshot cached = corpseSnapshots.get(slot);
        long now = Util.m_137550_();
        int retryAttempt = 0;
        // A cached snapshot only counts when its stored stack matches the current one per
        // ItemStack.m_41728_; a different stack always leads to a fresh capture starting at
        // attempt 0.
        if (cached != null && ItemStack.m_41728_(cached.stack(), stack)) {
            boolean exactSourceAvailable = corpse.appearance().visualSource() != null;
            // Reuses the cache when it is not degraded. A degraded one is also reused when there
            // is no exact visual source and either the retry count is used up or its retry time
            // has not come. With a visual source present, a degraded snapshot is recaptured on
            // every call.
            if (!cached.degraded() || (!exactSourceAvailable
                && (cached.retryAttempt() >= MAX_DEGRADED_RETRIES || now < cached.retryAfterMillis()))) {
                return cached;
            }
            // Counts the retry and caps it at 7; the count feeds retryDelayMillis, so the wait
            // grows with each failed recapture.
            retryAttempt = Math.min(MAX_DEGRADED_RETRIES, cached.retryAttempt() + 1);
        }

        // try-with-resources ensures a temporary probe entity made by createHookContext is
        // discarded even when capture throws.
        try (HookContext context = createHookContext(corpse, stack, slot, minecraft)) {
            LivingEntity hookSource = context.source();
            // The shared fallback model is reset before any hook sees it, so poses left from a
            // previous corpse or slot do not leak into this capture.
            resetModel(fallbackModel);
            boolean azureApplicable = AzureArmorCapture.isApplicable(stack);
            AzureArmorCapture.Captured azure =
                AzureArmorCapture.capture(hookSource, stack, slot);
            HumanoidModel<?> selectedModel = fallbackModel;
            // Degraded if the Azure path claimed the stack but returned nothing; the Azure path
            // itself wins whenever it returns a capture.
            boolean degraded = azureApplicable && azure == null;
            ArmorGeometry geometry;
            ResourceLocation customTexture;
            // Azure captures carry a waist mesh but no hat, so HEAD armor from this path relies on
            // the head mesh alone.
            if (azure != null) {
                geometry = new ArmorGeometry(
                    azure.head(), null, azure.body(), azure.waist(), azure.leftArm(),
                    azure.rightArm(), azure.leftLeg(), azure.rightLeg());
                customTexture = azure.texture();
            } else {
                ArmorModelChoice modelChoice =
                    resolveArmorModel(hookSource, stack, slot, fallbackModel);
                selectedModel = modelChoice.model();
                degraded |= modelChoice.degraded();
                boolean geoApplicable = GeoArmorCapture.isApplicable(selectedModel);
                // GeoArmorCapture is only tried on a model other than the fallback; when the hook
                // handed back the fallback, the cached fallbackGeometry is used directly.
                GeoArmorCapture.Captured geo = selectedModel == fallbackModel ? null
                    : GeoArmorCapture.capture(selectedModel, stack, slot);
                geometry = geo == null
                    ? selectedModel == fallbackModel
                        ? fallbackGeometry(fallbackModel, slot)
                        : captureGeometry(selectedModel, slot)
                    : new ArmorGeometry(
                        geo.head(), null, geo.body(), null, geo.leftArm(), geo.rightArm(),
                        geo.leftLeg(), geo.rightLeg());
                customTexture = geo == null ? null : geo.texture();
                // Marks degraded if the selected model looked like a Geo model but yielded no
                // capture, since the plain part capture may miss its real geometry.
                degraded |= geoApplicable && geo == null;
            }
            boolean customPipeline = customTexture != null;
            // Geometry that covers none of this slot's parts is replaced by the shared fallback
            // mesh. For example, a custom chestplate model with empty body and arm parts falls
            // back to the standard chest mesh and its standard texture.
            if (geometry == null || !geometry.supports(slot)) {
                if (selectedModel != fallbackModel) {
                    degraded = true;
                    ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
                    if (FALLBACK_ARMOR_ITEMS.add(itemId)) {
                        LanvaBex.LOGGER.info(
                            "Corpse armor {} exposes no capturable humanoid parts; "
                                + "using the standard slot mesh", itemId);
                    }
                }
                resetModel(fallbackModel);
                geometry = fallbackGeometry(fallbackModel, slot);
                // The custom texture belonged to the discarded geometry, so the standard armor
                // texture lookup is used instead.
                customPipeline = false;
            }
            // Even the fallback mesh can fail; returning null caches nothing for this slot.
            if (geometry == null || !geometry.supports(slot)) {
                return null;
            }

            // Custom pipelines only check that their texture exists; the standard pipeline builds
            // the layer path and asks the Forge texture hook.
            TextureChoice baseChoice = customPipeline
                ? validatedTexture(customTexture, stack, minecraft)
                : armorTexture(stack, slot, null, hookSource, minecraft);
            // The overlay is null for custom textures, a separate "overlay" lookup for dyeable
            // items, and otherwise the base choice itself; renderSlot reads the overlay only for
            // dyeable items.
            TextureChoice overlayChoice = customPipeline ? null
                : stack.m_41720_() instanceof DyeableLeatherItem
                ? armorTexture(stack, slot, "overlay", hookSource, minecraft)
                : baseChoice;
            degraded |= baseChoice.degraded()
                || overlayChoice != null && overlayChoice.degraded();
            // The snapshot keeps its own copy of the stack from stack.m_41777_(), so later
            // comparisons are against what was captured. Non-degraded snapshots get Long.MAX_VALUE
            // as their retry time, so they never expire on time alone.
            ArmorSnapshot created = new ArmorSnapshot(
                stack.m_41777_(),
                geometry,
                baseChoice.texture(),
                overlayChoice == null ? null : overlayChoice.texture(),
                !customPipeline,
                degraded,
                retryAttempt,
                degraded ? now + retryDelayMillis(corpse, slot, retryAttempt)
                    : Long.MAX_VALUE
            );
            corpseSnapshots.put(slot, created);
            return created;
        }
    }

    private static long retryDelayMillis(
        SimulatedCorpse corpse,
        EquipmentSlot slot,
        int attempt
    ) {
        // The doubling shift is held between 0 and 5. Attempt 0 waits 1,000 ms, attempt 3 waits
        // 8,000 ms, attempt 5 gives 32,000 ms and is capped to 30,000, and attempts 6 and 7 stay
        // at 30,000.
        int shift = Math.min(5, Math.max(0, attempt));
        long delay = Math.min(RETRY_MAX_MILLIS, RETRY_BASE_MILLIS << shift);
        // Deterministic jitter from 0 to 999 ms, derived from the corpse id and slot. floorMod
        // keeps it non-negative even when the hash product is negative, and it spreads retries of
        // many corpses across frames.
        int jitter = Math.floorMod(
            corpse.corpseId().hashCode() * 31 + slot.ordinal() * 997,
            1_000
        );
        return delay + jitter;
    }

    private static HookContext createHookContext(
        SimulatedCorpse corpse,
        ItemStack stack,
        EquipmentSlot slot,
        Minecraft minecraft
    ) {
        // An existing visual source entity is used directly and is not owned, so the context has
        // no temporary to discard.
        LivingEntity source = corpse.appearance().visualSource();
        if (source != null) {
            return new HookContext(source, null);
        }
        // Without a visual source, a probe entity of the corpse's type is created in the client
        // level so armor hooks see the right entity type.
        if (minecraft.f_91073_ != null) {
            EntityType<?> type =
                BuiltInRegistries.f_256780_.m_6612_(corpse.entityType()).orElse(null);
            Entity created = null;
            try {
                created = type == null ? null : type.m_20615_(minecraft.f_91073_);
                if (created instanceof LivingEntity probe) {
                    if (corpse.baby()) {
                        try {
                            // setBaby is looked up reflectively because not every LivingEntity
                            // declares it; when it is missing or fails, the probe simply stays
                            // adult.
                            probe.getClass().getMethod("setBaby", boolean.class).invoke(probe, true);
                        } catch (ReflectiveOperationException | RuntimeException ignored) {
                        }
                    }
                    try {
                        // Equips a copy of the stack on the probe so hooks that read the wearer's
                        // equipment find the armor; a failure here still leaves a usable probe.
                        probe.m_8061_(slot, stack.m_41777_());
                    } catch (RuntimeException ignored) {
                    }
                    // The probe is both the hook source and the temporary, so closing the context
                    // discards it.
                    return new HookContext(probe, probe);
                }
            } catch (RuntimeException ignored) {
            }
            // Reached when the created entity is not living or setup threw; the entity is
            // discarded here because no context will own it.
            if (created != null) {
                created.m_146870_();
            }
        }
        // Last resort is minecraft.f_91074_ with nothing to discard; resolveArmorModel and
        // armorTexture both handle a null hook source.
        return new HookContext(minecraft.f_91074_, null);
    }

    private static ArmorModelChoice resolveArmorModel(
        LivingEntity hookSource,
        ItemStack stack,
        EquipmentSlot slot,
        HumanoidModel<?> fallback
    ) {
        if (hookSource == null) {
            return new ArmorModelChoice(fallback, true);
        }
        try {
            // A hook result that is the fallback model itself is still a HumanoidModel and counts
            // as not degraded. A non-humanoid model, an exception or a missing source all yield
            // the fallback marked degraded.
            Model model = ForgeHooksClient.getArmorModel(hookSource, stack, slot, fallback);
            return model instanceof HumanoidModel<?> humanoid
                ? new ArmorModelChoice(humanoid, false)
                : new ArmorModelChoice(fallback, true);
        } catch (RuntimeException | LinkageError ignored) {
            return new ArmorModelChoice(fallback, true);
        }
    }

    private static ArmorGeometry fallbackGeometry(
        HumanoidModel<?> model,
        EquipmentSlot slot
    ) {
        // Caches are chosen by model identity, so geometry is only shared between captures made on
        // the same model instance.
        EnumMap<EquipmentSlot, ArmorGeometry> cache =
            model == innerModel ? INNER_GEOMETRY : OUTER_GEOMETRY;
        ArmorGeometry cached = cache.get(slot);
        if (cached != null) {
            return cached;
        }
        ArmorGeometry created = captureGeometry(model, slot);
        if (created != null) {
            cache.put(slot, created);
        }
        return created;
    }

    private static ArmorGeometry captureGeometry(HumanoidModel<?> model, EquipmentSlot slot) {
        List<PartState> states;
        try {
            // Every part of the seven root trees is saved first so the finally block can put the
            // model back exactly, since this model is shared with other slots and corpses.
            states = savePartStates(model);
        } catch (RuntimeException | LinkageError exception) {
            return null;
        }
        try {
            for (PartState state : states) {
                // Each part is reset, forced visible and set to draw, so the capture sees the full
                // mesh whatever state hooks or animations left behind.
                state.part().m_233569_();
                state.part().f_104207_ = true;
                state.part().f_233556_ = false;
            }
            model.m_8009_(true);
            // The seven root flags are set again after model.m_8009_(true), so they end false
            // whatever that call changes.
            model.f_102808_.f_233556_ = false;
            model.f_102809_.f_233556_ = false;
            model.f_102810_.f_233556_ = false;
            model.f_102812_.f_233556_ = false;
            model.f_102811_.f_233556_ = false;
            model.f_102814_.f_233556_ = false;
            model.f_102813_.f_233556_ = false;

            // Identity sets are used because parts are compared as object instances; nested roots
            // are found by reference, not by equal contents.
            Set<ModelPart> semanticRoots =
                Collections.newSetFromMap(new IdentityHashMap<>());
            semanticRoots.add(model.f_102808_);
            semanticRoots.add(model.f_102809_);
            semanticRoots.add(model.f_102810_);
            semanticRoots.add(model.f_102811_);
            semanticRoots.add(model.f_102812_);
            semanticRoots.add(model.f_102813_);
            semanticRoots.add(model.f_102814_);

            // Slot coverage: HEAD takes head and hat, CHEST takes body and both arms, LEGS takes
            // body and both legs, FEET takes both legs.
            boolean captureHead = slot == EquipmentSlot.HEAD;
            boolean captureBody = slot == EquipmentSlot.CHEST || slot == EquipmentSlot.LEGS;
            boolean captureArms = slot == EquipmentSlot.CHEST;
            boolean captureLegs = slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET;
            // A one-element array, so the same counter is shared across every part captured for
            // this slot.
            int[] remainingVertices = new int[] { MAX_CAPTURED_ARMOR_VERTICES };
            ArticulatedPartMesh head = captureHead
                ? captureHumanoidPart(model.f_102808_, HumanoidPartRole.HEAD, semanticRoots, remainingVertices)
                : null;
            ArticulatedPartMesh hat = captureHead
                ? captureHumanoidPart(model.f_102809_, HumanoidPartRole.HAT, semanticRoots, remainingVertices)
                : null;
            ArticulatedPartMesh body = captureBody
                ? captureHumanoidPart(model.f_102810_, HumanoidPartRole.BODY, semanticRoots, remainingVertices)
                : null;
            ArticulatedPartMesh leftArm = captureArms
                ? captureHumanoidPart(model.f_102812_, HumanoidPartRole.LEFT_ARM, semanticRoots, remainingVertices)
                : null;
            ArticulatedPartMesh rightArm = captureArms
                ? captureHumanoidPart(model.f_102811_, HumanoidPartRole.RIGHT_ARM, semanticRoots, remainingVertices)
                : null;
            ArticulatedPartMesh leftLeg = captureLegs
                ? captureHumanoidPart(model.f_102814_, HumanoidPartRole.LEFT_LEG, semanticRoots, remainingVertices)
                : null;
            ArticulatedPartMesh rightLeg = captureLegs
                ? captureHumanoidPart(model.f_102813_, HumanoidPartRole.RIGHT_LEG, semanticRoots, remainingVertices)
                : null;
            // Any required part returning null fails the whole slot capture. An empty mesh is not
            // null and passes here, but ArmorGeometry.supports may still reject it later.
            if ((captureHead && (head == null || hat == null))
                || (captureBody && body == null)
                || (captureArms && (leftArm == null || rightArm == null))
                || (captureLegs && (leftLeg == null || rightLeg == null))) {
                return null;
            }
            return new ArmorGeometry(
                head, hat, body, null, leftArm, rightArm, leftLeg, rightLeg);
        } catch (RuntimeException | LinkageError exception) {
            return null;
        } finally {
            // Restoring in finally also runs after a successful return, so the shared model is
            // never left in its capture pose.
            restorePartStates(states);
        }
    }

    private static ArticulatedPartMesh captureHumanoidPart(
        ModelPart part,
        HumanoidPartRole role,
        Set<ModelPart> semanticRoots,
        int[] remainingVertices
    ) {
        Set<ModelPart> subtree = Collections.newSetFromMap(new IdentityHashMap<>());
        // Collects this part's whole tree so nested semantic roots can be detected.
        part.m_171331_().forEach(subtree::add);
        // Hide other humanoid roots nested under this part so they are not captured twice.
        Map<ModelPart, Boolean> hiddenRoots = new IdentityHashMap<>();
        for (ModelPart otherRoot : semanticRoots) {
            if (otherRoot != part && subtree.contains(otherRoot)) {
                // The previous visibility is recorded per hidden root and put back in the finally
                // below, even when the snapshot throws.
                hiddenRoots.put(otherRoot, otherRoot.f_104207_);
                otherRoot.f_104207_ = false;
            }
        }

        ArticulatedPartMesh mesh;
        try {
            mesh = ArticulatedPartMesh.snapshot(part, remainingVertices);
        } finally {
            hiddenRoots.forEach((root, visible) -> root.f_104207_ = visible);
        }
        // Null or empty meshes are returned without a binding; callers treat both as absent
        // through present().
        if (mesh == null || mesh.isEmpty()) {
            return mesh;
        }
        // The binding center is the part's pivot plus the role offset, scaled by 1/16. A head with
        // pivot y 0 gets center y -4/16 = -0.25 and height 8/16 = 0.5.
        float centerX = part.f_104200_ + role.localCenterX;
        float centerY = part.f_104201_ + role.localCenterY;
        float centerZ = part.f_104202_ + role.localCenterZ;
        return mesh.withBinding(
            centerX / 16.0F,
            centerY / 16.0F,
            centerZ / 16.0F,
            role.height / 16.0F
        );
    }

    private static List<PartState> savePartStates(HumanoidModel<?> model) {
        // An IdentityHashMap removes duplicates by instance, so a part reachable from two roots is
        // saved and restored only once.
        Map<ModelPart, PartState> distinct = new IdentityHashMap<>();
        addPartTree(distinct, model.f_102808_);
        addPartTree(distinct, model.f_102809_);
        addPartTree(distinct, model.f_102810_);
        addPartTree(distinct, model.f_102811_);
        addPartTree(distinct, model.f_102812_);
        addPartTree(distinct, model.f_102813_);
        addPartTree(distinct, model.f_102814_);
        return List.copyOf(distinct.values());
    }

    private static void addPartTree(Map<ModelPart, PartState> states, ModelPart root) {
        root.m_171331_().forEach(part -> states.computeIfAbsent(part, PartState::capture));
    }

    private static void restorePartStates(List<PartState> states) {
        // Every part is restored even when one throws; only the first failure is rethrown
        // afterwards, so a single bad part cannot leave the rest posed.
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

    private static void renderArmorPass(
        SimulatedCorpse corpse,
        EquipmentSlot slot,
        ArmorGeometry geometry,
        ResourceLocation texture,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft,
        float red,
        float green,
        float blue
    ) {
        // A null texture skips the pass; no buffer is requested for it.
        if (texture == null) {
            return;
        }
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110431_(texture));
        renderArmorGeometry(corpse, slot, geometry, poseStack, consumer, cameraPosition,
            partialTick, minecraft, red, green, blue);
    }

    private static void renderTrimPass(
        SimulatedCorpse corpse,
        ItemStack stack,
        ArmorItem armorItem,
        EquipmentSlot slot,
        ArmorGeometry geometry,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft
    ) {
        // Trims need minecraft.f_91073_; without it the trim pass is skipped and the other passes
        // still draw.
        if (minecraft.f_91073_ == null) {
            return;
        }
        ArmorTrim.m_266285_(minecraft.f_91073_.m_9598_(), stack).ifPresent(trim -> {
            // LEGS reads trim.m_267774_ and the other slots trim.m_267606_, matching the layer 2
            // versus layer 1 split used in armorTexture.
            ResourceLocation trimTexture = slot == EquipmentSlot.LEGS
                ? trim.m_267774_(armorItem.m_40401_())
                : trim.m_267606_(armorItem.m_40401_());
            TextureAtlasSprite sprite = minecraft.m_91304_()
                .m_119428_(Sheets.f_265912_)
                .m_118316_(trimTexture);
            // The vertex consumer obtained from the sprite, not the raw buffer, is given to
            // renderArmorGeometry.
            VertexConsumer consumer = sprite.m_118381_(
                bufferSource.m_6299_(Sheets.m_266442_()));
            renderArmorGeometry(
                corpse, slot, geometry, poseStack, consumer, cameraPosition, partialTick,
                minecraft, 1.0F, 1.0F, 1.0F);
        });
    }

    private static void renderArmorGeometry(
        SimulatedCorpse corpse,
        EquipmentSlot slot,
        ArmorGeometry geometry,
        PoseStack poseStack,
        VertexConsumer vertexConsumer,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft,
        float red,
        float green,
        float blue
    ) {
        // The head uses corpse.headScale() while every other slot uses bodyScale(), so helmets
        // follow the same head sizing as the corpse's own head.
        float scale = corpse.bodyScale();
        switch (slot) {
            case HEAD -> {
                renderHeadIfPresent(
                    geometry.head(), corpse, corpse.headScale(), poseStack, vertexConsumer,
                    cameraPosition, partialTick, minecraft, red, green, blue
                );
                renderHeadIfPresent(
                    geometry.hat(), corpse, corpse.headScale(), poseStack, vertexConsumer,
                    cameraPosition, partialTick, minecraft, red, green, blue
                );
            }
            case CHEST -> {
                renderTorsoIfPresent(
                    geometry.body(), corpse, scale, poseStack, vertexConsumer, cameraPosition,
                    partialTick, minecraft, red, green, blue
                );
                // Each arm is laid between two point masses of the corpse: the left arm between
                // indices 4 and 6, the right arm between 7 and 9.
                renderLimbIfPresent(
                    geometry.leftArm(), corpse, corpse.point(4),
                    corpse.point(6), scale, poseStack, vertexConsumer,
                    cameraPosition, partialTick, minecraft, red, green, blue
                );
                renderLimbIfPresent(
                    geometry.rightArm(), corpse, corpse.point(7),
                    corpse.point(9), scale, poseStack, vertexConsumer,
                    cameraPosition, partialTick, minecraft, red, green, blue
                );
            }
            case LEGS -> {
                renderTorsoIfPresent(
                    geometry.body(), corpse, scale, poseStack, vertexConsumer, cameraPosition,
                    partialTick, minecraft, red, green, blue
                );
                // Only geometry from the Azure path carries a waist mesh; for the other paths this
                // call draws nothing.
                renderWaistIfPresent(
                    geometry.waist(), corpse, scale, poseStack, vertexConsumer, cameraPosition,
                    partialTick, minecraft, red, green, blue
                );
                renderLegs(
                    corpse, geometry, scale, poseStack, vertexConsumer, cameraPosition,
                    partialTick, minecraft, red, green, blue
                );
            }
            case FEET -> renderLegs(
                corpse, geometry, scale, poseStack, vertexConsumer, cameraPosition,
                partialTick, minecraft, red, green, blue
            );
            // Slots other than the four armor slots draw nothing.
            default -> {
            }
        }
    }

    private static void renderLegs(
        SimulatedCorpse corpse,
        ArmorGeometry geometry,
        float scale,
        PoseStack poseStack,
        VertexConsumer vertexConsumer,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft,
        float red,
        float green,
        float blue
    ) {
        // The left leg spans point masses 10 to 12 and the right leg 13 to 15; LEGS and FEET both
        // use this, so their meshes share one placement.
        renderLimbIfPresent(
            geometry.leftLeg(), corpse, corpse.point(10),
            corpse.point(12), scale, poseStack, vertexConsumer,
            cameraPosition, partialTick, minecraft, red, green, blue
        );
        renderLimbIfPresent(
            geometry.rightLeg(), corpse, corpse.point(13),
            corpse.point(15), scale, poseStack, vertexConsumer,
            cameraPosition, partialTick, minecraft, red, green, blue
        );
    }

    private static void renderHeadIfPresent(
        ArticulatedPartMesh mesh,
        SimulatedCorpse corpse,
        float scale,
        PoseStack poseStack,
        VertexConsumer vertexConsumer,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft,
        float red,
        float green,
        float blue
    ) {
        // The last argument passed on is an alpha of 1.0, so captured armor always draws fully
        // opaque.
        if (present(mesh)) {
            CorpseRenderer.renderCapturedHead(
                mesh, corpse, scale, poseStack, vertexConsumer, cameraPosition, partialTick,
                minecraft, red, green, blue, 1.0F
            );
        }
    }

    private static void renderTorsoIfPresent(
        ArticulatedPartMesh mesh,
        SimulatedCorpse corpse,
        float scale,
        PoseStack poseStack,
        VertexConsumer vertexConsumer,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft,
        float red,
        float green,
        float blue
    ) {
        if (present(mesh)) {
            CorpseRenderer.renderCapturedTorso(
                mesh, corpse, scale, poseStack, vertexConsumer, cameraPosition, partialTick,
                minecraft, red, green, blue, 1.0F
            );
        }
    }

    private static void renderWaistIfPresent(
        ArticulatedPartMesh mesh,
        SimulatedCorpse corpse,
        float scale,
        PoseStack poseStack,
        VertexConsumer vertexConsumer,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft,
        float red,
        float green,
        float blue
    ) {
        if (present(mesh)) {
            CorpseRenderer.renderCapturedWaist(
                mesh, corpse, scale, poseStack, vertexConsumer, cameraPosition, partialTick,
                minecraft, red, green, blue, 1.0F
            );
        }
    }

    private static void renderLimbIfPresent(
        ArticulatedPartMesh mesh,
        SimulatedCorpse corpse,
        PointMass first,
        PointMass last,
        float scale,
        PoseStack poseStack,
        VertexConsumer vertexConsumer,
        Vec3 cameraPosition,
        float partialTick,
        Minecraft minecraft,
        float red,
        float green,
        float blue
    ) {
        if (present(mesh)) {
            CorpseRenderer.renderCapturedLimb(
                mesh, corpse, first, last, scale, poseStack, vertexConsumer, cameraPosition,
                partialTick, minecraft, red, green, blue, 1.0F
            );
        }
    }

    private static TextureChoice armorTexture(
        ItemStack stack,
        EquipmentSlot slot,
        String overlay,
        LivingEntity hookSource,
        Minecraft minecraft
    ) {
        // The cast is safe only because both callers pass stacks that already passed the ArmorItem
        // check.
        ArmorItem armorItem = (ArmorItem) stack.m_41720_();
        String material = armorItem.m_40401_().m_6082_();
        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        String namespace = itemId.m_135827_();
        // A material with a namespace prefix overrides the item's namespace: "modid:steel" gives
        // namespace "modid" and material "steel".
        int colon = material.indexOf(':');
        if (colon >= 0) {
            namespace = material.substring(0, colon);
            material = material.substring(colon + 1);
        }
        // Legs use layer 2, all other slots layer 1. Material "iron" in namespace "minecraft" on
        // LEGS gives "minecraft:textures/models/armor/iron_layer_2.png", and a leather overlay on
        // FEET gives "…leather_layer_1_overlay.png".
        int layer = slot == EquipmentSlot.LEGS ? 2 : 1;
        String conventional = String.format(
            Locale.ROOT,
            "%s:textures/models/armor/%s_layer_%d%s.png",
            namespace,
            material,
            layer,
            overlay == null ? "" : "_" + overlay
        );
        String resolved = conventional;
        boolean degraded = false;
        if (hookSource != null) {
            try {
                String hooked =
                    ForgeHooksClient.getArmorTexture(hookSource, stack, conventional, slot, overlay);
                // Blank or null hook results keep the conventional path; a throwing hook keeps it
                // too but marks the choice degraded.
                if (hooked != null && !hooked.isBlank()) {
                    resolved = hooked;
                }
            } catch (RuntimeException | LinkageError ignored) {
                degraded = true;
            }
        }
        ResourceLocation hookedTexture = ResourceLocation.m_135820_(resolved);
        // The resolved path is tried first, then the conventional one; falling back from a
        // hook-supplied path counts as degraded.
        if (resourceExists(minecraft, hookedTexture)) {
            return new TextureChoice(hookedTexture, degraded);
        }
        ResourceLocation conventionalTexture = ResourceLocation.m_135820_(conventional);
        if (resourceExists(minecraft, conventionalTexture)) {
            return new TextureChoice(conventionalTexture, degraded || !resolved.equals(conventional));
        }
        // Each missing texture is warned about once; SAFE_TEXTURE is then returned degraded, so
        // the snapshot is retried later.
        if (hookedTexture != null && MISSING_ARMOR_TEXTURES.add(hookedTexture)) {
            LanvaBex.LOGGER.warn(
                "Corpse armor texture {} for {} does not exist; using a safe visible fallback",
                hookedTexture,
                itemId
            );
        }
        return new TextureChoice(SAFE_TEXTURE, true);
    }

    private static TextureChoice validatedTexture(
        ResourceLocation texture,
        ItemStack stack,
        Minecraft minecraft
    ) {
        // A custom texture that exists is used as-is; one that is missing gets the same warn-once
        // and SAFE_TEXTURE fallback as armorTexture.
        if (resourceExists(minecraft, texture)) {
            return new TextureChoice(texture, false);
        }
        if (texture != null && MISSING_ARMOR_TEXTURES.add(texture)) {
            LanvaBex.LOGGER.warn(
                "Corpse custom armor texture {} for {} does not exist; using a safe visible fallback",
                texture,
                BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_())
            );
        }
        return new TextureChoice(SAFE_TEXTURE, true);
    }

    private static boolean resourceExists(Minecraft minecraft, ResourceLocation location) {
        if (location == null) {
            return false;
        }
        try {
            // Any lookup exception counts as missing, so a broken resource manager leads to the
            // fallback texture instead of an error.
            return minecraft.m_91098_().m_213713_(location).isPresent();
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private static void resetModel(HumanoidModel<?> model) {
        // Resets only the seven root parts; captureGeometry resets whole trees itself after saving
        // them.
        model.f_102808_.m_233569_();
        model.f_102809_.m_233569_();
        model.f_102810_.m_233569_();
        model.f_102811_.m_233569_();
        model.f_102812_.m_233569_();
        model.f_102813_.m_233569_();
        model.f_102814_.m_233569_();
        model.m_8009_(true);
    }

    private static void ensureModels(Minecraft minecraft) {
        if (innerModel != null && outerModel != null) {
            return;
        }
        // Both models are built into locals before either field is set, so a failure while
        // building the outer model leaves both fields null and the next call rebuilds both.
        HumanoidModel<?> preparedInner =
            new HumanoidModel<>(minecraft.m_167973_().m_171103_(ModelLayers.f_171164_));
        HumanoidModel<?> preparedOuter =
            new HumanoidModel<>(minecraft.m_167973_().m_171103_(ModelLayers.f_171165_));
        innerModel = preparedInner;
        outerModel = preparedOuter;
    }

    public static void invalidate(SimulatedCorpse corpse) {
        if (corpse != null) {
            // Dropping the whole entry forces every slot of this corpse to be recaptured on its
            // next use.
            CAPTURED_ARMOR.remove(corpse);
        }
    }

    public static void invalidate(SimulatedCorpse corpse, EquipmentSlot slot) {
        if (corpse == null || slot == null) {
            return;
        }
        EnumMap<EquipmentSlot, ArmorSnapshot> snapshots = CAPTURED_ARMOR.get(corpse);
        if (snapshots == null) {
            return;
        }
        snapshots.remove(slot);
        // The corpse's map is removed once its last slot is gone, so empty maps do not linger.
        if (snapshots.isEmpty()) {
            CAPTURED_ARMOR.remove(corpse);
        }
    }

    static void clearModels() {
        innerModel = null;
        outerModel = null;
        // The geometry caches belong to the old model instances and must be cleared together with
        // them, or fallbackGeometry could return meshes of a replaced model.
        INNER_GEOMETRY.clear();
        OUTER_GEOMETRY.clear();
        FAILED_ARMOR_ITEMS.clear();
        FALLBACK_ARMOR_ITEMS.clear();
        MISSING_ARMOR_TEXTURES.clear();
        // Only degraded snapshots are dropped; good snapshots keep their captured geometry and
        // textures across a model reset.
        CAPTURED_ARMOR.values().forEach(snapshots -> snapshots.entrySet()
            .removeIf(entry -> entry.getValue().degraded()));
    }

    /**
     * Per-role offsets and heights in model units. They are added to a part's pivot and divided by
     * 16 in captureHumanoidPart; the arm offsets differ only in sign of x (+1 left, -1 right).
     */
    private enum HumanoidPartRole {
        HEAD(0.0F, -4.0F, 0.0F, 8.0F),
        HAT(0.0F, -4.0F, 0.0F, 8.0F),
        BODY(0.0F, 6.0F, 0.0F, 12.0F),
        LEFT_ARM(1.0F, 4.0F, 0.0F, 12.0F),
        RIGHT_ARM(-1.0F, 4.0F, 0.0F, 12.0F),
        LEFT_LEG(0.0F, 6.0F, 0.0F, 12.0F),
        RIGHT_LEG(0.0F, 6.0F, 0.0F, 12.0F);

        private final float localCenterX;
        private final float localCenterY;
        private final float localCenterZ;
        private final float height;

        HumanoidPartRole(float localCenterX, float localCenterY, float localCenterZ, float height) {
            this.localCenterX = localCenterX;
            this.localCenterY = localCenterY;
            this.localCenterZ = localCenterZ;
            this.height = height;
        }
    }

    /** Captured meshes of the humanoid parts covered by one armor piece. */
    private record ArmorGeometry(
        ArticulatedPartMesh head,
        ArticulatedPartMesh hat,
        ArticulatedPartMesh body,
        ArticulatedPartMesh waist,
        ArticulatedPartMesh leftArm,
        ArticulatedPartMesh rightArm,
        ArticulatedPartMesh leftLeg,
        ArticulatedPartMesh rightLeg
    ) {
        /**
         * One present part is enough to cover a slot; for example, CHEST geometry with only a
         * left-arm mesh still counts as supported.
         */
        boolean supports(EquipmentSlot slot) {
            return switch (slot) {
                case HEAD -> present(head) || present(hat);
                case CHEST -> present(body)
                    || present(leftArm)
                    || present(rightArm);
                case LEGS -> present(body)
                    || present(waist)
                    || present(leftLeg)
                    || present(rightLeg);
                case FEET -> present(leftLeg)
                    || present(rightLeg);
                default -> false;
            };
        }
    }

    /**
     * Treats null and empty meshes alike as absent for both rendering and supports.
     */
    private static boolean present(ArticulatedPartMesh mesh) {
        return mesh != null && !mesh.isEmpty();
    }

    /** Cached capture of one armor slot, with retry bookkeeping for degraded captures. */
    private record ArmorSnapshot(
        ItemStack stack,
        ArmorGeometry geometry,
        ResourceLocation baseTexture,
        ResourceLocation overlayTexture,
        boolean trimCompatible,
        boolean degraded,
        int retryAttempt,
        long retryAfterMillis
    ) {
    }

    /**
     * degraded marks a texture that came from a fallback or a failed hook, and it makes the
     * snapshot eligible for retry.
     */
    private record TextureChoice(ResourceLocation texture, boolean degraded) {
    }

    /**
     * degraded is true whenever the returned model is the fallback because of a missing source, an
     * exception or a non-humanoid hook result.
     */
    private record ArmorModelChoice(HumanoidModel<?> model, boolean degraded) {
    }

    /** Hook entity for an armor capture; discards the temporary probe entity on close. */
    private record HookContext(LivingEntity source, LivingEntity temporary)
        implements AutoCloseable {
        /**
         * Discards only the probe entity created for this capture; a borrowed visual source is
         * never touched.
         */
        @Override
        public void close() {
            if (temporary != null) {
                temporary.m_146870_();
            }
        }
    }

    /**
     * Everything captureGeometry changes on a part: its pose, its three scale values, and its two
     * flags.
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
                part.f_233556_
            );
        }

        /**
         * Writes back exactly the fields changed by captureGeometry and captureHumanoidPart, in
         * any order, since they are independent.
         */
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
