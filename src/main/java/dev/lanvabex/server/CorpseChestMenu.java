package dev.lanvabex.server;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The stock chest menu a corpse opens as, with two differences: the corpse slots ask the container
 * whether an item may be placed, and shift-clicking an {@code Items.f_42680_} stack out of the
 * player's inventory is refused.
 */
final class CorpseChestMenu extends ChestMenu {

    private final int corpseSlotCount;

    CorpseChestMenu(MenuType<ChestMenu> menuType, int containerId, Inventory playerInventory, CorpseMenuContainer container, int rows) {
        super(menuType, containerId, playerInventory, container, rows);
        // Menu indices below this are corpse slots, because ChestMenu adds the container slots
        // before the player inventory.
        this.corpseSlotCount = container.m_6643_();
        for (int i = 0; i < container.m_6643_(); i++) {
            // Each stock container slot is swapped in place at the same position, so the inventory
            // slots that follow keep their indices.
            Slot vanilla = this.f_38839_.get(i);
            CorpseSlot replacement = new CorpseSlot(container, i, vanilla.f_40220_, vanilla.f_40221_);
            replacement.f_40219_ = vanilla.f_40219_; // keep the menu index of the slot being replaced
            this.f_38839_.set(i, replacement);
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
        // Only player-inventory indices are checked here. Returning the empty stack moves nothing.
        if (slotIndex >= this.corpseSlotCount && slotIndex < this.f_38839_.size() && this.f_38839_.get(slotIndex).m_7993_().m_150930_(Items.f_42680_)) {
            return ItemStack.f_41583_;
        }
        return super.m_7648_(player, slotIndex);
    }

    /**
     * A corpse slot that only accepts what the container allows in its slot.
     */
    private static final class CorpseSlot extends Slot {

        private CorpseSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            // Passes the view slot index, so the container maps it and refuses slots that show no
            // backing slot.
            return this.f_40218_.m_7013_(this.m_150661_(), stack);
        }
    }
}
