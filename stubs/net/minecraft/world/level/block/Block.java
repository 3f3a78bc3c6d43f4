// Stand-in for the game's (or its loader's) net.minecraft.world.level.block.Block, for corpsebound's build and runs.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;

public class Block {
    private final float hardness;
    private final boolean solid;
    private final Fluid fluid;
    private final Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
    // One state object per combination of values, so equal states are the same object.
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();

    // hardness: destroy speed (-1 unbreakable); solid: a full-cube collider; fluid: the fluid the block holds, or null.
    public Block(float hardness, boolean solid, Fluid fluid) {
        this.hardness = hardness;
        this.solid = solid;
        this.fluid = fluid;
    }

    // Declares a property with its default value (while building the block).
    protected <T extends Comparable<T>> void addProperty(Property<T> property, T value) {
        defaults.put(property, value);
    }

    public final BlockState m_49966_() {
        return state(defaults);
    }

    public BlockState state(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), key -> new BlockState(this, new LinkedHashMap<>(values)));
    }

    public float hardness() {
        return hardness;
    }

    public boolean isSolid() {
        return solid;
    }

    public Fluid fluid() {
        return fluid;
    }

    public boolean m_49967_() {
        return false;
    }

    // The block entity a newly placed state of this block gets, or null.
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }

    public static int m_49956_(BlockState state) {
        return 0;
    }
}
