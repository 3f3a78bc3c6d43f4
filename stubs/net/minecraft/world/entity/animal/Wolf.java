// Stand-in for the game's (or its loader's) net.minecraft.world.entity.animal.Wolf, for corpsebound's build and runs.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Wolf extends Animal {
    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    public boolean m_21824_() { return false; }
    public boolean m_30426_() { return false; }
    public DyeColor m_30428_() { return DyeColor.RED; }
    public float m_30446_(float partialTick) { return 1.0F; }
}
