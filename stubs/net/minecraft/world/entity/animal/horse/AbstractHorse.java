// Stand-in for the game's (or its loader's) net.minecraft.world.entity.animal.horse.AbstractHorse, for corpsebound's build and runs.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal {
    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    public boolean m_6254_() { return false; }
}
