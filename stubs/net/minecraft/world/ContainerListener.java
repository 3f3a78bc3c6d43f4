// Stand-in for the game's (or its loader's) net.minecraft.world.ContainerListener, for corpsebound's build and runs.
package net.minecraft.world;

public interface ContainerListener {
    void m_5757_(Container container);
}
