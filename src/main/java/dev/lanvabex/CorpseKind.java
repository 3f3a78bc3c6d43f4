package dev.lanvabex;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;

/**
 * What <em>kind</em> of corpse an entity leaves.
 */
public enum CorpseKind {
    PLAYER,    // a real player
    ZOMBIE,    // a vanilla zombie-type mob
    SKELETON,  // a vanilla skeleton-type mob
    AUTO_HUMANOID; // any other mob, including every modded one

    /** Classify a dying entity; only vanilla entity types get a specific kind. */
    public static CorpseKind from(LivingEntity entity) {
        // A non-vanilla namespace returns before any class check. A modded subclass of Zombie or
        // Player therefore still gets AUTO_HUMANOID.
        ResourceLocation typeId = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        if (!"minecraft".equals(typeId.m_135827_())) return AUTO_HUMANOID;
        if (entity instanceof Player) return PLAYER;
        if (entity instanceof AbstractSkeleton) return SKELETON;
        if (entity instanceof Zombie) return ZOMBIE;
        return AUTO_HUMANOID;
    }

    /**
     * Ids are ordinals, so reordering the constants changes what stored ids mean. Out-of-range ids
     * map to AUTO_HUMANOID.
     */
    public static CorpseKind byId(int id) {
        CorpseKind[] values = values();
        return id >= 0 && id < values.length ? values[id] : AUTO_HUMANOID;
    }
}
