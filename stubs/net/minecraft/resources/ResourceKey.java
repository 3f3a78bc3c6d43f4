// Stand-in for Minecraft's net.minecraft.resources.ResourceKey, for corpsebound's build and runs.
package net.minecraft.resources;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;

// One instance per (registry, location), so keys compare by identity as well.
public class ResourceKey<T> {
    private static final ResourceLocation ROOT = new ResourceLocation("minecraft", "root");
    /**
     * Keys are held here for good, unlike the game's map, which holds them by weak reference so
     * unused keys can be collected.
     */
    private static final Map<List<ResourceLocation>, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return create(registry.location, location);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) { return create(ROOT, location); }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> create(ResourceLocation registryName, ResourceLocation location) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(List.of(registryName, location), k -> new ResourceKey<>(registryName, location));
    }

    public ResourceLocation m_135782_() { return location; }

    public ResourceLocation registry() { return registryName; }

    @Override
    public String toString() { return "ResourceKey[" + registryName + " / " + location + "]"; }
}
