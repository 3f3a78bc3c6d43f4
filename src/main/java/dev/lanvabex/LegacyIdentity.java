/*
 * Moves registry entries from the old lanvabex namespace to the current mod id in two ways:
 * aliases declared during registration for a fixed list of names, and remapping of any
 * old-namespace entry reported missing whose path exists under the new namespace. The alias
 * listener goes on the mod bus and the missing-mapping listener on the Forge bus.
 */
package dev.lanvabex;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.MissingMappingsEvent;
import net.minecraftforge.registries.RegisterEvent;

/** Migration of registry entries from the old mod id. */
public final class LegacyIdentity {
    public static final String OLD_ID = "lanvabex";

    private LegacyIdentity() {}

    /**
     * Only the namespace changes: lanvabex:corpse becomes the same path under MOD_ID, and ids in
     * any other namespace pass through unchanged.
     */
    public static ResourceLocation canonical(ResourceLocation id) {
        return id.m_135827_().equals(OLD_ID)
            ? ResourceLocation.fromNamespaceAndPath(LanvaBex.MOD_ID, id.m_135815_()) : id;
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(LegacyIdentity::aliases);
        MinecraftForge.EVENT_BUS.addListener(LegacyIdentity::missing);
    }

    /**
     * Each registry gets aliases only for its own names, matching the names registered in
     * ModItems, ModMenus, ModSounds and ModParticles.
     */
    private static void aliases(RegisterEvent event) {
        if (event.getRegistryKey().equals(ForgeRegistries.Keys.ITEMS))
            alias(ForgeRegistries.ITEMS, "corpse_head", "taxidermy_kit");
        if (event.getRegistryKey().equals(ForgeRegistries.Keys.MENU_TYPES))
            alias(ForgeRegistries.MENU_TYPES, "corpse");
        if (event.getRegistryKey().equals(ForgeRegistries.Keys.SOUND_EVENTS))
            alias(ForgeRegistries.SOUND_EVENTS, "body_fall");
        if (event.getRegistryKey().equals(ForgeRegistries.Keys.PARTICLE_TYPES))
            alias(ForgeRegistries.PARTICLE_TYPES, "corpse_fly");
    }

    private static <T> void alias(IForgeRegistry<T> registry, String... names) {
        // Registries that are not a ForgeRegistry are skipped without adding any alias.
        if (!(registry instanceof ForgeRegistry<T> forge)) return;
        for (String name : names) forge.addAlias(
            ResourceLocation.fromNamespaceAndPath(OLD_ID, name),
            ResourceLocation.fromNamespaceAndPath(LanvaBex.MOD_ID, name));
    }

    private static void missing(MissingMappingsEvent event) {
        remap(event, ForgeRegistries.Keys.ITEMS, ForgeRegistries.ITEMS);
        remap(event, ForgeRegistries.Keys.MENU_TYPES, ForgeRegistries.MENU_TYPES);
        remap(event, ForgeRegistries.Keys.SOUND_EVENTS, ForgeRegistries.SOUND_EVENTS);
        remap(event, ForgeRegistries.Keys.PARTICLE_TYPES, ForgeRegistries.PARTICLE_TYPES);
    }

    private static <T> void remap(MissingMappingsEvent event,
            ResourceKey<? extends Registry<T>> key, IForgeRegistry<T> registry) {
        for (var mapping : event.getMappings(key, OLD_ID)) {
            ResourceLocation target = canonical(mapping.getKey());
            // A mapping whose path has no counterpart under the new namespace is left untouched.
            if (registry.containsKey(target)) mapping.remap(registry.getValue(target));
        }
    }
}
