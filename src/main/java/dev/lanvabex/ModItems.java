/*
 * Registers the mod's two items through a deferred register under MOD_ID and lists one of them in
 * a creative tab. register must be given the mod bus so both the entries and the tab listener are
 * hooked up.
 */
package dev.lanvabex;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, LanvaBex.MOD_ID);

    /**
     * The registry name matches the old-namespace alias list in LegacyIdentity, so renaming it
     * breaks old-world migration.
     */
    public static final RegistryObject<Item> CORPSE_HEAD =
            ITEMS.register("corpse_head", CorpseHeadItem::new);
    public static final RegistryObject<Item> TAXIDERMY_KIT =
            ITEMS.register("taxidermy_kit", () -> new Item(new Item.Properties().m_41487_(16)));

    private ModItems() {
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        modBus.addListener(ModItems::creative);
    }

    /**
     * Only the taxidermy kit is added here; the corpse head is registered but not listed in this
     * tab.
     */
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.f_256869_) {
            event.accept(TAXIDERMY_KIT);
        }
    }
}
