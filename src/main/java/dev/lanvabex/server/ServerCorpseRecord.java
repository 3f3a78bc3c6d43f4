/*
 * Holds the server-side state of one corpse: its identity, spawn packet, physics body, inventory,
 * tether, burn and biology state, and burial and skeletonization timers. It also turns that state
 * into a saved tag and back. As a MenuProvider it opens a CorpseMenu for players who pass
 * canAccess. As a ContainerListener on its own inventory it reacts to item changes: it marks water
 * density and persistence dirty, resends equipment when the visible stacks differ, and queues an
 * empty-animal harvest check. Batched edits go between beginMutation and endMutation, so the
 * equipment sync runs once at the end. loadPersistent rebuilds a record with the private
 * constructor, restores the sub-states, and returns null instead of throwing.
 */
package dev.lanvabex.server;

import dev.lanvabex.CorpseArrow;
import dev.lanvabex.CorpseBloodSnapshot;
import dev.lanvabex.CorpseDeathCause;
import dev.lanvabex.CorpseKind;
import dev.lanvabex.CorpseRigProfile;
import dev.lanvabex.CorpseVisualState;
import dev.lanvabex.CorpseWaterDynamics;
import dev.lanvabex.LanvaBex;
import dev.lanvabex.config.ServerConfig;
import dev.lanvabex.network.SpawnCorpsePacket;
import dev.lanvabex.server.physics.ServerCorpsePhysics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerListener;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Registers itself as a listener on its own inventory in the constructor and removes itself again
 * in deactivate.
 */
public final class ServerCorpseRecord implements MenuProvider, ContainerListener {
    /**
     * Starts as NONE and is replaced through setVisualState, markSkeletonized or loadPersistent.
     */
    private CorpseVisualState visualState = CorpseVisualState.NONE;
    CorpseVisualState visualState() {
        return visualState;
    }
    /**
     * Starts true so the first updateWaterMaterial call computes a density. setVisualState sets it
     * when the state changes, and so do container changes and forceEquipmentSync.
     */
    private boolean waterMaterialDirty = true;
    private boolean lastWaterAsh;
    /**
     * NaN never equals any number, so the first multiplier comparison in updateWaterMaterial fails
     * even after the dirty flag has been cleared.
     */
    private double previousWaterMultiplier = Double.NaN;
    private FixedCorpseTether fixedTether;
    private boolean tetherLeadOwned;
    private boolean humanCorpse;
    private boolean preserved;
    /**
     * A squared distance of 256 (16 blocks), compared against the squared player distance in
     * canAccess.
     */
    static final double MAX_ACCESS_DISTANCE_SQR = 16.0D * 16.0D;

    /**
     * The dirty flag is set only on a real change, but updateWaterMaterial still runs every time,
     * so a change in ash state or config multiplier is still picked up.
     */
    void setVisualState(CorpseVisualState state) { if (!state.equals(visualState)) waterMaterialDirty = true; visualState = state; updateWaterMaterial(); }

    /**
     * Recomputes only when the dirty flag is set, the ashed flag differs from the last run, or the
     * configured multiplier has changed. Otherwise it returns early without touching physics.
     */
    void updateWaterMaterial() {
        double multiplier = ServerConfig.WATER_DENSITY_MULTIPLIER.get();
        if (!waterMaterialDirty && lastWaterAsh == ashed()
                && previousWaterMultiplier == multiplier) {
            return;
        }
        waterMaterialDirty = false; lastWaterAsh = ashed(); previousWaterMultiplier = multiplier;
        // Ballast comes from the four visible armor slots, so unlootable display armor adds weight
        // just like real armor.
        double ballast = 0.0D;
        for (int slot = 0; slot < 4; slot++) {
            ItemStack item = visibleArmor(slot);
            if (item.m_41619_()) continue;
            String id = BuiltInRegistries.f_257033_.m_7981_(item.m_41720_()).toString();
            // The first match wins: an id containing "gold" adds 0.10 even if it also contains
            // "iron". Example: ids containing "gold" and "iron" plus one other item give 0.10 +
            // 0.07 + 0.025 = 0.195.
            ballast += id.contains("gold") ? 0.10D
                    : (id.contains("iron") || id.contains("netherite")) ? 0.070D : 0.025D;
        }
        // The base density depends on the entity type string, the corpse id, flesh, decay stage,
        // ash state and ballast, and is then scaled by the configured multiplier.
        physics.setWaterDensity(CorpseWaterDynamics.density(spawnPacket.entityType().toString(),
                corpseId, visualState.flesh(), visualState.decayStage(), ashed(), ballast)
                * multiplier);
    }
    void setHumanCorpse(boolean human) { humanCorpse = human; }
    /**
     * True only when the corpse is human-like by any of three checks and a tether exists whose
     * neck flag is set.
     */
    boolean suspendedHuman() { return (humanCorpse || playerCorpse
            || biology.kind == CorpseBiologyState.Kind.HUMAN)
            && fixedTether != null && fixedTether.neck(); }
    boolean tetherLeadOwned() { return tetherLeadOwned; }
    void setTetherLeadOwned(boolean owned) { tetherLeadOwned = owned; }
    FixedCorpseTether fixedTether() { return fixedTether; }
    /**
     * A null tether clears the physics tether. Either way sleepingPoseSent is reset, so the pose
     * is sent again, and the manager is told that the tether lifetime changed.
     */
    void setFixedTether(FixedCorpseTether tether) {
        fixedTether = tether;
        if (tether == null) {
            physics.clearFixedTether();
        } else {
            physics.setFixedTether(tether.anchor(), tether.length(), tether.neck());
        }
        sleepingPoseSent = false;
        ServerCorpseManager.tetherLifetimeChanged(this);
    }
    public boolean preserved() { return preserved; }
    /**
     * One-way: nothing here clears preserved. It disables the biology spawn effect and stops both
     * skeletonization and burial decay from becoming due.
     */
    void setPreserved() {
        preserved = true;
        biology.spawnEffect = false;
    }

