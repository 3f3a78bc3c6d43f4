// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistry, for corpsebound's build and runs.
package net.minecraftforge.registries;

import java.util.Iterator;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Forge's view of a built-in registry: reads, writes and id aliases go to the game's registry. */
public class ForgeRegistry<V> implements net.minecraftforge.registries.IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Registry<V> registry;

    ForgeRegistry(ResourceKey<Registry<V>> key) {
        this.key = key;
        this.registry = BuiltInRegistries.get(key);
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    /** Makes an old id look up the object under its current id (when the old id itself is not registered). */
    public void addAlias(ResourceLocation from, ResourceLocation to) {
        registry.addAlias(from, to);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return registry.m_7804_(id);
    }

    @Override
    public V getValue(ResourceLocation id) {
        return registry.m_7745_(id);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return registry.m_7981_(value);
    }

    @Override
    public Iterator<V> iterator() {
        return registry.iterator();
    }
}
