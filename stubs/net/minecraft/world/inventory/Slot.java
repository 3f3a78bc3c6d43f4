// Stand-in for the game's (or its loader's) net.minecraft.world.inventory.Slot, for corpsebound's build and runs.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container f_40218_;
    private final int slot;
    public int f_40219_;
    public final int f_40220_;
    public final int f_40221_;
    private ResourceLocation backgroundAtlas;
    private ResourceLocation backgroundSprite;

    public Slot(Container container, int slot, int x, int y) {
        this.f_40218_ = container;
        this.slot = slot;
        this.f_40220_ = x;
        this.f_40221_ = y;
    }

    public int m_150661_() {
        return slot;
    }

    public ItemStack m_7993_() {
        return f_40218_.m_8020_(slot);
    }

    public boolean m_6657_() {
        return !m_7993_().m_41619_();
    }

    public void m_5852_(ItemStack stack) {
        f_40218_.m_6836_(slot, stack);
        m_6654_();
    }

    public void m_6654_() {
        f_40218_.m_6596_();
    }

    public ItemStack m_6201_(int amount) {
        return f_40218_.m_7407_(slot, amount);
    }

    public boolean m_5857_(ItemStack stack) {
        return true;
    }

    public boolean m_8010_(Player player) {
        return true;
    }

    public boolean m_6659_() {
        return true;
    }

    public int m_6641_() {
        return f_40218_.m_6893_();
    }

    public int m_5866_(ItemStack stack) {
        return Math.min(m_6641_(), stack.m_41741_());
    }

    public void m_142406_(Player player, ItemStack taken) {
        m_6654_();
    }

    /** Puts up to amount of stack into this slot; returns what is left of stack. */
    public ItemStack safeInsert(ItemStack stack, int amount) {
        if (stack.m_41619_() || !m_5857_(stack)) {
            return stack;
        }
        ItemStack present = m_7993_();
        int moved = Math.min(Math.min(amount, stack.m_41613_()), m_5866_(stack) - present.m_41613_());
        if (moved <= 0) {
            return stack;
        }
        if (present.m_41619_()) {
            m_5852_(stack.m_41620_(moved));
        } else if (ItemStack.m_150942_(present, stack)) {
            stack.m_41774_(moved);
            present.m_41769_(moved);
            m_5852_(present);
        }
        return stack;
    }

    /** Takes up to amount out of this slot, if the player may. */
    public ItemStack safeTake(int amount, Player player) {
        // This stub takes a single amount and checks only m_8010_; the game's safeTake also takes
        // a decrement and refuses the take when the player may not modify the slot and the
        // decrement is below the slot's count.
        if (!m_8010_(player)) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = m_6201_(amount);
        if (!taken.m_41619_()) {
            m_142406_(player, taken);
        }
        return taken;
    }

    // Forge: the icon drawn in the empty slot.
    public Slot setBackground(ResourceLocation atlas, ResourceLocation sprite) {
        this.backgroundAtlas = atlas;
        this.backgroundSprite = sprite;
        return this;
    }
}
