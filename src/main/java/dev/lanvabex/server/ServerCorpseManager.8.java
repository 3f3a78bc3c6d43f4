package dev.lanvabex.server;
import dev.lanvabex.LanvaBex;
import dev.lanvabex.config.ServerConfig;
import dev.lanvabex.network.SpawnCorpsePacket;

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
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Per-server corpse and grave bookkeeping kept in static state. Every public path reaches it
 * through state(server).
 */
public final class ServerCorpseManager {
    /** Keyed by server identity, one state per running server. */
    private static final Map<MinecraftServer, State> STATES = new IdentityHashMap<>();

    /**
     * This order fixes the equipment indices 0 to 5 used by equipmentSlot, withEquipment and
     * emptyEquipment. captureNpcArmor treats indices 0 to 3 as armor, so reordering these entries
     * changes which items count as armor.
     */
    private static final List<EquipmentSlot> SNAPSHOT_SLOTS = List.of(
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET,
            EquipmentSlot.MAINHAND,
            EquipmentSlot.OFFHAND
    );

    /**
     * Mutates drops. An entity is removed once its whole stack fits in the corpse, or is given
     * only the part that did not fit. Whatever stays in drops still lands in the world.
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
     * Returns 0 for an expected stack that fails m_41619_. Otherwise it sums the counts of every
     * drop that matches expected under m_150942_.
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
     * Removes up to count matching items across drop entities, in iteration order, and returns how
     * many were removed. Example: count 5 with matching drops of 3 and 4 removes the first entity,
     * leaves the second holding 1 and returns 5.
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
                // A shrunk copy is handed to the entity, so the stack it held before is left
                // unchanged.
                ItemStack reduced = stored.m_41777_();
                reduced.m_41774_(remove);
                entity.m_32045_(reduced);
            }
        }
        return count - remaining;
    }

    /**
     * False when either stack fails m_41619_ or the two differ under m_41656_. Items that fail
     * m_41763_ need an exact m_150942_ match.
     */
    static boolean isSameMobEquipment(ItemStack dropped, ItemStack equipped) {
        if (dropped.m_41619_() || equipped.m_41619_() || !ItemStack.m_41656_(dropped, equipped)) {
            return false;
        }
        if (!dropped.m_41763_()) {
            return ItemStack.m_150942_(dropped, equipped);
        }
        // Copies are used so that zeroing the damage does not alter the caller's stacks.
        ItemStack consistentDrop = dropped.m_41777_();
        ItemStack consistentEquipment = equipped.m_41777_();
        consistentDrop.m_41721_(0);
        consistentEquipment.m_41721_(0);
        // Damageable items are compared as if both were undamaged.
        return ItemStack.m_150942_(consistentDrop, consistentEquipment);
    }

    /**
     * Returns how many items of stored are accounted for. If the world refuses the spawned entity,
     * the stack goes into the corpse's general loot, and only the part that fit is counted.
     * Example: 10 items with 6 fitting returns 6.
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
        // Spawned 0.2 blocks above the entity's position, holding a copy so stored stays
        // untouched.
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
     * Copies are taken, so later changes to the entity's equipment do not alter the snapshot.
     */
    private static List<ItemStack> snapshotEquipment(LivingEntity entity) {
        List<ItemStack> equipment = new ArrayList<>(SNAPSHOT_SLOTS.size());
        for (EquipmentSlot slot : SNAPSHOT_SLOTS) {
            equipment.add(entity.m_6844_(slot).m_41777_());
        }
        return equipment;
    }

