package dev.lanvabex.server;

import dev.lanvabex.CorpseArrow;
import dev.lanvabex.config.ServerConfig;
import dev.lanvabex.network.CorpseArrowsPacket;
import dev.lanvabex.network.CorpseHeadStatePacket;
import dev.lanvabex.network.DetachedHeadActionPacket;
import dev.lanvabex.network.DetachedHeadStatePacket;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public final class ServerCorpseManager {
    /**
     * One state per server instance, matched by identity rather than equals.
     */
    private static final Map<MinecraftServer, State> STATES = new IdentityHashMap<>();

    private record PendingDeath(UUID corpseId, boolean player, boolean captureLoot,
                                List<ItemStack> equipment, List<ItemStack> playerHeads,
                                Set<UUID> curioDropIds) {}
    static void finishHopperCorpse(final ServerLevel level, final ServerCorpseRecord record, final Vec3 outlet) {
        final MinecraftServer server = level.m_7654_();
        final State state = state(server);
        // Corpses that are burning, ashed, buried or being buried, carried, or player corpses when
        // the config forbids them are left in place.
        if (outlet == null || !record.isActive() || record.ashed() || record.burnState().burning()
                || record.fullyBuried() || record.burialInProgress() || state.carrierByCorpse.containsKey(record.corpseId())
                || (record.isPlayerCorpse() && !ServerConfig.HOPPER_PLAYER_CORPSES.get())) {
            return;
        }
        // Take the items before removal: removeHarvestedCorpse empties the inventory again, and
        // anything still in it then is discarded.
        final List<ItemStack> items = record.inventory().removeAllItems();
        removeHarvestedCorpse(server, state, record);
        persist(state);
        for (final ItemStack item : items) {
            if (!item.m_41619_()) {
                // The drop helper floors x and z and scatters the stack inside that block, so
                // shifting by 0.5 puts an outlet at 3.5 into block 3. The y value is not shifted.
                Containers.m_18992_(level, outlet.f_82479_ - 0.5, outlet.f_82480_, outlet.f_82481_ - 0.5, item);
            }
        }
        if (record.lootHarvest().harvestable()) {
            // The puff is shown only for harvestable loot at the centre of the slightly grown body
            // bounds.
            deathPuff(level, record.physics().bodyBounds(0.08).m_82399_());
        }
    }

    public static int clearCorpses(final ServerLevel level, final Vec3 center, final double range, final String kind) {
        final MinecraftServer server = level.m_7654_();
        final State state = state(server);
        int count = 0;
        // Iterate over a copy, because removal deletes from state.records.
        for (final ServerCorpseRecord corpse : List.copyOf(state.records.values())) {
            // Distances are compared squared, so range 4 admits anchors within 16 squared blocks.
            // Any kind other than "players" or "mobs" matches both.
            if (!corpse.dimension().equals(level.m_46472_()) || corpse.anchor().m_82557_(center) > range * range
                    || !level.m_46805_(BlockPos.m_274446_(corpse.anchor())) || corpse.burialBlock() != null
                    || state.carrierByCorpse.containsKey(corpse.corpseId()) || hasOpenCorpseMenu(server, corpse.corpseId())
                    || ("players".equals(kind) && !corpse.isPlayerCorpse())
                    || ("mobs".equals(kind) && corpse.isPlayerCorpse())) {
                continue;
            }
            final List<ItemStack> items = new ArrayList<>(corpse.inventory().removeAllItems());
            items.addAll(corpse.ashHarvest().drain());
            // The spawn point is read before removal deactivates the record.
            final Vec3 spawn = corpse.anchor();
            removeHarvestedCorpse(server, state, corpse);
            for (final ItemStack item : items) {
                if (!item.m_41619_()) {
                    Containers.m_18992_(level, spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, item);
                }
            }
            count++;
        }
        // Everything is saved in one pass after the loop, and only if something was removed.
        if (count > 0) {
            persist(state);
        }
        return count;
    }

    /**
     * Drops every per-corpse trace of the id from the state, closes its menus and releases any
     * carrier. Callers must take the items first.
     */
    private static void removeHarvestedCorpse(final MinecraftServer server, final State state, final ServerCorpseRecord corpse) {
        final UUID id = corpse.corpseId();
        corpse.inventory().removeAllItems();
        closeCorpseMenus(server, id);
        releaseCarrierOfCorpse(server, state, id, true);
        state.records.remove(id);
        state.activeCorpseIds.remove(id);
        state.buriedCorpseIds.remove(id);
        state.surfaceDecayDeadlines.remove(id);
        state.buriedDecayDeadlines.remove(id);
        unregisterBurialAudit(state, id);
        removeUnresolvedDuplicate(state, id);
        state.lastBurialStepTick.remove(id);
        state.burialVisualRemovalTick.remove(id);
        removePendingDeath(state, corpse);
        state.ashDeadlines.cancel(id);
        corpse.deactivate();
        state.pendingEmptyAnimalHarvests.remove(id);
        markRecordDirty(state, id);
        removeCorpseFromKnownPlayers(server, state, id, true);
        // Marks the removal for the next save.
        state.removalsPendingSave = true;
    }

    private static void removePendingDeath(final State state, final ServerCorpseRecord corpse) {
        // Pending deaths are keyed by source entity. Remove the entry only if it still belongs to
        // this corpse, so a newer death of the same entity is kept.
        final PendingDeath pending = state.pendingDrops.get(corpse.sourceEntityId());
        if (pending != null && pending.corpseId().equals(corpse.corpseId())) {
            state.pendingDrops.remove(corpse.sourceEntityId());
        }
    }

    static void onCorpseAshed(final MinecraftServer server, final ServerCorpseRecord corpse) {
        final State state = state(server);
        // Ash times use the overworld game time in every dimension. processAshExpiry compares
        // against the same clock.
        corpse.burnState().ensureAshedAt(server.m_129783_().m_46467_());
        markRecordDirty(state, corpse.corpseId());
        scheduleAshExpiry(state, corpse);
    }

    private static void scheduleAshExpiry(final State state, final ServerCorpseRecord corpse) {
        // A suspended human never turns to dust, so any queued deadline is dropped.
        if (corpse.suspendedHuman()) {
            state.ashDeadlines.cancel(corpse.corpseId());
            return;
        }
        final long due = corpse.burnState().expiryTime(ServerConfig.ASH_LIFETIME_MINUTES.get());
        // Long.MAX_VALUE means no expiry, so nothing is queued.
        if (due != Long.MAX_VALUE) {
            state.ashDeadlines.schedule(corpse.corpseId(), due);
        }
    }

    static void tetherLifetimeChanged(final ServerCorpseRecord corpse) {
        // Without a state for the server, nothing is rescheduled.
        final State state = STATES.get(corpse.server());
        if (state != null) {
            scheduleAshExpiry(state, corpse);
        }
    }

    static void embeddedArrowLootChanged(final ServerCorpseRecord corpse) {
        if (corpse.server() == null) {
            return;
        }
        final State state = STATES.get(corpse.server());
        if (state == null) {
            return;
        }
        markRecordDirty(state, corpse.corpseId());
        sendToKnownPlayers(corpse.server(), state, corpse.corpseId(), corpse.dimension(),
                new CorpseArrowsPacket(corpse.corpseId(), corpse.arrows()));
    }

    static void projectileStateChanged(final ServerCorpseRecord corpse, final boolean arrowsChanged) {
        if (arrowsChanged) {
            corpse.inventory().arrowsChanged();
            // The inventory and menu refresh run even when no state exists for the server.
            queueMenuRefreshAfterGrowth(corpse.server(), corpse.corpseId());
        }
        final MinecraftServer server = corpse.server();
        final State state = STATES.get(server);
        if (state == null) {
            return;
        }
        // Forces the pose to be sent again.
        corpse.setSleepingPoseSent(false);
        markRecordDirty(state, corpse.corpseId());
        if (arrowsChanged) {
            sendToKnownPlayers(server, state, corpse.corpseId(), corpse.dimension(),
                    new CorpseArrowsPacket(corpse.corpseId(), corpse.arrows()));
        }
    }

    private static void processAshExpiry(final MinecraftServer server, final State state) {
        final int configuredMinutes = ServerConfig.ASH_LIFETIME_MINUTES.get();
        // A changed lifetime rebuilds the whole queue from the ashed records. At zero or less,
        // nothing is queued and ash stays.
        if (state.scheduledAshMinutes != configuredMinutes) {
            state.scheduledAshMinutes = configuredMinutes;
            state.ashDeadlines.clear();
            if (configuredMinutes > 0) {
                for (final ServerCorpseRecord ash : state.records.values()) {
                    if (ash.ashed()) {
                        scheduleAshExpiry(state, ash);
                    }
                }
            }
        }
        final long now = server.m_129783_().m_46467_();
        // At most 16 deadlines are handled per call, which bounds the work per tick. Any remaining
        // due entries wait for the next call.
        for (int i = 0; i < 16; i++) {
            final CorpseDeadlineQueue.Entry due = state.ashDeadlines.poll(now);
            if (due == null) {
                break;
            }
            if (due.id() == null) {
                continue;
            }
            final ServerCorpseRecord corpse = state.records.get(due.id());
            if (corpse == null || !corpse.isActive() || !corpse.ashed() || corpse.suspendedHuman()) {
                continue;
            }
            // Defer removal while the area is unloaded or the ash is buried,
            // carried or open in a menu.
            final ServerLevel level = server.m_129880_(corpse.dimension());
            if (level == null || !level.m_46805_(BlockPos.m_274446_(corpse.anchor()))
                    || corpse.burialBlock() != null || state.carrierByCorpse.containsKey(due.id())
                    || hasOpenCorpseMenu(server, due.id())) {
                // Deferred entries are queued again 20 ticks later. The retry repeats until the
                // area is loaded and the ash is free.
                state.ashDeadlines.schedule(due.id(), now + 20L);
                continue;
            }
            // Position and ash loot are captured before removal. Particles and the deposit come
            // after.
            final Vec3 spawn = corpse.physics().bodyBounds(0.08).m_82399_();
            final List<ItemStack> items = corpse.ashHarvest().drain();
            removeHarvestedCorpse(server, state, corpse);
            for (final ItemStack item : items) {
                if (!item.m_41619_()) {
                    Containers.m_18992_(level, spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, item);
                }
            }
            ashParticles(level, spawn);
            SupplementariesAsh.deposit(level, corpse, spawn);
        }
    }

    private static void ashParticles(final ServerLevel level, final Vec3 center) {
        // Two dust shades, dark then lighter, over the same area.
        level.m_8767_(new DustParticleOptions(new Vector3f(0.03F), 1.0F),
                center.f_82479_, center.f_82480_, center.f_82481_, 14, 0.35, 0.2, 0.35, 0.05);
        level.m_8767_(new DustParticleOptions(new Vector3f(0.25F), 1.0F),
                center.f_82479_, center.f_82480_, center.f_82481_, 14, 0.35, 0.2, 0.35, 0.05);
        level.m_8767_(ParticleTypes.f_123762_,
                center.f_82479_, center.f_82480_ + 0.15, center.f_82481_, 12, 0.35, 0.15, 0.35, 0.02);
        level.m_8767_(ParticleTypes.f_123755_,
                center.f_82479_, center.f_82480_ + 0.15, center.f_82481_, 6, 0.25, 0.1, 0.25, 0.02);
    }

    // ---------------------------------------------------------------
    // Embedded-arrow interaction (server-side; arrow state is
    // authoritative and travels to viewers via CorpseArrowsPacket).
    // ---------------------------------------------------------------

    public static void pullArrow(final ServerPlayer player, final UUID corpseId, final UUID arrowId) {
        final MinecraftServer server = player.m_20194_();
        // Pulling needs a living non-spectator holding sneak, with no container open, nothing
        // carried and both hands empty.
        if (server == null || !(player.m_9236_() instanceof ServerLevel level)
                || !player.m_6084_() || player.m_5833_() || !player.m_6144_()
                || isCarrying(player) || player.f_36096_ != player.f_36095_
                || !player.m_21205_().m_41619_() || !player.m_21206_().m_41619_()) {
            return;
        }
        final State state = state(server);
        final ServerCorpseRecord record = state.records.get(corpseId);
        if (record == null || !record.canAccess(player) || record.burialInProgress()
                || level.m_46467_() < record.nextArrowPullTick
                || state.carrierByCorpse.containsKey(corpseId)
                || !level.m_46805_(BlockPos.m_274446_(record.anchor()))
                || !level.m_7966_(player, BlockPos.m_274446_(record.anchor()))) {
            return;
        }
        final CorpseArrow arrow = record.arrows().stream()
                .filter(a -> a.id().equals(arrowId)).findFirst().orElse(null);
        if (arrow == null) {
            return;
        }
        // A collected head no longer holds its arrows.
        if (arrow.part() == 1 && record.spawnPacket().headCollected()) {
            return;
        }
        // Server-side reach and line-of-sight check against the body's points.
        final Vec3 anchor = record.physics().anchor();
        // Points are flattened x, y, z triples relative to the anchor: point i is rel[3i],
        // rel[3i+1], rel[3i+2].
        final float[] rel = record.physics().relativePoints(anchor);
        final IntFunction<Vec3> points = i ->
                anchor.m_82520_(rel[i * 3], rel[i * 3 + 1], rel[i * 3 + 2]);
        final Vec3 eye = player.m_146892_();
        final Vec3 lookEnd = eye.m_82549_(player.m_20252_(1.0F).m_82490_(interactionReach(player, 6.0)));
        final Optional<Vec3> hit = arrow.aim(
                eye, lookEnd, points, record.spawnPacket().headDetached());
        if (hit.isEmpty()) {
            return;
        }
        final BlockHitResult blocked = level.m_45547_(new ClipContext(eye, hit.get(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A block counts as blocking only if it is nearer than the arrow point by more than the
        // 1.0E-4 squared-distance margin. The block under the point itself then does not block.
        if (blocked.m_6662_() != HitResult.Type.MISS
                && eye.m_82557_(blocked.m_82450_()) + 1.0E-4 < eye.m_82557_(hit.get())) {
            return;
        }
        // Arrows hidden behind pickable entities cannot be pulled.
        for (final Entity occluder : level.m_6249_(player, new AABB(eye, hit.get()).m_82400_(0.2), e -> e.m_6087_())) {
            final Optional<Vec3> occlusion = occluder.m_20191_()
                    .m_82400_(occluder.m_6143_()).m_82371_(eye, hit.get());
            if (occlusion.isPresent()
                    && eye.m_82557_(occlusion.get()) + 1.0E-4 < eye.m_82557_(hit.get())) {
                return;
            }
        }
        // State is changed, saved and broadcast before the item is handed over.
        record.arrows().remove(arrow);
        record.inventory().arrowsChanged();
        // Rate-limits arrow pulls per corpse.
        record.nextArrowPullTick = level.m_46467_() + 5L;
        markRecordDirty(state, corpseId);
        persist(state);
        sendToKnownPlayers(server, state, corpseId, record.dimension(),
                new CorpseArrowsPacket(corpseId, record.arrows()));
        final ItemStack recovered = arrow.recovery();
        // The recovered arrow goes to the inventory if it fits, otherwise it is dropped at the
        // player.
        if (!recovered.m_41619_() && !player.m_150109_().m_36054_(recovered)) {
            player.m_36176_(recovered, false);
        }
        level.m_5594_(null, BlockPos.m_274446_(hit.get()), SoundEvents.f_12019_,
                SoundSource.PLAYERS, 0.5F, 0.8F);
    }

    // ---------------------------------------------------------------
    // Fire (server-authoritative).
    // ---------------------------------------------------------------

    public static void ignite(final ServerPlayer player, final UUID corpseId, final InteractionHand hand) {
        if (player.m_20194_() == null || !(player.m_9236_() instanceof ServerLevel level)
                || isCarrying(player) || player.f_36096_ != player.f_36095_) {
            return;
        }
        final State state = state(player.m_20194_());
        final ServerCorpseRecord record = state.records.get(corpseId);
        final ItemStack stack = player.m_21120_(hand);
        if (record == null || !record.canBurn() || !record.canAccess(player)
                || record.ashed() || record.burialInProgress() || record.burnState().burning()
                || player.m_36335_().m_41519_(stack.m_41720_())
                || !(stack.m_150930_(Items.f_42409_) || stack.m_150930_(Items.f_42613_))) {
            return;
        }
        // Re-derive reach against the body bounds on the server.
        final Vec3 eye = player.m_146892_();
        final Vec3 lookEnd = eye.m_82549_(player.m_20252_(1.0F).m_82490_(player.getBlockReach()));
        final Optional<Vec3> hit = record.physics().bodyBounds(0.15).m_82371_(eye, lookEnd);
        if (hit.isEmpty()) {
            return;
        }
        final BlockHitResult blocked = level.m_45547_(new ClipContext(eye, hit.get(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Same occlusion test as arrow pulling, with a wider 0.01 margin against the inflated body
        // bounds.
        if (blocked.m_6662_() != HitResult.Type.MISS
                && eye.m_82557_(blocked.m_82450_()) + 0.01 < eye.m_82557_(hit.get())) {
            return;
        }

        final BlockPos clicked = BlockPos.m_274446_(hit.get());
        if (!level.m_7966_(player, clicked)
                || !player.m_36204_(clicked, Direction.UP, stack)) {
            return;
        }
        record.burnState().ignite();
        markPersistentDirty(player.m_20194_(), corpseId);
        sendAshState(level, record);
        level.m_5594_(null, clicked, stack.m_150930_(Items.f_42409_)
                        ? SoundEvents.f_11942_ : SoundEvents.f_11874_,
                SoundSource.BLOCKS, 1.0F, 0.8F + level.f_46441_.m_188501_() * 0.4F);
        player.m_36246_(Stats.f_12982_.m_12902_(stack.m_41720_()));
        // A 10-tick cooldown on the item limits repeated ignition.
        player.m_36335_().m_41524_(stack.m_41720_(), 10);
        // Flint and steel loses durability and breaks with the hand's break effect. A fire charge
        // is consumed except for players with instant-build abilities.
        if (stack.m_150930_(Items.f_42409_)) {
            stack.m_41622_(1, player, p -> p.m_21190_(hand));
        } else if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
    }

    // ---------------------------------------------------------------
    // Detached-head interaction: the client sends only the corpse id and
    // action; DetachedHeadInteractions handles it against the server record.
    // ---------------------------------------------------------------

    public static void interactDetachedHead(final ServerPlayer player, final UUID corpseId,
                                            final DetachedHeadActionPacket.Action action,
                                            final InteractionHand hand) {
        final MinecraftServer server = player.m_20194_();
        // STATES.get is used here, so an unknown server or corpse id is ignored.
        final State state = server == null ? null : STATES.get(server);
        final ServerCorpseRecord record = state == null ? null : state.records.get(corpseId);
        if (record != null) {
            DetachedHeadInteractions.interact(player, record, action, hand);
        }
    }

    /**
     * Sends the detached head's burn and burial state to the players that
     * know the corpse.
     */
    static void sendDetachedHeadState(final ServerCorpseRecord record) {
        final MinecraftServer server = record.server();
        if (server == null) {
            return;
        }
        final DetachedHeadState head = record.detachedHeadState();
        sendToKnownPlayers(server, state(server), record.corpseId(), record.dimension(),
                new DetachedHeadStatePacket(record.corpseId(), head.burn.burning(),
                        head.burn.ashStage(), head.burialBlock, head.burialSteps));
    }

    static void removeDetachedHead(final ServerCorpseRecord record) {
        // Only the first collection of the head is applied.
        if (!record.markHeadCollected()) {
            return;
        }
        final MinecraftServer server = record.server();
        // Saved before the head state is sent.
        persist(state(server));
        sendToKnownPlayers(server, state(server), record.corpseId(), record.dimension(),
                new CorpseHeadStatePacket(record.corpseId(), true));
    }

    static void saveHeadMutation(final ServerCorpseRecord record, final boolean pose) {
        final MinecraftServer server = record.server();
        markPersistentDirty(server, record.corpseId());
        sendDetachedHeadState(record);
        if (pose) {
            sendPoseDimension(server.m_129880_(record.dimension()), record);
        }
        persist(state(server));
    }

    public static void open(final ServerPlayer player, final UUID corpseId) {
        open(player, corpseId, false);
    }

    public static void open(final ServerPlayer player, final UUID corpseId, final boolean fromKeybind) {
        // Without the keybind, opening needs empty hands unless the server
        // config allows held items.
        if (!fromKeybind && !ServerConfig.ALLOW_HELD_ITEM_RIGHT_CLICK.get() && !handsEmpty(player)) {
            return;
        }
        final MinecraftServer server = player.m_20194_();
        final State state = server == null ? null : STATES.get(server);
        final ServerCorpseRecord record = state == null ? null : state.records.get(corpseId);
        // The packet is untrusted: targeting and protection are checked again here.
        if (record == null || player.f_36096_ != player.f_36095_
                || !canTargetBody(player, record)
                || !(player.m_9236_() instanceof ServerLevel targetLevel)
                || !targetLevel.m_7966_(player, BlockPos.m_274446_(record.anchor()))) {
            return;
        }
        // A whole-harvest corpse that is not preserved never opens a menu. It is harvested only
        // once finalized, and only after the checks below.
        if (record != null && !record.preserved() && record.lootHarvest().whole()) {
            // A whole-harvest corpse is harvested instead of opened once its
            // harvest is finalized.
            if (!record.lootHarvest().finalized()
                    || !(player.m_9236_() instanceof ServerLevel harvestLevel)
                    || player.f_36096_ != player.f_36095_
                    || isCarrying(player)
                    || !record.canAccess(player) || record.ashed()
                    || record.burialInProgress()
                    || state.carrierByCorpse.containsKey(corpseId)
                    || hasOpenCorpseMenu(server, corpseId)
                    || !canTargetBody(player, record)
                    || !harvestLevel.m_7966_(player, BlockPos.m_274446_(record.anchor()))) {
                return;
            }
            finishLootHarvest(harvestLevel, state, record, true);
            return;
        }
        final AbstractContainerMenu before = player.f_36096_;
        openMenu(player, corpseId);
        // Opening the corpse's own menu exposes the player to its rot hazards.
        if (record != null && player.f_36096_ != before
                && player.f_36096_ instanceof CorpseMenu menu && menu.isFor(corpseId)) {
            CorpseRotHazards.opened(player, record);
        }
    }

}
