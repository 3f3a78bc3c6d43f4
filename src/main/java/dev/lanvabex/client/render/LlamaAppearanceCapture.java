/*
 * Builds a corpse visual for llamas from the renderer's own LlamaModel. If that fails, it uses a
 * freshly built vanilla llama model. When the llama has a carpet colour or is a trader llama, a
 * second decoration visual is captured the same way and attached to the body visual. Model fields
 * and renderer layers are reached by reflection through `find`, whose null result disables the
 * features that need it. Every capture saves and then restores the model's part poses and three
 * flags. Failures are logged at most once per key, through `reportOnce`.
 */
package dev.lanvabex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import dev.lanvabex.network.SpawnCorpsePacket;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.model.LlamaModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.LlamaDecorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.item.DyeColor;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.joml.Vector3f;

public final class LlamaAppearanceCapture {
    /**
     * The order is fixed and relied on by index in captureModel: 0 head, 1 body, 2 to 5 legs, 6
     * and 7 chests.
     */
    private static final Field[] PARTS = {
            find(LlamaModel.class, "head", "f_103031_"),
            find(LlamaModel.class, "body", "f_103032_"),
            find(LlamaModel.class, "leftFrontLeg", "f_170720_"),
            find(LlamaModel.class, "rightFrontLeg", "f_170719_"),
            find(LlamaModel.class, "leftHindLeg", "f_170718_"),
            find(LlamaModel.class, "rightHindLeg", "f_170717_"),
            find(LlamaModel.class, "leftChest", "f_170722_"),
            find(LlamaModel.class, "rightChest", "f_170721_")
    };
    private static final Field LAYERS =
            find(LivingEntityRenderer.class, "layers", "f_115291_");
    private static final Field DECOR_MODEL =
            find(LlamaDecorLayer.class, "model", "f_117216_");
    /**
     * Keys already logged by reportOnce. It is capped at 64 entries, after which nothing more is
     * logged.
     */
    private static final Set<String> REPORTED = new HashSet<>();

    private LlamaAppearanceCapture() {
    }

    public static CapturedQuadrupedVisual capture(
            SpawnCorpsePacket packet,
            LivingEntity entity,
            LivingEntityRenderer<?, ?> renderer
    ) {
        if (packet == null || !(entity instanceof Llama llama) || renderer == null) {
            return null;
        }
        try {
            ResourceLocation bodyTexture = HumanoidAppearanceCapture.captureTexture(entity, renderer);
            if (bodyTexture == null) {
                return null;
            }
            float scale = LivingRendererScaleCapture.combined(entity, renderer, packet.visualScale());
            // Vertex budget of 50,000, shared through the array by every snapshot made during this
            // capture.
            int[] vertices = { 50_000 };
            CapturedQuadrupedVisual visual = renderer.m_7200_() instanceof LlamaModel<?> model
                    ? captureModel(packet, llama, model, bodyTexture, scale, vertices)
                    : null;
            if (visual == null) {
                // The failed custom attempt may already have drawn from the budget, so it is reset
                // in full before the vanilla fallback.
                vertices[0] = 50_000;
                visual = captureModel(
                        packet,
                        llama,
                        vanillaModel(CubeDeformation.f_171458_),
                        bodyTexture,
                        scale,
                        vertices
                );
                reportOnce(llama, "complete llama geometry used after custom model capture failed");
            }
            if (visual == null) {
                return null;
            }

            ResourceLocation decorTexture = decorationTexture(llama);
            if (decorTexture != null) {
                CapturedQuadrupedVisual decoration = null;
                LlamaModel<?> decorModel = decorationModel(renderer);
                if (decorModel != null) {
                    // The capture scope from EntityTextureCompat stays open while the texture is
                    // resolved and the decoration model is snapshotted, and closes after both.
                    try (EntityTextureCompat.CaptureScope ignored =
                            EntityTextureCompat.prepareCaptureContext(llama, decorModel)) {
                        decorTexture = EntityTextureCompat.resolve(llama, decorModel, decorTexture);
                        decoration = captureModel(packet, llama, decorModel, decorTexture, scale, vertices);
                    }
                } else {
                    // With no decor model found on the renderer, only the texture variant is
                    // resolved, and the capture below uses the vanilla fallback model.
                    decorTexture = EntityTextureCompat.resolveVariantOnly(llama, decorTexture);
                }
                if (decoration == null) {
                    // The fallback decoration only gets the budget the body visual left. For
                    // example, a body of 12,000 vertices leaves 38,000. The fallback model is
                    // built with a 0.5 cube deformation.
                    vertices[0] = 50_000 - visual.vertexCount();
                    decoration = captureModel(
                            packet,
                            llama,
                            vanillaModel(new CubeDeformation(0.5f)),
                            decorTexture,
                            scale,
                            vertices
                    );
                }
                visual = visual.withDecoration(decoration);
            }
            return visual;
        } catch (RuntimeException | LinkageError exception) {
            reportOnce(llama, "llama capture failed: " + exception.toString());
            return null;
        }
    }

