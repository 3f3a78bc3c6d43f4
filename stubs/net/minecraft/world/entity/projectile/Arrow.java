// Stand-in for the game's (or its loader's) net.minecraft.world.entity.projectile.Arrow, for corpsebound's build and runs.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    public Arrow(Level level, double x, double y, double z) {
        super(EntityType.ARROW, x, y, z, level);
    }

    @Override
    protected ItemStack m_7941_() { return new ItemStack(Items.ARROW); }
}
