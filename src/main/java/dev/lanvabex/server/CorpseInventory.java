/*
 * Holds a corpse's items in two lists: a general list whose size is always a whole number of
 * nine-slot rows, and a fixed six-slot equipment list. Arrow loot from CorpseArrowLoot takes the
 * slot indices just past the general list. Two SectionView containers expose the general section
 * (with the arrow slots) and the equipment section to menus, and send reads, removals and writes
 * back to this class's private methods. Most changes end in setChanged, which commits the arrow
 * loot and then notifies the registered listeners. Death-time helpers place loot at seeded random
 * positions, and load-time helpers rebuild the capacity and items from saved data.
 */
package dev.lanvabex.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerListener;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Server-held storage for a corpse: a general section that grows in rows of
 * nine, six equipment slots, and arrow loot shown after the general slots.
 */
public final class CorpseInventory {
    /**
     * Every general capacity is rounded up to a multiple of this, so the general list always holds
     * whole rows.
     */
    public static final int SLOTS_PER_ROW = 9;
    public static final int EQUIPMENT_SIZE = 6;
    /**
     * Indices into the equipment list. canPlaceItem compares the four armor indices with the
     * stack's EquipmentSlot, and both hand indices accept any item that is not an arrow.
     */
    public static final int HEAD_SLOT = 0;
    public static final int CHEST_SLOT = 1;
    public static final int LEGS_SLOT = 2;
    public static final int FEET_SLOT = 3;
    public static final int MAIN_HAND_SLOT = 4;
    public static final int OFF_HAND_SLOT = 5;

    /**
     * 32724 is exactly 3636 rows, so rounding a capacity up to a whole row never goes past this
     * cap.
     */
    public static final int MAX_GENERAL_SLOTS = 32724;
    public static final int MAX_VISIBLE_GENERAL_SLOTS = 32760;

    // Legacy saves kept the general slots, then the six equipment slots, then
    // 36 Curios slots in one list.
    static final int LEGACY_GENERAL_END = 48;
    /**
     * Because the general part ends at 48, the legacy head slot is 48 and the off hand is 53, and
     * the Curios slots run from 54 up to 90, exclusive.
     */
    static final int LEGACY_HEAD_SLOT = LEGACY_GENERAL_END;
    static final int LEGACY_OFF_HAND_SLOT = LEGACY_GENERAL_END + OFF_HAND_SLOT;
    static final int LEGACY_CURIOS_START = LEGACY_GENERAL_END + EQUIPMENT_SIZE;
    static final int LEGACY_CURIOS_END = LEGACY_CURIOS_START + 36;

    /**
     * Gives the arrow loot its corpse and decides menu access in SectionView.
     */
    private final ServerCorpseRecord owner;
    /**
     * Each setChanged notifies these listeners, passing generalView even when only equipment
     * changed.
     */
    private final List<ContainerListener> listeners = new ArrayList<>();
    private final Container generalView = new SectionView(false);
    private final Container equipmentView = new SectionView(true);
    private final CorpseArrowLoot arrowLoot;

    /**
     * Starts with one row. Growing or rearranging replaces the list object rather than resizing
     * it, so no caller should keep a reference to it.
     */
    private NonNullList<ItemStack> general = NonNullList.m_122780_(SLOTS_PER_ROW, ItemStack.f_41583_);
    private final NonNullList<ItemStack> equipment = NonNullList.m_122780_(EQUIPMENT_SIZE, ItemStack.f_41583_);

    CorpseInventory(ServerCorpseRecord owner) {
        this.owner = owner;
        this.arrowLoot = new CorpseArrowLoot(owner);
    }

