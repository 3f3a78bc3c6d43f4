/*
 * Client-only subscriber on the mod bus, picked up through its annotation. Client setup binds the
 * corpse menu type to CorpseScreen, sets up the config screen, and adds the carry integrations for
 * the optional mods that are present. The other handlers register the open-loot key, the fly
 * particle's sprite provider, and a resource reload hook that refreshes the corpse renderer and
 * the health compat.
 */
package dev.lanvabex.client;

import dev.lanvabex.LanvaBex;
import dev.lanvabex.ModMenus;
import dev.lanvabex.ModParticles;
import dev.lanvabex.client.render.CorpseRenderer;
import dev.lanvabex.client.render.VisualHealthCorpseCompat;
import dev.lanvabex.compat.OptionalIntegration;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * The client's mod-bus side: registers the key, the corpse screen, the fly particle, the config
 * screen, the carry compat hooks and the resource reload hooks with the game.
 */
@Mod.EventBusSubscriber(modid = LanvaBex.MOD_ID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientSetup {
    private ClientSetup() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Setup events run in parallel, so the screen binding is queued with enqueueWork to run on
        // the main thread; the calls after it run on the event's own thread.
        event.enqueueWork(() -> MenuScreens.m_96206_(ModMenus.CORPSE.get(), CorpseScreen::new));
        CorpseConfigScreen.register();
        // Each integration is registered only when its mod is present: Epic Fight through the
        // compat's own check, FirstPerson Model by the mod id firstperson.
        if (EpicFightCarryCompat.isInstalled()) {
            OptionalIntegration.register("Epic Fight", EpicFightCarryCompat::register);
        }
        if (ModList.get().isLoaded("firstperson")) {
            OptionalIntegration.register("FirstPerson Model", FirstPersonModelCarryCompat::register);
        }
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(CorpseKeyMappings.OPEN_LOOT);
    }

    @SubscribeEvent
    public static void onRegisterParticles(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ModParticles.CORPSE_FLY.get(), CorpseFlyParticle.Provider::new);
    }

    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // The cast picks the resource-manager form of reload listener, so both hooks run after
        // every resource reload.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            CorpseRenderer.onResourceReload();
            VisualHealthCorpseCompat.resourceReload();
        });
    }
}
