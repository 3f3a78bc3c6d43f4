// Stand-in for the game's (or its loader's) net.minecraft.world.entity.animal.horse.AbstractChestedHorse, for corpsebound's build and runs.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractChestedHorse extends AbstractHorse {
    protected AbstractChestedHorse(EntityType<? extends AbstractChestedHorse> type, Level level) {
        super(type, level);
    }

    public boolean m_30502_() { return false; }
}
