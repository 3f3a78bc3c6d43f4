// Stand-in for Minecraft's net.minecraft.tags.FluidTags, for corpsebound's build and runs.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.material.Fluid;

// Vanilla fluid tags with their built-in entries.
public class FluidTags {
    public static final TagKey<Fluid> f_13131_ = TagKey.builtIn(Registries.FLUID, "water", "minecraft:water", "minecraft:flowing_water");
    public static final TagKey<Fluid> f_13132_ = TagKey.builtIn(Registries.FLUID, "lava", "minecraft:lava", "minecraft:flowing_lava");
}
