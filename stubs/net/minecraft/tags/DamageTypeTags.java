// Stand-in for Minecraft's net.minecraft.tags.DamageTypeTags, for corpsebound's build and runs.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageType;

// Vanilla damage type tags with their built-in entries.
public class DamageTypeTags {
    /**
     * The entries are fixed in code here; in the game these tags come from data packs, which may
     * change them.
     */
    public static final TagKey<DamageType> f_268745_ = TagKey.builtIn(Registries.DAMAGE_TYPE, "is_fire", "minecraft:in_fire",
            "minecraft:on_fire", "minecraft:lava", "minecraft:hot_floor", "minecraft:fireball", "minecraft:unattributed_fireball");
    public static final TagKey<DamageType> f_268415_ = TagKey.builtIn(Registries.DAMAGE_TYPE, "is_explosion",
            "minecraft:explosion", "minecraft:player_explosion", "minecraft:fireworks");
    public static final TagKey<DamageType> f_268524_ = TagKey.builtIn(Registries.DAMAGE_TYPE, "is_projectile", "minecraft:arrow",
            "minecraft:trident", "minecraft:mob_projectile", "minecraft:thrown", "minecraft:fireball",
            "minecraft:unattributed_fireball", "minecraft:wither_skull");
}