    /**
     * Used by the constructor to mark any corpse of this entity type as a player corpse, whatever
     * flag is passed in.
     */
    private static final ResourceLocation PLAYER_ENTITY_TYPE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "player");

    private final MinecraftServer server;
    private final UUID corpseId;
    private final UUID sourceEntityId;
    private final ResourceKey<Level> dimension;
    private Vec3 anchor;
    private final boolean playerCorpse;
    private final Component displayName;
    /**
     * Not final, because markHeadCollected replaces it with a copy whose head-collected flag is
     * set.
     */
    private SpawnCorpsePacket spawnPacket;
    private final CompoundTag playerProfile;
    private final CorpseInventory inventory;
    private final ServerCorpsePhysics physics;

    /**
     * Six-stack snapshot (four visible armor slots, then equipment slots 4 and 5).
     * syncEquipmentIfChanged compares against it to decide whether to send.
     */
    private List<ItemStack> lastEquipment;
    /**
     * Created lazily with four entries. visibleArmor uses an entry only when the real equipment
     * slot is empty, so these stacks affect display and ballast but are not in the inventory.
     */
    private ItemStack[] unlootableArmor;

    /**
     * Stores a copy only for non-player corpses with an equipment menu, for slots 0 to 3, and for
     * stacks where m_41619_ is false. Other calls are ignored.
     */
    void retainUnlootableArmor(int slot, ItemStack stack) { if (!playerCorpse && hasEquipmentMenu() && slot >= 0 && slot < 4 && !stack.m_41619_()) { if (unlootableArmor == null) unlootableArmor = new ItemStack[] { ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_ }; unlootableArmor[slot] = stack.m_41777_(); } }
    private boolean active = true;
    /**
     * Until setAnnounced is called, equipment changes are tracked but never sent to clients.
     */
    private boolean announced;
    private boolean suppressEquipmentSync;
    /**
     * Incremented before it is returned, so the first value from nextPoseSequence is 1.
     */
    private int poseSequence;
    private boolean sleepingPoseSent;
    private final Set<UUID> poseRecipients = new HashSet<>();
    /**
     * -1 means currently observed. Otherwise it is the tick at which observation first stopped.
     */
    private int unobservedSinceTick = -1;
    @Nullable private BlockPos burialBlock;
    private double burialSurfaceY;
    private int burialSteps;
    private boolean fullyBuried;
    /**
     * -1 means no completion time has been recorded yet.
     */
    private long burialCompletedGameTime = -1L;
    /**
     * Also returned as creationGameTime. loadPersistent may overwrite it with the saved start
     * time.
     */
    private long skeletonizationStartedGameTime;
    private boolean skeletonized;
    private final CorpseBurnState burnState = new CorpseBurnState();
    private DetachedHeadState detachedHeadState;
    private final CorpseEnvironmentCache environment;
    DetachedHeadState detachedHeadState() {
        // Created on first access and seeded from the corpse id hash, the same seed the
        // environment cache gets.
        if (detachedHeadState == null) detachedHeadState = new DetachedHeadState(corpseId.hashCode());
        return detachedHeadState;
    }
    boolean hasDetachedHead() {
        // False once the record is inactive or fully buried, or once the head has been collected.
        return active && !fullyBuried && spawnPacket.headDetached() && !spawnPacket.headCollected();
    }
    CorpseEnvironmentCache environment() { return environment; }

    private final AshHarvestState ashHarvest = new AshHarvestState();
    private final HopperDisposalState hopperDisposal = new HopperDisposalState();
    private final CorpseBiologyState biology = new CorpseBiologyState();
    CorpseBiologyState biology() { return biology; }
    private final CorpseLootHarvest lootHarvest = new CorpseLootHarvest();
    CorpseLootHarvest lootHarvest() { return lootHarvest; }
    private final Map<UUID, CorpseLootExposure> lootExposures = new HashMap<>();
    /**
     * Creates an empty exposure the first time a player is asked about. Every entry created this
     * way is saved later.
     */
    CorpseLootExposure lootExposure(UUID player) {
        return lootExposures.computeIfAbsent(player, key -> new CorpseLootExposure());
    }
    /**
     * Adds up counts across all general slots and all six equipment slots. A long total avoids int
     * overflow.
     */
    long lootItemCount() {
        long count = 0L;
        for (int slot = 0; slot < inventory.generalSlotCount(); slot++) {
            count += inventory.getGeneralItem(slot).m_41613_();
        }
        for (int slot = 0; slot < 6; slot++) {
            count += inventory.getEquipmentItem(slot).m_41613_();
        }
        return count;
    }
    HopperDisposalState hopperDisposal() { return hopperDisposal; }

    private final List<CorpseArrow> arrows = new ArrayList<>();
    long nextArrowPullTick;
    private boolean sourceFireImmune;

    /**
     * Set when a loaded tag had no skeletonization start time, so the start time came from the
     * current game time.
     */
    private boolean skeletonDecayStateNeedsSave;

    List<CorpseArrow> arrows() {
        return arrows;
    }

    AshHarvestState ashHarvest() { return ashHarvest; }
    public boolean ashed() { return burnState.ashed(); }

    void captureFireImmunity(LivingEntity source) {
        sourceFireImmune = source.m_5825_();
    }

    /**
     * Delegates to CorpseFireImmunity with the entity type and the flag captured from the source
     * entity.
     */
    boolean canBurn() {
        return !CorpseFireImmunity.immune(spawnPacket.entityType(), sourceFireImmune);
    }

    CorpseBurnState burnState() { return burnState; }

    /**
     * Delegates with an empty player profile.
     */
    ServerCorpseRecord(
            MinecraftServer server,
            UUID corpseId,
            UUID sourceEntityId,
            ResourceKey<Level> dimension,
            Vec3 anchor,
            Component sourceName,
    SpawnCorpsePacket spawnPacket,
    boolean playerCorpse) {
        this(server, corpseId, sourceEntityId, dimension, anchor,
                sourceName, spawnPacket, playerCorpse, new CompoundTag());
    }
    /**
     * Passes false for nameAlreadyWrapped, so the source name is wrapped in the corpse container
     * translation.
     */
    ServerCorpseRecord(MinecraftServer server, UUID corpseId, UUID sourceEntityId,
            ResourceKey<Level> dimension, Vec3 anchor, Component sourceName,
            SpawnCorpsePacket spawnPacket, boolean playerCorpse, @Nullable CompoundTag playerProfile) {
        this(server, corpseId, sourceEntityId, dimension, anchor, sourceName,
                spawnPacket, playerCorpse, playerProfile, false);
    }

    /**
     * loadPersistent passes true because the saved display name is already wrapped, and wrapping
     * it again would nest the translation.
     */
    private ServerCorpseRecord(MinecraftServer server, UUID corpseId, UUID sourceEntityId,
            ResourceKey<Level> dimension, Vec3 anchor, Component name, SpawnCorpsePacket spawnPacket,
            boolean playerCorpse, @Nullable CompoundTag playerProfile, boolean nameAlreadyWrapped) {
        this.server = server;
        this.corpseId = corpseId;
        environment = new CorpseEnvironmentCache(corpseId.hashCode());
        this.sourceEntityId = sourceEntityId;
        this.dimension = dimension;
        this.anchor = anchor;
        this.playerCorpse = playerCorpse || PLAYER_ENTITY_TYPE.equals(spawnPacket.entityType());
        this.displayName = nameAlreadyWrapped ? name
                : Component.m_237110_("container.corpsebound.corpse", name);
        this.spawnPacket = spawnPacket;
        // A null profile becomes an empty tag, so playerProfile is never null.
        this.playerProfile = playerProfile == null ? new CompoundTag() : playerProfile.m_6426_();
        this.physics = new ServerCorpsePhysics(spawnPacket);
        // The inventory is built with this record and the listener is attached before the first
        // snapshot. The snapshot then matches the starting contents, so no equipment send fires
        // until something changes.
        this.inventory = new CorpseInventory(this);
        inventory.addListener(this);
        lastEquipment = equipmentSnapshot();
        // The skeletonization clock starts at the server game time at creation, clamped to at
        // least zero.
        skeletonizationStartedGameTime = Math.max(0L, server.m_129783_().m_46467_());
    }

    public UUID corpseId() { return corpseId; }
    UUID sourceEntityId() { return sourceEntityId; }
    public ResourceKey<Level> dimension() { return dimension; }
    public Vec3 anchor() { return anchor; }
    ServerCorpsePhysics physics() { return physics; }

    void updateAnchorFromPhysics() {
        anchor = physics.anchor();
        // A new position makes cached environment data stale, so the cache is invalidated on every
        // anchor update.
        environment.invalidate();
    }
    int nextPoseSequence() { return ++poseSequence; }
    int poseSequence() { return poseSequence; }
    boolean sleepingPoseSent() { return sleepingPoseSent; }
    void setSleepingPoseSent(boolean sent) { sleepingPoseSent = sent; }
    boolean hasPoseRecipient(UUID playerId) { return poseRecipients.contains(playerId); }
    void markPoseRecipient(UUID playerId) { poseRecipients.add(playerId); }
    void forgetPoseRecipient(UUID playerId) { poseRecipients.remove(playerId); }

    /**
     * Drops recipients that are not in the given online set, so players who rejoin count as new
     * recipients.
     */
    void retainPoseRecipients(Set<UUID> onlinePlayers) { poseRecipients.retainAll(onlinePlayers); }
    boolean isPlayerCorpse() { return playerCorpse; }
    /**
     * Only the UPRIGHT rig profile has an equipment menu. loadPersistent moves equipment into
     * general slots for other rigs.
     */
    boolean hasEquipmentMenu() { return spawnPacket.rigProfile() == CorpseRigProfile.UPRIGHT; }
    void observe() { unobservedSinceTick = -1; }

    void beginUnobserved(int currentTick) {
        // Only the first call after observe records a tick, so repeated calls do not restart the
        // count.
        if (unobservedSinceTick < 0) unobservedSinceTick = currentTick;
    }
    int unobservedTicks(int currentTick) {
        // Example: unobserved from tick 100, current tick 160 gives 60. The max with zero guards
        // against a current tick below the start.
        return unobservedSinceTick < 0 ? 0 : Math.max(0, currentTick - unobservedSinceTick);
    }
    SpawnCorpsePacket spawnPacket() { return spawnPacket; }
    boolean skeletonized() { return skeletonized; }
    long creationGameTime() { return skeletonizationStartedGameTime; }
    /**
     * Returns false if already skeletonized. Otherwise it moves the visual state to decay stage 4,
     * keeping cause and flags, which also marks water density for recomputation.
     */
    boolean markSkeletonized() { if (skeletonized) return false; skeletonized = true; setVisualState(new CorpseVisualState(4, visualState.cause(), visualState.flags())); return true; }
    /**
     * Not due while preserved, skeletonized or in any stage of burial. Example: start 1000 and
     * delay 24000 make it due at game time 25000. The gameTime >= start check keeps elapsed time
     * from going negative.
     */
    boolean skeletonizationDue(long gameTime, long delayTicks) { return !preserved && !skeletonized && !fullyBuried && burialBlock == null && delayTicks > 0L && gameTime >= skeletonizationStartedGameTime && gameTime - skeletonizationStartedGameTime >= delayTicks; }
    /**
     * Returns Long.MAX_VALUE when skeletonization cannot become due, so callers can take a minimum
     * over deadlines.
     */
    long skeletonizationDeadline(long delayTicks) { return !preserved && !skeletonized && !fullyBuried && burialBlock == null && delayTicks > 0L ? saturatedDeadline(skeletonizationStartedGameTime, delayTicks) : Long.MAX_VALUE; } boolean skeletonDecayStateNeedsSave() { return skeletonDecayStateNeedsSave; }

    /**
     * Same as hasDetachedHead but also requires a player corpse.
     */
    synchronized boolean canCollectPlayerHead() { return active && !fullyBuried && playerCorpse && spawnPacket.headDetached() && !spawnPacket.headCollected(); }
    /**
     * Succeeds at most once per head: after the packet is replaced, hasDetachedHead is false and
     * further calls return false. Physics is updated and the record is marked for saving.
     */
    synchronized boolean markHeadCollected() { if (!hasDetachedHead()) return false; spawnPacket = spawnPacket.withHeadCollected(true); physics.setDetachedHeadCollected(true); ServerCorpseManager.markPersistentDirty(server, corpseId); return true; }
    CompoundTag playerHeadProfile() { return playerProfile.m_6426_(); }
    public CorpseInventory inventory() {
        return inventory;
    }
    MinecraftServer server() { return server; }
    boolean isActive() { return active; }
    boolean burialInProgress() { return burialBlock != null && !fullyBuried; }
    boolean fullyBuried() { return fullyBuried; }
    @Nullable BlockPos burialBlock() { return burialBlock; }
    double burialSurfaceY() { return burialSurfaceY; }
    int burialSteps() { return burialSteps; }
    /**
     * Rejects a null block, a non-finite surface height, or an already buried corpse. If a burial
     * is in progress, it returns true only for the same block and does not reset progress.
     */
    boolean beginBurial(BlockPos block, double surfaceY) {
        if (block == null || !Double.isFinite(surfaceY) || fullyBuried) return false;
        if (burialBlock != null) return burialBlock.equals(block);
        // The stored position is the value of block.m_7949_(), and later calls compare against it.
        burialBlock = block.m_7949_(); burialSurfaceY = surfaceY; burialSteps = 0;
        return true;
    }
    void advanceBurial() { if (burialBlock != null && !fullyBuried) burialSteps++; }
    /**
     * Does nothing unless a burial was started. An earlier completion time is kept, so calling it
     * twice does not restart burial decay.
     */
    void finishBurial() {
        if (burialBlock != null) {
            fullyBuried = true;
            if (burialCompletedGameTime < 0L) {
                burialCompletedGameTime = server.m_129783_().m_46467_();
            }
        }
    }
    long burialCompletedGameTime() { return burialCompletedGameTime; }
    /**
     * Fills in a missing completion time for a fully buried record and returns true only when it
     * did so.
     */
    boolean ensureBurialDecayStart(long gameTime) {
        if (!fullyBuried || burialCompletedGameTime >= 0L) return false;
        burialCompletedGameTime = Math.max(0L, gameTime);
        return true;
    }
    /**
     * Mirrors skeletonizationDue but counts from the burial completion time and requires a
     * recorded time.
     */
    boolean burialDecayDue(long gameTime, long delayTicks) { return !preserved && fullyBuried && burialCompletedGameTime >= 0L && delayTicks > 0L && gameTime >= burialCompletedGameTime && gameTime - burialCompletedGameTime >= delayTicks; }
    long burialDecayDeadline(long delayTicks) { return !preserved && fullyBuried && burialCompletedGameTime >= 0L && delayTicks > 0L ? saturatedDeadline(burialCompletedGameTime, delayTicks) : Long.MAX_VALUE; }
    /**
     * Clamps instead of overflowing. Example: start Long.MAX_VALUE - 10 with delay 20 returns
     * Long.MAX_VALUE rather than a negative sum. Callers pass only positive delays.
     */
    private static long saturatedDeadline(long start, long delay) { return start > Long.MAX_VALUE - delay ? Long.MAX_VALUE : start + delay; }
    /**
     * Once fully buried, the burial data is kept.
     */
    void clearPartialBurial() {
        if (fullyBuried) return;
        burialBlock = null; burialSurfaceY = 0.0D; burialSteps = 0;
    }
    void setAnnounced() { this.announced = true; }
    /**
     * A single boolean, not a counter: the first endMutation ends suppression even if
     * beginMutation was called more than once.
     */
    void beginMutation() { suppressEquipmentSync = true; }
    void endMutation() {
        suppressEquipmentSync = false;
        // Runs one sync and one harvest check for all changes made during the mutation.
        syncEquipmentIfChanged();
        ServerCorpseManager.queueEmptyAnimalHarvest(server, this);
    }

    void deactivate() { deactivate(true); }
    /**
     * When removing, the lead is returned first, while the record is still active. Removing the
     * listener last stops later inventory changes from sending equipment for a corpse that is
     * gone.
     */
    void deactivate(boolean removing) {
        if (removing) { CorpseUtilities.returnLead(server, this, true); }
        CorpseUtilities.discard(server, corpseId);
        CorpseProjectileImpacts.remove(server, corpseId, this);
        active = false;
        inventory.removeListener(this);
    }

    /**
     * Example: a player offset (12, 0, 10) from the anchor has a squared distance of 244 and may
     * access it. An offset of (12, 0, 11) gives 265 and is refused.
     */
    public boolean canAccess(Player player) {
        return active && !fullyBuried
                && player.m_6084_() && !player.m_5833_()
                && player.m_9236_().m_46472_().equals(dimension)
                && player.m_20275_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_) <= MAX_ACCESS_DISTANCE_SQR;
    }

    @Override
    public Component m_5446_() {
        return displayName;
    }

    @Override
    public @Nullable AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        // Ashed corpses never open a menu, even for players in range.
        if (ashed()) return null;
        return canAccess(player)
                ? new CorpseMenu(containerId, playerInventory, inventory, corpseId, inventory.visibleGeneralRows(), hasEquipmentMenu())
                : null;
    }

    /**
     * Water density and persistence are marked dirty even during a mutation. Only the equipment
     * sync and harvest queue wait for endMutation.
     */
    @Override
    public void m_5757_(Container container) {
        waterMaterialDirty = true;
        ServerCorpseManager.markPersistentDirty(server, corpseId);
        if (suppressEquipmentSync) return;
        syncEquipmentIfChanged();
        ServerCorpseManager.queueEmptyAnimalHarvest(server, this);
    }

    /**
     * Takes a new snapshot and sends it without comparing, but only to an announced, active,
     * unburied corpse.
     */
    void forceEquipmentSync() {
        waterMaterialDirty = true;
        lastEquipment = equipmentSnapshot();
        if (announced && active && !fullyBuried) {
            ServerCorpseManager.sendEquipment(server, this, lastEquipment);
        }
    }
    /**
     * The four armor entries go through visibleArmor so unlootable display armor is included.
     * Entries 4 and 5 read the inventory directly.
     */
    List<ItemStack> equipmentSnapshot() { return List.of(visibleArmor(0).m_41777_(), visibleArmor(1).m_41777_(), visibleArmor(2).m_41777_(), visibleArmor(3).m_41777_(), inventory.getEquipmentItem(4).m_41777_(), inventory.getEquipmentItem(5).m_41777_()); }

    private ItemStack visibleArmor(int slot) { ItemStack stored = inventory.getEquipmentItem(slot); return stored.m_41619_() && unlootableArmor != null ? unlootableArmor[slot] : stored; }

    /**
     * The snapshot is stored even when nothing is sent. A change made before the corpse is
     * announced is therefore not resent later unless forceEquipmentSync runs.
     */
    private void syncEquipmentIfChanged() {
        List<ItemStack> current = equipmentSnapshot();
        if (sameStacks(lastEquipment, current)) return;
        lastEquipment = current;
        if (announced && active && !fullyBuried) {
            ServerCorpseManager.sendEquipment(server, this, current);
        }
    }

    /**
     * Compares index by index with ItemStack.m_41728_ and expects both lists to have the same
     * size. Both come from equipmentSnapshot, which has six entries.
     */
    private static boolean sameStacks(List<ItemStack> first, List<ItemStack> second) {
        for (int index = 0; index < first.size(); index++) {
            if (!ItemStack.m_41728_(first.get(index), second.get(index))) return false;
        }
        return true;
    }

    /**
     * Writes every field needed by loadPersistent into one compound. It also calls
     * inventory.reconcileEmbeddedArrows before the arrows are written.
     */
    CompoundTag savePersistent() {
        CompoundTag root = new CompoundTag();
        root.m_128362_("CorpseId", corpseId);
        root.m_128362_("SourceId", sourceEntityId);
        root.m_128379_("PlayerCorpse", playerCorpse);
        root.m_128379_("HumanCorpse", humanCorpse);
        root.m_128379_("SourceFireImmune", sourceFireImmune);
        root.m_128359_("Dimension", dimension.m_135782_().toString());
        root.m_128359_("DisplayName", Component.Serializer.m_130703_(displayName));
        root.m_128379_("Preserved", preserved);
        root.m_128365_("Spawn", saveSpawn(spawnPacket));
        root.m_128365_("PlayerProfile", playerProfile.m_6426_());
        root.m_128365_("Physics", physics.saveState());
        root.m_128356_("SkeletonizationStartedGameTime", skeletonizationStartedGameTime);
        root.m_128379_("Skeletonized", skeletonized);
        // The visual state is split into three keys. On load, a missing DeathAppearanceFlags key
        // triggers the rebuild from biology.
        root.m_128405_("DecayVisualStage", visualState.decayStage()); root.m_128359_("DeathAppearance", visualState.cause().name()); root.m_128405_("DeathAppearanceFlags", visualState.flags());
        if (fixedTether != null) fixedTether.save(root);
        // Written only when true, because the loader's boolean read treats a missing key as false.
        if (tetherLeadOwned) root.m_128379_("TetherLeadOwned", true);
        burnState.save(root);
        ashHarvest.save(root);
        if (detachedHeadState != null) root.m_128365_("DetachedHeadState", detachedHeadState.save());
        hopperDisposal.save(root);
        biology.save(root);
        lootHarvest.save(root);
        // The list is omitted when no player has an exposure.
        if (!lootExposures.isEmpty()) {
            ListTag exposures = new ListTag();
            lootExposures.forEach((player, exposure) -> {
                CompoundTag entry = exposure.save();
                entry.m_128362_("Player", player);
                exposures.add(entry);
            });
            root.m_128365_("LootExposures", exposures);
        }
        inventory.reconcileEmbeddedArrows();
        ListTag arrowTags = new ListTag();
        for (CorpseArrow arrow : arrows) arrowTags.add(arrow.save());
        root.m_128365_("EmbeddedArrows", arrowTags);
        // Burial keys are written only after beginBurial. The completion time is written only when
        // fully buried and recorded.
        if (burialBlock != null) {
            root.m_128356_("BurialBlock", burialBlock.m_121878_());
            root.m_128347_("BurialSurfaceY", burialSurfaceY);
            root.m_128405_("BurialSteps", burialSteps);
            root.m_128379_("FullyBuried", fullyBuried);
            if (fullyBuried && burialCompletedGameTime >= 0L) {
                root.m_128356_("BurialCompletedGameTime", burialCompletedGameTime);
            }
        }
        // Version 2 makes the loader use loadSectionedInventory. Without it the legacy single-list
        // loader runs.
        root.m_128405_("InventoryVersion", 2);
        root.m_128405_("GeneralSlots", inventory.storedGeneralSlotCount());
        ListTag generalItems = new ListTag();
        for (int slot = 0; slot < inventory.storedGeneralSlotCount(); slot++) {
            ItemStack stack = inventory.getGeneralItem(slot);
            // Slots whose stack fails the m_41619_ check are left out. The saved GeneralSlots
            // count still sets the capacity on load.
            if (stack.m_41619_()) continue;
            CompoundTag item = new CompoundTag();
            item.m_128405_("Slot", slot);
            stack.m_41739_(item);
            generalItems.add(item);
        }
        root.m_128365_("GeneralItems", generalItems);
        ListTag equipmentItems = new ListTag();
        for (int slot = 0; slot < 6; slot++) {
            ItemStack stack = inventory.getEquipmentItem(slot);
            if (stack.m_41619_()) continue;
            CompoundTag item = new CompoundTag();
            // Stored as a byte and read back with & 255, which keeps slots 0 to 5 exact.
            item.m_128344_("Slot", (byte) slot);
            stack.m_41739_(item);
            equipmentItems.add(item);
        }
        root.m_128365_("EquipmentItems", equipmentItems);
        // Only non-empty display armor entries are written, each with its slot index from 0 to 3.
        if (unlootableArmor != null) { ListTag visualArmor = new ListTag(); for (int slot = 0; slot < 4; slot++) { if (!unlootableArmor[slot].m_41619_()) { CompoundTag item = unlootableArmor[slot].m_41739_(new CompoundTag()); item.m_128344_("Slot", (byte) slot); visualArmor.add(item); } } root.m_128365_("UnlootableArmor", visualArmor); }
        return root;
    }

    /**
     * Returns null when the spawn type or dimension cannot be parsed, when the ids do not match,
     * or when any RuntimeException occurs. That exception is logged, so one damaged entry does not
     * stop other corpses from loading.
     */
    static ServerCorpseRecord loadPersistent(MinecraftServer server, CompoundTag root) {
        try {
        SpawnCorpsePacket packet = loadSpawn(root.m_128469_("Spawn"));
        if (packet == null) return null;
        // When CorpseId is missing the packet's id is used, and when SourceId is missing the
        // packet's profile id is used.
        UUID corpseId = root.m_128403_("CorpseId") ? root.m_128342_("CorpseId") : packet.corpseId();
        UUID sourceId = root.m_128403_("SourceId") ? root.m_128342_("SourceId") : packet.profileId();
        ResourceLocation dimensionId = ResourceLocation.m_135820_(root.m_128461_("Dimension"));
        if (dimensionId == null) return null;
        ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
        // A stored id that differs from the packet's id makes the record unusable, so it is
        // rejected.
        if (!packet.corpseId().equals(corpseId)) return null;
        Component name;
        try {
            name = Component.Serializer.m_130701_(root.m_128461_("DisplayName"));
        } catch (RuntimeException ignored) { name = null; }
        // A missing or unparsable name falls back to a literal text.
        if (name == null) name = Component.m_237113_("Player corpse");
        boolean playerCorpse = root.m_128471_("PlayerCorpse");
        CompoundTag playerProfile = root.m_128425_("PlayerProfile", Tag.TAG_COMPOUND)
                ? root.m_128469_("PlayerProfile") : new CompoundTag();
        // The packet coordinates are only a starting anchor. updateAnchorFromPhysics replaces it
        // once physics is restored.
        ServerCorpseRecord record = new ServerCorpseRecord(server, corpseId, sourceId, dimension,
                new Vec3(packet.x(), packet.y(), packet.z()), name, packet, playerCorpse, playerProfile, true);
        record.sourceFireImmune = root.m_128471_("SourceFireImmune");
        // When the key is missing, the constructor's current-time start is kept and the record is
        // flagged for re-saving.
        if (root.m_128425_("SkeletonizationStartedGameTime", Tag.TAG_LONG)) {
            record.skeletonizationStartedGameTime = Math.max(0L, root.m_128454_("SkeletonizationStartedGameTime"));
        } else record.skeletonDecayStateNeedsSave = true;
        record.skeletonized = root.m_128471_("Skeletonized");
        // A skeletonized record always gets decay stage 4. An owned lead without a tether is
        // handed to the returned-lead tracking.
        record.visualState = new CorpseVisualState(record.skeletonized ? 4 : root.m_128451_("DecayVisualStage"), CorpseDeathCause.fromName(root.m_128461_("DeathAppearance")), root.m_128451_("DeathAppearanceFlags")); record.fixedTether = FixedCorpseTether.load(root); record.tetherLeadOwned = root.m_128471_("TetherLeadOwned"); if (record.tetherLeadOwned && record.fixedTether == null) CorpseUtilities.trackReturnedLead(server, corpseId);
        record.preserved = root.m_128471_("Preserved");
        record.burnState.load(root);
        record.ashHarvest.load(root);
        record.hopperDisposal.load(root);
        record.biology.load(root);
        // Older saves without HumanCorpse derive it from the player flag or HUMAN biology, so this
        // must run after biology.load.
        record.humanCorpse = root.m_128441_("HumanCorpse") ? root.m_128471_("HumanCorpse")
                : record.isPlayerCorpse() || record.biology.kind == CorpseBiologyState.Kind.HUMAN;
        // Without saved flags, flags become 1 for HUMAN, ANIMAL or ROTTEN biology and 0 otherwise,
        // the cause is UNKNOWN, and the stage is 4 or 0.
        if (!root.m_128441_("DeathAppearanceFlags")) { var kind = record.biology.kind; boolean flesh = kind == CorpseBiologyState.Kind.HUMAN || kind == CorpseBiologyState.Kind.ANIMAL || kind == CorpseBiologyState.Kind.ROTTEN; record.visualState = new CorpseVisualState(record.skeletonized ? 4 : 0, CorpseDeathCause.UNKNOWN, flesh ? 1 : 0); }
        // Exposure entries without a Player id are dropped.
        for (Tag raw : root.m_128437_("LootExposures", Tag.TAG_COMPOUND)) { CompoundTag exposure = (CompoundTag) raw; if (exposure.m_128403_("Player")) record.lootExposures.put(exposure.m_128342_("Player"), CorpseLootExposure.load(exposure)); }
        java.util.Set<UUID> arrowIds = new java.util.HashSet<>();
        for (Tag raw : root.m_128437_("EmbeddedArrows", Tag.TAG_COMPOUND)) {
            // The cap counts kept arrows, so duplicate ids and entries that throw
            // IllegalArgumentException do not use up the 32 places.
            if (record.arrows.size() >= 32) break;
            try {
                CorpseArrow arrow = CorpseArrow.load((CompoundTag) raw);
                if (arrowIds.add(arrow.id())) record.arrows.add(arrow);
            } catch (IllegalArgumentException ignored) {}
        }
        // Physics is restored before the tether and anchor, because both read from or write to the
        // physics state.
        record.physics.restoreState(root.m_128469_("Physics"));
        if (record.fixedTether != null) {
            FixedCorpseTether tether = record.fixedTether;
            record.physics.restoreFixedTether(tether.anchor(), tether.length(), tether.neck());
            CorpseUtilities.trackFixed(server, corpseId);
        }
        // Detached head progress with burial steps above zero freezes the head in physics. Without
        // saved head state, a burnt detached head copies its burn state from the body.
        if (root.m_128441_("DetachedHeadState")) { record.detachedHeadState().load(root.m_128469_("DetachedHeadState")); if (record.detachedHeadState.burialSteps > 0) record.physics.freezeDetachedHeadForBurial(); }
        else if (packet.headDetached() && record.burnState.ashStage() > 0) {
            // Migrate old body-owned burnt-head state to the detached head.
            CompoundTag legacyHead = new CompoundTag();
            record.burnState.save(legacyHead);
            record.detachedHeadState().burn.load(legacyHead);
        }
        record.updateAnchorFromPhysics();
        // Burial is restored only with a finite surface height and at least one step. Steps are
        // capped, so a saved value of 300 becomes 128.
        if (root.m_128425_("BurialBlock", Tag.TAG_LONG)) {
            double surfaceY = root.m_128459_("BurialSurfaceY");
            int steps = root.m_128451_("BurialSteps");
            if (Double.isFinite(surfaceY) && steps > 0) {
                record.burialBlock = BlockPos.m_122022_(root.m_128454_("BurialBlock"));
                record.burialSurfaceY = surfaceY; record.burialSteps = Math.min(128, steps);
                record.fullyBuried = root.m_128471_("FullyBuried");
                if (record.fullyBuried && root.m_128425_("BurialCompletedGameTime", Tag.TAG_LONG)) {
                    record.burialCompletedGameTime = Math.max(0L,
                            root.m_128454_("BurialCompletedGameTime"));
                }
            }
        }
        // Loading items can trigger listener callbacks, so the equipment sync and harvest check
        // are held back until endMutation.
        record.beginMutation();
        // Display armor is read before the inventory, and retainUnlootableArmor filters out
        // invalid slots and records that are not upright.
        for (Tag raw : root.m_128437_("UnlootableArmor", Tag.TAG_COMPOUND)) { CompoundTag item = (CompoundTag) raw; int slot = item.m_128445_("Slot") & 255; try { record.retainUnlootableArmor(slot, ItemStack.m_41712_(item)); } catch (RuntimeException invalidItem) { logUnreadableItem(corpseId, "visual armor", slot, invalidItem); } }
        if (root.m_128451_("InventoryVersion") >= 2 && root.m_128425_("GeneralItems", Tag.TAG_LIST)) {
            loadSectionedInventory(record, root, corpseId);
        } else {
            loadLegacyInventory(record, root, corpseId);
        }
        // Rigs without an equipment menu have their equipment moved into general slots before the
        // loot harvest state loads.
        if (!record.hasEquipmentMenu()) record.inventory.moveEquipmentIntoGeneral();
        record.lootHarvest.load(root, record);
        record.endMutation();
        // The snapshot is reset after endMutation, so the first later change is compared against
        // the loaded contents.
        record.lastEquipment = record.equipmentSnapshot();
        return record;
        } catch (RuntimeException exception) {
            LanvaBex.LOGGER.error(
                    "Could not restore persisted corpse {}; preserving other corpse records",
                    root.m_128403_("CorpseId") ? root.m_128342_("CorpseId") : "<unknown>", exception);
            return null;
        }
    }

    /**
     * Capacity is set before items, so saved slot indexes beyond the default size can still be
     * filled. Unreadable items are logged and skipped one by one.
     */
    private static void loadSectionedInventory(ServerCorpseRecord record, CompoundTag root, UUID corpseId) {
        record.inventory.setGeneralCapacityForLoad(root.m_128451_("GeneralSlots"));
        for (Tag raw : root.m_128437_("GeneralItems", Tag.TAG_COMPOUND)) {
            CompoundTag item = (CompoundTag) raw;
            int slot = item.m_128451_("Slot");
            try { record.inventory.setGeneralItemForLoad(slot, ItemStack.m_41712_(item)); }
            catch (RuntimeException invalidItem) { logUnreadableItem(corpseId, "general", slot, invalidItem); }
        }
        for (Tag raw : root.m_128437_("EquipmentItems", Tag.TAG_COMPOUND)) {
            CompoundTag item = (CompoundTag) raw;
            int slot = item.m_128445_("Slot") & 255;
            // Equipment slots 6 and above are ignored.
            if (slot < 6) {
                try { record.inventory.setEquipmentItem(slot, ItemStack.m_41712_(item)); }
                catch (RuntimeException invalidItem) { logUnreadableItem(corpseId, "equipment", slot, invalidItem); }
            }
        }
    }

    /**
     * The legacy format has one Items list split by slot: 0 to 47 general, 48 to 53 equipment 0 to
     * 5 (so slot 50 becomes equipment 2), and 54 to 89 collected for later insertion. Other slots
     * are dropped.
     */
    private static void loadLegacyInventory(ServerCorpseRecord record, CompoundTag root, UUID corpseId) {
        List<ItemStack> legacyCurios = new ArrayList<>();
        for (Tag raw : root.m_128437_("Items", Tag.TAG_COMPOUND)) {
            CompoundTag item = (CompoundTag) raw;
            int slot = item.m_128445_("Slot") & 255;
            try {
                ItemStack stack = ItemStack.m_41712_(item);
                if (stack.m_41619_()) continue;
                if (slot >= 0 && slot < 48) {
                    record.inventory.setGeneralItemForLoad(slot, stack);
                } else if (slot >= 48 && slot <= 53) {
                    record.inventory.setEquipmentItem(slot - 48, stack);
                } else if (slot >= 54 && slot < 90) {
                    legacyCurios.add(stack.m_41777_());
                }
            } catch (RuntimeException invalidItem) { logUnreadableItem(corpseId, "legacy", slot, invalidItem); }
        }
        // Collected stacks are inserted only after all fixed slots are filled. Any remainder that
        // does not fit is logged with its count.
        for (ItemStack stack : legacyCurios) {
            ItemStack overflow = record.inventory.insertPreservedItemForLoad(stack);
            if (!overflow.m_41619_()) {
                LanvaBex.LOGGER.error("Could not migrate all Curios loot for corpse {}; preserving {} items was impossible",
                        corpseId, overflow.m_41613_());
            }
        }
    }

    private static void logUnreadableItem(UUID corpseId, String section, int slot,
            RuntimeException invalidItem) {
        LanvaBex.LOGGER.error(
                "Skipping unreadable item in persisted corpse {} {} slot {}",
                corpseId, section, slot, invalidItem);
    }

    /**
     * Kind and rig are stored as byte ordinals, which loadSpawn maps back through byId.
     */
    private static CompoundTag saveSpawn(SpawnCorpsePacket packet) {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("CorpseId", packet.corpseId());
        tag.m_128405_("EntityId", packet.entityId());
        tag.m_128362_("ProfileId", packet.profileId());
        tag.m_128359_("EntityType", packet.entityType().toString());
        tag.m_128344_("Kind", (byte) packet.kind().ordinal());
        tag.m_128344_("Rig", (byte) packet.rigProfile().ordinal());
        tag.m_128347_("X", packet.x());
        tag.m_128347_("Y", packet.y());
        tag.m_128347_("Z", packet.z());
        tag.m_128350_("Yaw", packet.bodyYaw());
        tag.m_128350_("Width", packet.width());
        tag.m_128350_("Height", packet.height());
        tag.m_128350_("VisualScale", packet.visualScale());
        tag.m_128379_("Baby", packet.baby());
        tag.m_128379_("LeftArm", packet.mainArmLeft());
        tag.m_128379_("Detached", packet.headDetached());
        tag.m_128379_("HeadCollected", packet.headCollected());
        tag.m_128347_("Vx", packet.velocityX());
        tag.m_128347_("Vy", packet.velocityY());
        tag.m_128347_("Vz", packet.velocityZ());
        tag.m_128365_("Head", packet.headItem().m_41739_(new CompoundTag()));
        tag.m_128365_("Chest", packet.chestItem().m_41739_(new CompoundTag()));
        tag.m_128365_("Legs", packet.legsItem().m_41739_(new CompoundTag()));
        tag.m_128365_("Feet", packet.feetItem().m_41739_(new CompoundTag()));
        tag.m_128365_("Main", packet.mainHandItem().m_41739_(new CompoundTag()));
        tag.m_128365_("Off", packet.offhandItem().m_41739_(new CompoundTag()));
        tag.m_128382_("BloodVisual", packet.bloodSnapshot().toByteArray());
        tag.m_128382_("SyncedVisualData", packet.visualEntityData());
        return tag;
    }

    /**
     * Returns null only when the entity type cannot be parsed. A missing VisualScale defaults to
     * 1, and other missing keys use the tag's default reads.
     */
    private static SpawnCorpsePacket loadSpawn(CompoundTag tag) {
        ResourceLocation type = ResourceLocation.m_135820_(tag.m_128461_("EntityType"));
        if (type == null) return null;
        return new SpawnCorpsePacket(tag.m_128342_("CorpseId"), tag.m_128451_("EntityId"), tag.m_128342_("ProfileId"),
                type, CorpseKind.byId(tag.m_128445_("Kind") & 255),
                CorpseRigProfile.byId(tag.m_128445_("Rig") & 255),
                tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"), tag.m_128457_("Yaw"),
                tag.m_128457_("Width"), tag.m_128457_("Height"),
                tag.m_128441_("VisualScale") ? tag.m_128457_("VisualScale") : 1F,
                tag.m_128471_("Baby"), tag.m_128471_("LeftArm"), tag.m_128471_("Detached"),
                tag.m_128471_("HeadCollected"),
                tag.m_128459_("Vx"), tag.m_128459_("Vy"), tag.m_128459_("Vz"),
                ItemStack.m_41712_(tag.m_128469_("Head")), ItemStack.m_41712_(tag.m_128469_("Chest")),
                ItemStack.m_41712_(tag.m_128469_("Legs")), ItemStack.m_41712_(tag.m_128469_("Feet")),
                ItemStack.m_41712_(tag.m_128469_("Main")), ItemStack.m_41712_(tag.m_128469_("Off")),
                CorpseBloodSnapshot.decode(tag.m_128463_("BloodVisual")),
                tag.m_128463_("SyncedVisualData"));
    }
}
