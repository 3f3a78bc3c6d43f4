/*
 * Keeps the latest utility state for each corpse from network packets and draws a rope for each
 * corpse that has one. update stores or drops a state, isPlayerDragging and canUntie answer
 * questions from it, and render reads it every frame. An anchored rope ends at a block and sags by
 * the slack left from the stored rope length, while a held rope ends at the pulling player with
 * fixed slack. An anchored rope tied by the neck becomes a short knot segment, a rope from the
 * knot to the anchor, and an eight-segment ring around the neck. rope builds every segment as two
 * crossed ribbons in one triangle-strip buffer.
 */
package dev.lanvabex.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.lanvabex.CorpseSuspensionGeometry;
import dev.lanvabex.client.ClientCorpseManager;
import dev.lanvabex.client.physics.PointMass;
import dev.lanvabex.client.physics.SimulatedCorpse;
import dev.lanvabex.network.CorpseUtilityStatePacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the rope from a corpse to the player pulling it or to the block it is
 * tied to. A rope tied by the neck also gets a knot and a ring around the neck.
 */
public final class CorpseTetherRenderer {
    /**
     * Full ribbon width; rope extends half of it to each side of the center line.
     */
    static final float ROPE_WIDTH = 0.05F;
    // Visual slack for a rope held by a player.
    private static final double LIVING_PULLER_SLACK = 0.4;
    /**
     * Keyed by corpse id; holds only corpses whose last packet named a puller or an anchor.
     */
    private static final Map<UUID, CorpseUtilityStatePacket> STATES = new HashMap<>();

    public static void update(CorpseUtilityStatePacket packet) {
        // A packet with neither puller nor anchor means no rope, so the entry is removed instead
        // of stored.
        if (packet.puller() == null && packet.anchor() == null) STATES.remove(packet.corpseId());
        else STATES.put(packet.corpseId(), packet);
    }

    public static void discard(UUID corpseId) {
        STATES.remove(corpseId);
    }

    public static void clear() {
        STATES.clear();
    }

    /**
     * True when a player holds this untied, uncarried corpse's rope and is more
     * than 1.5 blocks away from it.
     */
    public static boolean isPlayerDragging(UUID corpseId, Vec3 neck) {
        CorpseUtilityStatePacket state = STATES.get(corpseId);
        // An anchored rope never counts as dragging, even when a puller is also set.
        if (state == null || state.puller() == null || state.anchor() != null) return false;
        Minecraft minecraft = Minecraft.m_91087_();
        // A corpse that a player is carrying is not being dragged.
        if (minecraft.f_91073_ == null || ClientCorpseManager.carrierIdForCorpse(corpseId) != null) return false;

        Player puller = minecraft.f_91073_.m_46003_(state.puller());
        // Measures from 0.9 above the player's base to the neck, comparing squared distance with
        // 2.25 to avoid a square root.
        return puller != null && puller.m_20182_().m_82520_(0.0, 0.9, 0.0).m_82557_(neck) > 1.5 * 1.5;
    }

    /**
     * Whether the given player may untie this corpse's rope.
     */
    public static boolean canUntie(UUID corpseId, UUID playerId) {
        CorpseUtilityStatePacket state = STATES.get(corpseId);
        return state != null
                && (state.anchor() != null || playerId.equals(state.puller()));
    }

