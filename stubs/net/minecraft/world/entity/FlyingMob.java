// Stand-in for the game's (or its loader's) net.minecraft.world.entity.FlyingMob, for corpsebound's build and runs.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class FlyingMob extends Mob {
    protected FlyingMob(EntityType<? extends FlyingMob> type, Level level) {
        super(type, level);
    }
}
