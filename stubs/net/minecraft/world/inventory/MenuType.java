// Stand-in for the game's (or its loader's) net.minecraft.world.inventory.MenuType, for corpsebound's build and runs.
package net.minecraft.world.inventory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.network.IContainerFactory;

public class MenuType<T extends net.minecraft.world.inventory.AbstractContainerMenu> {
    private final IContainerFactory<T> constructor;

    public MenuType(IContainerFactory<T> constructor) {
        this.constructor = constructor;
    }

    /** Builds the menu on the side that opens it; extraData carries what the server wrote for the client. */
    public T create(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        return constructor.create(containerId, playerInventory, extraData);
    }
}
