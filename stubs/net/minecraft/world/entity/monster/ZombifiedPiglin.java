// Stand-in for the game's (or its loader's) net.minecraft.world.entity.monster.ZombifiedPiglin, for corpsebound's build and runs.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ZombifiedPiglin extends Zombie {
    public ZombifiedPiglin(EntityType<? extends ZombifiedPiglin> type, Level level) {
        super(type, level);
    }
}
