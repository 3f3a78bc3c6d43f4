package dev.lanvabex.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The container a looted corpse panel actually shows: a live view over the {@link CorpseInventory}
 * rather than a copy, so every change made through the menu lands on the real corpse data.
 *
 * <p>The view packs the occupied slots from the front, followed by empty slots. The packing order is
 * deterministically scrambled by the corpse id, so the layout is mixed rather than sorted, yet the
 * same for the same corpse.
 */
final class CorpseMenuContainer implements Container {

    private static final int SLOTS_PER_ROW = 9;
    private static final int MINIMUM_ROWS = 1;
    private static final int MAXIMUM_ROWS = 6;
    private static final long ORDER_SALT = 0x434F525053455F4DL;
    private static final int UNMAPPED = -1;

    private final Container backing;
    /** View slot to backing slot; {@link #UNMAPPED} where no backing slot is shown. */
    private final int[] backingSlots;
    private final int rows;

    /**
     * The layout is fixed here, so later changes to which backing slots hold items do not remap
     * the view.
     */
    CorpseMenuContainer(CorpseInventory backing, UUID corpseId) {
        this.backing = backing.generalContainer();
        List<Integer> occupied = new ArrayList<>();
        // Empty slots below 48 are placed before the other empty slots; each group is shuffled by the
        // corpse id.
        List<Integer> emptyUpFront = new ArrayList<>();
        List<Integer> emptyAtEnd = new ArrayList<>();
        for (int slot = 0; slot < this.backing.m_6643_(); slot++) {
            if (!this.backing.m_8020_(slot).m_41619_()) {
                occupied.add(slot);
            } else if (slot >= 0 && slot < 48) {
                emptyUpFront.add(slot);
            } else {
                emptyAtEnd.add(slot);
            }
        }
        // Ties on the key fall back to the slot number, so the order stays total and repeatable.
        java.util.Comparator<Integer> order = Comparator.comparingLong((Integer slot) -> orderKey(corpseId, slot))
                .thenComparingInt(Integer::intValue);
        occupied.sort(order);
        emptyUpFront.sort(order);
        emptyAtEnd.sort(order);
        // Rows come from the occupied count only, clamped to 1..6. For example, 0 items gives 1
        // row and 10 items gives 2 rows of 18 view slots.
        this.rows = Math.max(MINIMUM_ROWS, Math.min(MAXIMUM_ROWS, (occupied.size() + SLOTS_PER_ROW - 1) / SLOTS_PER_ROW));
        this.backingSlots = new int[this.rows * SLOTS_PER_ROW];
        // View slots left unfilled stay UNMAPPED, so they read as empty and ignore writes.
        Arrays.fill(this.backingSlots, UNMAPPED);
        int view = 0;
        for (int slot : occupied) {
            this.backingSlots[view++] = slot;
        }
        for (int slot : emptyUpFront) {
            // Empty slots only take the view slots the occupied ones left over.
            if (view >= this.backingSlots.length) {
                break; // remaining empty slots are left out of the view
            }
            this.backingSlots[view++] = slot;
        }
        for (int slot : emptyAtEnd) {
            if (view >= this.backingSlots.length) {
                break;
            }
            this.backingSlots[view++] = slot;
        }
    }

    int rows() {
        return this.rows;
    }

    @Override
    public int m_6643_() {
        return this.backingSlots.length;
    }

    @Override
    public boolean m_7983_() {
        // Only shown slots count, so items in backing slots outside the view are ignored.
        for (int slot : this.backingSlots) {
            if (slot != UNMAPPED && !this.backing.m_8020_(slot).m_41619_()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack m_8020_(int viewSlot) {
        int backingSlot = backingSlot(viewSlot);
        return backingSlot == UNMAPPED ? ItemStack.f_41583_ : this.backing.m_8020_(backingSlot);
    }

    @Override
    public ItemStack m_7407_(int viewSlot, int amount) {
        int backingSlot = backingSlot(viewSlot);
        return backingSlot == UNMAPPED ? ItemStack.f_41583_ : this.backing.m_7407_(backingSlot, amount);
    }

    @Override
    public ItemStack m_8016_(int viewSlot) {
        int backingSlot = backingSlot(viewSlot);
        return backingSlot == UNMAPPED ? ItemStack.f_41583_ : this.backing.m_8016_(backingSlot);
    }

    @Override
    public void m_6836_(int viewSlot, ItemStack stack) {
        int backingSlot = backingSlot(viewSlot);
        if (backingSlot != UNMAPPED) {
            this.backing.m_6836_(backingSlot, stack);
        }
    }

    /** Same stack limit as the backing inventory. */
    @Override
    public int m_6893_() {
        return this.backing.m_6893_();
    }

    @Override
    public void m_6596_() {
        this.backing.m_6596_();
    }

    @Override
    public boolean m_6542_(Player player) {
        return this.backing.m_6542_(player);
    }

    @Override
    public void m_5856_(Player player) {
        this.backing.m_5856_(player);
    }

    @Override
    public void m_5785_(Player player) {
        this.backing.m_5785_(player);
    }

    @Override
    public boolean m_7013_(int viewSlot, ItemStack stack) {
        int backingSlot = backingSlot(viewSlot);
        return backingSlot != UNMAPPED && this.backing.m_7013_(backingSlot, stack);
    }

    @Override
    public boolean m_271862_(Container target, int viewSlot, ItemStack stack) {
        int backingSlot = backingSlot(viewSlot);
        return backingSlot != UNMAPPED && this.backing.m_271862_(target, backingSlot, stack);
    }

    @Override
    public void m_6211_() {
        // Clears only the backing slots shown in the view.
        for (int slot : this.backingSlots) {
            if (slot != UNMAPPED) {
                this.backing.m_6836_(slot, ItemStack.f_41583_);
            }
        }
    }

    private int backingSlot(int viewSlot) {
        // Out-of-range indices read as unmapped instead of throwing.
        return viewSlot >= 0 && viewSlot < this.backingSlots.length ? this.backingSlots[viewSlot] : UNMAPPED;
    }

    private static long orderKey(UUID corpseId, int slot) {
        // The key depends only on the corpse id and the slot, so the same corpse always sorts the
        // same way. Using slot + 1 keeps slot 0 from dropping the multiplier term.
        long z = corpseId.getMostSignificantBits() ^ Long.rotateLeft(corpseId.getLeastSignificantBits(), 29) ^ ORDER_SALT
                ^ (0x9E3779B97F4A7C15L * (slot + 1L));
        // Two xor-shift-multiply rounds spread the bits so that nearby slot numbers get unrelated
        // keys.
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
