// Stand-in for Forge's net.minecraftforge.common.ForgeMod, for corpsebound's build and runs.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {
    public static final RegistryObject<Attribute> BLOCK_REACH = RegistryObject.of(ResourceLocation.fromNamespaceAndPath("forge", "block_reach"),
            new Attribute("forge.block_reach", 4.5D, 0.0D, 1024.0D));
    public static final RegistryObject<Attribute> ENTITY_REACH = RegistryObject.of(ResourceLocation.fromNamespaceAndPath("forge", "entity_reach"),
            new Attribute("forge.entity_reach", 3.0D, 0.0D, 1024.0D));
}
