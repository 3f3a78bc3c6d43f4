// Stand-in for the game's (or its loader's) net.minecraft.client.renderer.entity.ItemRenderer, for corpsebound's build and runs.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Item models are not rebuilt: rendering an item draws nothing. */
public class ItemRenderer {
    public void m_269491_(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
            PoseStack poseStack, MultiBufferSource buffers, Level level, int light, int overlay, int seed) {
    }
}
