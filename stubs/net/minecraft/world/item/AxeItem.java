// Stand-in for the game's (or its loader's) net.minecraft.world.item.AxeItem, for corpsebound's build and runs.
package net.minecraft.world.item;

public class AxeItem extends net.minecraft.world.item.Item {
    public AxeItem(Properties properties) {
        super(properties);
    }
}
