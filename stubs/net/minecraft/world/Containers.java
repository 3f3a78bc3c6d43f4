// Stand-in for the game's (or its loader's) net.minecraft.world.Containers, for corpsebound's build and runs.
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {
    /** Spills the whole stack as item entities (10 to 30 items each) scattered inside the block holding x, y, z. */
    public static void m_18992_(Level level, double x, double y, double z, ItemStack stack) {
        double width = 0.25;
        double px = Math.floor(x) + level.f_46441_.m_188500_() * (1 - width) + width / 2;
        double py = Math.floor(y) + level.f_46441_.m_188500_() * (1 - width);
        double pz = Math.floor(z) + level.f_46441_.m_188500_() * (1 - width) + width / 2;
        while (!stack.m_41619_()) {
            level.m_7967_(new ItemEntity(level, px, py, pz, stack.m_41620_(level.f_46441_.m_188503_(21) + 10)));
        }
    }
}
