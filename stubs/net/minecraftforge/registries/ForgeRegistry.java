// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistry, for corpsebound's build and runs.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Forge's view of a built-in registry: reads and writes go to the game's registry, plus id aliases. */
public class ForgeRegistry<V> implements net.minecraftforge.registries.IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Registry<V> registry;
    private final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();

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
        aliases.put(from, to);
    }

    private ResourceLocation resolve(ResourceLocation id) {
        for (int hops = 0; id != null && !registry.m_7804_(id) && aliases.containsKey(id) && hops < 16; hops++) id = aliases.get(id);
        return id;
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return registry.m_7804_(resolve(id));
    }

    @Override
    public V getValue(ResourceLocation id) {
        return registry.m_7745_(resolve(id));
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
