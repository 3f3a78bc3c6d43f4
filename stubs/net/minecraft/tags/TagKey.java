// Stand-in for Minecraft's net.minecraft.tags.TagKey, for corpsebound's build and runs.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

// Membership comes from the built-in entries given by the vanilla tag holders plus every classpath file
// data/<ns>/tags/<registry dir>/<path>.json ({"values": ["ns:id", "#ns:other_tag", ...]}), resolved once.
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<String, String> LEGACY_DIRS = Map.of("block", "blocks", "item", "items", "fluid", "fluids",
            "entity_type", "entity_types", "game_event", "game_events");
    private static final Map<TagKey<?>, Set<ResourceLocation>> BUILT_IN = new HashMap<>();
    /**
     * Resolved sets are kept for the whole run, whereas the game rebinds tags on every data pack
     * reload.
     */
    private static final Map<TagKey<?>, Set<ResourceLocation>> RESOLVED = new HashMap<>();

    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    static <T> TagKey<T> builtIn(ResourceKey<? extends Registry<T>> registry, String path, String... ids) {
        TagKey<T> tag = new TagKey<>(registry, new ResourceLocation("minecraft", path));
        Set<ResourceLocation> values = BUILT_IN.computeIfAbsent(tag, k -> new HashSet<>());
        for (String id : ids) values.add(ResourceLocation.parse(id));
        return tag;
    }

    public boolean contains(ResourceLocation id) { return id != null && values().contains(id); }

    public Set<ResourceLocation> values() {
        Set<ResourceLocation> values = RESOLVED.get(this);
        if (values == null) {
            values = Collections.unmodifiableSet(resolve(new HashSet<>()));
            RESOLVED.put(this, values);
        }
        return values;
    }

    private Set<ResourceLocation> resolve(Set<TagKey<?>> visiting) {
        Set<ResourceLocation> values = new HashSet<>(BUILT_IN.getOrDefault(this, Set.of()));
        if (!visiting.add(this)) return values;
        String registryPath = registry.m_135782_().m_135815_();
        String file = "data/" + location.m_135827_() + "/tags/" + LEGACY_DIRS.getOrDefault(registryPath, registryPath)
                + "/" + location.m_135815_() + ".json";
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> urls = (loader != null ? loader : TagKey.class.getClassLoader()).getResources(file);
            while (urls.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
                    if (!json.has("values")) continue;
                    for (JsonElement entry : json.getAsJsonArray("values")) {
                        // Object entries are read only for their id and unknown ids are kept; the
                        // game fails the tag when a required entry is missing.
                        String id = entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString();
                        if (id.startsWith("#")) {
                            values.addAll(new TagKey<>(registry, ResourceLocation.parse(id.substring(1))).resolve(visiting));
                        } else {
                            values.add(ResourceLocation.parse(id));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return values;
    }
}
