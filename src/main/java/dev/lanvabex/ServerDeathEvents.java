/*
 * Connects the server-side corpse systems to Forge's global event bus through register(), and each
 * call to it adds another full set of listeners. Deaths create corpses, drop events hand the
 * dropped items to the manager, and damage events feed visual and arrow capture. At the end of
 * every server tick the corpse manager, projectile impacts, headshot compat and the ragdoll bridge
 * advance in that order. Login, respawn and dimension change resync corpses to that player, logout
 * forgets them, and block breaks and placements mark burial and physics terrain changes.
 */
package dev.lanvabex;

import dev.lanvabex.compat.CorpseVisualData;
import dev.lanvabex.compat.EventPriorityCompat;
import dev.lanvabex.compat.IronBloodHeadshotCompat;
import dev.lanvabex.compat.RagdollifiedDeathBridge;
import dev.lanvabex.server.CorpseArrowCapture;
import dev.lanvabex.server.CorpseCommands;
import dev.lanvabex.server.CorpseFlyOrbit;
import dev.lanvabex.server.CorpseProjectileImpacts;
import dev.lanvabex.server.ServerCorpseManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Joins the server side to the game's events: deaths and drops become corpses, and the server
 * tick, player lifecycle, block changes and reloads are handed on to the corpse systems.
 */
public final class ServerDeathEvents {
    private ServerDeathEvents() {
    }

    public static void register() {
        // The corpse is made in the final MONITOR phase, once every other listener had its say.
        MinecraftForge.EVENT_BUS.addListener(EventPriorityCompat.deathMonitorPriority(), false,
                LivingDeathEvent.class, ServerDeathEvents::onDeath);
        // Drops and damage listen at LOWEST, so they see the drop list and damage event after
        // every higher-priority listener has changed them.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDropsEvent.class,
                ServerDeathEvents::onDrops);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDamageEvent.class,
                ServerDeathEvents::onDamage);
        MinecraftForge.EVENT_BUS.addListener(CorpseFlyOrbit::joined);
        MinecraftForge.EVENT_BUS.addListener(ServerDeathEvents::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(ServerDeathEvents::onServerStopping);
        MinecraftForge.EVENT_BUS.addListener(ServerDeathEvents::onLogin);
        MinecraftForge.EVENT_BUS.addListener(ServerDeathEvents::onRespawn);
        MinecraftForge.EVENT_BUS.addListener(ServerDeathEvents::onDimensionChange);
        MinecraftForge.EVENT_BUS.addListener(ServerDeathEvents::onLogout);
        MinecraftForge.EVENT_BUS.addListener(ServerDeathEvents::onBlockBreak);
        MinecraftForge.EVENT_BUS.addListener(ServerDeathEvents::onBlockPlace);
        MinecraftForge.EVENT_BUS.addListener(ServerDeathEvents::onDatapackSync);
        MinecraftForge.EVENT_BUS.addListener(ServerDeathEvents::onRegisterCommands);
        // Registered as classes, so their static subscriber methods are the ones the bus picks up.
        MinecraftForge.EVENT_BUS.register(CorpseArrowCapture.class);
        MinecraftForge.EVENT_BUS.register(CorpseProjectileImpacts.class);
    }

    /**
     * Corpse creation only goes ahead when the entity's level has f_46443_ false; the headshot
     * compat's consume result for this entity and source is passed in with the source itself.
     */
    private static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        ServerCorpseManager.create(entity, CorpseKind.from(entity), event.getSource().m_7270_(),
                IronBloodHeadshotCompat.consume(entity, event.getSource()), event.getSource());
    }

    /**
     * Applies the same f_46443_ check as onDeath before handing the drop list to the manager.
     */
    private static void onDrops(LivingDropsEvent event) {
        if (!event.getEntity().m_9236_().f_46443_) {
            ServerCorpseManager.captureDrops(event.getEntity(), event.getDrops());
        }
    }

    private static void onDamage(LivingDamageEvent event) {
        CorpseVisualData.damaged(event);
        CorpseArrowCapture.damaged(event);
    }

    private static void onServerTick(TickEvent.ServerTickEvent event) {
        // The event fires in both START and END phases; acting only on END runs the corpse systems
        // once per tick, after the worlds have ticked.
        if (event.phase != TickEvent.Phase.END) return;
        ServerCorpseManager.tick(event.getServer());
        CorpseProjectileImpacts.tick(event.getServer());
        IronBloodHeadshotCompat.tick(event.getServer());
        RagdollifiedDeathBridge.flush(event.getServer());
    }

    /**
     * Static corpse and compat state is cleared here, so a server started again in the same
     * process begins empty.
     */
    private static void onServerStopping(ServerStoppingEvent event) {
        ServerCorpseManager.stop(event.getServer());
        IronBloodHeadshotCompat.clear();
        RagdollifiedDeathBridge.forget(event.getServer());
    }

    /**
     * Login, respawn and dimension change each resend corpse state to just that player, since each
     * gives its client a new view of a level.
     */
    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) ServerCorpseManager.lifecycleSyncTo(player);
    }

    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) ServerCorpseManager.lifecycleSyncTo(player);
    }

    private static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) ServerCorpseManager.lifecycleSyncTo(player);
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) ServerCorpseManager.forgetDisconnectedPlayer(player);
    }

    private static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Fired before the block goes, so the burial audit still sees the original block.
        if (event.getLevel() instanceof ServerLevel level) {
            ServerCorpseManager.markBurialBreakCandidate(level, event.getPos());
            ServerCorpseManager.markPhysicsTerrainChanged(level, event.getPos());
        }
    }

    /**
     * Only placements made by an entity arrive here; their position marks both burial and physics
     * terrain.
     */
    private static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            ServerCorpseManager.markBurialBlockPlaced(level, event.getPos());
            ServerCorpseManager.markPhysicsTerrainChanged(level, event.getPos());
        }
    }

    private static void onDatapackSync(OnDatapackSyncEvent event) {
        // A null player means the data packs were reloaded, not that one player joined.
        if (event.getPlayer() == null) {
            ServerCorpseManager.biologicalResourcesReloaded(event.getPlayerList().m_7873_());
        }
    }

    /**
     * The corpse commands are added to whichever dispatcher the event supplies.
     */
    private static void onRegisterCommands(RegisterCommandsEvent event) {
        CorpseCommands.register(event.getDispatcher());
    }
}
