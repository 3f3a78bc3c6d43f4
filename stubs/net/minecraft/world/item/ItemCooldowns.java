// Stand-in for the game's (or its loader's) net.minecraft.world.item.ItemCooldowns, for corpsebound's build and runs.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

// added by ENTITY: a player's item cooldowns, counted in the player's ticks.
public class ItemCooldowns {
    private final Map<Item, Integer> endTicks = new HashMap<>();
    private int tickCount;

    public boolean m_41519_(Item item) { return endTicks.getOrDefault(item, 0) > tickCount; }
    public void m_41524_(Item item, int ticks) { endTicks.put(item, tickCount + ticks); }

    public void tick() {
        tickCount++;
        endTicks.values().removeIf(end -> end <= tickCount);
    }
}
