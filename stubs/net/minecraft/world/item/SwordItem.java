// Stand-in for the game's (or its loader's) net.minecraft.world.item.SwordItem, for corpsebound's build and runs.
package net.minecraft.world.item;

public class SwordItem extends net.minecraft.world.item.Item {
    public SwordItem(Properties properties) {
        super(properties);
    }
}
