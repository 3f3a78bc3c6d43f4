// Stand-in for Forge's net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext, for corpsebound's build and runs.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

/** The host calls ModLoadingContext.setActiveMod before constructing the mod. */
public class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();

    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    public IEventBus getModEventBus() {
        return ModLoadingContext.modEventBus(ModLoadingContext.get().getActiveNamespace());
    }
}
