// Stand-in for the game's (or its loader's) net.minecraft.stats.Stats, for corpsebound's build and runs.
package net.minecraft.stats;

import net.minecraft.world.item.Item;

public class Stats {
    public static final StatType<Item> f_12982_ = new StatType<>("used");
}
