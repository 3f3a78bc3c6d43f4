// Stand-in for Minecraft's net.minecraft.core.Registry, for corpsebound's build and runs.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.register(id, value);
        return value;
    }

    void register(ResourceLocation id, T value);

    // The id of a registered object, or null.
    ResourceLocation m_7981_(T value);

    T m_7745_(ResourceLocation id);

    default Optional<T> m_6612_(ResourceLocation id) { return Optional.ofNullable(m_7745_(id)); }

    boolean m_7804_(ResourceLocation id);

    /** Makes an old id look up the object under its current id (when the old id itself is not registered). */
    void addAlias(ResourceLocation from, ResourceLocation to);
}
