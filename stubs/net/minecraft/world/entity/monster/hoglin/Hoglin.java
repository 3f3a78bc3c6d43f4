// Stand-in for the game's (or its loader's) net.minecraft.world.entity.monster.hoglin.Hoglin, for corpsebound's build and runs.
package net.minecraft.world.entity.monster.hoglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Hoglin extends Animal {
    public Hoglin(EntityType<? extends Hoglin> type, Level level) {
        super(type, level);
    }
}
