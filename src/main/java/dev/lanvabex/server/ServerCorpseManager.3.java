package dev.lanvabex.server;

import dev.lanvabex.CorpseArrow;
import dev.lanvabex.LanvaBex;
import dev.lanvabex.config.ServerConfig;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public final class ServerCorpseManager {
    /**
     * Per-server state, matched by identity rather than equals.
     */
    private static final Map<MinecraftServer, State> STATES = new IdentityHashMap<>();

    private record PendingMenuRefresh(UUID corpseId, int containerId) {}

    /**
     * Returns null unless CorpseRotHazards tracks this corpse's loot for the player.
     */
    static ServerCorpseRecord trackedRottenLoot(ServerPlayer player, UUID corpseId) {
        ServerCorpseRecord corpse = findBiologicalCorpse(player.m_20194_(), corpseId);
        return CorpseRotHazards.tracksLoot(player, corpse) ? corpse : null;
    }

    static void queueEmptyAnimalHarvest(MinecraftServer server, ServerCorpseRecord corpse) {
        if (!corpse.isActive() || !corpse.lootHarvest().emptyAfterLoot(corpse.inventory())) {
            return;
        }
        State state = STATES.get(server);
        // Queues only if this exact instance is the tracked record, so a replaced or removed
        // record isn't queued.
        if (state != null && state.records.get(corpse.corpseId()) == corpse) {
            state.pendingEmptyAnimalHarvests.add(corpse.corpseId());
        }
    }

    private static void processEmptyAnimalHarvests(MinecraftServer server, State state) {
        if (state.pendingEmptyAnimalHarvests.isEmpty()) {
            return;
        }
        // Iterates a copy because entries are removed from the queue inside the loop.
        for (UUID id : List.copyOf(state.pendingEmptyAnimalHarvests)) {
            ServerCorpseRecord corpse = state.records.get(id);
            if (corpse == null || !corpse.isActive()
                    || !corpse.lootHarvest().emptyAfterLoot(corpse.inventory())) {
                state.pendingEmptyAnimalHarvests.remove(id);
                continue;
            }
            // Bodies in unloaded chunks or currently carried stay queued.
            ServerLevel level = server.m_129880_(corpse.dimension());
            if (level == null || !level.m_46805_(BlockPos.m_274446_(corpse.anchor())))
                continue;
            if (state.carrierByCorpse.containsKey(id)) {
                continue;
            }
            // Dequeued before the state checks, so preserved, ashed, burying or buried bodies
            // leave the queue without being harvested.
            state.pendingEmptyAnimalHarvests.remove(id);
            if (!corpse.preserved() && !corpse.ashed()
                    && !corpse.burialInProgress() && !corpse.fullyBuried()) {
                finishLootHarvest(level, state, corpse, false);
            }
        }
    }

    private static void finishLootHarvest(ServerLevel level, State state, ServerCorpseRecord corpse,
            boolean harvestWholeAnimal) {
        // Only the record currently stored for this id is harvested. A stale instance does
        // nothing. Unless harvestWholeAnimal is set, the inventory must already be empty.
        if (state.records.get(corpse.corpseId()) != corpse || !corpse.isActive()
                || (!harvestWholeAnimal && !corpse.inventory().isEmpty())) {
            return;
        }
        Vec3 location = corpse.physics().bodyBounds(0.08).m_82399_();
        // Items and arrow recoveries are collected and the record is removed and persisted before
        // anything is dropped. Arrows are cleared so they can't be recovered twice.
        List<ItemStack> stacks = new ArrayList<>(corpse.inventory().removeAllItems());
        for (CorpseArrow arrow : corpse.arrows()) {
            ItemStack recovered = arrow.recovery();
            if (!recovered.m_41619_()) {
                stacks.add(recovered);
            }
        }
        corpse.arrows().clear();
        removeHarvestedCorpse(level.m_7654_(), state, corpse);
        persist(state);
        for (ItemStack stack : stacks) {
            if (!stack.m_41619_()) Containers.m_18992_(level, location.f_82479_, location.f_82480_, location.f_82481_, stack);
        }
        deathPuff(level, location);
    }

    private static void deathPuff(ServerLevel level, Vec3 location) {
        level.m_8767_(ParticleTypes.f_123759_, location.f_82479_, location.f_82480_,
                location.f_82481_, 20, 0.35, 0.25, 0.35, 0.02);
    }

    private static void openMenu(ServerPlayer player, UUID corpseId) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        State state = STATES.get(server);
        if (state == null) return;
        ServerCorpseRecord corpse = state.records.get(corpseId);
        if (corpse != null && !corpse.ashed() && !corpse.fullyBuried() && !isCarrying(player) && corpse.canAccess(player)) {
            // The client reads these two values in this order: row count first, then the equipment
            // flag.
            NetworkHooks.openScreen(player, corpse, buffer -> {
                buffer.m_130130_(corpse.inventory().visibleGeneralRows());
                buffer.writeBoolean(corpse.hasEquipmentMenu());
            });
        }
    }

    static void queueMenuRefreshAfterGrowth(ServerPlayer player, UUID corpseId) {
        queueMenuRefreshAfterGrowth(player.m_20194_(), corpseId);
    }

    static void queueMenuRefreshAfterGrowth(MinecraftServer server, UUID corpseId) {
        State state = server == null ? null : STATES.get(server);
        if (state == null || corpseId == null) {
            return;
        }
        ServerCorpseRecord corpse = state.records.get(corpseId);
        if (corpse == null) {
            return;
        }
        int rows = corpse.inventory().visibleGeneralRows();
        for (ServerPlayer viewer : server.m_6846_().m_11314_()) {
            if (viewer.f_36096_ instanceof CorpseMenu menu && menu.isFor(corpseId)
                    && menu.generalRows() < rows) {
                // Keyed by viewer, so a later growth replaces any earlier pending refresh. The
                // container id ties the refresh to the menu open now. Only menus showing fewer
                // rows than the corpse now has are queued.
                state.pendingMenuRefreshes.put(viewer.m_20148_(),
                        new PendingMenuRefresh(corpseId, menu.f_38840_));
            }
        }
    }

    public static void setCarry(ServerPlayer player, UUID corpseId, boolean enabled) {
        MinecraftServer server = player.m_20194_();
        if (server == null || corpseId == null) return;
        State state = state(server);
        UUID current = state.corpseByCarrier.get(player.m_20148_());
        if (!enabled) {
            // Releases only when the request names the corpse actually carried. Otherwise, like
            // every refusal below, it resends the carry state so the client learns the real state.
            if (corpseId.equals(current)) releaseCarry(server, state, player.m_20148_(), corpseId, true, true);
            else sendCarryState(player, state);
            return;
        }
        // Ignore carry-start requests repeated within four ticks of the last one.
        long tick = Integer.toUnsignedLong(server.m_129921_());
        Long previousRequestTick = state.lastCarryStartRequestTick.get(player.m_20148_());
        if (previousRequestTick != null && tick >= previousRequestTick && tick - previousRequestTick < 4) {
            return;
        }
        // Recorded before the remaining checks, so refused attempts also start a new four-tick
        // window.
        state.lastCarryStartRequestTick.put(player.m_20148_(), tick);
        if (corpseId.equals(current)) {
            sendCarryState(player, state);
            return;
        }
        if (current != null) {
            sendCarryState(player, state);
            return;
        }
        if (!handsEmpty(player) || player.m_20159_() || player.f_36096_ != player.f_36095_) {
            sendCarryState(player, state);
            return;
        }
        ServerCorpseRecord corpse = state.records.get(corpseId);
        UUID carrier = state.carrierByCorpse.get(corpseId);
        if (corpse == null || carrier != null || corpse.burialInProgress() || corpse.fullyBuried()
                || !corpse.canAccess(player) || !canTargetBody(player, corpse)) {
            sendCarryState(player, state);
            return;
        }
        ServerLevel level = server.m_129880_(corpse.dimension());
        // The carry maps change only after beginCarry succeeds. corpseByCarrier and
        // carrierByCorpse must always mirror each other.
        if (level == null || !level.m_46805_(BlockPos.m_274446_(corpse.anchor())) || !corpse.physics().beginCarry(level)) {
            sendCarryState(player, state);
            return;
        }
        corpse.updateAnchorFromPhysics();
        state.corpseByCarrier.put(player.m_20148_(), corpseId);
        state.carrierByCorpse.put(corpseId, player.m_20148_());
        applyCarrySlowdown(player);
        player.m_6858_(false);
        corpse.observe();
        corpse.setSleepingPoseSent(false);
        markRecordDirty(state, corpseId);
        refreshCorpseInterest(level, state, corpse);
        sendPoseDimension(level, corpse);
        broadcastCarryState(server, player.m_20148_(), corpseId);
    }

    public static void bury(ServerPlayer player, UUID corpseId, InteractionHand hand) {
        MinecraftServer server = player == null ? null : player.m_20194_();
        if (server == null || corpseId == null || hand == null || !player.m_6084_()
                || player.m_5833_() || player.m_20159_()) {
            return;
        }
        State state = state(server);
        ServerCorpseRecord corpse = state.records.get(corpseId);
        if (corpse == null || corpse.ashed() || !corpse.isActive() || corpse.fullyBuried()
                || isCarrying(player) || state.carrierByCorpse.containsKey(corpseId)
                || player.f_36096_ != player.f_36095_ || !corpse.canAccess(player)) return;
        ItemStack shovel = player.m_21120_(hand);
        if (shovel.m_41619_() || !shovel.canPerformAction(ToolActions.SHOVEL_DIG)
                || !(player.m_9236_() instanceof ServerLevel level)) return;
        // A body with a detached head can't be buried until the head is collected.
        if (corpse.hasDetachedHead()) {
            player.m_5661_(Component.m_237115_("message.corpsebound.collect_head_first"), true);
            return;
        }
        boolean continuingBurial = corpse.burialInProgress();
        BurialTarget target;
        // A continuing burial reuses its stored block and surface height. A new burial searches
        // the ground under the body.
        if (continuingBurial) {
            BlockPos block = corpse.burialBlock();
            if (block == null || !canTargetBurialBodyOrSurface(player, corpse)) {
                return;
            }
            target = burialTargetAt(level, block, corpse.burialSurfaceY());
        } else {
            if (!canTargetBody(player, corpse)) {
                return;
            }
            target = findBurialTarget(level, corpse);
        }
        // The block checks and the Forge right-click event must all pass before any burial state
        // changes.
        if (target == null || !level.m_7966_(player, target.block())
                || !player.m_36204_(target.block(), Direction.UP, shovel)
                || !forgeAllowsBurial(player, hand, target)) {
            return;
        }
        // Event handlers may have changed the held item; read it again.
        shovel = player.m_21120_(hand);
        if (shovel.m_41619_() || !shovel.canPerformAction(ToolActions.SHOVEL_DIG)) return;
        // Handlers may also have altered the terrain, so recheck the target before rate limiting.
        target = burialTargetAt(level, target.block(), target.surfaceY());
        if (target == null) return;
        // The limit is per corpse, not per player, so several diggers share one 32-tick step rate.
        // The tick is stored only after beginBurial accepts, so a refused step doesn't delay the
        // next one.
        long serverTick = Integer.toUnsignedLong(server.m_129921_());
        Long previousProgressTick = state.lastBurialStepTick.get(corpseId);
        if (previousProgressTick != null && serverTick >= previousProgressTick
                && serverTick - previousProgressTick < 32L) {
            return;
        }
        if (!corpse.beginBurial(target.block(), target.surfaceY())) return;
        state.lastBurialStepTick.put(corpseId, serverTick);

        // Physics is frozen and the anchor synced only on the first step.
        if (!continuingBurial) {
            corpse.physics().freezeForBurial();
            corpse.updateAnchorFromPhysics();
        }
        corpse.advanceBurial();
        corpse.observe();
        corpse.setSleepingPoseSent(true);
        markRecordDirty(state, corpseId);
        if (!player.m_150110_().f_35937_) {
            shovel.m_41622_(1, player, damaged -> damaged.m_21190_(hand));
        }
        player.m_21011_(hand, true);
        playBurialDigEffect(level, target);

        // Burial completes once the sunk body top reaches the surface or the step cap is hit.
        double padding = Mth.m_14008_(corpse.spawnPacket().width() * 0.12, 0.06, 0.55);
        double bodyTop = corpse.physics().bodyMaximumSurfaceY() + padding
                - corpse.burialSteps() * 0.2;
        boolean complete = corpse.burialSteps() >= 128
                || bodyTop <= corpse.burialSurfaceY() + 0.02;
        refreshCorpseInterest(level, state, corpse);
        if (complete) {
            // Send the final state before the burial is finished.
            sendBurialStateDimension(level, corpse);
            sendPoseDimension(level, corpse);
            corpse.finishBurial();
            // Moves the id from the active set to the buried set. Surface decay gives way to
            // buried decay, with negative config values clamped to zero.
            state.activeCorpseIds.remove(corpseId);
            state.buriedCorpseIds.add(corpseId);
            state.surfaceDecayDeadlines.remove(corpseId);
            registerBurialAudit(state, corpseId);
            scheduleBuriedDecay(state, corpse,
                    Math.max(0L, (long) ServerConfig.BURIED_DECAY_TICKS.get()));
            state.lastBurialStepTick.remove(corpseId);
            closeCorpseMenus(server, corpseId);
            // Remove the buried body's visuals a few ticks later.
            state.burialVisualRemovalTick.put(corpseId, server.m_129921_() + 4);
        } else {
            sendBurialStateDimension(level, corpse);
            sendPoseDimension(level, corpse);
        }
        persist(state);
    }

    static void playBurialDigEffect(ServerLevel level, BurialTarget target) {
        // 2001: block-break particles and sound.
        level.m_46796_(2001, target.block(),
                Block.m_49956_(target.state()));
    }

    @Nullable
    private static BurialTarget findBurialTarget(ServerLevel level, ServerCorpseRecord corpse) {
        AABB support = corpse.physics().bodyBounds(0.0);
        double bodyMinimum = corpse.physics().bodyMinimumSurfaceY();
        return findBurialTarget(level, support, bodyMinimum, corpse.anchor());
    }

    static BurialTarget findBurialTarget(ServerLevel level, AABB support, double bodyMinimum,
            Vec3 anchor) {
        // Starts at the block just under the body's lowest point, with 0.035 of slack, and also
        // tries the layer below it. Columns extend 0.10 past the body bounds on each side.
        int topLayer = Mth.m_14107_(bodyMinimum - 0.035);
        int minX = Mth.m_14107_(support.f_82288_ - 0.10);
        int maxX = Mth.m_14107_(support.f_82291_ + 0.10);
        int minZ = Mth.m_14107_(support.f_82290_ - 0.10);
        int maxZ = Mth.m_14107_(support.f_82293_ + 0.10);
        BurialTarget best = null;
        double bestScore = Double.POSITIVE_INFINITY;

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int dropToContactLayer = 0; dropToContactLayer <= 1; dropToContactLayer++) {
                    BlockPos block = new BlockPos(x, topLayer - dropToContactLayer, z);
                    BurialTarget target = burialTargetAt(level, block, Double.NaN);
                    if (target == null) continue;

                    double verticalError = Math.abs(target.surfaceY() - bodyMinimum);
                    if (verticalError > 0.55) continue;
                    double dx = x + 0.5 - anchor.f_82479_;
                    double dz = z + 0.5 - anchor.f_82481_;
                    // Vertical mismatch weighs 16 times as much as squared horizontal distance
                    // from the anchor. Example: a block 0.1 below the body's lowest point and one
                    // block away scores 1.6 + 1.0 = 2.6. Ties keep the first block found, since
                    // the test is strict.
                    double score = verticalError * 16.0 + dx * dx + dz * dz;
                    if (score < bestScore) {
                        bestScore = score;
                        best = target;
                    }
                }
            }
        }
        return best;
    }

    @Nullable
    static BurialTarget burialTargetAt(ServerLevel level, BlockPos requested, double fixedSurface) {
        if (!level.m_46805_(requested)) return null;
        BlockState state = level.m_8055_(requested);
        if (!isBurialHost(level, requested, state)) {
            return null;
        }
        double liveSurface;
        // A block whose shape read throws is logged and skipped, not treated as a surface.
        try {
            VoxelShape shape = state.m_60812_(level, requested);
            liveSurface = requested.m_123342_() + shape.m_83297_(Direction.Axis.Y);
        } catch (RuntimeException exception) {
            LanvaBex.LOGGER.warn("Could not read burial collision shape at {} in {}",
                    requested, level.m_46472_().m_135782_(), exception);
            return null;
        }
        // A fixed surface height takes precedence; non-finite heights are rejected.
        double surface = Double.isFinite(fixedSurface) ? fixedSurface : liveSurface;
        if (!Double.isFinite(surface)) {
            return null;
        }
        return new BurialTarget(requested.m_7949_(), surface, state);
    }

    private static boolean isBurialHost(ServerLevel level, BlockPos block, BlockState state) {
        try {
            // Needs the tag, a non-negative value from m_60800_, and a non-empty collision shape.
            // Any exception from the block counts as not a host.
            return state.m_204336_(BlockTags.f_144283_)
                    && state.m_60800_(level, block) >= 0.0F
                    && !state.m_60812_(level, block).m_83281_();
        } catch (RuntimeException exception) {
            LanvaBex.LOGGER.warn("Rejecting incompatible burial host at {} in {}", block,
                    level.m_46472_().m_135782_(), exception);
            return false;
        }
    }

    static boolean forgeAllowsBurial(ServerPlayer player, InteractionHand hand,
            BurialTarget target) {
        // Fires a right-click-block event on the burial block. A cancellation, or a DENY for
        // either block use or item use, refuses the burial.
        BlockPos placedBlock = target.block();
        // Aim the hit at the centre of the burial block's surface, on its top face.
        Vec3 hit = new Vec3(placedBlock.m_123341_() + 0.5, target.surfaceY(),
                placedBlock.m_123343_() + 0.5);
        PlayerInteractEvent.RightClickBlock event = ForgeHooks
                .onRightClickBlock(player, hand, placedBlock,
                        new BlockHitResult(hit, Direction.UP, placedBlock, false));
        return !event.isCanceled()
                && event.getUseBlock() != Event.Result.DENY
                && event.getUseItem() != Event.Result.DENY;
    }

    private static boolean canTargetBurialSurface(ServerPlayer player, ServerCorpseRecord corpse) {
        BlockPos block = corpse.burialBlock();
        if (block == null || !corpse.dimension().equals(player.m_9236_().m_46472_())
                || !(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        Vec3 eye = player.m_146892_();
        double maximumReach = interactionReach(player, 16.0);
        Vec3 ray = eye.m_82549_(player.m_20252_(1.0F).m_82490_(maximumReach));
        double surface = corpse.burialSurfaceY();
        // Padded box around the burial block's surface.
        AABB surfaceBox = new AABB(block.m_123341_() - 0.12, surface - 0.12, block.m_123343_() - 0.12,
                block.m_123341_() + 1.12, surface + 0.28, block.m_123343_() + 1.12);
        // An eye already inside the box counts as hitting it at the eye. The check allows 0.04 of
        // squared-distance slack, so blocks touching the surface don't count as obstructions.
        Optional<Vec3> hit = surfaceBox.m_82390_(eye)
                ? Optional.of(eye) : surfaceBox.m_82371_(eye, ray);
        if (hit.isEmpty()) return false;
        HitResult obstruction = level.m_45547_(new ClipContext(
                eye, hit.get(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return obstruction.m_6662_() == HitResult.Type.MISS
                || eye.m_82557_(obstruction.m_82450_()) + 0.04 >= eye.m_82557_(hit.get());
    }

    private static boolean canTargetBurialBodyOrSurface(ServerPlayer player,
            ServerCorpseRecord corpse) {
        if (canTargetBurialSurface(player, corpse)) return true;
        if (!corpse.burialInProgress() || !(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        Vec3 eye = player.m_146892_();
        double maximumReach = interactionReach(player, 16.0);
        Vec3 ray = eye.m_82549_(player.m_20252_(1.0F).m_82490_(maximumReach));
        // Padding scales with body width; the box sinks with burial progress.
        double horizontalExpansion = Mth.m_14008_(corpse.spawnPacket().width() * 0.30, 0.35, 1.25);
        double bodyExpansion = horizontalExpansion + 0.18;
        double visibleSinkDepth = corpse.burialSteps() * 0.2;
        AABB bodyBounds = corpse.physics().bodyBounds(bodyExpansion).m_82386_(0.0, -visibleSinkDepth, 0.0);
        Optional<Vec3> hit = bodyBounds.m_82390_(eye) ? Optional.of(eye) : bodyBounds.m_82371_(eye, ray);
        if (hit.isEmpty()) return false;
        HitResult obstruction = level.m_45547_(new ClipContext(
                eye, hit.get(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return obstruction.m_6662_() == HitResult.Type.MISS
                || eye.m_82557_(obstruction.m_82450_()) + 0.0001 >= eye.m_82557_(hit.get());
    }

    private static void closeCorpseMenus(MinecraftServer server, UUID corpseId) {
        // Close only the menus of connected players that show this corpse.
        for (ServerPlayer viewer : server.m_6846_().m_11314_()) {
            // Only players whose open menu is for this corpse are closed.
            if (viewer.f_36096_ instanceof CorpseMenu menu && menu.isFor(corpseId)) viewer.m_6915_();
        }
    }

    record BurialTarget(BlockPos block, double surfaceY, BlockState state) {}

}
