/*
 * Presents the arrows stored on a ServerCorpseRecord as a short list of slots, putting arrows
 * whose recovery stacks match under m_150942_ into groups of at most kind.m_41741_ ids each. Reads
 * go through sync, which rebuilds the groups only after invalidate has marked them dirty.
 * Surviving ids stay in their old groups, and groups are never removed, so slot indices stay
 * stable. Writes (take, set, drain) edit a group's stack and then call commit. commit trims each
 * group's ids down to that stack's m_41613_, deletes the trimmed arrows from the owner and
 * notifies ServerCorpseManager.
 */
package dev.lanvabex.server;

import dev.lanvabex.CorpseArrow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

final class CorpseArrowLoot {
    /**
     * One slot: kind is the template that arrows are matched against, ids are the arrows counted
     * in the slot, and stack is what the slot shows, which sync rebuilds from kind.
     */
    private static final class Group {
        ItemStack kind;
        final List<UUID> ids = new ArrayList<>();
        ItemStack stack = ItemStack.f_41583_;

        Group(ItemStack kind) {
            this.kind = kind.m_41777_();
            this.kind.m_41764_(1);
        }
    }

    private final ServerCorpseRecord owner;
    private final List<Group> groups = new ArrayList<>();
    /**
     * Starts dirty so that the first read builds the groups.
     */
    private boolean dirty = true;

    CorpseArrowLoot(ServerCorpseRecord owner) {
        this.owner = owner;
    }

    /**
     * Only sets the flag; the rebuild waits until the next read.
     */
    void invalidate() {
        dirty = true;
    }

    private void sync() {
        if (!dirty) return;
        dirty = false;
        // dirty is cleared before the owner check, so with a null owner the groups stay as they
        // are and no retry happens.
        if (owner == null) return;
        Set<UUID> live = new HashSet<>();
        for (CorpseArrow arrow : owner.arrows()) {
            if (!arrow.recovery().m_41619_()) live.add(arrow.id());
        }

        Set<UUID> assigned = new HashSet<>();
        for (Group group : groups) {
            // A group emptied here is kept, so it can later be reused for another kind without
            // shifting indices.
            group.ids.removeIf(id -> !live.contains(id));
            assigned.addAll(group.ids);
        }

        // An unassigned arrow goes to the first matching group with room, else to the first
        // emptied group, else to a new group; if m_41741_ is 2, a third matching arrow opens
        // another group.
        for (CorpseArrow arrow : owner.arrows()) {
            ItemStack recovery = arrow.recovery();
            if (recovery.m_41619_() || assigned.contains(arrow.id())) continue;

            Group candidate = null;
            for (Group group : groups) {
                if (group.ids.size() >= group.kind.m_41741_()) continue;
                if (ItemStack.m_150942_(group.kind, recovery)) {
                    candidate = group;
                    break;
                }
            }

            if (candidate == null) {
                // Reuse the first emptied group for the new item kind.
                for (Group group : groups) {
                    if (!group.ids.isEmpty()) continue;
                    candidate = group;
                    candidate.kind = recovery.m_41777_();
                    candidate.kind.m_41764_(1);
                    break;
                }
            }
            if (candidate == null) {
                candidate = new Group(recovery);
                groups.add(candidate);
            }
            candidate.ids.add(arrow.id());
            assigned.add(arrow.id());
        }

        // Every stack is rebuilt from kind with m_41764_(ids.size()), so edits to a stack that
        // were not committed are lost here.
        for (Group group : groups) {
            group.stack = group.ids.isEmpty() ? ItemStack.f_41583_ : group.kind.m_41777_();
            if (!group.stack.m_41619_()) group.stack.m_41764_(group.ids.size());
        }
    }

    int slots() {
        sync();
        return groups.size();
    }

    ItemStack get(int index) {
        sync();
        // Returns the group's own stack object, not a copy; take relies on this, because commit
        // reads that same object after the split.
        return index < 0 || index >= groups.size() ? ItemStack.f_41583_ : groups.get(index).stack;
    }

    boolean empty() {
        sync();
        // Also true when there are no groups at all.
        return groups.stream().allMatch(group -> group.ids.isEmpty());
    }

    ItemStack take(int index, int amount) {
        if (amount <= 0) return ItemStack.f_41583_;
        ItemStack current = get(index);
        if (current.m_41619_()) return ItemStack.f_41583_;
        // The split changes the group's stack in place, and commit then trims ids to whatever
        // m_41613_ that stack reports afterwards.
        ItemStack result = current.m_41620_(amount);
        commit();
        return result;
    }

    void set(int index, ItemStack stack) {
        sync();
        if (index < 0 || index >= groups.size() || stack == null) return;
        Group group = groups.get(index);
        // Rejects stacks that don't match kind or that hold more than ids.size(), so a slot can
        // only shrink and never gains arrows; null and out-of-range calls do nothing.
        if (!stack.m_41619_() && (!ItemStack.m_150942_(group.kind, stack)
                || stack.m_41613_() > group.ids.size())) {
            return;
        }
        group.stack = stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41777_();
        commit();
    }

    void commit() {
        if (dirty) sync();
        if (owner == null) return;
        Set<UUID> removed = new HashSet<>();
        for (Group group : groups) {
            int targetCount;
            if (group.stack.m_41619_()) targetCount = 0;
            else if (ItemStack.m_150942_(group.kind, group.stack)) {
                // Ids are removed from the tail; with 4 ids and a stack whose m_41613_ is 1, the
                // last 3 arrows are removed.
                targetCount = Math.min(group.ids.size(), group.stack.m_41613_());
            } else {
                // A stack that no longer matches kind counts as zero, which removes every arrow in
                // the group.
                targetCount = 0;
            }
            while (group.ids.size() > targetCount) {
                removed.add(group.ids.remove(group.ids.size() - 1));
            }
            if (targetCount == 0) group.stack = ItemStack.f_41583_;
        }
        // ServerCorpseManager is notified only when at least one arrow was actually removed.
        if (!removed.isEmpty()) {
            owner.arrows().removeIf(arrow -> removed.contains(arrow.id()));
            ServerCorpseManager.embeddedArrowLootChanged(owner);
        }
    }

    List<ItemStack> drain() {
        sync();
        List<ItemStack> drops = new ArrayList<>();
        for (Group group : groups) {
            // Each non-empty stack is copied out and then emptied, so the commit that follows
            // removes every arrow held in a group.
            if (!group.stack.m_41619_()) drops.add(group.stack.m_41777_());
            group.stack = ItemStack.f_41583_;
        }
        commit();
        return drops;
    }
}
