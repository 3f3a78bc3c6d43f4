// Stand-in for the game's (or its loader's) net.minecraft.world.inventory.ClickType, for corpsebound's build and runs.
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP, QUICK_MOVE;
}
