/*
 * Draws a simulated corpse's held items and its non-armor head item at the positions of its
 * physics points. render places the main-hand item on the arm chosen by mainArmLeft, the offhand
 * item on the other arm, and then the head item. Each helper translates to an interpolated point
 * minus the camera and rotates into the arm or head frame. It then applies fixed offsets, samples
 * light through CorpseLightSampler and passes the stack to the game's item renderer. Each helper
 * pushes a pose and pops it before returning, so the caller's pose stack ends unchanged.
 */
package dev.lanvabex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.lanvabex.client.CorpseAppearance;
import dev.lanvabex.client.physics.PointMass;
import dev.lanvabex.client.physics.SimulatedCorpse;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

final class CorpseItemRenderer {
    private CorpseItemRenderer() {}

    static void render(
            SimulatedCorpse corpse,
            PoseStack poseStack,
            MultiBufferSource buffers,
            Vec3 camera,
            float partialTick,
            Minecraft minecraft
    ) {
        CorpseAppearance appearance = corpse.appearance();

        // With mainArmLeft true the main-hand item goes to the left arm points; negating it for
        // the offhand keeps the two items on opposite arms.
        renderHand(corpse, appearance.mainHandItem(), appearance.mainArmLeft(), poseStack, buffers, camera, partialTick, minecraft);
        renderHand(corpse, appearance.offhandItem(), !appearance.mainArmLeft(), poseStack, buffers, camera, partialTick, minecraft);

        // Armor head items are skipped; any other head item is drawn as an item.
        if (!(appearance.headItem().m_41720_() instanceof ArmorItem)) {
            renderHeadItem(corpse, appearance.headItem(), poseStack, buffers, camera, partialTick, minecraft);
        }
    }

    private static void renderHand(
            SimulatedCorpse corpse,
            ItemStack item,
            boolean leftHand,
            PoseStack poseStack,
            MultiBufferSource buffers,
            Vec3 camera,
            float partialTick,
            Minecraft minecraft
    ) {
        // Nothing is drawn for a hidden body, an empty stack or a missing client level, because
        // the level is passed to the item renderer below.
        if (!corpse.bodyRenderVisible() || item.m_41619_() || minecraft.f_91073_ == null) return;

        // Arm points: 5 and 6 on the left side, 8 and 9 on the right side.
        int shoulderIndex = leftHand ? 5 : 8;
        int handIndex = leftHand ? 6 : 9;
        // The shoulder is read only to orient the bone; the item is placed at the hand point.
        PointMass shoulder = corpse.point(shoulderIndex);
        PointMass hand = corpse.point(handIndex);

        float handX = hand.renderX(partialTick);
        float handY = hand.renderY(partialTick);
        float handZ = hand.renderZ(partialTick);
        // The rotation comes from the shoulder-to-hand bone, so the item follows the direction of
        // the whole arm.
        Quaternionf orientation = CorpseRenderer.rotationForBone(corpse, shoulder, hand, partialTick);

        poseStack.m_85836_();
        // Camera coordinates are subtracted, so this pose stack works in camera-relative space.
        poseStack.m_85837_(handX - camera.f_82479_, handY - camera.f_82480_, handZ - camera.f_82481_);
        poseStack.m_252781_(orientation);

        // Turn the item into the hand's frame and nudge it to the side of the
        // hand, scaled with the body.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        float handSide = leftHand ? -1.0F : 1.0F;
        // Example: with bodyScale 1 the right hand shifts +1/16 sideways and the left hand −1/16;
        // only this sideways offset scales with the body, while 2/16 and −1.6/16 are fixed.
        poseStack.m_252880_(handSide / 16.0F * corpse.bodyScale(), 2.0F / 16.0F, -1.6F / 16.0F);

        // Light is taken at the hand point, not at the offset item, and directSun false gives the
        // raw light of the block that contains the point.
        int light = CorpseLightSampler.body(minecraft, corpse, handX, handY, handZ, false);
        minecraft.m_91291_().m_269491_(
                corpse.appearance().visualSource(),
                item,
                leftHand ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                leftHand,
                poseStack,
                buffers,
                minecraft.f_91073_,
                light,
                OverlayTexture.f_118083_,
                corpse.sourceEntityId()
        );
        // Pops the pose pushed before the translation, undoing every transform of this item.
        poseStack.m_85849_();
    }

    private static void renderHeadItem(
            SimulatedCorpse corpse,
            ItemStack item,
            PoseStack poseStack,
            MultiBufferSource buffers,
            Vec3 camera,
            float partialTick,
            Minecraft minecraft
    ) {
        if (!corpse.headRenderVisible() || item.m_41619_() || minecraft.f_91073_ == null) return;

        // The head may use a different camera offset from the body, and every head coordinate
        // below is taken relative to the adjusted one.
        camera = corpse.headRenderCamera(camera);
        // Point 3 is used as the head anchor, matching the head point read by the tether renderer.
        PointMass head = corpse.point(3);
        float headX = head.renderX(partialTick);
        float headY = head.renderY(partialTick);
        float headZ = head.renderZ(partialTick);

        poseStack.m_85836_();
        poseStack.m_85837_(headX - camera.f_82479_, headY - camera.f_82480_, headZ - camera.f_82481_);
        poseStack.m_252781_(corpse.headRotation(partialTick));

        // Face the item forward and scale it to the corpse's head size.
        float headMetadataYaw = 180.0F;
        poseStack.m_252781_(Axis.f_252436_.m_252977_(headMetadataYaw));
        float scale = (10.0F / 16.0F) * corpse.headScale();
        // Example: headScale 1 gives 0.625 on every axis, and the negated Y and Z flip the item
        // upside down and front to back in the head frame.
        poseStack.m_85841_(scale, -scale, -scale);

        // head() applies the head's own render mapping, and it drops burial lighting when the head
        // is detached.
        int light = CorpseLightSampler.head(minecraft, corpse, headX, headY, headZ, false);
        minecraft.m_91291_().m_269491_(
                corpse.appearance().visualSource(),
                item,
                ItemDisplayContext.HEAD,
                false,
                poseStack,
                buffers,
                minecraft.f_91073_,
                light,
                OverlayTexture.f_118083_,
                corpse.sourceEntityId()
        );
        poseStack.m_85849_();
    }
}
