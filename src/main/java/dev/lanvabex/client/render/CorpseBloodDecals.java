/*
 * Records short-lived blood marks on the floor under bloody corpses and draws them as flat
 * textured squares. observe is called per corpse: it checks config, the corpse's visual state and
 * distance, then casts a short ray down and queues a Mark; render ages, fades and prunes those
 * marks and draws every nearby one. Both share the MARKS queue, the per-corpse TRACKS map and a
 * remembered level reference, and either of them wipes all state when the level object changes.
 * The presence of another floor-blood mod makes both stop and discard everything.
 */
package dev.lanvabex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.lanvabex.CorpseVisualState;
import dev.lanvabex.client.physics.PointMass;
import dev.lanvabex.client.physics.SimulatedCorpse;
import dev.lanvabex.config.ClientConfig;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

import org.joml.Matrix4f;

/** Client-side blood marks left on the floor beneath bloody corpses. */
public final class CorpseBloodDecals {
    private static final RenderType MATERIAL = RenderType.m_110473_(
            ResourceLocation.fromNamespaceAndPath("corpsebound",
                    "textures/entity/blood_decal.png"));
    /**
     * Cap on queued marks; observe drops the oldest from the front of MARKS once this is exceeded.
     */
    private static final int LIMIT = 256;

    private CorpseBloodDecals() {}

    /** If another mod owns floor blood, stop and discard these marks. */
    private static boolean externalGroundBlood() {
        // Clearing here as well as returning true means marks laid before that mod loaded are
        // never drawn.
        if (!ModList.get().isLoaded("iron_and_blood")) return false;
        clear();
        return true;
    }

    private static final ArrayDeque<Mark> MARKS = new ArrayDeque<>();
    /**
     * Access-ordered, so the first key in iteration is the corpse least recently observed; observe
     * trims this map to 512 entries from that end.
     */
    private static final Map<UUID, Track> TRACKS = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * last is the corpse position at the previous accepted observation, next is the earliest tick
     * for another floor ray, and pool becomes true once the first mark has been laid.
     */
    private static class Track {Vec3 last; long next; boolean pool;}
    /**
     * position sits 0.002 above the hit surface so the quad does not z-fight the floor; support is
     * the block that was hit and born is the game tick at creation.
     */
    private record Mark(Vec3 position, BlockPos support, float size, long born) {}
    /**
     * queryTick and queries form a per-tick budget of floor rays shared by all corpses.
     */
    private static long queryTick = -1L;
    private static long auditTick = -1L;
    private static int queries;
    private static Object world;

