// Stand-in for the game's net.minecraft.world.entity.ai.attributes.DefaultAttributes, for corpsebound's build and runs.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;

/**
 * The max health each registered creature type starts with, as the game gives it; horses and llamas each roll theirs
 * from 15 to 30 (two dice, so middle values are likelier). Other types keep the attribute's default of 20.
 */
public final class DefaultAttributes {
    private static final Map<EntityType<?>, Double> MAX_HEALTH = Map.ofEntries(
            Map.entry(EntityType.f_20557_, 10.0), Map.entry(EntityType.f_20555_, 4.0), Map.entry(EntityType.f_20517_, 3.0),
            Map.entry(EntityType.f_20556_, 3.0), Map.entry(EntityType.f_20519_, 3.0), Map.entry(EntityType.f_20516_, 3.0),
            Map.entry(EntityType.f_20489_, 3.0), Map.entry(EntityType.SKELETON, 20.0), Map.entry(EntityType.WITCH, 26.0), Map.entry(EntityType.ENDERMAN, 40.0),
            Map.entry(EntityType.POLAR_BEAR, 30.0), Map.entry(EntityType.WOLF, 8.0), Map.entry(EntityType.CAMEL, 32.0),
            Map.entry(EntityType.HOGLIN, 40.0));

    private DefaultAttributes() {
    }

    public static double maxHealth(EntityType<?> type, RandomSource random) {
        if (type == EntityType.HORSE || type == EntityType.LLAMA) return 15 + random.m_188503_(8) + random.m_188503_(9);
        return MAX_HEALTH.getOrDefault(type, Attributes.MAX_HEALTH.getDefaultValue());
    }
}
