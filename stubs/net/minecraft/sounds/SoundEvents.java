// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents, for corpsebound's build and runs.
package net.minecraft.sounds;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only five of the game's sound events are registered here.
 */
public class SoundEvents {
    public static final SoundEvent f_11942_ = register("item.flintandsteel.use");
    public static final SoundEvent f_11874_ = register("item.firecharge.use");
    public static final SoundEvent f_12087_ = register("entity.leash_knot.place");
    public static final SoundEvent f_12033_ = register("entity.leash_knot.break");
    public static final SoundEvent f_12019_ = register("entity.item.pickup");

    private static SoundEvent register(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.m_262824_(id));
    }
}
