/*
 * Finds, for a loot table, the id of the first item that counts as meat and the first that counts
 * as hide. It reads the table's JSON from the server's resources and walks it depth first,
 * following nested loot_table references. Results are cached per server and per table, and a miss
 * is cached as a null. Entries are never recomputed, so `clear` must run before a server sees
 * changed table files.
 */
package dev.lanvabex.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class CorpseMeatSources {
    private record Candidates(ResourceLocation meat, ResourceLocation hide) {
    }

    /**
     * The outer map holds each server weakly, and each inner map is keyed by loot table id.
     */
    private static final Map<MinecraftServer, Map<ResourceLocation, Candidates>> CACHE = new WeakHashMap<>();

    private CorpseMeatSources() {}

    /**
     * Returns null when either argument is null or no reachable entry is meat.
     */
    static ResourceLocation find(MinecraftServer server, ResourceLocation lootTable) {
        return candidates(server, lootTable).meat();
    }

    static ResourceLocation findHide(MinecraftServer server, ResourceLocation lootTable) {
        return candidates(server, lootTable).hide();
    }

    private static Candidates candidates(MinecraftServer server, ResourceLocation lootTable) {
        if (server == null || lootTable == null) {
            return new Candidates(null, null);
        }
        // A Candidates holding nulls is stored as well, so a table without meat or hide is not
        // read again until `clear`.
        return CACHE.computeIfAbsent(server, unused -> new HashMap<>())
                .computeIfAbsent(lootTable, table -> {
                    // found[0] holds the meat item, found[1] the hide item
                    ResourceLocation[] found = new ResourceLocation[2];
                    read(server, table, new HashSet<>(), 0, found);
                    return new Candidates(found[0], found[1]);
                });
    }

    /**
     * `depth` counts nested loot_table hops, and `visited` is shared by the whole search. For A
     * referencing B referencing A, A and B are read once, and the second A is rejected by
     * `visited.add`.
     */
    private static void read(MinecraftServer server, ResourceLocation table, Set<ResourceLocation> visited, int depth, ResourceLocation[] found) {
        // Stop on deep nesting or on tables already visited (cyclic references)
        if (depth > 8 || !visited.add(table)) {
            return;
        }
        ResourceLocation resource = ResourceLocation.fromNamespaceAndPath(table.m_135827_(), "loot_tables/" + table.m_135815_() + ".json");
        Optional<Resource> file = server.m_177941_().m_213713_(resource);
        if (file.isEmpty()) {
            return;
        }

        // A read or parse failure is swallowed, and any ids already set in `found` stay as the
        // result.
        try (BufferedReader reader = file.get().m_215508_()) {
            scan(server, JsonParser.parseReader(reader), visited, depth, found);
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private static void scan(MinecraftServer server, JsonElement element, Set<ResourceLocation> visited, int depth, ResourceLocation[] found) {
        // Once both slots are filled, no further subtree is scanned.
        if (found[0] != null && found[1] != null) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                scan(server, child, visited, depth, found);
            }
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            // Any object with `type` and a primitive `name` is tested, wherever it sits in the
            // tree.
            if (object.has("type") && object.has("name") && object.get("name").isJsonPrimitive()) {
                ResourceLocation id = ResourceLocation.m_135820_(object.get("name").getAsString());
                String type = object.get("type").getAsString();
                if (id != null && (type.equals("minecraft:item") || type.equals("item"))) {
                    Item item = BuiltInRegistries.f_257033_.m_6612_(id).orElse(null);
                    if (item != null) {
                        ItemStack stack = new ItemStack(item);
                        // The first match in document order wins, and one item may fill both
                        // slots.
                        if (found[0] == null && CorpseBiologyLoot.isMeat(stack)) {
                            found[0] = id;
                        }
                        if (found[1] == null && CorpseHideLoot.isHide(stack)) {
                            found[1] = id;
                        }
                    }
                } else if (id != null && (type.equals("minecraft:loot_table") || type.equals("loot_table"))) {
                    read(server, id, visited, depth + 1, found);
                }
            }
            // Every member value is still scanned, so entries nested inside a matched object are
            // reached too.
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                scan(server, entry.getValue(), visited, depth, found);
            }
        }
    }

    static void clear(MinecraftServer server) {
        CACHE.remove(server);
    }
}
