// Stand-in for the game's (or its loader's) net.minecraft.world.item.armortrim.ArmorTrim, for corpsebound's build and runs.
package net.minecraft.world.item.armortrim;

import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;

// Trims are not rebuilt: no stack carries one.
public class ArmorTrim {
    public static Optional<ArmorTrim> m_266285_(RegistryAccess registries, ItemStack stack) {
        return Optional.empty();
    }

    public ResourceLocation m_267774_(ArmorMaterial material) {
        return null;
    }

    public ResourceLocation m_267606_(ArmorMaterial material) {
        return null;
    }
}
