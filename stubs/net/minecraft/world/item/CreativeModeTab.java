// Stand-in for the game's (or its loader's) net.minecraft.world.item.CreativeModeTab, for corpsebound's build and runs.
package net.minecraft.world.item;

public class CreativeModeTab {
}
