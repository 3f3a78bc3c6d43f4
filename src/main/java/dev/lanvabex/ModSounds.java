/*
 * Registers the mod's sound events under MOD_ID through a deferred register hooked to the mod bus.
 */
package dev.lanvabex;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, LanvaBex.MOD_ID);

    public static final RegistryObject<SoundEvent> BODY_FALL = register("body_fall");

    private ModSounds() {
    }

    /**
     * Builds the sound's id in the same namespace as the registry entry, so the entry name and the
     * sound id share one path, such as body_fall.
     */
    private static RegistryObject<SoundEvent> register(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(LanvaBex.MOD_ID, name);
        return SOUND_EVENTS.register(name, () -> SoundEvent.m_262824_(id));
    }

    public static void register(IEventBus modBus) {
        SOUND_EVENTS.register(modBus);
    }
}