    /**
     * Null listeners and listeners already present are ignored, so a listener added twice is
     * notified only once.
     */
    public void addListener(ContainerListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(ContainerListener listener) {
        listeners.remove(listener);
    }

    Container generalContainer() {
        return generalView;
    }

    Container equipmentContainer() {
        return equipmentView;
    }

    /**
     * Arrow slots are rounded up to whole rows after the stored general slots. With 18 general
     * slots and 10 arrow slots, (10 + 8) / 9 = 2 rows, so the count is 18 + 18 = 36. With no arrow
     * slots it stays 18.
     */
    public int generalSlotCount() {
        int arrows = arrowLoot.slots();
        return general.size() + ((arrows + SLOTS_PER_ROW - 1) / SLOTS_PER_ROW) * SLOTS_PER_ROW;
    }

    public int visibleGeneralRows() {
        // The division is exact because both parts of generalSlotCount are multiples of nine.
        return generalSlotCount() / SLOTS_PER_ROW;
    }

    public boolean isEmpty() {
        return allEmpty(general) && allEmpty(equipment) && arrowLoot.empty();
    }

    public ItemStack getGeneralItem(int slot) {
        // Indices at or past the end of the general list are shifted into the arrow loot. With 27
        // general slots, slot 30 reads arrow index 3.
        if (validGeneralSlot(slot)) return general.get(slot);
        return arrowLoot.get(slot - general.size());
    }

    public ItemStack getEquipmentItem(int slot) {
        return validEquipmentSlot(slot) ? equipment.get(slot) : ItemStack.f_41583_;
    }

    int storedGeneralSlotCount() {
        return general.size();
    }

    /**
     * Only invalidates the arrow loot. Listeners are not notified until the next setChanged.
     */
    void arrowsChanged() {
        arrowLoot.invalidate();
    }

    void reconcileEmbeddedArrows() {
        arrowLoot.commit();
    }

    /**
     * If the general list holds any item, it can only grow, so loaded items are never dropped. If
     * the list is entirely empty, it is replaced with exactly the rounded capacity, which can be
     * smaller. A request for 10 gives 18 slots.
     */
    void setGeneralCapacityForLoad(int requestedSlots) {
        int capacity = roundedCapacity(requestedSlots);
        if (!allEmpty(general)) {
            ensureGeneralCapacity(capacity);
            return;
        }
        general = NonNullList.m_122780_(capacity, ItemStack.f_41583_);
    }

    /**
     * A slot out of range or a null stack is ignored silently. Otherwise the list grows to cover
     * the slot; slot 20 asks for 21 slots and gets 27.
     */
    void setGeneralItemForLoad(int slot, ItemStack stack) {
        if (slot < 0 || slot >= MAX_GENERAL_SLOTS || stack == null) return;
        ensureGeneralCapacity(slot + 1);
        general.set(slot, stack.m_41777_());
        setChanged();
    }

    /**
     * The count is clamped only by m_41741_, without the cap of 64 that setItem applies in the
     * general section.
     */
    void setEquipmentItem(int slot, ItemStack stack) {
        if (!validEquipmentSlot(slot) || stack == null) return;
        ItemStack stored = stack.m_41777_();
        if (!stored.m_41619_())
            stored.m_41764_(Math.min(stored.m_41613_(), stored.m_41741_()));
        equipment.set(slot, stored);
        setChanged();
    }

    /**
     * Inserts an item into the general section. Matching stacks are topped up
     * before empty slots are used, and the section grows by whole rows when
     * full. Whatever still does not fit is returned.
     */
    public ItemStack insertGeneral(ItemStack source) {
        if (source.m_41619_()) return ItemStack.f_41583_;
        // Arrows are not accepted here and are returned untouched.
        if (source.m_150930_(Items.f_42680_)) return source.m_41777_();
        return insertGeneralUnchecked(source);
    }

    /**
     * Restores an already preserved item while loading. Uses the same placement
     * rules as {@link #insertGeneral} but accepts every item.
     */
    ItemStack insertPreservedItemForLoad(ItemStack source) {
        if (source == null || source.m_41619_()) return ItemStack.f_41583_;
        return insertGeneralUnchecked(source);
    }

    /**
     * Pass one tops up matching stacks to min(64, m_41741_). Pass two fills the first empty slot,
     * and when no slot is empty it adds a row and uses the row's first slot. Example: 100 items
     * with a limit of 64, and a full nine-slot list where slot 0 holds 40 of the same item. Pass
     * one moves 24, leaving 76. The list grows to 18, slot 9 gets 64 and slot 10 gets 12.
     */
    private ItemStack insertGeneralUnchecked(ItemStack source) {
        ItemStack remainder = source.m_41777_();

        for (int slot = 0; slot < general.size() && !remainder.m_41619_(); slot++) {
            ItemStack present = general.get(slot);
            if (present.m_41619_() || !ItemStack.m_150942_(present, remainder)) continue;
            int capacity = Math.min(64, present.m_41741_()) - present.m_41613_();
            if (capacity <= 0) continue;
            int moved = Math.min(capacity, remainder.m_41613_());
            present.m_41769_(moved);
            remainder.m_41774_(moved);
        }

        while (!remainder.m_41619_()) {
            int emptySlot = firstEmptyGeneralSlot();
            if (emptySlot < 0) {
                int previousSize = general.size();
                // Growth fails once the list would pass MAX_GENERAL_SLOTS; the loop stops and the
                // rest is returned to the caller.
                if (!ensureGeneralCapacity(previousSize + SLOTS_PER_ROW)) break;
                emptySlot = previousSize;
            }
            int moved = Math.min(remainder.m_41613_(), Math.min(64, remainder.m_41741_()));
            ItemStack inserted = remainder.m_41777_();
            inserted.m_41764_(moved);
            general.set(emptySlot, inserted);
            remainder.m_41774_(moved);
        }

        setChanged();
        return remainder.m_41619_() ? ItemStack.f_41583_ : remainder;
    }

    // Curios items are stored in the general section.
    public ItemStack insertCurio(ItemStack source) {
        return insertGeneral(source);
    }

    /**
     * Uses the unchecked insert, so arrows held in equipment are moved too. Whatever the general
     * section cannot take stays in its equipment slot.
     */
    void moveEquipmentIntoGeneral() {
        boolean changed = false;
        for (int slot = 0; slot < equipment.size(); slot++) {
            ItemStack stack = equipment.get(slot);
            if (stack.m_41619_()) continue;
            ItemStack remainder = insertGeneralUnchecked(stack);
            equipment.set(slot, remainder.m_41619_() ? ItemStack.f_41583_ : remainder.m_41777_());
            changed = true;
        }
        if (changed) setChanged();
    }

    void arrangeGeneralLootAtDeath(UUID corpseId) {
        arrangeGeneralLootAtDeath(corpseId, 0);
    }

    /**
     * Compacts the general stacks, then scatters them. The new capacity is the stack count plus
     * emptySlots (negative values count as zero), rounded up to a row. Stacks and positions are
     * shuffled with the same generator, and stack i goes to shuffled position i. With 5 stacks and
     * no extra slots, 5 of 9 positions are filled. Equipment and arrow loot are left as they are.
     */
    void arrangeGeneralLootAtDeath(UUID corpseId, int emptySlots) {
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemStack stack : general)
            if (!stack.m_41619_()) stacks.add(stack.m_41777_());

        int capacity = roundedCapacity(stacks.size() + Math.max(0, emptySlots));
        // The seed depends only on the corpse id: the high half XOR the low half rotated left 17
        // bits, XOR a fixed constant. The same id therefore always gives the same layout.
        long seed = corpseId.getMostSignificantBits() ^ Long.rotateLeft(corpseId.getLeastSignificantBits(), 17)
            ^ 0x4C4F4F545F534855L;
        RandomSource random = RandomSource.m_216335_(seed);
        shuffle(stacks, random);

        List<Integer> positions = new ArrayList<>(capacity);
        for (int slot = 0; slot < capacity; slot++) positions.add(slot);
        shuffle(positions, random);

        NonNullList<ItemStack> arranged = NonNullList.m_122780_(capacity, ItemStack.f_41583_);
        for (int index = 0; index < stacks.size(); index++) {
            arranged.set(positions.get(index), stacks.get(index));
        }
        general = arranged;
        setChanged();
    }

