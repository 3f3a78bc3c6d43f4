// Stand-in for the game's (or its loader's) net.minecraft.world.item.crafting.RecipeType, for corpsebound's build and runs.
package net.minecraft.world.item.crafting;

public interface RecipeType<T> {
    RecipeType<SmeltingRecipe> f_44108_ = simple("smelting");

    static <T> RecipeType<T> simple(String id) {
        return new RecipeType<>() {
            @Override
            public String toString() {
                return id;
            }
        };
    }
}
