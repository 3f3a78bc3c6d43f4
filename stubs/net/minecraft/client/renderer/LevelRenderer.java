// Stand-in for the game's (or its loader's) net.minecraft.client.renderer.LevelRenderer, for corpsebound's build and runs.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder.Vertex;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Draws the client's level, one frame per client tick: no terrain, only the entities and the stage after them.
 * Positions are drawn relative to the camera, unrotated; what the last frame drew stays readable.
 */
public class LevelRenderer {
    private final Map<Integer, List<Vertex>> entityDraws = new HashMap<>();
    private List<Vertex> afterEntities = List.of();

    /** No light engine here: every position is full bright. */
    public static int m_109541_(BlockGetter level, BlockPos pos) {
        return LightTexture.m_109885_(15, 15);
    }

    /**
     * One frame: the camera at the player's eyes, each visible entity through its renderer (the player itself only
     * when the camera is not first person), then RenderLevelStageEvent AFTER_ENTITIES. The buffers then hold the
     * frame's draws.
     */
    public void renderLevel(Minecraft minecraft, float partialTick) {
        Entity viewer = minecraft.f_91074_;
        Camera camera = minecraft.f_91063_.m_109153_();
        camera.setup(viewer.m_20299_(partialTick), viewer.getXRot(), viewer.m_146908_());
        Vec3 eye = camera.m_90583_();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        buffers.m_109911_();
        buffers.drawn().clear();
        entityDraws.clear();
        Frustum frustum = new Frustum();
        for (Entity entity : List.copyOf(minecraft.f_91073_.getAllEntities())) {
            EntityRenderer<? super Entity> renderer = minecraft.m_91290_().m_114382_(entity);
            AABB box = entity.m_20191_();
            double reach = 64.0 * (box.m_82362_() + box.m_82376_() + box.m_82385_()) / 3.0;
            if (renderer == null || entity.m_213877_() || !frustum.m_113029_(box) || entity.m_20238_(eye) > reach * reach
                    || entity == viewer && minecraft.f_91066_.m_92176_().m_90612_()) continue;
            PoseStack pose = new PoseStack();
            pose.m_252880_((float) (Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_()) - eye.f_82479_),
                    (float) (Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_()) - eye.f_82480_),
                    (float) (Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_()) - eye.f_82481_));
            float yaw = (float) Mth.m_14139_(partialTick, entity.f_19859_, entity.m_146908_());
            entityDraws.put(entity.m_19879_(), draw(buffers, () -> renderer.m_7392_(entity, yaw, partialTick, pose,
                    buffers, m_109541_(minecraft.f_91073_, entity.m_20183_()))));
        }
        afterEntities = draw(buffers, () -> MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(
                RenderLevelStageEvent.Stage.AFTER_ENTITIES, new PoseStack(), partialTick, frustum)));
    }

    /** Runs a draw, ends the batches and returns the vertices it added to the buffers' draws. */
    private static List<Vertex> draw(MultiBufferSource.BufferSource buffers, Runnable draw) {
        Map<RenderType, Integer> before = new HashMap<>();
        buffers.drawn().forEach((type, vertices) -> before.put(type, vertices.size()));
        draw.run();
        buffers.m_109911_();
        List<Vertex> added = new ArrayList<>();
        buffers.drawn().forEach((type, vertices) -> added.addAll(vertices.subList(before.getOrDefault(type, 0), vertices.size())));
        return added;
    }

    /** What the last frame drew for the entity of this id (nothing if it was not drawn). */
    public List<Vertex> drawn(int entityId) {
        return entityDraws.getOrDefault(entityId, List.of());
    }

    /** What the last frame drew at RenderLevelStageEvent AFTER_ENTITIES. */
    public List<Vertex> drawnAfterEntities() {
        return afterEntities;
    }
}
