/*
 * Keeps the client's corpse simulations, turning each spawn packet into a SimulatedCorpse once a
 * model appearance has been captured or given up on. spawn first tries an immediate capture from
 * the matching live entity or from a throwaway probe entity. When that yields no geometry, the
 * corpse waits in PENDING until one of three paths makes it ready through makeReady: capture
 * during a living-entity render, takeOverDeathRender, or the per-tick retries in expirePending.
 * Incoming pose, equipment, ash, burning, burial, skeleton, head and carry updates are kept in
 * static maps keyed by corpse id, so they are not lost for corpses that are not ready yet. tick
 * runs distance-throttled physics, and ensureLevel wipes the per-level state whenever the level
 * instance changes.
 */
package dev.lanvabex.client;

import dev.lanvabex.CorpseKind;
import dev.lanvabex.LanvaBex;
import dev.lanvabex.client.physics.BlockCollisionCache;
import dev.lanvabex.client.physics.PointMass;
import dev.lanvabex.client.physics.SimulatedCorpse;
import dev.lanvabex.client.render.AzureAppearanceCapture;
import dev.lanvabex.client.render.CapturedEntityVisual;
import dev.lanvabex.client.render.CapturedPolarBearVisual;
import dev.lanvabex.client.render.CapturedQuadrupedVisual;
import dev.lanvabex.client.render.CorpseArrowRenderer;
import dev.lanvabex.client.render.CorpseAshTextures;
import dev.lanvabex.client.render.CorpseHeadItemRenderer;
import dev.lanvabex.client.render.CorpseTetherRenderer;
import dev.lanvabex.client.render.CorpseVisualEffects;
import dev.lanvabex.client.render.EntityTextureCompat;
import dev.lanvabex.client.render.GeckoAppearanceCapture;
import dev.lanvabex.client.render.GenericEntityAppearanceCapture;
import dev.lanvabex.client.render.HorseAppearanceCapture;
import dev.lanvabex.client.render.HumanoidAppearanceCapture;
import dev.lanvabex.client.render.HumanoidArmorRenderer;
import dev.lanvabex.client.render.IronBloodBloodVisualCompat;
import dev.lanvabex.client.render.LlamaAppearanceCapture;
import dev.lanvabex.client.render.McaAppearanceCapture;
import dev.lanvabex.client.render.PolarBearAppearanceCapture;
import dev.lanvabex.client.render.QuadrupedAppearanceCapture;
import dev.lanvabex.client.render.StructuralHumanoidAppearanceCapture;
import dev.lanvabex.client.render.VisualHealthCorpseCompat;
import dev.lanvabex.client.render.WolfAppearanceCapture;
import dev.lanvabex.compat.CorpseVisualData;
import dev.lanvabex.config.ClientConfig;
import dev.lanvabex.network.CorpsePosePacket;
import dev.lanvabex.network.DetachedHeadStatePacket;
import dev.lanvabex.network.ModNetwork;
import dev.lanvabex.network.RequestCorpseSyncPacket;
import dev.lanvabex.network.SpawnCorpsePacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Owns all replicated corpse simulations and their deferred model captures. */
public final class ClientCorpseManager {
    /**
     * Ready simulations keyed by corpse id. Insertion order decides the iteration order in tick
     * and in the targeting searches. A put for an existing key, as in makeReady, keeps the
     * corpse's original position.
     */
    private static final Map<UUID, SimulatedCorpse> CORPSES = new LinkedHashMap<>();
    /**
     * Latest detached-head state per corpse. It is kept even while the corpse is pending, so
     * makeReady can apply it to the new simulation.
     */
    private static final Map<UUID, DetachedHeadStatePacket> HEAD_STATES = new HashMap<>();

    /**
     * Stores the state first, so a corpse that becomes ready later still gets it. A corpse that is
     * already ready gets it applied at once. A newer packet simply overwrites the older one.
     */
    public static void updateDetachedHead(DetachedHeadStatePacket state) {
        HEAD_STATES.put(state.corpseId(), state);
        SimulatedCorpse corpse = CORPSES.get(state.corpseId());
        if (corpse != null) corpse.applyDetachedHeadState(state);
    }
    /**
     * Spawn packets still waiting for captured geometry, each with its fallback appearance, retry
     * state and buffered equipment and head flag.
     */
    private static final Map<UUID, PendingCorpse> PENDING = new LinkedHashMap<>();
    /**
     * Newest unapplied pose per corpse, by sequence number. applyQueuedPoses drains it each tick
     * for ready corpses, and makeReady drains it when a corpse is created.
     */
    private static final Map<UUID, CorpsePosePacket> LATEST_POSES = new LinkedHashMap<>();
    /**
     * Player-to-corpse and corpse-to-player carry indexes. setCarriedCorpse keeps the two maps
     * mirrored, so each player carries at most one corpse and each corpse has at most one carrier.
     */
    private static final Map<UUID, UUID> CARRIED_CORPSES_BY_PLAYER = new LinkedHashMap<>();
    private static final Map<UUID, UUID> CARRIERS_BY_CORPSE = new HashMap<>();
    /**
     * Count of ready corpses per source entity id. It is a count rather than a set, so discarding
     * one of two corpses with the same source id still leaves that id marked ready.
     */
    private static final Map<Integer, Integer> READY_ENTITY_COUNTS = new HashMap<>();
    /**
     * Per source entity id, a count of ready corpses per profile id. isReady(LivingEntity) uses it
     * to require both ids to match, and unindexReadyCorpse drops inner maps once they are empty.
     */
    private static final Map<Integer, Map<UUID, Integer>> READY_SOURCE_COUNTS = new HashMap<>();
    /**
     * Buried state per corpse, stored even before the corpse is ready, so makeReady can snap a new
     * simulation into place.
     */
    private static final Map<UUID, BurialSnapshot> BURIAL_STATES = new LinkedHashMap<>();
    /**
     * Ashed, burning and ash-stage state is kept per id independently of CORPSES. makeReady and
     * updateHeadCollected reapply it from here.
     */
    private static final Set<UUID> ASHED_CORPSES = new HashSet<>();
    private static final Set<UUID> BURNING_CORPSES = new HashSet<>();
    /**
     * Ash stage per corpse. updateAshStage merges new values with max, so a stored stage never
     * decreases.
     */
    private static final Map<UUID, Integer> ASH_STAGES = new HashMap<>();
    private static final Set<UUID> SKELETONIZED_CORPSES = new HashSet<>();
    private static final Set<UUID> WHOLE_HARVEST_CORPSES = new HashSet<>();
    /**
     * Ready corpses that had no buffered pose when they were created. The next pose packet for
     * such a corpse is applied immediately instead of waiting for the tick queue.
     */
    private static final Set<UUID> AWAITING_FIRST_POSE = new HashSet<>();
    /**
     * Keys already logged by logCaptureOnce. ensureLevel leaves this map alone; only clear empties
     * it, so a message is not repeated after a level change.
     */
    private static final Map<String, String> CAPTURE_DIAGNOSTICS = new LinkedHashMap<>();
    /**
     * One collision cache shared by every corpse stepped in a tick. tick only begins it on a tick
     * where at least one corpse actually steps.
     */
    private static final BlockCollisionCache COLLISIONS = new BlockCollisionCache();
    /**
     * The level the maps currently belong to. ensureLevel compares it by reference, not with
     * equals.
     */
    private static ClientLevel activeLevel;
    /**
     * Set when a new level is adopted, and cleared once the sync request has been sent.
     */
    private static boolean authoritativeSyncPending;

    private ClientCorpseManager() {}

