/*
 * Covers burying a corpse with a shovel and what follows: burial steps on a host block under the
 * body, the rules that refuse or undo steps, decay of a fully buried body into a grave, and
 * unearthing by block break or by an audit of changed hosts. corpseOnDirt lays dirt and kills a
 * zombie on it, and dig clicks use, then waits 32 ticks so each click can count as a step. Records
 * come from CorpseTetherTest.record, and drops are counted as item entities in a fixed box around
 * the spawn points.
 */
package dev.lanvabex.server;

import static dev.lanvabex.server.CorpseTetherTest.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanvabex.TestGame;
import dev.lanvabex.config.ServerConfig;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.level.BlockEvent;

import org.junit.jupiter.api.Test;

class CorpseBurialTest {
    /**
     * A plain item built here with the shovel dig action and 59 durability, enough for the at most
     * 20 digs the loops make.
     */
    private static final Item SHOVEL = new Item(new Item.Properties().durability(59).toolActions(ToolActions.SHOVEL_DIG));

    /** Shovel use on a body lying on dirt sinks it step by step, wearing the shovel, until it is buried and gone from the client. */
    @Test
    void shovelBuriesBodyStepByStep() {
        try (TestGame game = new TestGame()) {
            UUID corpseId = corpseOnDirt(game);
            game.hold(InteractionHand.MAIN_HAND, new ItemStack(SHOVEL));
            dig(game, corpseId);
            ServerCorpseRecord record = record(game, corpseId);
            assertTrue(record.burialInProgress());
            assertEquals(1, record.burialSteps());
            // The host is the block recorded at the first step, here one of the dirt blocks laid
            // under the body.
            assertEquals(Blocks.DIRT, game.level.m_8055_(record.burialBlock()).m_60734_());
            // Twenty digs bound the loop, so a burial that never completes fails the check below
            // instead of looping forever.
            for (int i = 0; i < 20 && !record.fullyBuried(); i++) dig(game, corpseId);
            assertTrue(record.fullyBuried());
            assertEquals(record.burialSteps(), game.player.m_21205_().m_41773_(), "one durability a step");
            game.tick(5);
            assertNull(game.clientCorpse(corpseId), "the buried body leaves the client");
            game.restart();
            // After a restart the floor is laid again before ticking; without dirt under the body
            // the audit would find no host and unearth it, as the audit test shows.
            dirtFloor(game);
            game.tick(40);
            assertTrue(record(game, corpseId).fullyBuried());
        }
    }

    /** Rules: one step per 32 ticks, stone is no burial host, a body being buried cannot be carried, a changed host undoes a partial burial. */
    @Test
    void burialRules() {
        try (TestGame game = new TestGame()) {
            // At z = -6.5 the zombie lies outside the dirt floor (z -3..4), so its ground is
            // stone.
            UUID onStone = game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, -6.5));
            UUID corpseId = corpseOnDirt(game);
            game.hold(InteractionHand.MAIN_HAND, new ItemStack(SHOVEL));
            game.lookAtCorpse(onStone);
            game.minecraft.f_91066_.keyUse.click();
            game.tick(1);
            assertNull(record(game, onStone).burialBlock(), "stone is not shovel-mineable");

            game.lookAtCorpse(corpseId);
            game.minecraft.f_91066_.keyUse.click();
            game.tick(1);
            // The second use comes one tick after the first, well inside 32 ticks.
            game.minecraft.f_91066_.keyUse.click();
            game.tick(1);
            ServerCorpseRecord record = record(game, corpseId);
            assertEquals(1, record.burialSteps(), "a second step within 32 ticks is refused");

