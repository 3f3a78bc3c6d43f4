// Stand-in for the game's (or its loader's) net.minecraft.world.item.ArmorMaterial, for corpsebound's build and runs.
package net.minecraft.world.item;

public interface ArmorMaterial {
    String m_6082_();
}