    /**
     * Entry point for a corpse spawn packet. A repeated packet only refreshes equipment and the
     * head flag. Otherwise the method captures an appearance now, or queues the corpse in PENDING
     * so it can be captured later.
     */
    public static void spawn(SpawnCorpsePacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a level there is nothing to look entities up in, so the packet is dropped rather
        // than buffered.
        if (minecraft.f_91073_ == null) return;
        // This runs before any lookup, so a packet arriving in a new level first clears the
        // previous level's corpses and schedules a sync.
        ensureLevel(minecraft.f_91073_);
        VisualHealthCorpseCompat.body(packet.corpseId());
        SimulatedCorpse existing = CORPSES.get(packet.corpseId());
        // A duplicate spawn for a ready corpse keeps its captured appearance and only refreshes
        // its equipment and head-collected flag.
        if (existing != null) {
            existing.updateEquipment(packet.headItem(), packet.chestItem(), packet.legsItem(),
                    packet.feetItem(), packet.mainHandItem(), packet.offhandItem());
            existing.setHeadCollected(packet.headCollected());
            return;
        }
        PendingCorpse previousPending = PENDING.get(packet.corpseId());
        // A duplicate for a pending corpse updates the buffered state. Its head flag is ORed in,
        // so once collected it stays collected.
        if (previousPending != null) {
            previousPending.updateEquipment(packet.headItem(), packet.chestItem(), packet.legsItem(),
                    packet.feetItem(), packet.mainHandItem(), packet.offhandItem());
            previousPending.updateHeadCollected(packet.headCollected());
            return;
        }
        // Built from the packet alone. It is the result whenever every capture attempt fails.
        CorpseAppearance fallback = CorpseTextureResolver.resolve(packet);
        Entity source = minecraft.f_91073_.m_6815_(packet.entityId());
        // The live entity is only used when both its entity id and its m_20148_ value match the
        // packet, so an entity id that now points at a different entity is not captured.
        if (source instanceof LivingEntity living
                && packet.profileId().equals(living.m_20148_())) {
            EntityRenderer<? super LivingEntity> renderer;
            try {
                renderer = minecraft.m_91290_().m_114382_(living);
            } catch (RuntimeException exception) {
                PENDING.put(packet.corpseId(), new PendingCorpse(packet, fallback));
                return;
            }
            // capture only accepts a LivingEntityRenderer, so for any other renderer the rigid
            // capture result, or the fallback, is used now. readyOrRetry still parks it when that
            // result carries no geometry.
            if (!(renderer instanceof LivingEntityRenderer<?, ?>)) {
                CorpseAppearance captured = tryCaptureRigidAppearance(minecraft, packet, fallback);
                if (captured == null) captured = fallback;
                readyOrRetry(packet, captured);
                return;
            }
            // The immediate capture also serves as the fallback while the corpse waits for a
            // render-driven capture.
            CorpseAppearance immediate = tryCaptureRigidAppearance(minecraft, packet, fallback);
            queueLiveSnapshot(packet, living, immediate);
        } else {
            // No matching live entity: capture from a probe entity created from the packet's type
            // instead.
            readyOrRetry(packet, tryCaptureDefaultAppearance(minecraft, packet, fallback));
        }
    }

    /** Wolves with complete geometry are made ready at once; everything else waits for a render capture. */
    static void queueLiveSnapshot(SpawnCorpsePacket packet, LivingEntity living,
            CorpseAppearance immediate) {
        if (living instanceof Wolf && hasCapturedGeometry(immediate)) {
            makeReady(packet, immediate);
            logCaptureOnce(packet.entityType().toString(),
                    "complete wolf snapshot ready before vanilla death render");
        } else {
            // The immediate appearance becomes the pending fallback, so if the render capture
            // later fails, the corpse can still end up with it.
            PENDING.put(packet.corpseId(), new PendingCorpse(packet, immediate));
        }
    }

    /**
     * With geometry the corpse is made ready now. Otherwise it waits in PENDING, where
     * expirePending keeps retrying and eventually settles on whatever its recovery returns.
     */
    private static void readyOrRetry(SpawnCorpsePacket packet, CorpseAppearance appearance) {
        if (hasCapturedGeometry(appearance)) {
            makeReady(packet, appearance);
        } else {
            PENDING.put(packet.corpseId(), new PendingCorpse(packet, appearance));
        }
    }

    /**
     * Captures every pending corpse whose entity id and profile id match this entity, using the
     * renderer passed in. Each match tries, in order: humanoid, structural humanoid, polar bear,
     * the quadruped adapters, then the whole posed model.
     */
    public static void capture(LivingEntity entity, LivingEntityRenderer<?, ?> renderer) {
        // This check is cheap and avoids scanning PENDING on every render when nothing is waiting.
        if (PENDING.isEmpty()) return;
        ArrayList<PendingCorpse> candidates = matchingPending(entity);
        if (candidates == null) return;
        // The texture context is prepared once for the entity and closed by try-with-resources
        // after all candidates have been handled.
        try (EntityTextureCompat.CaptureScope ignored = EntityTextureCompat.prepareCaptureContext(
                entity, renderer.m_7200_())) {
            for (PendingCorpse pending : candidates) {
                // Each candidate installs its own visual data on the entity before capturing, so
                // several corpses that share one entity are each captured with their own data.
                CorpseVisualData.install(entity, pending.packet.visualEntityData(),
                        pending.packet.corpseId());
                CorpseAppearance appearance = HumanoidAppearanceCapture.capture(pending.packet, entity, renderer);
                if (appearance == null) {
                    appearance = StructuralHumanoidAppearanceCapture.capture(
                            pending.packet, entity, renderer);
                }
                if (appearance == null) {
                    CorpseAppearance fallback = pending.fallback;
                    CapturedPolarBearVisual polarBear = PolarBearAppearanceCapture.capture(
                            Minecraft.m_91087_(), entity, renderer);
                    if (polarBear != null) {
                        // Polar bear and quadruped visuals are layered onto the fallback
                        // appearance. The humanoid captures return a complete appearance instead.
                        appearance = fallback.withPolarBearVisual(polarBear);
                    } else {
                        // Bespoke quadruped adapters first, then the generic quadruped capture.
                        CapturedQuadrupedVisual quadruped = WolfAppearanceCapture.capture(
                                pending.packet, entity, renderer);
                        if (quadruped == null) {
                            quadruped = HorseAppearanceCapture.capture(pending.packet, entity, renderer);
                        }
                        if (quadruped == null) {
                            quadruped = LlamaAppearanceCapture.capture(pending.packet, entity, renderer);
                        }
                        if (quadruped == null) {
                            quadruped = QuadrupedAppearanceCapture.capture(pending.packet, entity, renderer);
                        }
                        if (quadruped != null) {
                            appearance = fallback.withEntityVisual(quadruped);
                        } else {
                            // Last resort: capture the whole posed model.
                            CapturedEntityVisual wholeModel = GenericEntityAppearanceCapture.capture(
                                    pending.packet, entity, renderer);
                            if (wholeModel != null) appearance = fallback.withEntityVisual(wholeModel);
                        }
                    }
                }
                // A corpse whose capture failed stays in PENDING for a later render or for the
                // retries in expirePending.
                if (appearance == null) {
                    logCaptureOnce(pending.packet.entityType().toString(),
                            "RenderLivingEvent.Post seen, but its base model could not be captured safely");
                    continue;
                }
                // The corpse leaves PENDING before makeReady, so takeOverDeathRender's conditional
                // remove skips it.
                PENDING.remove(pending.packet.corpseId());
                logCaptureOnce(pending.packet.entityType().toString(),
                        "capture succeeded (" + capturedVertexCount(appearance) + " vertices)");
                // Equipment and head-collected updates received while the corpse was pending
                // override what the original packet carried.
                makeReady(pending.packet, pending.applyEquipment(appearance),
                        pending.headCollected());
            }
        }
    }

