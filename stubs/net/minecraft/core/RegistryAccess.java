// Stand-in for the game's (or its loader's) net.minecraft.core.RegistryAccess, for corpsebound's build and runs.
package net.minecraft.core;

// added by ITEM: the registries a level reads (recipes and trims take it); nothing is looked up through it yet.
public interface RegistryAccess {
}
