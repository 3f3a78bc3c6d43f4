/*
 * Removes a joining entity only when it carries either persistent marker key and its registered
 * type is alexsmobs:fly; marked entities of other types are left in place.
 */
package dev.lanvabex.server;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/** Discards Alex's Mobs flies tagged as corpse flies when they join a server level. */
public final class CorpseFlyOrbit {
    private static final String OWNER = "corpsebound:fly_corpse";

    private CorpseFlyOrbit() {}

    public static void joined(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        // Levels with f_46443_ set are skipped before the marker check.
        if (event.getLevel().f_46443_ || !isCorpseFly(entity)) return;
        if (ResourceLocation.fromNamespaceAndPath("alexsmobs", "fly")
                .equals(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()))) {
            entity.m_146870_();
        }
    }

    public static boolean isCorpseFly(Entity entity) {
        // The second key is checked too, so an entity marked under either name counts.
        return entity.getPersistentData().m_128403_(OWNER)
                || entity.getPersistentData().m_128403_("lanvabex:fly_corpse");
    }
}
