/*
 * Checks how corpses are drawn by reading what the client's level renderer recorded: vertices per
 * entity id, and vertices drawn after the entities. Recorded vertices are relative to the camera,
 * so the tests add the camera position back before comparing them with corpse bounds and bone
 * points. Each test sets ClientConfig values, and a finally block resets the ones it changed.
 */
package dev.lanvabex.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder.Vertex;

import dev.lanvabex.TestGame;
import dev.lanvabex.client.physics.SimulatedCorpse;
import dev.lanvabex.config.ClientConfig;
import dev.lanvabex.config.RagdollRenderStyle;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CorpseRenderTest {
    /**
     * The dying zombie's render is captured at RenderLivingEvent.Post; the corpse then draws that mesh on its bones
     * and hides the vanilla death render. A creature with no renderer falls back to rigid boxes.
     */
    @Test
    void capturedDeathRenderIsDrawnOnTheCorpseBones() {
        try (TestGame game = new TestGame()) {
            ClientConfig.RENDER_STYLE.set(RagdollRenderStyle.CAPTURED_MODELS);
            Zombie zombie = game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5);
            // One tick records the living zombie's render; its vertex count is the reference for
            // the corpse mesh below.
            game.tick(1);
            List<Vertex> vanilla = game.minecraft.levelRenderer().drawn(zombie.m_19879_());
            assertFalse(vanilla.isEmpty(), "the client's copy of the zombie is drawn");
            UUID corpseId = game.kill(zombie);
            // A single tick is expected to capture the death render and build the client corpse.
            game.tick(1);
            SimulatedCorpse corpse = game.clientCorpse(corpseId);
            assertNotNull(corpse, "the render capture made the corpse ready");
            assertNotNull(corpse.appearance().capturedVisual());
            game.tick(1);
            // By the next tick the corpse is ready, so nothing is drawn any longer under the
            // zombie's own id.
            assertTrue(game.minecraft.levelRenderer().drawn(zombie.m_19879_()).isEmpty(),
                    "vanilla death render hidden once the corpse is ready");

            game.tick(20);
            assertSame(corpse, game.clientCorpse(corpseId));
            Vec3 camera = game.minecraft.f_91063_.m_109153_().m_90583_();
            // Adding the camera position turns camera-relative vertices into world positions.
            List<Vec3> drawn = game.minecraft.levelRenderer().drawnAfterEntities().stream()
                    .map(v -> new Vec3(v.x() + camera.f_82479_, v.y() + camera.f_82480_, v.z() + camera.f_82481_)).toList();
            // Equal counts mean the captured mesh is drawn once, with no vertex dropped and none
            // drawn twice.
            assertEquals(vanilla.size(), drawn.size(), "every captured vertex is drawn once");
            // The bounds are grown by 0.25 on every side as slack for the mesh around the bones.
            AABB body = corpse.bodyRenderBounds(0.0F).m_82400_(0.25);
            drawn.forEach(vertex -> assertTrue(body.m_82390_(vertex), vertex + " outside " + body));
            // Each of the 16 bone points needs at least one drawn vertex within 0.45 of it.
            for (int bone = 0; bone < 16; bone++) {
                Vec3 point = new Vec3(corpse.point(bone).x, corpse.point(bone).y, corpse.point(bone).z);
                assertTrue(drawn.stream().anyMatch(vertex -> vertex.m_82554_(point) < 0.45), "mesh covers bone point " + bone);
            }

            UUID cowCorpse = game.kill(game.spawn(EntityType.f_20557_, -3.5, 64, 0.5));
            game.tick(21);
            assertNull(game.clientCorpse(cowCorpse).appearance().capturedEntityVisual(), "no renderer, nothing captured");
            // More vertices than the zombie's mesh alone means the second corpse added its rigid
            // boxes to the pass.
            assertTrue(game.minecraft.levelRenderer().drawnAfterEntities().size() > vanilla.size(), "the rigid fallback is drawn");
        } finally {
            ClientConfig.RENDER_STYLE.set(RagdollRenderStyle.RIGID_BOXES);
        }
    }

    /** Arrows shot into a creature before it died are drawn in its corpse through the game's arrow renderer. */
    @Test
    void arrowsInACorpseAreDrawnWithIt() {
        try (TestGame game = new TestGame()) {
            Zombie zombie = game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5);
            // Two arrows with damage 1.0 aim at the zombie's middle, one block above its feet, and
            // shoot already ticks 3 times.
            game.shoot(new Vec3(3.5, 65, 0.5), 1.0, 2);
            UUID corpseId = game.kill(zombie);
            game.tick(40);
            SimulatedCorpse corpse = game.clientCorpse(corpseId);
            assertFalse(corpse.emergencyVisualFallback(), "drawn by its own renderer");
            List<Vertex> arrows = game.minecraft.m_91269_().m_110104_().drawn()
                    .getOrDefault(RenderType.m_110458_(new ResourceLocation("minecraft", "textures/entity/projectiles/arrow.png")), List.of());
            // 16 vertices in total means 8 for each arrow drawn in the corpse.
            assertEquals(16, arrows.size(), "both arrows' shafts");
            Vec3 camera = game.minecraft.f_91063_.m_109153_().m_90583_();
            // A whole block of slack allows for arrows that stick out of the body.
            AABB body = corpse.bodyRenderBounds(0.0F).m_82400_(1.0);
            arrows.forEach(v -> assertTrue(body.m_82390_(new Vec3(v.x() + camera.f_82479_, v.y() + camera.f_82480_, v.z() + camera.f_82481_))));
        }
    }

    /** Rules: ragdolls.enabled and the far distance gate what the level pass draws. */
    @Test
    void levelPassRespectsSwitchAndRange() {
        try (TestGame game = new TestGame()) {
            assertNotNull(game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5)));
            game.tick(20);
            assertFalse(afterEntities(game).isEmpty());
            ClientConfig.ENABLED.set(false);
            assertTrue(afterEntities(game).isEmpty(), "switched off");
            ClientConfig.ENABLED.set(true);
            // The corpse at 3.5, 0.5 is about 20.2 blocks from z 20.5 (dx 3, dz 20), beyond 16.
            // From z 12.5 it is about 12.4 blocks away, within range.
            ClientConfig.FAR_SIMULATION_DISTANCE.set(16);
            game.minecraft.f_91074_.moveTo(0.5, 64, 20.5, 0, 0);
            assertTrue(afterEntities(game).isEmpty(), "beyond the far distance");
            game.minecraft.f_91074_.moveTo(0.5, 64, 12.5, 0, 0);
            assertFalse(afterEntities(game).isEmpty());
        } finally {
            ClientConfig.ENABLED.set(true);
            // Both settings are reset so later tests see ragdolls enabled at a far distance of 64.
            ClientConfig.FAR_SIMULATION_DISTANCE.set(64);
        }
    }

    /** What the next frame draws after the entities. */
    private static List<Vertex> afterEntities(TestGame game) {
        // A tick runs first so the recorded frame reflects any setting or position changed just
        // before.
        game.tick(1);
        return game.minecraft.levelRenderer().drawnAfterEntities();
    }
}
