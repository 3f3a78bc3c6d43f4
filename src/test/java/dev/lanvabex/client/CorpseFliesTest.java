/*
 * Kills mobs in a TestGame, ticks both sides, and then counts the client's live CorpseFlyParticle
 * instances to check when flies appear, how many there are, and where. Server config values set
 * the fly delays and the on/off switch, while client config values and the game's particle option
 * cut the count. All of these are read again within a couple of ticks, without new corpses. Each
 * corpse brings six flies, so the expected counts move in steps of six except where a budget or
 * the particle option cuts them.
 */
package dev.lanvabex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanvabex.TestGame;
import dev.lanvabex.config.ClientConfig;
import dev.lanvabex.config.ServerConfig;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticlePosition;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CorpseFliesTest {
    /** Once a rotten corpse's fly delay passes, the server's biology packet makes the client keep six flies about the body. */
    @Test
    void rottenCorpseDrawsFlyParticles() {
        try (TestGame game = new TestGame()) {
            // With a delay of 0, flies are due as soon as the corpse exists; the 40 ticks leave
            // room for the biology packet and the spawning.
            ServerConfig.ROTTEN_FLY_DELAY_SECONDS.set(0);
            UUID corpseId = game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5));
            game.tick(40);
            List<CorpseFlyParticle> flies = flies(game);
            assertEquals(6, flies.size());
            Vec3 body = game.clientCorpse(corpseId).interactionBounds(1.0F).m_82399_();
            // Every fly must stay within 2.5 blocks, along x, of the centre of the corpse's
            // interaction bounds.
            for (CorpseFlyParticle fly : flies) assertTrue(Math.abs(x(fly) - body.f_82479_) < 2.5, "fly at " + x(fly));
        }
    }

    /** Rotten creatures get flies after rottenFlyDelaySeconds, fresh flesh after freshDecayMinutes, none with spawnFlies off. */
    @Test
    void flyTimingFollowsKindAndSwitch() {
        try (TestGame game = new TestGame()) {
            ServerConfig.ROTTEN_FLY_DELAY_SECONDS.set(0);
            game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5));
            // This second corpse is not rotten, so it stays without flies until
            // FRESH_DECAY_MINUTES drops to 0.
            game.kill(game.spawn(EntityType.f_20557_, 3.5, 64, 4.5));
            game.tick(40);
            assertEquals(6, flies(game).size());
            ServerConfig.FRESH_DECAY_MINUTES.set(0);
            game.tick(21);
            // Once the fresh decay time is 0, the second corpse gets its own six flies: 6 + 6 =
            // 12.
            assertEquals(12, flies(game).size());
            ServerConfig.SPAWN_FLIES.set(false);
            game.tick(21);
            // Turning the switch off removes the flies that are already alive, not only new ones.
            assertEquals(0, flies(game).size());
        }
    }

    /** The client's budget goes to the nearest corpses first; render distance and the particle setting cut flies. */
    @Test
    void budgetDistanceAndParticleSetting() {
        try (TestGame game = new TestGame()) {
            ServerConfig.ROTTEN_FLY_DELAY_SECONDS.set(0);
            game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5));
            game.kill(game.spawn(EntityType.ZOMBIE, 12.5, 64, 0.5));
            game.tick(40);
            assertEquals(12, flies(game).size());
            ClientConfig.FLY_BUDGET.set(8);
            game.tick(2);
            // With the corpses at x 3.5 and 12.5, a budget of 8 lets the nearer corpse keep all 6
            // flies and gives the farther one 2, for 8 in total.
            assertEquals(6, near(game));
            assertEquals(8, flies(game).size());
            ClientConfig.FLY_DISTANCE.set(8);
            game.tick(2);
            // The player is at x 0.5, so the corpse at x 12.5 lies 12 blocks away, beyond a fly
            // distance of 8; only the near corpse's 6 flies remain.
            assertEquals(6, flies(game).size());
            assertEquals(6, near(game));
            game.minecraft.f_91066_.m_231929_().set(ParticleStatus.DECREASED);
            game.tick(2);
            // DECREASED halves the 6 to 3, and MINIMAL below leaves none.
            assertEquals(3, flies(game).size());
            game.minecraft.f_91066_.m_231929_().set(ParticleStatus.MINIMAL);
            game.tick(2);
            assertEquals(0, flies(game).size());
        } finally {
            ClientConfig.FLY_BUDGET.set(128);
            ClientConfig.FLY_DISTANCE.set(32);
            // game is out of scope in finally, so the static accessor reaches the client.
            // Restoring these shared static settings keeps later tests on the values they expect.
            Minecraft.m_91087_().f_91066_.m_231929_().set(ParticleStatus.ALL);
        }
    }

    /** Legacy: a body marked as an old corpse fly leaves no corpse; without Alex's Mobs it is no fly entity and stays in the world. */
    @Test
    void markedLegacyFlyLeavesNoCorpse() {
        try (TestGame game = new TestGame()) {
            Zombie marked = EntityType.ZOMBIE.m_20615_(game.level);
            // This persistent-data key is what marks the zombie as a corpse fly.
            marked.getPersistentData().m_128362_("lanvabex:fly_corpse", UUID.randomUUID());
            marked.moveTo(3.5, 64, 0.5, 0, 0);
            game.level.m_7967_(marked);
            assertFalse(marked.m_213877_());
            assertNull(game.kill(marked));
        }
    }

    private static List<CorpseFlyParticle> flies(TestGame game) {
        // Keeps only CorpseFlyParticle instances among the client particle engine's particles,
        // cast so callers can read their positions.
        return game.minecraft.f_91061_.particles().stream().filter(p -> p instanceof CorpseFlyParticle && p.m_107276_())
                .map(CorpseFlyParticle.class::cast).toList();
    }

    private static long near(TestGame game) {
        // x < 8 splits the two test corpses, at 3.5 and 12.5, into near and far.
        return flies(game).stream().filter(fly -> x(fly) < 8).count();
    }

    private static double x(Particle particle) {
        return ParticlePosition.x(particle);
    }
}
