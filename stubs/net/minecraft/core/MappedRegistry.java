// Stand-in for Minecraft's net.minecraft.core.MappedRegistry, for corpsebound's build and runs.
package net.minecraft.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

// Ids and objects both ways, in registration order; lookups by id follow the aliases Forge adds.
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> idOf = new IdentityHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    @Override
    public void register(ResourceLocation id, T value) {
        // Only a repeated id is rejected; the game's registry also refuses a value already
        // registered, which here just moves that value's reverse lookup to the new id.
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.m_135782_());
        byId.put(id, value);
        idOf.put(value, id);
    }

    @Override
    public ResourceLocation m_7981_(T value) { return idOf.get(value); }

    @Override
    public void addAlias(ResourceLocation from, ResourceLocation to) { aliases.put(from, to); }

    private ResourceLocation resolve(ResourceLocation id) {
        for (int hops = 0; id != null && !byId.containsKey(id) && aliases.containsKey(id) && hops < 16; hops++) id = aliases.get(id);
        return id;
    }

    @Override
    public T m_7745_(ResourceLocation id) { return id == null ? null : byId.get(resolve(id)); }

    @Override
    public boolean m_7804_(ResourceLocation id) { return byId.containsKey(resolve(id)); }

    @Override
    public Iterator<T> iterator() { return Collections.unmodifiableCollection(byId.values()).iterator(); }
}
