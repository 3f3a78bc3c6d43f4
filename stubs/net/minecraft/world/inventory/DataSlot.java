// Stand-in for the game's (or its loader's) net.minecraft.world.inventory.DataSlot, for corpsebound's build and runs.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    public abstract int m_6501_();

    public abstract void m_6422_(int value);
}
