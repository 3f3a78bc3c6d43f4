/*
 * Decides from an entity type id whether ashed remains may give rotten flesh or bones. It uses a
 * paired allow tag and deny tag of entity types in the corpsebound namespace.
 */
package dev.lanvabex.server;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

public final class AshRemainsPolicy {
    private AshRemainsPolicy() {
    }

    public static boolean flesh(ResourceLocation id) {
        return allows(id, "ash_rotten_flesh", "no_ash_rotten_flesh");
    }

    public static boolean bones(ResourceLocation id) {
        return allows(id, "ash_bones", "no_ash_bones");
    }

    private static boolean allows(ResourceLocation id, String allow, String deny) {
        // An unknown id gives false. The deny tag overrides everything, and types in the minecraft
        // namespace are allowed without the allow tag.
        EntityType<?> type = BuiltInRegistries.f_256780_.m_6612_(id).orElse(null);
        return type != null && !type.m_204039_(tag(deny))
                && (type.m_204039_(tag(allow)) || "minecraft".equals(id.m_135827_()));
    }

    private static TagKey<EntityType<?>> tag(String name) {
        return TagKey.m_203882_(Registries.f_256939_, ResourceLocation.fromNamespaceAndPath("corpsebound", name));
    }
}
