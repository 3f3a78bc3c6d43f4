// Stand-in for the game's (or its loader's) net.minecraft.world.entity.projectile.SpectralArrow, for corpsebound's build and runs.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Unlike the game's spectral arrow, a hit here gives no glowing effect.
 */
public class SpectralArrow extends AbstractArrow {
    public SpectralArrow(EntityType<? extends SpectralArrow> type, Level level) {
        super(type, level);
    }

    public SpectralArrow(Level level, double x, double y, double z) {
        super(EntityType.SPECTRAL_ARROW, x, y, z, level);
    }

    @Override
    protected ItemStack m_7941_() { return new ItemStack(Items.SPECTRAL_ARROW); }
}
