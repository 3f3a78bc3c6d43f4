/*
 * Decides whether an entity type is excluded from corpse spawning by matching its id against a
 * list of namespace:path strings. validId checks the format of a single list entry.
 * blacklisted(LivingEntity) looks up the entity's type id in the registry and matches it against
 * the server list once that spec is loaded, and against DEFAULT_BLACKLIST before then.
 */
package dev.lanvabex.config;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Decides whether an entity type is excluded from corpse spawning.  Until the
 * server config is loaded, the default blacklist is used.
 */
public final class CorpseSpawnPolicy {
    public static final List<String> DEFAULT_BLACKLIST = List.of(
            "iceandfire:fire_dragon",
            "iceandfire:ice_dragon",
            "iceandfire:lightning_dragon");

    private CorpseSpawnPolicy() {
    }

    public static boolean validId(Object value) {
        if (!(value instanceof String id)) return false;
        int colon = id.indexOf(':');
        // The colon must have text on both sides, so ":x" and "x:" fail. The id must also give a
        // non-null result from the ResourceLocation call and have no surrounding whitespace.
        return colon > 0 && colon < id.length() - 1 && ResourceLocation.m_135820_(id) != null && id.equals(id.trim());
    }

    public static boolean blacklisted(ResourceLocation type, List<? extends String> blacklist) {
        // Matches the exact toString of the id. A null type is never blacklisted.
        return type != null && blacklist.contains(type.toString());
    }

    public static boolean blacklisted(LivingEntity entity) {
        List<? extends String> values = ServerConfig.SPEC.isLoaded()
                ? ServerConfig.ENTITY_BLACKLIST.get()
                : DEFAULT_BLACKLIST;
        return blacklisted(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()), values);
    }
}
