// Stand-in for Forge's net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber, for corpsebound's build and runs.
package net.minecraftforge.fml.javafmlmod;

import java.util.Arrays;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

public class AutomaticEventSubscriber {
    /** Stand-in for the loader's scan: registers each @Mod.EventBusSubscriber class's static listeners when its dist matches. */
    public static void inject(Class<?>... subscribers) {
        for (Class<?> subscriber : subscribers) {
            Mod.EventBusSubscriber info = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
            if (info == null || !Arrays.asList(info.value()).contains(FMLEnvironment.dist)) continue;
            String modId = info.modid().isEmpty() ? ModLoadingContext.get().getActiveNamespace() : info.modid();
            (info.bus() == Mod.EventBusSubscriber.Bus.FORGE ? MinecraftForge.EVENT_BUS : ModLoadingContext.modEventBus(modId)).register(subscriber);
        }
    }
}
