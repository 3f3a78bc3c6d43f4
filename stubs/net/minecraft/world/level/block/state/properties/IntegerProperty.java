// Stand-in for the game's (or its loader's) net.minecraft.world.level.block.state.properties.IntegerProperty, for corpsebound's build and runs.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IntegerProperty extends Property<Integer> {
    private final List<Integer> values = new ArrayList<>();

    /**
     * Minecraft rejects a negative min or a max not above min; no bounds are checked here.
     */
    private IntegerProperty(String name, int min, int max) {
        super(name);
        for (int value = min; value <= max; value++) values.add(value);
    }

    public static IntegerProperty create(String name, int min, int max) {
        return new IntegerProperty(name, min, max);
    }

    @Override
    public Collection<Integer> m_6908_() {
        return values;
    }
}
