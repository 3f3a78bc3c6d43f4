/*
 * Holds the arrow lists that the server reports as stuck in each corpse and draws them at the
 * corpse's simulated points. Each packet replaces the whole list for its corpse, and discard or
 * clear drop lists again. Rendering poses two reused arrow entities, one plain and one spectral,
 * at each arrow's placement and hands them to the normal entity renderer. tryPull casts the
 * player's view ray against the same placements and asks the server to remove the nearest arrow
 * that is hit.
 */
package dev.lanvabex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.lanvabex.CorpseArrow;
import dev.lanvabex.client.ClientCorpseManager;
import dev.lanvabex.client.physics.PointMass;
import dev.lanvabex.client.physics.SimulatedCorpse;
import dev.lanvabex.network.CorpseArrowsPacket;
import dev.lanvabex.network.ModNetwork;
import dev.lanvabex.network.PullCorpseArrowPacket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.SpectralArrow;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CorpseArrowRenderer {
    /**
     * Keyed by corpse id; each list comes whole from a packet and is never merged.
     */
    private static final Map<UUID, List<CorpseArrow>> ARROWS = new HashMap<>();
    /**
     * These two entities are rebuilt for a new world and are reused for every arrow drawn, so only
     * their pose changes per arrow.
     */
    private static Arrow normal;
    private static SpectralArrow spectral;

    private CorpseArrowRenderer() {
    }

    public static void update(CorpseArrowsPacket packet) {
        ARROWS.put(packet.corpseId(), packet.arrows());
    }

    public static void discard(UUID id) {
        ARROWS.remove(id);
    }

    public static void clear() {
        ARROWS.clear();
        normal = null;
        spectral = null;
    }

    /**
     * Builds a lookup from point index to interpolated render position, using head placement for
     * part 1 and body placement for any other part.
     */
    private static IntFunction<Vec3> points(SimulatedCorpse corpse, float partialTick, int part) {
        return index -> {
            PointMass point = corpse.point(index);
            double x = point.renderX(partialTick);
            double y = point.renderY(partialTick);
            double z = point.renderZ(partialTick);
            return part == 1 ? corpse.headRenderPosition(x, y, z) : corpse.bodyRenderPosition(x, y, z);
        };
    }

    public static void render(SimulatedCorpse corpse, PoseStack pose, MultiBufferSource buffers,
                               Vec3 cameraPosition, float partialTick, Minecraft minecraft) {
        List<CorpseArrow> arrows = ARROWS.get(corpse.corpseId());
        if (arrows == null || minecraft.f_91073_ == null) {
            return;
        }

        // The dummies are rebuilt when their world is not the current one, so stale ones are never
        // drawn in a new world.
        if (normal == null || normal.m_9236_() != minecraft.f_91073_) {
            normal = new Arrow(minecraft.f_91073_, 0.0D, 0.0D, 0.0D);
            spectral = new SpectralArrow(minecraft.f_91073_, 0.0D, 0.0D, 0.0D);
        }

        for (CorpseArrow arrow : arrows) {
            // Arrows on a hidden head or body are skipped so they do not float where nothing is
            // drawn.
            if (arrow.part() == 1 ? !corpse.headRenderVisible() : !corpse.bodyRenderVisible()) {
                continue;
            }

            IntFunction<Vec3> pts = points(corpse, partialTick, arrow.part());
            CorpseArrow.Placement placement = arrow.placement(pts, corpse.headDetached());
            Vec3 direction = placement.heading();
            Vec3 worldPosition = placement.renderOrigin();
            AbstractArrow arrowEntity = arrow.spectral() ? spectral : normal;

            // Yaw is atan2 of x over z and pitch is atan2 of y over the horizontal length;
            // direction (1, 0, 0) gives yaw 90 and pitch 0.
            float yaw = (float) Math.toDegrees(Math.atan2(direction.f_82479_, direction.f_82481_));
            float pitch = (float) Math.toDegrees(Math.atan2(direction.f_82480_,
                    Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_)));
            arrowEntity.m_146922_(yaw);
            // Previous and current rotation are set to the same value so any interpolation between
            // them yields exactly this angle.
            arrowEntity.f_19859_ = yaw;
            arrowEntity.m_146926_(pitch);
            arrowEntity.f_19860_ = pitch;
            arrowEntity.m_146884_(worldPosition);

            // The push is paired with the pop in finally, so a failing renderer cannot leave the
            // pose stack unbalanced.
            pose.m_85836_();
            try {
                pose.m_85837_(worldPosition.f_82479_ - cameraPosition.f_82479_,
                        worldPosition.f_82480_ - cameraPosition.f_82480_,
                        worldPosition.f_82481_ - cameraPosition.f_82481_);
                // Light is sampled at the block holding the arrow's origin rather than at the
                // corpse.
                int light = LevelRenderer.m_109541_(minecraft.f_91073_, BlockPos.m_274446_(worldPosition));
                minecraft.m_91290_().m_114382_(arrowEntity)
                        .m_7392_(arrowEntity, yaw, 0.0F, pose, buffers, light);
            } finally {
                pose.m_85849_();
            }
        }
    }

    /**
     * Returns false unless the player is crouching with both hands empty, so other use input is
     * not taken over.
     */
    public static boolean tryPull(Minecraft minecraft) {
        if (!minecraft.f_91074_.m_6144_()
            || !minecraft.f_91074_.m_21205_().m_41619_()
            || !minecraft.f_91074_.m_21206_().m_41619_()) {
            return false;
        }

        float partialTick = minecraft.m_91296_();
        Vec3 eye = minecraft.f_91074_.m_20299_(partialTick);
        Vec3 end = eye.m_82549_(minecraft.f_91074_.m_20252_(partialTick)
                .m_82490_(minecraft.f_91072_.m_105286_()));
        // The ray is cut at the crosshair hit when that is nearer, so arrows behind a wall or
        // block cannot be pulled.
        if (minecraft.f_91077_ != null
                && minecraft.f_91077_.m_6662_() != HitResult.Type.MISS
                && eye.m_82557_(minecraft.f_91077_.m_82450_()) < eye.m_82557_(end)) {
            end = minecraft.f_91077_.m_82450_();
        }

        // Distances stay squared; that is enough to compare them and pick the closest.
        double bestDistance = Double.MAX_VALUE;
        UUID bestCorpse = null;
        UUID bestArrow = null;

        for (SimulatedCorpse corpse : ClientCorpseManager.corpses()) {
            // Corpses being buried are left out of the search.
            if (corpse.burialActive()) {
                continue;
            }
            for (CorpseArrow arrow : ARROWS.getOrDefault(corpse.corpseId(), List.of())) {
                // This uses headVisible rather than the render check used when drawing.
                if (arrow.part() == 1 && !corpse.headVisible()) {
                    continue;
                }
                Optional<Vec3> hit = arrow.aim(eye, end, points(corpse, partialTick, arrow.part()), corpse.headDetached());
                if (hit.isPresent() && eye.m_82557_(hit.get()) < bestDistance) {
                    bestDistance = eye.m_82557_(hit.get());
                    bestCorpse = corpse.corpseId();
                    bestArrow = arrow.id();
                }
            }
        }

        if (bestCorpse == null) {
            return false;
        }

        // Only the ids are sent, and the server decides whether the pull happens; true tells the
        // caller the input was used.
        ModNetwork.CHANNEL.sendToServer(new PullCorpseArrowPacket(bestCorpse, bestArrow));
        return true;
    }
}