            // An empty hand and a short wait come first, then a carry request that must be refused
            // while the burial is in progress.
            game.hold(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            game.tick(4);
            ServerCorpseManager.setCarry(game.player, corpseId, true);
            assertFalse(ServerCorpseManager.isCarrying(game.player));

            // Replacing the host with stone mid-burial resets the steps to zero and clears the
            // client's burial flag within 20 ticks.
            game.setBlock(record.burialBlock(), Blocks.STONE.m_49966_());
            game.tick(20);
            assertFalse(record.burialInProgress());
            assertEquals(0, record.burialSteps());
            assertFalse(game.clientCorpse(corpseId).burialActive());
        }
    }

    /** A buried body decays into a grave that survives a restart; breaking its block drops the remains above it. */
    @Test
    void buriedBodyDecaysIntoGraveThatBreakingUnearths() {
        try (TestGame game = new TestGame()) {
            // Decay comes after 40 ticks; the 60-tick wait below passes that point, and the record
            // disappears as the grave forms.
            ServerConfig.BURIED_DECAY_TICKS.set(40);
            UUID corpseId = corpseOnDirt(game);
            BlockPos block = buryFully(game, corpseId);
            game.tick(60);
            assertNull(record(game, corpseId), "the body became a grave");
            game.restart();
            dirtFloor(game);
            game.tick(40);
            // Nothing has dropped yet, so the grave outlived the restart.
            assertEquals(0, count(game, Items.f_42678_));
            game.breakBlock(block);
            game.tick(1);
            assertEquals(1, count(game, Items.f_42678_));
            assertTrue(count(game, Items.f_42500_) >= 2);
            for (ItemEntity drop : game.level.m_6443_(ItemEntity.class, area(), item -> true)) {
                assertEquals(block.m_7494_(), BlockPos.m_274446_(drop.m_20182_()), "spilled in the block above the grave");
            }
        }
    }

    /** Rules: grave contents follow the burial config; a cancelled break keeps the grave, a break plus re-place in one tick unearths it. */
    @Test
    void graveContentsAndBreakEvents() {
        try (TestGame game = new TestGame()) {
            ServerConfig.BURIED_DECAY_TICKS.set(40);
            // A minimum of 3 above a maximum of 1 checks the reversed-bounds rule, and a skull
            // count of 2 shows in the f_42678_ total.
            ServerConfig.BURIED_BONE_MEAL_MIN.set(3);
            ServerConfig.BURIED_BONE_MEAL_MAX.set(1);
            ServerConfig.BURIED_SKELETON_SKULL_COUNT.set(2);
            UUID corpseId = corpseOnDirt(game);
            BlockPos block = buryFully(game, corpseId);
            game.tick(60);

            // Posting only the break event, with the block still in place, is the cancelled-break
            // case; 25 ticks later the grave is still there.
            MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(game.level, block, game.level.m_8055_(block), game.player));
            game.tick(25);
            assertEquals(0, count(game, Items.f_42678_), "a cancelled break leaves the grave");

            // The block is broken, set back to dirt and a place event posted within the same tick;
            // the grave still counts as unearthed.
            game.breakBlock(block);
            game.setBlock(block, Blocks.DIRT.m_49966_());
            MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(game.level, block, Blocks.DIRT.m_49966_(), game.player));
            game.tick(1);
            assertEquals(2, count(game, Items.f_42678_));
            assertEquals(3, count(game, Items.f_42499_), "a maximum below the minimum means the minimum");
        }
    }

    /** A buried body whose host turned into a non-host block without any event is found by the audit and its contents spill. */
    @Test
    void auditUnearthsBuriedBodyWhoseHostIsGone() {
        try (TestGame game = new TestGame()) {
            UUID corpseId = corpseOnDirt(game);
            CorpseInventory inventory = record(game, corpseId).inventory();
            // Counts every item the corpse holds before burial, so the spill can be checked to be
            // complete.
            int held = 0;
            for (int slot = 0; slot < inventory.generalSlotCount(); slot++) held += inventory.getGeneralItem(slot).m_41613_();
            assertTrue(held > 0);
            BlockPos block = buryFully(game, corpseId);
            // The host is swapped to stone with no block event, leaving the audit to find it
            // within 20 ticks.
            game.setBlock(block, Blocks.STONE.m_49966_());
            game.tick(20);
            assertNull(record(game, corpseId));
            assertEquals(held, game.level.m_6443_(ItemEntity.class, area(), item -> true).stream()
                    .mapToInt(item -> item.m_32055_().m_41613_()).sum());
        }
    }

    /** Dirt under the body; laid again after a restart, as the stand-in keeps no blocks. */
    private static void dirtFloor(TestGame game) {
        // Dirt at y 63 for x 0..7 and z -3..4 lies under the body spawned at (3.5, 64, 0.5).
        for (int x = 0; x <= 7; x++) {
            for (int z = -3; z <= 4; z++) game.setBlock(new BlockPos(x, 63, z), Blocks.DIRT.m_49966_());
        }
    }

    private static UUID corpseOnDirt(TestGame game) {
        dirtFloor(game);
        UUID corpseId = game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5));
        assertNotNull(corpseId);
        game.tick(60);
        return corpseId;
    }

    private static void dig(TestGame game, UUID corpseId) {
        game.lookAtCorpse(corpseId);
        game.minecraft.f_91066_.keyUse.click();
        // Waiting 32 ticks after each use matches the one-step-per-32-ticks rule, so every dig can
        // add a step.
        game.tick(32);
    }

    private static BlockPos buryFully(TestGame game, UUID corpseId) {
        // Hands the shovel to the player and digs until the body is fully buried, then returns the
        // host block position.
        game.hold(InteractionHand.MAIN_HAND, new ItemStack(SHOVEL));
        ServerCorpseRecord record = record(game, corpseId);
        for (int i = 0; i < 20 && !record.fullyBuried(); i++) dig(game, corpseId);
        assertTrue(record.fullyBuried());
        return record.burialBlock();
    }

    private static AABB area() {
        // A box 32 wide and 10 high around the spawn points, shared by the drop counts.
        return new AABB(-16, 60, -16, 16, 70, 16);
    }

    private static int count(TestGame game, Item item) {
        return game.level.m_6443_(ItemEntity.class, area(), entity -> entity.m_32055_().m_150930_(item))
                .stream().mapToInt(entity -> entity.m_32055_().m_41613_()).sum();
    }
}
