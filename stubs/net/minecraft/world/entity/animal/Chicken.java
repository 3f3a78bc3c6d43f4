// Stand-in for the game's (or its loader's) net.minecraft.world.entity.animal.Chicken, for corpsebound's build and runs.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Chicken extends Animal {
    public Chicken(EntityType<? extends Chicken> type, Level level) {
        super(type, level);
    }
}