    /**
     * Places each non-empty stack in a random empty general slot using the caller's generator. Any
     * stack that finds no slot is returned as overflow. Empty input returns an immutable empty
     * list.
     */
    List<ItemStack> insertBiologicalStacks(List<ItemStack> stacks, RandomSource random) {
        if (stacks.isEmpty()) return List.of();
        List<Integer> empty = new ArrayList<>();
        for (int slot = 0; slot < general.size(); slot++) {
            if (general.get(slot).m_41619_()) empty.add(slot);
        }
        int oldSize = general.size();
        // Grow so that one slot stays free after the new stacks are placed.
        ensureGeneralCapacity(Math.min(MAX_GENERAL_SLOTS, oldSize + Math.max(0, stacks.size() + 1 - empty.size())));
        for (int slot = oldSize; slot < general.size(); slot++) empty.add(slot);
        shuffle(empty, random);

        List<ItemStack> overflow = new ArrayList<>();
        int index = 0;
        for (ItemStack stack : stacks) {
            if (stack.m_41619_()) continue;
            if (index >= empty.size()) overflow.add(stack.m_41777_());
            else general.set(empty.get(index++), stack.m_41777_());
        }
        // Listeners are notified only when at least one stack was placed.
        if (index > 0) setChanged();
        return overflow;
    }

