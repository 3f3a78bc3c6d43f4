/*
 * Hooks the start of the item renderer's renderByItem, listed under both method names so either
 * one matches. A stack qualifies when it is of the one item type checked and its tag holds a
 * CorpseHeadAppearance entry of type 7. Every argument is then forwarded to the shared
 * CorpseHeadItemRenderer instance and the call is cancelled. All other stacks reach the normal
 * rendering path unchanged.
 */
package dev.lanvabex.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.lanvabex.client.render.CorpseHeadItemRenderer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Head items carrying a saved corpse appearance are drawn by the corpse head renderer. */
@Mixin(value = BlockEntityWithoutLevelRenderer.class, remap = false)
public abstract class VanillaCorpseHeadItemMixin {
    @Inject(
            method = {"renderByItem", "m_108829_"},
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private void corpsebound$renderHead(
            ItemStack stack,
            ItemDisplayContext context,
            PoseStack poses,
            MultiBufferSource buffers,
            int light,
            int overlay,
            CallbackInfo cancel) {
        // The tag presence check comes before the tag read, so the key lookup only runs on stacks
        // that report a tag.
        if (stack.m_150930_(Items.f_42680_)
                && stack.m_41782_()
                && stack.m_41783_().m_128425_("CorpseHeadAppearance", 7)) {
            CorpseHeadItemRenderer.instance().m_108829_(stack, context, poses, buffers, light, overlay);
            // Cancelling after the delegate draws stops the default path from drawing the same
            // stack a second time.
            cancel.cancel();
        }
    }
}
