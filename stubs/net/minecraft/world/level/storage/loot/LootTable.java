// Stand-in for the game's net.minecraft.world.level.storage.loot.LootTable, for corpsebound's build and runs.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * An entity's loot table, read from the server's data (data/<ns>/loot_tables/<path>.json) and rolled at its death.
 * Pools roll their number of times, each roll picking one of the entries whose conditions hold by weight (default 1):
 * an item, nothing (empty) or another table. Numbers are constants or uniform ranges of whole numbers. Conditions:
 * random_chance, and entity_properties on the entity itself being on fire; any other fails. Functions: set_count,
 * and furnace_smelt by the level's smelting recipes; any other (looting_enchant: no kill here carries Looting)
 * changes nothing.
 */
public final class LootTable {
    private LootTable() {
    }

    /** The stacks one roll of the table gives for the dying entity; none when the server has no such table. */
    public static List<ItemStack> roll(ResourceLocation id, LivingEntity entity, RandomSource random) {
        List<ItemStack> stacks = new ArrayList<>();
        roll(id, entity, random, stacks, 0);
        return stacks;
    }

    private static void roll(ResourceLocation id, LivingEntity entity, RandomSource random, List<ItemStack> stacks, int depth) {
        JsonObject table = depth > 8 ? null : read(id, entity);
        if (table == null) return;
        for (JsonElement element : array(table, "pools")) {
            JsonObject pool = element.getAsJsonObject();
            if (!holds(pool, entity, random)) continue;
            for (int rolls = number(pool.get("rolls"), random); rolls > 0; rolls--) {
                JsonObject entry = pick(pool, entity, random);
                if (entry != null) add(entry, entity, random, stacks, depth);
            }
        }
    }

    private static JsonObject read(ResourceLocation id, LivingEntity entity) {
        if (entity.m_20194_() == null) return null;
        Optional<Resource> file = entity.m_20194_().m_177941_().m_213713_(
                new ResourceLocation(id.m_135827_(), "loot_tables/" + id.m_135815_() + ".json"));
        if (file.isEmpty()) return null;
        try (BufferedReader reader = file.get().m_215508_()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read loot table " + id, e);
        }
    }

    private static JsonObject pick(JsonObject pool, LivingEntity entity, RandomSource random) {
        List<JsonObject> entries = new ArrayList<>();
        int total = 0;
        for (JsonElement element : array(pool, "entries")) {
            JsonObject entry = element.getAsJsonObject();
            if (!holds(entry, entity, random)) continue;
            entries.add(entry);
            total += weight(entry);
        }
        if (total <= 0) return null;
        int left = random.m_188503_(total);
        for (JsonObject entry : entries) {
            left -= weight(entry);
            if (left < 0) return entry;
        }
        return null;
    }

    private static int weight(JsonObject entry) {
        return entry.has("weight") ? entry.get("weight").getAsInt() : 1;
    }

    private static void add(JsonObject entry, LivingEntity entity, RandomSource random, List<ItemStack> stacks, int depth) {
        String type = entry.get("type").getAsString();
        if (type.equals("minecraft:loot_table")) {
            roll(ResourceLocation.parse(entry.get("name").getAsString()), entity, random, stacks, depth + 1);
        }
        if (!type.equals("minecraft:item")) return;
        Item item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.parse(entry.get("name").getAsString()));
        if (item == null) return;
        ItemStack stack = new ItemStack(item);
        for (JsonElement element : array(entry, "functions")) {
            JsonObject function = element.getAsJsonObject();
            if (!holds(function, entity, random)) continue;
            switch (function.get("function").getAsString()) {
                case "minecraft:set_count" -> stack.m_41764_(number(function.get("count"), random));
                case "minecraft:furnace_smelt" -> stack = smelted(stack, entity.m_9236_());
                default -> {
                }
            }
        }
        if (!stack.m_41619_()) stacks.add(stack);
    }

    private static ItemStack smelted(ItemStack stack, Level level) {
        return level.m_7465_().m_44015_(RecipeType.f_44108_, new SimpleContainer(stack), level)
                .map(recipe -> recipe.m_8043_(level.m_9598_()).m_41777_())
                .map(result -> {
                    result.m_41764_(stack.m_41613_());
                    return result;
                })
                .orElse(stack);
    }

    private static boolean holds(JsonObject holder, LivingEntity entity, RandomSource random) {
        for (JsonElement element : array(holder, "conditions")) {
            JsonObject condition = element.getAsJsonObject();
            boolean holds = switch (condition.get("condition").getAsString()) {
                case "minecraft:random_chance" -> random.m_188501_() < condition.get("chance").getAsFloat();
                case "minecraft:entity_properties" -> onFire(condition, entity);
                default -> false;
            };
            if (!holds) return false;
        }
        return true;
    }

    /** entity_properties on the entity itself, asking only whether it is on fire. */
    private static boolean onFire(JsonObject condition, LivingEntity entity) {
        JsonObject predicate = condition.getAsJsonObject("predicate");
        if (!"this".equals(condition.get("entity").getAsString()) || predicate == null || predicate.size() != 1
                || !predicate.has("flags")) return false;
        JsonObject flags = predicate.getAsJsonObject("flags");
        return flags.size() == 1 && flags.has("is_on_fire") && flags.get("is_on_fire").getAsBoolean() == entity.m_6060_();
    }

    /** A constant, or a uniform range whose whole numbers from min to max are equally likely. */
    private static int number(JsonElement value, RandomSource random) {
        if (value.isJsonPrimitive()) return (int) Math.floor(value.getAsFloat());
        JsonObject range = value.getAsJsonObject();
        int min = (int) Math.floor(range.get("min").getAsFloat());
        int max = (int) Math.floor(range.get("max").getAsFloat());
        return max <= min ? min : min + random.m_188503_(max - min + 1);
    }

    private static JsonArray array(JsonObject holder, String key) {
        return holder.has(key) ? holder.getAsJsonArray(key) : new JsonArray();
    }
}
