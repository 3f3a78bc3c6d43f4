package dev.lanvabex.server;

import dev.lanvabex.ModSounds;
import dev.lanvabex.config.ServerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class ServerCorpseManager {

    private record PendingMenuRefresh(UUID corpseId, int containerId) {}

    private record BurialLocation(ResourceKey<Level> dimension, long blockPosition) {}

    private record CorpsePlayerProximity(boolean observed, boolean everyoneDeparted,
                                         boolean withinForceLoadedRadius) {}

    private static void tickRecords(MinecraftServer server, State state) {
        // The map is swapped out before use, so terrain changes recorded while this tick runs land
        // in the fresh map and are handled next tick. The local snapshot is used for the whole
        // loop.
        Map<ResourceKey<Level>, Map<Long, Set<Long>>> terrainChanges = state.physicsTerrainChanges;
        if (!terrainChanges.isEmpty()) {
            state.physicsTerrainChanges = new HashMap<>();
        }
        // With no records and no graves, nothing can be tracked, carried or buried. All per-player
        // knowledge, carries and burial events are torn down and the tick ends.
        if (state.records.isEmpty() && state.graves.isEmpty()) {
            for (UUID corpseId : List.copyOf(state.knownPlayersByCorpse.keySet())) {
                removeCorpseFromKnownPlayers(server, state, corpseId);
            }
            for (UUID carrierId : List.copyOf(state.corpseByCarrier.keySet())) {
                releaseCarry(server, state, carrierId, null, true);
            }
            state.corpseByCarrier.clear();
            state.carrierByCorpse.clear();
            state.disturbedBurialBlocks.clear();
            state.confirmedBurialBreaks.clear();
            return;
        }
        int now = server.m_129921_();
        long worldGameTime = server.m_129783_().m_46467_();
        long burialDecayTicks = Math.max(0L, ServerConfig.BURIED_DECAY_TICKS.get());
        long surfaceSkeletonTicks = Math.max(0L, ServerConfig.SURFACE_SKELETON_TICKS.get());
        refreshDecaySchedules(state, surfaceSkeletonTicks, burialDecayTicks);
        processBurialVisualRemovals(server, state, now);
        double observedRadius = ServerConfig.CORPSE_OBSERVED_RADIUS.get();
        // The departure radius is kept at least one block beyond the observed radius, so the two
        // thresholds never overlap. For example, observed 32 gives a departure radius of at least
        // 33.
        double departureRadius = Math.max(observedRadius + 1.0, ServerConfig.CORPSE_DEPARTURE_RADIUS.get());
        int abandonmentDelay = ServerConfig.CORPSE_ABANDON_DELAY_TICKS.get();
        int forceLoadedDelay = ServerConfig.CORPSE_FORCE_LOADED_DELAY_TICKS.get();
        int npcLifetime = ServerConfig.NPC_LIFETIME_MINUTES.get();
        int playerLifetime = ServerConfig.PLAYER_LIFETIME_MINUTES.get();
        Set<UUID> lifetimeExpired = new HashSet<>();
        List<UUID> expired = new ArrayList<>();
        List<UUID> unearthed = new ArrayList<>();
        List<UUID> decayedBuried = new ArrayList<>();
        List<UUID> unearthedGraves = new ArrayList<>();
        collectDueBuriedDecay(state, worldGameTime, burialDecayTicks, decayedBuried);
        for (UUID corpseId : state.activeCorpseIds) {
            ServerCorpseRecord corpse = state.records.get(corpseId);
            if (corpse == null) continue;
            BlockPos burialBlock = corpse.burialBlock();
            Map<Long, Set<Long>> changedChunks = terrainChanges.get(corpse.dimension());
            boolean dormant = burialBlock == null
                    && corpse.physics().sleeping()
                    && !state.carrierByCorpse.containsKey(corpseId);
            // Sleeping surface corpses that are not carried are skipped, except on their
            // maintenance tick or when terrain changed somewhere in their dimension.
            boolean maintenance = maintenanceDue(now, corpseId, 20);
            if (dormant && !maintenance && changedChunks == null) continue;
            if (changedChunks != null)
                invalidateEnvironmentForTerrain(corpse, changedChunks);
            ServerLevel physicsLevel = server.m_129880_(corpse.dimension());
            if (burialBlock == null)
                corpse.updateWaterMaterial();
            if (burialBlock == null
                    && changedChunks != null
                    && (corpse.physics().sleeping() || corpse.physics().detachedHeadSleeping())
                    && (changedTerrainNear(corpse.physics().bodyBounds(1.0), changedChunks)
                    || changedTerrainNear(corpse.physics().detachedHeadBounds(1.0), changedChunks))) {
                corpse.physics().wakeForTerrainChange();
            }
            if (burialBlock != null) {
                // Burial events are keyed by dimension plus the packed block position, matching
                // how they are recorded in the event maps.
                BurialLocation location = new BurialLocation(corpse.dimension(), burialBlock.m_121878_());
                boolean eventDisturbance = state.confirmedBurialBreaks.contains(location)
                        || state.disturbedBurialBlocks.containsKey(location);
                boolean auditHost = eventDisturbance
                        || Math.floorMod(now + corpse.corpseId().hashCode(), 20) == 0;
                boolean hostLoaded = auditHost
                        && physicsLevel != null
                        && physicsLevel.m_46805_(burialBlock);
                BlockState currentHost = hostLoaded ? physicsLevel.m_8055_(burialBlock) : null;
                Block disturbedOriginal = state.disturbedBurialBlocks.get(location);
                // A confirmed break always counts. A changed block type counts only when the host
                // was actually read this tick, because currentHost is null otherwise.
                boolean disturbed = state.confirmedBurialBreaks.contains(location)
                        || (disturbedOriginal != null
                        && currentHost != null
                        && currentHost.m_60734_() != disturbedOriginal);
                // An unloaded or unaudited host is treated as intact, so a corpse is never
                // unearthed on the strength of a chunk that cannot be read.
                boolean hostIntact = !hostLoaded || isBurialHost(physicsLevel, burialBlock, currentHost);
                if (corpse.fullyBuried()) {
                    // Decay is checked before disturbance, so a fully buried corpse can be queued
                    // for both decay and unearthing in the same tick.
                    if (corpse.burialDecayDue(worldGameTime, burialDecayTicks))
                        decayedBuried.add(corpse.corpseId());
                    if (disturbed || !hostIntact) {
                        unearthed.add(corpse.corpseId());
                        continue;
                    }
                    Integer removeAt = state.burialVisualRemovalTick.get(corpse.corpseId());
                    // The subtraction keeps the comparison correct if the int tick counter wraps
                    // past its maximum.
                    if (removeAt != null && now - removeAt >= 0) {
                        state.burialVisualRemovalTick.remove(corpse.corpseId());
                        removeCorpseFromKnownPlayers(server, state, corpse.corpseId());
                    }
                    continue;
                }
                // A partially buried corpse whose host is disturbed returns to surface physics and
                // surface decay, and clients are told to drop the burial state.
                if (disturbed || !hostIntact) {
                    corpse.physics().resumeAfterBurial();
                    corpse.clearPartialBurial();
                    scheduleSurfaceDecay(state, corpse, surfaceSkeletonTicks);
                    state.lastBurialStepTick.remove(corpse.corpseId());
                    markRecordDirty(state, corpse.corpseId());
                    if (physicsLevel != null)
                        sendBurialStateCleared(physicsLevel, corpse.corpseId());
                } else {
                    corpse.observe();
                    if (physicsLevel != null
                            && (maintenanceDue(now, corpse.corpseId(), 20)
                            || corpse.spawnPacket().headDetached() && !corpse.physics().detachedHeadSleeping())) {
                        refreshCorpseInterest(physicsLevel, state, corpse);
                    }
                    if (physicsLevel != null
                            && corpse.spawnPacket().headDetached()
                            && !corpse.spawnPacket().headCollected()) {
                        boolean headWasSleeping = corpse.physics().detachedHeadSleeping();
                        boolean auditDetachedHead = !headWasSleeping
                                || maintenanceDue(now, corpse.corpseId(), 20);
                        boolean headMoved = auditDetachedHead
                                && corpse.physics().tickDetachedHead(physicsLevel, headWasSleeping ? 20 : 1);
                        if (headMoved) {
                            markRecordDirty(state, corpse.corpseId());
                            if (corpse.physics().detachedHeadSleeping()) {
                                sendPoseDimension(physicsLevel, corpse);
                                corpse.setSleepingPoseSent(true);
                            } else {
                                sendPoseNearby(physicsLevel, corpse, false);
                                corpse.setSleepingPoseSent(false);
                            }
                        }
                    }
                    continue;
                }
            }
            UUID carrierId = state.carrierByCorpse.get(corpse.corpseId());
            // This is a second dormancy gate, after terrain wake-ups: a sleeping surface corpse
            // that is not carried still only runs on its maintenance tick.
            if (burialBlock == null
                    && carrierId == null
                    && corpse.physics().sleeping()
                    && !maintenanceDue(now, corpse.corpseId(), 20)) continue;

            if (physicsLevel != null)
                refreshCorpseInterest(physicsLevel, state, corpse);

            boolean chunkLoaded = physicsLevel != null
                    && physicsLevel.m_46805_(BlockPos.m_274446_(corpse.anchor()));
            int lifetime = corpse.isPlayerCorpse() ? playerLifetime : npcLifetime;
            // Lifetime expiry needs a loaded chunk, no carrier and a positive lifetime, so a
            // lifetime of 0 disables it. The check runs only on maintenance ticks.
            if (!corpse.preserved()
                    && !corpse.suspendedHuman()
                    && lifetime > 0
                    && carrierId == null
                    && chunkLoaded
                    && maintenanceDue(now, corpseId, 20)
                    && CorpseLifetime.due(
                    corpse.creationGameTime(),
                    worldGameTime,
                    lifetime,
                    true,
                    corpse.burialBlock() != null,
                    false,
                    hasOpenCorpseMenu(server, corpseId))) {
                lifetimeExpired.add(corpseId);
                expired.add(corpseId);
                continue;
            }

            ServerPlayer carrier = carrierId == null
                    ? null
                    : server.m_6846_().m_11259_(carrierId);
            // Carrying holds only while the carrier passes every condition here and stays within
            // 12 blocks of the anchor (144 squared).
            boolean carrying = carrier != null
                    && carrier.m_6084_()
                    && !carrier.m_5833_()
                    && !carrier.m_20159_()
                    && handsEmpty(carrier)
                    && carrier.m_9236_().m_46472_().equals(corpse.dimension())
                    && carrier.m_20275_(corpse.anchor().f_82479_, corpse.anchor().f_82480_, corpse.anchor().f_82481_) <= 12D * 12D;
            Vec3 target = carrying ? carryTarget(carrier) : null;
            // The carry target's block must also be loaded, or the carry is released below.
            if (carrying)
                carrying = chunkLoaded && physicsLevel.m_46805_(BlockPos.m_274446_(target));
            if (carrierId != null && !carrying) {
                releaseCarry(server, state, carrierId, corpse.corpseId(), true);
                carrier = null;
                chunkLoaded = physicsLevel != null
                        && physicsLevel.m_46805_(BlockPos.m_274446_(corpse.anchor()));
            }
            if (carrying) {
                applyCarrySlowdown(carrier);
                carrier.m_6858_(false);
                boolean moved = corpse.physics().carryToward(physicsLevel, target);
                corpse.updateAnchorFromPhysics();
                if (moved) {
                    markRecordDirty(state, corpse.corpseId());
                    // Poses from a moving carry go to nearby players each tick. On maintenance
                    // ticks they go to the whole dimension, so players outside the nearby range
                    // catch up.
                    if (maintenanceDue(now, corpse.corpseId(), 20)) {
                        sendPoseDimension(physicsLevel, corpse);
                    } else {
                        sendPoseNearby(physicsLevel, corpse, false);
                    }
                }
                corpse.observe();
                corpse.setSleepingPoseSent(false);
            } else if (chunkLoaded) {
                boolean wasSleeping = corpse.physics().sleeping();
                boolean dormantAudit = !wasSleeping
                        || maintenanceDue(now, corpse.corpseId(), 20);
                boolean moved = dormantAudit
                        && corpse.physics().tick(physicsLevel, wasSleeping ? 20 : 1);
                if (dormantAudit) {
                    corpse.updateAnchorFromPhysics();
                    playPendingBodyFallSound(physicsLevel, corpse);
                }
                if (moved)
                    markRecordDirty(state, corpse.corpseId());
                boolean sleeping = corpse.physics().sleeping();
                // A moving body streams poses nearby. Once it falls asleep, one dimension-wide
                // pose is sent. After that, nearby players get a refresh only on maintenance
                // ticks.
                if (moved && !sleeping) {
                    sendPoseNearby(physicsLevel, corpse, false);
                    corpse.setSleepingPoseSent(false);
                } else if (sleeping && !corpse.sleepingPoseSent()) {
                    sendPoseDimension(physicsLevel, corpse);
                    corpse.setSleepingPoseSent(true);
                } else if (!sleeping) {
                    corpse.setSleepingPoseSent(false);
                } else if (maintenanceDue(now, corpse.corpseId(), 20)) {
                    sendPoseNearby(physicsLevel, corpse, true);
                }
            } else if (physicsLevel != null && corpse.spawnPacket().headDetached()) {
                boolean headWasSleeping = corpse.physics().detachedHeadSleeping();
                boolean auditDetachedHead = !headWasSleeping
                        || maintenanceDue(now, corpse.corpseId(), 20);
                boolean headMoved = auditDetachedHead
                        && corpse.physics().tickDetachedHead(physicsLevel, headWasSleeping ? 20 : 1);
                if (headMoved) {
                    markRecordDirty(state, corpse.corpseId());
                    if (corpse.physics().detachedHeadSleeping()) {
                        sendPoseDimension(physicsLevel, corpse);
                        corpse.setSleepingPoseSent(true);
                    } else {
                        sendPoseNearby(physicsLevel, corpse, false);
                        corpse.setSleepingPoseSent(false);
                    }
                }
            }
            // Only untethered, unpreserved, non-player, non-ashed corpses that are not carried can
            // be abandoned, and this is checked only on maintenance ticks.
            if (carrying
                    || corpse.fixedTether() != null
                    || corpse.preserved()
                    || corpse.isPlayerCorpse()
                    || corpse.ashed()
                    || physicsLevel == null
                    || !maintenanceDue(now, corpse.corpseId(), 20)) continue;
            CorpsePlayerProximity proximity = playerProximity(
                    physicsLevel,
                    corpse,
                    observedRadius,
                    departureRadius,
                    512D
            );
            // Between the observed and departure radii neither branch runs, so an already started
            // absence timer keeps counting and an observed corpse stays observed.
            if (proximity.observed()) {
                corpse.observe();
            } else if (proximity.everyoneDeparted()) {
                corpse.beginUnobserved(now);
            }
            int absentTicks = corpse.unobservedTicks(now);
            // There are two abandonment paths. The abandonment delay applies once the chunk is
            // unloaded, and the force-loaded delay applies when no player is within 512 blocks.
            boolean unloadedDeparture = absentTicks >= abandonmentDelay
                    && !chunkLoaded;
            boolean forcedLoadedDeparture = absentTicks >= forceLoadedDelay
                    && !proximity.withinForceLoadedRadius();
            if (!unloadedDeparture && !forcedLoadedDeparture)
                continue;
            expired.add(corpse.corpseId());
        }
        processDueSurfaceDecay(server, state, worldGameTime, surfaceSkeletonTicks);
        // Any break event this tick audits every buried corpse and grave at once. Otherwise only
        // the bucket for now mod 20 is audited, so each record is checked once every 20 ticks.
        boolean eventBurialAudit = !state.disturbedBurialBlocks.isEmpty()
                || !state.confirmedBurialBreaks.isEmpty();
        if (eventBurialAudit) {
            for (UUID corpseId : state.buriedCorpseIds)
                auditHiddenBurial(server, state, corpseId, unearthed, unearthedGraves);
            for (UUID graveId : state.graves.keySet())
                auditHiddenBurial(server, state, graveId, unearthed, unearthedGraves);
        } else {
            Set<UUID> auditBucket = state.burialAuditBuckets.get(Math.floorMod(now, 20));
            for (UUID recordId : auditBucket)
                auditHiddenBurial(server, state, recordId, unearthed, unearthedGraves);
        }
        // Removals run after the loop instead of inside it. Lifetime expiry and abandonment take
        // different expiry paths.
        for (UUID corpseId : expired) {
            if (lifetimeExpired.contains(corpseId)) {
                expireCorpse(server, state, corpseId, true, true);
            } else {
                expireNonPlayer(server, state, corpseId, true);
            }
        }
        // Order matters: expiry first, then buried decay, then unearthing.
        for (UUID corpseId : decayedBuried)
            decayBuriedCorpse(server, state, corpseId);
        for (UUID corpseId : unearthed)
            unearthBuried(server, state, corpseId);
        for (UUID graveId : unearthedGraves)
            unearthBuried(server, state, graveId);
        compactStaleDecayDeadlines(state);
        // Break events are cleared every tick, so each one affects only the tick that follows its
        // recording.
        state.disturbedBurialBlocks.clear();
        state.confirmedBurialBreaks.clear();
        // Offline-player cleanup runs once every 1200 ticks.
        if (Math.floorMod(now, 1200) == 0)
            pruneTransientPlayerState(server, state);
        // Structural changes persist at once. Other dirty state is flushed at most once per 20
        // ticks.
        if (!expired.isEmpty()
                || !decayedBuried.isEmpty()
                || !unearthed.isEmpty()
                || !unearthedGraves.isEmpty()
                || (state.persistentDirty && Math.floorMod(now, 20) == 0))
            persist(state);
    }

    /**
     * This drops request timestamps and known-corpse bookkeeping for players who are no longer
     * online, and trims pose recipients to online players.
     */
    private static void pruneTransientPlayerState(MinecraftServer server, State state) {
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.m_6846_().m_11314_())
            online.add(player.m_20148_());
        state.lastClientSyncRequestTick.keySet().retainAll(online);
        state.lastCarryStartRequestTick.keySet().retainAll(online);
        for (UUID playerId : List.copyOf(state.knownCorpsesByPlayer.keySet())) {
            if (online.contains(playerId))
                continue;
            Set<UUID> known = state.knownCorpsesByPlayer.get(playerId);
            if (known != null) {
                for (UUID corpseId : List.copyOf(known))
                    forgetCorpseForPlayer(server, state, playerId, corpseId, false);
            }
        }
        for (ServerCorpseRecord corpse : state.records.values())
            corpse.retainPoseRecipients(online);
    }

    private static void playPendingBodyFallSound(ServerLevel level, ServerCorpseRecord corpse) {
        Vec3 impact = corpse.physics().consumeBodyImpact();
        if (impact == null)
            return;
        // The pitch falls between 0.7 and 1.3.
        float pitch = 0.7f + level.m_213780_().m_188501_() * 0.6f;
        level.m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                (SoundEvent) ModSounds.BODY_FALL.get(), SoundSource.NEUTRAL, 1f, pitch);
    }

    private static void processPendingMenuRefreshes(MinecraftServer server, State state) {
        if (state.pendingMenuRefreshes.isEmpty())
            return;
        // The queue is copied and cleared before reopening, so refreshes queued during openMenu
        // are kept for the next call instead of altering this iteration.
        Map<UUID, PendingMenuRefresh> pending = new LinkedHashMap<>(state.pendingMenuRefreshes);
        state.pendingMenuRefreshes.clear();
        for (Map.Entry<UUID, PendingMenuRefresh> entry : pending.entrySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            PendingMenuRefresh refresh = entry.getValue();
            // The menu is reopened only if the player still has the same container open and it
            // belongs to the same corpse.
            if (player != null
                    && player.f_36096_.f_38840_ == refresh.containerId()
                    && player.f_36096_ instanceof CorpseMenu menu
                    && menu.isFor(refresh.corpseId()))
                openMenu(player, refresh.corpseId());
        }
    }

    private static boolean withinCorpseInterest(ServerPlayer player, ServerCorpseRecord corpse, double radius) {
        if (!corpse.dimension().equals(player.m_9236_().m_46472_()))
            return false;
        double radiusSquared = radius * radius;
        Vec3 anchor = corpse.anchor();
        if (player.m_20275_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_) <= radiusSquared)
            return true;
        // A detached head that is not yet collected extends interest to players near the head,
        // even when they are far from the body.
        return corpse.spawnPacket().headDetached()
                && !corpse.spawnPacket().headCollected()
                && player.m_20238_(corpse.physics().detachedHeadCenter()) <= radiusSquared;
    }

    private static double corpseInterestEnterRange(MinecraftServer server) {
        // The range is (value + 1) chunks of 16 blocks, with a minimum of 96. For example, 10
        // gives 176 and 4 gives 96.
        return Math.max(96D, (server.m_6846_().m_11312_() + 1) * 16D);
    }

    private static boolean knowsCorpse(State state, UUID playerId, UUID corpseId) {
        Set<UUID> known = state.knownCorpsesByPlayer.get(playerId);
        return known != null && known.contains(corpseId);
    }

    private static void markCorpseKnown(State state, UUID playerId, UUID corpseId) {
        // Both directions are kept in step so that removal by player or by corpse can find the
        // other side. The linked sets keep insertion order.
        state.knownCorpsesByPlayer.computeIfAbsent(playerId, ignored -> new LinkedHashSet<>()).add(corpseId);
        state.knownPlayersByCorpse.computeIfAbsent(corpseId, ignored -> new LinkedHashSet<>()).add(playerId);
    }
}
