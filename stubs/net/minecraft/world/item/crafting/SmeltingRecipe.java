// Stand-in for the game's (or its loader's) net.minecraft.world.item.crafting.SmeltingRecipe, for corpsebound's build and runs.
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

// Smelts one item into a result.
public class SmeltingRecipe implements Recipe<Container> {
    private final Item ingredient;
    private final ItemStack result;

    public SmeltingRecipe(Item ingredient, ItemStack result) {
        this.ingredient = ingredient;
        this.result = result;
    }

    @Override
    public boolean matches(Container container, Level level) {
        return container.m_8020_(0).m_150930_(ingredient);
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registries) {
        return result;
    }

    @Override
    public RecipeType<?> getType() {
        return RecipeType.f_44108_;
    }
}
