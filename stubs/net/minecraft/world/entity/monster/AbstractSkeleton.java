// Stand-in for the game's (or its loader's) net.minecraft.world.entity.monster.AbstractSkeleton, for corpsebound's build and runs.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.level.Level;

public abstract class AbstractSkeleton extends Mob {
    protected AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) {
        super(type, level);
    }

    @Override public MobType m_6336_() { return MobType.f_21641_; }
}
