package dev.lanvabex.server;
import dev.lanvabex.config.ServerConfig;
import dev.lanvabex.network.CorpseArrowsPacket;
import dev.lanvabex.network.CorpseBiologyPacket;
import dev.lanvabex.network.CorpseBurialStatePacket;
import dev.lanvabex.network.CorpseCarryStatePacket;
import dev.lanvabex.network.CorpseHeadStatePacket;
import dev.lanvabex.network.DetachedHeadStatePacket;
import dev.lanvabex.network.ModNetwork;
import dev.lanvabex.network.RemoveCorpsePacket;
import dev.lanvabex.server.physics.ServerCorpsePhysics;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

/**
 * Authoritative corpse lifecycle manager.
 */
public final class ServerCorpseManager {
    /**
     * The map is keyed by server instance identity, with one State per running server.
     */
    private static final Map<MinecraftServer, State> STATES = new IdentityHashMap<>();

    /**
     * The position is held as a packed long and paired with the dimension, so equal blocks in
     * different dimensions stay distinct.
     */
    private record BurialLocation(ResourceKey<Level> dimension, long blockPosition) {}

    private static void sendFullCorpseSnapshot(ServerPlayer player, State state, ServerCorpseRecord corpse) {
        if (!corpse.isActive()
                || corpse.fullyBuried()
                || !corpse.dimension().equals(player.m_9236_().m_46472_())) {
            return;
        }
        // The player is marked as knowing the corpse before anything is sent, so
        // refreshCorpseInterest treats them as tracking from now on.
        markCorpseKnown(state, player.m_20148_(), corpse.corpseId());
        List<ItemStack> equipment = corpse.equipmentSnapshot();
        // The spawn packet goes first. Every later packet only names the corpse by id.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), withEquipment(corpse.spawnPacket(), equipment));
        sendSkeletonState(player, corpse);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                CorpseUtilities.state(player.m_20194_(), corpse));
        if (corpse.spawnPacket().headDetached()) {
            DetachedHeadState head = corpse.detachedHeadState();
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new DetachedHeadStatePacket(
                    corpse.corpseId(), head.burn.burning(), head.burn.ashStage(),
                    head.burialBlock, head.burialSteps));
        }
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new CorpseBiologyPacket(corpse.corpseId(), corpse.biology().spawnEffect,
                        !corpse.preserved() && corpse.lootHarvest().whole(), corpse.visualState()));
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new CorpseArrowsPacket(corpse.corpseId(), corpse.arrows()));
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new CorpseHeadStatePacket(corpse.corpseId(), corpse.spawnPacket().headCollected()));
        // When no burial is in progress, a cleared packet is sent instead of nothing, so any
        // burial state the client holds for this id is reset.
        if (corpse.burialInProgress()) {
            sendBurialState(player, corpse);
        } else {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    CorpseBurialStatePacket.cleared(corpse.corpseId()));
        }
        sendPose(player, corpse);
        UUID carrierId = state.carrierByCorpse.get(corpse.corpseId());
        if (carrierId != null) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    CorpseCarryStatePacket.carrying(carrierId, corpse.corpseId()));
        }
    }

    private static void forgetCorpseForPlayer(
            MinecraftServer server, State state, UUID playerId, UUID corpseId, boolean notifyClient) {
        Set<UUID> knownCorpses = state.knownCorpsesByPlayer.get(playerId);
        // Only a player who really held this corpse gets a removal packet. Clients that were never
        // sent a snapshot are left alone.
        boolean wasKnown = knownCorpses != null && knownCorpses.remove(corpseId);
        // Empty sets are dropped in both directions, so neither map keeps entries for players or
        // corpses with no tracking left.
        if (knownCorpses != null && knownCorpses.isEmpty()) {
            state.knownCorpsesByPlayer.remove(playerId);
        }
        Set<UUID> knownPlayers = state.knownPlayersByCorpse.get(corpseId);
        if (knownPlayers != null) {
            knownPlayers.remove(playerId);
            if (knownPlayers.isEmpty()) {
                state.knownPlayersByCorpse.remove(corpseId);
            }
        }
        ServerCorpseRecord corpse = state.records.get(corpseId);
        if (corpse != null) {
            corpse.forgetPoseRecipient(playerId);
        }
        if (wasKnown && notifyClient) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null) {
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new RemoveCorpsePacket(corpseId));
            }
        }
    }

    private static void clearPlayerInterest(
            MinecraftServer server, State state, ServerPlayer player, boolean notifyClient) {
        Set<UUID> known = state.knownCorpsesByPlayer.get(player.m_20148_());
        if (known == null || known.isEmpty()) {
            return;
        }
        // This iterates over a copy because forgetCorpseForPlayer removes from this same set.
        for (UUID corpseId : List.copyOf(known)) {
            forgetCorpseForPlayer(server, state, player.m_20148_(), corpseId, notifyClient);
        }
    }

    private static void removeCorpseFromKnownPlayers(
            MinecraftServer server, State state, UUID corpseId) {
        removeCorpseFromKnownPlayers(server, state, corpseId, true);
    }

    private static void removeCorpseFromKnownPlayers(
            MinecraftServer server, State state, UUID corpseId, boolean notifyClients) {
        Set<UUID> known = state.knownPlayersByCorpse.get(corpseId);
        if (known == null || known.isEmpty()) {
            state.knownPlayersByCorpse.remove(corpseId);
            return;
        }
        // This iterates over a copy because each forget call removes the player from this set.
        for (UUID playerId : List.copyOf(known)) {
            forgetCorpseForPlayer(server, state, playerId, corpseId, notifyClients);
        }
    }

    private static void refreshCorpseInterest(ServerLevel level, State state, ServerCorpseRecord corpse) {
        if (!corpse.isActive() || corpse.fullyBuried()) {
            removeCorpseFromKnownPlayers(level.m_7654_(), state, corpse.corpseId());
            return;
        }
        double enterRange = corpseInterestEnterRange(level.m_7654_());
        // Players already tracking the corpse keep it until a wider radius, so tracking does not flicker at the edge.
        double leaveRange = enterRange + 32.0D;
        for (ServerPlayer player : level.m_6907_()) {
            boolean known = knowsCorpse(state, player.m_20148_(), corpse.corpseId());
            // A player already tracking the corpse is judged against the wider leave radius.
            // Others are judged against the enter radius.
            double radius = known ? leaveRange : enterRange;
            boolean interested = withinCorpseInterest(player, corpse, radius);
            if (!known && interested) {
                sendFullCorpseSnapshot(player, state, corpse);
            } else if (known && !interested) {
                forgetCorpseForPlayer(level.m_7654_(), state, player.m_20148_(), corpse.corpseId(), true);
            }
        }
    }

    public static void syncTo(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        State state = state(server);
        // Every corpse the client knew is removed and carry state is reset before fresh snapshots
        // are sent. A resync therefore never leaves stale corpses behind.
        clearPlayerInterest(server, state, player, true);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                CorpseCarryStatePacket.reset());
        for (UUID corpseId : state.activeCorpseIds) {
            ServerCorpseRecord corpse = state.records.get(corpseId);
            if (corpse == null
                    || !corpse.isActive()
                    || corpse.fullyBuried()
                    || !corpse.dimension().equals(player.m_9236_().m_46472_())
                    || !withinCorpseInterest(player, corpse, corpseInterestEnterRange(server))) {
                continue;
            }
            sendFullCorpseSnapshot(player, state, corpse);
        }
    }

    public static void lifecycleSyncTo(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        State state = state(server);
        // The player's carry is released without notifying anyone. Both request timestamps are
        // dropped so the following sync is not throttled.
        releaseCarry(server, state, player.m_20148_(), null, false);
        state.lastClientSyncRequestTick.remove(player.m_20148_());
        state.lastCarryStartRequestTick.remove(player.m_20148_());
        syncTo(player);
    }

    public static void forgetDisconnectedPlayer(ServerPlayer player) {
        CorpseRotHazards.forget(player);
        MinecraftServer server = player == null ? null : player.m_20194_();
        State state = server == null ? null : STATES.get(server);
        if (state == null) {
            return;
        }
        // No removal packets are sent because the player is disconnecting.
        clearPlayerInterest(server, state, player, false);
        state.lastClientSyncRequestTick.remove(player.m_20148_());
        state.lastCarryStartRequestTick.remove(player.m_20148_());
    }

    public static void requestSyncTo(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        State state = state(server);
        // The tick counter is widened as unsigned, so a wrapped counter still compares as a large
        // positive value.
        long now = Integer.toUnsignedLong(server.m_129921_());
        Long last = state.lastClientSyncRequestTick.get(player.m_20148_());
        // A request within 40 ticks of the last accepted one is ignored. If the counter is now
        // below the stored value, the guard lets the request through instead of blocking it.
        if (last != null && now >= last && now - last < 40L) {
            return;
        }
        state.lastClientSyncRequestTick.put(player.m_20148_(), now);
        syncTo(player);
    }

    public static void stop(MinecraftServer server) {
        ServerCorpsePhysics.clearCollisionGeometryCache();
        CorpseRotHazards.clear(server);
        CorpseProjectileImpacts.clear(server);
        CorpseUtilities.clear(server);
        CorpseMeatSources.clear(server);
        // The state is detached from STATES first. Later lookups for this server, such as
        // markPersistentDirty or the burial markers, then find nothing and return.
        State state = STATES.remove(server);
        if (state == null) {
            return;
        }
        // This iterates over a copy of the carriers so the map may change while each carry is
        // released.
        for (UUID carrierId : List.copyOf(state.corpseByCarrier.keySet())) {
            releaseCarry(server, state, carrierId, null, false);
        }
        state.corpseByCarrier.clear();
        state.carrierByCorpse.clear();
        state.knownCorpsesByPlayer.clear();
        state.knownPlayersByCorpse.clear();
        state.lastCarryStartRequestTick.clear();
        state.lastBurialStepTick.clear();
        state.burialVisualRemovalTick.clear();
        state.disturbedBurialBlocks.clear();
        state.confirmedBurialBreaks.clear();
        // Persisting happens while the records are still present and before they are deactivated
        // and cleared.
        persist(state);
        for (ServerCorpseRecord corpse : state.records.values()) {
            corpse.deactivate(false);
        }
        state.records.clear();
        state.graves.clear();
        state.activeCorpseIds.clear();
        state.buriedCorpseIds.clear();
        state.surfaceDecayQueue.clear();
        state.buriedDecayQueue.clear();
        state.surfaceDecayDeadlines.clear();
        state.buriedDecayDeadlines.clear();
        state.persistedRecordCache.clear();
        state.dirtyPersistentIds.clear();
        for (Set<UUID> bucket : state.burialAuditBuckets) {
            bucket.clear();
        }
        state.pendingDrops.clear();
        state.pendingMenuRefreshes.clear();
    }

    public static void biologicalResourcesReloaded(MinecraftServer server) {
        CorpseMeatSources.clear(server);
    }

    static void markPersistentDirty(MinecraftServer server, UUID corpseId) {
        State state = STATES.get(server);
        if (state != null) {
            markRecordDirty(state, corpseId);
        }
    }

    private static void markRecordDirty(State state, UUID recordId) {
        state.persistentDirty = true;
        state.dirtyPersistentIds.add(recordId);
    }

    public static void markBurialBlockDisturbed(ServerLevel level, BlockPos block) {
        if (level == null || block == null) {
            return;
        }
        State state = STATES.get(level.m_7654_());
        if (state == null) {
            return;
        }
        // putIfAbsent keeps the block seen at the first disturbance. Later events at the same
        // location do not overwrite it.
        state.disturbedBurialBlocks.putIfAbsent(
                new BurialLocation(level.m_46472_(), block.m_121878_()),
                level.m_8055_(block).m_60734_());
    }

    public static void markBurialBreakCandidate(ServerLevel level, BlockPos block) {
        if (level == null || block == null) {
            return;
        }
        State state = STATES.get(level.m_7654_());
        if (state == null) {
            return;
        }
        state.disturbedBurialBlocks.putIfAbsent(
                new BurialLocation(level.m_46472_(), block.m_121878_()),
                level.m_8055_(block).m_60734_());
    }

    public static void markBurialBlockPlaced(ServerLevel level, BlockPos block) {
        if (level == null || block == null) {
            return;
        }
        State state = STATES.get(level.m_7654_());
        if (state == null) {
            return;
        }
        BurialLocation location = new BurialLocation(level.m_46472_(), block.m_121878_());
        // A placement only confirms a break at a location already recorded as disturbed.
        if (state.disturbedBurialBlocks.containsKey(location)) {
            state.confirmedBurialBreaks.add(location);
        }
    }

    private static void decayBuriedCorpse(MinecraftServer server, State state, UUID corpseId) {
        ServerCorpseRecord corpse = state.records.get(corpseId);
        // Only a fully buried corpse with a burial block becomes a grave. Any other case leaves
        // the state untouched.
        if (corpse == null || !corpse.fullyBuried()) {
            return;
        }
        BlockPos block = corpse.burialBlock();
        if (block == null) {
            return;
        }
        List<ItemStack> graveItems = new ArrayList<>();
        for (ItemStack stack : corpse.inventory().removeAllItems()) {
            if (!stack.m_41619_()) {
                graveItems.add(stack.m_41777_());
            }
        }
        // The seed depends only on the corpse id, the burial completion time and a fixed constant,
        // so the same buried corpse always rolls the same grave contents. The constant keeps this
        // seed apart from anything else seeded from the id alone.
        long seed = corpse.corpseId().getMostSignificantBits()
                ^ Long.rotateLeft(corpse.corpseId().getLeastSignificantBits(), 23)
                ^ corpse.burialCompletedGameTime()
                ^ 0x42555249414C5F44L;
        RandomSource random = RandomSource.m_216335_(seed);
        int boneMin = ServerConfig.BURIED_BONE_MIN.get();
        int boneMax = Math.max(boneMin, ServerConfig.BURIED_BONE_MAX.get());
        // The bound is at least 1 because the maximum is first raised to the minimum. For example,
        // a minimum of 3 with a configured maximum of 1 gives max 3 and bound 1, so the count is
        // always 3.
        int boneCount = boneMin + random.m_188503_(boneMax - boneMin + 1);
        if (boneCount > 0) {
            graveItems.add(new ItemStack(Items.f_42500_, boneCount));
        }
        int mealMin = ServerConfig.BURIED_BONE_MEAL_MIN.get();
        int mealMax = Math.max(mealMin, ServerConfig.BURIED_BONE_MEAL_MAX.get());
        // The draws come from one random source in the order bone, meal, flesh. Reordering or
        // adding a draw changes what an existing seed produces.
        int mealCount = mealMin + random.m_188503_(mealMax - mealMin + 1);
        if (mealCount > 0) {
            graveItems.add(new ItemStack(Items.f_42499_, mealCount));
        }
        int fleshMin = ServerConfig.BURIED_ROTTEN_FLESH_MIN.get();
        int fleshMax = Math.max(fleshMin, ServerConfig.BURIED_ROTTEN_FLESH_MAX.get());
        int fleshCount = fleshMin + random.m_188503_(fleshMax - fleshMin + 1);
        if (fleshCount > 0) {
            graveItems.add(new ItemStack(Items.f_42583_, fleshCount));
        }
        int skullCount = ServerConfig.BURIED_SKELETON_SKULL_COUNT.get();
        if (skullCount > 0) {
            graveItems.add(new ItemStack(Items.f_42678_, skullCount));
        }
        BuriedGraveRecord grave = new BuriedGraveRecord(
                corpse.corpseId(),
                corpse.dimension(),
                block,
                graveItems);
        // The two-argument remove only drops the entry if it still maps to this corpse.
        state.records.remove(corpseId, corpse);
        state.activeCorpseIds.remove(corpseId);
        state.buriedCorpseIds.remove(corpseId);
        state.surfaceDecayDeadlines.remove(corpseId);
        state.buriedDecayDeadlines.remove(corpseId);
        // The grave is stored under the corpse id, so unearthBuried can find either record with
        // the same id.
        state.graves.put(corpseId, grave);
        removeUnresolvedDuplicate(state, corpseId);
        removePendingDeath(state, corpse);
        state.ashDeadlines.cancel(corpseId);
        state.removalsPendingSave = true;
        state.lastBurialStepTick.remove(corpseId);
        state.burialVisualRemovalTick.remove(corpseId);
        releaseCarrierOfCorpse(server, state, corpseId, true);
        closeCorpseMenus(server, corpseId);
        corpse.deactivate();
        markRecordDirty(state, corpse.corpseId());
        // Clients are told to remove the corpse last, after all server state for it is gone.
        removeCorpseFromKnownPlayers(server, state, corpseId);
    }

    private static void unearthBuried(MinecraftServer server, State state, UUID graveId) {
        ServerCorpseRecord corpse = state.records.get(graveId);
        BuriedGraveRecord grave = state.graves.get(graveId);
        ResourceKey<Level> dimension;
        BlockPos block;
        // A still-buried corpse takes precedence over a grave record with the same id.
        if (corpse != null && corpse.fullyBuried() && corpse.burialBlock() != null) {
            dimension = corpse.dimension();
            block = corpse.burialBlock();
        } else if (grave != null) {
            dimension = grave.dimension();
            block = grave.block();
        } else {
            return;
        }
        ServerLevel level = server.m_129880_(dimension);
        // If the dimension is not loaded, nothing is removed and the burial stays as it was.
        if (level == null) {
            return;
        }
        List<ItemStack> releasedItems;
        if (corpse != null && corpse.fullyBuried()) {
            state.records.remove(graveId, corpse);
            state.activeCorpseIds.remove(graveId);
            state.buriedCorpseIds.remove(graveId);
            releasedItems = corpse.inventory().removeAllItems();
            corpse.deactivate();
        } else if (grave != null) {
            state.graves.remove(graveId, grave);
            releasedItems = grave.removeAllItems();
        } else {
            return;
        }
        removeUnresolvedDuplicate(state, graveId);
        // Queued drops for this id are discarded because the released items are dropped directly
        // below.
        state.pendingDrops.entrySet()
                .removeIf(entry -> entry.getValue().corpseId().equals(graveId));
        state.lastBurialStepTick.remove(graveId);
        state.burialVisualRemovalTick.remove(graveId);
        state.surfaceDecayDeadlines.remove(graveId);
        state.buriedDecayDeadlines.remove(graveId);
        unregisterBurialAudit(state, graveId);
        releaseCarrierOfCorpse(server, state, graveId, true);
        closeCorpseMenus(server, graveId);
        markRecordDirty(state, graveId);
        // Items drop at the block's horizontal centre, 1.05 above its base. For example, block
        // (10, 64, -3) drops at (10.5, 65.05, -2.5).
        double x = block.m_123341_() + 0.5D;
        double y = block.m_123342_() + 1.05D;
        double z = block.m_123343_() + 0.5D;
        for (ItemStack stack : releasedItems) {
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, x, y, z, stack);
            }
        }
        removeCorpseFromKnownPlayers(server, state, graveId);
    }

    /**
     * Only online tracking players whose dimension matches the given one receive the packet. This
     * does nothing when no player tracks the corpse.
     */
    private static void sendToKnownPlayers(
            MinecraftServer server, State state, UUID corpseId, ResourceKey<Level> dimension, Object packet) {
        Set<UUID> knownPlayers = state.knownPlayersByCorpse.get(corpseId);
        if (knownPlayers == null || knownPlayers.isEmpty()) {
            return;
        }
        for (UUID playerId : knownPlayers) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null && player.m_9236_().m_46472_().equals(dimension)) {
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
            }
        }
    }

    private static void sendBurialStateDimension(ServerLevel level, ServerCorpseRecord corpse) {
        BlockPos block = corpse.burialBlock();
        if (block == null || !corpse.burialInProgress()) {
            return;
        }
        CorpseBurialStatePacket packet = CorpseBurialStatePacket.active(
                corpse.corpseId(), block, corpse.burialSurfaceY(), corpse.burialSteps());
        // The state can be missing after stop, in which case no packet is sent.
        State state = STATES.get(level.m_7654_());
        if (state != null) {
            sendToKnownPlayers(level.m_7654_(), state, corpse.corpseId(), corpse.dimension(), packet);
        }
    }

    private static void sendBurialState(ServerPlayer player, ServerCorpseRecord corpse) {
        BlockPos block = corpse.burialBlock();
        if (block == null || !corpse.burialInProgress()) {
            return;
        }
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                CorpseBurialStatePacket.active(
                        corpse.corpseId(), block, corpse.burialSurfaceY(), corpse.burialSteps()));
    }

    private static void sendBurialStateCleared(ServerLevel level, UUID corpseId) {
        State state = STATES.get(level.m_7654_());
        if (state != null) {
            sendToKnownPlayers(level.m_7654_(), state, corpseId, level.m_46472_(),
                    CorpseBurialStatePacket.cleared(corpseId));
        }
    }

}
