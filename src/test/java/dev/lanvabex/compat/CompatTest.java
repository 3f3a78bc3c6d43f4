package dev.lanvabex.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raiiiden.ragdollified.PhysicsHooks;

import dev.lanvabex.TestGame;
import dev.lanvabex.client.EpicFightCarryCompat;
import dev.lanvabex.config.ServerConfig;
import dev.lanvabex.server.ServerCorpseManager;
import dev.tr7zw.firstperson.api.ActivationHandler;
import dev.tr7zw.firstperson.api.FirstPersonAPI;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.junit.jupiter.api.Test;

import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.forgeevent.InitAnimatorEvent;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;

class CompatTest {
    static {
        // Ragdollified's death handler, on the bus as the mod puts it there.
        MinecraftForge.EVENT_BUS.register(PhysicsHooks.class);
    }

    /** With Ragdollified present, a death Corpsebound owns is never ragdolled, and one no corpse claims is ragdolled once, after the tick. */
    @Test
    void ragdollifiedSkipsOwnedDeathsAndReplaysUnclaimedOnes() {
        PhysicsHooks.HANDLED.clear();
        try (TestGame game = withMod("ragdollified")) {
            assertNotNull(game.kill(game.spawn(EntityType.ZOMBIE, 2.5, 64, 0.5)));
            Zombie fly = corpseFly(game);
            assertNull(game.kill(fly), "a corpse fly leaves no corpse");
            assertTrue(PhysicsHooks.HANDLED.isEmpty(), "both deaths are held back");
            game.tick(1);
            assertEquals(List.of(fly), PhysicsHooks.HANDLED, "the unclaimed death is replayed");
            game.tick(5);
            assertEquals(List.of(fly), PhysicsHooks.HANDLED, "and only once");
        } finally {
            ModList.get().setLoaded("ragdollified", false);
        }
    }

    /** Rules: deaths Corpsebound will not own go straight to Ragdollified, and only the held entity itself claims its death. */
    @Test
    void ragdollifiedBridgeRules() {
        PhysicsHooks.HANDLED.clear();
        try (TestGame game = withMod("ragdollified")) {
            ServerConfig.RAGDOLLIFIED_COMPAT.set(false);
            Zombie unshared = game.spawn(EntityType.ZOMBIE, 2.5, 64, 0.5);
            game.kill(unshared);
            ServerConfig.RAGDOLLIFIED_COMPAT.set(true);
            ServerConfig.PLAYERS_ONLY.set(true);
            Zombie notPlayer = game.spawn(EntityType.ZOMBIE, 2.5, 64, 2.5);
            game.kill(notPlayer);
            ServerConfig.PLAYERS_ONLY.set(false);
            LivingEntity slime = game.spawn(EntityType.SLIME, 0.5, 64, 3.5);
            game.kill(slime);
            assertEquals(List.of(unshared, notPlayer, slime), PhysicsHooks.HANDLED, "compatibility off, players only, no corpse for slimes");

            Zombie fly = corpseFly(game);
            game.kill(fly);
            Zombie impostor = EntityType.ZOMBIE.m_20615_(game.level);
            impostor.m_20084_(fly.m_20148_());
            RagdollifiedDeathBridge.owned(impostor, UUID.randomUUID());
            game.tick(1);
            assertEquals(List.of(unshared, notPlayer, slime, fly), PhysicsHooks.HANDLED, "another entity's claim does not count");
        } finally {
            ModList.get().setLoaded("ragdollified", false);
        }
    }

    /** With Epic Fight present, a creature that leaves a corpse dies in Epic Fight's empty animation; slimes and, with players only, other creatures keep their own; Epic Fight's renderer never takes the corpse's place. */
    @Test
    void epicFightDeathMotionIsEmptiedForCorpseCreatures() {
        try (TestGame game = withMod("epicfight")) {
            EpicFightDeathCompat.register();
            ModLoadingContext.modEventBus("corpsebound").post(new FMLClientSetupEvent());
            Zombie zombie = game.spawn(EntityType.ZOMBIE, 2.5, 64, 0.5);
            assertSame(Animations.EMPTY_ANIMATION, deathAnimation(zombie));
            assertSame(Animations.BIPED_DEATH, deathAnimation(game.spawn(EntityType.SLIME, 0.5, 64, 3.5)));
            ServerConfig.PLAYERS_ONLY.set(true);
            assertSame(Animations.BIPED_DEATH, deathAnimation(zombie));
            assertSame(Animations.EMPTY_ANIMATION, deathAnimation(game.player));
            ServerConfig.PLAYERS_ONLY.set(false);
            assertFalse(EpicFightCarryCompat.controlsDeathRenderer(zombie));
            assertNotNull(game.kill(zombie));
        } finally {
            ModList.get().setLoaded("epicfight", false);
        }
    }

