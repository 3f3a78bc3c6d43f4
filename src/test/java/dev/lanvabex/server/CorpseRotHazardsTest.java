/*
 * Tests the hazards of rotten corpses in CorpseRotHazards and CorpseLootExposure. Three tests run
 * a full game with short config timers: effects after lingering near a body, the exposure
 * restarting after leaving, and nausea on opening rotten loot. The fourth test calls the static
 * helpers and the exposure counter directly with fixed numbers. The open helper runs a tick, aims
 * at a corpse and presses the open key, then checks that the server menu belongs to that corpse.
 */
package dev.lanvabex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanvabex.TestGame;
import dev.lanvabex.client.CorpseKeyMappings;
import dev.lanvabex.config.ServerConfig;

import java.util.UUID;

import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CorpseRotHazardsTest {
    /** After exposureSeconds beside a rotten corpse the player gets Nausea I and Weakness I, once per visit. */
    @Test
    void lingeringByRottenCorpseBringsNauseaAndWeaknessOnce() {
        try (TestGame game = new TestGame()) {
            ServerConfig.ROTTEN_FLY_DELAY_SECONDS.set(0);
            // With 2 seconds of exposure, no effect is present after 50 ticks and both are present
            // after 80.
            ServerConfig.ROT_EXPOSURE_SECONDS.set(2);
            game.kill(game.spawn(EntityType.ZOMBIE, 1.5, 64, 0.5));
            game.tick(50);
            assertNull(game.player.getEffect(MobEffects.f_19604_));
            game.tick(30);
            MobEffectInstance nausea = game.player.getEffect(MobEffects.f_19604_);
            MobEffectInstance weakness = game.player.getEffect(MobEffects.f_19613_);
            // Durations are in ticks: a value from 151 to 200 means the effect was given within
            // the last 50 ticks, and amplifier 0 is level I.
            assertTrue(nausea.getDuration() > 150 && nausea.getDuration() <= 200 && nausea.getAmplifier() == 0);
            // Up to 1200 ticks, one minute.
            assertTrue(weakness.getDuration() > 1150 && weakness.getDuration() <= 1200 && weakness.getAmplifier() == 0);
            // The extra 250 ticks outlast the 200-tick nausea, so if it is absent afterwards, no
            // new dose was given.
            game.tick(250);
            assertNull(game.player.getEffect(MobEffects.f_19604_), "no second dose while the visit lasts");
        }
    }

    /** Stepping out of the radius ends the exposure, so the timer starts over on return. */
    @Test
    void leavingTheRadiusRestartsExposure() {
        try (TestGame game = new TestGame()) {
            ServerConfig.ROTTEN_FLY_DELAY_SECONDS.set(0);
            ServerConfig.ROT_EXPOSURE_SECONDS.set(2);
            game.kill(game.spawn(EntityType.ZOMBIE, 1.5, 64, 0.5));
            game.tick(50);
            // Only the client player is moved, twelve blocks from the body at x 1.5; the server
            // player's effects are checked later.
            game.minecraft.f_91074_.moveTo(-10.5, 64, 0.5, 0, 0);
            game.tick(20);
            game.minecraft.f_91074_.moveTo(0.5, 64, 0.5, 0, 0);
            // 40 ticks after coming back there is no effect, but there is one by 60 ticks; if the
            // 50 ticks before leaving had counted, the effect would already be there.
            game.tick(40);
            assertNull(game.player.getEffect(MobEffects.f_19613_));
            game.tick(20);
            assertTrue(game.player.hasEffect(MobEffects.f_19613_));
        }
    }

    /** Opening rotten loot gives loot nausea; fresh bodies give none; without Spawn no inventory flies are tracked. */
    @Test
    void openingRottenLoot() {
        try (TestGame game = new TestGame()) {
            ServerConfig.ROTTEN_FLY_DELAY_SECONDS.set(0);
            // Zero-second stench effects leave opening loot as the only source of nausea, which
            // lasts 5 seconds, or 100 ticks.
            ServerConfig.ROT_EXPOSURE_SECONDS.set(0);
            ServerConfig.ROT_NAUSEA_SECONDS.set(0);
            ServerConfig.LOOT_NAUSEA_SECONDS.set(5);
            // The witch body is expected to be fresh after these 30 ticks, while the zombie body
            // is expected to be rotten.
            UUID witch = game.kill(game.spawn(EntityType.WITCH, 3.5, 64, 6.5));
            UUID zombie = game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, -6.5));
            game.tick(30);
            open(game, witch);
            assertNull(game.player.getEffect(MobEffects.f_19604_));
            open(game, zombie);
            // More than 95 of the 100 ticks must remain.
            assertTrue(game.player.getEffect(MobEffects.f_19604_).getDuration() > 95);
            assertFalse(CorpseRotHazards.tracksLoot(game.player, ServerCorpseManager.findBiologicalCorpse(game.server, zombie)));
        }
    }

    /** Nausea bounds, the stench range and the inventory-fly tiers. */
    @Test
    void hazardRules() {
        // Fixed seed 3 makes the random pick repeatable.
        RandomSource random = RandomSource.m_216335_(3L);
        // The cases are: a first argument of 0 gives 0, a second argument below the first (5, 3)
        // gives 5, and 5, 8 gives a value within that range.
        assertEquals(0, CorpseRotHazards.nauseaSeconds(0, 10, random));
        assertEquals(5, CorpseRotHazards.nauseaSeconds(5, 3, random));
        int seconds = CorpseRotHazards.nauseaSeconds(5, 8, random);
        assertTrue(seconds >= 5 && seconds <= 8);
        AABB body = new AABB(0, 0, 0, 1, 1, 1);
        // The point at x 3 is 2 from the box face at x 1, inside radius 2; raising it to y 2.5
        // adds 1.5, which puts it about 2.5 away and out of range; a point inside the box counts
        // even at radius 0.
        assertTrue(CorpseRotHazards.within(body, new Vec3(3, 0.5, 0.5), 2.0));
        assertFalse(CorpseRotHazards.within(body, new Vec3(3, 2.5, 0.5), 2.0));
        assertTrue(CorpseRotHazards.within(body, new Vec3(0.5, 0.5, 0.5), 0.0));

        CorpseLootExposure exposure = new CorpseLootExposure();
        assertEquals(1, exposure.additional(4, 12), "opening alone earns one fly");
        // After 10 are removed, the same arguments yield 4; account then records that, so the next
        // query yields 0.
        exposure.removed(10);
        assertEquals(4, exposure.additional(4, 12));
        exposure.account(4, 12);
        assertEquals(0, exposure.additional(4, 12));
        exposure.removed(-10);
        exposure.account(4, 12);
        exposure.removed(10);
        assertEquals(0, exposure.additional(4, 12), "returning and re-taking earns nothing");
        exposure.removed(1000);
        assertEquals(2, exposure.additional(4, 6), "capped at the limit");
    }

    private static void open(TestGame game, UUID corpseId) {
        game.minecraft.m_91152_(null);
        game.tick(1);
        game.lookAtCorpse(corpseId);
        CorpseKeyMappings.OPEN_LOOT.click();
        game.tick(1);
        // Checks the server-side open menu rather than the client screen, and that the menu
        // belongs to this corpse.
        assertTrue(game.player.f_36096_ instanceof CorpseMenu menu && menu.isFor(corpseId), "the corpse opened");
    }
}
