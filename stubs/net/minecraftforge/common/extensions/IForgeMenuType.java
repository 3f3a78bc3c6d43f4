// Stand-in for Forge's net.minecraftforge.common.extensions.IForgeMenuType, for corpsebound's build and runs.
package net.minecraftforge.common.extensions;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.network.IContainerFactory;

public interface IForgeMenuType<T extends net.minecraft.world.inventory.AbstractContainerMenu> {
    /** A menu type whose client side is built from the extra data written by NetworkHooks.openScreen. */
    static <T extends net.minecraft.world.inventory.AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        return new MenuType<>(factory);
    }
}
