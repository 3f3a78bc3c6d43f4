/*
 * Checks how hoppers and hopper minecarts drain corpse inventories, and when long hopper contact
 * disposes of a corpse. The world tests build a zombie corpse wearing 20 of one item in its head
 * slot. They then place a hopper block under its anchor or a cart at it, tick the game, and count
 * container contents and spilled items. The last test drives HopperDisposalState directly with
 * chosen tick numbers to pin down its gap rule.
 */
package dev.lanvabex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.lanvabex.TestGame;
import dev.lanvabex.config.ServerConfig;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.vehicle.MinecartHopper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CorpseHopperTest {
    /** A hopper under a corpse pulls one item per pass; after 200 ticks of contact the corpse goes and the rest spills at the hopper. */
    @Test
    void hopperUnderCorpseDrainsAndDisposesIt() {
        try (TestGame game = new TestGame()) {
            UUID id = corpseWithLeather(game);
            HopperBlockEntity hopper = hopperUnder(game, id, true);
            // At one pull per hopper pass of about 8 ticks, 80 ticks give roughly 10 items. The
            // range 9 to 11 allows for where the first pull falls in the cooldown.
            game.tick(80);
            int early = count(hopper, null);
            assertTrue(early >= 9 && early <= 11, "items pulled in 80 ticks: " + early);
            assertNotNull(game.clientCorpse(id));
            // 150 more ticks take total contact past 200, so the corpse must be gone by now.
            game.tick(150);
            assertNull(game.clientCorpse(id));
            BlockPos pos = BlockPos.m_274561_(hopper.m_6343_(), hopper.m_6358_(), hopper.m_6446_());
            int spilled = 0;
            // Collects loose stacks of the worn item found around the hopper block.
            for (ItemEntity item : game.level.m_6443_(ItemEntity.class, new AABB(pos).m_82377_(0, 1, 0), e -> true)) {
                if (item.m_32055_().m_150930_(Items.f_42454_)) spilled += item.m_32055_().m_41613_();
            }
            // The item pulled into the hopper plus what spilled must add up to the 20 the zombie
            // wore.
            assertEquals(20, spilled + count(hopper, Items.f_42454_));
        }
    }

    /** Rules: a disabled hopper takes nothing, and player corpses feed hoppers only with corpseAutomation.hopperPlayerCorpses. */
    @Test
    void disabledHoppersAndPlayerCorpsesAreLeftAlone() {
        try (TestGame game = new TestGame()) {
            UUID zombie = corpseWithLeather(game);
            // The zombie's hopper is placed disabled. The player's hopper, placed later, is
            // enabled, so only the config setting can keep it empty.
            HopperBlockEntity disabled = hopperUnder(game, zombie, false);
            ServerPlayer other = new ServerPlayer(game.server, game.level, new GameProfile(UUID.randomUUID(), "Other"));
            other.moveTo(-4.5, 64, 0.5, 0, 0);
            game.server.m_6846_().addPlayer(other, game.level);
            other.m_150109_().m_36054_(new ItemStack(Items.f_42500_, 5));
            // Killed by 100 generic damage; the corpse id is then looked up by the player's UUID.
            other.m_6469_(new DamageSource(DamageTypes.GENERIC), 100.0F);
            UUID player = ServerCorpseManager.findNewCorpseId(game.server, other.m_20148_(), 200);
            game.tick(40);
            HopperBlockEntity playerHopper = hopperUnder(game, player, true);
            // 240 ticks is longer than the contact that disposed of a corpse in the first test,
            // yet both corpses must remain with both hoppers empty.
            game.tick(240);
            assertEquals(0, count(disabled, null));
            assertEquals(0, count(playerHopper, null));
            assertNotNull(game.clientCorpse(zombie));
            assertNotNull(game.clientCorpse(player));
            // Turning the setting on mid-game must take effect quickly: 16 ticks cover about two
            // hopper passes.
            ServerConfig.HOPPER_PLAYER_CORPSES.set(true);
            game.tick(16);
            assertTrue(count(playerHopper, Items.f_42500_) > 0);
        }
    }

    /** Rules: an enabled hopper cart at a corpse pulls items too, but a burning corpse is never disposed of. */
    @Test
    void cartPullsFromBurningCorpseWithoutDisposingIt() {
        try (TestGame game = new TestGame()) {
            UUID id = corpseWithLeather(game);
            Vec3 at = ServerCorpseManager.findCorpseAnchor(game.server, id);
            MinecartHopper cart = game.spawn(EntityType.HOPPER_MINECART, at.f_82479_, 64, at.f_82481_);
            // Fire at the anchor's block keeps the corpse burning while the cart sits on it.
            game.setBlock(BlockPos.m_274446_(at), Blocks.FIRE.m_49966_());
            game.tick(240);
            assertNotNull(game.clientCorpse(id));
            assertTrue(game.clientCorpse(id).burning());
            // At least 25 items after 240 ticks shows the cart kept pulling, even though the
            // contact was long enough to dispose of a corpse that was not burning.
            assertTrue(count(cart, null) >= 25, "cart holds " + count(cart, null));
        }
    }

    /** Rule: disposal counts contact only across gaps of at most eight ticks. */
    @Test
    void disposalCountsOnlyShortGaps() {
        HopperDisposalState disposal = new HopperDisposalState();
        // Trace: contact at 100 starts the count, and 108 is an 8-tick gap, so it adds 8. The
        // contact at 120 comes after a 12-tick gap and adds nothing, leaving 8.
        assertFalse(disposal.advance(true, 100));
        assertFalse(disposal.advance(true, 108));
        assertFalse(disposal.advance(true, 120));
        assertEquals(8, disposal.ticks());
        // A no-contact call at 124 adds nothing. The contact at 128 after it also adds nothing,
        // although only 4 ticks passed. The count stays at 8 rather than resetting.
        assertFalse(disposal.advance(false, 124));
        assertFalse(disposal.advance(true, 128));
        assertEquals(8, disposal.ticks());
        long tick = 128;
        while (!disposal.advance(true, tick += 8)) assertTrue(disposal.ticks() < 200);
        assertEquals(200, disposal.ticks());
    }

    private static UUID corpseWithLeather(TestGame game) {
        Zombie zombie = game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5);
        // Twenty of one item in the head slot give the corpse a known stock to count against.
        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42454_, 20));
        UUID id = game.kill(zombie);
        game.tick(40);
        return id;
    }

    /** Replaces the floor block under the corpse's anchor with a hopper. */
    private static HopperBlockEntity hopperUnder(TestGame game, UUID id, boolean enabled) {
        BlockPos pos = BlockPos.m_274446_(ServerCorpseManager.findCorpseAnchor(game.server, id)).m_7495_();
        // The hopper's enabled property comes from the flag, so passing false gives a hopper that
        // must take nothing.
        game.setBlock(pos, Blocks.HOPPER.m_49966_().m_61124_(HopperBlock.f_54022_, enabled));
        return (HopperBlockEntity) game.level.m_7702_(pos);
    }

    /**
     * A null item counts every stack in the container; otherwise only stacks matching the item are
     * counted.
     */
    private static int count(Container container, Item item) {
        int total = 0;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (item == null || stack.m_150930_(item)) total += stack.m_41613_();
        }
        return total;
    }
}
