// Stand-in for the game's (or its loader's) net.minecraft.world.entity.animal.PolarBear, for corpsebound's build and runs.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PolarBear extends Animal {
    public PolarBear(EntityType<? extends PolarBear> type, Level level) {
        super(type, level);
    }
}
