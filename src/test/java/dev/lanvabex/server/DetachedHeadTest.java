/*
 * Tests detached heads: a lethal Iron & Blood headshot can split a corpse's head off, and the head
 * then has its own physics and sleep, catches fire, is knocked about, buried or taken as an item.
 * A headshot is made by posting an IronBloodDamageEvent for "HEAD" and then killing with the same
 * player damage source; the static block binds the compat hook once for the class. restingHead
 * builds the common scene of a settled head the player is aiming at, and later tests act on it by
 * key clicks or by direct ServerCorpseManager calls. Checks read both the server record (spawn
 * packet flags, physics, detachedHeadState) and the client SimulatedCorpse.
 */
package dev.lanvabex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ironblood.api.IronBloodDamageEvent;
import com.mojang.authlib.GameProfile;

import dev.lanvabex.CorpseDeathCause;
import dev.lanvabex.CorpseHeadItem;
import dev.lanvabex.TestGame;
import dev.lanvabex.client.physics.SimulatedCorpse;
import dev.lanvabex.compat.IronBloodHeadshotCompat;
import dev.lanvabex.config.ServerConfig;
import dev.lanvabex.network.DetachedHeadActionPacket;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.Test;

class DetachedHeadTest {
    /**
     * Its durability gives the burial loop a counter that rises by one with each dig step.
     */
    private static final Item SHOVEL = new Item(new Item.Properties().durability(250).toolActions(ToolActions.SHOVEL_DIG));

    static {
        // Iron & Blood is present when the mod binds its headshot hook.
        ModList.get().setLoaded("iron_and_blood", true);
        IronBloodHeadshotCompat.register();
        // Only register() runs while the flag is set.
        ModList.get().setLoaded("iron_and_blood", false);
    }

    /** The player's lethal hit, which Iron & Blood resolves as a headshot. */
    private static UUID headshot(TestGame game, LivingEntity entity) {
        // The same source object goes to both the event and the lethal kill.
        DamageSource source = new DamageSource(DamageTypes.PLAYER_ATTACK, game.player, game.player);
        MinecraftForge.EVENT_BUS.post(new IronBloodDamageEvent(entity, source, "HEAD"));
        return game.kill(entity, source);
    }

    /** Ticks until body and head sleep (bounded). */
    private static void settle(TestGame game, ServerCorpseRecord corpse) {
        // Stops only when body and head both sleep; if 2000 ticks pass first it returns quietly
        // and later assertions fail instead.
        for (int tick = 0; tick < 2000 && !(corpse.physics().sleeping() && corpse.physics().detachedHeadSleeping()); tick++) {
            game.tick(1);
        }
    }

    private static ServerCorpseRecord record(TestGame game, UUID id) {
        return ServerCorpseManager.findBiologicalCorpse(game.server, id);
    }

