// Stand-in for the game's (or its loader's) net.minecraft.world.inventory.InventoryMenu, for corpsebound's build and runs.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

// The player's own menu; its slots are not rebuilt.
public class InventoryMenu extends net.minecraft.world.inventory.AbstractContainerMenu {
    public static final ResourceLocation f_39692_ = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");
    public static final ResourceLocation f_39693_ = ResourceLocation.fromNamespaceAndPath("minecraft", "item/empty_armor_slot_helmet");
    public static final ResourceLocation f_39694_ = ResourceLocation.fromNamespaceAndPath("minecraft", "item/empty_armor_slot_chestplate");
    public static final ResourceLocation f_39695_ = ResourceLocation.fromNamespaceAndPath("minecraft", "item/empty_armor_slot_leggings");
    public static final ResourceLocation f_39696_ = ResourceLocation.fromNamespaceAndPath("minecraft", "item/empty_armor_slot_boots");
    public static final ResourceLocation f_39697_ = ResourceLocation.fromNamespaceAndPath("minecraft", "item/empty_armor_slot_shield");

    /**
     * The game's InventoryMenu builds crafting, armour, inventory and offhand slots here; this
     * stub adds no slots and ignores its arguments.
     */
    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
        return ItemStack.f_41583_;
    }
}
