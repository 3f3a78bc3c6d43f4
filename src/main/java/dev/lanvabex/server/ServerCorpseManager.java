/*
 * Keeps the server-side record of every corpse and buried grave, with one State per running server
 * held in a static identity map and built on first use by state() from saved world data. A death
 * calls create(), which registers the record and leaves a PendingDeath keyed by the dead entity;
 * the later drop event (captureDrops, after any markCurioDrops) matches that entry and moves loot
 * into the corpse. Player actions (open, carry, bury, ignite, pull arrows, harvest ash, take the
 * detached head) re-check reach, sight and permission against the record before changing it.
 * tick() drives physics, carrying, burial audits, decay and expiry; players receive a full
 * snapshot when a corpse enters their interest range and later updates only while they stay in it.
 * Changed records are marked dirty and written by persist(), which waits while a tick batch is
 * running, and stop() must run to drop the server's state.
 */
package dev.lanvabex.server;
import com.mojang.authlib.GameProfile;
import dev.lanvabex.CorpseArrow;
import dev.lanvabex.CorpseCarryPose;
import dev.lanvabex.CorpseHeadItem;
import dev.lanvabex.CorpseKind;
import dev.lanvabex.CorpseRigProfile;
import dev.lanvabex.LanvaBex;
import dev.lanvabex.ModSounds;
import dev.lanvabex.compat.RagdollifiedDeathBridge;
import dev.lanvabex.config.ServerConfig;
import dev.lanvabex.network.CorpseArrowsPacket;
import dev.lanvabex.network.CorpseBiologyPacket;
import dev.lanvabex.network.CorpseBurialStatePacket;
import dev.lanvabex.network.CorpseCarryStatePacket;
import dev.lanvabex.network.CorpseEquipmentPacket;
import dev.lanvabex.network.CorpseHeadStatePacket;
import dev.lanvabex.network.CorpsePosePacket;
import dev.lanvabex.network.CorpseSkeletonStatePacket;
import dev.lanvabex.network.DetachedHeadActionPacket;
import dev.lanvabex.network.DetachedHeadStatePacket;
import dev.lanvabex.network.ModNetwork;
import dev.lanvabex.network.RemoveCorpsePacket;
import dev.lanvabex.network.SpawnCorpsePacket;
import dev.lanvabex.server.physics.ServerCorpsePhysics;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Authoritative corpse lifecycle manager.
 *
 * Per-server corpse and grave bookkeeping kept in static state. Every public path reaches it
 * through state(server).
 */
public final class ServerCorpseManager {
    /**
     * Bridges a death and its later drop event. It holds the corpse id, whether the dead entity
     * was a player, whether loot is captured, a six-slot equipment snapshot in SNAPSHOT_SLOTS
     * order, the player heads carried before death, and the ids of drops that markCurioDrops flags
     * as coming from Curios slots.
     */
    private record PendingDeath(UUID corpseId, boolean player, boolean captureLoot,
                                List<ItemStack> equipment, List<ItemStack> playerHeads,
                                Set<UUID> curioDropIds) {
    }

    private static final long CLIENT_SYNC_REQUEST_COOLDOWN_TICKS = 40L;
    private static final long CARRY_START_COOLDOWN_TICKS = 4L;
    private static final long BURIAL_STEP_COOLDOWN_TICKS = 32L;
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
    private static final double MAXIMUM_CARRY_LEASH_DISTANCE_SQR = 144.0;
    private static final UUID CARRY_SLOWDOWN_MODIFIER_ID = UUID.fromString("73ef2380-f971-42f7-9a72-e91c82afe5a4");
    private static final String CARRY_SLOWDOWN_MODIFIER_NAME = "Corpsebound corpse carrying slowdown";
    /**
     * Identity-keyed, so each server instance gets its own State; entries are added only by
     * state() and removed only by stop().
     */
    private static final Map<MinecraftServer, State> STATES = new IdentityHashMap<>();
    /**
     * This order fixes the equipment index used throughout: 0 head, 1 chest, 2 legs, 3 feet, 4
     * main hand, 5 off hand. Checks such as index < 4 therefore mean the four armor slots.
     */
    private static final List<EquipmentSlot> SNAPSHOT_SLOTS = List.of(
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
            EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND);

    private ServerCorpseManager() {
    }

    /**
     * Same as the full overload, with no lethal headshot and no known damage source.
     */
    public static void create(LivingEntity entity, CorpseKind kind, Vec3 damagePosition) {
        create(entity, kind, damagePosition, false);
    }

    /**
     * Same as the full overload, with no known damage source.
     */
    public static void create(LivingEntity entity, CorpseKind kind, Vec3 damagePosition,
                              boolean lethalHeadshot) {
        create(entity, kind, damagePosition, lethalHeadshot, null);
    }

    /**
     * Builds and registers a corpse for a dying entity, capturing everything that must be read
     * while the entity still exists, then queues a PendingDeath so captureDrops can later move the
     * vanilla drops into it. The corpse is visible to nearby players as soon as this returns.
     */
    public static void create(LivingEntity entity, CorpseKind kind, Vec3 damagePosition,
                              boolean lethalHeadshot, @Nullable DamageSource deathSource) {
        // No record is created outside server levels, for corpse flies, for rigs whose fallback is
        // disabled, or for non-players while the players-only setting is on.
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        if (CorpseFlyOrbit.isCorpseFly(entity)) return;
        if (CorpseRigProfile.isFallbackDisabled(entity)) return;
        if (ServerConfig.PLAYERS_ONLY.get() && !(entity instanceof Player)) return;
        MinecraftServer server = level.m_7654_();
        State state = state(server);
        boolean player = entity instanceof Player;
        // The keep-inventory rule applies only to players, and mobs capture loot only when the
        // mob-loot rule read on the next line is on. When captureDrops ends up false the vanilla
        // drops stay in the world.
        boolean keepInventory = player && level.m_46469_().m_46207_(GameRules.f_46133_);
        boolean mobLoot = player || level.m_46469_().m_46207_(GameRules.f_46135_);
        boolean captureDrops = mobLoot && !keepInventory;
        List<ItemStack> originalEquipment = snapshotEquipment(entity);
        // Heads the player already carried are remembered so that captureDrops can tell them apart
        // from player heads added to the drops by the death itself.
        List<ItemStack> preexistingPlayerHeads = player && captureDrops
                ? snapshotPlayerHeads((Player) entity) : List.of();
        CorpseRigProfile rigProfile = CorpseRigProfile.classify(entity);
        List<ItemStack> initialEquipment = emptyEquipment();
        // For upright non-player rigs the four armor slots go into the spawn packet so viewers see
        // the armor at once; withoutVanishing turns vanishing-cursed stacks and player heads into
        // empty slots. Hand slots always stay empty here.
        if (captureDrops && !player && rigProfile == CorpseRigProfile.UPRIGHT) {
            initialEquipment.set(0, withoutVanishing(originalEquipment.get(0)));
            initialEquipment.set(1, withoutVanishing(originalEquipment.get(1)));
            initialEquipment.set(2, withoutVanishing(originalEquipment.get(2)));
            initialEquipment.set(3, withoutVanishing(originalEquipment.get(3)));
        }
        // A fresh id for every corpse; it also seeds rollHeadDetachment, so the detachment result
        // is fixed for this corpse.
        UUID corpseId = UUID.randomUUID();
        // The head comes off only for a lethal headshot on a non-compact rig that also wins the
        // seeded roll.
        boolean headDetached = lethalHeadshot
                && rigProfile != CorpseRigProfile.COMPACT
                && rollHeadDetachment(corpseId);
        SpawnCorpsePacket spawnPacket = withEquipment(
                SpawnCorpsePacket.from(corpseId, entity, kind, damagePosition, headDetached),
                initialEquipment);
        // Player corpses keep a compound built from the player's game profile so createPlayerHead
        // can later make a skull without a lookup; other corpses store an empty compound.
        ServerCorpseRecord corpse = new ServerCorpseRecord(server, corpseId, entity.m_20148_(),
                level.m_46472_(), entity.m_20182_(), entity.m_5446_().m_6881_(), spawnPacket, player,
                player ? NbtUtils.m_129230_(new CompoundTag(), ((Player) entity).m_36316_())
                       : new CompoundTag());
        // These capture steps read the living entity, so they run before the record is registered
        // and before the entity is gone.
        corpse.captureFireImmunity(entity);
        corpse.setHumanCorpse(CorpseBiology.human(entity));
        CorpseBiology.capture(corpse, entity, captureDrops);
        CorpseAppearanceLifecycle.capture(corpse, entity, deathSource);
        corpse.lootHarvest().capture(corpse, entity, captureDrops);
        // Arrows stuck in the entity move onto the corpse, and the inventory is told so any
        // arrow-based contents match the new list.
        corpse.arrows().addAll(CorpseArrowCapture.transfer(entity, corpse));
        corpse.inventory().arrowsChanged();
        // Equipment is written inside one mutation bracket. Looting mobs go through
        // captureNpcArmor, which decides which armor can be looted; every other corpse simply gets
        // initialEquipment, which is all empty for players.
        corpse.beginMutation();
        if (captureDrops && !player) {
            captureNpcArmor(corpse, originalEquipment);
        } else {
            setEquipment(corpse.inventory(), initialEquipment);
        }
        corpse.endMutation();
        // The record must be in the map before the projectile update and the active set, since
        // later code looks it up by id.
        state.records.put(corpseId, corpse);
        CorpseProjectileImpacts.update(corpse);
        state.activeCorpseIds.add(corpseId);
        RagdollifiedDeathBridge.owned(entity, corpseId);
        markRecordDirty(state, corpseId);
        // A negative configured delay is clamped to zero before the surface decay deadline is
        // scheduled.
        scheduleSurfaceDecay(state, corpse, Math.max(0L, ServerConfig.SURFACE_SKELETON_TICKS.get()));

        // Remember the death so the later drop event can be matched to this corpse.
        if (captureDrops || player) {
            // Keyed by the dead entity's id, so a newer death of the same entity replaces an older
            // pending one. Players always get an entry, even without loot capture, so generated
            // player heads can still be filtered from their drops.
            state.pendingDrops.put(entity.m_20148_(), new PendingDeath(corpseId, player, captureDrops,
                    originalEquipment, preexistingPlayerHeads, new LinkedHashSet<>()));
        }
        corpse.setAnnounced();
        // Player corpses are written at once; outside a tick batch persist() saves straight away.
        if (player) persist(state);
        // Sends the full snapshot to every player in this level who is within the enter range.
        refreshCorpseInterest(level, state, corpse);
    }

    /** Returns the youngest active, unburied corpse of the given entity within the age limit. */
    @Nullable
    public static UUID findNewCorpseId(MinecraftServer server, UUID sourceEntityId, int maximumAgeTicks) {
        // Only looks at existing state; it never loads saved data, so it returns null before any
        // state exists for the server.
        if (server == null || sourceEntityId == null) return null;
        State state = STATES.get(server);
        if (state == null) return null;
        // A negative age limit becomes zero. Because the test is age <= newestAge, ties go to the
        // later corpse in the active set; for example ages 30 and 10 with a limit of 20 return the
        // corpse aged 10.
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
        // Buried, ashed and skeletonized corpses have no anchor for callers, matching what a
        // viewer can see.
        if (corpse == null || !corpse.isActive() || corpse.fullyBuried() || corpse.ashed()
                || corpse.skeletonized()) {
            return null;
        }
        ServerLevel level = server.m_129880_(corpse.dimension());
        Vec3 anchor = corpse.physics().anchor();
        // Each coordinate is checked for finiteness before it is turned into a block position for
        // the load check.
        return level != null && Double.isFinite(anchor.f_82479_) && Double.isFinite(anchor.f_82480_)
                && Double.isFinite(anchor.f_82481_) && level.m_46805_(BlockPos.m_274446_(anchor))
                ? anchor : null;
    }

    /**
     * Decides head detachment from the configured chance: zero or less never detaches, one or more
     * always does, and values in between compare one seeded random double against the chance, so a
     * chance of 0.25 detaches when the draw is below 0.25.
     */
    private static boolean rollHeadDetachment(UUID corpseId) {
        double configuredChance = ServerConfig.HEADSHOT_DETACH_CHANCE.get();
        if (configuredChance <= 0.0D) return false;
        if (configuredChance >= 1.0D) return true;
        // The seed mixes both halves of the corpse id, the low half rotated by 23 bits, with a
        // fixed constant, so the same corpse id always gives the same outcome.
        long seed = corpseId.getMostSignificantBits()
                ^ Long.rotateLeft(corpseId.getLeastSignificantBits(), 23)
                ^ 0x4845414453484F54L;
        return RandomSource.m_216335_(seed).m_188500_() < configuredChance;
    }

    /**
     * Returns the registered record for the id, or null when the server has no state yet or the id
     * is unknown.
     */
    @Nullable static ServerCorpseRecord findBiologicalCorpse(MinecraftServer server,
                                                             UUID corpseId) {
        State state = STATES.get(server);
        return state == null ? null : state.records.get(corpseId);
    }

    /**
     * True only while a carrier is registered in the corpse-to-carrier map.
     */
    static boolean isCorpseCarried(MinecraftServer server, UUID id) {
        State current = STATES.get(server);
        return current != null && current.carrierByCorpse.containsKey(id);
    }

    /**
     * The harvest flag in the packet is true only for corpses that are not preserved and are
     * harvested whole; the full snapshot builds the same packet with the same rule.
     */
    static void sendBiologyState(MinecraftServer server, ServerCorpseRecord corpse) {
        State state = STATES.get(server);
        if (state == null) return;
        sendToKnownPlayers(server, state, corpse.corpseId(), corpse.dimension(),
                new CorpseBiologyPacket(corpse.corpseId(), corpse.biology().spawnEffect,
                        !corpse.preserved() && corpse.lootHarvest().whole(),
                        corpse.visualState()));
    }

    /**
     * Sends the utility state built by CorpseUtilities to the players who already know this
     * corpse.
     */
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
        // The pending entry is removed here, so only the first drop event for a death is matched;
        // any later event for the same entity finds nothing and leaves its drops untouched.
        if (CorpseRigProfile.isFallbackDisabled(entity)) return;
        MinecraftServer server = entity.m_20194_();
        if (server == null) return;
        State state = STATES.get(server);
        if (state == null) return;
        PendingDeath pending = state.pendingDrops.remove(entity.m_20148_());
        if (pending == null) return;
        ServerCorpseRecord corpse = state.records.get(pending.corpseId());
        // If the corpse has already gone or been deactivated the drops stay as ordinary world
        // items.
        if (corpse == null || !corpse.isActive()) return;

