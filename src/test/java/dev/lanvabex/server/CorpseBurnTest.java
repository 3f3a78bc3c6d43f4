/*
 * Drives a test game through lighting, spreading, quenching and burning corpses down to ash,
 * checking the client's copy of each corpse and, at the end, the burn state on its own. Each
 * scenario opens its own TestGame in try-with-resources. The corpse helper spawns and kills a
 * zombie and waits 40 ticks before the corpse is used. The use helper clicks the use key at a
 * looked-at corpse and then advances one tick, so the click is handled before any assertion runs.
 * The last test also drives CorpseBurnState with no game at all, to pin its counters and stages.
 */
package dev.lanvabex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanvabex.TestGame;
import dev.lanvabex.client.physics.SimulatedCorpse;

import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CorpseBurnTest {
    /** A flint and steel used on a corpse sets it burning; after 1800 burning ticks it is ash. */
    @Test
    void flintAndSteelIgnitesCorpseThatBurnsToAsh() {
        try (TestGame game = new TestGame()) {
            UUID id = corpse(game, 3.5);
            ItemStack flint = new ItemStack(Items.f_42409_);
            game.hold(InteractionHand.MAIN_HAND, flint);
            use(game, id);
            SimulatedCorpse corpse = game.clientCorpse(id);
            assertTrue(corpse.burning());
            // One successful ignition changes the held stack's counter from 0 to 1 and flags the
            // item for the player; the refused ignition in the next test leaves the counter at 0.
            assertEquals(1, flint.m_41773_());
            assertTrue(game.player.m_36335_().m_41519_(Items.f_42409_));
            // Ignition happened inside use's single tick, so 1790 more ticks leave the body 10
            // short of the 1800 burning ticks that ash it; the next 10 reach it, and the ash ends
            // at stage 18.
            game.tick(1790);
            assertFalse(corpse.ashed());
            game.tick(10);
            assertTrue(corpse.ashed());
            assertEquals(18, corpse.ashStage());
        }
    }

    /** Rules: fire-immune bodies refuse ignition; an off-hand fire charge is used when the main hand is empty. */
    @Test
    void ignitionNeedsBurnableBodyAndFireItem() {
        try (TestGame game = new TestGame()) {
            // The zombified piglin is the fire-immune body; the zombie corpse lies on the opposite
            // side at x -3.5.
            UUID immune = game.kill(game.spawn(EntityType.ZOMBIFIED_PIGLIN, 3.5, 64, 0.5));
            UUID zombie = corpse(game, -3.5);
            ItemStack flint = new ItemStack(Items.f_42409_);
            game.hold(InteractionHand.MAIN_HAND, flint);
            use(game, immune);
            assertFalse(game.clientCorpse(immune).burning());
            assertEquals(0, flint.m_41773_());

            // Emptying the main hand is what lets the off-hand charges be picked; one of the two
            // is spent, leaving 1.
            game.hold(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            ItemStack charges = new ItemStack(Items.f_42613_, 2);
            game.hold(InteractionHand.OFF_HAND, charges);
            use(game, zombie);
            assertTrue(game.clientCorpse(zombie).burning());
            assertEquals(1, charges.m_41613_());
        }
    }

    /** Rules: a burning corpse lights a corpse and a mob that come to touch it only while doFireTick is on. */
    @Test
    void fireSpreadsOnlyWithFireTick() {
        // Each rule value gets a fresh game, so the burning from the true run cannot reach the
        // false run.
        for (boolean fireTick : new boolean[] {true, false}) {
            try (TestGame game = new TestGame()) {
                game.level.m_46469_().getRule(GameRules.f_46131_).set(fireTick);
                UUID first = corpse(game, 3.5);
                game.hold(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42409_));
                use(game, first);
                // The second corpse and the bystander are placed at the centre of the first
                // corpse's interaction bounds, so they overlap the burning body; the second corpse
                // keeps the helper's z of 0.5, while the mob takes the centre's z.
                Vec3 at = game.clientCorpse(first).interactionBounds(1.0F).m_82399_();
                UUID second = corpse(game, at.f_82479_);
                Zombie bystander = game.spawn(EntityType.ZOMBIE, at.f_82479_, 64, at.f_82481_);
                game.tick(100);
                long burning = Stream.of(first, second).filter(id -> game.clientCorpse(id).burning()).count();
                // With spread on, both corpses burn (2) and the mob is on fire; with it off, only
                // the ignited corpse burns (1) and the mob does not.
                assertEquals(fireTick ? 2 : 1, burning);
                assertEquals(fireTick, bystander.m_6060_());
            }
        }
    }

    /** Rules: a fire block at a corpse lights it; rain or being under water beats fire; lava burns nine ticks per tick. */
    @Test
    void environmentLightsAndQuenchesCorpses() {
        try (TestGame game = new TestGame()) {
            UUID id = corpse(game, 3.5);
            // The fire block goes into the block that holds the corpse's server-side anchor, and
            // 40 ticks give it time to catch.
            game.setBlock(BlockPos.m_274446_(ServerCorpseManager.findCorpseAnchor(game.server, id)), Blocks.FIRE.m_49966_());
            game.tick(40);
            assertTrue(game.clientCorpse(id).burning());
            // Once rain starts, the corpse must go out within 20 ticks.
            game.level.setRaining(true);
            game.tick(20);
            assertFalse(game.clientCorpse(id).burning(), "rain on the open sky puts it out");
        }
        // Ignited, then advanced once with all three flags true, the state goes out and its
        // burning count drops back to 0 instead of keeping the tick.
        CorpseBurnState wet = new CorpseBurnState();
        wet.ignite();
        assertFalse(wet.advance(true, true, true));
        assertFalse(wet.burning());
        assertEquals(0, wet.burningTicks());

        // This state is never ignited, yet advancing with only the third flag set burns it. At
        // nine per call, 199 calls count 1791 burning ticks, below 1800, and end at stage 16. The
        // 200th call reaches 1800, returns true, stops the burning and leaves stage 18.
        CorpseBurnState lava = new CorpseBurnState();
        for (int tick = 0; tick < 199; tick++) assertFalse(lava.advance(false, false, true));
        assertEquals(16, lava.ashStage());
        assertTrue(lava.advance(false, false, true));
        assertFalse(lava.burning());
        assertEquals(18, lava.ashStage());
    }

    /**
     * Kills a zombie at the given x (y 64, z 0.5), waits 40 ticks and returns the corpse id that
     * kill reports.
     */
    private static UUID corpse(TestGame game, double x) {
        UUID id = game.kill(game.spawn(EntityType.ZOMBIE, x, 64, 0.5));
        game.tick(40);
        return id;
    }

    /**
     * Aims at the corpse and clicks use through the client's key binding, then ticks once so the
     * server acts on the click before the caller checks the results.
     */
    private static void use(TestGame game, UUID id) {
        game.lookAtCorpse(id);
        game.minecraft.f_91066_.keyUse.click();
        game.tick(1);
    }
}
