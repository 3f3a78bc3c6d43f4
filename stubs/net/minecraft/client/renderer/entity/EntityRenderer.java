// Stand-in for the game's (or its loader's) net.minecraft.client.renderer.entity.EntityRenderer, for corpsebound's build and runs.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

public abstract class EntityRenderer<T extends net.minecraft.world.entity.Entity> {
    protected float shadowRadius;

    public abstract ResourceLocation m_5478_(T entity);

    /** Name tags are not drawn, so the base renderer draws nothing. */
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
            int light) {
    }
}
