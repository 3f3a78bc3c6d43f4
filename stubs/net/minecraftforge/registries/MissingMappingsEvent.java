// Stand-in for Forge's net.minecraftforge.registries.MissingMappingsEvent, for corpsebound's build and runs.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Posted on the Forge bus with the ids a loaded world names that no registry holds; listeners may remap them. */
public class MissingMappingsEvent extends net.minecraftforge.eventbus.api.Event {
    private final List<Mapping<?>> mappings = new ArrayList<>();

    public MissingMappingsEvent(Map<ResourceKey<? extends Registry<?>>, Collection<ResourceLocation>> missing) {
        missing.forEach((key, ids) -> ids.forEach(id -> mappings.add(new Mapping<>(key, id))));
    }

    /** The missing ids of the registry in the namespace. */
    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        List<Mapping<T>> found = new ArrayList<>();
        for (Mapping<?> mapping : mappings) {
            if (mapping.registryKey == registryKey && mapping.key.m_135827_().equals(namespace)) found.add((Mapping<T>) mapping);
        }
        return found;
    }

    public List<Mapping<?>> getAllMappings() {
        return mappings;
    }

    public static class Mapping<T> {
        private final ResourceKey<? extends Registry<?>> registryKey;
        private final ResourceLocation key;
        private T target;

        Mapping(ResourceKey<? extends Registry<?>> registryKey, ResourceLocation key) {
            this.registryKey = registryKey;
            this.key = key;
        }

        public ResourceLocation getKey() {
            return key;
        }

        /** Points the missing id at an existing object. */
        public void remap(T target) {
            this.target = target;
        }

        /** The object it was remapped to, or null. */
        public T getTarget() {
            return target;
        }
    }
}
