// Stand-in for the game's (or its loader's) net.minecraft.world.item.CreativeModeTabs, for corpsebound's build and runs.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> f_256869_ = ResourceKey.m_135785_(Registries.f_279569_,
            ResourceLocation.fromNamespaceAndPath("minecraft", "tools_and_utilities"));
}
