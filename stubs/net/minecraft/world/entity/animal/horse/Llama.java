// Stand-in for the game's (or its loader's) net.minecraft.world.entity.animal.horse.Llama, for corpsebound's build and runs.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Llama extends AbstractChestedHorse {
    public Llama(EntityType<? extends Llama> type, Level level) {
        super(type, level);
    }

    public DyeColor m_30826_() { return null; }
    public boolean m_7565_() { return false; }
}
