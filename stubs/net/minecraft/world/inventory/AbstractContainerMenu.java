// Stand-in for the game's (or its loader's) net.minecraft.world.inventory.AbstractContainerMenu, for corpsebound's build and runs.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>();
    public final int f_38840_;
    private final MenuType<?> menuType;
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    private Consumer<AbstractContainerMenu> synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    public abstract boolean m_6875_(Player player);

    /** Shift-click on a slot: moves its stack elsewhere; returns a copy of what was there, or empty when nothing moved. */
    public abstract ItemStack m_7648_(Player player, int slotIndex);

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    protected DataSlot m_38895_(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        return dataSlot;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public boolean m_6366_(Player player, int buttonId) {
        return false;
    }

    /** Set by whoever opened the menu for a player with a client; broadcasts hand the menu to it. */
    public void setSynchronizer(Consumer<AbstractContainerMenu> synchronizer) {
        this.synchronizer = synchronizer;
    }

    public void m_38946_() {
        if (synchronizer != null) synchronizer.accept(this);
    }

    public void m_182423_() {
        m_38946_();
    }

    /** The client's copy of this menu takes its slots, data slots and cursor stack, as the content packets would. */
    public void copyTo(AbstractContainerMenu remote) {
        for (int i = 0; i < Math.min(f_38839_.size(), remote.f_38839_.size()); i++) {
            remote.f_38839_.get(i).m_5852_(f_38839_.get(i).m_7993_().m_41777_());
        }
        for (int i = 0; i < Math.min(dataSlots.size(), remote.dataSlots.size()); i++) {
            remote.dataSlots.get(i).m_6422_(dataSlots.get(i).m_6501_());
        }
        remote.carried = carried.m_41777_();
    }

    /** The menu closes: a stack still on the cursor goes back to the player (or is dropped). */
    public void m_6877_(Player player) {
        if (player instanceof ServerPlayer && !carried.m_41619_()) {
            if (!player.m_150109_().m_36054_(carried)) {
                player.m_36176_(carried, false);
            }
            carried = ItemStack.f_41583_;
        }
    }

    /** A click on a slot: PICKUP picks up, places, swaps or merges with the cursor stack; QUICK_MOVE shift-moves. */
    public void m_150399_(int slotIndex, int button, ClickType clickType, Player player) {
        if (slotIndex < 0 || slotIndex >= f_38839_.size()) {
            return;
        }
        Slot slot = f_38839_.get(slotIndex);
        if (clickType == ClickType.QUICK_MOVE) {
            if (!slot.m_8010_(player)) {
                return;
            }
            ItemStack moved = m_7648_(player, slotIndex);
            while (!moved.m_41619_() && ItemStack.m_41656_(slot.m_7993_(), moved)) {
                moved = m_7648_(player, slotIndex);
            }
            return;
        }
        ItemStack inSlot = slot.m_7993_();
        if (inSlot.m_41619_()) {
            if (!carried.m_41619_()) {
                carried = slot.safeInsert(carried, button == 0 ? carried.m_41613_() : 1);
            }
        } else if (slot.m_8010_(player)) {
            if (carried.m_41619_()) {
                carried = slot.safeTake(button == 0 ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2, player);
            } else if (slot.m_5857_(carried)) {
                if (ItemStack.m_150942_(inSlot, carried)) {
                    carried = slot.safeInsert(carried, button == 0 ? carried.m_41613_() : 1);
                } else if (carried.m_41613_() <= slot.m_5866_(carried)) {
                    slot.m_5852_(carried);
                    carried = inSlot;
                }
            } else if (ItemStack.m_150942_(inSlot, carried)) {
                ItemStack taken = slot.safeTake(Math.min(inSlot.m_41613_(), carried.m_41741_() - carried.m_41613_()), player);
                carried.m_41769_(taken.m_41613_());
            }
        }
        if (carried.m_41619_()) {
            carried = ItemStack.f_41583_;
        }
        slot.m_6654_();
    }

    /**
     * Moves stack into the slots start..end-1 (from the end when reverse): first tops up matching stacks, then
     * fills the first empty slot that accepts it. Returns whether anything moved.
     */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        int step = reverse ? -1 : 1;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; i >= start && i < end && !stack.m_41619_(); i += step) {
                Slot slot = f_38839_.get(i);
                ItemStack present = slot.m_7993_();
                if (!present.m_41619_() && ItemStack.m_150942_(stack, present)) {
                    int room = Math.min(slot.m_5866_(stack) - present.m_41613_(), stack.m_41613_());
                    if (room > 0) {
                        stack.m_41774_(room);
                        present.m_41769_(room);
                        slot.m_6654_();
                        moved = true;
                    }
                }
            }
        }
        for (int i = reverse ? end - 1 : start; i >= start && i < end && !stack.m_41619_(); i += step) {
            Slot slot = f_38839_.get(i);
            if (!slot.m_7993_().m_41619_() || !slot.m_5857_(stack)) {
                continue;
            }
            slot.m_5852_(stack.m_41620_(Math.min(stack.m_41613_(), slot.m_5866_(stack))));
            moved = true;
            break;
        }
        return moved;
    }
}
