/*
 * Tests whether a death produces a corpse, using game.kill, which returns the corpse id or null.
 * One test follows a zombie corpse until it rests and reaches the client. The other walks through
 * the refusals and changes the config between kills, so each setting applies to every kill after
 * it.
 */
package dev.lanvabex.server;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanvabex.TestGame;
import dev.lanvabex.config.ServerConfig;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CorpseSpawnTest {
    /** A dying mob leaves a corpse that settles on the floor and reaches the client. */
    @Test
    void dyingMobLeavesCorpseThatSettlesAndReachesClient() {
        try (TestGame game = new TestGame()) {
            Zombie zombie = game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5);
            UUID corpseId = game.kill(zombie);
            assertNotNull(corpseId);
            game.tick(100);
            Vec3 anchor = ServerCorpseManager.findCorpseAnchor(game.server, corpseId);
            // The anchor must lie between 63.9 and 65, just above the floor top at 64.
            assertTrue(anchor.f_82480_ > 63.9 && anchor.f_82480_ < 65, "rests on the floor: " + anchor);
            assertNotNull(game.clientCorpse(corpseId));
        }
    }

    /** Refusals: slimes, blacklisted types, corpse flies, and non-players while playersOnly is on. */
    @Test
    void refusedDeathsLeaveNoCorpse() {
        try (TestGame game = new TestGame()) {
            assertNull(game.kill(game.spawn(EntityType.SLIME, 3.5, 64, 0.5)));
            Zombie fly = game.spawn(EntityType.ZOMBIE, 3.5, 64, 3.5);
            // This persistent tag marks the zombie as a corpse fly, and its death must leave
            // nothing.
            fly.getPersistentData().m_128362_("lanvabex:fly_corpse", UUID.randomUUID());
            assertNull(game.kill(fly));

            // Only minecraft:zombie is listed, so the next zombie is refused while the other type
            // still leaves a corpse.
            ServerConfig.ENTITY_BLACKLIST.set(List.of("minecraft:zombie"));
            assertNull(game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, -3.5)));
            assertNotNull(game.kill(game.spawn(EntityType.f_20557_, -3.5, 64, 0.5)));

            // With playersOnly on, the type that worked just before is refused while a player
            // still leaves a corpse; the zombie blacklist also stays in force.
            ServerConfig.PLAYERS_ONLY.set(true);
            assertNull(game.kill(game.spawn(EntityType.f_20557_, -3.5, 64, 3.5)));
            assertNotNull(game.kill(CorpseLootTest.otherPlayer(game)));
        }
    }
}
