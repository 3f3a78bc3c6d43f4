// Stand-in for the game's (or its loader's) net.minecraft.client.renderer.entity.player.PlayerRenderer, for corpsebound's build and runs.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

public class PlayerRenderer extends net.minecraft.client.renderer.entity.LivingEntityRenderer<net.minecraft.client.player.AbstractClientPlayer, net.minecraft.client.model.PlayerModel<net.minecraft.client.player.AbstractClientPlayer>> {
    /**
     * Unlike the game's player renderer, this constructor adds no layers, so armor, held items and
     * capes are never drawn.
     */
    public PlayerRenderer(EntityModelSet models, boolean slim) {
        super(new PlayerModel<>(models.m_171103_(slim ? ModelLayers.f_171166_ : ModelLayers.f_171162_), slim), 0.5F);
    }

    @Override
    public ResourceLocation m_5478_(AbstractClientPlayer player) {
        return player.m_108560_();
    }

    /** Posts RenderPlayerEvent.Pre (cancelling skips the player), renders as a living entity, posts Post. */
    @Override
    public void m_7392_(AbstractClientPlayer player, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int light) {
        // The game's renderer first sets part visibility and arm poses from the player's state
        // before posting Pre; this stub skips that step.
        if (MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, this))) {
            return;
        }
        super.m_7392_(player, yaw, partialTick, poseStack, buffers, light);
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(player, this));
    }

    public void m_117770_(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        renderHand(poseStack, buffers, light, player, model.f_102811_, model.f_103375_);
    }

    public void m_117813_(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        renderHand(poseStack, buffers, light, player, model.f_102812_, model.f_103374_);
    }

    /**
     * Unlike the game's hand renderer, this does not set part visibility or clear the crouching
     * and swimming state before posing the model.
     */
    private void renderHand(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            ModelPart arm, ModelPart sleeve) {
        ResourceLocation skin = m_5478_(player);
        model.f_102608_ = 0.0F;
        model.m_6973_(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        arm.f_104203_ = 0.0F;
        arm.m_104306_(poseStack, buffers.m_6299_(RenderType.m_110458_(skin)), light, OverlayTexture.f_118083_,
                1.0F, 1.0F, 1.0F, 1.0F);
        sleeve.f_104203_ = 0.0F;
        sleeve.m_104306_(poseStack, buffers.m_6299_(RenderType.m_110473_(skin)), light, OverlayTexture.f_118083_,
                1.0F, 1.0F, 1.0F, 1.0F);
    }
}
