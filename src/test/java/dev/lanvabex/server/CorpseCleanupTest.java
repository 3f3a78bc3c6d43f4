package dev.lanvabex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.lanvabex.TestGame;
import dev.lanvabex.client.CorpseKeyMappings;
import dev.lanvabex.config.ServerConfig;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class CorpseCleanupTest {
    /** Once every player has left and its chunk unloaded, an NPC corpse is abandoned: its loot spills where it lay and it goes, and the save drops it on that tick. */
    @Test
    void abandonedNpcCorpseSpillsItsLoot() {
        try (TestGame game = new TestGame()) {
            ServerConfig.BIOLOGY_ENABLED.set(false);
            ServerConfig.CORPSE_ABANDON_DELAY_TICKS.set(100);
            Zombie zombie = game.spawn(EntityType.ZOMBIE, 8.5, 64, 8.5);
            zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(TestGame.HELMET));
            UUID corpseId = game.kill(zombie);
            game.tick(40);
            CorpseSyncTest.walkTo(game, 300);
            game.level.setChunkLoaded(0, 0, false);
            for (int tick = 0; tick < 120 && CorpseLootTest.record(game, corpseId) != null; tick++) game.tick(1);
            assertNull(CorpseLootTest.record(game, corpseId));
            assertFalse(CorpsePersistenceTest.savedIds(game).contains(corpseId), "the removal is saved on its tick");
            assertEquals(1, CorpseLootTest.worldItems(game).stream().filter(s -> s.equals("1 iron_helmet")).count());
        }
    }

    /** Rules: abandonment waits until everyone is beyond the departure radius and never takes player corpses. */
    @Test
    void abandonmentSparesPlayerCorpsesAndWaitsForDeparture() {
        try (TestGame game = new TestGame()) {
            ServerConfig.CORPSE_ABANDON_DELAY_TICKS.set(100);
            UUID mob = game.kill(game.spawn(EntityType.ZOMBIE, 8.5, 64, 8.5));
            ServerPlayer other = CorpseLootTest.otherPlayer(game);
            other.moveTo(6.5, 64, 10.5, 0, 0);
            UUID player = game.kill(other);
            game.server.m_6846_().removePlayer(other);
            game.tick(40);
            CorpseSyncTest.walkTo(game, 220);
            game.level.setChunkLoaded(0, 0, false);
            game.tick(140);
            assertNotNull(CorpseLootTest.record(game, mob), "a player is still within the departure radius");
            CorpseSyncTest.walkTo(game, 300);
            game.tick(120);
            assertNull(CorpseLootTest.record(game, mob));
            assertNotNull(CorpseLootTest.record(game, player));
        }
    }

    /** Rules: an NPC lifetime removes the corpse even with players near, but not while its menu is open; player corpses stay at lifetime 0. */
    @Test
    void lifetimeWaitsForOpenMenu() {
        try (TestGame game = new TestGame()) {
            ServerConfig.NPC_LIFETIME_MINUTES.set(1);
            UUID mob = game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5));
            UUID player = game.kill(CorpseLootTest.otherPlayer(game));
            game.tick(1100);
            assertNotNull(CorpseMenuTest.open(game, mob, CorpseKeyMappings.OPEN_LOOT));
            game.tick(140);
            assertNotNull(CorpseLootTest.record(game, mob), "menu open");
            game.minecraft.m_91152_(null);
            game.tick(20);
            assertNull(CorpseLootTest.record(game, mob));
            assertNotNull(CorpseLootTest.record(game, player));
        }
    }
}
