package dev.lanvabex.server;
import dev.lanvabex.CorpseKind;
import dev.lanvabex.LanvaBex;
import dev.lanvabex.config.ServerConfig;
import dev.lanvabex.network.CorpseEquipmentPacket;
import dev.lanvabex.network.CorpsePosePacket;
import dev.lanvabex.network.CorpseSkeletonStatePacket;
import dev.lanvabex.network.ModNetwork;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public final class ServerCorpseManager {
    private static final Map<MinecraftServer, State> STATES = new IdentityHashMap<>();

    private record BurialLocation(ResourceKey<Level> dimension, long blockPosition) {}
    /**
     * Ties on game time are broken by the UUID bits, so two corpses due on the same tick still
     * compare as different and keep a fixed order in the queue.
     */
    private record DecayDeadline(UUID corpseId, long gameTime) implements Comparable<DecayDeadline> {
        @Override
        public int compareTo(DecayDeadline other) {
            int byTime = Long.compare(gameTime, other.gameTime);
            if (byTime != 0) {
                return byTime;
            }
            int byMost = Long.compare(corpseId.getMostSignificantBits(), other.corpseId.getMostSignificantBits());
            return byMost != 0 ? byMost : Long.compare(corpseId.getLeastSignificantBits(), other.corpseId.getLeastSignificantBits());
        }
    }
    private record CorpsePlayerProximity(
            boolean observed, boolean everyoneDeparted, boolean withinForceLoadedRadius) {}

    /**
     * At least six stacks are expected, and they are sent as copies. Nothing is sent when this
     * server has no state.
     */
    static void sendEquipment(MinecraftServer server, ServerCorpseRecord record, List<ItemStack> stacks) {
        CorpseEquipmentPacket packet = new CorpseEquipmentPacket(
                record.corpseId(), stacks.get(0).m_41777_(), stacks.get(1).m_41777_(), stacks.get(2).m_41777_(),
                stacks.get(3).m_41777_(), stacks.get(4).m_41777_(), stacks.get(5).m_41777_());
        State state = STATES.get(server);
        if (state != null) {
            sendToKnownPlayers(server, state, record.corpseId(), record.dimension(), packet);
        }
    }

    /**
     * When the corpse is ashed, the ash harvest is initialized from the current inventory
     * contents. The skeleton state is sent in both cases.
     */
    static void sendAshState(ServerLevel level, ServerCorpseRecord record) {
        if (record.ashed()) {
            record.ashHarvest().initialize(AshLootSampler.count(
                    record.inventory().generalContainer(), record.inventory().equipmentContainer()));
            markPersistentDirty(level.m_7654_(), record.corpseId());
            for (ServerPlayer viewer : level.m_7654_().m_6846_().m_11314_()) {
                if (viewer.f_36096_ instanceof CorpseMenu menu && menu.isFor(record.corpseId())) {
                    viewer.m_6915_();
                }
            }
        }
        sendSkeletonStateDimension(level, record);
    }

    private static void sendSkeletonStateDimension(ServerLevel level, ServerCorpseRecord record) {
        State state = STATES.get(level.m_7654_());
        if (state != null) {
            sendToKnownPlayers(level.m_7654_(), state, record.corpseId(), record.dimension(),
                    new CorpseSkeletonStatePacket(record.corpseId(), record.skeletonized(), record.ashed(),
                            record.burnState().burning(), record.burnState().ashStage()));
        }
    }

    /**
     * Deadlines depend on the configured delays, so a change to either delay rebuilds both
     * schedules from the active and buried id sets. Unchanged delays return early.
     */
    private static void refreshDecaySchedules(State state, long surfaceDelayTicks, long buriedDelayTicks) {
        if (state.scheduledSurfaceDelayTicks == surfaceDelayTicks && state.scheduledBuriedDelayTicks == buriedDelayTicks) {
            return;
        }
        state.surfaceDecayQueue.clear();
        state.surfaceDecayDeadlines.clear();
        state.buriedDecayQueue.clear();
        state.buriedDecayDeadlines.clear();
        state.scheduledSurfaceDelayTicks = surfaceDelayTicks;
        state.scheduledBuriedDelayTicks = buriedDelayTicks;
        for (UUID corpseId : state.activeCorpseIds) {
            ServerCorpseRecord record = state.records.get(corpseId);
            if (record != null) {
                scheduleSurfaceDecay(state, record, surfaceDelayTicks);
            }
        }
        for (UUID corpseId : state.buriedCorpseIds) {
            ServerCorpseRecord record = state.records.get(corpseId);
            if (record != null) {
                scheduleBuriedDecay(state, record, buriedDelayTicks);
            }
        }
    }

    /**
     * The deadline map holds the single current deadline per corpse, and the queue may keep older
     * entries for it. Long.MAX_VALUE means no deadline, and removing the map entry makes any
     * queued entries for the corpse stale.
     */
    private static void scheduleSurfaceDecay(State state, ServerCorpseRecord record, long delayTicks) {
        long deadline = record.skeletonizationDeadline(delayTicks);
        UUID corpseId = record.corpseId();
        if (deadline == Long.MAX_VALUE) {
            state.surfaceDecayDeadlines.remove(corpseId);
            return;
        }
        Long previous = state.surfaceDecayDeadlines.put(corpseId, deadline);
        // A new queue entry is added only when the deadline changed, so rescheduling with the same
        // value does not grow the queue.
        if (previous == null || previous != deadline) {
            state.surfaceDecayQueue.add(new DecayDeadline(corpseId, deadline));
        }
    }

    private static void scheduleBuriedDecay(State state, ServerCorpseRecord record, long delayTicks) {
        long deadline = record.burialDecayDeadline(delayTicks);
        UUID corpseId = record.corpseId();
        if (deadline == Long.MAX_VALUE) {
            state.buriedDecayDeadlines.remove(corpseId);
            return;
        }
        Long previous = state.buriedDecayDeadlines.put(corpseId, deadline);
        if (previous == null || previous != deadline) {
            state.buriedDecayQueue.add(new DecayDeadline(corpseId, deadline));
        }
    }

    private static void processDueSurfaceDecay(MinecraftServer server, State state, long worldTime, long delayTicks) {
        while (!state.surfaceDecayQueue.isEmpty() && state.surfaceDecayQueue.peek().gameTime() <= worldTime) {
            DecayDeadline deadline = state.surfaceDecayQueue.poll();
            Long current = state.surfaceDecayDeadlines.get(deadline.corpseId());
            // Entries whose time no longer matches the map are leftovers from earlier rescheduling
            // and are skipped.
            if (current == null || current != deadline.gameTime()) {
                continue;
            }
            // The map entry is cleared before skeletonizing, so a later reschedule for this corpse
            // starts fresh.
            state.surfaceDecayDeadlines.remove(deadline.corpseId());
            ServerCorpseRecord record = state.records.get(deadline.corpseId());
            if (record != null) {
                skeletonizeIfDue(server, state, record, worldTime, delayTicks);
            }
        }
    }

    /**
     * Due corpses are collected into the caller's list instead of being acted on here. Each one is
     * checked again with burialDecayDue first.
     */
    private static void collectDueBuriedDecay(
            State state, long worldTime, long delayTicks, List<UUID> consumed) {
        while (!state.buriedDecayQueue.isEmpty() && state.buriedDecayQueue.peek().gameTime() <= worldTime) {
            DecayDeadline deadline = state.buriedDecayQueue.poll();
            Long current = state.buriedDecayDeadlines.get(deadline.corpseId());
            if (current == null || current != deadline.gameTime()) {
                continue;
            }
            state.buriedDecayDeadlines.remove(deadline.corpseId());
            ServerCorpseRecord record = state.records.get(deadline.corpseId());
            if (record != null && record.burialDecayDue(worldTime, delayTicks)) {
                consumed.add(deadline.corpseId());
            }
        }
    }

    /**
     * Stale queue entries are only dropped when polled, so repeated rescheduling can let a queue
     * grow. It is rebuilt from the live deadline map once it passes 64 plus twice the live count.
     * For example, 100 live deadlines allow 264 queued entries before a rebuild.
     */
    private static void compactStaleDecayDeadlines(State state) {
        long surfaceLimit = 64L + ((long) state.surfaceDecayDeadlines.size() * 2L);
        if (state.surfaceDecayQueue.size() > surfaceLimit) {
            state.surfaceDecayQueue.clear();
            for (Map.Entry<UUID, Long> entry : state.surfaceDecayDeadlines.entrySet()) {
                state.surfaceDecayQueue.add(new DecayDeadline(entry.getKey(), entry.getValue()));
            }
        }
        long buriedLimit = 64L + ((long) state.buriedDecayDeadlines.size() * 2L);
        if (state.buriedDecayQueue.size() > buriedLimit) {
            state.buriedDecayQueue.clear();
            for (Map.Entry<UUID, Long> entry : state.buriedDecayDeadlines.entrySet()) {
                state.buriedDecayQueue.add(new DecayDeadline(entry.getKey(), entry.getValue()));
            }
        }
    }

    private static void processBurialVisualRemovals(MinecraftServer server, State state, int server_tick) {
        Iterator<Map.Entry<UUID, Integer>> iterator = state.burialVisualRemovalTick.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            // The subtraction form still orders ticks correctly if the int tick counter wraps
            // around.
            if (server_tick - entry.getValue() < 0) {
                continue;
            }
            ServerCorpseRecord record = state.records.get(entry.getKey());
            // The entry is removed whether or not the corpse is hidden. Corpses that are gone or
            // no longer fully buried are only dropped from the schedule.
            iterator.remove();
            if (record != null && record.fullyBuried()) {
                removeCorpseFromKnownPlayers(server, state, record.corpseId());
            }
        }
    }

    /**
     * floorMod keeps negative hash codes in buckets 0 to 19. Registering and unregistering must
     * use the same formula, or an id would be left in a bucket it can no longer be removed from.
     */
    private static void registerBurialAudit(State state, UUID corpseId) {
        state.burialAuditBuckets.get(Math.floorMod(corpseId.hashCode(), 20)).add(corpseId);
    }

    private static void unregisterBurialAudit(State state, UUID corpseId) {
        state.burialAuditBuckets.get(Math.floorMod(corpseId.hashCode(), 20)).remove(corpseId);
    }

    private static void auditHiddenBurial(
            MinecraftServer server, State state, UUID corpseId,
            List<UUID> broken, List<UUID> missing) {
        ServerCorpseRecord record = state.records.get(corpseId);
        BuriedGraveRecord grave = state.graves.get(corpseId);
        ResourceKey<Level> dimension;
        BlockPos pos;
        // A live, fully buried record takes priority over the grave record for where to look.
        if (record != null && record.fullyBuried() && record.burialBlock() != null) {
            dimension = record.dimension();
            pos = record.burialBlock();
        } else if (grave != null) {
            dimension = grave.dimension();
            pos = grave.block();
        } else {
            return;
        }

        BurialLocation location = new BurialLocation(dimension, pos.m_121878_());
        ServerLevel level = server.m_129880_(dimension);
        boolean loaded = level != null && level.m_46805_(pos);
        BlockState state_at = loaded ? level.m_8055_(pos) : null;
        Block original = state.disturbedBurialBlocks.get(location);
        boolean disturbed = state.confirmedBurialBreaks.contains(location)
                || original != null && state_at != null && state_at.m_60734_() != original;
        // An unloaded chunk counts as host present, so burials are never reported broken only
        // because their chunk is not loaded.
        boolean host_present = !loaded || isBurialHost(level, pos, state_at);
        // Corpses with a live record go to the broken list. Those known only from a grave record
        // go to the missing list.
        if (disturbed || !host_present) {
            if (record != null) {
                broken.add(corpseId);
            } else {
                missing.add(corpseId);
            }
        }
    }

    private static boolean skeletonizeIfDue(MinecraftServer server, State state, ServerCorpseRecord record, long worldTime,
                                            long delayTicks) {
        // Skeleton corpses never skeletonize. A false result from markSkeletonized stops duplicate
        // dirty marks and packets for a corpse that already changed.
        if (record.spawnPacket().kind() == CorpseKind.SKELETON
                || !record.skeletonizationDue(worldTime, delayTicks) || !record.markSkeletonized()) {
            return false;
        }
        markRecordDirty(state, record.corpseId());
        ServerLevel level = server.m_129880_(record.dimension());
        if (level != null) {
            sendSkeletonStateDimension(level, record);
        }
        sendBiologyState(server, record);
        return true;
    }

    private static void sendSkeletonState(ServerPlayer player, ServerCorpseRecord record) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new CorpseSkeletonStatePacket(record.corpseId(), record.skeletonized(), record.ashed(),
                        record.burnState().burning(), record.burnState().ashStage()));
    }

    private static void sendPoseNearby(ServerLevel level, ServerCorpseRecord record, boolean lateSync) {
        State state = STATES.get(level.m_7654_());
        if (state == null) {
            return;
        }
        // Late sync only fills in players who have not received a pose yet. It leaves projectile
        // impacts alone and skips players who already have one.
        if (!lateSync) {
            CorpseProjectileImpacts.update(record);
        }
        Vec3 anchor = record.anchor();
        Set<UUID> audience = state.knownPlayersByCorpse.get(record.corpseId());
        if (audience == null || audience.isEmpty()) {
            return;
        }
        // The packet is built once, and only when a first recipient is found. This means
        // nextPoseSequence advances only when a pose is actually sent, and every recipient gets
        // the same sequence.
        CorpsePosePacket packet = null;
        for (UUID playerId : audience) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
            if (player == null || !player.m_9236_().m_46472_().equals(record.dimension())) {
                continue;
            }
            if (lateSync && record.hasPoseRecipient(playerId)) {
                continue;
            }
            if (packet == null) {
                packet = new CorpsePosePacket(record.corpseId(), record.nextPoseSequence(), record.physics().poseSleeping(),
                        anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, record.physics().relativePoints(anchor));
            }
            final CorpsePosePacket delivered = packet;
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), delivered);
            record.markPoseRecipient(playerId);
        }
    }

    private static void sendPoseDimension(ServerLevel level, ServerCorpseRecord record) {
        sendPoseNearby(level, record, false);
    }

    private static void sendPose(ServerPlayer player, ServerCorpseRecord record) {
        Vec3 anchor = record.anchor();
        CorpsePosePacket packet = new CorpsePosePacket(
                record.corpseId(),
                record.nextPoseSequence(),
                record.physics().poseSleeping(),
                anchor.f_82479_,
                anchor.f_82480_,
                anchor.f_82481_,
                record.physics().relativePoints(anchor));
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        record.markPoseRecipient(player.m_20148_());
    }

    private static CorpsePlayerProximity playerProximity(
            ServerLevel level, ServerCorpseRecord record, double keepActiveNear,
            double farUnloadRadius, double nearUnloadRadius) {
        // Radii are squared to compare against the squared distances, which avoids a square root
        // for every player.
        double keepActiveNearSquared = keepActiveNear * keepActiveNear;
        double farUnloadSquared = farUnloadRadius * farUnloadRadius;
        double nearUnloadSquared = nearUnloadRadius * nearUnloadRadius;
        Vec3 position = record.anchor();
        // A detached head that has not been collected counts as a second point, so a player near
        // either the body or the head counts.
        Vec3 head = record.spawnPacket().headDetached() && !record.spawnPacket().headCollected()
                ? record.physics().detachedHeadCenter() : null;
        boolean observed = false;
        boolean coldLoaded = false;
        boolean warmLoaded = false;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) {
                continue;
            }
            double distance = player.m_20275_(position.f_82479_, position.f_82480_, position.f_82481_);
            double headDistance = head == null ? Double.POSITIVE_INFINITY
                    : player.m_20275_(head.f_82479_, head.f_82480_, head.f_82481_);
            distance = Math.min(distance, headDistance);
            observed |= distance <= keepActiveNearSquared;
            coldLoaded |= distance <= farUnloadSquared;
            warmLoaded |= distance <= nearUnloadSquared;
            // The loop stops once all three flags are set, because no later player can change the
            // result.
            if (observed && coldLoaded && warmLoaded) {
                break;
            }
        }
        // everyoneDeparted means no non-spectator player is within the far unload radius.
        return new CorpsePlayerProximity(observed, !coldLoaded, warmLoaded);
    }

    /**
     * The hash offset spreads corpses across ticks. For example, with interval 20 and hash 7,
     * maintenance runs on ticks 13, 33, 53 and so on. floorMod keeps the result valid when the sum
     * is negative.
     */
    private static boolean maintenanceDue(int server_tick, UUID corpseId, int interval) {
        return Math.floorMod(server_tick + corpseId.hashCode(), interval) == 0;
    }

    private static void expireNonPlayer(MinecraftServer server, State state, UUID corpseId, boolean toPlayer) {
        expireCorpse(server, state, corpseId, toPlayer, false);
    }

    private static boolean hasOpenCorpseMenu(MinecraftServer server, UUID corpseId) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.f_36096_ instanceof CorpseMenu menu && menu.isFor(corpseId)) {
                return true;
            }
        }
        return false;
    }

    private static void expireCorpse(MinecraftServer server, State state, UUID corpseId, boolean toPlayer,
                                     boolean lifetime) {
        ServerCorpseRecord record = state.records.get(corpseId);
        if (record == null) {
            return;
        }
        // Suspended corpses and buried corpses are never removed here. Player corpses are removed
        // only by the lifetime path.
        if (record.suspendedHuman()) {
            return;
        }
        if (lifetime) {
            ServerLevel level = server.m_129880_(record.dimension());
            int minutes = record.isPlayerCorpse()
                    ? ServerConfig.PLAYER_LIFETIME_MINUTES.get()
                    : ServerConfig.NPC_LIFETIME_MINUTES.get();
            if (!CorpseLifetime.due(record.creationGameTime(), server.m_129783_().m_46467_(), minutes,
                    level != null && level.m_46805_(BlockPos.m_274446_(record.anchor())),
                    record.burialBlock() != null, state.carrierByCorpse.containsKey(corpseId),
                    hasOpenCorpseMenu(server, corpseId))) {
                return;
            }
        }
        if (record.burialBlock() != null) {
            return;
        }
        if (record.isPlayerCorpse() && !lifetime) {
            LanvaBex.LOGGER.error("Refusing automatic removal of permanent player corpse {}", record.corpseId());
            return;
        }
        // The carrier is released and menus are closed before the inventory is emptied, so no one
        // is still holding or editing the corpse while its items are taken out.
        releaseCarrierOfCorpse(server, state, corpseId, true);
        closeCorpseMenus(server, corpseId);
        ServerLevel level = server.m_129880_(record.dimension());
        Vec3 spill = record.anchor();
        // The fallback to overworld spawn is used only when there are items to spill. Otherwise a
        // missing dimension drops nothing.
        if (level == null && !record.ashed() && !record.inventory().isEmpty()) {
            level = server.m_129783_();
            spill = Vec3.m_82512_(level.m_220360_());
            LanvaBex.LOGGER.warn("Corpse {} dimension {} was unavailable; spilling its items at overworld spawn",
                    record.corpseId(), record.dimension().m_135782_());
        }

        // The corpse is removed from every index, and from pending drops, so no queue, audit
        // bucket or drop can point to it afterwards.
        state.records.remove(corpseId);
        state.activeCorpseIds.remove(corpseId);
        state.buriedCorpseIds.remove(corpseId);
        state.surfaceDecayDeadlines.remove(corpseId);
        state.buriedDecayDeadlines.remove(corpseId);
        unregisterBurialAudit(state, corpseId);
        removeUnresolvedDuplicate(state, corpseId);
        markRecordDirty(state, corpseId);
        state.pendingDrops.entrySet().removeIf(entry -> entry.getValue().corpseId().equals(corpseId));
        record.deactivate();
        // Ashed corpses have their items deleted instead of dropped.
        if (record.ashed()) {
            record.inventory().removeAllItems();
        }
        if (level != null && !record.ashed()) {
            for (ItemStack stack : record.inventory().removeAllItems()) {
                if (!stack.m_41619_()) {
                    Containers.m_18992_(level, spill.f_82479_, spill.f_82480_, spill.f_82481_, stack);
                }
            }
        }
        removeCorpseFromKnownPlayers(server, state, record.corpseId(), toPlayer);
    }

    /**
     * Equipment is placed only when the drops hold at least the full expected count, and those
     * drops are consumed. This keeps an item from being both dropped and equipped.
     */
    private static void capturePlayerEquipment(
            CorpseInventory inventory, List<ItemStack> expectedSlots, Collection<ItemEntity> drops) {
        for (int index = 0; index < expectedSlots.size(); index++) {
            ItemStack expected = expectedSlots.get(index);
            if (expected.m_41619_() || expected.m_150930_(Items.f_42680_)) {
                continue;
            }
            // Stacks that pass this enchantment check are taken out of the drops but are not
            // placed into equipment.
            if (EnchantmentHelper.m_44924_(expected)) {
                consumeMatching(drops, expected, expected.m_41613_());
                continue;
            }
            if (countMatching(drops, expected) >= expected.m_41613_()) {
                consumeMatching(drops, expected, expected.m_41613_());
                inventory.setEquipmentItem(equipmentSlot(index), expected);
            }
        }
    }

}
