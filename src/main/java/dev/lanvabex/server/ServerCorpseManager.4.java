package dev.lanvabex.server;

import com.mojang.authlib.GameProfile;
import dev.lanvabex.CorpseCarryPose;
import dev.lanvabex.CorpseHeadItem;
import dev.lanvabex.CorpseKind;
import dev.lanvabex.config.ServerConfig;
import dev.lanvabex.network.CorpseCarryStatePacket;
import dev.lanvabex.network.CorpseHeadStatePacket;
import dev.lanvabex.network.ModNetwork;
import dev.lanvabex.server.physics.ServerCorpsePhysics;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class ServerCorpseManager {

    /**
     * A fixed id lets later calls find, replace and remove this one modifier instead of stacking
     * copies.
     */
    private static final UUID CARRY_SLOWDOWN_MODIFIER_ID = UUID.fromString("73ef2380-f971-42f7-9a72-e91c82afe5a4");
    /**
     * Keyed by server instance identity, so each running server keeps its own carry and corpse
     * state.
     */
    private static final Map<MinecraftServer, State> STATES = new IdentityHashMap<>();

    /**
     * Drops whatever this player carries and always leaves the player without the carry slowdown.
     */
    public static void releaseCarriedBy(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            removeCarrySlowdown(player);
            return;
        }
        State state = STATES.get(server);
        // With no state there is nothing to release, but clients still get a "not carrying" update
        // so any stale carry view is cleared.
        if (state == null) {
            removeCarrySlowdown(player);
            broadcastCarryState(server, player.m_20148_(), null);
            return;
        }
        state.lastCarryStartRequestTick.remove(player.m_20148_());
        // A false result means nothing was released, so the slowdown is removed here too.
        if (!releaseCarry(server, state, player.m_20148_(), null, true)) {
            removeCarrySlowdown(player);
        }
    }

    public static boolean isCarrying(final ServerPlayer player) {
        MinecraftServer server = player == null ? null : player.m_20194_();
        State state = server == null ? null : STATES.get(server);
        return state != null && state.corpseByCarrier.containsKey(player.m_20148_());
    }

    /**
     * Padded bounds decide whether the look ray hits the body; the block check then runs only
     * against the unpadded body.
     */
    static boolean canTargetBody(final ServerPlayer player, final ServerCorpseRecord corpse) {
        if (!player.m_6084_() || player.m_5833_()
                || !corpse.dimension().equals(player.m_9236_().m_46472_())
                || !(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        Vec3 eye = player.m_146892_();
        double reach = interactionReach(player, 16.0);
        Vec3 end = eye.m_82549_(player.m_20252_(1.0F).m_82490_(reach));
        // Example: width 2.0 gives 0.6, inside 0.35..1.25, plus 0.18 = 0.78; width 0.6 gives 0.18,
        // raised to 0.35, so 0.53.
        double bodyPadding = Mth.m_14008_(corpse.spawnPacket().width() * 0.30, 0.35, 1.25) + 0.18;
        AABB bounds = corpse.physics().bodyBounds(bodyPadding);
        // An eye already inside the bounds counts as the hit point, since a ray starting inside
        // may report no entry.
        Optional<Vec3> intersection = bounds.m_82390_(eye) ? Optional.of(eye) : bounds.m_82371_(eye, end);
        if (intersection.isEmpty()) {
            return false;
        }
        Vec3 hit = intersection.get();
        // Padded bounds make the body easy to aim at, while the line-of-sight check
        // uses the nearest point on the unpadded physical body.
        AABB physicalBody = corpse.physics().bodyBounds(0.0);
        Vec3 visibleBodyPoint = new Vec3(
                Mth.m_14008_(hit.f_82479_, physicalBody.f_82288_, physicalBody.f_82291_),
                Mth.m_14008_(hit.f_82480_, physicalBody.f_82289_, physicalBody.f_82292_),
                Mth.m_14008_(hit.f_82481_, physicalBody.f_82290_, physicalBody.f_82293_));
        HitResult obstruction = level.m_45547_(new ClipContext(eye, visibleBodyPoint, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // A block hit no nearer than the target point (within 1.0e-4 squared distance) does not
        // count as an obstruction.
        return obstruction.m_6662_() == HitResult.Type.MISS
                || eye.m_82557_(obstruction.m_82450_()) + 1.0e-4 >= eye.m_82557_(visibleBodyPoint);
    }

    /**
     * Uses the larger of the block and entity reach, with 5.0 if the lookup throws, then limits it
     * to 1..maximum; a reach of 20 becomes 16.
     */
    private static double interactionReach(final ServerPlayer player, final double maximum) {
        double reach;
        try {
            reach = Math.max(player.m_21133_(ForgeMod.BLOCK_REACH.get()), player.m_21133_(ForgeMod.ENTITY_REACH.get()));
        } catch (RuntimeException ex) {
            reach = 5.0;
        }
        return Math.max(1.0, Math.min(maximum, reach));
    }

    /**
     * Gives the detached head to the player, or drops it at the head when the inventory has no
     * room.
     */
    public static void takePlayerHead(final ServerPlayer player, final UUID corpseId) {
        MinecraftServer server = player.m_20194_();
        if (server == null || corpseId == null || !player.m_6084_() || player.m_5833_()) return;
        State state = STATES.get(server);
        if (state == null) return;
        ServerCorpseRecord corpse = state.records.get(corpseId);
        // Only empty-handed players with no other container open, not carrying a body, may collect the head.
        if (corpse == null || !corpse.dimension().equals(player.m_9236_().m_46472_()) || !corpse.hasDetachedHead()
                || corpse.detachedHeadState().burialSteps > 0 || corpse.detachedHeadState().collecting
                || !handsEmpty(player) || player.f_36096_ != player.f_36095_ || isCarrying(player)) {
            return;
        }
        if (!canTargetDetachedHead(player, corpse)) return;
        // Set before any work so a second request for the same head is turned away by the check
        // above; the finally block always clears it.
        corpse.detachedHeadState().collecting = true;
        try {
            // Runs first so a skeleton that is already due yields the skeleton item rather than a
            // fleshed head.
            skeletonizeIfDue(server, state, corpse, server.m_129783_().m_46467_(),
                    Math.max(0L, ServerConfig.SURFACE_SKELETON_TICKS.get().longValue()));
            ItemStack head = corpse.skeletonized() ? new ItemStack(Items.f_42678_)
                    : corpse.spawnPacket().kind() == CorpseKind.PLAYER && corpse.detachedHeadState().burn.ashStage() == 0
                    ? createPlayerHead(server, corpse)
                    : CorpseHeadItem.create(corpse.spawnPacket(), corpse.detachedHeadState().burn.ashStage(), corpse.visualState());
            if (!corpse.skeletonized()) {
                ItemStack appearance = CorpseHeadItem.create(corpse.spawnPacket(), corpse.detachedHeadState().burn.ashStage(),
                        corpse.visualState());
                // Player corpses copy the SkullOwner tag onto the appearance item so it still
                // names the dead player.
                if (corpse.spawnPacket().kind() == CorpseKind.PLAYER) {
                    appearance.m_41784_().m_128365_("SkullOwner",
                            createPlayerHead(server, corpse).m_41784_().m_128469_("SkullOwner").m_6426_());
                }
                head = appearance;
            }
            boolean deliveredToInventory = false;
            Inventory inventory = player.m_150109_();
            // Room means either a slot that can take this stack or an empty slot.
            boolean hasInventorySpace = inventory.m_36050_(head) >= 0 || inventory.m_36062_() >= 0;
            boolean delivered;
            if (hasInventorySpace) {
                ItemStack insertion = head.m_41777_();
                // A copy is inserted, and it counts as delivered only when the whole copy was
                // taken.
                delivered = inventory.m_36054_(insertion) && insertion.m_41619_();
                deliveredToInventory = delivered;
            } else if (player.m_9236_() instanceof ServerLevel level) {
                Vec3 position = corpse.physics().detachedHeadCenter();
                ItemEntity droppedHead = new ItemEntity(level, position.f_82479_, position.f_82480_,
                        position.f_82481_, head.m_41777_());
                droppedHead.m_32060_();
                delivered = level.m_7967_(droppedHead);
            } else {
                delivered = false;
            }
            // Nothing is saved or broadcast unless the item went out and the record accepted the
            // collection.
            if (!delivered || !corpse.markHeadCollected()) return;
            persist(state);
            ServerLevel corpseLevel = server.m_129880_(corpse.dimension());
            if (corpseLevel != null) refreshCorpseInterest(corpseLevel, state, corpse);
            sendToKnownPlayers(server, state, corpse.corpseId(), corpse.dimension(),
                    new CorpseHeadStatePacket(corpse.corpseId(), true));
            // Only inventory delivery changes the open menu, so only then is it updated.
            if (deliveredToInventory) player.f_36096_.m_38946_();
        } finally {
            corpse.detachedHeadState().collecting = false;
        }
    }

    /**
     * Same reach rule as the body, but the ray test uses the head bounds padded by 0.18 and the
     * block check aims at the head centre.
     */
    static boolean canTargetDetachedHead(final ServerPlayer player, final ServerCorpseRecord corpse) {
        Vec3 eye = player.m_146892_();
        double reach;
        try {
            reach = Math.max(player.m_21133_(ForgeMod.BLOCK_REACH.get()), player.m_21133_(ForgeMod.ENTITY_REACH.get()));
        } catch (RuntimeException ex) {
            reach = 5.0;
        }
        reach = Math.max(1.0, Math.min(16.0, reach));
        Vec3 end = eye.m_82549_(player.m_20252_(1.0F).m_82490_(reach));
        // Pad the head bounds slightly so the head is easier to aim at.
        AABB bounds = corpse.physics().detachedHeadBounds(0.18);
        Optional<Vec3> intersection = bounds.m_82390_(eye) ? Optional.of(eye) : bounds.m_82371_(eye, end);
        if (intersection.isEmpty()) return false;
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;
        Vec3 headCenter = corpse.physics().detachedHeadCenter();
        // The head's block position must pass both level checks before the block ray is cast.
        if (!level.m_46805_(BlockPos.m_274446_(headCenter)) || !level.m_7966_(player, BlockPos.m_274446_(headCenter))) {
            return false;
        }
        HitResult obstruction = level.m_45547_(new ClipContext(
                eye, headCenter, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return obstruction.m_6662_() == HitResult.Type.MISS
                || eye.m_82557_(obstruction.m_82450_()) + 1.0e-4 >= eye.m_82557_(headCenter);
    }

    /**
     * Owner source order: the stored profile tag, the online player, the server's profile lookup,
     * then a name built from the id.
     */
    private static ItemStack createPlayerHead(final MinecraftServer server, final ServerCorpseRecord corpse) {
        CompoundTag owner = corpse.playerHeadProfile();
        if (owner.m_128456_()) {
            UUID sourceId = corpse.sourceEntityId();
            ServerPlayer online = server.m_6846_().m_11259_(sourceId);
            GameProfile profile = online == null ? null : online.m_36316_();
            if (profile == null) profile = server.m_129927_().m_11002_(sourceId).orElse(null);
            if (profile == null) {
                // The id without dashes is 32 hex digits; the first 16 become the name, e.g.
                // "123e4567e89b12d3".
                profile = new GameProfile(sourceId, sourceId.toString().replace("-", "").substring(0, 16));
            }
            owner = NbtUtils.m_129230_(new CompoundTag(), profile);
        }
        ItemStack head = new ItemStack(Items.f_42680_);
        head.m_41784_().m_128365_("SkullOwner", owner.m_6426_());
        return head;
    }

    private static net.minecraft.world.phys.Vec3 carryTarget(final ServerPlayer player) {
        return CorpseCarryPose.bodyYawTarget(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.f_20883_, player.m_20205_(), player.m_20206_());
    }

    private static void sendCarryState(final ServerPlayer player, final State state) {
        UUID corpseId = state.corpseByCarrier.get(player.m_20148_());
        CorpseCarryStatePacket packet = corpseId == null
                ? CorpseCarryStatePacket.none(player.m_20148_())
                : CorpseCarryStatePacket.carrying(player.m_20148_(), corpseId);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * Unlike sendCarryState, this goes to every player in the list so all clients see the change.
     */
    private static void broadcastCarryState(final MinecraftServer server, final UUID carrierId, final @Nullable UUID corpseId) {
        CorpseCarryStatePacket packet = corpseId == null
                ? CorpseCarryStatePacket.none(carrierId)
                : CorpseCarryStatePacket.carrying(carrierId, corpseId);
        for (ServerPlayer receiver : server.m_6846_().m_11314_()) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> receiver), packet);
        }
    }

    private static boolean handsEmpty(final ServerPlayer player) {
        return player.m_21205_().m_41619_() && player.m_21206_().m_41619_();
    }

    private static void applyCarrySlowdown(final ServerPlayer player) {
        AttributeInstance movementSpeed = player.m_21051_(Attributes.f_22279_);
        if (movementSpeed == null) return;
        // The multiplier is limited to 0.10..1.0, so the amount is -0.9..0; 0.6 gives -0.4,
        // scaling speed to 0.6 of its total.
        double amount = Mth.m_14008_(ServerConfig.CARRY_MOVEMENT_MULTIPLIER.get(), 0.10, 1.0) - 1.0;
        AttributeModifier existing = movementSpeed.m_22111_(CARRY_SLOWDOWN_MODIFIER_ID);
        // An equal amount is left alone; a changed one is removed first because an id can hold
        // only one modifier.
        if (existing != null && Math.abs(existing.m_22218_() - amount) <= 1.0e-9) return;
        if (existing != null) movementSpeed.m_22120_(CARRY_SLOWDOWN_MODIFIER_ID);
        movementSpeed.m_22118_(new AttributeModifier(CARRY_SLOWDOWN_MODIFIER_ID, "Corpsebound corpse carrying slowdown",
                amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    private static void removeCarrySlowdown(final ServerPlayer player) {
        AttributeInstance movementSpeed = player.m_21051_(Attributes.f_22279_);
        if (movementSpeed != null) movementSpeed.m_22120_(CARRY_SLOWDOWN_MODIFIER_ID);
    }

    /**
     * Without retainIfBlocked, a body that cannot be placed is still released without a level.
     */
    private static boolean releaseCarry(final MinecraftServer server, final State state, final UUID carrierId,
                                        final @Nullable UUID expectedCorpseId, final boolean notifyCarrier) {
        return releaseCarry(server, state, carrierId, expectedCorpseId, notifyCarrier, false);
    }

    // Returns true when a carried body was released. With retainIfBlocked the body stays
    // carried if it cannot be placed in the level.
    private static boolean releaseCarry(final MinecraftServer server, final State state, final UUID carrierId,
                                        final @Nullable UUID expectedCorpseId, final boolean notifyCarrier,
                                        final boolean retainIfBlocked) {
        UUID corpseId = state.corpseByCarrier.get(carrierId);
        // If only the reverse map records this carrier for the expected corpse, that corpse is
        // released anyway, repairing one-sided state.
        if (corpseId == null && expectedCorpseId != null
                && carrierId.equals(state.carrierByCorpse.get(expectedCorpseId))) {
            corpseId = expectedCorpseId;
        }
        if (corpseId == null) {
            ServerPlayer player = server.m_6846_().m_11259_(carrierId);
            if (player != null) removeCarrySlowdown(player);
            broadcastCarryState(server, carrierId, null);
            return false;
        }
        // A different corpse is carried than the caller expected; it is kept, and the carrier is
        // resent its real state.
        if (expectedCorpseId != null && !expectedCorpseId.equals(corpseId)) {
            ServerPlayer player = server.m_6846_().m_11259_(carrierId);
            if (notifyCarrier && player != null) sendCarryState(player, state);
            return false;
        }
        UUID reverseCarrier = state.carrierByCorpse.get(corpseId);
        // The corpse belongs to another carrier, so only this carrier's stale entry is dropped;
        // the two-argument remove leaves any newer entry alone.
        if (reverseCarrier != null && !carrierId.equals(reverseCarrier)) {
            state.corpseByCarrier.remove(carrierId, corpseId);
            ServerPlayer player = server.m_6846_().m_11259_(carrierId);
            if (player != null) removeCarrySlowdown(player);
            broadcastCarryState(server, carrierId, null);
            return false;
        }
        ServerCorpseRecord corpse = state.records.get(corpseId);
        ServerLevel level = corpse == null ? null : server.m_129880_(corpse.dimension());
        if (corpse != null) {
            // With no loaded level there is nowhere to place it, which counts as placed so the
            // release is forced below.
            boolean placed = level == null || corpse.physics().releaseFromCarry(level);
            if (!placed && retainIfBlocked) {
                ServerPlayer player = server.m_6846_().m_11259_(carrierId);
                if (notifyCarrier && player != null) sendCarryState(player, state);
                return false;
            }
            if (level == null || !placed) corpse.physics().releaseFromCarry();
        }
        // Both maps are cleared before the record is updated, so refreshed interest and pose see
        // the body as no longer carried.
        state.corpseByCarrier.remove(carrierId);
        state.carrierByCorpse.remove(corpseId, carrierId);
        if (corpse != null) {
            corpse.updateAnchorFromPhysics();
            corpse.setSleepingPoseSent(false);
            markRecordDirty(state, corpseId);
            if (level != null) {
                refreshCorpseInterest(level, state, corpse);
                sendPoseDimension(level, corpse);
                playPendingBodyFallSound(level, corpse);
            }
        }
        ServerPlayer player = server.m_6846_().m_11259_(carrierId);
        if (player != null) removeCarrySlowdown(player);
        broadcastCarryState(server, carrierId, null);
        return true;
    }

    private static void releaseCarrierOfCorpse(final MinecraftServer server, final State state, final UUID corpseId,
                                               final boolean notifyCarrier) {
        UUID carrierId = state.carrierByCorpse.get(corpseId);
        // Passing the corpse id as expected means only the carry of this corpse is released.
        if (carrierId != null) releaseCarry(server, state, carrierId, corpseId, notifyCarrier);
    }

    public static void markPhysicsTerrainChanged(final ServerLevel level, final BlockPos position) {
        // Changed blocks are grouped by dimension and chunk so cached corpse environments can be checked later.
        CorpseUtilities.terrainChanged(level.m_7654_());
        State state = STATES.get(level.m_7654_());
        // Changes are recorded only while some corpse is active; the tick clears this map when
        // none are.
        if (state == null || state.activeCorpseIds.isEmpty()) return;
        state.physicsTerrainChanges
                .computeIfAbsent(level.m_46472_(), key -> new HashMap<>())
                .computeIfAbsent(ChunkPos.m_45589_(position.m_123341_() >> 4, position.m_123343_() >> 4),
                        key -> new HashSet<>())
                .add(position.m_121878_());
    }

    static void invalidateEnvironmentForTerrain(final ServerCorpseRecord corpse, final Map<Long, Set<Long>> chunks) {
        CorpseEnvironmentCache environment = corpse.environment();
        // Body bounds grow by 0.6; hopper bounds grow by 1.0, 3.0, 1.0 on x, y, z, so changes
        // further above or below still count.
        if ((environment.bounds != null && changedTerrainNear(environment.bounds.m_82400_(0.6), chunks))
                || (environment.hopperBounds != null && changedTerrainNear(environment.hopperBounds.m_82377_(1.0, 3.0, 1.0), chunks))) {
            environment.invalidate();
        }
    }

    private static boolean changedTerrainNear(final AABB bounds, final Map<Long, Set<Long>> chunks) {
        // Example: x from -0.5 to 17.2 floors to -1 and 17, giving chunks -1 to 1.
        for (int x = Mth.m_14107_(bounds.f_82288_) >> 4; x <= Mth.m_14107_(bounds.f_82291_) >> 4; ++x) {
            for (int z = Mth.m_14107_(bounds.f_82290_) >> 4; z <= Mth.m_14107_(bounds.f_82293_) >> 4; ++z) {
                Set<Long> blocks = chunks.get(ChunkPos.m_45589_(x, z));
                if (blocks == null) continue;
                for (long packed : blocks) {
                    int bx = BlockPos.m_121983_(packed);
                    int by = BlockPos.m_122008_(packed);
                    int bz = BlockPos.m_122015_(packed);
                    // Each block fills one unit cube from its position; it must overlap the
                    // bounds, not just touch them.
                    if (bx < bounds.f_82291_ && bx + 1 > bounds.f_82288_
                            && by < bounds.f_82292_ && by + 1 > bounds.f_82289_
                            && bz < bounds.f_82293_ && bz + 1 > bounds.f_82290_) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void tick(final MinecraftServer server) {
        State state = state(server);
        // The batch flag stays set for the whole tick and is cleared in the outer finally, even on
        // an early return or exception.
        state.tickBatch = true;
        try {
        CorpseUtilities.tick(server);
        processEmptyAnimalHarvests(server, state);
        processPendingMenuRefreshes(server, state);
        processAshExpiry(server, state);
        // With no active corpses, records still tick, but the shared collision frame and the other
        // corpse systems are skipped.
        if (state.activeCorpseIds.isEmpty()) {
            tickRecords(server, state);
            state.physicsTerrainChanges.clear();
            return;
        }
        ServerCorpsePhysics.beginSharedCollisionFrame();
        try {
            tickRecords(server, state);
            CorpseBurning.tick(server, state.records.values());
            DetachedHeadInteractions.tick(server, state.records.values());
            CorpseBiology.tick(server, state.records.values());
            CorpseHopperLoot.tick(server, state.records.values(), state.corpseByCarrier.values());
            // Runs a second time so harvests left empty by this tick's corpse systems are handled
            // in the same tick.
            processEmptyAnimalHarvests(server, state);
        } finally {
            // The shared collision frame is always ended, even if a system throws.
            ServerCorpsePhysics.endSharedCollisionFrame();
        }
        } finally {
            CorpseRotHazards.tick(server);
            state.tickBatch = false;
            // Dirty state is saved at once when removals are pending, otherwise only on ticks
            // where the counter is a multiple of 20.
            if (state.persistentDirty && (state.removalsPendingSave || server.m_129921_() % 20 == 0)) {
                persist(state);
            }
        }
    }

}
