package dev.lanvabex.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanvabex.TestGame;
import dev.lanvabex.client.EpicFightCarryCompat;
import dev.lanvabex.client.FirstPersonModelCarryCompat;
import dev.lanvabex.config.ServerConfig;
import dev.lanvabex.mixin.IronBloodIdentityMixin;
import dev.lanvabex.mixin.SadCorpseboundIdentityMixin;
import dev.lanvabex.server.ServerCorpseManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class CompatTest {
    /** J36: with Ragdollified present, a death Corpsebound owns is held back, claimed by its corpse and dropped at the tick's end. */
    @Test
    void ragdollifiedDeathIsHeldAndClaimedByTheCorpse() throws Exception {
        try (TestGame game = withMod("ragdollified")) {
            Zombie zombie = game.spawn(EntityType.ZOMBIE, 2.5, 64, 0.5);
            UUID corpseId = game.kill(zombie);
            assertNotNull(corpseId);
            assertEquals(corpseId, owner(game, zombie));
            game.tick(1);
            assertNull(pending().get(game.server), "flushed at the end of the server tick");
        } finally {
            ModList.get().setLoaded("ragdollified", false);
        }
    }

    /** J36 rules: deaths that are not held back, who may claim one, and unclaimed deaths dropped while Ragdollified's handler is unreachable. */
    @Test
    void ragdollifiedBridgeRules() throws Exception {
        try (TestGame game = withMod("ragdollified")) {
            Zombie zombie = game.spawn(EntityType.ZOMBIE, 2.5, 64, 0.5);
            LivingDeathEvent canceled = death(zombie);
            canceled.setCanceled(true);
            assertFalse(RagdollifiedDeathBridge.defer(canceled));
            ServerConfig.PLAYERS_ONLY.set(true);
            assertFalse(RagdollifiedDeathBridge.defer(death(zombie)), "players only");
            ServerConfig.PLAYERS_ONLY.set(false);
            ServerConfig.RAGDOLLIFIED_COMPAT.set(false);
            assertFalse(RagdollifiedDeathBridge.defer(death(zombie)), "compatibility off");
            ServerConfig.RAGDOLLIFIED_COMPAT.set(true);
            assertFalse(RagdollifiedDeathBridge.defer(death(game.spawn(EntityType.SLIME, 0.5, 64, 3.5))), "no corpse for slimes");

            assertTrue(RagdollifiedDeathBridge.defer(death(zombie)));
            Zombie impostor = EntityType.ZOMBIE.m_20615_(game.level);
            impostor.m_20084_(zombie.m_20148_());
            RagdollifiedDeathBridge.owned(impostor, UUID.randomUUID());
            assertNull(owner(game, zombie), "only the queued entity claims");
            RagdollifiedDeathBridge.forget(game.server);
            assertNull(pending().get(game.server));

            Zombie fly = game.spawn(EntityType.ZOMBIE, -2.5, 64, 0.5);
            fly.getPersistentData().m_128362_("lanvabex:fly_corpse", UUID.randomUUID());
            assertNull(game.kill(fly), "a corpse fly leaves no corpse");
            assertNull(owner(game, fly), "held but unclaimed");
            game.tick(1);
            assertNull(pending().get(game.server), "dropped although Ragdollified's handler is absent");
        } finally {
            ModList.get().setLoaded("ragdollified", false);
        }
    }

    /** J37: with Epic Fight present but its API absent, the client setup and server hook switch themselves off and the death render stays Corpsebound's. */
    @Test
    void epicFightWithoutItsApiKeepsCorpseboundRendering() throws Exception {
        try (TestGame game = withMod("epicfight")) {
            ModLoadingContext.modEventBus("corpsebound").post(new FMLClientSetupEvent());
            EpicFightDeathCompat.register();
            assertTrue(flag(EpicFightCarryCompat.class, "registered") && flag(EpicFightDeathCompat.class, "registered"));
            assertFalse(flag(EpicFightCarryCompat.class, "enabled") || flag(EpicFightDeathCompat.class, "enabled"));
            Zombie zombie = game.spawn(EntityType.ZOMBIE, 2.5, 64, 0.5);
            assertFalse(EpicFightCarryCompat.controlsDeathRenderer(zombie));
            assertNotNull(game.kill(zombie));
        } finally {
            ModList.get().setLoaded("epicfight", false);
        }
    }

    /** J40: with FirstPerson Model present but its API absent, the client setup registers no activation handler. */
    @Test
    void firstPersonModelWithoutItsApiRegistersNoHandler() throws Exception {
        try (TestGame game = withMod("firstperson")) {
            ModLoadingContext.modEventBus("corpsebound").post(new FMLClientSetupEvent());
            assertTrue(flag(FirstPersonModelCarryCompat.class, "registered"));
            assertNull(field(FirstPersonModelCarryCompat.class, "activationHandler").get(null));
        } finally {
            ModList.get().setLoaded("firstperson", false);
        }
    }

    /** J38: the lookup the Remains mixins call finds an entity's fresh corpse, within the age window only. */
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

    /** J39: mods asking for the old identity find Corpsebound, and the public anchor lookup places a corpse. */
    @Test
    void identityHooksAndAnchorLookup() throws Exception {
        try (TestGame game = new TestGame()) {
            Method rewrite = SadCorpseboundIdentityMixin.class.getDeclaredMethod("corpsebound$canonicalIdentity", String.class);
            rewrite.setAccessible(true);
            assertFalse(ModList.get().isLoaded("lanvabex"));
            assertTrue(ModList.get().isLoaded((String) rewrite.invoke(null, "lanvabex")));
            assertEquals("curios", rewrite.invoke(null, "curios"));
            CallbackInfoReturnable<Boolean> loaded = new CallbackInfoReturnable<>("isLanvaBexLoaded", true, false);
            Method ironBlood = IronBloodIdentityMixin.class.getDeclaredMethod("corpsebound$canonicalIdentity", CallbackInfoReturnable.class);
            ironBlood.setAccessible(true);
            ironBlood.invoke(null, loaded);
            assertTrue(loaded.getReturnValue());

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

    private static LivingDeathEvent death(LivingEntity entity) {
        return new LivingDeathEvent(entity, new DamageSource(DamageTypes.GENERIC));
    }

    @SuppressWarnings("unchecked")
    private static Map<?, Map<UUID, ?>> pending() throws Exception {
        return (Map<?, Map<UUID, ?>>) field(RagdollifiedDeathBridge.class, "PENDING").get(null);
    }

    private static Object owner(TestGame game, LivingEntity entity) throws Exception {
        Object held = pending().get(game.server).get(entity.m_20148_());
        assertNotNull(held, "the death is held");
        return field(held.getClass(), "owner").get(held);
    }

    private static boolean flag(Class<?> type, String name) throws Exception {
        return field(type, name).getBoolean(null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