        // Filter out player heads that were not held before this death.
        if (pending.player()) {
            // Heads still in the inventory after death use up the allowance first, so only heads
            // that actually left the player may stay in the drops.
            List<ItemStack> retainedHeads = entity instanceof Player deadPlayer
                    ? snapshotPlayerHeads(deadPlayer) : List.of();
            suppressGeneratedPlayerHeads(pending.playerHeads(), retainedHeads, drops);
        }
        // Players without loot capture, such as under keep-inventory, get only the head filter.
        if (!pending.captureLoot()) return;
        corpse.beginMutation();
        try {
            // Pair the dropped equipment with the death-time snapshot and store it in one mutation.
            if (pending.player()) {
                captureMarkedCurioDrops(corpse.inventory(), drops, pending.curioDropIds());
                capturePlayerEquipment(corpse.inventory(), pending.equipment(), drops);
            } else {
                // Mob hand items are not stored as equipment: dropMobHandItem spawns a copy of
                // each hand stack and returns how many it handled, and that number is then taken
                // out of the vanilla drops so the item does not appear twice.
                int mainHandCaptured = 0;
                int offHandCaptured = 0;
                if (entity.m_9236_() instanceof ServerLevel level) {
                    mainHandCaptured = dropMobHandItem(level, entity, corpse,
                            pending.equipment().get(4));
                    offHandCaptured = dropMobHandItem(level, entity, corpse,
                            pending.equipment().get(5));
                }
                // Removes the drop matching each snapshot slot. Armor slots remove their full
                // count, because captureNpcArmor already placed or withheld that armor on the
                // corpse; hand slots remove only the count reported by dropMobHandItem.
                for (int index = 0; index < pending.equipment().size(); index++) {
                    ItemStack equipment = pending.equipment().get(index);
                    // A player head in an armor slot has its drop removed only when it carries the
                    // vanishing curse; otherwise the slot is skipped and the head stays a world
                    // drop.
                    if (index < 4 && equipment.m_150930_(Items.f_42680_)) {
                        if (EnchantmentHelper.m_44924_(equipment)) {
                            consumeMatchingMobEquipment(drops, equipment, equipment.m_41613_());
                        }
                        continue;
                    }
                    int requested = switch (index) {
                        case 4 -> mainHandCaptured;
                        case 5 -> offHandCaptured;
                        default -> equipment.m_41613_();
                    };
                    consumeMatchingMobEquipment(drops, equipment, requested);
                }
                // Curio drops are handled after equipment so that equipment matching cannot take a
                // stack that came from a Curios slot.
                captureMarkedCurioDrops(corpse.inventory(), drops, pending.curioDropIds());
            }
            // Whatever is still in the drops goes into general loot; any overflow stays in the
            // world with its reduced count.
            captureGeneralLoot(corpse.inventory(), drops);
            if (entity.m_9236_() instanceof ServerLevel level) {
                CorpseBiology.finishDeath(corpse, level);
            }
            // The second argument is 0 when the corpse has no biology kind and 1 otherwise.
            corpse.inventory().arrangeGeneralLootAtDeath(corpse.corpseId(),
                    corpse.biology().kind == CorpseBiologyState.Kind.NONE ? 0 : 1);
            corpse.lootHarvest().finishDeath(corpse);
            markRecordDirty(state, corpse.corpseId());
        } finally {
            // The mutation is closed even if a capture step throws.
            corpse.endMutation();
        }
        // Player corpses are saved right after their loot changes.
        if (pending.player()) persist(state);
    }

    /** Records which drops of a pending death came from Curios slots. */
    public static void markCurioDrops(LivingEntity entity, Collection<ItemEntity> drops) {
        // Must run before captureDrops for the same death, since captureDrops removes the pending
        // entry; this method only reads it.
        MinecraftServer server = entity.m_20194_();
        if (server == null) return;
        if (drops == null || drops.isEmpty()) return;
        State state = STATES.get(server);
        if (state == null) return;
        PendingDeath pending = state.pendingDrops.get(entity.m_20148_());
        // Marks are kept only when the death captures loot, and empty stacks are never marked.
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
        // Each marked drop is stored in its curio slots. A full fit removes the drop; a partial
        // fit leaves the overflow count in the world, so a stack of 5 with 2 left over becomes a
        // world drop of 2; no fit leaves the drop as it was.
        if (markedDropIds == null || markedDropIds.isEmpty()) return;
        Iterator<ItemEntity> iterator = drops.iterator();
        while (iterator.hasNext()) {
            ItemEntity drop = iterator.next();
            if (!markedDropIds.contains(drop.m_20148_())) continue;
            ItemStack stack = drop.m_32055_();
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
                // The world remainder is copied from the unsanitized stack, while only the stored
                // copy loses the slot marker.
                ItemStack worldRemainder = stack.m_41777_();
                worldRemainder.m_41764_(overflow.m_41613_());
                drop.m_32045_(worldRemainder);
            }
        }
    }

    /**
     * Returns a copy with the slot-marker key removed. If the tag is then empty it is cleared, so
     * the stored stack matches stacks that never had a tag.
     */
    private static ItemStack sanitizeCurioForStorage(ItemStack source) {
        ItemStack stored = source.m_41777_();
        CompoundTag tag = stored.m_41783_();
        if (tag != null && tag.m_128441_("CorpseCuriosSlot")) {
            tag.m_128473_("CorpseCuriosSlot");
            if (tag.m_128456_()) stored.m_41751_(null);
        }
        return stored;
    }

    /** Harvests an ashed corpse for the player and drops the result at the body. */
    public static void harvestAsh(ServerPlayer player, UUID corpseId) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        // The player must be in a server level, not be carrying a corpse, and have no other
        // container open.
        if (!(player.m_9236_() instanceof ServerLevel level) || isCarrying(player)
                || player.f_36096_ != player.f_36095_) return;

        // Uses state(), which loads saved data if this server has no state yet.
        State state = state(server);
        ServerCorpseRecord corpse = state.records.get(corpseId);
        long now = level.m_46467_();
        // The ash must be accessible to this player, not carried, targetable by reach and sight,
        // and either already prepared or ready to harvest at the current level time.
        if (corpse == null || !corpse.ashed() || !corpse.canAccess(player)
                || state.carrierByCorpse.containsKey(corpseId) || !canTargetBody(player, corpse)
                || !(corpse.ashHarvest().hasPending() || corpse.ashHarvest().ready(now))) {
            return;
        }
        if (!level.m_7966_(player, BlockPos.m_274446_(corpse.anchor()))) return;

        AshHarvestState harvest = corpse.ashHarvest();
        // Prepares any outstanding harvest, then drains all prepared stacks for dropping.
        CorpseAshHarvest.prepare(corpse.inventory(), harvest, corpse.spawnPacket().entityType(),
                corpse.skeletonized(), level.f_46441_, now);
        List<ItemStack> drops = harvest.drain();
        // The drop point is read before removal, while the physics body still exists.
        Vec3 location = corpse.physics().bodyBounds(0.08D).m_82399_();
        // Marked dirty before finishAshCorpse, which may remove the record; persist then drops it
        // from the saved cache.
        markRecordDirty(state, corpseId);
        finishAshCorpse(server, state, corpse);
        persist(state);

        // Items spawn only after the record has gone, so the stacks cannot be harvested twice.
        for (ItemStack drop : drops) {
            if (!drop.m_41619_()) {
                Containers.m_18992_(level, location.f_82479_, location.f_82480_, location.f_82481_, drop);
            }
        }
        ashParticles(level, location);
    }

    /** Moves ash harvest results from a corpse into a container; returns whether anything moved. */
    static boolean collectAsh(ServerLevel level, ServerCorpseRecord corpse, Container destination) {
        // Moves ash loot into a container step by step. Player corpses are skipped unless hopper
        // collection of player corpses is enabled, and ash that is buried, being buried or carried
        // is never collected.
        MinecraftServer server = level.m_7654_();
        State state = state(server);
        if (!corpse.isActive() || !corpse.ashed() || corpse.fullyBuried()
                || corpse.burialInProgress() || state.carrierByCorpse.containsKey(corpse.corpseId())
                || corpse.isPlayerCorpse()
                && !ServerConfig.HOPPER_PLAYER_CORPSES.get()) return false;
        AshHarvestState harvest = corpse.ashHarvest();
        CorpseAshHarvest.CollectionStep step = CorpseAshHarvest.collect(corpse.inventory(),
                harvest, corpse.spawnPacket().entityType(), corpse.skeletonized(), level.f_46441_,
                level.m_46467_(), destination);
        // Dirty is set when a step either prepared new loot or moved some; particles appear only
        // when loot was prepared. The return value reports moves only.
        if (step.prepared() || step.moved()) {
            markRecordDirty(state, corpse.corpseId());
            if (step.prepared()) {
                ashParticles(level, corpse.physics().bodyBounds(0.08D).m_82399_());
            }
            finishAshCorpse(server, state, corpse);
        }
        return step.moved();
    }

    /**
     * The corpse is removed once its ash harvest is finished and nothing prepared is left waiting.
     */
    private static void finishAshCorpse(MinecraftServer server, State state, ServerCorpseRecord corpse) {
        if (corpse.ashHarvest().finished() && !corpse.ashHarvest().hasPending()) {
            removeHarvestedCorpse(server, state, corpse);
        }
    }

    /**
     * Empties a whole corpse through an outlet point and removes it. It refuses ash, burning,
     * buried or carried corpses, and player corpses unless the hopper setting allows them.
     */
    static void finishHopperCorpse(final ServerLevel level, final ServerCorpseRecord record, final Vec3 outlet) {
        final MinecraftServer server = level.m_7654_();
        final State state = state(server);
        if (outlet == null || !record.isActive() || record.ashed() || record.burnState().burning()
                || record.fullyBuried() || record.burialInProgress() || state.carrierByCorpse.containsKey(record.corpseId())
                || (record.isPlayerCorpse() && !ServerConfig.HOPPER_PLAYER_CORPSES.get())) {
            return;
        }
        final List<ItemStack> items = record.inventory().removeAllItems();
        // The contents are taken before removal, and the record is saved away before the items are
        // spawned.
        removeHarvestedCorpse(server, state, record);
        persist(state);
        for (final ItemStack item : items) {
            if (!item.m_41619_()) {
                // Items spawn half a block back from the outlet on the x and z axes.
                Containers.m_18992_(level, outlet.f_82479_ - 0.5, outlet.f_82480_, outlet.f_82481_ - 0.5, item);
            }
        }
        // The puff appears only for corpses that can be harvested.
        if (record.lootHarvest().harvestable()) {
            deathPuff(level, record.physics().bodyBounds(0.08).m_82399_());
        }
    }

    /**
     * Removes matching corpses within range of the center and spills their items, returning how
     * many were removed. Kind "players" keeps only player corpses, "mobs" only non-player ones,
     * and any other value matches both.
     */
    public static int clearCorpses(final ServerLevel level, final Vec3 center, final double range, final String kind) {
        final MinecraftServer server = level.m_7654_();
        final State state = state(server);
        int count = 0;
        // Iterates over a copy because removeHarvestedCorpse changes the records map.
        for (final ServerCorpseRecord corpse : List.copyOf(state.records.values())) {
            // Squared distances are compared, so a range of 10 skips a corpse 12 blocks away (144
            // > 100). Unloaded, burial-bound, carried or open corpses are always skipped.
            if (!corpse.dimension().equals(level.m_46472_()) || corpse.anchor().m_82557_(center) > range * range
                    || !level.m_46805_(BlockPos.m_274446_(corpse.anchor())) || corpse.burialBlock() != null
                    || state.carrierByCorpse.containsKey(corpse.corpseId()) || hasOpenCorpseMenu(server, corpse.corpseId())
                    || ("players".equals(kind) && !corpse.isPlayerCorpse())
                    || ("mobs".equals(kind) && corpse.isPlayerCorpse())) {
                continue;
            }
            final List<ItemStack> items = new ArrayList<>(corpse.inventory().removeAllItems());
            // Prepared ash stacks are spilled together with the inventory.
            items.addAll(corpse.ashHarvest().drain());
            final Vec3 spawn = corpse.anchor();
            removeHarvestedCorpse(server, state, corpse);
            for (final ItemStack item : items) {
                if (!item.m_41619_()) {
                    Containers.m_18992_(level, spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, item);
                }
            }
            count++;
        }
        // Saves once after the loop rather than after each removal.
        if (count > 0) {
            persist(state);
        }
        return count;
    }

    /**
     * Tears a corpse down completely without spilling anything; callers take out the items they
     * want before calling it.
     */
    private static void removeHarvestedCorpse(final MinecraftServer server, final State state, final ServerCorpseRecord corpse) {
        final UUID id = corpse.corpseId();
        corpse.inventory().removeAllItems();
        closeCorpseMenus(server, id);
        // The carrier is released while the record is still registered, so releaseCarry can still
        // find and place the body.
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
        // The id is marked dirty after removal; with no record or grave left, persist drops its
        // tag from the saved cache.
        markRecordDirty(state, id);
        // Viewers are told to remove the corpse before the save flag is raised.
        removeCorpseFromKnownPlayers(server, state, id, true);
        // Marks the removal for the next save.
        state.removalsPendingSave = true;
    }

    /**
     * Removes the pending death only when it still points at this corpse, because a newer death of
     * the same entity may have replaced it.
     */
    private static void removePendingDeath(final State state, final ServerCorpseRecord corpse) {
        final PendingDeath pending = state.pendingDrops.get(corpse.sourceEntityId());
        if (pending != null && pending.corpseId().equals(corpse.corpseId())) {
            state.pendingDrops.remove(corpse.sourceEntityId());
        }
    }

    static void onCorpseAshed(final MinecraftServer server, final ServerCorpseRecord corpse) {
        final State state = state(server);
        // Records when the ashing happened if it is not set yet, then schedules the ash expiry
        // from that time.
        corpse.burnState().ensureAshedAt(server.m_129783_().m_46467_());
        markRecordDirty(state, corpse.corpseId());
        scheduleAshExpiry(state, corpse);
    }

    /**
     * Suspended human ash never expires and has any deadline cancelled; a computed time of
     * Long.MAX_VALUE means no expiry, so nothing is scheduled.
     */
    private static void scheduleAshExpiry(final State state, final ServerCorpseRecord corpse) {
        if (corpse.suspendedHuman()) {
            state.ashDeadlines.cancel(corpse.corpseId());
            return;
        }
        final long due = corpse.burnState().expiryTime(ServerConfig.ASH_LIFETIME_MINUTES.get());
        if (due != Long.MAX_VALUE) {
            state.ashDeadlines.schedule(corpse.corpseId(), due);
        }
    }

    /**
     * Reschedules ash expiry after the tether lifetime changes; it does nothing when the server
     * has no state.
     */
    static void tetherLifetimeChanged(final ServerCorpseRecord corpse) {
        final State state = STATES.get(corpse.server());
        if (state != null) {
            scheduleAshExpiry(state, corpse);
        }
    }

    /**
     * Saves and rebroadcasts the arrow list after arrow loot changes; it does nothing for records
     * with no server or no state.
     */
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
        // The inventory and any open menu refresh happen before the state lookup, so they run even
        // when the server has no state.
        if (arrowsChanged) {
            corpse.inventory().arrowsChanged();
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

    /**
     * Removes expired ash, at most 16 deadlines per tick so that a large backlog is spread over
     * several ticks.
     */
    private static void processAshExpiry(final MinecraftServer server, final State state) {
        final int configuredMinutes = ServerConfig.ASH_LIFETIME_MINUTES.get();
        // scheduledAshMinutes starts at -1, so the first call always rebuilds; any later config
        // change drops every deadline and reschedules all ashed corpses, or leaves none when the
        // lifetime is zero or less.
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
        for (int i = 0; i < 16; i++) {
            final CorpseDeadlineQueue.Entry due = state.ashDeadlines.poll(now);
            if (due == null) {
                break;
            }
            // Entries without an id are skipped.
            if (due.id() == null) {
                continue;
            }
            final ServerCorpseRecord corpse = state.records.get(due.id());
            // Ignores deadlines for corpses that have already been removed, are no longer ash, or
            // are suspended humans.
            if (corpse == null || !corpse.isActive() || !corpse.ashed() || corpse.suspendedHuman()) {
                continue;
            }
            // Defer removal while the area is unloaded or the ash is buried,
            // carried or open in a menu.
            final ServerLevel level = server.m_129880_(corpse.dimension());
            if (level == null || !level.m_46805_(BlockPos.m_274446_(corpse.anchor()))
                    || corpse.burialBlock() != null || state.carrierByCorpse.containsKey(due.id())
                    || hasOpenCorpseMenu(server, due.id())) {
                // Rechecks a deferred expiry 20 ticks later instead of dropping it.
                state.ashDeadlines.schedule(due.id(), now + 20L);
                continue;
            }
            // Reads the spawn point and drains prepared loot before removal tears down the body.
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

    /**
     * Four bursts at the center: dark and mid-grey dust with 14 particles each, then 12 and 6
     * particles of two other types raised by 0.15.
     */
    private static void ashParticles(final ServerLevel level, final Vec3 center) {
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
        // Removes one arrow from a corpse and gives its recovery item to the player after checking
        // reach, sight and occluding entities on the server, since the request names only ids.
        final MinecraftServer server = player.m_20194_();
        // The player must be alive and pass the stance checks, must not be carrying, must have no
        // other container open, and must have both hands empty.
        if (server == null || !(player.m_9236_() instanceof ServerLevel level)
                || !player.m_6084_() || player.m_5833_() || !player.m_6144_()
                || isCarrying(player) || player.f_36096_ != player.f_36095_
                || !player.m_21205_().m_41619_() || !player.m_21206_().m_41619_()) {
            return;
        }
        final State state = state(server);
        final ServerCorpseRecord record = state.records.get(corpseId);
        // nextArrowPullTick limits how often arrows can be pulled from one corpse; the chunk must
        // be loaded and the player allowed to build at the anchor.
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
        // The relative points are a flat array of x, y, z triples; the lambda turns point i into a
        // world position by adding elements 3i to 3i+2 to the anchor.
        final float[] rel = record.physics().relativePoints(anchor);
        final IntFunction<Vec3> points = i ->
                anchor.m_82520_(rel[i * 3], rel[i * 3 + 1], rel[i * 3 + 2]);
        final Vec3 eye = player.m_146892_();
        // Reach is capped at 6 blocks here, lower than the 16-block cap used for other body
        // interactions.
        final Vec3 lookEnd = eye.m_82549_(player.m_20252_(1.0F).m_82490_(interactionReach(player, 6.0)));
        final Optional<Vec3> hit = arrow.aim(
                eye, lookEnd, points, record.spawnPacket().headDetached());
        if (hit.isEmpty()) {
            return;
        }
        final BlockHitResult blocked = level.m_45547_(new ClipContext(eye, hit.get(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A block hit closer to the eye than the arrow point, by more than 1e-4 in squared
        // distance, blocks the pull.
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
        // State is updated, saved and broadcast before the item is given, so the arrow cannot be
        // pulled twice.
        record.arrows().remove(arrow);
        record.inventory().arrowsChanged();
        // Rate-limits arrow pulls per corpse.
        record.nextArrowPullTick = level.m_46467_() + 5L;
        markRecordDirty(state, corpseId);
        persist(state);
        sendToKnownPlayers(server, state, corpseId, record.dimension(),
                new CorpseArrowsPacket(corpseId, record.arrows()));
        final ItemStack recovered = arrow.recovery();
        // The recovered item goes into the inventory; if it does not fit it is dropped by the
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
        // Sets a corpse burning when the player uses one of the two accepted igniter items on it.
        // The player must be in a server level, not be carrying, and have no other container open.
        if (player.m_20194_() == null || !(player.m_9236_() instanceof ServerLevel level)
                || isCarrying(player) || player.f_36096_ != player.f_36095_) {
            return;
        }
        final State state = state(player.m_20194_());
        final ServerCorpseRecord record = state.records.get(corpseId);
        final ItemStack stack = player.m_21120_(hand);
        // The corpse must be burnable, accessible, not yet ash, not being buried and not already
        // burning, and the item must be off cooldown.
        if (record == null || !record.canBurn() || !record.canAccess(player)
                || record.ashed() || record.burialInProgress() || record.burnState().burning()
                || player.m_36335_().m_41519_(stack.m_41720_())
                || !(stack.m_150930_(Items.f_42409_) || stack.m_150930_(Items.f_42613_))) {
            return;
        }
        // Re-derive reach against the body bounds on the server.
        final Vec3 eye = player.m_146892_();
        // This path uses the raw block reach attribute with no cap, against body bounds padded by
        // 0.15.
        final Vec3 lookEnd = eye.m_82549_(player.m_20252_(1.0F).m_82490_(player.getBlockReach()));
        final Optional<Vec3> hit = record.physics().bodyBounds(0.15).m_82371_(eye, lookEnd);
        if (hit.isEmpty()) {
            return;
        }
        final BlockHitResult blocked = level.m_45547_(new ClipContext(eye, hit.get(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The tolerance here is 0.01 in squared distance, looser than the arrow and body checks.
        if (blocked.m_6662_() != HitResult.Type.MISS
                && eye.m_82557_(blocked.m_82450_()) + 0.01 < eye.m_82557_(hit.get())) {
            return;
        }

        final BlockPos clicked = BlockPos.m_274446_(hit.get());
        // The clicked block position must allow building and item use on its top face.
        if (!level.m_7966_(player, clicked)
                || !player.m_36204_(clicked, Direction.UP, stack)) {
            return;
        }
        // Only the ignition is recorded here; sendAshState sends the new burn state to viewers.
        record.burnState().ignite();
        markPersistentDirty(player.m_20194_(), corpseId);
        sendAshState(level, record);
        level.m_5594_(null, clicked, stack.m_150930_(Items.f_42409_)
                        ? SoundEvents.f_11942_ : SoundEvents.f_11874_,
                SoundSource.BLOCKS, 1.0F, 0.8F + level.f_46441_.m_188501_() * 0.4F);
        // Adds a use statistic and a 10-tick item cooldown.
        player.m_36246_(Stats.f_12982_.m_12902_(stack.m_41720_()));
        player.m_36335_().m_41524_(stack.m_41720_(), 10);
        // The first accepted item loses one point of durability and fires the hand break callback
        // if it breaks; the other is consumed one at a time unless the player's f_35937_ ability
        // flag is set.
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
        // Does not create state; unknown corpses or a missing state are ignored, and every check
        // is left to DetachedHeadInteractions.
        final MinecraftServer server = player.m_20194_();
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
        // Uses state(), which creates the state if none exists yet.
        final MinecraftServer server = record.server();
        if (server == null) {
            return;
        }
        final DetachedHeadState head = record.detachedHeadState();
        sendToKnownPlayers(server, state(server), record.corpseId(), record.dimension(),
                new DetachedHeadStatePacket(record.corpseId(), head.burn.burning(),
                        head.burn.ashStage(), head.burialBlock, head.burialSteps));
    }

    /**
     * Marks the detached head as collected and tells viewers it is gone.
     */
    static void removeDetachedHead(final ServerCorpseRecord record) {
        // Only the first collection of the head is applied.
        if (!record.markHeadCollected()) {
            // markHeadCollected reports false once the head is already collected, so nothing is
            // saved or sent a second time.
            return;
        }
        final MinecraftServer server = record.server();
        persist(state(server));
        sendToKnownPlayers(server, state(server), record.corpseId(), record.dimension(),
                new CorpseHeadStatePacket(record.corpseId(), true));
    }

    /**
     * Saves and broadcasts a detached-head change; when pose is true the pose is also sent again,
     * since the head moved.
     */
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

    /**
     * Opens a corpse's menu, or harvests the corpse instead when it is a finalized whole harvest.
     * Every check is made against the server record.
     */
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
        // For unpreserved whole-harvest corpses the request harvests the body and drops everything
        // rather than opening the menu.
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
            // With harvestWholeAnimal true the corpse is harvested even if its inventory still
            // holds items.
            finishLootHarvest(harvestLevel, state, record, true);
            return;
        }
        // The menus before and after are compared to learn whether openMenu really opened this
        // corpse's menu, since it may fail silently.
        final AbstractContainerMenu before = player.f_36096_;
        openMenu(player, corpseId);
        // Opening the corpse's own menu exposes the player to its rot hazards.
        if (record != null && player.f_36096_ != before
                && player.f_36096_ instanceof CorpseMenu menu && menu.isFor(corpseId)) {
            CorpseRotHazards.opened(player, record);
        }
    }

    /**
     * The container id is kept so that a refresh only applies while the viewer still has the same
     * menu instance open.
     */
    private record PendingMenuRefresh(UUID corpseId, int containerId) {}

    /**
     * Returns the corpse only when CorpseRotHazards tracks its loot for this player, and null
     * otherwise.
     */
    static ServerCorpseRecord trackedRottenLoot(ServerPlayer player, UUID corpseId) {
        ServerCorpseRecord corpse = findBiologicalCorpse(player.m_20194_(), corpseId);
        return CorpseRotHazards.tracksLoot(player, corpse) ? corpse : null;
    }

    /**
     * Queues a corpse whose loot is now empty for harvesting on the next tick.
     */
    static void queueEmptyAnimalHarvest(MinecraftServer server, ServerCorpseRecord corpse) {
        if (!corpse.isActive() || !corpse.lootHarvest().emptyAfterLoot(corpse.inventory())) {
            return;
        }
        State state = STATES.get(server);
        // The identity check queues only the record instance that is actually registered under the
        // id.
        if (state != null && state.records.get(corpse.corpseId()) == corpse) {
            state.pendingEmptyAnimalHarvests.add(corpse.corpseId());
        }
    }

    private static void processEmptyAnimalHarvests(MinecraftServer server, State state) {
        if (state.pendingEmptyAnimalHarvests.isEmpty()) {
            return;
        }
        // Iterates over a copy, since entries are removed during the loop.
        for (UUID id : List.copyOf(state.pendingEmptyAnimalHarvests)) {
            ServerCorpseRecord corpse = state.records.get(id);
            // Corpses that are gone or no longer empty after looting leave the queue without being
            // harvested.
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
            // Dequeued here, but harvested only when not preserved, not ash and not in any stage
            // of burial.
            state.pendingEmptyAnimalHarvests.remove(id);
            if (!corpse.preserved() && !corpse.ashed()
                    && !corpse.burialInProgress() && !corpse.fullyBuried()) {
                finishLootHarvest(level, state, corpse, false);
            }
        }
    }

    /**
     * Drops everything a corpse holds and removes it. When harvestWholeAnimal is false the
     * inventory must already be empty.
     */
    private static void finishLootHarvest(ServerLevel level, State state, ServerCorpseRecord corpse,
            boolean harvestWholeAnimal) {
        // Refuses stale record instances and inactive corpses.
        if (state.records.get(corpse.corpseId()) != corpse || !corpse.isActive()
                || (!harvestWholeAnimal && !corpse.inventory().isEmpty())) {
            return;
        }
        Vec3 location = corpse.physics().bodyBounds(0.08).m_82399_();
        List<ItemStack> stacks = new ArrayList<>(corpse.inventory().removeAllItems());
        // Recovery items from embedded arrows are added to the spill, and the arrow list is
        // cleared before the record is removed.
        for (CorpseArrow arrow : corpse.arrows()) {
            ItemStack recovered = arrow.recovery();
            if (!recovered.m_41619_()) {
                stacks.add(recovered);
            }
        }
        corpse.arrows().clear();
        removeHarvestedCorpse(level.m_7654_(), state, corpse);
        // Saved before the items spawn, as in other removal paths.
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

    /**
     * Opens the corpse menu only for a live, unburied, non-ash corpse the player may access while
     * not carrying anything.
     */
    private static void openMenu(ServerPlayer player, UUID corpseId) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        State state = STATES.get(server);
        if (state == null) return;
        ServerCorpseRecord corpse = state.records.get(corpseId);
        if (corpse != null && !corpse.ashed() && !corpse.fullyBuried() && !isCarrying(player) && corpse.canAccess(player)) {
            // The extra data gives the visible general-row count and then whether an equipment
            // menu exists; the client must read them in the same order.
            NetworkHooks.openScreen(player, corpse, buffer -> {
                buffer.m_130130_(corpse.inventory().visibleGeneralRows());
                buffer.writeBoolean(corpse.hasEquipmentMenu());
            });
        }
    }

    static void queueMenuRefreshAfterGrowth(ServerPlayer player, UUID corpseId) {
        queueMenuRefreshAfterGrowth(player.m_20194_(), corpseId);
    }

    /**
     * Queues a reopen for each viewer whose open corpse menu shows fewer rows than the inventory
     * now needs, so the next tick reopens it at the new size.
     */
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
                // Keyed by viewer, so each player holds at most one pending refresh, and a later
                // one replaces it.
                state.pendingMenuRefreshes.put(viewer.m_20148_(),
                        new PendingMenuRefresh(corpseId, menu.f_38840_));
            }
        }
    }

    /**
     * Starts or stops carrying a corpse. Every refused request resends the player's current carry
     * state so the client stays in step.
     */
    public static void setCarry(ServerPlayer player, UUID corpseId, boolean enabled) {
        MinecraftServer server = player.m_20194_();
        if (server == null || corpseId == null) return;
        State state = state(server);
        UUID current = state.corpseByCarrier.get(player.m_20148_());
        if (!enabled) {
            // Stopping only releases the corpse the player really carries; a stop for any other id
            // just resyncs.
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
        state.lastCarryStartRequestTick.put(player.m_20148_(), tick);
        if (corpseId.equals(current)) {
            sendCarryState(player, state);
            return;
        }
        if (current != null) {
            sendCarryState(player, state);
            return;
        }
        // Carrying needs empty hands, the player not riding (m_20159_), and no other container
        // open.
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
        // The physics must accept the carry; when it refuses, the corpse stays where it is.
        if (level == null || !level.m_46805_(BlockPos.m_274446_(corpse.anchor())) || !corpse.physics().beginCarry(level)) {
            sendCarryState(player, state);
            return;
        }
        corpse.updateAnchorFromPhysics();
        // Both maps are written together; releaseCarry relies on them naming each other.
        state.corpseByCarrier.put(player.m_20148_(), corpseId);
        state.carrierByCorpse.put(corpseId, player.m_20148_());
        // The slowdown is applied now and again on every carry tick, so a config change takes
        // effect while carrying.
        applyCarrySlowdown(player);
        player.m_6858_(false);
        corpse.observe();
        corpse.setSleepingPoseSent(false);
        markRecordDirty(state, corpseId);
        refreshCorpseInterest(level, state, corpse);
        sendPoseDimension(level, corpse);
        // Every online player learns the new carrier, not only those in range of the corpse.
        broadcastCarryState(server, player.m_20148_(), corpseId);
    }

    /**
     * Advances a corpse's burial one step per accepted shovel use, finishing when the sunk body
     * top reaches the ground surface or 128 steps are reached.
     */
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
        // A corpse with a detached head cannot be buried until the head is collected.
        if (corpse.hasDetachedHead()) {
            player.m_5661_(Component.m_237115_("message.corpsebound.collect_head_first"), true);
            return;
        }
        // A continuing burial reuses the stored block and surface height and may be aimed at
        // either the surface or the sunk body; a new burial must aim at the body and searches for
        // a host block.
        boolean continuingBurial = corpse.burialInProgress();
        BurialTarget target;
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
        // The target must allow building and item use on its top face, and Forge right-click
        // handlers must not deny it.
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
        // At most one step every 32 ticks per corpse: a step at tick 1000 makes tick 1031 fail and
        // tick 1032 pass. Wraparound is handled as in setCarry.
        long serverTick = Integer.toUnsignedLong(server.m_129921_());
        Long previousProgressTick = state.lastBurialStepTick.get(corpseId);
        if (previousProgressTick != null && serverTick >= previousProgressTick
                && serverTick - previousProgressTick < 32L) {
            return;
        }
        // beginBurial can refuse the target, in which case nothing is spent.
        if (!corpse.beginBurial(target.block(), target.surfaceY())) return;
        state.lastBurialStepTick.put(corpseId, serverTick);

        // The first step freezes the physics body so it no longer moves while sinking.
        if (!continuingBurial) {
            corpse.physics().freezeForBurial();
            corpse.updateAnchorFromPhysics();
        }
        corpse.advanceBurial();
        corpse.observe();
        // Marked as sent because the pose is broadcast below, so the physics loop does not resend
        // it.
        corpse.setSleepingPoseSent(true);
        markRecordDirty(state, corpseId);
        // Durability is used unless the f_35937_ ability flag is set; the hand break callback
        // fires if the shovel breaks.
        if (!player.m_150110_().f_35937_) {
            shovel.m_41622_(1, player, damaged -> damaged.m_21190_(hand));
        }
        player.m_21011_(hand, true);
        playBurialDigEffect(level, target);

        // Burial completes once the sunk body top reaches the surface or the step cap is hit.
        double padding = Mth.m_14008_(corpse.spawnPacket().width() * 0.12, 0.06, 0.55);
        // Each step sinks the body 0.2. For width 0.6 the padding clamps to 0.072; with a body top
        // at 65.5 and a surface at 65.0, after three steps 65.572 - 0.6 = 64.972, which is at most
        // 65.02, so the burial completes.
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
            // The corpse moves from the active set to the buried set, surface decay stops and
            // burial audit and buried decay start, while viewers keep the final visuals until the
            // scheduled removal.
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
            // A partial burial sends the new depth and pose to viewers.
            sendBurialStateDimension(level, corpse);
            sendPoseDimension(level, corpse);
        }
        // Saved after every step, finished or not.
        persist(state);
    }

    static void playBurialDigEffect(ServerLevel level, BurialTarget target) {
        // 2001: block-break particles and sound.
        level.m_46796_(2001, target.block(),
                Block.m_49956_(target.state()));
    }

    /**
     * Searches under a corpse's current body bounds for a host block.
     */
    @Nullable
    private static BurialTarget findBurialTarget(ServerLevel level, ServerCorpseRecord corpse) {
        AABB support = corpse.physics().bodyBounds(0.0);
        double bodyMinimum = corpse.physics().bodyMinimumSurfaceY();
        return findBurialTarget(level, support, bodyMinimum, corpse.anchor());
    }

    /**
     * Scans the block columns under the support box, widened by 0.10, on the layer just below the
     * body's lowest point and the layer under it, and keeps the best host. The score is vertical
     * error × 16 plus squared horizontal distance from the block center to the anchor; the first
     * lowest score wins.
     */
    static BurialTarget findBurialTarget(ServerLevel level, AABB support, double bodyMinimum,
            Vec3 anchor) {
        // With a body bottom of 64.02 the top layer is floor(63.985) = 63, and a full block there
        // gives surface 64 and a vertical error of 0.02.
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
                    // Hosts whose surface is more than 0.55 away from the body bottom are ignored.
                    if (verticalError > 0.55) continue;
                    double dx = x + 0.5 - anchor.f_82479_;
                    double dz = z + 0.5 - anchor.f_82481_;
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

    /**
     * A host must be in the block tag, have a non-negative m_60800_ value, and have a non-empty
     * collision shape; blocks whose queries throw are rejected and logged.
     */
    private static boolean isBurialHost(ServerLevel level, BlockPos block, BlockState state) {
        try {
            return state.m_204336_(BlockTags.f_144283_)
                    && state.m_60800_(level, block) >= 0.0F
                    && !state.m_60812_(level, block).m_83281_();
        } catch (RuntimeException exception) {
            LanvaBex.LOGGER.warn("Rejecting incompatible burial host at {} in {}", block,
                    level.m_46472_().m_135782_(), exception);
            return false;
        }
    }

    /**
     * Fires Forge's right-click-block event for a click on the top face at the center of the
     * burial surface; burial is refused when the event is cancelled or either its block use or
     * item use is denied.
     */
    static boolean forgeAllowsBurial(ServerPlayer player, InteractionHand hand,
            BurialTarget target) {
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

    /**
     * Lets a player continue a burial by aiming at the burial block's surface rather than the
     * sunken body.
     */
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
        Optional<Vec3> hit = surfaceBox.m_82390_(eye)
                ? Optional.of(eye) : surfaceBox.m_82371_(eye, ray);
        if (hit.isEmpty()) return false;
        HitResult obstruction = level.m_45547_(new ClipContext(
                eye, hit.get(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Obstructions within 0.04 squared distance of the hit are tolerated.
        return obstruction.m_6662_() == HitResult.Type.MISS
                || eye.m_82557_(obstruction.m_82450_()) + 0.04 >= eye.m_82557_(hit.get());
    }

    /**
     * Falls back to the sunk body when the surface cannot be targeted.
     */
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
        // Width 0.6 clamps to 0.35 and gives an expansion of 0.53; after 5 steps the box is
        // shifted down by 1.0 to follow the sunk body.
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
            // Closes the menus of connected players showing this corpse.
            if (viewer.f_36096_ instanceof CorpseMenu menu && menu.isFor(corpseId)) viewer.m_6915_();
        }
    }

    /**
     * surfaceY may be a fixed height carried over from an ongoing burial rather than the block's
     * current top.
     */
    record BurialTarget(BlockPos block, double surfaceY, BlockState state) {}

    /**
     * Releases whatever the player carries. The slowdown modifier is always removed, even with no
     * server or no state, so it cannot stay behind.
     */
    public static void releaseCarriedBy(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            removeCarrySlowdown(player);
            return;
        }
        State state = STATES.get(server);
        if (state == null) {
            removeCarrySlowdown(player);
            broadcastCarryState(server, player.m_20148_(), null);
            return;
        }
        state.lastCarryStartRequestTick.remove(player.m_20148_());
        // When no carry was released the modifier is still removed directly.
        if (!releaseCarry(server, state, player.m_20148_(), null, true)) {
            removeCarrySlowdown(player);
        }
    }

    /**
     * Null players and servers without state count as not carrying.
     */
    public static boolean isCarrying(final ServerPlayer player) {
        MinecraftServer server = player == null ? null : player.m_20194_();
        State state = server == null ? null : STATES.get(server);
        return state != null && state.corpseByCarrier.containsKey(player.m_20148_());
    }

    /**
     * Checks that a player in the same dimension can aim at the corpse body within reach, with no
     * block in the way.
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
        // Width 0.6 gives max(0.18, 0.35) + 0.18 = 0.53 of padding; the clamp keeps padding
        // between 0.53 and 1.43.
        double bodyPadding = Mth.m_14008_(corpse.spawnPacket().width() * 0.30, 0.35, 1.25) + 0.18;
        AABB bounds = corpse.physics().bodyBounds(bodyPadding);
        // An eye already inside the padded box counts as hitting it.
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
        // Blocks closer than the body point, beyond a 1e-4 squared tolerance, fail the check.
        return obstruction.m_6662_() == HitResult.Type.MISS
                || eye.m_82557_(obstruction.m_82450_()) + 1.0e-4 >= eye.m_82557_(visibleBodyPoint);
    }

    /**
     * Uses the larger of the block and entity reach attributes, or 5 if reading them throws, and
     * clamps the result to between 1 and the given maximum; 4.5 with a maximum of 6 stays 4.5, and
     * 20 with a maximum of 16 becomes 16.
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
     * Gives the detached head to the player as an item, or drops it at the head when the inventory
     * has no room, and marks it collected.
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
        // The collecting flag turns away nested or repeated calls while delivery runs, and the
        // finally block always clears it.
        corpse.detachedHeadState().collecting = true;
        try {
            // Any due skeletonization is applied first, so a head taken late shows the skeleton
            // state.
            skeletonizeIfDue(server, state, corpse, server.m_129783_().m_46467_(),
                    Math.max(0L, ServerConfig.SURFACE_SKELETON_TICKS.get().longValue()));
            ItemStack head = corpse.skeletonized() ? new ItemStack(Items.f_42678_)
                    : corpse.spawnPacket().kind() == CorpseKind.PLAYER && corpse.detachedHeadState().burn.ashStage() == 0
                    ? createPlayerHead(server, corpse)
                    : CorpseHeadItem.create(corpse.spawnPacket(), corpse.detachedHeadState().burn.ashStage(), corpse.visualState());
            // For a corpse that is not a skeleton the delivered stack is the appearance item;
            // player corpses also get the SkullOwner tag copied from a freshly built player head.
            if (!corpse.skeletonized()) {
                ItemStack appearance = CorpseHeadItem.create(corpse.spawnPacket(), corpse.detachedHeadState().burn.ashStage(),
                        corpse.visualState());
                if (corpse.spawnPacket().kind() == CorpseKind.PLAYER) {
                    appearance.m_41784_().m_128365_("SkullOwner",
                            createPlayerHead(server, corpse).m_41784_().m_128469_("SkullOwner").m_6426_());
                }
                head = appearance;
            }
            boolean deliveredToInventory = false;
            Inventory inventory = player.m_150109_();
            // Room exists when either of the two inventory lookups returns a slot; delivery then
            // counts only if the whole copy was taken.
            boolean hasInventorySpace = inventory.m_36050_(head) >= 0 || inventory.m_36062_() >= 0;
            boolean delivered;
            if (hasInventorySpace) {
                ItemStack insertion = head.m_41777_();
                delivered = inventory.m_36054_(insertion) && insertion.m_41619_();
                deliveredToInventory = delivered;
            } else if (player.m_9236_() instanceof ServerLevel level) {
                Vec3 position = corpse.physics().detachedHeadCenter();
                ItemEntity droppedHead = new ItemEntity(level, position.f_82479_, position.f_82480_,
                        position.f_82481_, head.m_41777_());
                // Without room the head spawns as an item at the head's center, and delivery
                // depends on the spawn succeeding.
                droppedHead.m_32060_();
                delivered = level.m_7967_(droppedHead);
            } else {
                delivered = false;
            }
            // The head is marked collected only after a successful delivery; if another call
            // already marked it nothing is saved or sent.
            if (!delivered || !corpse.markHeadCollected()) return;
            persist(state);
            ServerLevel corpseLevel = server.m_129880_(corpse.dimension());
            if (corpseLevel != null) refreshCorpseInterest(corpseLevel, state, corpse);
            sendToKnownPlayers(server, state, corpse.corpseId(), corpse.dimension(),
                    new CorpseHeadStatePacket(corpse.corpseId(), true));
            // The open menu is synced only when the head went into the inventory.
            if (deliveredToInventory) player.f_36096_.m_38946_();
        } finally {
            corpse.detachedHeadState().collecting = false;
        }
    }

    /**
     * Applies the reach rule of interactionReach with a cap of 16 to the detached head, requires
     * its center to be loaded and buildable, and checks sight to the center rather than to the hit
     * point.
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
        if (!level.m_46805_(BlockPos.m_274446_(headCenter)) || !level.m_7966_(player, BlockPos.m_274446_(headCenter))) {
            return false;
        }
        HitResult obstruction = level.m_45547_(new ClipContext(
                eye, headCenter, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return obstruction.m_6662_() == HitResult.Type.MISS
                || eye.m_82557_(obstruction.m_82450_()) + 1.0e-4 >= eye.m_82557_(headCenter);
    }

    /**
     * Builds a player head item whose owner comes from the stored profile, else the online player,
     * else the server's profile lookup. As a last resort it makes a profile named with the first
     * 16 hex digits of the id without dashes.
     */
    private static ItemStack createPlayerHead(final MinecraftServer server, final ServerCorpseRecord corpse) {
        CompoundTag owner = corpse.playerHeadProfile();
        if (owner.m_128456_()) {
            UUID sourceId = corpse.sourceEntityId();
            ServerPlayer online = server.m_6846_().m_11259_(sourceId);
            GameProfile profile = online == null ? null : online.m_36316_();
            if (profile == null) profile = server.m_129927_().m_11002_(sourceId).orElse(null);
            if (profile == null) {
                profile = new GameProfile(sourceId, sourceId.toString().replace("-", "").substring(0, 16));
            }
            owner = NbtUtils.m_129230_(new CompoundTag(), profile);
        }
        ItemStack head = new ItemStack(Items.f_42680_);
        head.m_41784_().m_128365_("SkullOwner", owner.m_6426_());
        return head;
    }

    /**
     * Computes the carry target from the player's position, body yaw and size.
     */
    private static net.minecraft.world.phys.Vec3 carryTarget(final ServerPlayer player) {
        return CorpseCarryPose.bodyYawTarget(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.f_20883_, player.m_20205_(), player.m_20206_());
    }

    private static void sendCarryState(final ServerPlayer player, final State state) {
        UUID corpseId = state.corpseByCarrier.get(player.m_20148_());
        CorpseCarryStatePacket packet = corpseId == null
                ? CorpseCarryStatePacket.none(player.m_20148_())
                : CorpseCarryStatePacket.carrying(player.m_20148_(), corpseId);
        // Sent only to this player.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    private static void broadcastCarryState(final MinecraftServer server, final UUID carrierId, final @Nullable UUID corpseId) {
        CorpseCarryStatePacket packet = corpseId == null
                ? CorpseCarryStatePacket.none(carrierId)
                : CorpseCarryStatePacket.carrying(carrierId, corpseId);
        // Sent to every online player, in any dimension.
        for (ServerPlayer receiver : server.m_6846_().m_11314_()) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> receiver), packet);
        }
    }

    private static boolean handsEmpty(final ServerPlayer player) {
        return player.m_21205_().m_41619_() && player.m_21206_().m_41619_();
    }

    /**
     * Adds a multiply-total modifier of clamp(multiplier, 0.10, 1.0) - 1.0 to movement speed, so a
     * multiplier of 0.6 gives -0.4 and leaves 60 % speed. An existing modifier with the same
     * amount is kept and one with a different amount is replaced.
     */
    private static void applyCarrySlowdown(final ServerPlayer player) {
        AttributeInstance movementSpeed = player.m_21051_(Attributes.f_22279_);
        if (movementSpeed == null) return;
        double amount = Mth.m_14008_(ServerConfig.CARRY_MOVEMENT_MULTIPLIER.get(), 0.10, 1.0) - 1.0;
        AttributeModifier existing = movementSpeed.m_22111_(CARRY_SLOWDOWN_MODIFIER_ID);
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
     * Releases without keeping a blocked body on the carrier.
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
        // Looks up the carried corpse; if the forward map has nothing but the reverse map still
        // names this carrier for the expected corpse, that corpse is used.
        UUID corpseId = state.corpseByCarrier.get(carrierId);
        if (corpseId == null && expectedCorpseId != null
                && carrierId.equals(state.carrierByCorpse.get(expectedCorpseId))) {
            corpseId = expectedCorpseId;
        }
        // With nothing carried the slowdown is still removed and "not carrying" broadcast, so
        // stale client or attribute state is cleared.
        if (corpseId == null) {
            ServerPlayer player = server.m_6846_().m_11259_(carrierId);
            if (player != null) removeCarrySlowdown(player);
            broadcastCarryState(server, carrierId, null);
            return false;
        }
        // A request to release a different corpse only resyncs the carrier.
        if (expectedCorpseId != null && !expectedCorpseId.equals(corpseId)) {
            ServerPlayer player = server.m_6846_().m_11259_(carrierId);
            if (notifyCarrier && player != null) sendCarryState(player, state);
            return false;
        }
        UUID reverseCarrier = state.carrierByCorpse.get(corpseId);
        // When the reverse map names another carrier only this stale forward entry is dropped, and
        // the other carrier keeps the corpse.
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
            // releaseFromCarry(level) returns false when the body cannot be placed. With
            // retainIfBlocked the carry continues; otherwise, or with no level, the no-level
            // release is used.
            boolean placed = level == null || corpse.physics().releaseFromCarry(level);
            if (!placed && retainIfBlocked) {
                ServerPlayer player = server.m_6846_().m_11259_(carrierId);
                if (notifyCarrier && player != null) sendCarryState(player, state);
                return false;
            }
            if (level == null || !placed) corpse.physics().releaseFromCarry();
        }
        state.corpseByCarrier.remove(carrierId);
        // Both directions are removed only as a matched pair.
        state.carrierByCorpse.remove(corpseId, carrierId);
        if (corpse != null) {
            corpse.updateAnchorFromPhysics();
            corpse.setSleepingPoseSent(false);
            markRecordDirty(state, corpseId);
            if (level != null) {
                refreshCorpseInterest(level, state, corpse);
                sendPoseDimension(level, corpse);
                // The release may produce a landing impact, which is played once here.
                playPendingBodyFallSound(level, corpse);
            }
        }
        ServerPlayer player = server.m_6846_().m_11259_(carrierId);
        if (player != null) removeCarrySlowdown(player);
        broadcastCarryState(server, carrierId, null);
        return true;
    }

    /**
     * Releases whoever carries the corpse, if anyone does.
     */
    private static void releaseCarrierOfCorpse(final MinecraftServer server, final State state, final UUID corpseId,
                                               final boolean notifyCarrier) {
        UUID carrierId = state.carrierByCorpse.get(corpseId);
        if (carrierId != null) releaseCarry(server, state, carrierId, corpseId, notifyCarrier);
    }

    public static void markPhysicsTerrainChanged(final ServerLevel level, final BlockPos position) {
        // Changed blocks are grouped by dimension and chunk so cached corpse environments can be checked later.
        CorpseUtilities.terrainChanged(level.m_7654_());
        State state = STATES.get(level.m_7654_());
        if (state == null || state.activeCorpseIds.isEmpty()) return;
        // Changes are grouped by dimension, then packed chunk position, then packed block
        // position; they are gathered only while there are active corpses, and the grouping step
        // is skipped otherwise.
        state.physicsTerrainChanges
                .computeIfAbsent(level.m_46472_(), key -> new HashMap<>())
                .computeIfAbsent(ChunkPos.m_45589_(position.m_123341_() >> 4, position.m_123343_() >> 4),
                        key -> new HashSet<>())
                .add(position.m_121878_());
    }

    /**
     * Drops the cached environment when a change falls within 0.6 of the body bounds or within 1
     * block sideways and 3 vertically of the hopper bounds.
     */
    static void invalidateEnvironmentForTerrain(final ServerCorpseRecord corpse, final Map<Long, Set<Long>> chunks) {
        CorpseEnvironmentCache environment = corpse.environment();
        if ((environment.bounds != null && changedTerrainNear(environment.bounds.m_82400_(0.6), chunks))
                || (environment.hopperBounds != null && changedTerrainNear(environment.hopperBounds.m_82377_(1.0, 3.0, 1.0), chunks))) {
            environment.invalidate();
        }
    }

    /**
     * Visits only the chunks covering the box and tests each changed block's unit cube for strict
     * overlap; a box with maxX 10.0 does not touch the block at x = 10.
     */
    private static boolean changedTerrainNear(final AABB bounds, final Map<Long, Set<Long>> chunks) {
        for (int x = Mth.m_14107_(bounds.f_82288_) >> 4; x <= Mth.m_14107_(bounds.f_82291_) >> 4; ++x) {
            for (int z = Mth.m_14107_(bounds.f_82290_) >> 4; z <= Mth.m_14107_(bounds.f_82293_) >> 4; ++z) {
                Set<Long> blocks = chunks.get(ChunkPos.m_45589_(x, z));
                if (blocks == null) continue;
                for (long packed : blocks) {
                    int bx = BlockPos.m_121983_(packed);
                    int by = BlockPos.m_122008_(packed);
                    int bz = BlockPos.m_122015_(packed);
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

    /**
     * Runs one server tick of corpse work. tickBatch makes persist() calls inside the tick do
     * nothing, and the finally block saves once at the end.
     */
    public static void tick(final MinecraftServer server) {
        State state = state(server);
        state.tickBatch = true;
        try {
        CorpseUtilities.tick(server);
        processEmptyAnimalHarvests(server, state);
        processPendingMenuRefreshes(server, state);
        processAshExpiry(server, state);
        // With no active corpses, buried corpses and graves are still audited and decayed, and
        // terrain changes are discarded without a collision frame.
        if (state.activeCorpseIds.isEmpty()) {
            tickRecords(server, state);
            state.physicsTerrainChanges.clear();
            return;
        }
        // All physics work in this tick shares one collision frame, always closed in the finally
        // block.
        ServerCorpsePhysics.beginSharedCollisionFrame();
        try {
            tickRecords(server, state);
            CorpseBurning.tick(server, state.records.values());
            DetachedHeadInteractions.tick(server, state.records.values());
            CorpseBiology.tick(server, state.records.values());
            CorpseHopperLoot.tick(server, state.records.values(), state.corpseByCarrier.values());
            // A second pass handles any entries added during the steps above in the same tick.
            processEmptyAnimalHarvests(server, state);
        } finally {
            ServerCorpsePhysics.endSharedCollisionFrame();
        }
        } finally {
            CorpseRotHazards.tick(server);
            state.tickBatch = false;
            // Saves when something is dirty and either a removal is waiting or this is every 20th
            // server tick.
            if (state.persistentDirty && (state.removalsPendingSave || server.m_129921_() % 20 == 0)) {
                persist(state);
            }
        }
    }

    /**
     * observed: within the observed radius; everyoneDeparted: no non-spectator within the
     * departure radius; withinForceLoadedRadius: someone within the fixed 512-block radius.
     */
    private record CorpsePlayerProximity(boolean observed, boolean everyoneDeparted,
                                         boolean withinForceLoadedRadius) {}

    /**
     * Advances physics, carrying, burial checks, lifetime and abandonment for every active corpse,
     * and decay and audits for buried corpses and graves. Removals are collected into lists and
     * applied after the loop, so the active set is not changed while it is iterated.
     */
    private static void tickRecords(MinecraftServer server, State state) {
        Map<ResourceKey<Level>, Map<Long, Set<Long>>> terrainChanges = state.physicsTerrainChanges;
        // The map is swapped out, so changes reported during this tick land in the next tick's
        // map.
        if (!terrainChanges.isEmpty()) {
            state.physicsTerrainChanges = new HashMap<>();
        }
        // With no records and no graves left, every client's knowledge and every carry is cleared.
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
        // The departure radius is always at least one block beyond the observed radius.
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
            // A sleeping, unburied, uncarried body is dormant and is only visited on its
            // maintenance tick or when terrain nearby changed.
            boolean dormant = burialBlock == null
                    && corpse.physics().sleeping()
                    && !state.carrierByCorpse.containsKey(corpseId);
            boolean maintenance = maintenanceDue(now, corpseId, 20);
            if (dormant && !maintenance && changedChunks == null) continue;
            if (changedChunks != null)
                invalidateEnvironmentForTerrain(corpse, changedChunks);
            ServerLevel physicsLevel = server.m_129880_(corpse.dimension());
            if (burialBlock == null)
                corpse.updateWaterMaterial();
            // Changes within one block of a sleeping body or detached head wake the physics so it
            // can fall or settle again.
            if (burialBlock == null
                    && changedChunks != null
                    && (corpse.physics().sleeping() || corpse.physics().detachedHeadSleeping())
                    && (changedTerrainNear(corpse.physics().bodyBounds(1.0), changedChunks)
                    || changedTerrainNear(corpse.physics().detachedHeadBounds(1.0), changedChunks))) {
                corpse.physics().wakeForTerrainChange();
            }
            if (burialBlock != null) {
                BurialLocation location = new BurialLocation(corpse.dimension(), burialBlock.m_121878_());
                // Confirmed breaks and recorded disturbances force an audit this tick; otherwise
                // each burial host is checked once every 20 ticks, spread by corpse id hash.
                boolean eventDisturbance = state.confirmedBurialBreaks.contains(location)
                        || state.disturbedBurialBlocks.containsKey(location);
                boolean auditHost = eventDisturbance
                        || Math.floorMod(now + corpse.corpseId().hashCode(), 20) == 0;
                boolean hostLoaded = auditHost
                        && physicsLevel != null
                        && physicsLevel.m_46805_(burialBlock);
                BlockState currentHost = hostLoaded ? physicsLevel.m_8055_(burialBlock) : null;
                Block disturbedOriginal = state.disturbedBurialBlocks.get(location);
                // Disturbed means a break was confirmed, or the block type differs from the one
                // recorded at the first disturbance event.
                boolean disturbed = state.confirmedBurialBreaks.contains(location)
                        || (disturbedOriginal != null
                        && currentHost != null
                        && currentHost.m_60734_() != disturbedOriginal);
                // An unloaded host counts as intact, so unloading alone never unearths a corpse.
                boolean hostIntact = !hostLoaded || isBurialHost(physicsLevel, burialBlock, currentHost);
                if (corpse.fullyBuried()) {
                    if (corpse.burialDecayDue(worldGameTime, burialDecayTicks))
                        decayedBuried.add(corpse.corpseId());
                    if (disturbed || !hostIntact) {
                        unearthed.add(corpse.corpseId());
                        continue;
                    }
                    // Past the scheduled tick the buried corpse is removed from every viewer.
                    Integer removeAt = state.burialVisualRemovalTick.get(corpse.corpseId());
                    if (removeAt != null && now - removeAt >= 0) {
                        state.burialVisualRemovalTick.remove(corpse.corpseId());
                        removeCorpseFromKnownPlayers(server, state, corpse.corpseId());
                    }
                    continue;
                }
                // A disturbed partial burial ends: the body resumes physics, burial progress is
                // cleared, surface decay restarts and viewers are told.
                if (disturbed || !hostIntact) {
                    corpse.physics().resumeAfterBurial();
                    corpse.clearPartialBurial();
                    scheduleSurfaceDecay(state, corpse, surfaceSkeletonTicks);
                    state.lastBurialStepTick.remove(corpse.corpseId());
                    markRecordDirty(state, corpse.corpseId());
                    if (physicsLevel != null)
                        sendBurialStateCleared(physicsLevel, corpse.corpseId());
                } else {
                    // While a burial is in progress the corpse counts as observed, and only the
                    // detached head still moves.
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
            // Sleeping bodies that are not carried and not buried are skipped off their
            // maintenance tick.
            if (burialBlock == null
                    && carrierId == null
                    && corpse.physics().sleeping()
                    && !maintenanceDue(now, corpse.corpseId(), 20)) continue;

            if (physicsLevel != null)
                refreshCorpseInterest(physicsLevel, state, corpse);

            boolean chunkLoaded = physicsLevel != null
                    && physicsLevel.m_46805_(BlockPos.m_274446_(corpse.anchor()));
            int lifetime = corpse.isPlayerCorpse() ? playerLifetime : npcLifetime;
            // Lifetime expiry is checked only on maintenance ticks, while loaded and not carried,
            // and never for preserved or suspended corpses or a lifetime of zero or less.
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
            // A carry continues only if the carrier is online, alive, not a spectator, not riding,
            // has empty hands, is in the same dimension and is within 12 blocks (144 squared).
            boolean carrying = carrier != null
                    && carrier.m_6084_()
                    && !carrier.m_5833_()
                    && !carrier.m_20159_()
                    && handsEmpty(carrier)
                    && carrier.m_9236_().m_46472_().equals(corpse.dimension())
                    && carrier.m_20275_(corpse.anchor().f_82479_, corpse.anchor().f_82480_, corpse.anchor().f_82481_) <= 12D * 12D;
            Vec3 target = carrying ? carryTarget(carrier) : null;
            // The carry target must be in a loaded chunk as well.
            if (carrying)
                carrying = chunkLoaded && physicsLevel.m_46805_(BlockPos.m_274446_(target));
            if (carrierId != null && !carrying) {
                releaseCarry(server, state, carrierId, corpse.corpseId(), true);
                carrier = null;
                // Load state is read again after releasing, since the body may have been placed
                // elsewhere.
                chunkLoaded = physicsLevel != null
                        && physicsLevel.m_46805_(BlockPos.m_274446_(corpse.anchor()));
            }
            if (carrying) {
                applyCarrySlowdown(carrier);
                carrier.m_6858_(false);
                // The body moves toward the carry target and its anchor follows.
                boolean moved = corpse.physics().carryToward(physicsLevel, target);
                corpse.updateAnchorFromPhysics();
                if (moved) {
                    markRecordDirty(state, corpse.corpseId());
                    if (maintenanceDue(now, corpse.corpseId(), 20)) {
                        sendPoseDimension(physicsLevel, corpse);
                    } else {
                        sendPoseNearby(physicsLevel, corpse, false);
                    }
                }
                corpse.observe();
                corpse.setSleepingPoseSent(false);
            } else if (chunkLoaded) {
                // Awake bodies step every tick with argument 1; sleeping bodies step only on
                // maintenance ticks, with argument 20.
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
                // A moving body streams its pose; a newly sleeping body sends it once; an awake
                // unmoved body clears the flag; a sleeping body already sent only late-syncs
                // players who lack its pose.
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
            // Abandonment applies only to plain mob corpses: not carried, tethered, preserved,
            // player-owned or ash, and only on maintenance ticks.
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
            if (proximity.observed()) {
                corpse.observe();
            } else if (proximity.everyoneDeparted()) {
                corpse.beginUnobserved(now);
            }
            int absentTicks = corpse.unobservedTicks(now);
            // A corpse expires when it has been unobserved for the abandon delay while unloaded,
            // or for the force-loaded delay with nobody within 512 blocks.
            boolean unloadedDeparture = absentTicks >= abandonmentDelay
                    && !chunkLoaded;
            boolean forcedLoadedDeparture = absentTicks >= forceLoadedDelay
                    && !proximity.withinForceLoadedRadius();
            if (!unloadedDeparture && !forcedLoadedDeparture)
                continue;
            expired.add(corpse.corpseId());
        }
        processDueSurfaceDecay(server, state, worldGameTime, surfaceSkeletonTicks);
        // When any burial block event happened this tick every buried corpse and grave is audited;
        // otherwise only the bucket for the current tick modulo 20.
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
        // Lifetime removals are checked again inside expireCorpse; abandonment goes through
        // expireNonPlayer.
        for (UUID corpseId : expired) {
            if (lifetimeExpired.contains(corpseId)) {
                expireCorpse(server, state, corpseId, true, true);
            } else {
                expireNonPlayer(server, state, corpseId, true);
            }
        }
        for (UUID corpseId : decayedBuried)
            decayBuriedCorpse(server, state, corpseId);
        for (UUID corpseId : unearthed)
            unearthBuried(server, state, corpseId);
        for (UUID graveId : unearthedGraves)
            unearthBuried(server, state, graveId);
        compactStaleDecayDeadlines(state);
        // Burial events are consumed once per tick.
        state.disturbedBurialBlocks.clear();
        state.confirmedBurialBreaks.clear();
        if (Math.floorMod(now, 1200) == 0)
            pruneTransientPlayerState(server, state);
        // Any removal raises the save flag; persist here is deferred by the tick batch, and the
        // flag makes tick's final check save.
        if (!expired.isEmpty()
                || !decayedBuried.isEmpty()
                || !unearthed.isEmpty()
                || !unearthedGraves.isEmpty()
                || (state.persistentDirty && Math.floorMod(now, 20) == 0)) {
            state.removalsPendingSave = true;
            persist(state);
        }
    }

    /**
     * Drops per-player cooldowns, known-corpse sets and pose recipients of players who are no
     * longer online, without sending removal packets.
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

    /**
     * Plays the body impact recorded by physics, if any; consuming it ensures each impact plays
     * once, with pitch between 0.7 and 1.3.
     */
    private static void playPendingBodyFallSound(ServerLevel level, ServerCorpseRecord corpse) {
        Vec3 impact = corpse.physics().consumeBodyImpact();
        if (impact == null)
            return;
        float pitch = 0.7f + level.m_213780_().m_188501_() * 0.6f;
        level.m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                (SoundEvent) ModSounds.BODY_FALL.get(), SoundSource.NEUTRAL, 1f, pitch);
    }

    private static void processPendingMenuRefreshes(MinecraftServer server, State state) {
        if (state.pendingMenuRefreshes.isEmpty())
            return;
        // A copy is taken and the queue cleared before reopening, so refreshes queued while
        // reopening wait for the next tick.
        Map<UUID, PendingMenuRefresh> pending = new LinkedHashMap<>(state.pendingMenuRefreshes);
        state.pendingMenuRefreshes.clear();
        for (Map.Entry<UUID, PendingMenuRefresh> entry : pending.entrySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            PendingMenuRefresh refresh = entry.getValue();
            // Reopens only if the player still has the same container id and it still shows the
            // same corpse.
            if (player != null
                    && player.f_36096_.f_38840_ == refresh.containerId()
                    && player.f_36096_ instanceof CorpseMenu menu
                    && menu.isFor(refresh.corpseId()))
                openMenu(player, refresh.corpseId());
        }
    }

    /**
     * A corpse counts as in range when its anchor, or its uncollected detached head, is within the
     * radius.
     */
    private static boolean withinCorpseInterest(ServerPlayer player, ServerCorpseRecord corpse, double radius) {
        if (!corpse.dimension().equals(player.m_9236_().m_46472_()))
            return false;
        double radiusSquared = radius * radius;
        Vec3 anchor = corpse.anchor();
        if (player.m_20275_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_) <= radiusSquared)
            return true;
        return corpse.spawnPacket().headDetached()
                && !corpse.spawnPacket().headCollected()
                && player.m_20238_(corpse.physics().detachedHeadCenter()) <= radiusSquared;
    }

    /**
     * Uses the player-list value from m_11312_ plus one, times 16 blocks, but never less than 96:
     * a value of 10 gives 176 and a value of 4 gives 96.
     */
    private static double corpseInterestEnterRange(MinecraftServer server) {
        return Math.max(96D, (server.m_6846_().m_11312_() + 1) * 16D);
    }

    private static boolean knowsCorpse(State state, UUID playerId, UUID corpseId) {
        Set<UUID> known = state.knownCorpsesByPlayer.get(playerId);
        return known != null && known.contains(corpseId);
    }

    /**
     * Both maps are kept mirrored; forgetCorpseForPlayer removes from both.
     */
    private static void markCorpseKnown(State state, UUID playerId, UUID corpseId) {
        state.knownCorpsesByPlayer.computeIfAbsent(playerId, ignored -> new LinkedHashSet<>()).add(corpseId);
        state.knownPlayersByCorpse.computeIfAbsent(corpseId, ignored -> new LinkedHashSet<>()).add(playerId);
    }

    /**
     * Keys burial block events by dimension and packed block position.
     */
    private record BurialLocation(ResourceKey<Level> dimension, long blockPosition) {}

    /**
     * Sends a player everything needed to show a corpse, and records that the player knows it.
     */
    private static void sendFullCorpseSnapshot(ServerPlayer player, State state, ServerCorpseRecord corpse) {
        if (!corpse.isActive()
                || corpse.fullyBuried()
                || !corpse.dimension().equals(player.m_9236_().m_46472_())) {
            return;
        }
        // Marked known before any packet is sent, so later updates already reach this player.
        markCorpseKnown(state, player.m_20148_(), corpse.corpseId());
        List<ItemStack> equipment = corpse.equipmentSnapshot();
        // The spawn packet goes first, before the state packets that refer to the same corpse id.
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
        // A cleared burial state is sent when no burial is in progress, so any leftover burial
        // state for this id is reset.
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

    /**
     * Removes the link between a player and a corpse in both maps, dropping empty sets. A removal
     * packet is sent only if the player knew the corpse and notifyClient is true.
     */
    private static void forgetCorpseForPlayer(
            MinecraftServer server, State state, UUID playerId, UUID corpseId, boolean notifyClient) {
        Set<UUID> knownCorpses = state.knownCorpsesByPlayer.get(playerId);
        boolean wasKnown = knownCorpses != null && knownCorpses.remove(corpseId);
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
        // A copy is iterated because forgetCorpseForPlayer changes the set.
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
        // An empty set is removed so no empty entry is left behind.
        Set<UUID> known = state.knownPlayersByCorpse.get(corpseId);
        if (known == null || known.isEmpty()) {
            state.knownPlayersByCorpse.remove(corpseId);
            return;
        }
        for (UUID playerId : List.copyOf(known)) {
            forgetCorpseForPlayer(server, state, playerId, corpseId, notifyClients);
        }
    }

    /**
     * Adds and drops players who know this corpse as they cross the range; removed or fully buried
     * corpses are dropped by everyone.
     */
    private static void refreshCorpseInterest(ServerLevel level, State state, ServerCorpseRecord corpse) {
        if (!corpse.isActive() || corpse.fullyBuried()) {
            removeCorpseFromKnownPlayers(level.m_7654_(), state, corpse.corpseId());
            return;
        }
        double enterRange = corpseInterestEnterRange(level.m_7654_());
        // Players already tracking the corpse keep it until a wider radius, so tracking does not flicker at the edge.
        double leaveRange = enterRange + 32.0D;
        // Only players in this level are considered; players elsewhere are dropped through their
        // own sync paths.
        for (ServerPlayer player : level.m_6907_()) {
            boolean known = knowsCorpse(state, player.m_20148_(), corpse.corpseId());
            double radius = known ? leaveRange : enterRange;
            boolean interested = withinCorpseInterest(player, corpse, radius);
            if (!known && interested) {
                sendFullCorpseSnapshot(player, state, corpse);
            } else if (known && !interested) {
                forgetCorpseForPlayer(level.m_7654_(), state, player.m_20148_(), corpse.corpseId(), true);
            }
        }
    }

    /**
     * Resets a player's client view: every known corpse is removed, carry state reset, and
     * snapshots resent for corpses in range in the player's dimension.
     */
    public static void syncTo(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        State state = state(server);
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
        // Ends any carry without notifying, then clears cooldowns before a full sync.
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
        // No removal packets are sent, since the player has disconnected.
        clearPlayerInterest(server, state, player, false);
        state.lastClientSyncRequestTick.remove(player.m_20148_());
        state.lastCarryStartRequestTick.remove(player.m_20148_());
    }

    /**
     * A client sync request is honoured at most once every 40 ticks per player; wraparound is
     * handled as in setCarry.
     */
    public static void requestSyncTo(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        State state = state(server);
        long now = Integer.toUnsignedLong(server.m_129921_());
        Long last = state.lastClientSyncRequestTick.get(player.m_20148_());
        if (last != null && now >= last && now - last < 40L) {
            return;
        }
        state.lastClientSyncRequestTick.put(player.m_20148_(), now);
        syncTo(player);
    }

    /**
     * Shuts the server's state down: carries are released while records exist, the data is saved,
     * and then the records are deactivated without further effects and everything is cleared.
     */
    public static void stop(MinecraftServer server) {
        ServerCorpsePhysics.clearCollisionGeometryCache();
        CorpseRotHazards.clear(server);
        CorpseProjectileImpacts.clear(server);
        CorpseUtilities.clear(server);
        CorpseMeatSources.clear(server);
        State state = STATES.remove(server);
        if (state == null) {
            return;
        }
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
        // Saved before the records are deactivated and cleared, since persist reads from them.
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

    /**
     * The flag triggers saving, and the id makes persist re-serialize this record or drop it.
     */
    private static void markRecordDirty(State state, UUID recordId) {
        state.persistentDirty = true;
        state.dirtyPersistentIds.add(recordId);
    }

    /**
     * Records the block type first seen at a burial block event; putIfAbsent keeps the earliest
     * type until the end of the tick.
     */
    public static void markBurialBlockDisturbed(ServerLevel level, BlockPos block) {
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

    /**
     * Records the block type the same way as markBurialBlockDisturbed.
     */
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

    /**
     * A placement at a location already recorded this tick confirms a break there, even if the
     * block type ends up the same.
     */
    public static void markBurialBlockPlaced(ServerLevel level, BlockPos block) {
        if (level == null || block == null) {
            return;
        }
        State state = STATES.get(level.m_7654_());
        if (state == null) {
            return;
        }
        BurialLocation location = new BurialLocation(level.m_46472_(), block.m_121878_());
        if (state.disturbedBurialBlocks.containsKey(location)) {
            state.confirmedBurialBreaks.add(location);
        }
    }

    /**
     * Turns a fully buried corpse into a grave holding its items plus stacks counted from the
     * bone, bone-meal, rotten-flesh and skull settings, under the same id.
     */
    private static void decayBuriedCorpse(MinecraftServer server, State state, UUID corpseId) {
        ServerCorpseRecord corpse = state.records.get(corpseId);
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
        // The seed mixes the corpse id and the burial completion time with a fixed constant, so
        // the random counts are fixed for this burial.
        long seed = corpse.corpseId().getMostSignificantBits()
                ^ Long.rotateLeft(corpse.corpseId().getLeastSignificantBits(), 23)
                ^ corpse.burialCompletedGameTime()
                ^ 0x42555249414C5F44L;
        RandomSource random = RandomSource.m_216335_(seed);
        int boneMin = ServerConfig.BURIED_BONE_MIN.get();
        // A maximum below the minimum is raised to it; with a minimum of 2 and a maximum of 5 the
        // count is 2 plus 0 to 3, so 2 to 5.
        int boneMax = Math.max(boneMin, ServerConfig.BURIED_BONE_MAX.get());
        int boneCount = boneMin + random.m_188503_(boneMax - boneMin + 1);
        if (boneCount > 0) {
            graveItems.add(new ItemStack(Items.f_42500_, boneCount));
        }
        int mealMin = ServerConfig.BURIED_BONE_MEAL_MIN.get();
        int mealMax = Math.max(mealMin, ServerConfig.BURIED_BONE_MEAL_MAX.get());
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
        // The corpse leaves every active and buried index and the grave takes its id; the dirty
        // mark makes persist save the grave in its place.
        state.records.remove(corpseId, corpse);
        state.activeCorpseIds.remove(corpseId);
        state.buriedCorpseIds.remove(corpseId);
        state.surfaceDecayDeadlines.remove(corpseId);
        state.buriedDecayDeadlines.remove(corpseId);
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
        removeCorpseFromKnownPlayers(server, state, corpseId);
    }

    /**
     * Spills the contents of an unearthed buried corpse or grave above its burial block and
     * removes it. Nothing happens when neither exists or the dimension is not loaded.
     */
    private static void unearthBuried(MinecraftServer server, State state, UUID graveId) {
        ServerCorpseRecord corpse = state.records.get(graveId);
        BuriedGraveRecord grave = state.graves.get(graveId);
        ResourceKey<Level> dimension;
        BlockPos block;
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
        // Items appear at the block center, 1.05 above its base.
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
     * Sends to every online player who knows the corpse and is in the given dimension.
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

    /**
     * Sends the burial depth only while a burial is in progress.
     */
    private static void sendBurialStateDimension(ServerLevel level, ServerCorpseRecord corpse) {
        BlockPos block = corpse.burialBlock();
        if (block == null || !corpse.burialInProgress()) {
            return;
        }
        CorpseBurialStatePacket packet = CorpseBurialStatePacket.active(
                corpse.corpseId(), block, corpse.burialSurfaceY(), corpse.burialSteps());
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

    /**
     * Copies the first six stacks into a packet for viewers; the list must hold at least six.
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
     * When the corpse is ash, the ash harvest is sized from the remaining loot and open menus are
     * closed; the skeleton and burn state is always sent.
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
     * Rebuilds both decay queues when either configured delay changes; the MIN_VALUE start values
     * force a build on the first call.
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
     * The map holds the current deadline and the queue may hold stale entries; a queue entry is
     * added only when the deadline is new or changed. A deadline of Long.MAX_VALUE means none and
     * removes any stored one.
     */
    private static void scheduleSurfaceDecay(State state, ServerCorpseRecord record, long delayTicks) {
        long deadline = record.skeletonizationDeadline(delayTicks);
        UUID corpseId = record.corpseId();
        if (deadline == Long.MAX_VALUE) {
            state.surfaceDecayDeadlines.remove(corpseId);
            return;
        }
        Long previous = state.surfaceDecayDeadlines.put(corpseId, deadline);
        if (previous == null || previous != deadline) {
            state.surfaceDecayQueue.add(new DecayDeadline(corpseId, deadline));
        }
    }

    /**
     * Same scheme as scheduleSurfaceDecay, for buried decay.
     */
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

    /**
     * Pops every due entry and skips those that no longer match the stored deadline, which deletes
     * stale entries lazily.
     */
    private static void processDueSurfaceDecay(MinecraftServer server, State state, long worldTime, long delayTicks) {
        while (!state.surfaceDecayQueue.isEmpty() && state.surfaceDecayQueue.peek().gameTime() <= worldTime) {
            DecayDeadline deadline = state.surfaceDecayQueue.poll();
            Long current = state.surfaceDecayDeadlines.get(deadline.corpseId());
            if (current == null || current != deadline.gameTime()) {
                continue;
            }
            state.surfaceDecayDeadlines.remove(deadline.corpseId());
            ServerCorpseRecord record = state.records.get(deadline.corpseId());
            if (record != null) {
                skeletonizeIfDue(server, state, record, worldTime, delayTicks);
            }
        }
    }

    /**
     * Like processDueSurfaceDecay, but only collects ids whose burial decay is still due, for
     * removal after the record loop.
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
     * Rebuilds a queue from its map once stale entries exceed 64 plus twice the live count; 10
     * live deadlines allow up to 84 entries.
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

    /**
     * Removes fully buried corpses from viewers once their scheduled tick has passed; the
     * difference check survives counter wraparound.
     */
    private static void processBurialVisualRemovals(MinecraftServer server, State state, int server_tick) {
        Iterator<Map.Entry<UUID, Integer>> iterator = state.burialVisualRemovalTick.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            if (server_tick - entry.getValue() < 0) {
                continue;
            }
            ServerCorpseRecord record = state.records.get(entry.getKey());
            iterator.remove();
            if (record != null && record.fullyBuried()) {
                removeCorpseFromKnownPlayers(server, state, record.corpseId());
            }
        }
    }

    /**
     * Places the id in one of 20 buckets by hash; floorMod keeps negative hashes in range.
     */
    private static void registerBurialAudit(State state, UUID corpseId) {
        state.burialAuditBuckets.get(Math.floorMod(corpseId.hashCode(), 20)).add(corpseId);
    }

    private static void unregisterBurialAudit(State state, UUID corpseId) {
        state.burialAuditBuckets.get(Math.floorMod(corpseId.hashCode(), 20)).remove(corpseId);
    }

    /**
     * Checks a buried corpse or grave's host block; disturbed or missing hosts add corpses to
     * broken and graves to missing. Unloaded hosts count as present.
     */
    private static void auditHiddenBurial(
            MinecraftServer server, State state, UUID corpseId,
            List<UUID> broken, List<UUID> missing) {
        ServerCorpseRecord record = state.records.get(corpseId);
        BuriedGraveRecord grave = state.graves.get(corpseId);
        ResourceKey<Level> dimension;
        BlockPos pos;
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
        boolean host_present = !loaded || isBurialHost(level, pos, state_at);
        if (disturbed || !host_present) {
            if (record != null) {
                broken.add(corpseId);
            } else {
                missing.add(corpseId);
            }
        }
    }

    /**
     * Turns a corpse into a skeleton once its deadline has passed, skipping skeleton corpses, and
     * tells viewers. markSkeletonized returns false when the change has already happened.
     */
    private static boolean skeletonizeIfDue(MinecraftServer server, State state, ServerCorpseRecord record, long worldTime,
                                            long delayTicks) {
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

    /**
     * Sends the pose to known players in the corpse's dimension. With lateSync true, players
     * already recorded as recipients are skipped and projectile impacts are not updated.
     */
    private static void sendPoseNearby(ServerLevel level, ServerCorpseRecord record, boolean lateSync) {
        State state = STATES.get(level.m_7654_());
        if (state == null) {
            return;
        }
        if (!lateSync) {
            CorpseProjectileImpacts.update(record);
        }
        Vec3 anchor = record.anchor();
        Set<UUID> audience = state.knownPlayersByCorpse.get(record.corpseId());
        if (audience == null || audience.isEmpty()) {
            return;
        }
        CorpsePosePacket packet = null;
        for (UUID playerId : audience) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
            if (player == null || !player.m_9236_().m_46472_().equals(record.dimension())) {
                continue;
            }
            if (lateSync && record.hasPoseRecipient(playerId)) {
                continue;
            }
            // The packet, and so one sequence number, is created only when at least one player
            // will receive it, and it is shared by all of them.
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

    /**
     * Always takes a new sequence number, even when the pose has not changed.
     */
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

    /**
     * Measures each non-spectator's squared distance to the nearer of anchor and uncollected head,
     * and stops early once all three flags are set.
     */
    private static CorpsePlayerProximity playerProximity(
            ServerLevel level, ServerCorpseRecord record, double keepActiveNear,
            double farUnloadRadius, double nearUnloadRadius) {
        double keepActiveNearSquared = keepActiveNear * keepActiveNear;
        double farUnloadSquared = farUnloadRadius * farUnloadRadius;
        double nearUnloadSquared = nearUnloadRadius * nearUnloadRadius;
        Vec3 position = record.anchor();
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
            if (observed && coldLoaded && warmLoaded) {
                break;
            }
        }
        return new CorpsePlayerProximity(observed, !coldLoaded, warmLoaded);
    }

    /**
     * Adding the id hash spreads corpses over the interval, so each corpse's maintenance falls on
     * a different tick.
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

    /**
     * Removes a corpse and spills its items unless it is ash. Suspended humans, burial-bound
     * corpses and player corpses not removed by lifetime are kept.
     */
    private static void expireCorpse(MinecraftServer server, State state, UUID corpseId, boolean toPlayer,
                                     boolean lifetime) {
        ServerCorpseRecord record = state.records.get(corpseId);
        if (record == null) {
            return;
        }
        if (record.suspendedHuman()) {
            return;
        }
        if (lifetime) {
            ServerLevel level = server.m_129880_(record.dimension());
            int minutes = record.isPlayerCorpse()
                    ? ServerConfig.PLAYER_LIFETIME_MINUTES.get()
                    : ServerConfig.NPC_LIFETIME_MINUTES.get();
            // Lifetime expiry is checked again with current load, burial, carry and menu state.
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
        releaseCarrierOfCorpse(server, state, corpseId, true);
        closeCorpseMenus(server, corpseId);
        ServerLevel level = server.m_129880_(record.dimension());
        Vec3 spill = record.anchor();
        // When the corpse's dimension is missing and it holds items, they spill at the overworld
        // spawn instead.
        if (level == null && !record.ashed() && !record.inventory().isEmpty()) {
            level = server.m_129783_();
            spill = Vec3.m_82512_(level.m_220360_());
            LanvaBex.LOGGER.warn("Corpse {} dimension {} was unavailable; spilling its items at overworld spawn",
                    record.corpseId(), record.dimension().m_135782_());
        }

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
        // Ash contents are discarded rather than spilled.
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
     * Restores a player's equipment slot only when the drops hold the full snapshot count,
     * consuming them. Vanishing-cursed stacks are consumed without being stored, and player heads
     * are left in the drops.
     */
    private static void capturePlayerEquipment(
            CorpseInventory inventory, List<ItemStack> expectedSlots, Collection<ItemEntity> drops) {
        for (int index = 0; index < expectedSlots.size(); index++) {
            ItemStack expected = expectedSlots.get(index);
            if (expected.m_41619_() || expected.m_150930_(Items.f_42680_)) {
                continue;
            }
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

    /**
     * Empty drops are removed, player heads stay, and everything else is inserted into general
     * loot, leaving any overflow as a reduced world drop.
     */
    private static void captureGeneralLoot(CorpseInventory inventory, Collection<ItemEntity> drops) {
        Iterator<ItemEntity> iterator = drops.iterator();
        while (iterator.hasNext()) {
            ItemEntity entity = iterator.next();
            ItemStack stored = entity.m_32055_();
            if (stored.m_41619_()) {
                iterator.remove();
            } else if (stored.m_150930_(Items.f_42680_)) {
                // Player heads are left as world drops.
                continue;
            } else {
                ItemStack remaining = inventory.insertGeneral(stored);
                if (remaining.m_41619_()) {
                    iterator.remove();
                } else {
                    entity.m_32045_(remaining);
                }
            }
        }
    }

    /**
     * Sums the counts of drops that pass the m_150942_ match.
     */
    private static int countMatching(Collection<ItemEntity> drops, ItemStack expected) {
        if (expected.m_41619_()) {
            return 0;
        }
        int total = 0;
        for (ItemEntity entity : drops) {
            ItemStack stored = entity.m_32055_();
            if (ItemStack.m_150942_(stored, expected)) {
                total += stored.m_41613_();
            }
        }
        return total;
    }

    private static int consumeMatching(Collection<ItemEntity> drops, ItemStack expected, int count) {
        return consumeMatching(drops, expected, count, false);
    }

    private static int consumeMatchingMobEquipment(Collection<ItemEntity> drops, ItemStack expected, int count) {
        return consumeMatching(drops, expected, count, true);
    }

    /**
     * Removes up to count matching items from the drops, shrinking the last stack it touches, and
     * returns how many were removed.
     */
    private static int consumeMatching(
            Collection<ItemEntity> drops,
            ItemStack expected,
            int count,
            boolean ignoreEquipmentDurability
    ) {
        if (expected.m_41619_() || count <= 0) {
            return 0;
        }
        int remaining = count;
        Iterator<ItemEntity> iterator = drops.iterator();
        while (iterator.hasNext() && remaining > 0) {
            ItemEntity entity = iterator.next();
            ItemStack stored = entity.m_32055_();
            boolean matches = ignoreEquipmentDurability
                    // Mob equipment is compared with its damage value ignored.
                    ? isSameMobEquipment(stored, expected)
                    : ItemStack.m_150942_(stored, expected);
            if (!matches) {
                continue;
            }
            int remove = Math.min(remaining, stored.m_41613_());
            remaining -= remove;
            if (remove == stored.m_41613_()) {
                iterator.remove();
            } else {
                ItemStack reduced = stored.m_41777_();
                reduced.m_41774_(remove);
                entity.m_32045_(reduced);
            }
        }
        return count - remaining;
    }

    /**
     * Damageable items are compared on copies with damage set to zero; other items must match
     * exactly.
     */
    static boolean isSameMobEquipment(ItemStack dropped, ItemStack equipped) {
        if (dropped.m_41619_() || equipped.m_41619_() || !ItemStack.m_41656_(dropped, equipped)) {
            return false;
        }
        if (!dropped.m_41763_()) {
            return ItemStack.m_150942_(dropped, equipped);
        }
        ItemStack consistentDrop = dropped.m_41777_();
        ItemStack consistentEquipment = equipped.m_41777_();
        consistentDrop.m_41721_(0);
        consistentEquipment.m_41721_(0);
        // Damageable items are compared as if both were undamaged.
        return ItemStack.m_150942_(consistentDrop, consistentEquipment);
    }

    /**
     * Returns how many hand items count as handled. Vanishing items count without dropping; when
     * the spawn fails the stack goes into general loot and only the inserted count is returned.
     */
    private static int dropMobHandItem(ServerLevel level, LivingEntity entity, ServerCorpseRecord corpse, ItemStack stored) {
        if (stored.m_41619_()) {
            return 0;
        }
        if (stored.m_150930_(Items.f_42680_)) {
            return 0;
        }
        if (EnchantmentHelper.m_44924_(stored)) {
            // Vanishing items count as handled without being dropped.
            return stored.m_41613_();
        }
        ItemEntity dropped = new ItemEntity(
                level,
                entity.m_20185_(),
                entity.m_20186_() + 0.2D,
                entity.m_20189_(),
                stored.m_41777_()
        );
        dropped.m_32060_();
        if (level.m_7967_(dropped)) {
            return stored.m_41613_();
        }
        ItemStack remaining = corpse.inventory().insertGeneral(stored);
        return stored.m_41613_() - remaining.m_41613_();
    }

    /**
     * Copies each snapshot slot, so later changes to the entity do not reach the snapshot.
     */
    private static List<ItemStack> snapshotEquipment(LivingEntity entity) {
        List<ItemStack> equipment = new ArrayList<>(SNAPSHOT_SLOTS.size());
        for (EquipmentSlot slot : SNAPSHOT_SLOTS) {
            equipment.add(entity.m_6844_(slot).m_41777_());
        }
        return equipment;
    }

    /**
     * Copies every player head found in the inventory.
     */
    private static List<ItemStack> snapshotPlayerHeads(Player player) {
        List<ItemStack> heads = new ArrayList<>();
        Inventory playerInventory = player.m_150109_();
        for (int slot = 0; slot < playerInventory.m_6643_(); slot++) {
            ItemStack stored = playerInventory.m_8020_(slot);
            if (stored.m_150930_(Items.f_42680_)) {
                heads.add(stored.m_41777_());
            }
        }
        return heads;
    }

    private static void suppressGeneratedPlayerHeads(
            List<ItemStack> preexisting,
            List<ItemStack> retainedAfterDeath,
            Collection<ItemEntity> drops
    ) {
        // Only heads the player already carried may drop; heads still held after death use up that allowance first.
        List<ItemStack> allowance = new ArrayList<>(preexisting.size());
        // Working copies are used, so shrinking the allowance leaves the snapshot unchanged.
        for (ItemStack stored : preexisting) {
            if (!stored.m_41619_()) {
                allowance.add(stored.m_41777_());
            }
        }
        for (ItemStack retained : retainedAfterDeath) {
            consumeHeadAllowance(allowance, retained);
        }
        Iterator<ItemEntity> iterator = drops.iterator();
        while (iterator.hasNext()) {
            ItemEntity entity = iterator.next();
            ItemStack stored = entity.m_32055_();
            if (!stored.m_150930_(Items.f_42680_)) {
                continue;
            }
            // A head drop is removed when it has no allowance and trimmed when partly allowed:
            // with 2 heads before death, 1 still held and 3 dropped, the drop is cut to 1.
            int allowed = consumeHeadAllowance(allowance, stored);
            if (allowed <= 0) {
                iterator.remove();
            } else if (allowed < stored.m_41613_()) {
                ItemStack retained = stored.m_41777_();
                retained.m_41764_(allowed);
                entity.m_32045_(retained);
            }
        }
    }

    /**
     * Shrinks matching allowance stacks and returns how many of the stored count they cover.
     */
    private static int consumeHeadAllowance(List<ItemStack> allowance, ItemStack stored) {
        int remaining = stored.m_41613_();
        int allowed = 0;
        for (ItemStack candidate : allowance) {
            if (remaining <= 0) {
                break;
            }
            if (candidate.m_41619_() || !ItemStack.m_150942_(candidate, stored)) {
                continue;
            }
            int amount = Math.min(remaining, candidate.m_41613_());
            candidate.m_41774_(amount);
            remaining -= amount;
            allowed += amount;
        }
        return allowed;
    }

    /**
     * A mutable list, since create() overwrites entries by index.
     */
    private static List<ItemStack> emptyEquipment() {
        return new ArrayList<>(List.of(
                ItemStack.f_41583_,
                ItemStack.f_41583_,
                ItemStack.f_41583_,
                ItemStack.f_41583_,
                ItemStack.f_41583_,
                ItemStack.f_41583_
        ));
    }

    /**
     * Returns an empty stack for empty stacks, player heads and vanishing-cursed items, and a copy
     * otherwise.
     */
    private static ItemStack withoutVanishing(ItemStack stack) {
        return stack.m_41619_()
                || stack.m_150930_(Items.f_42680_)
                || EnchantmentHelper.m_44924_(stack)
                ? ItemStack.f_41583_
                : stack.m_41777_();
    }

    private static void setEquipment(CorpseInventory inventory, List<ItemStack> equipment) {
        for (int index = 0; index < equipment.size(); index++) {
            inventory.setEquipmentItem(equipmentSlot(index), equipment.get(index));
        }
    }

    /**
     * Decides per armor slot whether the armor can be looted. With an equipment menu, lootable
     * armor fills the slot and non-lootable armor is kept apart as retained; without one, only
     * lootable armor goes into general loot.
     */
    static void captureNpcArmor(ServerCorpseRecord corpse, List<ItemStack> equipment) {
        if (corpse.isPlayerCorpse()) {
            return;
        }
        double chance = ServerConfig.NPC_ARMOR_DROP_CHANCE.get();
        // Only the four armor slots are considered.
        for (int index = 0; index < Math.min(4, equipment.size()); index++) {
            ItemStack stored = withoutVanishing(equipment.get(index));
            if (stored.m_41619_()) {
                continue;
            }
            boolean collectable = NpcArmorDropPolicy.allowed(corpse.corpseId(), index, chance);
            if (corpse.hasEquipmentMenu()) {
                if (!collectable) {
                    corpse.retainUnlootableArmor(index, stored);
                }
                corpse.inventory().setEquipmentItem(equipmentSlot(index), collectable ? stored : ItemStack.f_41583_);
            } else if (collectable) {
                // Without an equipment menu, allowed armor goes into the general loot.
                corpse.inventory().insertGeneral(stored);
            }
        }
    }

    /**
     * Accepts equipment indices 0 to 5 unchanged and throws for any other value.
     */
    private static int equipmentSlot(int index) {
        return switch (index) {
            case 0 -> 0;
            case 1 -> 1;
            case 2 -> 2;
            case 3 -> 3;
            case 4 -> 4;
            case 5 -> 5;
            default -> throw new IllegalArgumentException("Invalid equipment index: " + index);
        };
    }

    private static SpawnCorpsePacket withEquipment(SpawnCorpsePacket packet, List<ItemStack> equipment) {
        return packet.withEquipment(
                equipment.get(0),
                equipment.get(1),
                equipment.get(2),
                equipment.get(3),
                equipment.get(4),
                equipment.get(5)
        );
    }

    /**
     * Returns the server's state, loading it from saved data on first use. The state is put into
     * the map before records load, so lookups made while loading, such as queueEmptyAnimalHarvest,
     * already find it.
     */
    private static State state(MinecraftServer server) {
        State existing = STATES.get(server);
        if (existing != null) {
            return existing;
        }
        CorpseSavedData data = server.m_129783_().m_8895_()
                .m_164861_(CorpseSavedData::load, CorpseSavedData::new, "lanvabex_player_corpses");
        State created = new State(data);
        STATES.put(server, created);
        boolean migratedBurialDecay = false;
        boolean migratedSkeletonDecay = false;
        boolean discardedDuplicateOwnership = false;
        for (Tag value : data.recordsForManagerLoad()) {
            CompoundTag tag = (CompoundTag) value;
            if (BuriedGraveRecord.isSavedGrave(tag)) {
                BuriedGraveRecord grave = BuriedGraveRecord.loadPersistent(tag);
                if (grave == null) {
                    // Unreadable records are kept and written back on every save.
                    created.unresolvedRecords.add(tag);
                    LanvaBex.LOGGER.error("Preserving an unreadable grave record instead of deleting it");
                    continue;
                }
                // A grave whose id is already owned by a loaded corpse or grave is discarded and
                // logged.
                if (!created.records.containsKey(grave.graveId()) && !created.graves.containsKey(grave.graveId())) {
                    created.graves.put(grave.graveId(), grave);
                    registerBurialAudit(created, grave.graveId());
                    created.persistedRecordCache.put(grave.graveId(), tag);
                } else {
                    LanvaBex.LOGGER.error("Discarding duplicate persisted grave ownership {}", grave.graveId());
                    discardedDuplicateOwnership = true;
                }
                continue;
            }
            ServerCorpseRecord record = ServerCorpseRecord.loadPersistent(server, tag);
            if (record == null) {
                // Unreadable records are kept and written back on every save.
                created.unresolvedRecords.add(tag);
                LanvaBex.LOGGER.error("Preserving an unreadable corpse record instead of deleting it");
                continue;
            }
            // Loaded records are migrated if needed, announced, and filed as buried or active.
            if (!created.records.containsKey(record.corpseId()) && !created.graves.containsKey(record.corpseId())) {
                boolean started = record.ensureBurialDecayStart(server.m_129783_().m_46467_());
                boolean skeletonStateMigrated = record.skeletonDecayStateNeedsSave();
                boolean ashedAtManagerLoad = record.burnState().ensureAshedAt(server.m_129783_().m_46467_());
                skeletonStateMigrated |= ashedAtManagerLoad;
                migratedBurialDecay |= started;
                migratedSkeletonDecay |= skeletonStateMigrated;
                record.setAnnounced();
                created.records.put(record.corpseId(), record);
                CorpseProjectileImpacts.update(record);
                queueEmptyAnimalHarvest(server, record);
                if (record.fullyBuried()) {
                    created.buriedCorpseIds.add(record.corpseId());
                    registerBurialAudit(created, record.corpseId());
                } else {
                    created.activeCorpseIds.add(record.corpseId());
                }
                created.persistedRecordCache.put(record.corpseId(), tag);
                // Migrated records are marked dirty; the persistentDirty flag is set once all
                // records are loaded.
                if (started || skeletonStateMigrated || ashedAtManagerLoad) {
                    // Migrated records are re-serialized on the next save.
                    created.dirtyPersistentIds.add(record.corpseId());
                }
            } else {
                LanvaBex.LOGGER.error("Discarding duplicate persisted corpse ownership {}", record.corpseId());
                record.deactivate(false);
                discardedDuplicateOwnership = true;
            }
        }
        created.persistentDirty = migratedBurialDecay || migratedSkeletonDecay || discardedDuplicateOwnership;
        return created;
    }

    /**
     * Rebuilds the saved list: dirty ids are re-serialized or dropped, any record or grave missing
     * from the cache is added, and unreadable tags are written first. It does nothing during a
     * tick batch or when nothing is dirty.
     */
    private static void persist(State state) {
        if (state.tickBatch) {
            return;
        }
        if (!state.persistentDirty) {
            return;
        }
        for (UUID id : state.dirtyPersistentIds) {
            ServerCorpseRecord record = state.records.get(id);
            BuriedGraveRecord grave = state.graves.get(id);
            if (record != null && record.isActive()) {
                state.persistedRecordCache.put(id, record.savePersistent());
            } else if (grave != null) {
                state.persistedRecordCache.put(id, grave.savePersistent());
            } else {
                state.persistedRecordCache.remove(id);
            }
        }
        state.dirtyPersistentIds.clear();
        for (ServerCorpseRecord record : state.records.values()) {
            if (record.isActive() && !state.persistedRecordCache.containsKey(record.corpseId())) {
                state.persistedRecordCache.put(record.corpseId(), record.savePersistent());
            }
        }
        for (BuriedGraveRecord grave : state.graves.values()) {
            if (!state.persistedRecordCache.containsKey(grave.graveId())) {
                state.persistedRecordCache.put(grave.graveId(), grave.savePersistent());
            }
        }
        ListTag serialized = new ListTag();
        for (CompoundTag unresolved : state.unresolvedRecords) {
            serialized.add(unresolved);
        }
        for (CompoundTag persisted : state.persistedRecordCache.values()) {
            serialized.add(persisted);
        }
        state.savedData.replace(serialized);
        state.persistentDirty = false;
        state.removalsPendingSave = false;
    }

    /**
     * Drops unreadable tags whose CorpseId matches, so a removed id is not written back from that
     * list.
     */
    private static void removeUnresolvedDuplicate(State state, UUID corpseId) {
        state.unresolvedRecords.removeIf(value -> value.m_128403_("CorpseId")
                && corpseId.equals(value.m_128342_("CorpseId")));
    }

    private static final class State {
        /**
         * Ash expiry deadlines, rebuilt by processAshExpiry whenever the configured lifetime
         * changes.
         */
        private final CorpseDeadlineQueue ashDeadlines = new CorpseDeadlineQueue();
        private int scheduledAshMinutes = -1;
        /** While set, persist() defers saving. */
        private boolean tickBatch;
        /**
         * Set after removals so the next end-of-tick check saves without waiting for the 20-tick
         * cadence.
         */
        private boolean removalsPendingSave;
        /**
         * Per dimension, packed chunk position to packed block positions changed since the last
         * tick.
         */
        private Map<ResourceKey<Level>, Map<Long, Set<Long>>> physicsTerrainChanges = new HashMap<>();
        private final Map<UUID, ServerCorpseRecord> records = new LinkedHashMap<>();
        private final Map<UUID, BuriedGraveRecord> graves = new LinkedHashMap<>();
        private final Set<UUID> activeCorpseIds = new LinkedHashSet<>();
        private final Set<UUID> buriedCorpseIds = new LinkedHashSet<>();
        /**
         * Last serialized tag per record or grave, reused by persist for records that have not
         * changed.
         */
        private final Map<UUID, CompoundTag> persistedRecordCache = new LinkedHashMap<>();
        private final Set<UUID> dirtyPersistentIds = new LinkedHashSet<>();
        private final PriorityQueue<DecayDeadline> surfaceDecayQueue = new PriorityQueue<>();
        private final PriorityQueue<DecayDeadline> buriedDecayQueue = new PriorityQueue<>();
        private final Map<UUID, Long> surfaceDecayDeadlines = new LinkedHashMap<>();
        private final Map<UUID, Long> buriedDecayDeadlines = new LinkedHashMap<>();
        /** Burial audit work split into 20 buckets. */
        private final List<Set<UUID>> burialAuditBuckets = new ArrayList<>(20);
        /**
         * Pending deaths keyed by the dead entity's id until the drop event.
         */
        private final Map<UUID, PendingDeath> pendingDrops = new LinkedHashMap<>();
        private final Map<UUID, PendingMenuRefresh> pendingMenuRefreshes = new LinkedHashMap<>();
        private final Set<UUID> pendingEmptyAnimalHarvests = new LinkedHashSet<>();
        private final Map<UUID, Long> lastClientSyncRequestTick = new LinkedHashMap<>();
        private final Map<UUID, Long> lastCarryStartRequestTick = new LinkedHashMap<>();
        private final Map<UUID, Long> lastBurialStepTick = new LinkedHashMap<>();
        private final Map<UUID, Integer> burialVisualRemovalTick = new LinkedHashMap<>();
        /**
         * Carrier to corpse; carrierByCorpse is its inverse and the two are updated together.
         */
        private final Map<UUID, UUID> corpseByCarrier = new LinkedHashMap<>();
        private final Map<UUID, UUID> carrierByCorpse = new LinkedHashMap<>();
        /**
         * Which corpses each player has received; knownPlayersByCorpse mirrors it.
         */
        private final Map<UUID, Set<UUID>> knownCorpsesByPlayer = new LinkedHashMap<>();
        private final Map<UUID, Set<UUID>> knownPlayersByCorpse = new LinkedHashMap<>();
        /**
         * Block type recorded at the first burial event for a location this tick; cleared at the
         * end of each tick.
         */
        private final Map<BurialLocation, Block> disturbedBurialBlocks = new LinkedHashMap<>();
        private final Set<BurialLocation> confirmedBurialBreaks = new HashSet<>();
        // Saved records that could not be read; written back unchanged on save.
        private final List<CompoundTag> unresolvedRecords = new ArrayList<>();
        private final CorpseSavedData savedData;
        /**
         * Start at MIN_VALUE so the first refreshDecaySchedules call rebuilds both queues.
         */
        private long scheduledSurfaceDelayTicks = Long.MIN_VALUE;
        private long scheduledBuriedDelayTicks = Long.MIN_VALUE;
        private boolean persistentDirty;

        private State(CorpseSavedData savedData) {
            this.savedData = savedData;
            for (int slice = 0; slice < 20; slice++) {
                burialAuditBuckets.add(new LinkedHashSet<>());
            }
        }
    }

    /**
     * Orders by time and then by both halves of the id, so entries due at the same time always
     * come out in the same order.
     */
    private record DecayDeadline(UUID corpseId, long gameTime) implements Comparable<DecayDeadline> {
        @Override
        public int compareTo(DecayDeadline other) {
            int byTime = Long.compare(gameTime, other.gameTime);
            if (byTime != 0) {
                return byTime;
            }
            int byMostBits = Long.compare(corpseId.getMostSignificantBits(), other.corpseId.getMostSignificantBits());
            if (byMostBits != 0) {
                return byMostBits;
            }
            return Long.compare(corpseId.getLeastSignificantBits(), other.corpseId.getLeastSignificantBits());
        }
    }
}
