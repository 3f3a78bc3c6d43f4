/*
 * Treats a corpse as fire immune when its source was, or when its id names a registered entity
 * type for which m_20672_ holds or which carries the corpsebound:fire_immune_corpses tag.
 * Unregistered ids give false.
 */
package dev.lanvabex.server;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

/** Defaults and independent per-body fire-immunity opt-ins. */
final class CorpseFireImmunity {
    static final TagKey<EntityType<?>> IMMUNE = TagKey.m_203882_(
            Registries.f_256939_,
            ResourceLocation.fromNamespaceAndPath("corpsebound", "fire_immune_corpses"));

    static boolean immune(ResourceLocation id, boolean sourceImmune) {
        if (sourceImmune) return true;
        if (!BuiltInRegistries.f_256780_.m_7804_(id)) return false;
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(id);
        return type.m_20672_() || type.m_204039_(IMMUNE);
    }
}
