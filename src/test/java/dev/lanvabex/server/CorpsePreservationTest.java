/*
 * Tests the taxidermy kit. Using a kit on a corpse marks its server record preserved and uses up
 * one kit, subject to a config switch, creative mode and a rule against treating a body twice. The
 * helpers kill a zombie and wait 60 ticks, and simulate a use click on a corpse while holding a
 * given number of kits. The last test compares a treated body with an untreated one under short
 * fly and skeleton timers.
 */
package dev.lanvabex.server;

import static dev.lanvabex.server.CorpseTetherTest.assertLastMessage;
import static dev.lanvabex.server.CorpseTetherTest.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanvabex.ModItems;
import dev.lanvabex.TestGame;
import dev.lanvabex.config.ServerConfig;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

class CorpsePreservationTest {
    /** Right-clicking a body with a taxidermy kit uses one kit and preserves the body, also across a restart. */
    @Test
    void taxidermyKitPreservesBody() {
        try (TestGame game = new TestGame()) {
            UUID corpseId = corpse(game, 0.5);
            // The player holds three kits, and two are expected to remain.
            useKit(game, corpseId, 3);
            assertTrue(record(game, corpseId).preserved());
            assertEquals(2, game.player.m_21205_().m_41613_());
            assertLastMessage(game, "message.corpsebound.preserved");
            // After the restart the preserved flag can only come from saved data.
            game.restart();
            assertTrue(record(game, corpseId).preserved());
        }
    }

    /** Rules: a disabled kit does nothing, a preserved body takes no second kit, instabuild keeps the kit. */
    @Test
    void kitUseRules() {
        try (TestGame game = new TestGame()) {
            UUID corpseId = corpse(game, 0.5);
            // The switch is turned off before the click, so the single kit must stay in hand and
            // the body must stay untreated.
            ServerConfig.TAXIDERMY_ENABLED.set(false);
            useKit(game, corpseId, 1);
            assertFalse(record(game, corpseId).preserved());
            assertEquals(1, game.player.m_21205_().m_41613_());

            ServerConfig.TAXIDERMY_ENABLED.set(true);
            game.player.setGameMode(GameType.CREATIVE);
            useKit(game, corpseId, 1);
            assertTrue(record(game, corpseId).preserved());
            assertEquals(1, game.player.m_21205_().m_41613_(), "instabuild keeps the kit");

            game.player.setGameMode(GameType.SURVIVAL);
            // Back in survival, the player uses one kit on the body that is already preserved; the
            // count staying at 1 shows that no kit was used.
            useKit(game, corpseId, 1);
            assertEquals(1, game.player.m_21205_().m_41613_(), "already preserved");
        }
    }

    /** A preserved body draws no flies and does not skeletonize, while an untreated one beside it does both. */
    @Test
    void preservedBodyNeitherDrawsFliesNorSkeletonizes() {
        try (TestGame game = new TestGame()) {
            // Flies may appear at once and bodies skeletonize at 300 ticks; by the last check the
            // untreated body is 60 + 1 + 20 + 260 = 341 ticks old.
            ServerConfig.ROTTEN_FLY_DELAY_SECONDS.set(0);
            ServerConfig.SURFACE_SKELETON_TICKS.set(300);
            UUID preserved = corpse(game, 0.5);
            // The second zombie dies at z 6.5, away from the treated one at z 0.5.
            UUID untreated = corpse(game, 6.5);
            useKit(game, preserved, 1);
            game.tick(20);
            // spawnEffect is read directly from each body's biology object.
            assertTrue(record(game, untreated).biology().spawnEffect);
            assertFalse(record(game, preserved).biology().spawnEffect);
            game.tick(260);
            assertTrue(record(game, untreated).skeletonized());
            assertFalse(record(game, preserved).skeletonized());
        }
    }

    /**
     * Kills a zombie at x 3.5, y 64 and the given z, fails if no corpse id comes back, and waits
     * 60 ticks.
     */
    private static UUID corpse(TestGame game, double z) {
        UUID corpseId = game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, z));
        assertNotNull(corpseId);
        game.tick(60);
        return corpseId;
    }

    private static void useKit(TestGame game, UUID corpseId, int kits) {
        // The player aims first, then takes the kits in hand, then clicks; one tick lets the use
        // reach the server.
        game.lookAtCorpse(corpseId);
        game.hold(InteractionHand.MAIN_HAND, new ItemStack(ModItems.TAXIDERMY_KIT.get(), kits));
        game.minecraft.f_91066_.keyUse.click();
        game.tick(1);
    }
}
