package dev.lanvabex.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder.Vertex;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.lanvabex.TestGame;
import dev.lanvabex.client.physics.SimulatedCorpse;
import dev.lanvabex.config.ClientConfig;
import dev.lanvabex.config.RagdollRenderStyle;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ZombieModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

class CorpseRenderTest {
    private static final Vec3 CAMERA = new Vec3(0.5, 65.6, 0.5);

    /** J27: the dying zombie's render is captured at RenderLivingEvent.Post; the corpse then draws that mesh on its bones and hides the vanilla death render. */
    @Test
    void capturedDeathRenderIsDrawnOnTheCorpseBones() {
        try (TestGame game = new TestGame(); Frame frame = new Frame(game.minecraft)) {
            ClientConfig.RENDER_STYLE.set(RagdollRenderStyle.CAPTURED_MODELS);
            Zombie zombie = game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5);
            Zombie seen = EntityType.ZOMBIE.m_20615_(game.minecraft.f_91073_);
            seen.m_20234_(zombie.m_19879_());
            seen.m_20084_(zombie.m_20148_());
            seen.moveTo(3.5, 64, 0.5, 0, 0);
            game.minecraft.f_91073_.m_7967_(seen);
            game.tick(1);
            UUID corpseId = game.kill(zombie);
            seen.setHealth(0);

            List<Vertex> vanilla = frame.entity(seen);
            SimulatedCorpse corpse = game.clientCorpse(corpseId);
            assertNotNull(corpse, "the render capture made the corpse ready");
            assertNotNull(corpse.appearance().capturedVisual());
            assertTrue(frame.entity(seen).isEmpty(), "vanilla death render hidden once the corpse is ready");

            game.tick(20);
            assertSame(corpse, game.clientCorpse(corpseId));
            List<Vec3> drawn = frame.level(CAMERA).stream()
                    .map(v -> new Vec3(v.x() + CAMERA.f_82479_, v.y() + CAMERA.f_82480_, v.z() + CAMERA.f_82481_)).toList();
            assertEquals(vanilla.size(), drawn.size(), "every captured vertex is drawn once");
            AABB body = corpse.bodyRenderBounds(0.0F).m_82400_(0.25);
            drawn.forEach(vertex -> assertTrue(body.m_82390_(vertex), vertex + " outside " + body));
            for (int bone = 0; bone < 16; bone++) {
                Vec3 point = new Vec3(corpse.point(bone).x, corpse.point(bone).y, corpse.point(bone).z);
                assertTrue(drawn.stream().anyMatch(vertex -> vertex.m_82554_(point) < 0.45), "mesh covers bone point " + bone);
            }
        }
    }

    /** J27 rules: ragdolls.enabled and the far distance gate what the level pass draws. */
    @Test
    void levelPassRespectsSwitchAndRange() {
        try (TestGame game = new TestGame(); Frame frame = new Frame(game.minecraft)) {
            assertNotNull(game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5)));
            game.tick(20);
            assertFalse(frame.level(CAMERA).isEmpty());
            ClientConfig.ENABLED.set(false);
            assertTrue(frame.level(CAMERA).isEmpty(), "switched off");
            ClientConfig.ENABLED.set(true);
            ClientConfig.FAR_SIMULATION_DISTANCE.set(16);
            assertTrue(frame.level(new Vec3(0.5, 65.6, 20.5)).isEmpty(), "beyond the far distance");
            assertFalse(frame.level(new Vec3(0.5, 65.6, 12.5)).isEmpty());
        }
    }

    /** The host's part of a frame: a zombie renderer and the recorded draws; settings put back on close. */
    private static final class Frame implements AutoCloseable {
        private final Minecraft minecraft;
        private final LivingEntityRenderer<Zombie, ZombieModel<Zombie>> renderer;

        Frame(Minecraft minecraft) {
            this.minecraft = minecraft;
            renderer = new LivingEntityRenderer<>(new ZombieModel<>(minecraft.m_167973_().m_171103_(ModelLayers.f_171223_)), 0.5F) {
                @Override
                public ResourceLocation m_5478_(Zombie entity) {
                    return new ResourceLocation("minecraft", "textures/entity/zombie/zombie.png");
                }
            };
            minecraft.m_91290_().renderers.put(EntityType.ZOMBIE, renderer);
            drain();
        }

        List<Vertex> entity(Zombie entity) {
            renderer.m_7392_(entity, 0.0F, 0.0F, new PoseStack(), buffers(), 0xF000F0);
            return drain();
        }

        List<Vertex> level(Vec3 camera) {
            minecraft.f_91063_.m_109153_().setup(camera, 0.0F, 0.0F);
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, new PoseStack(), 0.0F, new Frustum()));
            return drain();
        }

        private MultiBufferSource.BufferSource buffers() {
            return minecraft.m_91269_().m_110104_();
        }

        private List<Vertex> drain() {
            buffers().m_109911_();
            List<Vertex> drawn = buffers().drawn().values().stream().flatMap(List::stream).toList();
            buffers().drawn().clear();
            return drawn;
        }

        @Override
        public void close() {
            minecraft.m_91290_().renderers.remove(EntityType.ZOMBIE);
            minecraft.f_91063_.m_109153_().setup(Vec3.f_82478_, 0.0F, 0.0F);
            ClientConfig.RENDER_STYLE.set(RagdollRenderStyle.RIGID_BOXES);
            ClientConfig.ENABLED.set(true);
            ClientConfig.FAR_SIMULATION_DISTANCE.set(64);
        }
    }
}
