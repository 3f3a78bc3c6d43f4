/*
 * Runs the /corpsebound command through the server with hand-built command sources, then checks
 * which corpse records remain, what the client shows and what the command reports. The source
 * helper fixes the position the radius is measured from and the permission level, so each case
 * sets distance and rights directly. The integer that runCommand returns is the count asserted:
 * the number of corpses removed, or 0 when the command is refused.
 */
package dev.lanvabex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanvabex.TestGame;
import dev.lanvabex.client.CorpseKeyMappings;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CorpseCommandsTest {
    /** An operator's /corpsebound clear removes the corpses within 32 blocks, drops their items where they lay and reports the count. */
    @Test
    void clearRemovesNearbyCorpses() {
        try (TestGame game = new TestGame()) {
            Zombie zombie = game.spawn(EntityType.ZOMBIE, -12.5, 64, 0.5);
            zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(TestGame.HELMET));
            UUID near = game.kill(zombie);
            UUID far = game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5));
            game.tick(40);
            // From x -30, the helmeted zombie at -12.5 is 17.5 blocks away, inside 32, while the
            // other at 3.5 is 33.5 away, outside it.
            CommandSourceStack source = source(game, new Vec3(-30, 64, 0.5), 2);
            assertEquals(1, game.server.runCommand(source, "/corpsebound clear"));
            // One tick lets the removal reach the client before its copy is checked.
            game.tick(1);
            assertNull(CorpseLootTest.record(game, near));
            assertNull(game.clientCorpse(near));
            assertTrue(CorpseLootTest.worldItems(game).contains("1 iron_helmet"));
            assertNotNull(CorpseLootTest.record(game, far));
            assertTrue(source.successes().get(0).getString().startsWith("Removed 1 corpses"));
        }
    }

    /** Rules: level 2 is required, the radius is bounded to 1..512, the filters pick players or mobs, all ignores distance, open corpses are skipped. */
    @Test
    void clearPermissionRadiusFiltersAndSkips() {
        try (TestGame game = new TestGame()) {
            UUID mob = game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5));
            UUID player = game.kill(CorpseLootTest.otherPlayer(game));
            UUID distant = game.kill(game.spawn(EntityType.ZOMBIE, 12.5, 64, 12.5));
            game.tick(40);
            CommandSourceStack user = source(game, new Vec3(0.5, 64, 0.5), 0);
            assertEquals(0, game.server.runCommand(user, "/corpsebound clear"));
            assertFalse(user.failures().isEmpty());
            CommandSourceStack op = source(game, new Vec3(0.5, 64, 0.5), 2);
            // Radii 0.5 and 513 fall outside 1..512 and are refused; the count that follows shows
            // neither removed anything.
            assertEquals(0, game.server.runCommand(op, "/corpsebound clear 0.5"));
            assertEquals(0, game.server.runCommand(op, "/corpsebound clear 513"));
            assertEquals(3, List.of(mob, player, distant).stream()
                    .filter(id -> CorpseLootTest.record(game, id) != null).count());

            // A radius of 8 from the origin covers the mob at 3.5 but not the zombie at (12.5,
            // 12.5), about 17 blocks off, and the filter limits each run to one kind of corpse.
            assertEquals(1, game.server.runCommand(op, "/corpsebound clear 8 mobs"));
            assertNull(CorpseLootTest.record(game, mob));
            assertEquals(1, game.server.runCommand(op, "/corpsebound clear 8 players"));
            assertNull(CorpseLootTest.record(game, player));

            UUID open = game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5));
            game.tick(40);
            assertNotNull(CorpseMenuTest.open(game, open, CorpseKeyMappings.OPEN_LOOT));
            // From (-100, -100) nothing lies within range, yet all removes the distant zombie; the
            // corpse with its menu open stays, so the count is 1.
            assertEquals(1, game.server.runCommand(source(game, new Vec3(-100, 64, -100), 2), "/corpsebound all"));
            assertNull(CorpseLootTest.record(game, distant));
            assertNotNull(CorpseLootTest.record(game, open));
        }
    }

    /**
     * The source's entity is the test player, so the command runs as that player but from the
     * given position and level.
     */
    private static CommandSourceStack source(TestGame game, Vec3 position, int permission) {
        return new CommandSourceStack(game.server, game.level, position, game.player, permission);
    }
}
