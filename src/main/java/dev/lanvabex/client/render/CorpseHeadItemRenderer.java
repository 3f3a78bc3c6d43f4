/*
 * Renders corpse head items by rebuilding a head mesh from appearance data stored in the item
 * stack. The render override derives a Key from the corpse id and a hash of the appearance bytes,
 * builds a Head on a cache miss with capture, and draws each Part with a material that reflects
 * ash stage and visual state. Cached heads are retained with VisualHealthCorpseCompat and released
 * on eviction, on a failed capture and in clear, so retains and releases stay paired. A weak map
 * keyed by stack skips re-hashing while the stack's byte array is unchanged. prepareGroundDisplay
 * and removeGroundScale cancel the item model's ground scale so dropped heads keep the size chosen
 * by capture.
 */
package dev.lanvabex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.lanvabex.CorpseHeadItem;
import dev.lanvabex.CorpseSizeLimits;
import dev.lanvabex.CorpseVisualState;
import dev.lanvabex.client.ClientCorpseManager;
import dev.lanvabex.client.CorpseAppearance;
import dev.lanvabex.client.physics.SimulatedCorpse;
import dev.lanvabex.network.SpawnCorpsePacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.SkullModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Renders corpse head items from the captured head appearance of their corpse. */
public final class CorpseHeadItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Including the appearance hash means one corpse with changed appearance bytes gets a separate
     * cache entry.
     */
    private record Key(UUID id, int appearanceHash) {}
    private record Part(ArticulatedPartMesh mesh, ResourceLocation texture, RenderType material) {}
    /**
     * scale is for held or worn views, skullScale for GUI slots and groundScale for dropped items;
     * the centre is the middle of the visible bounds.
     */
    private record Head(List<Part> parts, float scale, float skullScale, float groundScale,
                        float centerX, float centerY, float centerZ) {}
    /**
     * Access-ordered and trimmed to 64 heads from the least recently used end.
     */
    private static final Map<Key, Head> CACHE = new LinkedHashMap<>(16, 0.75F, true);
    private static CorpseHeadItemRenderer instance;

    private CorpseHeadItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(),
                Minecraft.m_91087_().m_167973_());
    }

    public static CorpseHeadItemRenderer instance() {
        // Created lazily on first use and shared afterwards.
        if (instance == null) instance = new CorpseHeadItemRenderer();
        return instance;
    }

    public static void clear() {
        // Releases every cached head before dropping the map, matching the retain done when each
        // one was cached.
        for (Key key : CACHE.keySet()) VisualHealthCorpseCompat.releaseHead(key.id());
        CACHE.clear();
        IDENTITIES.clear();
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
                             MultiBufferSource buffers, int light, int overlay) {
        if (!stack.m_41782_()) return;
        // The appearance bytes identify the cached head for this stack.
        CompoundTag tag = stack.m_41783_();
        byte[] rawAppearance = tag.m_128463_("CorpseHeadAppearance");
        Key key = key(stack, rawAppearance);
        // A null key means the appearance could not be read, so nothing is drawn.
        if (key == null) return;

        Head head = CACHE.get(key);
        if (head == null) {
            SpawnCorpsePacket appearance = CorpseHeadItem.appearance(stack);
            if (appearance == null) return;
            // Retains before capture and releases if capture throws, so a failed build leaves no
            // retained head behind.
            VisualHealthCorpseCompat.retainHead(key.id());
            try {
                head = capture(ClientCorpseManager.captureHeadAppearance(appearance), appearance);
                CACHE.put(key, head);
            } catch (RuntimeException | LinkageError throwable) {
                VisualHealthCorpseCompat.releaseHead(key.id());
                throw throwable;
            }
            while (CACHE.size() > 64) {
                Iterator<Key> oldest = CACHE.keySet().iterator();
                Key removed = oldest.next();
                oldest.remove();
                // Every evicted head is released, just like heads removed by clear.
                VisualHealthCorpseCompat.releaseHead(removed.id());
            }
        }

        // The stored ash stage is clamped to 0..18 before choosing materials.
        int ashStage = Math.max(0, Math.min(18, stack.m_41783_().m_128451_("HeadAshStage")));
        CorpseVisualState visual = CorpseHeadItem.visualState(stack);
        poseStack.m_85836_();
        try {
            boolean flatGround = context == ItemDisplayContext.GUI || context == ItemDisplayContext.GROUND;
            float modelScale = context == ItemDisplayContext.GROUND ? head.groundScale
                    : context == ItemDisplayContext.GUI ? head.skullScale : head.scale;

            // Place the head in the item's unit cube, lower in GUI slots; GUI and
            // ground views are additionally centered on the visible bounds.
            poseStack.m_85837_(0.5, context == ItemDisplayContext.GUI ? 0.25 : 0.5, 0.5);
            poseStack.m_252781_(Axis.f_252403_.m_252977_(180.0F));
            poseStack.m_85841_(modelScale, modelScale, modelScale);
            // Only flat views move the visible centre to the origin; held views keep the mesh's
            // own centring.
            if (flatGround) poseStack.m_252880_(-head.centerX, -head.centerY, -head.centerZ);
            for (Part part : head.parts) {
                part.mesh.renderRigidCentered(poseStack, buffers.m_6299_(
                        CorpseAshTextures.headMaterial(key.id(), part.texture, part.material, ashStage, visual)),
                        light, 1.0F, 1.0F, 1.0F, 1.0F);
            }
        } finally {
            poseStack.m_85849_();
        }
    }

    /** Cancels the ground display scale for corpse heads so they keep their own ground size. */
    public static void prepareGroundDisplay(ItemStack stack, ItemDisplayContext context, boolean leftHand,
                                            PoseStack poseStack, BakedModel model) {
        // Applies only to the skull item or a corpse head item on the ground whose tag holds the
        // appearance as a byte array (NBT type 7).
        boolean slotAnchored = stack.m_150930_(Items.f_42680_) || stack.m_41720_() instanceof CorpseHeadItem;
        if (context != ItemDisplayContext.GROUND || !slotAnchored || !stack.m_41782_() ||
                !stack.m_41783_().m_128425_("CorpseHeadAppearance", 7)) {
            return;
        }
        // Unscaling about the cube centre (0.5, 0.5, 0.5) keeps the head centred rather than
        // pulling it toward a corner.
        poseStack.m_85837_(0.5, 0.5, 0.5);
        removeGroundScale(poseStack, model.m_7442_().m_269404_(context), leftHand);
        poseStack.m_85837_(-0.5, -0.5, -0.5);
    }

    /** Undoes the transform's scale along its rotated axes; the left hand mirrors
     * the y and z rotation. */
    static void removeGroundScale(PoseStack poseStack, ItemTransform transform, boolean leftHand) {
        float scaleX = Math.abs(transform.f_111757_.x());
        float scaleY = Math.abs(transform.f_111757_.y());
        float scaleZ = Math.abs(transform.f_111757_.z());
        // Skips non-finite or near-zero scales, whose inverse would be infinite or extreme.
        if (!Float.isFinite(scaleX) || !Float.isFinite(scaleY) || !Float.isFinite(scaleZ) ||
                Math.min(scaleX, Math.min(scaleY, scaleZ)) < 1.0E-6F) return;
        Vector3f rotation = transform.rightRotation;
        if (rotation.lengthSquared() == 0.0F) {
            poseStack.m_85841_(1.0F / scaleX, 1.0F / scaleY, 1.0F / scaleZ);
            return;
        }

        float radians = 0.017453292F;
        Quaternionf display = new Quaternionf().rotationXYZ(
                rotation.x() * radians,
                rotation.y() * radians * (leftHand ? -1 : 1),
                rotation.z() * radians * (leftHand ? -1 : 1));
        // Rotating back, scaling by the inverse, then rotating forward cancels the scale along the
        // display's rotated axes rather than the world axes.
        poseStack.m_252781_(new Quaternionf(display).conjugate());
        poseStack.m_85841_(1.0F / scaleX, 1.0F / scaleY, 1.0F / scaleZ);
        poseStack.m_252781_(display);
    }

    /* Remembers each stack's key while its appearance byte array stays the same instance. */
    private record Identity(byte[] source, Key key) {}
    /**
     * Weak keys let entries vanish once a stack is no longer referenced elsewhere.
     */
    private static final Map<ItemStack, Identity> IDENTITIES = new WeakHashMap<>();

    private static Key key(ItemStack stack, byte[] rawAppearance) {
        Identity cached = IDENTITIES.get(stack);
        // The array is compared by reference, so a stack whose tag gets a new byte array is
        // decoded and hashed again.
        if (cached != null && cached.source() == rawAppearance) return cached.key();
        SpawnCorpsePacket appearance = CorpseHeadItem.appearance(stack);
        if (appearance == null) return null;
        Key key = new Key(appearance.corpseId(), Arrays.hashCode(rawAppearance));
        IDENTITIES.put(stack, new Identity(rawAppearance, key));
        return key;
    }

    static Head capture(CorpseAppearance appearance, SpawnCorpsePacket packet) {
        float groundScale;
        if (appearance.capturedEntityVisual() instanceof CapturedQuadrupedVisual visual) {
            groundScale = visual.modelScale();
        } else if (appearance.capturedPolarBearVisual() != null) {
            // Polar bears use 1.2 × width / 1.4, raised by a further 4/3 for babies.
            groundScale = 1.2F * CorpseSizeLimits.width(packet.width())
                    / 1.4F * (packet.baby() ? 4.0F / 3.0F : 1.0F);
        } else {
            groundScale = SimulatedCorpse.headRenderScale(packet, appearance);
        }
        // Any non-finite or non-positive result falls back to a ground scale of 1.
        if (!Float.isFinite(groundScale) || groundScale <= 0.0F) groundScale = 1.0F;
        return capture(appearance, groundScale);
    }

    static Head capture(CorpseAppearance appearance) {
        return capture(appearance, 1.0F);
    }

    private static Head capture(CorpseAppearance appearance, float groundScale) {
        List<Part> parts = new ArrayList<>();
        ArticulatedPartMesh binding = null;
        // The binding mesh supplies the centre and height that every part is re-anchored to in
        // add.
        CapturedHumanoidVisual humanoid = appearance.capturedVisual();
        if (humanoid != null) {
            binding = humanoid.head().geometricallyCentered();
            for (CapturedHumanoidVisual.MaterialPass pass : humanoid.materialPasses()) {
                add(parts, pass.head(), binding, pass.texture(), pass.renderType());
                // Humanoid hat layers are added per material pass only when the appearance shows
                // the hat.
                if (appearance.hatVisible()) add(parts, pass.hat(), binding, pass.texture(), pass.renderType());
            }
        } else if (appearance.capturedEntityVisual() instanceof CapturedQuadrupedVisual visual) {
            // Quadrupeds have no hat layer; add their overlay and decoration passes when present.
            binding = visual.head().geometricallyCentered();
            add(parts, binding, binding, visual.texture(), visual.renderType());
            if (visual.overlayRenderType() != null) {
                add(parts, binding, binding, visual.texture(), visual.overlayRenderType());
            }
            if (visual.decoration() != null) {
                add(parts, visual.decoration().head(), binding,
                        visual.decoration().texture(), visual.decoration().renderType());
            }
        } else if (appearance.capturedPolarBearVisual() != null) {
            CapturedPolarBearVisual visual = appearance.capturedPolarBearVisual();
            binding = visual.head().geometricallyCentered();
            add(parts, binding, binding, visual.texture(), visual.renderType());
        }
        // When no visual produced parts, the vanilla skull head with the appearance texture is
        // used as a fallback.
        if (parts.isEmpty()) {
            binding = ArticulatedPartMesh.of(
                    SkullModel.m_170947_().m_171564_().m_171324_("head"), false);
            add(parts, binding, binding, appearance.texture(),
                    RenderType.m_110458_(appearance.texture()));
        }

        // Held scale fits the binding's largest extent to 0.75; GUI scale fits the real extent of
        // all parts instead.
        float size = Math.max(binding.width(), Math.max(binding.height(), binding.depth()));
        float[] bounds = {
                Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY
        };
        for (Part part : parts) part.mesh.extendRigidBounds(bounds);
        float visibleSize = Math.max(bounds[3] - bounds[0],
                Math.max(bounds[4] - bounds[1], bounds[5] - bounds[2]));
        boolean hatVisible = humanoid != null && appearance.hatVisible() &&
                humanoid.materialPasses().stream()
                        .anyMatch(pass -> pass.hat() != null && pass.hat().vertexCount() > 0);
        // Heads with a visible hat layer are fitted to a slightly larger GUI size.
        float skullScale = hatVisible ? 0.53125F : 0.5F;
        // E.g. a visible size of 0.5 gives a GUI scale of 1.0, or 1.0625 with a hat; sizes below
        // 0.01 are floored to avoid huge scales.
        return new Head(List.copyOf(parts), 0.75F / Math.max(0.01F, size),
                skullScale / Math.max(0.01F, visibleSize),
                groundScale,
                (bounds[0] + bounds[3]) * 0.5F,
                (bounds[1] + bounds[4]) * 0.5F,
                (bounds[2] + bounds[5]) * 0.5F);
    }

    private static void add(List<Part> parts, ArticulatedPartMesh part, ArticulatedPartMesh binding,
                            ResourceLocation texture, RenderType material) {
        // Null or empty meshes are skipped, so missing overlays add no parts.
        if (part == null || part.vertexCount() <= 0) return;
        parts.add(new Part(part.withBinding(binding.centerX(), binding.middleY(), binding.centerZ(), binding.height()),
                texture, material));
    }
}