    /**
     * Returns null if any part field is missing, if the six main parts are not distinct and
     * renderable, or if a main mesh is empty. The chests may be empty but must exist. The finally
     * block puts back the part poses and the f_102610_, f_102609_ and f_102608_ fields on every
     * path.
     */
    static CapturedQuadrupedVisual captureModel(SpawnCorpsePacket packet, Llama llama, LlamaModel<?> model,
            ResourceLocation texture, float scale, int[] vertices) {
        boolean baby = model.f_102610_;
        boolean riding = model.f_102609_;
        float attack = model.f_102608_;
        // Starts as an empty list so that the finally restore does nothing when the method returns
        // before the parts are saved.
        List<QuadrupedAppearanceCapture.PartState> states = List.of();
        try {
            ModelPart[] parts = new ModelPart[8];
            for (int i = 0; i < parts.length; i++) {
                if (PARTS[i] == null || !(PARTS[i].get(model) instanceof ModelPart part)) {
                    return null;
                }
                parts[i] = part;
            }
            states = QuadrupedAppearanceCapture.saveTrees(parts);
            // These fields are set for the capture: f_102610_ follows the llama's m_6162_ flag,
            // f_102609_ is false and f_102608_ is 0.
            model.f_102610_ = llama.m_6162_();
            model.f_102609_ = false;
            model.f_102608_ = 0f;
            prepareNeutral(model, llama);
            // The restore list was taken before prepareNeutral ran. A separate fresh save is only
            // used to drive neutralize, so the finally block goes back to the pose from before the
            // capture.
            QuadrupedAppearanceCapture.neutralize(QuadrupedAppearanceCapture.saveTrees(parts));
            // Only the head, body and four legs are checked. The two chests are left out of the
            // check.
            if (!QuadrupedAppearanceCapture.allDistinctAndRenderable(
                    Arrays.copyOf(parts, 6))) {
                return null;
            }

            PoseStack[] poses = transforms(llama.m_6162_());
            ArticulatedPartMesh[] meshes = new ArticulatedPartMesh[8];
            Vector3f[] pivots = new Vector3f[5];
            for (int i = 0; i < parts.length; i++) {
                // The head uses pose 0, the body uses pose 1, and the legs and both chests share
                // pose 2.
                PoseStack pose = poses[i == 0 ? 0 : i == 1 ? 1 : 2];
                meshes[i] = ArticulatedPartMesh.snapshot(parts[i], pose, vertices);
                if (meshes[i] == null || (i < 6 && !meshes[i].hasVolume())) return null;
                if (i != 1 && i < 6) {
                    // The body and chests have no pivot. The head goes to pivots[0], and legs at
                    // indices 2 to 5 go to pivots[1] to pivots[4].
                    pivots[i == 0 ? 0 : i - 1] = QuadrupedAppearanceCapture.pivot(parts[i], pose);
                }
            }
            // The chest meshes are merged into the body mesh, so they move with the body in the
            // visual.
            ArticulatedPartMesh body = ArticulatedPartMesh.concatenate(meshes[1], meshes[6], meshes[7]);
            if (body == null) return null;
            return QuadrupedAppearanceCapture.createVisual(packet, texture, model.m_103119_(texture), null,
                    scale, meshes[0], body, meshes[2], meshes[3], meshes[4], meshes[5], pivots);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            reportOnce(llama, "model geometry failed: " + exception.toString());
            return null;
        } finally {
            QuadrupedAppearanceCapture.restore(states);
            model.f_102610_ = baby;
            model.f_102609_ = riding;
            model.f_102608_ = attack;
        }
    }