    public static void render(
            SimulatedCorpse corpse,
            PoseStack poseStack,
            MultiBufferSource buffers,
            Vec3 camera,
            float partialTick,
            Minecraft minecraft
    ) {
        CorpseUtilityStatePacket state = STATES.get(corpse.corpseId());
        if (state == null || minecraft.f_91073_ == null || !corpse.bodyRenderVisible()) return;
        // An anchor makes the endpoint a fixed block, so the rope shape depends only on the corpse
        // and the anchor.
        boolean deterministic = state.anchor() != null;
        // An anchored neck rope is measured from point 2 and any other rope from point 1;
        // physicalTether is the point used for slack.
        PointMass ropeStart = corpse.point(deterministic && state.neck() ? 2 : 1);
        Vec3 physicalTether = corpse.bodyRenderPosition(
                ropeStart.renderX(partialTick),
                ropeStart.renderY(partialTick),
                ropeStart.renderZ(partialTick));

        // The neck rope is still drawn from point 1, which is where the ring and the knot sit.
        PointMass visualStart = deterministic && state.neck()
                ? corpse.point(1)
                : ropeStart;
        Vec3 startPosition = corpse.bodyRenderPosition(
                visualStart.renderX(partialTick),
                visualStart.renderY(partialTick),
                visualStart.renderZ(partialTick));

        Vec3 endPosition;
        if (deterministic) {
            // The rope ends at the center of the anchor block horizontally and 0.75 up from its
            // base.
            endPosition = Vec3.m_82528_(state.anchor()).m_82520_(0.5, 0.75, 0.5);
        } else {
            Player puller = state.puller() == null ? null : minecraft.f_91073_.m_46003_(state.puller());
            // No rope while the puller isn't in this client level.
            if (puller == null) return;
            endPosition = puller.m_7398_(partialTick);
        }

        // Ropes longer than 16 blocks (256 squared) are skipped.
        if (endPosition.m_82557_(startPosition) > 256.0) return;

        VertexConsumer buffer = buffers.m_6299_(TetherType.TYPE);
        // One light value, sampled at the start block, lights the whole rope.
        int light = LevelRenderer.m_109541_(minecraft.f_91073_, BlockPos.m_274446_(startPosition));
        double slack = deterministic ? Math.max(0.0, state.ropeLength() - physicalTether.m_82554_(endPosition))
                : LIVING_PULLER_SLACK;
        // Example: rope length 3 at distance 2.5 gives slack 0.5 and sag 0.2; slack of 1 or more
        // caps sag at 0.4, and a held rope's 0.4 slack gives 0.16.
        double sag = Math.min(0.4, slack * 0.4);
        if (deterministic && state.neck()) {
            CorpseRenderer.BoneTransform neck = CorpseRenderer.boneTransform(corpse,
                    corpse.point(2),
                    corpse.point(1), partialTick);
            // Without a neck transform, control falls through to the plain rope at the end.
            if (neck != null) {
                Vector3f radiusDirection = new Vector3f();
                Vec3 previous = null;
                float layerRadius = 0.085F * corpse.bodyScale();

                PointMass head = corpse.point(3);
                Vec3 headPosition = corpse.bodyRenderPosition(
                        head.renderX(partialTick),
                        head.renderY(partialTick),
                        head.renderZ(partialTick));
                // Side-to-side axis between points 4 and 7, used to find the
                // back of the neck.
                PointMass leftLowerArm = corpse.point(4);
                PointMass rightLowerArm = corpse.point(7);
                Vec3 shoulderLateral = new Vec3(
                        leftLowerArm.renderX(partialTick) - rightLowerArm.renderX(partialTick),
                        leftLowerArm.renderY(partialTick) - rightLowerArm.renderY(partialTick),
                        leftLowerArm.renderZ(partialTick) - rightLowerArm.renderZ(partialTick));
                Vec3 segmentDirection = physicalTether.m_82546_(startPosition);
                // The cross product of the lateral axis and the start-to-tether direction is
                // perpendicular to both; negated and normalized, it points behind the neck.
                Vec3 rearDirection = shoulderLateral.m_82537_(segmentDirection).m_82541_().m_82490_(-1.0);
                Vec3 rearExitPosition = startPosition.m_82549_(rearDirection.m_82490_(layerRadius));
                Vec3 exitPosition = CorpseSuspensionGeometry.rearExit(
                        startPosition,
                        physicalTether,
                        headPosition,
                        shoulderLateral);
                double rearClearance = CorpseSuspensionGeometry.rearClearance(
                        headPosition.m_82554_(physicalTether));
                // The exit point comes from the head, the tether and the lateral axis, kept back
                // by a clearance that depends on the head-to-tether distance, then adjusted toward
                // the anchor.
                exitPosition = CorpseSuspensionGeometry.stableExit(
                        exitPosition, endPosition, rearClearance);

                // Knot to exit, exit to anchor, then a ring around the neck.
                rope(rearExitPosition, exitPosition, 0.0, poseStack, buffer, camera, light);
                double connectorSlack = Math.max(0.0, state.ropeLength() - exitPosition.m_82554_(endPosition));
                // Slack of 0.04 or less is drawn straight; above that the sag is 0.4 times the
                // slack, capped at 0.4.
                rope(exitPosition, endPosition, connectorSlack <= 0.04 ? 0.0 : Math.min(0.4, connectorSlack * 0.4),
                        poseStack, buffer, camera, light);
                // Nine spokes at 45° steps from 0 to 2π; spoke 8 lands on spoke 0, so the eight
                // segments close the ring.
                for (int spoke = 0; spoke <= 8; spoke++) {
                    double angle = spoke * Math.PI / 4.0;
                    radiusDirection.set(
                            (float) Math.cos(angle) * layerRadius,
                            0.0F,
                            (float) Math.sin(angle) * layerRadius);
                    // The circle is built flat in the neck frame's XZ plane and then turned by the
                    // neck rotation.
                    radiusDirection.rotate(neck.rotation());
                    Vec3 spokePosition = startPosition.m_82520_(
                            radiusDirection.x, radiusDirection.y, radiusDirection.z);
                    if (previous != null) {
                        rope(previous, spokePosition, 0.0, poseStack, buffer, camera, light);
                    }
                    previous = spokePosition;
                }
                return;
            }
        }

        rope(startPosition, endPosition, sag, poseStack, buffer, camera, light);
    }

