// Stand-in for the game's (or its loader's) net.minecraft.world.entity.player.Inventory, for corpsebound's build and runs.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

// Slots 0-35 are the main inventory (0-8 the hotbar), 36-39 the armor (feet to head), 40 the off hand.
public class Inventory implements Container {
    public final NonNullList<ItemStack> items = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> armor = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> offhand = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public final Player f_35978_;
    public int selected;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    public ItemStack getSelected() { return items.get(selected); }

    /** Each stack's item ticks in the player's inventory, given its index in its own list and whether it is held. */
    public void tick() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack stack = list.get(i);
                if (!stack.m_41619_()) stack.m_41720_().m_6883_(stack, f_35978_.m_9236_(), f_35978_, i, list == items && i == selected);
            }
        }
    }

    /** A slot whose stack can take more of this stack: the selected slot, the off hand, then the main slots; or -1. */
    public int m_36050_(ItemStack stack) {
        if (hasRemainingSpaceForItem(items.get(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(offhand.get(0), stack)) return 40;
        for (int i = 0; i < items.size(); i++)
            if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return -1;
    }

    private boolean hasRemainingSpaceForItem(ItemStack present, ItemStack stack) {
        return !present.m_41619_() && ItemStack.m_150942_(present, stack)
                && present.m_41613_() < Math.min(present.m_41741_(), m_6893_());
    }

    /** The first empty main slot, or -1. */
    public int m_36062_() {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).m_41619_()) return i;
        return -1;
    }

    /** Moves as much of the stack as fits into the inventory, shrinking it; true when all of it went in. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int slot;
        while (!stack.m_41619_() && (slot = m_36050_(stack)) >= 0) {
            ItemStack present = m_8020_(slot);
            int moved = Math.min(stack.m_41613_(), Math.min(present.m_41741_(), m_6893_()) - present.m_41613_());
            present.m_41769_(moved);
            stack.m_41774_(moved);
        }
        while (!stack.m_41619_() && (slot = m_36062_()) >= 0) {
            items.set(slot, stack.m_41620_(Math.min(stack.m_41613_(), Math.min(stack.m_41741_(), m_6893_()))));
        }
        return stack.m_41619_();
    }

    public boolean contains(ItemStack stack) {
        for (List<ItemStack> list : compartments)
            for (ItemStack present : list)
                if (!present.m_41619_() && ItemStack.m_150942_(present, stack)) return true;
        return false;
    }

    private NonNullList<ItemStack> compartment(int slot) {
        return slot < 36 ? items : slot < 40 ? armor : offhand;
    }

    private int offset(int slot) {
        return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40;
    }

    @Override public int m_6643_() { return 41; }

    @Override
    public boolean m_7983_() {
        for (List<ItemStack> list : compartments)
            for (ItemStack present : list)
                if (!present.m_41619_()) return false;
        return true;
    }

    @Override public ItemStack m_8020_(int slot) { return compartment(slot).get(offset(slot)); }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack present = m_8020_(slot);
        return present.m_41619_() || amount <= 0 ? ItemStack.f_41583_ : present.m_41620_(amount);
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack present = m_8020_(slot);
        compartment(slot).set(offset(slot), ItemStack.f_41583_);
        return present;
    }

    @Override public void m_6836_(int slot, ItemStack stack) { compartment(slot).set(offset(slot), stack); }
    @Override public void m_6596_() {}
    @Override public boolean m_6542_(Player player) { return !f_35978_.m_213877_() && player.m_20238_(f_35978_.m_20182_()) <= 64.0; }

    @Override
    public void m_6211_() {
        for (NonNullList<ItemStack> list : compartments) list.clear();
    }
}
