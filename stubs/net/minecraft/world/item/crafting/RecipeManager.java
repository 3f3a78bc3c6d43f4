// Stand-in for the game's (or its loader's) net.minecraft.world.item.crafting.RecipeManager, for corpsebound's build and runs.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

// Holds the smelting recipes of data/<ns>/recipes/**.json in the class path's folders, read at the first lookup
// ({"type": "minecraft:smelting", "ingredient": {"item": id}, "result": id}); other recipe types are not kept.
public class RecipeManager {
    /**
     * The game has no static instance; each server keeps its own manager and refills it from all
     * data packs on each reload.
     */
    public static final RecipeManager INSTANCE = new RecipeManager();
    private List<Recipe<?>> recipes;

    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container, Level level) {
        if (recipes == null) recipes = load();
        for (Recipe<?> recipe : recipes) {
            if (recipe.getType() == type && ((T) recipe).matches(container, level)) {
                return Optional.of((T) recipe);
            }
        }
        return Optional.empty();
    }

    private static List<Recipe<?>> load() {
        List<Recipe<?>> found = new ArrayList<>();
        try {
            for (URL url : Collections.list(RecipeManager.class.getClassLoader().getResources("data"))) {
                // Only class-path folders are read; recipes inside jars are skipped.
                if (!"file".equals(url.getProtocol())) continue;
                Path data = Path.of(url.toURI());
                try (Stream<Path> files = Files.walk(data)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        Path relative = data.relativize(file);
                        if (relative.getNameCount() < 3 || !relative.getName(1).toString().equals("recipes")
                                || !file.toString().endsWith(".json")) continue;
                        try (Reader reader = Files.newBufferedReader(file)) {
                            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                            if (!"minecraft:smelting".equals(json.get("type").getAsString())) continue;
                            Item ingredient = item(json.getAsJsonObject("ingredient").get("item").getAsString());
                            Item result = item(json.get("result").getAsString());
                            // Cooking time and experience are dropped, and only single-item
                            // ingredients are read.
                            if (ingredient != null && result != null) found.add(new SmeltingRecipe(ingredient, new ItemStack(result)));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private static Item item(String id) {
        return BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.parse(id));
    }
}
