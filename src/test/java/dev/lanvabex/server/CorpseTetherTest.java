/*
 * Tests dragging a corpse on a lead and tying it to a fence, in a TestGame that runs a server and
 * its client together. The helpers build each scene in turn: corpse kills a mob at (3.5, 64, 0.5)
 * and lets it settle, startDrag use-clicks it with a lead, and clickBlock posts a Forge
 * right-click-block event for one block. Results are read from both sides: the server record's
 * fixed tether and the player's last chat message, the client renderer's canUntie, and lead item
 * entities counted near the origin. ServerConfig flags are switched mid-test, so the order of
 * steps inside each test matters.
 */
package dev.lanvabex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanvabex.TestGame;
import dev.lanvabex.client.render.CorpseTetherRenderer;
import dev.lanvabex.config.ServerConfig;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

class CorpseTetherTest {
    /**
     * From the corpse's spawn point the fence's block centre is about 3.6 blocks away horizontally
     * (dx 2, dz 3), while the far fence in tieRules at z 9 is about 9.2 away.
     */
    private static final BlockPos FENCE = new BlockPos(1, 64, 3);

    /** Right-clicking a body with a lead takes the lead and drags the body after the player; a second click drops the lead. */
    @Test
    void leadDragsBodyUntilClickedAgain() {
        // TestGame is closed when the block ends, even when an assertion throws.
        try (TestGame game = new TestGame()) {
            UUID corpseId = corpse(game, EntityType.ZOMBIE);
            startDrag(game, corpseId);
            // An empty main hand after one click shows that survival dragging consumes the lead.
            assertTrue(game.player.m_21205_().m_41619_(), "the lead is taken");
            assertTrue(CorpseTetherRenderer.canUntie(corpseId, game.player.m_20148_()), "the client shows the puller");
            assertLastMessage(game, "message.corpsebound.dragging");

            // From x 3.5 to x -5.5 is 9 blocks, under the 12 at which dragRules ends a drag, so
            // the pull lasts all 60 ticks and the anchor's x must cross below zero.
            game.minecraft.f_91074_.moveTo(-5.5, 64, 0.5, 90.0F, 0.0F);
            game.tick(60);
            Vec3 anchor = ServerCorpseManager.findCorpseAnchor(game.server, corpseId);
            assertTrue(anchor.f_82479_ < 0, "pulled toward the player: " + anchor);

            // The release needs an empty hand; the same use key with a lead starts a drag instead.
            game.lookAtCorpse(corpseId);
            game.hold(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            game.minecraft.f_91066_.keyUse.click();
            game.tick(1);
            assertFalse(CorpseTetherRenderer.canUntie(corpseId, game.player.m_20148_()));
            // The lead taken at the start comes back as one item entity.
            assertEquals(1, leads(game));
        }
    }

    /** Rules: no drag while dragging is disabled; instabuild keeps the lead and drops none; a puller 12+ blocks away loses the body. */
    @Test
    void dragRules() {
        try (TestGame game = new TestGame()) {
            UUID corpseId = corpse(game, EntityType.ZOMBIE);
            // With dragging off, the click changes nothing: the count of 1 and canUntie being
            // false both check that.
            ServerConfig.DRAGGING_ENABLED.set(false);
            startDrag(game, corpseId);
            assertEquals(1, game.player.m_21205_().m_41613_(), "the lead stays in hand");
            assertFalse(CorpseTetherRenderer.canUntie(corpseId, game.player.m_20148_()));

            ServerConfig.DRAGGING_ENABLED.set(true);
            // Creative mode is how this test gets instabuild.
            game.player.setGameMode(GameType.CREATIVE);
            startDrag(game, corpseId);
            assertEquals(1, game.player.m_21205_().m_41613_(), "instabuild keeps the lead");
            assertTrue(CorpseTetherRenderer.canUntie(corpseId, game.player.m_20148_()));
            // Moving to (-12.5, 14.5) puts the player about 21 blocks from the corpse's spawn
            // point (dx 16, dz 14), well past 12, so a single tick ends the drag.
            game.minecraft.f_91074_.moveTo(-12.5, 64, 14.5, 0, 0);
            game.tick(1);
            assertFalse(CorpseTetherRenderer.canUntie(corpseId, game.player.m_20148_()), "too far: the drag ends");
            assertEquals(0, leads(game), "no lead was reserved, none drops");

            // Back in survival the same drag takes the lead, so ending it at the same distance
            // drops that lead as one entity.
            game.player.setGameMode(GameType.SURVIVAL);
            startDrag(game, corpseId);
            game.minecraft.f_91074_.moveTo(-12.5, 64, 14.5, 0, 0);
            game.tick(1);
            assertEquals(1, leads(game), "the reserved lead drops");
        }
    }

    /** A right-click on a fence while dragging ties an upright body by the neck at the hanging length, kept over a restart; an empty-hand click unties it. */
    @Test
    void fenceClickHangsDraggedBodyAndEmptyHandUnties() {
        try (TestGame game = new TestGame()) {
            UUID corpseId = corpse(game, EntityType.ZOMBIE);
            game.setBlock(FENCE, Blocks.OAK_FENCE.m_49966_());
            startDrag(game, corpseId);
            // A canceled event with SUCCESS as its result means the mod handled the click itself.
            PlayerInteractEvent.RightClickBlock click = clickBlock(game, FENCE);
            assertTrue(click.isCanceled());
            assertEquals(InteractionResult.SUCCESS, click.getCancellationResult());
            FixedCorpseTether tether = record(game, corpseId).fixedTether();
            assertEquals(FENCE, tether.block());
            assertTrue(tether.neck());
            // An upright zombie hangs by the neck at 2.8, against the 1.25 a non-upright body gets
            // in tieRules.
            assertEquals(2.8, tether.length(), 1e-9);
            assertLastMessage(game, "message.corpsebound.neck_tethered");
            // A random UUID matches no player, so true here comes from the fixed anchor rather
            // than from a puller.
            assertTrue(CorpseTetherRenderer.canUntie(corpseId, UUID.randomUUID()), "the client knows the anchor");
            game.restart();
            // The fence is placed again before ticking; a tether whose fence is missing is
            // released within 20 ticks, which would undo the tie before the check.
            game.setBlock(FENCE, Blocks.OAK_FENCE.m_49966_());
            game.tick(40);
            // The whole loaded tether must equal the one before the restart: block, length and
            // neck flag.
            assertEquals(tether, record(game, corpseId).fixedTether(), "the tie is saved");

            game.lookAtCorpse(corpseId);
            game.hold(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            game.minecraft.f_91066_.keyUse.click();
            game.tick(1);
            // After an empty-handed click the record no longer holds a tether, and the lead used
            // for the drag drops.
            assertNull(record(game, corpseId).fixedTether());
            assertLastMessage(game, "message.corpsebound.untied");
            assertEquals(1, leads(game));
        }
    }

    /** Rules: non-upright bodies take the fixed rope length; blocks outside the fence tag, far fences and disabled tethers refuse. */
    @Test
    void tieRules() {
        try (TestGame game = new TestGame()) {
            UUID cowId = corpse(game, EntityType.f_20557_);
            game.setBlock(FENCE, Blocks.OAK_FENCE.m_49966_());
            startDrag(game, cowId);
            // The block under the origin is not in the fence tag, so the event is left unhandled.
            assertFalse(clickBlock(game, new BlockPos(1, 63, 0)).isCanceled(), "stone is no fence");
            BlockPos farFence = new BlockPos(1, 64, 9);
            game.setBlock(farFence, Blocks.OAK_FENCE.m_49966_());
            assertFalse(clickBlock(game, farFence).isCanceled(), "more than six blocks away");
            ServerConfig.FIXED_TETHERS_ENABLED.set(false);
            // All three refusals leave the record without a tether.
            assertFalse(clickBlock(game, FENCE).isCanceled(), "fixed tethers disabled");
            assertNull(record(game, cowId).fixedTether());

            ServerConfig.FIXED_TETHERS_ENABLED.set(true);
            // No new startDrag: the drag from before outlasts the three refused clicks and is tied
            // now.
            assertTrue(clickBlock(game, FENCE).isCanceled());
            FixedCorpseTether tether = record(game, cowId).fixedTether();
            assertFalse(tether.neck());
            assertEquals(1.25, tether.length(), 1e-9);
            assertLastMessage(game, "message.corpsebound.tethered");
        }
    }

    /** Auto-release: a tether whose fence is gone is released within a second and its lead drops. */
    @Test
    void tetherReleasedWhenFenceIsGone() {
        try (TestGame game = new TestGame()) {
            UUID corpseId = corpse(game, EntityType.ZOMBIE);
            game.setBlock(FENCE, Blocks.OAK_FENCE.m_49966_());
            startDrag(game, corpseId);
            clickBlock(game, FENCE);
            assertNotNull(record(game, corpseId).fixedTether());
            game.setBlock(FENCE, Blocks.f_50016_.m_49966_());
            // Twenty ticks is the one second the rule allows.
            game.tick(20);
            assertNull(record(game, corpseId).fixedTether());
            assertFalse(CorpseTetherRenderer.canUntie(corpseId, UUID.randomUUID()));
            assertEquals(1, leads(game));
        }
    }

    /** Legacy lengths: a stored hanging length of 1.75 loads as 2.8, and so do old neck tethers saved without a layout. */
    @Test
    void legacyHangingLengthsLoadAsCurrentOne() {
        try (TestGame game = new TestGame()) {
            // Saving the old value and restarting makes the config load it again from storage,
            // where 1.75 comes back as 2.8.
            ServerConfig.HANGING_ROPE_LENGTH.set(1.75);
            ServerConfig.HANGING_ROPE_LENGTH.save();
            game.restart();
            assertEquals(2.8, ServerConfig.HANGING_ROPE_LENGTH.get(), 1e-9);
        }
        // The second half needs no game: it round-trips NBT through FixedCorpseTether alone.
        CompoundTag root = new CompoundTag();
        new FixedCorpseTether(FENCE, 1.25, true).save(root);
        // save writes under "FixedTether"; removing "Layout" makes the tag look like one saved
        // before layouts.
        root.m_128469_("FixedTether").m_128473_("Layout");
        assertEquals(2.8, FixedCorpseTether.load(root).length(), 1e-9);
        root.m_128469_("FixedTether").m_128379_("Neck", false);
        // Once Neck is false the stored 1.25 is kept, so only neck tethers are moved to 2.8.
        assertEquals(1.25, FixedCorpseTether.load(root).length(), 1e-9);
    }

    /**
     * The mob is killed at (3.5, 64, 0.5) and ticked 60 times so the body has settled and reached
     * the client before anyone aims at it.
     */
    private static UUID corpse(TestGame game, EntityType<?> type) {
        UUID corpseId = game.kill((net.minecraft.world.entity.LivingEntity) game.spawn(type, 3.5, 64, 0.5));
        assertNotNull(corpseId);
        game.tick(60);
        return corpseId;
    }

    /**
     * One tick after the click lets the server handle the use and the client receive the result.
     */
    private static void startDrag(TestGame game, UUID corpseId) {
        game.lookAtCorpse(corpseId);
        game.hold(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42655_));
        game.minecraft.f_91066_.keyUse.click();
        game.tick(1);
    }

    /**
     * Skips the client and posts the Forge event straight from the server player, with a hit on
     * the block's top face; callers read its cancel state.
     */
    private static PlayerInteractEvent.RightClickBlock clickBlock(TestGame game, BlockPos pos) {
        Vec3 hit = Vec3.m_82512_(pos);
        return ForgeHooks.onRightClickBlock(game.player, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(hit, Direction.UP, pos, false));
    }

    static ServerCorpseRecord record(TestGame game, UUID corpseId) {
        return ServerCorpseManager.findBiologicalCorpse(game.server, corpseId);
    }

    /**
     * Both sides go through getString, so the last message is compared as rendered text of the
     * given key.
     */
    static void assertLastMessage(TestGame game, String key) {
        List<Component> messages = game.player.getMessages();
        assertFalse(messages.isEmpty());
        assertEquals(Component.m_237115_(key).getString(), messages.get(messages.size() - 1).getString());
    }

    /**
     * Counts lead item entities in a box from -16 to 16 on x and z and 60 to 70 in height, which
     * covers the corpse's start and the places the player walks to.
     */
    private static long leads(TestGame game) {
        return game.level.m_6443_(ItemEntity.class, new AABB(-16, 60, -16, 16, 70, 16),
                item -> item.m_32055_().m_150930_(Items.f_42655_)).size();
    }
}
