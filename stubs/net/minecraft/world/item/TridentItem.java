// Stand-in for the game's (or its loader's) net.minecraft.world.item.TridentItem, for corpsebound's build and runs.
package net.minecraft.world.item;

public class TridentItem extends net.minecraft.world.item.Item {
    public TridentItem(Properties properties) {
        super(properties);
    }
}
