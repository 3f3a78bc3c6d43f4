// Stand-in for the game's (or its loader's) net.minecraft.world.entity.animal.horse.Horse, for corpsebound's build and runs.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Horse extends AbstractHorse {
    public Horse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
    }

    public Markings m_30724_() { return Markings.NONE; }
}