    /**
     * Order: general, then equipment, then the drained arrows. The slots are reset, but neither
     * list shrinks.
     */
    public List<ItemStack> removeAllItems() {
        List<ItemStack> removed = new ArrayList<>();
        collectAndClear(general, removed);
        collectAndClear(equipment, removed);
        removed.addAll(arrowLoot.drain());
        setChanged();
        return removed;
    }

    private ItemStack removeItem(boolean equipmentSection, int slot, int amount) {
        // Arrow slots skip the amount check below, and any amount is passed straight to take.
        if (!equipmentSection && slot >= general.size()) {
            ItemStack result = arrowLoot.take(slot - general.size(), amount);
            if (!result.m_41619_()) setChanged();
            return result;
        }
        NonNullList<ItemStack> section = equipmentSection ? equipment : general;
        if (slot < 0 || slot >= section.size() || amount <= 0) return ItemStack.f_41583_;
        ItemStack present = section.get(slot);
        if (present.m_41619_()) return ItemStack.f_41583_;
        ItemStack removed = present.m_41620_(amount);
        // The slot is reset to f_41583_ once what remains there reports m_41619_.
        if (present.m_41619_()) section.set(slot, ItemStack.f_41583_);
        if (!removed.m_41619_()) setChanged();
        return removed;
    }

    /**
     * Does not call setChanged, so listeners are not told and the arrow loot is not committed. An
     * arrow slot is emptied by taking Integer.MAX_VALUE.
     */
    private ItemStack removeItemNoUpdate(boolean equipmentSection, int slot) {
        if (!equipmentSection && slot >= general.size())
            return arrowLoot.take(slot - general.size(), Integer.MAX_VALUE);
        NonNullList<ItemStack> section = equipmentSection ? equipment : general;
        if (slot < 0 || slot >= section.size()) return ItemStack.f_41583_;
        ItemStack removed = section.get(slot);
        section.set(slot, ItemStack.f_41583_);
        return removed;
    }

    private void setItem(boolean equipmentSection, int slot, ItemStack stack) {
        // A write into an arrow slot goes to the arrow loot, without the null check applied to the
        // other sections.
        if (!equipmentSection && slot >= general.size()) {
            arrowLoot.set(slot - general.size(), stack);
            setChanged();
            return;
        }
        NonNullList<ItemStack> section = equipmentSection ? equipment : general;
        if (slot < 0 || slot >= section.size() || stack == null) return;
        ItemStack stored = stack;
        // The given stack object itself is stored, and its count is lowered to min(64, m_41741_)
        // if it is above that.
        if (!stored.m_41619_()) {
            int maximum = Math.min(64, stored.m_41741_());
            if (stored.m_41613_() > maximum) stored.m_41764_(maximum);
        }
        section.set(slot, stored);
        setChanged();
    }

    private boolean canPlaceItem(boolean equipmentSection, int slot, ItemStack stack) {
        // Arrow slots never accept items. An empty stack is accepted anywhere else, arrows are
        // refused everywhere, and general slots need only a valid index.
        if (!equipmentSection && slot >= general.size()) return false;
        if (stack.m_41619_()) return true;
        if (stack.m_150930_(Items.f_42680_)) return false;
        if (!equipmentSection) return validGeneralSlot(slot);
        return switch (slot) {
            case HEAD_SLOT -> LivingEntity.m_147233_(stack) == EquipmentSlot.HEAD;
            case CHEST_SLOT -> LivingEntity.m_147233_(stack) == EquipmentSlot.CHEST;
            case LEGS_SLOT -> LivingEntity.m_147233_(stack) == EquipmentSlot.LEGS;
            case FEET_SLOT -> LivingEntity.m_147233_(stack) == EquipmentSlot.FEET;
            case MAIN_HAND_SLOT, OFF_HAND_SLOT -> true;
            default -> false;
        };
    }

    /**
     * Commits the arrow loot before notifying, so listeners see the current arrows. Iterating a
     * copy lets a listener add or remove listeners while being notified.
     */
    private void setChanged() {
        arrowLoot.commit();
        for (ContainerListener listener : List.copyOf(listeners)) listener.m_5757_(generalView);
    }

