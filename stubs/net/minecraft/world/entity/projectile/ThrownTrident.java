// Stand-in for the game's (or its loader's) net.minecraft.world.entity.projectile.ThrownTrident, for corpsebound's build and runs.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class ThrownTrident extends AbstractArrow {
    private ItemStack tridentItem = new ItemStack(Items.TRIDENT);

    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
    }

    @Override
    protected ItemStack m_7941_() { return tridentItem.m_41777_(); }
}