    /**
     * Appends one rope to a triangle-strip buffer as two perpendicular ribbons, dipping it by sag
     * along a half sine. It uses 24 segments when there is sag and 1 when there is none. Positions
     * are converted to camera-relative coordinates here.
     */
    static void rope(Vec3 from, Vec3 to, double sag, PoseStack poseStack, VertexConsumer buffer, Vec3 camera, int light) {
        Vec3 span = to.m_82546_(from);
        Matrix4f pose = poseStack.m_85850_().m_252922_();

        // Two cross-section axes perpendicular to the rope; each side of the
        // loop below draws one ribbon along one of them.
        double horizontalLength = Math.hypot(span.f_82479_, span.f_82481_);
        // Horizontal axis perpendicular to the span in XZ; a vertical span has no such direction,
        // so it falls back to the X axis.
        double axisX = horizontalLength > 1.0e-8 ? -span.f_82481_ / horizontalLength : 1.0;
        double axisZ = horizontalLength > 1.0e-8 ? span.f_82479_ / horizontalLength : 0.0;
        double inverseLength = span.m_82553_() > 1.0e-8 ? 1.0 / span.m_82553_() : 0.0;
        double tangentX = inverseLength * span.f_82480_ * axisZ;
        double tangentY = inverseLength * (span.f_82481_ * axisX - span.f_82479_ * axisZ);
        // The tangent is span × axis scaled by 1/length, perpendicular to both. A zero-length span
        // gives (0,0,1), so the second ribbon still has a width.
        double tangentZ = span.m_82553_() > 1.0e-8 ? inverseLength * -span.f_82480_ * axisX : 1.0;
        int segments = sag == 0.0 ? 1 : 24;

        for (int side = 0; side < 2; side++) {
            for (int segment = 0; segment <= segments; segment++) {
                double axisUnitX = side == 0 ? axisX : tangentX;
                double axisUnitY = side == 0 ? 0.0 : tangentY;
                double axisUnitZ = side == 0 ? axisZ : tangentZ;
                // The second ribbon runs from the end back to the start, so the strip continues
                // from where the first ribbon stopped.
                float progress = (float) (side == 0 ? segment : segments - segment) / segments;
                // Straight-line height minus a sine dip, zero at both ends. Example: progress 0.5
                // with sag 0.2 sits 0.2 below the straight line.
                double sagOffset = span.f_82480_ * progress - Math.sin(progress * Math.PI) * sag;
                float x = (float) (from.f_82479_ + span.f_82479_ * progress - camera.f_82479_);
                float y = (float) (from.f_82480_ + sagOffset - camera.f_82480_);
                float z = (float) (from.f_82481_ + span.f_82481_ * progress - camera.f_82481_);

                // Alternating brightness stripes the rope; the color keeps red, green and blue in
                // the ratio 1 : 0.8 : 0.5.
                float brightness = segment % 2 == 0 ? 0.50F : 0.35F;
                float halfWidth = ROPE_WIDTH * 0.5F;
                // Repeating the first vertex, and the last vertex at the end, forms degenerate
                // triangles that separate this ribbon from the previous and next strips in the
                // shared buffer.
                if (segment == 0) {
                    buffer.m_252986_(pose, x - (float) axisUnitX * halfWidth, y - (float) axisUnitY * halfWidth, z - (float) axisUnitZ * halfWidth)
                        .m_85950_(brightness, brightness * 0.8F, brightness * 0.5F, 1.0F).m_85969_(light).m_5752_();
                }
                buffer.m_252986_(pose, x - (float) axisUnitX * halfWidth, y - (float) axisUnitY * halfWidth, z - (float) axisUnitZ * halfWidth)
                    .m_85950_(brightness, brightness * 0.8F, brightness * 0.5F, 1.0F).m_85969_(light).m_5752_();
                buffer.m_252986_(pose, x + (float) axisUnitX * halfWidth, y + (float) axisUnitY * halfWidth, z + (float) axisUnitZ * halfWidth)
                    .m_85950_(brightness, brightness * 0.8F, brightness * 0.5F, 1.0F).m_85969_(light).m_5752_();
                if (segment == segments) {
                    buffer.m_252986_(pose, x + (float) axisUnitX * halfWidth, y + (float) axisUnitY * halfWidth, z + (float) axisUnitZ * halfWidth)
                        .m_85950_(brightness, brightness * 0.8F, brightness * 0.5F, 1.0F).m_85969_(light).m_5752_();
                }
            }
        }
    }

    // Opaque, unculled triangle strip with position, color and lightmap.
    private static final class TetherType extends RenderType {
        private TetherType() {
            super("corpsebound_tether", DefaultVertexFormat.f_85816_, VertexFormat.Mode.TRIANGLE_STRIP, 1536,
                    false, false, () -> {}, () -> {});
        }

        static final RenderType TYPE = m_173215_("corpsebound_tether",
            DefaultVertexFormat.f_85816_, VertexFormat.Mode.TRIANGLE_STRIP, 1536, false, false,
            RenderType.CompositeState.m_110628_()
                .m_173292_(TetherType.f_173075_)
                .m_110661_(TetherType.f_110110_)
                .m_110671_(TetherType.f_110152_)
                .m_110691_(false));
    }
}
