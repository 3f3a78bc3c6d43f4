/*
 * Counts and randomly removes single items from one or more containers, treating all their slots
 * as one sequence. extract draws up to the quota one item at a time without replacement, so every
 * remaining item is equally likely on each draw. It then removes the chosen amounts from their
 * slots and returns them as stacks. The same seed and the same contents give the same result.
 */
package dev.lanvabex.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public final class AshLootSampler {
    private AshLootSampler() {
    }

    public static long count(Container... sections) {
        long total = 0L;
        for (Container section : sections) {
            for (int slot = 0; slot < section.m_6643_(); slot++) {
                ItemStack stack = section.m_8020_(slot);
                if (!stack.m_41619_()) total += Math.max(0, stack.m_41613_());
            }
        }
        return total;
    }

    public static List<ItemStack> extract(long quota, long seed, Container... sections) {
        int size = 0;
        for (Container section : sections) size += section.m_6643_();
        // Fenwick tree of per-slot item counts, used to draw single items weighted by stack size.
        long[] weights = new long[size + 1];
        int[] chosen = new int[size];
        int index = 0;
        long total = 0L;
        for (Container section : sections) {
            for (int slot = 0; slot < section.m_6643_(); slot++) {
                ItemStack stack = section.m_8020_(slot);
                int count = stack.m_41619_() ? 0 : Math.max(0, stack.m_41613_());
                add(weights, ++index, count);
                total += count;
            }
        }
        Random random = new Random(seed);
        // The loop draws min(quota, total) times, and a negative quota gives no draws. Each draw
        // lowers the total and the slot's weight, so no slot is drawn past its count.
        for (long n = Math.min(Math.max(0L, quota), total); n > 0L; n--) {
            long pick = random.nextLong(total) + 1L;
            int pos = 0;
            // Descend the tree to find the slot holding the picked item.
            for (int bit = Integer.highestOneBit(size); bit != 0; bit >>= 1) {
                int next = pos + bit;
                if (next <= size && weights[next] < pick) {
                    pos = next;
                    pick -= weights[next];
                }
            }
            // After the descent, pos is the zero-based index of the chosen slot. For slot counts
            // 3, 0, 2 and pick 4, the walk passes node 2 (weight 3, pick becomes 1), stops at node
            // 3 (weight 2), and lands on index 2.
            chosen[pos]++;
            add(weights, pos + 1, -1L);
            total--;
        }
        List<ItemStack> drops = new ArrayList<>();
        index = 0;
        for (Container section : sections) {
            for (int slot = 0; slot < section.m_6643_(); slot++) {
                int amount = chosen[index++];
                if (amount > 0) drops.add(section.m_7407_(slot, amount));
            }
        }
        return drops;
    }

    private static void add(long[] tree, int index, long amount) {
        for (; index < tree.length; index += index & -index) tree[index] += amount;
    }
}