    /**
     * Returns false only when the request passes MAX_GENERAL_SLOTS. The list never shrinks, and
     * growing copies every existing slot into a larger list.
     */
    private boolean ensureGeneralCapacity(int requestedSlots) {
        if (requestedSlots > MAX_GENERAL_SLOTS) return false;
        int capacity = roundedCapacity(requestedSlots);
        if (capacity <= general.size()) return true;
        if (general.size() >= MAX_GENERAL_SLOTS) return false;
        NonNullList<ItemStack> expanded = NonNullList.m_122780_(capacity, ItemStack.f_41583_);
        for (int slot = 0; slot < general.size(); slot++) expanded.set(slot, general.get(slot));
        general = expanded;
        return true;
    }

    private int firstEmptyGeneralSlot() {
        for (int slot = 0; slot < general.size(); slot++)
            if (general.get(slot).m_41619_()) return slot;
        return -1;
    }

    private boolean validGeneralSlot(int slot) {
        return slot >= 0 && slot < general.size();
    }

    private static boolean validEquipmentSlot(int slot) {
        return slot >= 0 && slot < EQUIPMENT_SIZE;
    }

    /**
     * Clamps the request to between 1 and MAX_GENERAL_SLOTS and rounds up to a row: 0 or less
     * gives 9, 10 gives 18, and 32724 stays 32724.
     */
    private static int roundedCapacity(int requestedSlots) {
        int safe = Math.max(1, Math.min(MAX_GENERAL_SLOTS, requestedSlots));
        int rows = (safe + SLOTS_PER_ROW - 1) / SLOTS_PER_ROW;
        return Math.min(MAX_GENERAL_SLOTS, rows * SLOTS_PER_ROW);
    }

    private static boolean allEmpty(List<ItemStack> stacks) {
        for (ItemStack stack : stacks) if (!stack.m_41619_()) return false;
        return true;
    }

    /**
     * The stack objects themselves go to destination, and each slot is reset to f_41583_.
     */
    private static void collectAndClear(NonNullList<ItemStack> source, List<ItemStack> destination) {
        for (int slot = 0; slot < source.size(); slot++) {
            ItemStack stack = source.get(slot);
            if (!stack.m_41619_()) {
                destination.add(stack);
                source.set(slot, ItemStack.f_41583_);
            }
        }
    }

    /**
     * A Fisher–Yates pass from the end that swaps each index with one drawn by m_188503_(index +
     * 1). The order therefore depends only on the generator's state.
     */
    private static <T> void shuffle(List<T> values, RandomSource random) {
        for (int index = values.size() - 1; index > 0; index--) {
            int other = random.m_188503_(index + 1);
            Collections.swap(values, index, other);
        }
    }

    /**
     * One instance per section. The general view's size and indices include the arrow rows, and
     * the equipment view's do not.
     */
    private final class SectionView implements Container {
        private final boolean equipmentSection;

        private SectionView(boolean equipmentSection) {
            this.equipmentSection = equipmentSection;
        }

        @Override
        public int m_6643_() {
            return equipmentSection ? equipment.size() : generalSlotCount();
        }

        @Override
        public boolean m_7983_() {
            // The general view also requires the arrow loot to be empty.
            return allEmpty(equipmentSection ? equipment : general) && (equipmentSection || arrowLoot.empty());
        }

        @Override
        public ItemStack m_8020_(int slot) {
            return equipmentSection ? getEquipmentItem(slot) : getGeneralItem(slot);
        }

        @Override
        public ItemStack m_7407_(int slot, int amount) {
            return CorpseInventory.this.removeItem(equipmentSection, slot, amount);
        }

        @Override
        public ItemStack m_8016_(int slot) {
            return CorpseInventory.this.removeItemNoUpdate(equipmentSection, slot);
        }

        @Override
        public void m_6836_(int slot, ItemStack stack) {
            CorpseInventory.this.setItem(equipmentSection, slot, stack);
        }

        @Override
        public void m_6596_() {
            CorpseInventory.this.setChanged();
        }

        @Override
        public boolean m_6542_(Player player) {
            // Access is refused once the owner is ashed; otherwise it depends on the owner's
            // canAccess.
            return !owner.ashed() && owner.canAccess(player);
        }

        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
            return CorpseInventory.this.canPlaceItem(equipmentSection, slot, stack);
        }

        @Override
        public void m_6211_() {
            NonNullList<ItemStack> section = equipmentSection ? equipment : general;
            for (int slot = 0; slot < section.size(); slot++) section.set(slot, ItemStack.f_41583_);
            // Clearing the general view also drains the arrow loot, and the drained items are
            // discarded.
            if (!equipmentSection) arrowLoot.drain();
            CorpseInventory.this.setChanged();
        }
    }
}
