/*
 * Checks how corpses change after death: skeletonizing after a configured span of game time, the
 * death cause and decay stage reaching the client's appearance, and the blood pool drawn under a
 * bloody death. Game scenarios read the server record through ServerCorpseManager, the client copy
 * through TestGame, the appearance through CorpseVisualEffects and the drawn vertices through the
 * render buffers. The last two tests call CorpseAppearanceLifecycle.classify and
 * CorpseDecayProgress.stage directly, the second with fixed ages, so their numbers can be traced
 * without ticking.
 */
package dev.lanvabex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;

import dev.lanvabex.CorpseDeathCause;
import dev.lanvabex.CorpseKind;
import dev.lanvabex.CorpseVisualState;
import dev.lanvabex.TestGame;
import dev.lanvabex.client.render.CorpseVisualEffects;
import dev.lanvabex.config.ClientConfig;
import dev.lanvabex.config.ServerConfig;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CorpseDecayTest {
    /** An exposed corpse turns to a skeleton after corpseDecay.surfaceSkeletonTicks of game time, a restart between, on the server and the client. */
    @Test
    void exposedCorpseSkeletonizesAfterSurfaceDelay() {
        try (TestGame game = new TestGame()) {
            // With the delay at 100, the 50 ticks before the restart and the 40 after make 90,
            // short of it; 20 more make 110, past it, so the corpse's age carries across the
            // restart.
            ServerConfig.SURFACE_SKELETON_TICKS.set(100);
            UUID corpseId = game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5));
            game.tick(50);
            game.restart();
            // The delay is set again after the restart so the restarted game also uses 100.
            ServerConfig.SURFACE_SKELETON_TICKS.set(100);
            ServerCorpseRecord record = ServerCorpseManager.findBiologicalCorpse(game.server, corpseId);
            game.tick(40);
            assertFalse(record.skeletonized());
            assertFalse(game.clientCorpse(corpseId).skeletonized());
            game.tick(20);
            assertTrue(record.skeletonized());
            assertTrue(game.clientCorpse(corpseId).skeletonized());
            // A skeletonized corpse is at stage 4, one past the 3 that a body reaches with
            // skeletonizing off.
            assertEquals(4, CorpseVisualEffects.state(corpseId).decayStage());
            assertEquals(1.45, CorpseWaterTest.density(record), "bone is denser than flesh");
        }
    }

    /** A preserved body and a skeleton's corpse never skeletonize, and a delay of 0 turns skeletonizing off. */
    @Test
    void preservedOrDisabledCorpsesKeepTheirFlesh() {
        try (TestGame game = new TestGame()) {
            ServerConfig.SURFACE_SKELETON_TICKS.set(60);
            UUID preserved = game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5));
            UUID exposed = game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, 6.5));
            UUID skeleton = game.kill(game.spawn(EntityType.SKELETON, -2.5, 64, 6.5));
            game.tick(20);
            // Preserved at tick 20 of 80, before its 60-tick delay ran out, this corpse keeps its
            // flesh while the exposed one beside it does not.
            ServerCorpseManager.findBiologicalCorpse(game.server, preserved).setPreserved();
            game.tick(60);
            assertFalse(ServerCorpseManager.findBiologicalCorpse(game.server, preserved).skeletonized());
            assertTrue(ServerCorpseManager.findBiologicalCorpse(game.server, exposed).skeletonized());
            // A skeleton's corpse is already of kind SKELETON, so its flag stays false on both
            // sides while it still draws with the skeleton texture.
            assertEquals(CorpseKind.SKELETON, game.clientCorpse(skeleton).kind());
            assertFalse(ServerCorpseManager.findBiologicalCorpse(game.server, skeleton).skeletonized());
            assertFalse(game.clientCorpse(skeleton).skeletonized());
            assertFalse(game.minecraft.m_91269_().m_110104_().drawn().get(RenderType.m_110458_(
                    new ResourceLocation("minecraft", "textures/entity/skeleton/skeleton.png"))).isEmpty(), "drawn as a skeleton");

            // A delay of 0 means never: 100 ticks later the new corpse is still flesh.
            ServerConfig.SURFACE_SKELETON_TICKS.set(0);
            UUID kept = game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, -6.5));
            game.tick(100);
            assertFalse(ServerCorpseManager.findBiologicalCorpse(game.server, kept).skeletonized());
        }
    }

    /** The death cause, flesh and blood flags and the rising decay stage reach the client's appearance. */
    @Test
    void deathCauseAndDecayStagesReachClient() {
        try (TestGame game = new TestGame()) {
            // Skeletonizing is off, so the stages stop at 3 instead of going on to 4.
            ServerConfig.ROTTEN_FLY_DELAY_SECONDS.set(2);
            ServerConfig.SURFACE_SKELETON_TICKS.set(0);
            Zombie zombie = game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5);
            // The arrow source has no direct entity and has the player as its cause, which
            // classifies as PROJECTILE.
            UUID corpseId = game.kill(zombie, new DamageSource(DamageTypes.ARROW, null, game.player));
            game.tick(1);
            CorpseVisualState state = CorpseVisualEffects.state(corpseId);
            assertEquals(CorpseDeathCause.PROJECTILE, state.cause());
            assertTrue(state.flesh() && state.ownBlood());
            int seen = 0;
            // Twelve steps of 20 ticks sample 240 ticks; each stage read must be at least the one
            // before, and the last must be 3.
            for (int step = 0; step < 12; step++) {
                game.tick(20);
                int stage = CorpseVisualEffects.state(corpseId).decayStage();
                assertTrue(stage >= seen, "stages only rise");
                seen = stage;
            }
            assertEquals(3, seen);
            assertEquals(CorpseDeathCause.PROJECTILE, CorpseVisualEffects.state(corpseId).cause());
        }
    }

    /** A bloody death leaves a 0.65-wide pool on the floor under the body when the level is drawn; other deaths and bloodDecals off leave none. */
    @Test
    void bloodyDeathLeavesPoolUnderTheBody() {
        try (TestGame game = new TestGame()) {
            UUID shot = game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5), new DamageSource(DamageTypes.ARROW, null, game.player));
            // A second corpse, killed with the default damage and lying 6 blocks along z, must add
            // no vertices.
            game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, 6.5));
            game.tick(20);
            List<BufferBuilder.Vertex> pool = decals(game);
            Vec3 camera = game.minecraft.f_91063_.m_109153_().m_90583_();
            // Four vertices make the single quad of one pool, so only the shot corpse drew one.
            assertEquals(4, pool.size());
            Vec3 body = game.clientCorpse(shot).interactionBounds(1.0F).m_82399_();
            for (BufferBuilder.Vertex vertex : pool) {
                // Vertex positions are relative to the camera, so the camera position is added
                // back: the quad sits at y 64.002, just above the floor top at 64, and within 1.5
                // blocks of the body centre on x and z.
                assertEquals(64.002, vertex.y() + camera.f_82480_, 1e-3);
                assertTrue(Math.abs(vertex.x() + camera.f_82479_ - body.f_82479_) < 1.5 && Math.abs(vertex.z() + camera.f_82481_ - body.f_82481_) < 1.5);
            }
            // The pool's width along x, the largest vertex x minus the smallest, is 0.65.
            assertEquals(0.65, pool.stream().mapToDouble(BufferBuilder.Vertex::x).max().getAsDouble()
                    - pool.stream().mapToDouble(BufferBuilder.Vertex::x).min().getAsDouble(), 1e-4);
            // With the client option off, the next frame draws no decals; finally sets the option
            // back to true even when an assertion fails.
            ClientConfig.BLOOD_DECALS.set(false);
            assertTrue(decals(game).isEmpty());
        } finally {
            ClientConfig.BLOOD_DECALS.set(true);
        }
    }

    /** The decals the next frame draws. */
    private static List<BufferBuilder.Vertex> decals(TestGame game) {
        // One tick draws a frame; when the decal render type is absent from the drawn map, the
        // result is an empty list rather than null.
        game.tick(1);
        return game.minecraft.m_91269_().m_110104_().drawn().getOrDefault(RenderType.m_110473_(
                new ResourceLocation("corpsebound", "textures/entity/blood_decal.png")), List.of());
    }

    /** The first matching damage check names the cause; fire needs a body that can burn. */
    @Test
    void deathCauseClassification() {
        // With the flag true, even a fire source gives DECAPITATED, so that check wins before
        // fire; a null source gives UNKNOWN.
        assertEquals(CorpseDeathCause.DECAPITATED, CorpseAppearanceLifecycle.classify(new DamageSource(DamageTypes.IN_FIRE), true));
        assertEquals(CorpseDeathCause.UNKNOWN, CorpseAppearanceLifecycle.classify(null, false));
        assertEquals(CorpseDeathCause.LIGHTNING, CorpseAppearanceLifecycle.classify(new DamageSource(DamageTypes.f_268450_), false));
        assertEquals(CorpseDeathCause.FALL, CorpseAppearanceLifecycle.classify(new DamageSource(DamageTypes.f_268576_), false));
        assertEquals(CorpseDeathCause.CRUSH, CorpseAppearanceLifecycle.classify(new DamageSource(DamageTypes.f_268669_), false));
        assertEquals(CorpseDeathCause.EXPLOSION, CorpseAppearanceLifecycle.classify(new DamageSource(DamageTypes.EXPLOSION), false));
        // A damage key outside the minecraft namespace, with the path spider_poison, still
        // classifies as POISON.
        assertEquals(CorpseDeathCause.POISON, CorpseAppearanceLifecycle.classify(new DamageSource(
                ResourceKey.m_135785_(Registries.DAMAGE_TYPE, new ResourceLocation("other", "spider_poison"))), false));
        assertEquals(CorpseDeathCause.MAGIC, CorpseAppearanceLifecycle.classify(new DamageSource(DamageTypes.f_268482_), false));
        try (TestGame game = new TestGame()) {
            Zombie attacker = game.spawn(EntityType.ZOMBIE, -3.5, 64, 0.5);
            // A mob attack with a living attacker gives MELEE, while GENERIC matches no check and
            // falls through to UNKNOWN.
            assertEquals(CorpseDeathCause.MELEE, CorpseAppearanceLifecycle.classify(
                    new DamageSource(DamageTypes.MOB_ATTACK, attacker, attacker), false));
            assertEquals(CorpseDeathCause.UNKNOWN, CorpseAppearanceLifecycle.classify(new DamageSource(DamageTypes.GENERIC), false));
            // Killed in fire, the zombie's cause becomes FIRE, but the fire-immune piglin's stays
            // UNKNOWN.
            UUID burnt = game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5), new DamageSource(DamageTypes.IN_FIRE));
            UUID immune = game.kill(game.spawn(EntityType.ZOMBIFIED_PIGLIN, 3.5, 64, 4.5), new DamageSource(DamageTypes.IN_FIRE));
            assertEquals(CorpseDeathCause.FIRE, ServerCorpseManager.findBiologicalCorpse(game.server, burnt).visualState().cause());
            assertEquals(CorpseDeathCause.UNKNOWN, ServerCorpseManager.findBiologicalCorpse(game.server, immune).visualState().cause());
        }
    }

    /** Decay stages stay in order whether or not skeletonizing is on. */
    @Test
    void decayStageThresholds() {
        // Rot at 1000, fresh at half of it, dry at four times rot when skeletonizing is off.
        assertEquals(0, CorpseDecayProgress.stage(499, 1000, 0, 0.5, 0.65));
        // Age 499 is one short of the 500 limit and still stage 0, 500 itself starts stage 1, and
        // 1000 and 4000 reach the next two limits exactly.
        assertEquals(1, CorpseDecayProgress.stage(500, 1000, 0, 0.5, 0.65));
        assertEquals(2, CorpseDecayProgress.stage(1000, 1000, 0, 0.5, 0.65));
        assertEquals(3, CorpseDecayProgress.stage(4000, 1000, 0, 0.5, 0.65));
        // A negative age gives stage 0 rather than an error.
        assertEquals(0, CorpseDecayProgress.stage(-50, 1000, 0, 0.5, 0.65));
        // A bone deadline of 1000 caps rot at 500 and fresh at 250; drying starts at 650.
        assertEquals(1, CorpseDecayProgress.stage(250, 100_000, 1000, 0.5, 0.65));
        assertEquals(2, CorpseDecayProgress.stage(500, 100_000, 1000, 0.5, 0.65));
        assertEquals(3, CorpseDecayProgress.stage(650, 100_000, 1000, 0.5, 0.65));
        assertEquals(4, CorpseDecayProgress.stage(1000, 100_000, 1000, 0.5, 0.65));
    }
}
