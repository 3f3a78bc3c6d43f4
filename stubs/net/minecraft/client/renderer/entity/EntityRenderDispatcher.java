// Stand-in for the game's (or its loader's) net.minecraft.client.renderer.entity.EntityRenderDispatcher, for corpsebound's build and runs.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.LlamaModel;
import net.minecraft.client.model.PolarBearModel;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.WolfModel;
import net.minecraft.client.model.ZombieModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Renderers by entity type, and player renderers by skin model name ("default", "slim"). */
public class EntityRenderDispatcher {
    public final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    public final Map<String, EntityRenderer<? extends AbstractClientPlayer>> playerRenderers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<?> renderer = playerRenderers.get(player.m_108564_());
            return (EntityRenderer<? super T>) (renderer != null ? renderer : playerRenderers.get("default"));
        }
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }

    /**
     * The renderers made at resource load: a plain living renderer for each living type whose model the stand-in
     * holds, one for each arrow type, and the player renderers for both skin models. Other types have none.
     */
    public void createRenderers(EntityModelSet models) {
        renderers.clear();
        // No layers are added to these renderers, so armor and held items stay undrawn, unlike the
        // game's renderers for these types.
        living(EntityType.ZOMBIE, new ZombieModel<>(models.m_171103_(ModelLayers.f_171223_)));
        living(EntityType.POLAR_BEAR, new PolarBearModel<>(models.m_171103_(ModelLayers.f_171170_)));
        living(EntityType.WOLF, new WolfModel<>(WolfModel.m_171088_().m_171564_()));
        living(EntityType.HORSE, new HorseModel<>(LayerDefinition.create(HorseModel.m_170669_(CubeDeformation.f_171458_), 64, 64).m_171564_()));
        living(EntityType.LLAMA, new LlamaModel<>(LlamaModel.m_170725_(CubeDeformation.f_171458_).m_171564_()));
        living(EntityType.SKELETON, new SkeletonModel<>(models.m_171103_(ModelLayers.f_171236_)));
        arrow(EntityType.ARROW, "arrow");
        arrow(EntityType.SPECTRAL_ARROW, "spectral_arrow");
        playerRenderers.put("default", new PlayerRenderer(models, false));
        playerRenderers.put("slim", new PlayerRenderer(models, true));
    }

    /** The model drawn still, with the texture textures/entity/<name>/<name>.png of the type's namespace. */
    private <T extends LivingEntity, M extends EntityModel<T>> void living(EntityType<? extends T> type, M model) {
        ResourceLocation id = EntityType.m_20613_(type);
        // The path comes from the type id alone, which the game's renderers do not always follow:
        // its polar bear uses a bear folder, and horses and llamas pick a texture per variant.
        ResourceLocation texture = new ResourceLocation(id.m_135827_(),
                "textures/entity/" + id.m_135815_() + "/" + id.m_135815_() + ".png");
        renderers.put(type, new LivingEntityRenderer<T, M>(model, 0.5F) {
            @Override
            public ResourceLocation m_5478_(T entity) {
                return texture;
            }
        });
    }

    /**
     * The arrow's shaft as two crossed quads with the texture textures/entity/projectiles/<name>.png: 0.9 long, a
     * quarter of it ahead of the arrow's position, along the arrow's yaw and pitch (yaw 0 and pitch 0 point to +z,
     * pitch 90 to +y).
     */
    private <T extends AbstractArrow> void arrow(EntityType<T> type, String name) {
        ResourceLocation texture = new ResourceLocation("minecraft", "textures/entity/projectiles/" + name + ".png");
        renderers.put(type, new EntityRenderer<T>() {
            @Override
            public ResourceLocation m_5478_(T entity) {
                return texture;
            }

            @Override
            public void m_7392_(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                    int light) {
                poseStack.m_85836_();
                // The arrow's current yaw and pitch are used with no partial-tick interpolation
                // and no shake after a hit, both of which the game's arrow renderer applies.
                poseStack.m_252781_(Axis.f_252436_.m_252977_(entity.m_146908_()));
                poseStack.m_252781_(Axis.f_252529_.m_252977_(-entity.getXRot()));
                VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(texture));
                Matrix4f pose = poseStack.m_85850_().m_252922_();
                Matrix3f normals = poseStack.m_85850_().m_252943_();
                // Only two crossed shaft quads are drawn, unscaled; the game's arrow renderer
                // scales the model down and draws more quads for the shaft and its end.
                for (int quad = 0; quad < 2; quad++) {
                    Vector3f side = quad == 0 ? new Vector3f(0.0625F, 0.0F, 0.0F) : new Vector3f(0.0F, 0.0625F, 0.0F);
                    Vector3f normal = normals.transform(quad == 0 ? new Vector3f(0.0F, 1.0F, 0.0F) : new Vector3f(1.0F, 0.0F, 0.0F));
                    for (int corner = 0; corner < 4; corner++) {
                        float along = corner < 2 ? -0.675F : 0.225F;
                        float across = corner == 0 || corner == 3 ? -1.0F : 1.0F;
                        Vector3f at = pose.transformPosition(new Vector3f(side).mul(across).add(0.0F, 0.0F, along));
                        consumer.m_5954_(at.x, at.y, at.z, 1.0F, 1.0F, 1.0F, 1.0F, corner < 2 ? 0.0F : 0.5F,
                                across < 0.0F ? 0.0F : 0.15625F, OverlayTexture.f_118083_, light, normal.x, normal.y, normal.z);
                    }
                }
                poseStack.m_85849_();
            }
        });
    }
}
