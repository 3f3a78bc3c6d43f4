// Stand-in for the game's (or its loader's) net.minecraft.client.renderer.entity.EntityRenderDispatcher, for corpsebound's build and runs.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.LlamaModel;
import net.minecraft.client.model.PolarBearModel;
import net.minecraft.client.model.WolfModel;
import net.minecraft.client.model.ZombieModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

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
     * holds, and the player renderers for both skin models. Other types have none.
     */
    public void createRenderers(EntityModelSet models) {
        renderers.clear();
        living(EntityType.ZOMBIE, new ZombieModel<>(models.m_171103_(ModelLayers.f_171223_)));
        living(EntityType.POLAR_BEAR, new PolarBearModel<>(models.m_171103_(ModelLayers.f_171170_)));
        living(EntityType.WOLF, new WolfModel<>(WolfModel.m_171088_().m_171564_()));
        living(EntityType.HORSE, new HorseModel<>(LayerDefinition.create(HorseModel.m_170669_(CubeDeformation.f_171458_), 64, 64).m_171564_()));
        living(EntityType.LLAMA, new LlamaModel<>(LlamaModel.m_170725_(CubeDeformation.f_171458_).m_171564_()));
        playerRenderers.put("default", new PlayerRenderer(models, false));
        playerRenderers.put("slim", new PlayerRenderer(models, true));
    }

    /** The model drawn still, with the texture textures/entity/<name>/<name>.png of the type's namespace. */
    private <T extends LivingEntity, M extends EntityModel<T>> void living(EntityType<? extends T> type, M model) {
        ResourceLocation id = EntityType.m_20613_(type);
        ResourceLocation texture = new ResourceLocation(id.m_135827_(),
                "textures/entity/" + id.m_135815_() + "/" + id.m_135815_() + ".png");
        renderers.put(type, new LivingEntityRenderer<T, M>(model, 0.5F) {
            @Override
            public ResourceLocation m_5478_(T entity) {
                return texture;
            }
        });
    }
}
