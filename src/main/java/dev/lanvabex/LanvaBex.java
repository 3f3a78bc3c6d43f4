/*
 * Builds the mod at load: config migration and config listeners, deferred registries and legacy id
 * aliases on the mod bus, config specs, networking, death and carry event handlers, and
 * compatibility hooks, with Curios wired only when that mod is present.
 */
package dev.lanvabex;

import com.mojang.logging.LogUtils;

import dev.lanvabex.compat.CuriosCompat;
import dev.lanvabex.compat.EpicFightDeathCompat;
import dev.lanvabex.compat.IronBloodHeadshotCompat;
import dev.lanvabex.compat.OptionalIntegration;
import dev.lanvabex.config.ClientConfig;
import dev.lanvabex.config.LegacyConfigMigration;
import dev.lanvabex.config.ServerConfig;
import dev.lanvabex.network.ModNetwork;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(LanvaBex.MOD_ID)
public final class LanvaBex {
    /**
     * Namespace for every registry entry made through ModItems, ModMenus and ModSounds, and the
     * target of LegacyIdentity's old-id remapping.
     */
    public static final String MOD_ID = "corpsebound";
    public static final Logger LOGGER = LogUtils.getLogger();

    public LanvaBex() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Runs before the loading listeners are added, so the migration step is done before any
        // config loading event arrives.
        LegacyConfigMigration.prepare();
        modBus.addListener(LegacyConfigMigration::loading);
        modBus.addListener(ServerConfig::loading);

        ModMenus.register(modBus);
        ModItems.register(modBus);
        ModSounds.register(modBus);
        ModParticles.register(modBus);
        LegacyIdentity.register(modBus);
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC);
        ModNetwork.register();
        ServerDeathEvents.register();
        // Registers the static event handlers of CorpseCarryEvents.
        MinecraftForge.EVENT_BUS.register(CorpseCarryEvents.class);
        IronBloodHeadshotCompat.register();
        EpicFightDeathCompat.register();
        // The lambda keeps the CuriosCompat call from running unless Curios is loaded.
        if (ModList.get().isLoaded("curios")) {
            OptionalIntegration.register("Curios", () -> CuriosCompat.register());
        }
    }
}
