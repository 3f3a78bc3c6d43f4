package dev.lanvabex.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.lanvabex.client.render.CorpseHeadItemRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A corpse head on the ground keeps its own ground scale instead of the model's. */
@Mixin(value = ItemRenderer.class, remap = false)
public abstract class ItemRendererGroundDisplayMixin {
    /**
     * Both method names are listed so the injection matches whichever name the class carries at
     * runtime. It runs once the display transform and the move to the unit cube's corner are
     * applied, before the item is drawn.
     */
    @Inject(
            method = {"render", "m_115143_"},
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vertex/PoseStack;m_252880_(FFF)V",
                    shift = At.Shift.AFTER),
            remap = false)
    private void corpsebound$groundDisplay(
            ItemStack stack,
            ItemDisplayContext context,
            boolean leftHand,
            PoseStack poses,
            MultiBufferSource buffers,
            int light,
            int overlay,
            BakedModel model,
            CallbackInfo info) {
        CorpseHeadItemRenderer.prepareGroundDisplay(stack, context, leftHand, poses, model);
    }
}
