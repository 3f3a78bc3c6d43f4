/*
 * Registers the corpse menu type under MOD_ID through a deferred register hooked to the mod bus.
 */
package dev.lanvabex;

import dev.lanvabex.server.CorpseMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModMenus {
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, LanvaBex.MOD_ID);

    /**
     * IForgeMenuType.create lets the client build CorpseMenu from extra data sent when the menu
     * opens; the name corpse must match LegacyIdentity's alias.
     */
    public static final RegistryObject<MenuType<CorpseMenu>> CORPSE =
            MENUS.register("corpse", () -> IForgeMenuType.create(CorpseMenu::new));

    private ModMenus() {
    }

    public static void register(IEventBus modBus) {
        MENUS.register(modBus);
    }
}