    /** With FirstPerson Model present, the client setup registers a handler that keeps its first-person model off while the local player carries a corpse. */
    @Test
    void firstPersonModelIsKeptOffWhileCarrying() {
        try (TestGame game = withMod("firstperson")) {
            ModLoadingContext.modEventBus("corpsebound").post(new FMLClientSetupEvent());
            ActivationHandler handler = FirstPersonAPI.HANDLERS.get(0);
            UUID corpseId = game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5));
            game.tick(60);
            assertFalse(handler.preventFirstperson());
            game.lookAtCorpse(corpseId);
            ServerCorpseManager.setCarry(game.player, corpseId, true);
            game.tick(1);
            assertTrue(handler.preventFirstperson());
        } finally {
            ModList.get().setLoaded("firstperson", false);
        }
    }

    /** The lookup the Remains mixins call finds an entity's fresh corpse, within the age window only. */
    @Test
    void remainsLookupFindsOnlyFreshCorpses() {
        try (TestGame game = new TestGame()) {
            Zombie zombie = game.spawn(EntityType.ZOMBIE, 2.5, 64, 0.5);
            UUID corpseId = game.kill(zombie);
            assertNotNull(corpseId);
            assertEquals(corpseId, ServerCorpseManager.findNewCorpseId(game.server, zombie.m_20148_(), 200));
            assertNull(ServerCorpseManager.findNewCorpseId(game.server, UUID.randomUUID(), 200));
            assertNull(ServerCorpseManager.findNewCorpseId(null, zombie.m_20148_(), 200));
            game.tick(240);
            assertNull(ServerCorpseManager.findNewCorpseId(game.server, zombie.m_20148_(), 200), "older than the window");
            assertEquals(corpseId, ServerCorpseManager.findNewCorpseId(game.server, zombie.m_20148_(), 1000));
        }
    }

    /** The public anchor lookup places a corpse, and knows no other. */
    @Test
    void anchorLookupPlacesTheCorpse() {
        try (TestGame game = new TestGame()) {
            UUID corpseId = game.kill(game.spawn(EntityType.ZOMBIE, 2.5, 64, 0.5));
            game.tick(40);
            Vec3 anchor = ServerCorpseManager.findCorpseAnchor(game.server, corpseId);
            assertTrue(anchor.m_82554_(new Vec3(2.5, 64, 0.5)) < 2.0, "at the body: " + anchor);
            assertNull(ServerCorpseManager.findCorpseAnchor(game.server, UUID.randomUUID()));
        }
    }

    /** The other mod counts as loaded, as the mod's presence checks see it. */
    private static TestGame withMod(String modId) {
        ModList.get().setLoaded(modId, true);
        return new TestGame();
    }

    /** A zombie marked as a corpse fly: its death leaves no corpse. */
    private static Zombie corpseFly(TestGame game) {
        Zombie fly = game.spawn(EntityType.ZOMBIE, -2.5, 64, 0.5);
        fly.getPersistentData().m_128362_("lanvabex:fly_corpse", UUID.randomUUID());
        return fly;
    }

    /** Epic Fight sets up the entity's animator, its death motion playing its own death animation. */
    private static AssetAccessor deathAnimation(LivingEntity entity) {
        Animator animator = new Animator();
        animator.addLivingAnimation(LivingMotions.DEATH, Animations.BIPED_DEATH);
        MinecraftForge.EVENT_BUS.post(new InitAnimatorEvent(new EntityPatch(entity), animator));
        return animator.livingAnimations.get(LivingMotions.DEATH);
    }
}