    /**
     * Per-tick driver. It keeps the level and the sync request current, maintains visual sources,
     * retries pending captures, applies queued poses, and steps the physics for nearby corpses.
     */
    public static void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Leaving the level drops everything, including the capture diagnostics.
        if (level == null) {
            clear();
            return;
        }
        ensureLevel(level);
        // Runs after ensureLevel, so a level change on this tick can send its request as soon as
        // the f_91074_ player and the connection exist.
        requestAuthoritativeSyncWhenReady(minecraft);
        // This upkeep happens before the ENABLED check, so it runs even while simulation is
        // switched off.
        for (SimulatedCorpse corpse : CORPSES.values()) {
            if (corpse.appearance().visualSource() != null)
                HumanoidArmorRenderer.preCapture(corpse, minecraft);
            corpse.releaseStaleVisualSource(level);
        }
        // While disabled, pending corpses are not retried, and ages, queued poses and physics stay
        // frozen.
        if (!ClientConfig.ENABLED.get()) return;
        expirePending();
        if (CORPSES.isEmpty()) return;
        // Age advances on every tick for every ready corpse, whatever its distance from the
        // camera.
        for (SimulatedCorpse corpse : CORPSES.values()) corpse.advanceAge();
        // Authoritative poses are applied before stepping, so this tick's simulation starts from
        // the newest server pose.
        applyQueuedPoses();
        boolean hasLocalSimulationWork = false;
        for (SimulatedCorpse corpse : CORPSES.values()) {
            if (corpse.needsClientSimulationStep()) {
                hasLocalSimulationWork = true;
                break;
            }
        }
        // This early exit skips the camera lookup and the collision cache when no corpse needs a
        // local step.
        if (!hasLocalSimulationWork) return;
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        // Distances are compared squared, so no square root is needed per corpse.
        double nearDistanceSquared = square(ClientConfig.NEAR_SIMULATION_DISTANCE.get());
        double farDistanceSquared = square(ClientConfig.FAR_SIMULATION_DISTANCE.get());
        int farInterval = ClientConfig.FAR_TICK_INTERVAL.get();
        float gravity = ClientConfig.GRAVITY.get().floatValue();
        int iterations = ClientConfig.SOLVER_ITERATIONS.get();
        long gameTick = level.m_46467_();
        boolean collisionTickStarted = false;
        for (SimulatedCorpse corpse : CORPSES.values()) {
            if (!corpse.needsClientSimulationStep()) continue;
            PointMass center = corpse.center();
            double dx = center.x - camera.f_82479_;
            double dy = center.y - camera.f_82480_;
            double dz = center.z - camera.f_82481_;
            double distanceSquared = dx * dx + dy * dy + dz * dz;
            // Corpses beyond the far distance are not stepped at all on this tick.
            if (distanceSquared > farDistanceSquared) continue;
            int interval = distanceSquared <= nearDistanceSquared ? 1 : farInterval;
            // Near corpses step every tick, far ones every farInterval ticks. The source id offset
            // staggers far corpses across ticks. For example, with interval 4, tick 1000 and
            // source id 7, floorMod(1007, 4) is 3, so that corpse skips this tick. floorMod keeps
            // negative sums in range.
            if (Math.floorMod(gameTick + corpse.sourceEntityId(), interval) != 0) continue;
            // The collision cache is started lazily, once per tick, on the first corpse that
            // actually steps.
            if (!collisionTickStarted) {
                COLLISIONS.beginTick(level);
                collisionTickStarted = true;
            }
            // The timestep scales with the interval, for example 0.05 × 4 = 0.2 for far corpses,
            // so throttled corpses cover the same simulated time in fewer steps.
            corpse.tick(COLLISIONS, 0.05F * interval, gravity, iterations);
        }
    }

    /**
     * True while at least one ready corpse has this source entity id. Pending corpses do not
     * count.
     */
    public static boolean has(int sourceEntityId) {
        return READY_ENTITY_COUNTS.containsKey(sourceEntityId);
    }

    public static boolean isReady(int sourceEntityId) { return has(sourceEntityId); }

    /**
     * Requires a ready corpse whose source entity id and profile id both match this entity.
     */
    public static boolean isReady(LivingEntity entity) {
        Map<UUID, Integer> profiles = READY_SOURCE_COUNTS.get(entity.m_19879_());
        return profiles != null && profiles.containsKey(entity.m_20148_());
    }

    /** Returns true when a corpse takes over this entity's death render, making pending corpses ready if needed. */
    public static boolean takeOverDeathRender(LivingEntity entity, LivingEntityRenderer<?, ?> renderer) {
        if (isReady(entity)) return true;
        if (PENDING.isEmpty()) return false;
        ArrayList<PendingCorpse> candidates = matchingPending(entity);
        if (candidates == null) return false;
        // The normal render capture is tried first. Only corpses it leaves pending fall through to
        // the forced path below.
        capture(entity, renderer);
        if (isReady(entity)) return true;
        for (PendingCorpse pending : candidates) {
            // The two-argument remove succeeds only if this exact pending entry is still present,
            // so candidates that capture already made ready are skipped.
            if (!PENDING.remove(pending.packet.corpseId(), pending)) continue;
            CorpseAppearance fresh = tryCaptureRigidAppearance(Minecraft.m_91087_(),
                    pending.packet, pending.fallback);
            // A corpse forced ready here uses a fresh rigid capture when it has geometry, and
            // otherwise the pending fallback.
            CorpseAppearance appearance = hasCapturedGeometry(fresh) ? fresh : pending.fallback;
            logCaptureOnce(pending.packet.entityType().toString(),
                    "Epic Fight pre-render takeover used a rigid fallback");
            makeReady(pending.packet, pending.applyEquipment(appearance), pending.headCollected());
        }
        // Once any candidate matched, this returns true, even if makeReady rejected a packet as
        // invalid.
        return true;
    }

    /**
     * This is a live view of CORPSES, so it reflects later spawns and discards.
     */
    public static Collection<SimulatedCorpse> corpses() { return CORPSES.values(); }

    static SimulatedCorpse corpse(UUID id) { return CORPSES.get(id); }

    /**
     * Removes every trace of one corpse: renderer side state, the simulation and its ready counts,
     * the pending entry, buffered poses, status sets, and the carry link.
     */
    public static void discard(UUID corpseId) {
        HEAD_STATES.remove(corpseId);
        CorpseFlies.discard(corpseId);
        dev.lanvabex.client.render.CorpseArrowRenderer.discard(corpseId);
        dev.lanvabex.client.render.VisualHealthCorpseCompat.discard(corpseId);
        CorpseTetherRenderer.discard(corpseId);
        dev.lanvabex.client.render.CorpseVisualEffects.discard(corpseId);
        SimulatedCorpse removed = CORPSES.remove(corpseId);
        if (removed != null) unindexReadyCorpse(removed);
        PENDING.remove(corpseId);
        LATEST_POSES.remove(corpseId);
        BURIAL_STATES.remove(corpseId);
        ASHED_CORPSES.remove(corpseId);
        BURNING_CORPSES.remove(corpseId);
        ASH_STAGES.remove(corpseId);
        CorpseAshTextures.discard(corpseId);
        SKELETONIZED_CORPSES.remove(corpseId);
        WHOLE_HARVEST_CORPSES.remove(corpseId);
        AWAITING_FIRST_POSE.remove(corpseId);
        UUID carrierId = CARRIERS_BY_CORPSE.remove(corpseId);
        // The two-argument remove leaves the player's entry untouched if that player has since
        // started carrying a different corpse.
        if (carrierId != null) CARRIED_CORPSES_BY_PLAYER.remove(carrierId, corpseId);
    }

    public static UUID carriedCorpseId() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns null when f_91074_ is null or that player carries nothing.
        return minecraft.f_91074_ == null ? null
                : CARRIED_CORPSES_BY_PLAYER.get(minecraft.f_91074_.m_20148_());
    }

    public static boolean isPlayerCarrying(UUID playerId) {
        return playerId != null && CARRIED_CORPSES_BY_PLAYER.containsKey(playerId);
    }

    public static UUID carrierIdForCorpse(UUID corpseId) {
        return corpseId == null ? null : CARRIERS_BY_CORPSE.get(corpseId);
    }
    /**
     * For example, if A carries C1 and then A→C2 is set: A→C1 and C1→A are removed, C2→A is
     * recorded, any other carrier B of C2 loses B→C2, and A→C2 is stored. A null corpseId only
     * clears the player's current link.
     */
    public static void setCarriedCorpse(UUID playerId, UUID corpseId) {
        if (playerId == null) return;
        UUID previousCorpse = CARRIED_CORPSES_BY_PLAYER.remove(playerId);
        if (previousCorpse != null) CARRIERS_BY_CORPSE.remove(previousCorpse, playerId);
        if (corpseId != null) {
            UUID previousCarrier = CARRIERS_BY_CORPSE.put(corpseId, playerId);
            if (previousCarrier != null && !previousCarrier.equals(playerId))
                CARRIED_CORPSES_BY_PLAYER.remove(previousCarrier, corpseId);
            CARRIED_CORPSES_BY_PLAYER.put(playerId, corpseId);
        }
    }

    public static void clearCarryStates() {
        CARRIED_CORPSES_BY_PLAYER.clear();
        CARRIERS_BY_CORPSE.clear();
    }

    /**
     * A ready corpse is updated directly, and a pending one gets its buffered snapshot replaced.
     * For an id that is neither, the update is dropped rather than stored.
     */
    public static void updateEquipment(UUID corpseId, ItemStack head, ItemStack chest,
            ItemStack legs, ItemStack feet, ItemStack mainHand, ItemStack offhand) {
        SimulatedCorpse corpse = CORPSES.get(corpseId);
        if (corpse != null) {
            corpse.updateEquipment(head, chest, legs, feet, mainHand, offhand);
            return;
        }
        // PENDING is keyed by corpse id, so this scan finds the same entry a get would.
        for (PendingCorpse pending : PENDING.values()) {
            if (pending.packet.corpseId().equals(corpseId)) {
                pending.updateEquipment(head, chest, legs, feet, mainHand, offhand);
                return;
            }
        }
    }

    public static void updateHeadCollected(UUID corpseId, boolean headCollected) {
        SimulatedCorpse corpse = CORPSES.get(corpseId);
        if (corpse != null) {
            // Head, ash, burning and ash-stage state are reapplied together from the stored maps.
            corpse.setHeadCollected(headCollected);
            corpse.setAshed(ASHED_CORPSES.contains(corpse.corpseId()));
            corpse.setBurning(BURNING_CORPSES.contains(corpse.corpseId()));
            corpse.setAshStage(ASH_STAGES.getOrDefault(corpse.corpseId(), 0));
        } else {
            PendingCorpse pending = PENDING.get(corpseId);
            // For a pending corpse the flag is ORed, so it cannot be cleared before the corpse
            // becomes ready.
            if (pending != null) pending.updateHeadCollected(headCollected);
        }
    }

    /**
     * The flag is stored even when no corpse exists yet, so makeReady can pick it up later.
     */
    public static void updateAshed(UUID corpseId, boolean ashed) {
        if (ashed) ASHED_CORPSES.add(corpseId); else ASHED_CORPSES.remove(corpseId);
        SimulatedCorpse corpse = CORPSES.get(corpseId);
        if (corpse != null) corpse.setAshed(ashed);
    }

    /**
     * Stored independently of the corpse, like the ashed flag, so makeReady applies it to a corpse
     * that is not ready yet.
     */
    public static void updateBurning(UUID corpseId, boolean burning) {
        if (burning) BURNING_CORPSES.add(corpseId); else BURNING_CORPSES.remove(corpseId);
        SimulatedCorpse corpse = CORPSES.get(corpseId);
        if (corpse != null) corpse.setBurning(burning);
    }

    /**
     * The corpse receives the merged value, not the argument. For example, stored 3 followed by an
     * incoming 2 keeps 3.
     */
    public static void updateAshStage(UUID corpseId, int stage) {
        int stored = ASH_STAGES.merge(corpseId, stage, Math::max);
        SimulatedCorpse corpse = CORPSES.get(corpseId);
        if (corpse != null) corpse.setAshStage(stored);
    }

    /**
     * A null id is ignored, so it never enters the set.
     */
    public static void updateSkeletonized(UUID corpseId, boolean skeletonized) {
        if (corpseId == null) return;
        if (skeletonized) SKELETONIZED_CORPSES.add(corpseId);
        else SKELETONIZED_CORPSES.remove(corpseId);
        SimulatedCorpse corpse = CORPSES.get(corpseId);
        if (corpse != null) corpse.setSkeletonized(skeletonized);
    }

    /**
     * A null block or a step count of zero or less clears the stored burial. Otherwise a snapshot
     * is kept for makeReady to use.
     */
    public static void updateBurialState(
            UUID corpseId, BlockPos burialBlock, double surfaceY, int steps) {
        if (corpseId == null) return;
        if (burialBlock == null || steps <= 0) {
            BURIAL_STATES.remove(corpseId);
        } else {
            BURIAL_STATES.put(
                    corpseId,
                    new BurialSnapshot(burialBlock.m_7949_(), surfaceY, steps));
        }
        SimulatedCorpse corpse = CORPSES.get(corpseId);
        // A ready corpse always gets the raw arguments through setBurialState, including the
        // clearing case.
        if (corpse != null) corpse.setBurialState(burialBlock, surfaceY, steps);
    }

    /**
     * The first pose after a corpse becomes ready is applied immediately, without a sequence
     * check. Every other pose is queued for the next tick, keeping only the highest sequence. For
     * example, with 10 queued, an arriving 9 or 10 is dropped.
     */
    public static void applyPose(CorpsePosePacket packet) {
        SimulatedCorpse corpse = CORPSES.get(packet.corpseId());
        if (corpse != null && AWAITING_FIRST_POSE.remove(packet.corpseId())) {
            applyPoseNow(corpse, packet);
            return;
        }
        CorpsePosePacket previous = LATEST_POSES.get(packet.corpseId());
        if (previous == null || packet.sequence() > previous.sequence()) {
            LATEST_POSES.put(packet.corpseId(), packet);
        }
    }

    /**
     * Casts the segment from start to end against every corpse and returns the nearest hit, or
     * null when nothing is hit. Detached-head bounds are tested before body bounds.
     */
    public static InteractionTarget findTargetedCorpse(Vec3 start, Vec3 end, float partialTick) {
        InteractionTarget closest = null;
        // Starting at the segment's squared length plus a small epsilon means any intersection on
        // the segment qualifies, including one exactly at end.
        double closestDistanceSquared = start.m_82557_(end) + 1.0e-6;
        for (SimulatedCorpse corpse : CORPSES.values()) {
            // A hit on the detached head decides this corpse; the body is only tested otherwise.
            AABB headBounds = corpse.detachedHeadInteractionBounds(partialTick);
            double headDistanceSquared = intersectionDistanceSquared(
                    headBounds, start, end);
            if (Double.isFinite(headDistanceSquared)) {
                if (headDistanceSquared < closestDistanceSquared) {
                    closestDistanceSquared = headDistanceSquared;
                    closest = new InteractionTarget(corpse, true);
                }
                // If the head is hit at all, the body is never tested, even when the head hit is
                // farther than the current closest corpse.
                continue;
            }
            double distanceSquared = intersectionDistanceSquared(
                    corpse.interactionBounds(partialTick), start, end);
            if (distanceSquared < closestDistanceSquared) {
                closestDistanceSquared = distanceSquared;
                closest = new InteractionTarget(corpse, false);
            }
        }
        return closest;
    }

    /**
     * Only body bounds are tested, and corpses with an active burial are skipped.
     */
    public static InteractionTarget findTargetedCorpseBody(Vec3 start, Vec3 end, float partialTick) {
        InteractionTarget closest = null;
        double closestDistanceSquared = start.m_82557_(end) + 1.0e-6;
        for (SimulatedCorpse corpse : CORPSES.values()) {
            if (corpse.burialActive()) continue;
            double distanceSquared = intersectionDistanceSquared(corpse.interactionBounds(partialTick), start, end);
            if (distanceSquared < closestDistanceSquared) { closestDistanceSquared = distanceSquared; closest = new InteractionTarget(corpse, false); }
        }
        return closest;
    }

    /**
     * Carried corpses are skipped. A head hit takes the smaller distance of the detached-head
     * bounds and the head burial surface; otherwise the body bounds and the burial surface
     * compete.
     */
    public static InteractionTarget findTargetedCorpseForBurial(Vec3 start, Vec3 end, float partialTick) {
        InteractionTarget closest = null; double closestDistanceSquared = start.m_82557_(end) + 1.0e-6;
        for (SimulatedCorpse corpse : CORPSES.values()) {
            if (carrierIdForCorpse(corpse.corpseId()) != null) continue;
            double headDistance = intersectionDistanceSquared(corpse.detachedHeadInteractionBounds(partialTick), start, end);
            headDistance = Math.min(headDistance, intersectionDistanceSquared(corpse.headBurialSurfaceBounds(), start, end));
            if (headDistance < closestDistanceSquared) {
                closestDistanceSquared = headDistance;
                closest = new InteractionTarget(corpse, true);
                // Unlike findTargetedCorpse, a head hit that is not closer still lets this
                // corpse's body be tested.
                continue;
            }
            double bodyDistanceSquared = intersectionDistanceSquared(corpse.interactionBounds(partialTick), start, end);
            double surfaceDistanceSquared = intersectionDistanceSquared(
                    corpse.burialSurfaceInteractionBounds(), start, end);
            double distanceSquared = Math.min(bodyDistanceSquared, surfaceDistanceSquared);
            if (distanceSquared < closestDistanceSquared) {
                closestDistanceSquared = distanceSquared;
                closest = new InteractionTarget(corpse, false);
            }
        }
        return closest;
    }

    /**
     * Returns the squared distance from start to where the segment enters the bounds. Null bounds
     * or a miss return infinity, which never beats the finite threshold of the searches.
     */
    private static double intersectionDistanceSquared(AABB bounds, Vec3 start, Vec3 end) {
        if (bounds == null) return Double.POSITIVE_INFINITY;
        // A start already inside the bounds counts as a hit at distance zero.
        Optional<Vec3> intersection = bounds.m_82390_(start)
                ? Optional.of(start)
                : bounds.m_82371_(start, end);
        return intersection.map(start::m_82557_).orElse(Double.POSITIVE_INFINITY);
    }

    /**
     * detachedHead is true when the winning hit came from head bounds rather than body bounds.
     */
    public record InteractionTarget(SimulatedCorpse corpse, boolean detachedHead) {}

    /**
     * Only read through wholeHarvest. makeReady does not apply it to corpses.
     */
    public static void setWholeHarvest(UUID corpseId, boolean whole) {
        if (whole) WHOLE_HARVEST_CORPSES.add(corpseId);
        else WHOLE_HARVEST_CORPSES.remove(corpseId);
    }

    public static boolean wholeHarvest(UUID corpseId) {
        return WHOLE_HARVEST_CORPSES.contains(corpseId);
    }

    /**
     * Full reset, also emptying the capture diagnostics. With activeLevel null, the next
     * ensureLevel call adopts its level and schedules a fresh sync.
     */
    public static void clear() {
        HEAD_STATES.clear();
        WHOLE_HARVEST_CORPSES.clear();
        CorpseFlies.clear(); dev.lanvabex.client.render.CorpseArrowRenderer.clear();
        CorpseHeadItemRenderer.clear();
        dev.lanvabex.client.render.VisualHealthCorpseCompat.clear();
        CorpseTetherRenderer.clear();
        dev.lanvabex.client.render.CorpseVisualEffects.clear();
        CORPSES.clear();
        READY_ENTITY_COUNTS.clear();
        READY_SOURCE_COUNTS.clear();
        PENDING.clear();
        LATEST_POSES.clear();
        AWAITING_FIRST_POSE.clear();
        CARRIED_CORPSES_BY_PLAYER.clear();
        CARRIERS_BY_CORPSE.clear();
        BURIAL_STATES.clear();
        SKELETONIZED_CORPSES.clear();
        ASHED_CORPSES.clear();
        BURNING_CORPSES.clear();
        ASH_STAGES.clear();
        CorpseAshTextures.clear();
        CAPTURE_DIAGNOSTICS.clear();
        COLLISIONS.clear();
        activeLevel = null;
        authoritativeSyncPending = false;
    }

    /**
     * A change of level instance discards all corpse state and schedules a sync request.
     * CAPTURE_DIAGNOSTICS is kept, so log messages are not repeated.
     */
    private static void ensureLevel(ClientLevel level) {
        if (activeLevel != level) {
            HEAD_STATES.clear();
            WHOLE_HARVEST_CORPSES.clear();
            CorpseFlies.clear();
            dev.lanvabex.client.render.CorpseArrowRenderer.clear();
            CorpseHeadItemRenderer.clear();
            dev.lanvabex.client.render.VisualHealthCorpseCompat.clear();
            CorpseTetherRenderer.clear();
            dev.lanvabex.client.render.CorpseVisualEffects.clear();
            CORPSES.clear();
            READY_ENTITY_COUNTS.clear();
            READY_SOURCE_COUNTS.clear();
            PENDING.clear();
            LATEST_POSES.clear();
            AWAITING_FIRST_POSE.clear();
            CARRIED_CORPSES_BY_PLAYER.clear();
            CARRIERS_BY_CORPSE.clear();
            BURIAL_STATES.clear();
            SKELETONIZED_CORPSES.clear();
            ASHED_CORPSES.clear();
            BURNING_CORPSES.clear();
            ASH_STAGES.clear();
            dev.lanvabex.client.render.CorpseAshTextures.clear();
            COLLISIONS.clear();
            activeLevel = level;
            authoritativeSyncPending = true;
        }
    }

    /** Sends the pending sync request once the local player and connection both exist. */
    private static void requestAuthoritativeSyncWhenReady(Minecraft minecraft) {
        if (!authoritativeSyncPending || minecraft.f_91074_ == null
                || minecraft.m_91403_() == null) return;
        ModNetwork.CHANNEL.sendToServer(RequestCorpseSyncPacket.INSTANCE);
        // The flag is only cleared after sending, so a level gets exactly one request, possibly
        // several ticks late.
        authoritativeSyncPending = false;
    }

    /**
     * Uses the head-collected flag carried by the spawn packet.
     */
    private static void makeReady(SpawnCorpsePacket packet, CorpseAppearance appearance) {
        makeReady(packet, appearance, packet.headCollected());
    }

    /**
     * Builds the simulation from the final appearance, replays every buffered state for this
     * corpse id, and indexes it as ready. A packet whose construction throws
     * IllegalArgumentException is logged and dropped, and is not put back into PENDING.
     */
    private static void makeReady(
            SpawnCorpsePacket packet, CorpseAppearance appearance, boolean headCollected) {
        try {
            // Players without a captured outer skin or native proportions fall back to
            // the default player capture.
            if (packet.kind() == CorpseKind.PLAYER
                    && (appearance.capturedVisual() == null
                        || !appearance.capturedVisual().hasPlayerOuterSkin())
                    && (appearance.capturedVisual() == null
                        || !appearance.capturedVisual().nativeProportions())) {
                appearance = HumanoidAppearanceCapture.captureDefaultPlayer(
                        packet, appearance.withoutCapturedVisuals(),
                        Minecraft.m_91087_());
            }
            if (packet.kind() == CorpseKind.PLAYER) {
                // The key includes the whole message, so each distinct skin and visibility
                // combination is logged once.
                logCaptureOnce("player-skin", "outer meshes=" + (
                        appearance.capturedVisual() != null
                        && appearance.capturedVisual().hasPlayerOuterSkin())
                        + ", enabled [hat,jacket,leftSleeve,rightSleeve,leftPants,rightPants]="
                        + appearance.hatVisible() + "," + appearance.jacketVisible()
                        + "," + appearance.leftSleeveVisible() + ","
                        + appearance.rightSleeveVisible() + ","
                        + appearance.leftPantsLegVisible() + ","
                        + appearance.rightPantsLegVisible());
            }
            // Blood overlays are only applied to humanoid-shaped geometry.
            boolean humanoidBloodGeometry = packet.kind() == CorpseKind.PLAYER
                    || packet.kind() == CorpseKind.ZOMBIE
                    || packet.kind() == CorpseKind.SKELETON
                    || appearance.capturedVisual() != null;
            if (humanoidBloodGeometry
                    && appearance.capturedBloodVisual() == null) {
                appearance = appearance.withBloodVisual(
                        IronBloodBloodVisualCompat.resolve(packet.profileId(),
                                packet.bloodSnapshot()));
            }
            SimulatedCorpse corpse = new SimulatedCorpse(packet, appearance);
            // Buffered state is replayed onto the new simulation before it is published in
            // CORPSES.
            DetachedHeadStatePacket headState = HEAD_STATES.get(packet.corpseId());
            if (headState != null) corpse.applyDetachedHeadState(headState);
            corpse.setHeadCollected(headCollected);
            corpse.setAshed(ASHED_CORPSES.contains(corpse.corpseId()));
            corpse.setBurning(BURNING_CORPSES.contains(corpse.corpseId()));
            corpse.setAshStage(ASH_STAGES.getOrDefault(corpse.corpseId(), 0));
            corpse.setSkeletonized(SKELETONIZED_CORPSES.contains(packet.corpseId()));
            BurialSnapshot burial = BURIAL_STATES.get(packet.corpseId());
            if (burial != null) {
                // A stored burial uses snapBurialState, where live updates use setBurialState.
                corpse.snapBurialState(burial.block(), burial.surfaceY(), burial.steps());
            }
            SimulatedCorpse replaced = CORPSES.put(packet.corpseId(), corpse);
            // A replaced corpse under the same id is unindexed, so the ready counts stay balanced.
            if (replaced != null) unindexReadyCorpse(replaced);
            indexReadyCorpse(corpse);
            // A buffered pose is applied now. Without one, the corpse is marked so that applyPose
            // applies its first pose immediately.
            CorpsePosePacket firstPose = LATEST_POSES.remove(packet.corpseId());
            if (firstPose != null) {
                applyPoseNow(corpse, firstPose);
            } else {
                AWAITING_FIRST_POSE.add(packet.corpseId());
            }
        } catch (IllegalArgumentException exception) {
            LanvaBex.LOGGER.warn("Ignoring invalid corpse packet for {}: {}",
                    packet.entityType(), exception.getMessage());
        }
    }

    /**
     * Poses for corpses that are not ready stay queued, so makeReady can use them later.
     */
    private static void applyQueuedPoses() {
        java.util.Iterator<java.util.Map.Entry<UUID, CorpsePosePacket>> iterator =
                LATEST_POSES.entrySet().iterator();
        while (iterator.hasNext()) {
            java.util.Map.Entry<UUID, CorpsePosePacket> entry = iterator.next();
            SimulatedCorpse corpse = CORPSES.get(entry.getKey());
            if (corpse == null) continue;
            applyPoseNow(corpse, entry.getValue());
            iterator.remove();
        }
    }


    /**
     * Counts go up by one per ready corpse, under both the entity id and the entity id with
     * profile pair.
     */
    private static void indexReadyCorpse(SimulatedCorpse corpse) {
        READY_ENTITY_COUNTS.merge(corpse.sourceEntityId(), 1, Integer::sum);
        READY_SOURCE_COUNTS
                .computeIfAbsent(corpse.sourceEntityId(), ignored -> new java.util.HashMap<>())
                .merge(corpse.sourceProfileId(), 1, Integer::sum);
    }

    private static void unindexReadyCorpse(SimulatedCorpse corpse) {
        decrementCount(READY_ENTITY_COUNTS, corpse.sourceEntityId());
        Map<UUID, Integer> profiles = READY_SOURCE_COUNTS.get(corpse.sourceEntityId());
        if (profiles == null) return;
        decrementCount(profiles, corpse.sourceProfileId());
        if (profiles.isEmpty()) READY_SOURCE_COUNTS.remove(corpse.sourceEntityId());
    }

    /**
     * A count of 1 or less removes the key, so containsKey means at least one ready corpse. A
     * missing key is ignored.
     */
    private static <K> void decrementCount(Map<K, Integer> counts, K key) {
        Integer count = counts.get(key);
        if (count == null) return;
        if (count <= 1) counts.remove(key);
        else counts.put(key, count - 1);
    }

    private static void applyPoseNow(SimulatedCorpse corpse, CorpsePosePacket packet) {
        float[] points = packet.relativePoints();
        corpse.applyAuthoritativePose(packet.sequence(), packet.sleeping(), packet.anchorX(),
                packet.anchorY(), packet.anchorZ(), points);
    }

    /**
     * Captures from the live entity matching the packet's entity id and profile id. It tries polar
     * bear, humanoid, structural humanoid, quadruped adapters, the neutral whole model, and then
     * texture only. Non-living renderers go to the two custom-renderer captures and then to a
     * texture. Any RuntimeException yields the fallback, and a non-matching entity uses the probe
     * path instead.
     */
    private static CorpseAppearance tryCaptureRigidAppearance(Minecraft minecraft,
            SpawnCorpsePacket packet, CorpseAppearance fallback) {
        if (minecraft.f_91073_ == null) return fallback;
        Entity candidate = minecraft.f_91073_.m_6815_(packet.entityId());
        if (candidate instanceof LivingEntity living
                && packet.profileId().equals(living.m_20148_())) {
            try {
                CorpseVisualData.install(living, packet.visualEntityData(), packet.corpseId());
                EntityRenderer<? super LivingEntity> renderer =
                        minecraft.m_91290_().m_114382_(living);
                if (renderer instanceof LivingEntityRenderer<?, ?> livingRenderer) {
                    try (EntityTextureCompat.CaptureScope ignored = EntityTextureCompat.prepareCaptureContext(
                            living, livingRenderer.m_7200_())) {
                        CapturedPolarBearVisual polarBear =
                                PolarBearAppearanceCapture.capture(minecraft, living,
                                        livingRenderer);
                        if (polarBear != null) return fallback.withPolarBearVisual(polarBear);
                        CorpseAppearance captured = HumanoidAppearanceCapture.capture(
                                packet, living, livingRenderer);
                        if (captured != null) return captured;
                        captured = StructuralHumanoidAppearanceCapture.capture(
                                packet, living, livingRenderer);
                        if (captured != null) return captured;
                        CapturedQuadrupedVisual quadruped = WolfAppearanceCapture.capture(
                                packet, living, livingRenderer);
                        if (quadruped == null) {
                            quadruped = HorseAppearanceCapture.capture(packet, living, livingRenderer);
                        }
                        if (quadruped == null) {
                            quadruped = LlamaAppearanceCapture.capture(packet, living, livingRenderer);
                        }
                        if (quadruped == null) {
                            quadruped = QuadrupedAppearanceCapture.capture(packet, living, livingRenderer);
                        }
                        if (quadruped != null) {
                            return fallback.withEntityVisual(quadruped);
                        }
                        CapturedEntityVisual wholeModel = GenericEntityAppearanceCapture.captureNeutral(
                                packet, living, livingRenderer);
                        if (wholeModel != null) return fallback.withEntityVisual(wholeModel);
                        ResourceLocation texture = HumanoidAppearanceCapture.captureTexture(
                                living, livingRenderer);
                        return texture == null ? fallback : fallback.withTexture(texture);
                    }
                }
                CapturedEntityVisual custom = GeckoAppearanceCapture.capture(living, renderer);
                if (custom == null) custom = AzureAppearanceCapture.capture(living, renderer);
                if (custom != null) {
                    // Called on the live entity after a custom-renderer capture and after the
                    // texture capture, but not on the LivingEntityRenderer paths.
                    living.m_6842_(true);
                    return fallback.withEntityVisual(custom.withExternalScale(packet.visualScale()));
                }
                ResourceLocation texture = captureTexture(living, renderer);
                living.m_6842_(true);
                return texture == null ? fallback : fallback.withTexture(texture);
            } catch (RuntimeException ignored) {
                return fallback;
            }
        }
        return tryCaptureDefaultAppearance(minecraft, packet, fallback);
    }

    /**
     * Always uses the default or probe path, never the live entity, and strips the visual source
     * from the result.
     */
    public static CorpseAppearance captureHeadAppearance(SpawnCorpsePacket packet) {
        CorpseAppearance fallback = CorpseTextureResolver.resolve(packet);
        return tryCaptureDefaultAppearance(Minecraft.m_91087_(), packet, fallback).withoutVisualSource();
    }

    /**
     * Default capture without a live entity. The MCA capture is tried first, then the default
     * player capture, then a temporary probe created from the registry entry for the packet's
     * type. The probe is discarded in the finally block on every path that reaches the try.
     */
    private static CorpseAppearance tryCaptureDefaultAppearance(Minecraft minecraft,
            SpawnCorpsePacket packet, CorpseAppearance fallback) {
        if (minecraft.f_91073_ == null) return fallback;
        CorpseAppearance mca = McaAppearanceCapture.capture(packet, fallback, minecraft);
        if (mca != null) return mca;
        // Player corpses use the default player capture instead of a probe entity.
        if (packet.kind() == CorpseKind.PLAYER) {
            return HumanoidAppearanceCapture.captureDefaultPlayer(packet, fallback, minecraft);
        }
        EntityType<?> type = BuiltInRegistries.f_256780_.m_6612_(packet.entityType()).orElse(null);
        if (type == null) return fallback;
        Entity created;
        try {
            created = type.m_20615_(minecraft.f_91073_);
        } catch (RuntimeException exception) {
            return fallback;
        }
        // A created entity that is not living cannot be captured, so it is discarded immediately.
        if (!(created instanceof LivingEntity probe)) {
            if (created != null) created.m_146870_();
            return fallback;
        }
        try {
            prepareProbeBaseState(probe, packet);
            // If restoring the synced visual values fails, the probe is replaced with a fresh one
            // that gets only the base state, so it renders in its default variant.
            if (!restoreProbeVisualState(probe, packet)) {
                // The failed synced write can leave the probe partially initialized;
                // retry with a fresh probe in its default variant.
                probe.m_146870_();
                created = type.m_20615_(minecraft.f_91073_);
                if (!(created instanceof LivingEntity retryProbe)) {
                    if (created != null) created.m_146870_();
                    return fallback;
                }
                probe = retryProbe;
                prepareProbeBaseState(probe, packet);
            }
            EntityRenderer<? super LivingEntity> renderer =
                    minecraft.m_91290_().m_114382_(probe);
            if (renderer instanceof LivingEntityRenderer<?, ?> livingRenderer) {
                try (EntityTextureCompat.CaptureScope ignored = EntityTextureCompat.prepareCaptureContext(
                        probe, livingRenderer.m_7200_())) {
                    CapturedPolarBearVisual polarBear =
                            PolarBearAppearanceCapture.capture(minecraft, probe, livingRenderer);
                    if (polarBear != null) return fallback.withPolarBearVisual(polarBear);
                    CorpseAppearance captured =
                            HumanoidAppearanceCapture.capture(packet, probe, livingRenderer);
                    if (captured != null) return captured;
                    captured = StructuralHumanoidAppearanceCapture.capture(
                            packet, probe, livingRenderer);
                    if (captured != null) return captured;
                    CapturedQuadrupedVisual quadruped = WolfAppearanceCapture.capture(packet, probe, livingRenderer);
                    if (quadruped == null) {
                        quadruped = HorseAppearanceCapture.capture(packet, probe, livingRenderer);
                    }
                    if (quadruped == null) {
                        quadruped = LlamaAppearanceCapture.capture(packet, probe, livingRenderer);
                    }
                    if (quadruped == null) {
                        quadruped = QuadrupedAppearanceCapture.capture(packet, probe, livingRenderer);
                    }
                    if (quadruped != null) return fallback.withEntityVisual(quadruped);
                    CapturedEntityVisual wholeModel = GenericEntityAppearanceCapture.captureNeutral(
                            packet, probe, livingRenderer);
                    if (wholeModel != null) return fallback.withEntityVisual(wholeModel);
                    ResourceLocation texture = HumanoidAppearanceCapture.captureTexture(probe, livingRenderer);
                    return texture == null ? fallback : fallback.withTexture(texture);
                }
            }
            CapturedEntityVisual custom = GeckoAppearanceCapture.capture(probe, renderer);
            if (custom == null) custom = AzureAppearanceCapture.captureDefault(probe, renderer);
            if (custom != null) {
                return fallback.withEntityVisual(custom.withExternalScale(packet.visualScale()));
            }
            ResourceLocation texture = captureTexture(probe, renderer);
            return texture == null ? fallback : fallback.withTexture(texture);
        } catch (RuntimeException exception) {
            return fallback;
        } finally {
            probe.m_146870_();
        }
    }

    /**
     * Each stack is copied before use, so the probe never holds the packet's own stacks. A slot
     * the probe rejects is left as it is.
     */
    private static void setProbeItem(
            LivingEntity probe, EquipmentSlot slot, ItemStack stack) {
        try { probe.m_8061_(slot, stack.m_41777_()); }
        catch (RuntimeException ignored) {}
    }

    /**
     * Gives the probe the packet's profile id, entity id, position, body yaw and six equipment
     * stacks, then makes it a baby when the packet says so.
     */
    private static void prepareProbeBaseState(LivingEntity probe, SpawnCorpsePacket packet) {
        probe.m_20084_(packet.profileId());
        probe.m_20234_(packet.entityId());
        probe.m_6034_(packet.x(), packet.y(), packet.z());
        probe.m_146922_(packet.bodyYaw());
        probe.m_5616_(packet.bodyYaw());
        setProbeItem(probe, EquipmentSlot.HEAD, packet.headItem());
        setProbeItem(probe, EquipmentSlot.CHEST, packet.chestItem());
        setProbeItem(probe, EquipmentSlot.LEGS, packet.legsItem());
        setProbeItem(probe, EquipmentSlot.FEET, packet.feetItem());
        setProbeItem(probe, EquipmentSlot.MAINHAND, packet.mainHandItem());
        setProbeItem(probe, EquipmentSlot.OFFHAND, packet.offhandItem());
        if (packet.baby()) {
            // setBaby is looked up reflectively because not every living type declares it.
            try {
                probe.getClass().getMethod("setBaby", boolean.class).invoke(probe, true);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Types without setBaby keep their default age.
            }
        }
    }

    /**
     * Installs the corpse visual data and then writes the synced values. An empty value list
     * counts as success without touching the synced data. A failed write is logged and returns
     * false, which makes the caller rebuild the probe.
     */
    private static boolean restoreProbeVisualState(LivingEntity probe, SpawnCorpsePacket packet) {
        CorpseVisualData.install(probe, packet.visualEntityData(), packet.corpseId());
        List<SynchedEntityData.DataValue<?>> visualState = packet.visualEntityValues();
        if (visualState.isEmpty()) return true;
        try {
            probe.m_20088_().m_135356_(visualState);
            return true;
        } catch (RuntimeException exception) {
            logCaptureOnce(packet.entityType().toString(),
                    "synced visual state could not be restored; using the entity's default variant");
            return false;
        }
    }

    /**
     * Lets each pending corpse's recovery decide, per tick, whether to retry the live capture, the
     * probe capture or neither. A non-null result makes the corpse ready even without geometry,
     * and the log shows which case applied.
     */
    private static void expirePending() {
        Iterator<PendingCorpse> iterator = PENDING.values().iterator();
        while (iterator.hasNext()) {
            PendingCorpse pending = iterator.next();
            CorpseAppearance captured = pending.recovery.tick(
                    () -> tryCaptureRigidAppearance(Minecraft.m_91087_(),
                            pending.packet, pending.fallback),
                    () -> tryCaptureDefaultAppearance(Minecraft.m_91087_(),
                            pending.packet, pending.fallback));
            if (captured != null) {
                logCaptureOnce(pending.packet.entityType().toString(),
                        hasCapturedGeometry(captured)
                                ? "capture recovered without a render event ("
                                + capturedVertexCount(captured) + " vertices)"
                                : "capture exhausted live and neutral retries; using an interactive rigid fallback");
                // The entry is removed through the iterator before makeReady, so PENDING is not
                // modified mid-iteration.
                iterator.remove();
                makeReady(pending.packet, pending.applyEquipment(captured),
                        pending.headCollected());
            }
        }
    }

    /**
     * Returns null rather than an empty list when nothing matches, so the common case allocates
     * nothing. Callers must check for null.
     */
    private static ArrayList<PendingCorpse> matchingPending(LivingEntity entity) {
        ArrayList<PendingCorpse> matches = null;
        for (PendingCorpse pending : PENDING.values()) {
            if (pending.packet.entityId() == entity.m_19879_()
                    && pending.packet.profileId().equals(entity.m_20148_())) {
                if (matches == null) matches = new ArrayList<>(1);
                matches.add(pending);
            }
        }
        return matches;
    }

    private static double square(double value) { return value * value; }

    /**
     * A texture lookup that throws counts as no texture, and callers then keep the fallback.
     */
    private static ResourceLocation captureTexture(
            LivingEntity entity, EntityRenderer<?> renderer) {
        try {
            ResourceLocation base = ((EntityRenderer<LivingEntity>) renderer).m_5478_(entity);
            return EntityTextureCompat.resolve(entity, null, base);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /** Logs each capture outcome only once per entity type. */
    private static void logCaptureOnce(String entityType, String outcome) {
        // The key joins the type and the message, so each distinct outcome is logged once per
        // entity type.
        String key = entityType + "|" + outcome;
        String previous = CAPTURE_DIAGNOSTICS.putIfAbsent(key, outcome);
        if (previous == null) {
            LanvaBex.LOGGER.info("Corpse model capture [{}]: {}",
                    entityType, outcome);
        }
    }

    /** Whether the appearance carries any captured model geometry. */
    private static boolean hasCapturedGeometry(CorpseAppearance appearance) {
        return appearance != null && (appearance.capturedVisual() != null
                || appearance.capturedPolarBearVisual() != null
                || appearance.capturedEntityVisual() != null);
    }

        /**
         * Takes the vertex count of the first captured visual present, checking the humanoid,
         * polar bear and entity visuals in that order, and returns 0 when none exists.
         */
        private static int capturedVertexCount(CorpseAppearance appearance) {
        if (appearance == null) return 0;
        if (appearance.capturedVisual() != null) {
            return appearance.capturedVisual().vertexCount();
        }
        if (appearance.capturedPolarBearVisual() != null) {
            return appearance.capturedPolarBearVisual().vertexCount();
        }
        return appearance.capturedEntityVisual() == null
                ? 0 : appearance.capturedEntityVisual().vertexCount();
    }

    /**
     * A spawn packet awaiting capture, together with its fallback, its retry state and any
     * equipment or head updates received while it waits.
     */
    private static final class PendingCorpse {
        private final SpawnCorpsePacket packet;
        private final CorpseAppearance fallback;
        private final PendingCaptureRecovery<CorpseAppearance> recovery;
        private EquipmentSnapshot equipment;
        private boolean headCollected;

        private PendingCorpse(SpawnCorpsePacket packet, CorpseAppearance fallback) {
            this.packet = packet;
            this.fallback = fallback;
            // The recovery treats results with captured geometry as successful, using the same
            // test readyOrRetry applies.
            this.recovery = new PendingCaptureRecovery<>(fallback,
                    ClientCorpseManager::hasCapturedGeometry);
            this.headCollected = packet.headCollected();
        }

        /**
         * Each stack is copied, and null or empty stacks become the shared empty stack.
         */
        private void updateEquipment(ItemStack head, ItemStack chest, ItemStack legs,
                ItemStack feet, ItemStack mainHand, ItemStack offhand) {
            this.equipment = new EquipmentSnapshot(
                    copyOrEmpty(head), copyOrEmpty(chest), copyOrEmpty(legs),
                    copyOrEmpty(feet), copyOrEmpty(mainHand), copyOrEmpty(offhand));
        }

        private void updateHeadCollected(boolean headCollected) {
            // ORed so that once the head is collected, the flag cannot be reset while the corpse
            // is pending.
            this.headCollected |= headCollected;
        }

        private boolean headCollected() { return headCollected; }

        /**
         * Without any equipment update, the appearance is returned unchanged.
         */
        private CorpseAppearance applyEquipment(CorpseAppearance appearance) {
            return equipment == null ? appearance : equipment.apply(appearance);
        }
    }

    /**
     * Six buffered equipment stacks that replace the appearance's equipment in one step.
     */
    private record EquipmentSnapshot(ItemStack head, ItemStack chest, ItemStack legs,
            ItemStack feet, ItemStack mainHand, ItemStack offhand) {
        private CorpseAppearance apply(CorpseAppearance appearance) {
            return appearance.withEquipment(head, chest, legs, feet, mainHand, offhand);
        }
    }

    /**
     * Buffered burial data replayed by makeReady through snapBurialState.
     */
    private record BurialSnapshot(BlockPos block, double surfaceY, int steps) {}

    /**
     * Treats null and empty stacks alike as the shared empty stack, and copies every other stack.
     */
    private static ItemStack copyOrEmpty(ItemStack stack) {
        return stack == null || stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41777_();
    }
}
