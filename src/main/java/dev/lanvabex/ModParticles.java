/*
 * Declares the mod's particle types in a deferred register; register() has to attach it to the mod
 * event bus during loading so that CORPSE_FLY exists by the time the client registers its
 * provider.
 */
package dev.lanvabex;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, LanvaBex.MOD_ID);

    // "corpse_fly" is also aliased from the old id in LegacyIdentity.
    public static final RegistryObject<SimpleParticleType> CORPSE_FLY =
            PARTICLE_TYPES.register("corpse_fly", () -> new SimpleParticleType(false));

    private ModParticles() {
    }

    public static void register(IEventBus modBus) {
        PARTICLE_TYPES.register(modBus);
    }
}
