/*
 * Draws fire over burning corpses as stacked, camera-facing quads using the two vanilla fire
 * sprites. render picks the burning parts, either the body or a detached head, and passes their
 * bounds and a width to renderBounds. That method moves a pushed pose to the bottom centre of the
 * bounds, scales and turns it, and emits layers until the bounds height is covered.
 */
package dev.lanvabex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.lanvabex.client.physics.SimulatedCorpse;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Draws camera-facing fire sprites over burning corpses and burning detached heads. */
final class CorpseFireRenderer {
    private CorpseFireRenderer() {}

    static void render(SimulatedCorpse corpse, PoseStack poseStack, MultiBufferSource buffers, Vec3 cameraPos, float rawPartialTick, Minecraft minecraft) {
        if (corpse.burning() && corpse.bodyRenderVisible()) {
            renderBounds(corpse.bodyRenderBounds(rawPartialTick), corpse.bodyWidth(), poseStack, buffers, cameraPos, minecraft);
        }

        if (corpse.detachedHeadBurning() && corpse.headRenderVisible()) {
            AABB bounds = corpse.detachedHeadRenderBounds(rawPartialTick);
            // A detached head has no body width, so the larger of two extents of its bounds is
            // used instead.
            renderBounds(bounds, (float) Math.max(bounds.m_82362_(), bounds.m_82385_()), poseStack, buffers, cameraPos, minecraft);
        }
    }

    private static void renderBounds(AABB corpseBounds, float bodyWidth,
                                     PoseStack poseStack, MultiBufferSource buffers,
                                     Vec3 cameraPos, Minecraft minecraft) {
        // Width is clamped to 0.2..3 before scaling; e.g. width 0.6 gives size 0.84.
        float clampedWidth = Math.max(0.2F, Math.min(3.0F, bodyWidth));
        float size = 1.4F * clampedWidth;
        // Height is measured in scaled units with a minimum of 0.6 blocks; a height of 1.8 at size
        // 0.84 gives about 2.14, which the loop covers in five layers of 0.45.
        float flameHeight = (float) Math.max(0.6, corpseBounds.m_82376_()) / size;
        float width = 0.5F;
        float flameY = 0.0F;
        float flameZ = 0.0F;
        // Hard limit on layers, so very tall bounds still stop at 64 quads.
        int maxFlameTextures = 64;
        int flameIndex = 0;

        poseStack.m_85836_();
        // The finally block pops the pose even if drawing throws, keeping the caller's PoseStack
        // balanced.
        try {
            poseStack.m_85837_(corpseBounds.m_82399_().f_82479_ - cameraPos.f_82479_,
                    corpseBounds.f_82289_ - cameraPos.f_82480_,
                    corpseBounds.m_82399_().f_82481_ - cameraPos.f_82481_);
            poseStack.m_85841_(size, size, size);
            // Turns about the vertical axis by the negative camera yaw, so every layer faces the
            // camera.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-minecraft.f_91063_.m_109153_().m_90590_()));
            // Pushes taller fires slightly further back, by 0.02 for each whole unit of scaled
            // height.
            poseStack.m_252880_(0.0F, 0.0F, (float) -0.3F + (int) flameHeight * 0.02F);

            VertexConsumer sheetVertices = buffers.m_6299_(Sheets.m_110790_());
            while (flameHeight > 0.0F && flameIndex < maxFlameTextures) {
                // Even and odd layers alternate between the two fire sprites.
                TextureAtlasSprite sprite = (flameIndex % 2 == 0
                        ? ModelBakery.f_119219_ : ModelBakery.f_119220_).m_119204_();
                float u0 = sprite.m_118409_();
                float u1 = sprite.m_118410_();
                float v0 = sprite.m_118411_();
                float v1 = sprite.m_118412_();
                // Mirrors the sprite horizontally for layers 0, 1, 4, 5 and so on, so repeated
                // sprites vary.
                if (flameIndex / 2 % 2 == 0) {
                    float copy = u0;
                    u0 = u1;
                    u1 = copy;
                }

                PoseStack.Pose pose = poseStack.m_85850_();
                vertex(pose, sheetVertices, width, -flameY, flameZ, u1, v1);
                vertex(pose, sheetVertices, -width, -flameY, flameZ, u0, v1);
                vertex(pose, sheetVertices, -width, 1.4F - flameY, flameZ, u0, v0);
                vertex(pose, sheetVertices, width, 1.4F - flameY, flameZ, u1, v0);

                // Each layer is 0.45 higher, 10% narrower and 0.03 further along z than the one
                // before.
                flameHeight -= 0.45F;
                flameY -= 0.45F;
                width *= 0.9F;
                flameZ += 0.03F;
                flameIndex++;
            }
        } finally {
            poseStack.m_85849_();
        }
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer vertices, float x, float y, float z, float u, float v) {
        // Drawn pure white at full-bright light 240 with an upward normal, so the flames ignore
        // scene lighting.
        vertices.m_252986_(pose.m_252922_(), x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_7122_(0, 10).m_85969_(240).m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F).m_5752_();
    }
}
