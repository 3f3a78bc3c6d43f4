/*
 * Coordinates death handling with Ragdollified. defer queues a death event per server and entity
 * UUID when predictsOwnership expects a corpse to take it, and owned records the corpse that
 * claimed it. flush later replays each unclaimed event through Ragdollified's handler, found by
 * reflection. The REPLAY thread-local marks the replay so that defer refuses to queue it again.
 * For a given death, defer must come before owned, and flush or forget must run to empty a
 * server's queue.
 */
package dev.lanvabex.compat;

import dev.lanvabex.CorpseRigProfile;
import dev.lanvabex.LanvaBex;
import dev.lanvabex.config.ServerConfig;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

/**
 * Holds back death events that Corpsebound expects to own. When the events are flushed, any death
 * that was not claimed by a corpse is replayed through Ragdollified's own death handler.
 */
public final class RagdollifiedDeathBridge {

    private static final class Pending {

        final LivingDeathEvent event;

        UUID owner;

        Pending(LivingDeathEvent event) {

            this.event = event;

        }

    }

    /**
     * Weak keys let a stopped server's queue be collected. The inner LinkedHashMap replays deaths
     * in arrival order, and a second death with the same UUID before a flush replaces the first.
     */
    private static final Map<MinecraftServer, Map<UUID, Pending>> PENDING = new WeakHashMap<>();

    // Set while the Ragdollified handler is replayed so the replayed event is not deferred again.
    private static final ThreadLocal<Boolean> REPLAY = ThreadLocal.withInitial(() -> false);

    /**
     * Resolved on the first replay and cached. It stays null while the lookup fails, so each later
     * replay tries the lookup again.
     */
    private static Method original;

    private RagdollifiedDeathBridge() {}

    public static boolean predictsOwnership(LivingEntity entity) {

        // All three must hold: the compat option is on, the entity is a Player when players-only
        // is set, and CorpseRigProfile does not report the fallback as disabled for it.
        return ServerConfig.RAGDOLLIFIED_COMPAT.get()
                && (!ServerConfig.PLAYERS_ONLY.get() || entity instanceof Player)
                && !CorpseRigProfile.isFallbackDisabled(entity);

    }

    /**
     * Queues a server-side, uncanceled death event that Corpsebound expects to own until the next flush.
     */
    public static boolean defer(LivingDeathEvent event) {

        LivingEntity source = event.getEntity();

        if (REPLAY.get() || source.m_9236_().f_46443_ || event.isCanceled()
                || !predictsOwnership(source)) {

            return false;

        }

        MinecraftServer server = source.m_20194_();

        if (server == null) {

            return false;

        }

        // Keyed by m_20148_ so that owned can find the entry from the entity alone.
        PENDING.computeIfAbsent(server, s -> new LinkedHashMap<>()).put(source.m_20148_(), new Pending(event));

        return true;

    }

    public static void owned(LivingEntity source, UUID corpseId) {

        Map<UUID, Pending> events = PENDING.get(source.m_20194_());

        if (events == null) {

            return;

        }

        Pending pending = events.get(source.m_20148_());

        // The identity check ignores a claim from a different entity object that shares the UUID
        // of the queued death.
        if (pending != null && pending.event.getEntity() == source) {

            pending.owner = corpseId;

        }

    }

    public static void flush(MinecraftServer server) {

        // The server's map is removed before replaying, so each queued event is replayed at most
        // once, even when the handler fails.
        Map<UUID, Pending> events = PENDING.remove(server);

        if (events == null) {

            return;

        }

        for (Pending pending : events.values()) {

            LivingDeathEvent event = pending.event;
            LivingEntity source = event.getEntity();

            // Canceled events, claimed ones, and entities for which m_6084_ returns true are left
            // alone; only the rest fall back to Ragdollified.
            if (event.isCanceled() || source.m_6084_() || pending.owner != null) {

                continue;

            }

            try {

                if (original == null) {

                    original = Class.forName("com.raiiiden.ragdollified.PhysicsHooks")
                            .getDeclaredMethod("onLivingDeath", LivingDeathEvent.class);

                }

                REPLAY.set(true);
                original.invoke(null, event);

            } catch (ReflectiveOperationException | LinkageError error) {

                LanvaBex.LOGGER.warn("Ragdollified fallback death handler unavailable", error);

            } finally {

                // Clearing the flag in finally resets it even when invoke fails, so later deaths
                // on this thread are deferred normally.
                REPLAY.remove();

            }

        }

    }

    /**
     * Drops a server's queue without replaying anything, unlike flush.
     */
    public static void forget(MinecraftServer server) {

        PENDING.remove(server);

    }

}