    public static void observe(SimulatedCorpse corpse) {
        if (externalGroundBlood()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || !ClientConfig.BLOOD_DECALS.get() ||
            !ClientConfig.DEATH_VISUALS.get()) return;
        // Comparing by reference lets a change of level discard marks and tracks that belong to
        // the old one.
        if (world != minecraft.f_91073_) {clear(); world = minecraft.f_91073_;}
        CorpseVisualState visual = CorpseVisualEffects.state(corpse.corpseId());
        if (!visual.blood() || !visual.cause().bloody() || visual.decayStage() >= 3 || corpse.skeletonized() ||
            corpse.ashStage() > 0 || corpse.burialActive()) return;
        // Marks are placed under point 1 of the corpse, using its interpolated render position at
        // partial tick 1.
        PointMass pelvis = corpse.point(1);
        Vec3 position = corpse.bodyRenderPosition(pelvis.renderX(1), pelvis.renderY(1), pelvis.renderZ(1));
        // 1024 is a squared distance, so corpses more than 32 blocks from the player lay no marks.
        if (minecraft.f_91074_ == null || minecraft.f_91074_.m_20182_().m_82557_(position) > 1024) return;

        // computeIfAbsent also counts as an access, moving this corpse to the newest end before
        // the trim below.
        Track track = TRACKS.computeIfAbsent(corpse.corpseId(), ignored -> new Track());
        while (TRACKS.size() > 512) {
            Iterator<UUID> oldest = TRACKS.keySet().iterator();
            oldest.next();
            oldest.remove();
        }

        long tick = minecraft.f_91073_.m_46467_();
        boolean firstExit = !track.pool;
        // After the first pool, only corpses dragged by a player leave further marks.
        if (!firstExit && !CorpseTetherRenderer.isPlayerDragging(corpse.corpseId(), position)) {
            track.last = position;
            return;
        }
        // Waits at least 10 ticks between rays and needs a move of about 0.35 blocks (squared
        // distance 0.12) from the last accepted spot, so a resting corpse lays no further marks.
        if (tick < track.next || (track.last != null && track.last.m_82557_(position) < 0.12)) return;
        if (queryTick != tick) {queryTick = tick; queries = 0;}
        // Every corpse beyond the eighth ray in one tick is skipped until a later tick.
        if (queries >= 8) return;
        queries++;
        // The cooldown starts before the ray, so a miss also waits 10 ticks before the next try.
        track.next = tick + 10L;

        // Rays run from 0.15 above to 0.7 below the body and ignore fluids, so only solid floor
        // within reach is hit.
        BlockHitResult floor = minecraft.f_91073_.m_45547_(new ClipContext(
                position.m_82520_(0.0, 0.15, 0.0), position.m_82520_(0.0, -0.7, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, minecraft.f_91074_));
        // Only the top face of a block qualifies; walls and ceilings are rejected.
        if (floor.m_6662_() != HitResult.Type.BLOCK || floor.m_82434_() != Direction.UP) return;
        // The first mark is a large pool of 0.65 blocks; later drag marks are 0.22.
        MARKS.addLast(new Mark(floor.m_82450_().m_82520_(0.0, 0.002, 0.0),
                floor.m_82425_(), firstExit ? 0.65F : 0.22F, tick));
        while (MARKS.size() > LIMIT) MARKS.removeFirst();
        track.pool = true;
        track.last = position;
    }

    public static void render(PoseStack poseStack) {
        if (externalGroundBlood()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (world != minecraft.f_91073_) {clear(); world = minecraft.f_91073_;}
        // The level check comes first, so leaving a world clears everything before this null check
        // runs.
        if (minecraft.f_91073_ == null || !ClientConfig.BLOOD_DECALS.get() ||
            !ClientConfig.DEATH_VISUALS.get()) {MARKS.clear(); return;}

        long tick = minecraft.f_91073_.m_46467_();
        // render runs many times per tick, so auditTick keeps the once-every-20-ticks audit from
        // repeating within the same tick.
        if (tick % 20L == 0L && auditTick != tick) {
            auditTick = tick;
            // Once a second, drop expired marks and marks whose supporting block lost its collision shape.
            MARKS.removeIf(mark -> tick - mark.born > 12_000L ||
                    (minecraft.f_91073_.m_46805_(mark.support) && minecraft.f_91073_.m_8055_(mark.support)
                    .m_60812_(minecraft.f_91073_, mark.support).m_83281_()));
        }
        if (MARKS.isEmpty()) return;

        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        VertexConsumer out = buffers.m_6299_(MATERIAL);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        for (Mark mark : MARKS) {
            // Skip marks beyond 48 blocks or in unloaded chunks.
            if (camera.m_82557_(mark.position) > 2304.0) continue;
            if (!minecraft.f_91073_.m_46805_(mark.support)) continue;
            // age climbs linearly from 0 to 1 over the first 6000 ticks and drives the colour
            // shift in vertex.
            float age = Math.min(1.0F, Math.max(0L, tick - mark.born) / 6_000.0F);
            long visibleLifetime = 12_000L;
            // alpha stays at 0.75 until the last 1200 of the 12000 ticks, then falls linearly; 600
            // ticks left gives 0.75 × 0.5 = 0.375.
            float alpha = 0.75F * Math.min(1.0F, Math.max(0L, visibleLifetime - (tick - mark.born)) / 1_200.0F);
            // Rain fades marks that are exposed to it.
            if (minecraft.f_91073_.m_46758_(mark.support.m_7494_())) alpha *= 0.5F;
            // Offsets are relative to the camera because the pose matrix is in camera space.
            float x = (float) (mark.position.f_82479_ - camera.f_82479_);
            float y = (float) (mark.position.f_82480_ - camera.f_82480_);
            float z = (float) (mark.position.f_82481_ - camera.f_82481_);
            float radius = mark.size * 0.5F;
            // Light is sampled from the air block above the support, not from the solid block
            // itself.
            int light = LevelRenderer.m_109541_(minecraft.f_91073_, mark.support.m_7494_());
            // The four corners lie flat at one height, each mapped to one corner of the texture.
            vertex(out, pose, x - radius, y, z - radius, 0F, 0F, age, alpha, light);
            vertex(out, pose, x - radius, y, z + radius, 0F, 1F, age, alpha, light);
            vertex(out, pose, x + radius, y, z + radius, 1F, 1F, age, alpha, light);
            vertex(out, pose, x + radius, y, z - radius, 1F, 0F, age, alpha, light);
        }
        // Ends the batch for this material so the marks are drawn now.
        buffers.m_109912_(MATERIAL);
    }

    private static void vertex(VertexConsumer out, Matrix4f pose, float x, float y, float z,
                               float u, float v, float age, float alpha, int light) {
        // Colour darkens from red 0.37 to 0.20 while green rises from 0.025 to 0.05 as age goes
        // from 0 to 1.
        float red = 0.37F - age * 0.17F;
        float green = 0.025F + age * 0.025F;
        float blue = 0.020F;
        out.m_252986_(pose, x, y, z).m_85950_(red, green, blue, alpha)
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light).m_5601_(0F, 1F, 0F).m_5752_();
    }

    /**
     * Only the track is removed; marks that corpse already laid stay until they expire.
     */
    public static void discard(UUID corpse) {TRACKS.remove(corpse);}

    public static void clear() {
        // Resetting world to null makes the next call adopt the current level again.
        TRACKS.clear(); MARKS.clear(); queryTick = -1L; auditTick = -1L; queries = 0; world = null;
    }
}
