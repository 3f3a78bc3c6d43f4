/*
 * Exercises carrying a corpse: starting a carry with ctrl and a use click, the movement-speed
 * modifier put on the carrier, the body following, the ways a carry ends on its own, and the
 * server cancelling block use and breaking for a carrier. State is checked on both sides: on the
 * server through ServerCorpseManager, on the client through ClientCorpseManager, and on the player
 * through the modifier found by a fixed id. settledCorpse and startCarry set up each game the same
 * way. They leave a zombie corpse at x 3.5 for 60 ticks, then click use with ctrl held while the
 * player looks at it.
 */
package dev.lanvabex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import dev.lanvabex.TestGame;
import dev.lanvabex.client.ClientCorpseManager;
import dev.lanvabex.config.ServerConfig;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class CorpseCarryTest {
    /**
     * Id of the speed modifier a carry applies; slowdown looks it up on the player and gets null
     * whenever no carry is active.
     */
    private static final UUID SLOWDOWN = UUID.fromString("73ef2380-f971-42f7-9a72-e91c82afe5a4");

    /** Ctrl + right-click with empty hands picks the body up, it follows the slowed carrier, a right-click drops it. */
    @Test
    void ctrlRightClickCarriesAndRightClickDrops() {
        try (TestGame game = new TestGame()) {
            UUID corpseId = settledCorpse(game);
            startCarry(game, corpseId);
            assertTrue(ServerCorpseManager.isCarrying(game.player));
            assertEquals(corpseId, ClientCorpseManager.carriedCorpseId());
            AttributeModifier slowdown = slowdown(game);
            // MULTIPLY_TOTAL scales the final speed by one plus the amount, so -0.64 leaves the
            // carrier at 36% speed.
            assertEquals(-0.64, slowdown.m_22218_(), 1e-6);
            assertEquals(AttributeModifier.Operation.MULTIPLY_TOTAL, slowdown.getOperation());

            // The carrier moves to x -6.5, and after 40 ticks the anchor, which began near 3.5,
            // must lie past -3.
            game.minecraft.f_91074_.moveTo(-6.5, 64, 0.5, -90.0F, 0.0F);
            game.tick(40);
            Vec3 anchor = ServerCorpseManager.findCorpseAnchor(game.server, corpseId);
            assertTrue(anchor.f_82479_ < -3, "the body follows the carrier: " + anchor);

            // A use click without ctrl ends the carry, and within one tick it also removes the
            // modifier and clears the client's carried id.
            game.minecraft.f_91066_.keyUse.click();
            game.tick(1);
            assertFalse(ServerCorpseManager.isCarrying(game.player));
            assertNull(ClientCorpseManager.carriedCorpseId());
            assertNull(slowdown(game));
        }
    }

    /** Start rules: hands must be empty, a repeat within four ticks is ignored (refused tries count too). */
    @Test
    void carryStartNeedsEmptyHandsAndIsThrottled() {
        try (TestGame game = new TestGame()) {
            UUID corpseId = settledCorpse(game);
            game.lookAtCorpse(corpseId);
            // setCarry is called directly here, bypassing the key path; an item in the off hand
            // alone is enough to refuse the carry.
            game.player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.f_42500_));
            ServerCorpseManager.setCarry(game.player, corpseId, true);
            assertFalse(ServerCorpseManager.isCarrying(game.player));

            game.player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.f_41583_);
            // The refused try still starts the four-tick wait. Three ticks later a valid try is
            // ignored; after 4 more ticks (7 in all) the next try succeeds.
            game.tick(3);
            ServerCorpseManager.setCarry(game.player, corpseId, true);
            assertFalse(ServerCorpseManager.isCarrying(game.player), "within four ticks of the refused try");
            game.tick(4);
            ServerCorpseManager.setCarry(game.player, corpseId, true);
            assertTrue(ServerCorpseManager.isCarrying(game.player));
            assertNotNull(slowdown(game), "slowed from the start");

            // A drop is matched against the carried id, so a drop that names a random id changes
            // nothing.
            ServerCorpseManager.setCarry(game.player, UUID.randomUUID(), false);
            assertTrue(ServerCorpseManager.isCarrying(game.player), "a drop naming another corpse keeps the carry");
        }
    }

    /** Movement-speed modifier: follows a changed multiplier, clamped to at least 0.1. */
    @Test
    void slowdownFollowsConfiguredMultiplier() {
        try (TestGame game = new TestGame()) {
            UUID corpseId = settledCorpse(game);
            startCarry(game, corpseId);
            // The amount works out as the multiplier minus one. 0.6 gives -0.4, and 0.01 is raised
            // to the 0.1 floor, giving -0.9. One tick lets the carry pick up each new value.
            ServerConfig.CARRY_MOVEMENT_MULTIPLIER.set(0.6);
            game.tick(1);
            assertEquals(-0.4, slowdown(game).m_22218_(), 1e-6);
            ServerConfig.CARRY_MOVEMENT_MULTIPLIER.set(0.01);
            game.tick(1);
            assertEquals(-0.9, slowdown(game).m_22218_(), 1e-6);
        }
    }

    /** Auto-release: a held item, spectator mode, riding, or a carrier 12+ blocks away drops the body. */
    @Test
    void tickReleasesWhenCarrierCanNoLongerCarry() {
        // Each breaker runs in a fresh game after two quiet ticks. The last moves the carrier to
        // (15.5, 15.5), more than 12 blocks from a body that lay near (3.5, 0.5).
        List<Consumer<TestGame>> breakers = List.of(
                game -> game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42500_)),
                game -> game.player.setGameMode(GameType.SPECTATOR),
                game -> game.player.startRiding(game.spawn(EntityType.f_20557_, game.player.m_20185_(), 64, 0.5)),
                game -> game.minecraft.f_91074_.moveTo(15.5, 64, 15.5, 0, 0));
        for (Consumer<TestGame> breaker : breakers) {
            try (TestGame game = new TestGame()) {
                UUID corpseId = settledCorpse(game);
                startCarry(game, corpseId);
                game.tick(2);
                assertTrue(ServerCorpseManager.isCarrying(game.player));
                breaker.accept(game);
                // A single tick is enough for the release check to run and undo all three effects.
                game.tick(1);
                assertFalse(ServerCorpseManager.isCarrying(game.player));
                assertNull(slowdown(game));
                assertNull(ClientCorpseManager.carriedCorpseId());
            }
        }
    }

    /** Server refusals (no client left to refuse, as on a dedicated server): a carrier's block uses and breaks are cancelled, a free player's are not. */
    @Test
    void carrierMayNotUseOrBreakBlocks() {
        try (TestGame game = new TestGame()) {
            UUID corpseId = settledCorpse(game);
            // The block under the origin at y 63, whose top face is the y 64 the mobs stand on.
            BlockPos floor = new BlockPos(0, 63, 0);
            PlayerInteractEvent.RightClickBlock free = rightClick(game, floor);
            assertFalse(free.isCanceled());

            startCarry(game, corpseId);
            // Disconnecting removes the client, so only the server's event handlers can cancel the
            // interactions that follow.
            game.minecraft.disconnect();
            PlayerInteractEvent.RightClickBlock use = rightClick(game, floor);
            assertTrue(use.isCanceled());
            assertEquals(Event.Result.DENY, use.getUseBlock());
            assertEquals(Event.Result.DENY, use.getUseItem());
            // Forge's post returns true when the event was cancelled, so this checks that breaking
            // a block is refused too.
            assertTrue(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(game.player, floor)));
        }
    }

    /** The carry ends when the carrier dies, changes dimension or logs out. */
    @Test
    void carryEndsOnDeathDimensionChangeAndLogout() {
        // No tick follows any of these, so each one must end the carry during the event itself.
        List<Consumer<TestGame>> leavers = List.of(
                game -> game.kill(game.player),
                game -> MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(game.player)),
                game -> game.server.m_6846_().removePlayer(game.player));
        for (Consumer<TestGame> leaver : leavers) {
            try (TestGame game = new TestGame()) {
                UUID corpseId = settledCorpse(game);
                startCarry(game, corpseId);
                leaver.accept(game);
                assertFalse(ServerCorpseManager.isCarrying(game.player));
                assertFalse(ServerCorpseManager.isCorpseCarried(game.server, corpseId));
                assertNull(slowdown(game));
            }
        }
    }

    /**
     * Returns the carry modifier from the player's speed attribute, or null when no modifier with
     * that id is present.
     */
    private static AttributeModifier slowdown(TestGame game) {
        return game.player.m_21051_(Attributes.f_22279_).m_22111_(SLOWDOWN);
    }

    /**
     * Builds a right-click on the centre of the block's top face ((0, 63, 0) gives (0.5, 64,
     * 0.5)), posts it and returns the event so callers can read its cancellation and results.
     */
    private static PlayerInteractEvent.RightClickBlock rightClick(TestGame game, BlockPos pos) {
        Vec3 top = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5);
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(
                game.player, InteractionHand.MAIN_HAND, pos, new BlockHitResult(top, Direction.UP, pos, false));
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    /**
     * Kills a zombie at x 3.5 and waits 60 ticks, failing at once if the kill yields no corpse id.
     */
    static UUID settledCorpse(TestGame game) {
        UUID corpseId = game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5));
        assertNotNull(corpseId);
        game.tick(60);
        return corpseId;
    }

    /**
     * Ctrl is released in finally, so a click or tick that throws never leaves the key held for
     * the rest of the game.
     */
    static void startCarry(TestGame game, UUID corpseId) {
        game.lookAtCorpse(corpseId);
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL, true);
        try {
            game.minecraft.f_91066_.keyUse.click();
            game.tick(1);
        } finally {
            InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL, false);
        }
    }
}
