// Stand-in for the game's (or its loader's) net.minecraft.client.renderer.entity.LivingEntityRenderer, for corpsebound's build and runs.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class LivingEntityRenderer<T extends net.minecraft.world.entity.LivingEntity, M extends net.minecraft.client.model.EntityModel<T>> extends net.minecraft.client.renderer.entity.EntityRenderer<T> {
    protected M model;
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    protected LivingEntityRenderer(M model, float shadowRadius) {
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public M m_7200_() {
        return model;
    }

    /** Posts RenderLivingEvent.Pre (cancelling skips the entity), draws the still model, posts Post. */
    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
            int light) {
        if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this))) {
            return;
        }
        // Unlike the game's renderer, this turns by the yaw argument rather than the interpolated
        // body rotation, poses the model with zero limb swing, age and head angles, uses no hurt
        // overlay, and never draws the layers in f_115291_.
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        poseStack.m_252880_(0.0F, -1.501F, 0.0F);
        model.f_102610_ = entity.m_6162_();
        model.m_6839_(entity, 0.0F, 0.0F, partialTick);
        model.m_6973_(entity, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        model.m_7695_(poseStack, buffers.m_6299_(model.m_103119_(m_5478_(entity))), light, OverlayTexture.f_118083_,
                1.0F, 1.0F, 1.0F, 1.0F);
        poseStack.m_85849_();
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, this));
    }
}