    /**
     * Scans every inventory slot and keeps copies of the head items, in slot order.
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

    /**
     * Example: the player carried 2 matching heads and still holds 1 after death. That leaves an
     * allowance of 1, so the first dropped head stack of 3 is trimmed to 1 and later matching head
     * drops are removed.
     */
    private static void suppressGeneratedPlayerHeads(
            List<ItemStack> preexisting,
            List<ItemStack> retainedAfterDeath,
            Collection<ItemEntity> drops
    ) {
        // Only heads the player already carried may drop; heads still held after death use up that allowance first.
        List<ItemStack> allowance = new ArrayList<>(preexisting.size());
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
     * Shrinks matching allowance entries in list order and returns how many of stored are covered.
     * The result is never more than stored's count.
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
     * Returns a mutable list with one empty stack per SNAPSHOT_SLOTS entry.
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
     * Returns an empty stack for empty, head or vanishing items, and otherwise a copy.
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
     * Player corpses are skipped. For each armor index the policy decides whether the piece can be
     * collected. With an equipment menu, a refused piece is kept aside through
     * retainUnlootableArmor and its slot is left empty. Without a menu, a refused piece is placed
     * nowhere. Anything insertGeneral cannot fit is ignored.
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
     * Maps indices 0 to 5 straight through, and any other index throws.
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

    /**
     * Needs at least six entries in SNAPSHOT_SLOTS order. A shorter list throws
     * IndexOutOfBoundsException.
     */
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
     * The new state is stored before records are loaded, so any lookup for this server made during
     * loading returns this same state instead of building another.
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
        // The first record loaded for an id wins, and ids are checked against both corpses and
        // graves. A later duplicate is discarded and the data is marked dirty, so the next save
        // leaves it out.
        for (Tag value : data.recordsForManagerLoad()) {
            // Every saved entry is assumed to be a compound tag. Any other kind throws
            // ClassCastException.
            CompoundTag tag = (CompoundTag) value;
            if (BuriedGraveRecord.isSavedGrave(tag)) {
                BuriedGraveRecord grave = BuriedGraveRecord.loadPersistent(tag);
                if (grave == null) {
                    // Unreadable records are kept and written back on every save.
                    created.unresolvedRecords.add(tag);
                    LanvaBex.LOGGER.error("Preserving an unreadable grave record instead of deleting it");
                    continue;
                }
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
            if (!created.records.containsKey(record.corpseId()) && !created.graves.containsKey(record.corpseId())) {
                // Both migrations use the same overworld game time taken at load.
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
                // Fully buried corpses join the buried set and the burial audit. All others join
                // the active set.
                if (record.fullyBuried()) {
                    created.buriedCorpseIds.add(record.corpseId());
                    registerBurialAudit(created, record.corpseId());
                } else {
                    created.activeCorpseIds.add(record.corpseId());
                }
                // The raw loaded tag is cached, so unchanged records are written back without
                // being serialized again.
                created.persistedRecordCache.put(record.corpseId(), tag);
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
        // When nothing was migrated or discarded, the first persist call writes nothing.
        created.persistentDirty = migratedBurialDecay || migratedSkeletonDecay || discardedDuplicateOwnership;
        return created;
    }

    /**
     * Does nothing during a tick batch or while not dirty. Each dirty id is saved again from its
     * active record, else from its grave. If neither exists, its cache entry is dropped, which is
     * how removals leave the saved data. Active records and graves with no cache entry are then
     * serialized. Unreadable records are written first, followed by the cache in insertion order.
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
     * Only records whose "CorpseId" entry exists and equals corpseId are dropped.
     */
    private static void removeUnresolvedDuplicate(State state, UUID corpseId) {
        state.unresolvedRecords.removeIf(value -> value.m_128403_("CorpseId")
                && corpseId.equals(value.m_128342_("CorpseId")));
    }

    private static final class State {
        private final CorpseDeadlineQueue ashDeadlines = new CorpseDeadlineQueue();
        private int scheduledAshMinutes = -1;
        /** While set, persist() defers saving. */
        private boolean tickBatch;
        private boolean removalsPendingSave;
        private Map<ResourceKey<Level>, Map<Long, Set<Long>>> physicsTerrainChanges = new HashMap<>();
        private final Map<UUID, ServerCorpseRecord> records = new LinkedHashMap<>();
        private final Map<UUID, BuriedGraveRecord> graves = new LinkedHashMap<>();
        private final Set<UUID> activeCorpseIds = new LinkedHashSet<>();
        private final Set<UUID> buriedCorpseIds = new LinkedHashSet<>();
        private final Map<UUID, CompoundTag> persistedRecordCache = new LinkedHashMap<>();
        private final Set<UUID> dirtyPersistentIds = new LinkedHashSet<>();
        private final PriorityQueue<DecayDeadline> surfaceDecayQueue = new PriorityQueue<>();
        private final PriorityQueue<DecayDeadline> buriedDecayQueue = new PriorityQueue<>();
        private final Map<UUID, Long> surfaceDecayDeadlines = new LinkedHashMap<>();
        private final Map<UUID, Long> buriedDecayDeadlines = new LinkedHashMap<>();
        /** Burial audit work split into 20 buckets. */
        private final List<Set<UUID>> burialAuditBuckets = new ArrayList<>(20);
        private final Map<UUID, PendingDeath> pendingDrops = new LinkedHashMap<>();
        private final Map<UUID, PendingMenuRefresh> pendingMenuRefreshes = new LinkedHashMap<>();
        private final Set<UUID> pendingEmptyAnimalHarvests = new LinkedHashSet<>();
        private final Map<UUID, Long> lastClientSyncRequestTick = new LinkedHashMap<>();
        private final Map<UUID, Long> lastCarryStartRequestTick = new LinkedHashMap<>();
        private final Map<UUID, Long> lastBurialStepTick = new LinkedHashMap<>();
        private final Map<UUID, Integer> burialVisualRemovalTick = new LinkedHashMap<>();
        private final Map<UUID, UUID> corpseByCarrier = new LinkedHashMap<>();
        private final Map<UUID, UUID> carrierByCorpse = new LinkedHashMap<>();
        private final Map<UUID, Set<UUID>> knownCorpsesByPlayer = new LinkedHashMap<>();
        private final Map<UUID, Set<UUID>> knownPlayersByCorpse = new LinkedHashMap<>();
        private final Map<BurialLocation, Block> disturbedBurialBlocks = new LinkedHashMap<>();
        private final Set<BurialLocation> confirmedBurialBreaks = new HashSet<>();
        // Saved records that could not be read; written back unchanged on save.
        private final List<CompoundTag> unresolvedRecords = new ArrayList<>();
        private final CorpseSavedData savedData;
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

    private record PendingDeath(
            UUID corpseId,
            boolean player,
            boolean captureLoot,
            List<ItemStack> equipment,
            List<ItemStack> playerHeads,
            Set<UUID> curioDropIds
    ) {
    }

    private record PendingMenuRefresh(UUID corpseId, int containerId) {
    }

    record BurialTarget(BlockPos block, double surfaceY, BlockState state) {
    }

    private record BurialLocation(ResourceKey<Level> dimension, long blockPosition) {
    }

    private record CorpsePlayerProximity(
            boolean observed,
            boolean everyoneDeparted,
            boolean withinForceLoadedRadius
    ) {
    }

    /**
     * Ordered by game time. Ties are broken by signed comparison of the UUID halves, so two
     * deadlines compare equal only when they share both id and time.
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
