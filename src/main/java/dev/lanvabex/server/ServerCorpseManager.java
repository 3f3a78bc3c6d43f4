package dev.lanvabex.server;
import dev.lanvabex.CorpseKind;
import dev.lanvabex.CorpseRigProfile;
import dev.lanvabex.compat.RagdollifiedDeathBridge;
import dev.lanvabex.config.ServerConfig;
import dev.lanvabex.network.CorpseBiologyPacket;
import dev.lanvabex.network.SpawnCorpsePacket;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ServerCorpseManager {
    private record PendingDeath(UUID corpseId, boolean player, boolean captureLoot,
                                List<ItemStack> equipment, List<ItemStack> playerHeads,
                                Set<UUID> curioDropIds) {
    }

    private static final long CLIENT_SYNC_REQUEST_COOLDOWN_TICKS = 40L;
    private static final long CARRY_START_COOLDOWN_TICKS = 4L;
    private static final long BURIAL_STEP_COOLDOWN_TICKS = 32L;
    /**
     * At most 128 steps of 0.2 each, 25.6 in total.
     */
    private static final double BURIAL_STEP_DEPTH = 0.2;
    private static final int MAXIMUM_BURIAL_STEPS = 128;
    private static final int BLOCK_BREAK_LEVEL_EVENT = 2001;
    private static final double MINIMUM_CORPSE_INTEREST_ENTER_RANGE = 96.0;
    private static final double BLOCKS_PER_CHUNK = 16.0;
    private static final int INTEREST_VIEW_MARGIN_CHUNKS = 1;
    private static final double CORPSE_INTEREST_HYSTERESIS = 32.0;
    private static final int DORMANT_MAINTENANCE_INTERVAL_TICKS = 20;
    private static final int NPC_OBSERVATION_INTERVAL_TICKS = 20;
    private static final int RECIPIENT_PRUNE_INTERVAL_TICKS = 1200;
    private static final double HEAD_INTERACTION_TOLERANCE = 0.18;
    private static final double BODY_INTERACTION_TOLERANCE = 0.18;
    private static final double MAXIMUM_HEAD_INTERACTION_REACH = 16.0;
    private static final double MAXIMUM_CARRY_INTERACTION_REACH = 16.0;
    /**
     * This is a squared distance: 144 is 12 blocks.
     */
    private static final double MAXIMUM_CARRY_LEASH_DISTANCE_SQR = 144.0;
    /**
     * Fixed so that every application refers to the same modifier.
     */
    private static final UUID CARRY_SLOWDOWN_MODIFIER_ID = UUID.fromString("73ef2380-f971-42f7-9a72-e91c82afe5a4");
    private static final String CARRY_SLOWDOWN_MODIFIER_NAME = "Corpsebound corpse carrying slowdown";
    /**
     * Keyed by instance identity, so each server object has its own state.
     */
    private static final Map<MinecraftServer, State> STATES = new IdentityHashMap<>();
    /**
     * The index order matters elsewhere: 0-3 are armor, 4 is the main hand and 5 is the off hand.
     */
    private static final List<EquipmentSlot> SNAPSHOT_SLOTS = List.of(
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
            EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND);

    private ServerCorpseManager() {
    }

    public static void create(LivingEntity entity, CorpseKind kind, Vec3 damagePosition) {
        create(entity, kind, damagePosition, false);
    }

    public static void create(LivingEntity entity, CorpseKind kind, Vec3 damagePosition,
                              boolean lethalHeadshot) {
        create(entity, kind, damagePosition, lethalHeadshot, null);
    }

    public static void create(LivingEntity entity, CorpseKind kind, Vec3 damagePosition,
                              boolean lethalHeadshot, @Nullable DamageSource deathSource) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        if (CorpseFlyOrbit.isCorpseFly(entity)) return;
        if (CorpseRigProfile.isFallbackDisabled(entity)) return;
        if (ServerConfig.PLAYERS_ONLY.get() && !(entity instanceof Player)) return;
        MinecraftServer server = level.m_7654_();
        State state = state(server);
        boolean player = entity instanceof Player;
        // keepInventory is consulted only for players, and the mob loot rule only for non-players.
        // Players always count as having loot.
        boolean keepInventory = player && level.m_46469_().m_46207_(GameRules.f_46133_);
        boolean mobLoot = player || level.m_46469_().m_46207_(GameRules.f_46135_);
        boolean captureDrops = mobLoot && !keepInventory;
        List<ItemStack> originalEquipment = snapshotEquipment(entity);
        // Taken before any drops exist, so heads that appear only because of this death can be
        // told apart later.
        List<ItemStack> preexistingPlayerHeads = player && captureDrops
                ? snapshotPlayerHeads((Player) entity) : List.of();
        CorpseRigProfile rigProfile = CorpseRigProfile.classify(entity);
        List<ItemStack> initialEquipment = emptyEquipment();
        // Only upright non-player corpses start out showing armor (slots 0-3). Hands and every
        // other case start empty.
        if (captureDrops && !player && rigProfile == CorpseRigProfile.UPRIGHT) {
            initialEquipment.set(0, withoutVanishing(originalEquipment.get(0)));
            initialEquipment.set(1, withoutVanishing(originalEquipment.get(1)));
            initialEquipment.set(2, withoutVanishing(originalEquipment.get(2)));
            initialEquipment.set(3, withoutVanishing(originalEquipment.get(3)));
        }
        UUID corpseId = UUID.randomUUID();
        // A lethal headshot can detach the head only on non-compact rigs.
        boolean headDetached = lethalHeadshot
                && rigProfile != CorpseRigProfile.COMPACT
                && rollHeadDetachment(corpseId);
        SpawnCorpsePacket spawnPacket = withEquipment(
                SpawnCorpsePacket.from(corpseId, entity, kind, damagePosition, headDetached),
                initialEquipment);
        // Only player corpses get a non-empty tag built from the player.
        ServerCorpseRecord corpse = new ServerCorpseRecord(server, corpseId, entity.m_20148_(),
                level.m_46472_(), entity.m_20182_(), entity.m_5446_().m_6881_(), spawnPacket, player,
                player ? NbtUtils.m_129230_(new CompoundTag(), ((Player) entity).m_36316_())
                       : new CompoundTag());
        corpse.captureFireImmunity(entity);
        corpse.setHumanCorpse(CorpseBiology.human(entity));
        CorpseBiology.capture(corpse, entity, captureDrops);
        CorpseAppearanceLifecycle.capture(corpse, entity, deathSource);
        corpse.lootHarvest().capture(corpse, entity, captureDrops);
        corpse.arrows().addAll(CorpseArrowCapture.transfer(entity, corpse));
        corpse.inventory().arrowsChanged();
        // The equipment is written inside a single mutation bracket.
        corpse.beginMutation();
        if (captureDrops && !player) {
            captureNpcArmor(corpse, originalEquipment);
        } else {
            setEquipment(corpse.inventory(), initialEquipment);
        }
        corpse.endMutation();
        state.records.put(corpseId, corpse);
        CorpseProjectileImpacts.update(corpse);
        state.activeCorpseIds.add(corpseId);
        RagdollifiedDeathBridge.owned(entity, corpseId);
        markRecordDirty(state, corpseId);
        // A negative configured delay is clamped to zero.
        scheduleSurfaceDecay(state, corpse, Math.max(0L, ServerConfig.SURFACE_SKELETON_TICKS.get()));

        // Remember the death so the later drop event can be matched to this corpse.
        if (captureDrops || player) {
            // Keyed by the entity's UUID, so a newer death of the same entity replaces an
            // unclaimed entry. Players are recorded even without loot capture so that head
            // filtering still runs.
            state.pendingDrops.put(entity.m_20148_(), new PendingDeath(corpseId, player, captureDrops,
                    originalEquipment, preexistingPlayerHeads, new LinkedHashSet<>()));
        }
        corpse.setAnnounced();
        // Player corpses are persisted immediately; others are only marked dirty.
        if (player) persist(state);
        refreshCorpseInterest(level, state, corpse);
    }

    /** Returns the youngest active, unburied corpse of the given entity within the age limit. */
    @Nullable
    public static UUID findNewCorpseId(MinecraftServer server, UUID sourceEntityId, int maximumAgeTicks) {
        if (server == null || sourceEntityId == null) return null;
        State state = STATES.get(server);
        if (state == null) return null;
        // A negative limit is treated as zero, which allows only corpses aged zero ticks.
        int ageLimit = Math.max(0, maximumAgeTicks);
        ServerCorpseRecord newest = null;
        int newestAge = Integer.MAX_VALUE;
        for (UUID corpseId : state.activeCorpseIds) {
            ServerCorpseRecord corpse = state.records.get(corpseId);
            if (corpse == null || !corpse.isActive() || corpse.burialBlock() != null
                    || !sourceEntityId.equals(corpse.sourceEntityId())) {
                continue;
            }
            int age = corpse.physics().ageTicks();
            // Using <= means that among corpses of equal age, the one met later in iteration wins.
            if (age <= ageLimit && age <= newestAge) {
                newest = corpse;
                newestAge = age;
            }
        }
        return newest == null ? null : newest.corpseId();
    }

    /** Returns the anchor of a visible corpse when it is finite and in a loaded chunk. */
    @Nullable
    public static Vec3 findCorpseAnchor(MinecraftServer server, UUID corpseId) {
        if (server == null || corpseId == null) return null;
        State state = STATES.get(server);
        if (state == null) return null;
        ServerCorpseRecord corpse = state.records.get(corpseId);
        if (corpse == null || !corpse.isActive() || corpse.fullyBuried() || corpse.ashed()
                || corpse.skeletonized()) {
            return null;
        }
        ServerLevel level = server.m_129880_(corpse.dimension());
        Vec3 anchor = corpse.physics().anchor();
        // Non-finite coordinates are rejected before the position is turned into a BlockPos and
        // checked with m_46805_.
        return level != null && Double.isFinite(anchor.f_82479_) && Double.isFinite(anchor.f_82480_)
                && Double.isFinite(anchor.f_82481_) && level.m_46805_(BlockPos.m_274446_(anchor))
                ? anchor : null;
    }

    /**
     * The roll is seeded only from the corpse id, so the same corpse always gets the same result.
     * With a chance of 0.25, about one corpse in four loses its head.
     */
    private static boolean rollHeadDetachment(UUID corpseId) {
        double configuredChance = ServerConfig.HEADSHOT_DETACH_CHANCE.get();
        if (configuredChance <= 0.0D) return false;
        if (configuredChance >= 1.0D) return true;
        long seed = corpseId.getMostSignificantBits()
                ^ Long.rotateLeft(corpseId.getLeastSignificantBits(), 23)
                ^ 0x4845414453484F54L;
        return RandomSource.m_216335_(seed).m_188500_() < configuredChance;
    }

    @Nullable static ServerCorpseRecord findBiologicalCorpse(MinecraftServer server,
                                                             UUID corpseId) {
        State state = STATES.get(server);
        return state == null ? null : state.records.get(corpseId);
    }

    static boolean isCorpseCarried(MinecraftServer server, UUID id) {
        State current = STATES.get(server);
        return current != null && current.carrierByCorpse.containsKey(id);
    }

    static void sendBiologyState(MinecraftServer server, ServerCorpseRecord corpse) {
        State state = STATES.get(server);
        if (state == null) return;
        sendToKnownPlayers(server, state, corpse.corpseId(), corpse.dimension(),
                new CorpseBiologyPacket(corpse.corpseId(), corpse.biology().spawnEffect,
                        !corpse.preserved() && corpse.lootHarvest().whole(),
                        corpse.visualState()));
    }

    static void sendUtilityState(MinecraftServer server, ServerCorpseRecord corpse) {
        State current = STATES.get(server);
        if (current == null) return;
        sendToKnownPlayers(server, current, corpse.corpseId(), corpse.dimension(),
                CorpseUtilities.state(server, corpse));
    }

    /**
    * Claims the vanilla drops for their owning corpse before item ownership changes.
    */
    public static void captureDrops(LivingEntity entity, Collection<ItemEntity> drops) {
        if (CorpseRigProfile.isFallbackDisabled(entity)) return;
        MinecraftServer server = entity.m_20194_();
        if (server == null) return;
        State state = STATES.get(server);
        if (state == null) return;
        // The entry is removed here, so a second drop event for the same entity finds nothing.
        // markCurioDrops reads it with get, so it only has effect if it runs before this.
        PendingDeath pending = state.pendingDrops.remove(entity.m_20148_());
        if (pending == null) return;
        ServerCorpseRecord corpse = state.records.get(pending.corpseId());
        if (corpse == null || !corpse.isActive()) return;

        // Filter out player heads that were not held before this death.
        if (pending.player()) {
            List<ItemStack> retainedHeads = entity instanceof Player deadPlayer
                    ? snapshotPlayerHeads(deadPlayer) : List.of();
            suppressGeneratedPlayerHeads(pending.playerHeads(), retainedHeads, drops);
        }
        // A player death without loot capture stops here, after the heads have been filtered.
        if (!pending.captureLoot()) return;
        corpse.beginMutation();
        try {
            // Pair the dropped equipment with the death-time snapshot and store it in one mutation.
            if (pending.player()) {
                captureMarkedCurioDrops(corpse.inventory(), drops, pending.curioDropIds());
                capturePlayerEquipment(corpse.inventory(), pending.equipment(), drops);
            } else {
                int mainHandCaptured = 0;
                int offHandCaptured = 0;
                if (entity.m_9236_() instanceof ServerLevel level) {
                    mainHandCaptured = dropMobHandItem(level, entity, corpse,
                            pending.equipment().get(4));
                    offHandCaptured = dropMobHandItem(level, entity, corpse,
                            pending.equipment().get(5));
                }
                for (int index = 0; index < pending.equipment().size(); index++) {
                    ItemStack equipment = pending.equipment().get(index);
                    // Slots 0-3 are armor in SNAPSHOT_SLOTS order. For Items.f_42680_ in an armor
                    // slot, matching drops are consumed only when the EnchantmentHelper check
                    // passes; either way the slot is skipped.
                    if (index < 4 && equipment.m_150930_(Items.f_42680_)) {
                        if (EnchantmentHelper.m_44924_(equipment)) {
                            consumeMatchingMobEquipment(drops, equipment, equipment.m_41613_());
                        }
                        continue;
                    }
                    // Hands consume only what dropMobHandItem reported as captured, so the rest
                    // stays a world drop. Armor slots consume their full stack count.
                    int requested = switch (index) {
                        case 4 -> mainHandCaptured;
                        case 5 -> offHandCaptured;
                        default -> equipment.m_41613_();
                    };
                    consumeMatchingMobEquipment(drops, equipment, requested);
                }
                captureMarkedCurioDrops(corpse.inventory(), drops, pending.curioDropIds());
            }
            // Runs after equipment and Curios capture. Stacks already removed from drops by those
            // steps are not stored a second time.
            captureGeneralLoot(corpse.inventory(), drops);
            if (entity.m_9236_() instanceof ServerLevel level) {
                CorpseBiology.finishDeath(corpse, level);
            }
            corpse.inventory().arrangeGeneralLootAtDeath(corpse.corpseId(),
                    corpse.biology().kind == CorpseBiologyState.Kind.NONE ? 0 : 1);
            corpse.lootHarvest().finishDeath(corpse);
            markRecordDirty(state, corpse.corpseId());
        } finally {
            corpse.endMutation();
        }
        // Only player corpses trigger an immediate persist after loot capture.
        if (pending.player()) persist(state);
    }

    /** Records which drops of a pending death came from Curios slots. */
    public static void markCurioDrops(LivingEntity entity, Collection<ItemEntity> drops) {
        MinecraftServer server = entity.m_20194_();
        if (server == null) return;
        if (drops == null || drops.isEmpty()) return;
        State state = STATES.get(server);
        if (state == null) return;
        PendingDeath pending = state.pendingDrops.get(entity.m_20148_());
        // Drops are marked only for deaths that capture loot and whose pending entry still exists.
        if (pending == null || !pending.captureLoot()) return;
        for (ItemEntity drop : drops) {
            if (drop != null && !drop.m_32055_().m_41619_()) {
                pending.curioDropIds().add(drop.m_20148_());
            }
        }
    }

    /** Captures only Curios-owned stacks; ordinary duplicates remain ordinary vanilla drops. */
    private static void captureMarkedCurioDrops(CorpseInventory inventory, Collection<ItemEntity> drops,
                                                Set<UUID> markedDropIds) {
        if (markedDropIds == null || markedDropIds.isEmpty()) return;
        Iterator<ItemEntity> iterator = drops.iterator();
        while (iterator.hasNext()) {
            ItemEntity drop = iterator.next();
            // Unmarked drops are left alone even when they match a Curios stack, so ordinary
            // copies stay vanilla drops.
            if (!markedDropIds.contains(drop.m_20148_())) continue;
            ItemStack stack = drop.m_32055_();
            // Empty marked drops are dropped from the collection rather than stored.
            if (stack.m_41619_()) {
                iterator.remove();
                continue;
            }
            // Strip the slot marker before storing the stack in the corpse.
            ItemStack storageCandidate = sanitizeCurioForStorage(stack);
            ItemStack overflow = inventory.insertCurio(storageCandidate);
            if (overflow.m_41619_()) {
                iterator.remove();
            } else if (overflow.m_41613_() < stack.m_41613_()) {
                ItemStack worldRemainder = stack.m_41777_();
                worldRemainder.m_41764_(overflow.m_41613_());
                drop.m_32045_(worldRemainder);
            }
        }
    }

    private static ItemStack sanitizeCurioForStorage(ItemStack source) {
        ItemStack stored = source.m_41777_();
        CompoundTag tag = stored.m_41783_();
        if (tag != null && tag.m_128441_("CorpseCuriosSlot")) {
            tag.m_128473_("CorpseCuriosSlot");
            // An empty tag is cleared so the stored stack carries no tag at all once the marker is
            // gone.
            if (tag.m_128456_()) stored.m_41751_(null);
        }
        return stored;
    }

    /** Harvests an ashed corpse for the player and drops the result at the body. */
    public static void harvestAsh(ServerPlayer player, UUID corpseId) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        // Refused while carrying a corpse or while f_36096_ differs from f_36095_.
        if (!(player.m_9236_() instanceof ServerLevel level) || isCarrying(player)
                || player.f_36096_ != player.f_36095_) return;

        State state = state(server);
        ServerCorpseRecord corpse = state.records.get(corpseId);
        long now = level.m_46467_();
        // The harvest needs either pending results or a ready state at the current game time.
        if (corpse == null || !corpse.ashed() || !corpse.canAccess(player)
                || state.carrierByCorpse.containsKey(corpseId) || !canTargetBody(player, corpse)
                || !(corpse.ashHarvest().hasPending() || corpse.ashHarvest().ready(now))) {
            return;
        }
        // The level's m_7966_ check at the corpse anchor must pass before anything is prepared.
        if (!level.m_7966_(player, BlockPos.m_274446_(corpse.anchor()))) return;

        AshHarvestState harvest = corpse.ashHarvest();
        CorpseAshHarvest.prepare(corpse.inventory(), harvest, corpse.spawnPacket().entityType(),
                corpse.skeletonized(), level.f_46441_, now);
        // The results are drained and the drop location is read before the corpse may be removed
        // and state persisted. The items spawn afterwards.
        List<ItemStack> drops = harvest.drain();
        Vec3 location = corpse.physics().bodyBounds(0.08D).m_82399_();
        markRecordDirty(state, corpseId);
        finishAshCorpse(server, state, corpse);
        persist(state);

        for (ItemStack drop : drops) {
            if (!drop.m_41619_()) {
                Containers.m_18992_(level, location.f_82479_, location.f_82480_, location.f_82481_, drop);
            }
        }
        ashParticles(level, location);
    }

    /** Moves ash harvest results from a corpse into a container; returns whether anything moved. */
    static boolean collectAsh(ServerLevel level, ServerCorpseRecord corpse, Container destination) {
        MinecraftServer server = level.m_7654_();
        State state = state(server);
        // Because && binds tighter than ||, the last clause blocks a player corpse only when
        // hopper collection of player corpses is turned off in the config.
        if (!corpse.isActive() || !corpse.ashed() || corpse.fullyBuried()
                || corpse.burialInProgress() || state.carrierByCorpse.containsKey(corpse.corpseId())
                || corpse.isPlayerCorpse()
                && !ServerConfig.HOPPER_PLAYER_CORPSES.get()) return false;
        AshHarvestState harvest = corpse.ashHarvest();
        CorpseAshHarvest.CollectionStep step = CorpseAshHarvest.collect(corpse.inventory(),
                harvest, corpse.spawnPacket().entityType(), corpse.skeletonized(), level.f_46441_,
                level.m_46467_(), destination);
        if (step.prepared() || step.moved()) {
            markRecordDirty(state, corpse.corpseId());
            if (step.prepared()) {
                ashParticles(level, corpse.physics().bodyBounds(0.08D).m_82399_());
            }
            finishAshCorpse(server, state, corpse);
        }
        // A step that only prepared still marks the record dirty and shows particles, but reports
        // false because nothing moved.
        return step.moved();
    }

    private static void finishAshCorpse(MinecraftServer server, State state, ServerCorpseRecord corpse) {
        // The corpse is removed only once harvesting has finished and no results are pending.
        if (corpse.ashHarvest().finished() && !corpse.ashHarvest().hasPending()) {
            removeHarvestedCorpse(server, state, corpse);
        }
    }
}
