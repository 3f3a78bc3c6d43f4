/*
 * Runs a three-hit ash harvest. The item total is fixed once by initialize. Each hit that ready
 * allows takes that hit's quota, and accepted records the hit and starts a 10-tick cooldown. Drops
 * from a hit are held as copies in a pending container until drain empties it, and queue refuses
 * new drops while any remain. save and load keep the total, the hit count and the pending stacks,
 * but not the cooldown tick.
 */
package dev.lanvabex.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public final class AshHarvestState {
    /**
     * -1 means the total is not yet set, and initialize fills it only while it is still -1.
     */
    private long initialItems = -1L;
    private int hits;
    private long nextHitTick;
    private SimpleContainer pending = new SimpleContainer(0);

    public SimpleContainer pending() {
        return pending;
    }

    public boolean hasPending() {
        return !pending.m_7983_();
    }

    /**
     * Only non-empty stacks are kept, and each is copied, so later changes to the caller's stacks
     * do not reach the pending output.
     */
    public void queue(List<ItemStack> drops) {
        if (hasPending()) {
            throw new IllegalStateException("Drain ash output before another harvest");
        }
        pending = new SimpleContainer(drops.stream()
                .filter(stack -> !stack.m_41619_())
                .map(ItemStack::m_41777_)
                .toArray(ItemStack[]::new));
    }

    /**
     * Each stack is taken out of its slot as it is collected, so the container is empty afterwards
     * and hasPending returns false.
     */
    public List<ItemStack> drain() {
        List<ItemStack> result = new ArrayList<>();
        for (int slot = 0; slot < pending.m_6643_(); slot++) {
            ItemStack stack = pending.m_8016_(slot);
            if (!stack.m_41619_()) result.add(stack);
        }
        return result;
    }

    public void initialize(long count) {
        if (initialItems < 0L) initialItems = Math.max(0L, count);
    }

    public boolean ready(long time) {
        return hits < 3 && time >= nextHitTick;
    }

    public long quota() {
        if (initialItems < 0L || hits >= 3) return 0L;
        // The share for a hit is the difference of two cumulative tenths. For 25 items the
        // cumulative values are 2, 5 and 7, so the three hits take 2, 3 and 2 items.
        return tenth(initialItems, hits + 1) - tenth(initialItems, hits);
    }

    // Cumulative share of the total for the given hit count, in tenths, without overflowing.
    private static long tenth(long total, int hit) {
        // Splitting the total into total / 10 and total % 10 gives floor(total * hit / 10) without
        // computing total * hit.
        return total / 10L * hit + total % 10L * hit / 10L;
    }

    public void accepted(long time) {
        hits = Math.min(3, hits + 1);
        nextHitTick = time + 10L;
    }

    public int hits() {
        return hits;
    }

    public boolean finished() {
        return hits == 3;
    }

    public void save(CompoundTag tag) {
        tag.m_128356_("AshInitialItems", initialItems);
        tag.m_128405_("AshHarvestHits", hits);
        ListTag items = new ListTag();
        for (int slot = 0; slot < pending.m_6643_(); slot++) {
            ItemStack item = pending.m_8020_(slot);
            if (!item.m_41619_()) items.add(item.m_41739_(new CompoundTag()));
        }
        tag.m_128365_("AshPendingOutput", items);
    }

    public void load(CompoundTag tag) {
        initialItems = tag.m_128441_("AshInitialItems") ? Math.max(-1L, tag.m_128454_("AshInitialItems")) : -1L;
        hits = Math.max(0, Math.min(3, tag.m_128451_("AshHarvestHits")));
        // The cooldown is not saved, so a loaded state can take its next hit at once.
        nextHitTick = 0L;
        ListTag items = tag.m_128437_("AshPendingOutput", 10);
        ItemStack[] stacks = new ItemStack[items.size()];
        for (int index = 0; index < stacks.length; index++) stacks[index] = ItemStack.m_41712_(items.m_128728_(index));
        pending = new SimpleContainer(stacks);
    }
}