    /** A zombie corpse whose head lies apart on the floor, with the player looking at the head. */
    private static UUID restingHead(TestGame game) {
        // Chance 1.0 makes the headshot always detach the head of a non-compact rig.
        ServerConfig.HEADSHOT_DETACH_CHANCE.set(1.0);
        UUID id = headshot(game, game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5));
        settle(game, record(game, id));
        // Aims at the centre of the client's head bounds at partial tick 1.0.
        game.lookAt(game.clientCorpse(id).detachedHeadInteractionBounds(1.0F).m_82399_());
        return id;
    }

    /** Without Iron & Blood a death never detaches the head; a lethal headshot does, and the head settles alone. */
    @Test
    void lethalHeadshotDetachesHeadThatSettlesOnItsOwn() {
        try (TestGame game = new TestGame()) {
            ServerConfig.HEADSHOT_DETACH_CHANCE.set(1.0);
            // A plain kill with no headshot event, at x -3.5, away from the other corpse.
            UUID plain = game.kill(game.spawn(EntityType.ZOMBIE, -3.5, 64, 0.5));
            assertFalse(record(game, plain).spawnPacket().headDetached());

            // Spawned one block higher so the head has to fall; its centre must end between 64 and
            // 64.5, on the floor.
            UUID id = headshot(game, game.spawn(EntityType.ZOMBIE, 3.5, 65, 0.5));
            ServerCorpseRecord corpse = record(game, id);
            assertTrue(corpse.spawnPacket().headDetached());
            assertEquals(CorpseDeathCause.DECAPITATED, corpse.visualState().cause());
            settle(game, corpse);
            assertTrue(corpse.physics().detachedHeadSleeping());
            double headY = corpse.physics().detachedHeadCenter().f_82480_;
            assertTrue(headY > 64.0 && headY < 64.5, "head rests on the floor: " + headY);
            SimulatedCorpse client = game.clientCorpse(id);
            assertTrue(client.headDetached());
            assertNotNull(client.detachedHeadInteractionBounds(1.0F));
            // A corpse that kept its head has no head bounds on the client.
            assertNull(game.clientCorpse(plain).detachedHeadInteractionBounds(1.0F));
        }
    }

    /** Rules: no detachment at chance 0 nor for compact rigs, even at chance 1. */
    @Test
    void headDetachmentNeedsChanceAndNonCompactRig() {
        try (TestGame game = new TestGame()) {
            ServerConfig.HEADSHOT_DETACH_CHANCE.set(0.0);
            assertFalse(record(game, headshot(game, game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5))).spawnPacket().headDetached());
            ServerConfig.HEADSHOT_DETACH_CHANCE.set(1.0);
            // The second mob type is a compact rig, refused even at chance 1.
            assertFalse(record(game, headshot(game, game.spawn(EntityType.f_20555_, -3.5, 64, 0.5))).spawnPacket().headDetached());
        }
    }

    /** An empty-handed use on the head gives a player head carrying the corpse's appearance, and the client stops showing it. */
    @Test
    void emptyHandedUseTakesHeadAsItem() {
        try (TestGame game = new TestGame()) {
            UUID id = restingHead(game);
            game.minecraft.f_91066_.keyUse.click();
            game.tick(1);
            // The taken item names this corpse in its appearance data; the server and client flags
            // both record the pickup, and the client drops the head's bounds.
            assertEquals(id, CorpseHeadItem.appearance(takenHead(game)).corpseId());
            assertTrue(record(game, id).spawnPacket().headCollected());
            assertTrue(game.clientCorpse(id).headCollected());
            assertNull(game.clientCorpse(id).detachedHeadInteractionBounds(1.0F));
        }
    }

    /** Rules: refused with a held item; a player's head names its owner; a skeleton gives a skeleton skull. */
    @Test
    void takingHeadNeedsEmptyHandsAndFollowsTheCorpse() {
        try (TestGame game = new TestGame()) {
            UUID id = restingHead(game);
            // Holding an item makes the direct call refuse, so the head stays uncollected.
            game.hold(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42500_));
            ServerCorpseManager.takePlayerHead(game.player, id);
            assertFalse(record(game, id).spawnPacket().headCollected());

            // A second server player is added and killed by headshot so its head item can carry
            // its name.
            ServerPlayer other = new ServerPlayer(game.server, game.level, new GameProfile(UUID.randomUUID(), "Other"));
            other.moveTo(-3.5, 64, 0.5, 0, 0);
            game.server.m_6846_().addPlayer(other, game.level);
            UUID playerCorpse = headshot(game, other);
            settle(game, record(game, playerCorpse));
            game.hold(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            game.lookAt(record(game, playerCorpse).physics().detachedHeadCenter());
            ServerCorpseManager.takePlayerHead(game.player, playerCorpse);
            assertEquals("Other", takenHead(game).m_41783_().m_128469_("SkullOwner").m_128461_("Name"));

            game.player.m_150109_().m_6211_();
            // A one-tick skeleton delay turns the zombie corpse skeletal, so its head gives the
            // skull item instead of a player head.
            ServerConfig.SURFACE_SKELETON_TICKS.set(1);
            game.lookAt(record(game, id).physics().detachedHeadCenter());
            ServerCorpseManager.takePlayerHead(game.player, id);
            assertTrue(game.player.m_150109_().items.stream().anyMatch(stack -> stack.m_150930_(Items.f_42678_)));
        }
    }

    /**
     * Dirt at y 63 from x -4 to 8 and z -4 to 4 gives the head diggable ground to be buried in.
     */
    private static void dirtFloor(TestGame game) {
        for (int x = -4; x <= 8; x++) {
            for (int z = -4; z <= 4; z++) game.setBlock(new BlockPos(x, 63, z), Blocks.DIRT.m_49966_());
        }
    }

    /**
     * Calls the server handler directly, skipping the client click and the packet, so timing is
     * set by the test's ticks alone.
     */
    private static void act(TestGame game, UUID id, DetachedHeadActionPacket.Action action) {
        ServerCorpseManager.interactDetachedHead(game.player, id, action, InteractionHand.MAIN_HAND);
    }

    /**
     * Returns the first player-head stack; orElseThrow fails the test when none was given.
     */
    private static ItemStack takenHead(TestGame game) {
        return game.player.m_150109_().items.stream()
                .filter(stack -> stack.m_150930_(Items.f_42680_)).findFirst().orElseThrow();
    }

    /** Fire ignites the head, an attack knocks it awake, a shovel buries it step by step until it is gone. */
    @Test
    void headIsIgnitedHitAndBuried() {
        try (TestGame game = new TestGame()) {
            dirtFloor(game);
            UUID id = restingHead(game);
            ServerCorpseRecord corpse = record(game, id);
            game.hold(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42409_));
            game.minecraft.f_91066_.keyUse.click();
            game.tick(1);
            // One use of this item lights the head on the server and shows it burning on the
            // client; the held stack's counter reads 1 afterwards.
            assertTrue(corpse.detachedHeadState().burn.burning());
            assertTrue(game.clientCorpse(id).detachedHeadBurning());
            assertEquals(1, game.player.m_21205_().m_41773_());

            game.hold(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            settle(game, corpse);
            // The attack key is used after the head has settled, so waking it can only come from
            // the knock.
            game.minecraft.f_91066_.keyAttack.click();
            game.tick(1);
            assertFalse(corpse.physics().detachedHeadSleeping(), "the knock wakes the head");
            settle(game, corpse);

            game.hold(InteractionHand.MAIN_HAND, new ItemStack(SHOVEL));
            game.lookAt(game.clientCorpse(id).detachedHeadInteractionBounds(1.0F).m_82399_());
            // Each click is followed by 33 ticks, longer than the dig throttle, so every click
            // counts; after the third the head is gone, its fire is out and the client sees it as
            // collected.
            for (int step = 1; step <= 3; step++) {
                assertFalse(game.clientCorpse(id).headCollected());
                game.minecraft.f_91066_.keyUse.click();
                game.tick(33);
                assertEquals(step, game.player.m_21205_().m_41773_());
            }
            assertFalse(corpse.detachedHeadState().burn.burning());
            assertFalse(corpse.hasDetachedHead());
            assertTrue(game.clientCorpse(id).headCollected());
        }
    }

    /** Rules: hits and digs are throttled; an ashed head crumbles on the third hit. */
    @Test
    void headActionsAreThrottledAndAshedHeadCrumbles() {
        try (TestGame game = new TestGame()) {
            dirtFloor(game);
            UUID id = restingHead(game);
            ServerCorpseRecord corpse = record(game, id);
            game.hold(InteractionHand.MAIN_HAND, new ItemStack(SHOVEL));
            act(game, id, DetachedHeadActionPacket.Action.BURY);
            // At 31 ticks the second dig is refused and steps stay at 1; one more tick makes 32,
            // and the third dig counts.
            game.tick(31);
            act(game, id, DetachedHeadActionPacket.Action.BURY);
            assertEquals(1, corpse.detachedHeadState().burialSteps);
            game.tick(1);
            act(game, id, DetachedHeadActionPacket.Action.BURY);
            assertEquals(2, corpse.detachedHeadState().burialSteps);

            UUID ashId = restingHead(game);
            ServerCorpseRecord ash = record(game, ashId);
            // Loading a tag with Ashed set turns the head to ash without burning it.
            CompoundTag ashed = new CompoundTag();
            ashed.m_128379_("Ashed", true);
            ash.detachedHeadState().burn.load(ashed);
            game.hold(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            // Each round sends two hits at once and waits 5 ticks; the head survives hits one and
            // two and is gone after the third, and ashHits ending at 3 shows the second hit of
            // each round was dropped.
            for (int hit = 1; hit <= 3; hit++) {
                act(game, ashId, DetachedHeadActionPacket.Action.HIT);
                act(game, ashId, DetachedHeadActionPacket.Action.HIT);
                assertEquals(hit < 3, ash.hasDetachedHead(), "hit " + hit);
                game.tick(5);
            }
            assertEquals(3, ash.detachedHeadState().ashHits);
        }
    }
}