    /**
     * Adults get three untouched stacks. For babies, each stack gets its own fixed factors and
     * offsets for the head, body and legs, applied in that call order.
     */
    static PoseStack[] transforms(boolean baby) {
        PoseStack head = new PoseStack();
        PoseStack body = new PoseStack();
        PoseStack legs = new PoseStack();
        if (baby) {
            head.m_85841_(5f / 7f, 0.64935064f, 0.7936508f);
            head.m_252880_(0f, 21f / 16f, 0.22f);
            body.m_85841_(0.625f, 0.45454544f, 0.45454544f);
            body.m_252880_(0f, 33f / 16f, 0f);
            legs.m_85841_(0.45454544f, 0.41322312f, 0.45454544f);
            legs.m_252880_(0f, 33f / 16f, 0f);
        }
        return new PoseStack[] { head, body, legs };
    }

    static ResourceLocation decorationTexture(Llama llama) {
        DyeColor color = llama.m_30826_();
        // The carpet colour's m_41065_ name is used first. With no colour, a llama whose m_7565_
        // flag is set gets "trader_llama". Otherwise there is no decoration and null is returned.
        // For example: minecraft:textures/entity/llama/decor/trader_llama.png.
        String decoration = color != null ? color.m_41065_()
                : llama.m_7565_() ? "trader_llama" : null;
        return decoration == null
                ? null
                : ResourceLocation.parse("minecraft:textures/entity/llama/decor/" + decoration + ".png");
    }

    /**
     * Returns the model of the first LlamaDecorLayer on the renderer whose model field holds a
     * LlamaModel. Missing fields or any reflection error give null.
     */
    private static LlamaModel<?> decorationModel(LivingEntityRenderer<?, ?> renderer) {
        if (LAYERS == null || DECOR_MODEL == null) {
            return null;
        }
        try {
            Object value = LAYERS.get(renderer);
            if (!(value instanceof Iterable<?> layers)) {
                return null;
            }
            for (Object candidate : layers) {
                if (candidate instanceof LlamaDecorLayer
                        && DECOR_MODEL.get(candidate) instanceof LlamaModel<?> model) {
                    return model;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
        return null;
    }

    private static LlamaModel<?> vanillaModel(CubeDeformation deformation) {
        return new LlamaModel<>(LlamaModel.m_170725_(deformation).m_171564_());
    }

    @SuppressWarnings("unchecked")
    private static void prepareNeutral(LlamaModel<?> model, Llama llama) {
        // The raw type lets a Llama be passed to the model's generic methods. Both are called with
        // all-zero arguments to get a neutral pose.
        LlamaModel erased = model;
        erased.m_6839_(llama, 0f, 0f, 0f);
        erased.m_6973_(llama, 0f, 0f, 0f, 0f, 0f);
    }

    /**
     * Tries the mapped field name first. If that field is not declared, it falls back to the Forge
     * helper lookup by the second name. Null means neither name was found, and callers check for
     * that.
     */
    private static Field find(Class<?> owner, String mapped, String srg) {
        try {
            Field field = owner.getDeclaredField(mapped);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException ignored) {
            try {
                return ObfuscationReflectionHelper.findField(owner, srg);
            } catch (RuntimeException exception) {
                return null;
            }
        }
    }

    private static void reportOnce(Llama llama, String reason) {
        // The key joins the llama's m_6095_ value and the reason, so each distinct failure for
        // each such value is logged only once.
        String key = llama.m_6095_() + ": " + reason;
        if (REPORTED.size() < 64 && REPORTED.add(key)) {
            LogUtils.getLogger().warn("Corpse llama model capture [{}]: {}", llama.m_6095_(), reason);
        }
    }
}
