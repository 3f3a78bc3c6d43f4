// Stand-in for the game's (or its loader's) net.minecraft.world.level.block.state.BlockState, for corpsebound's build and runs.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

// A block with its property values; made and shared by its Block.
public class BlockState {
    private static final VoxelShape FULL = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block m_60734_() {
        return block;
    }

    public boolean m_60795_() {
        return block == Blocks.f_50016_;
    }

    public boolean m_60713_(Block other) {
        return block == other;
    }

    public boolean m_204336_(TagKey<Block> tag) {
        return tag.contains(BuiltInRegistries.BLOCK.m_7981_(block));
    }

    public Collection<Property<?>> m_61147_() {
        return values.keySet();
    }

    public boolean m_61138_(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property.m_61708_() + " as it does not exist in " + this);
        @SuppressWarnings("unchecked") T result = (T) value;
        return result;
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property) || !property.m_6908_().contains(value))
            throw new IllegalArgumentException("Cannot set property " + property.m_61708_() + " to " + value + " on " + this);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.state(changed);
    }

    // A liquid block's "level" property (0 = source) sets how much fluid it holds.
    public FluidState m_60819_() {
        if (block.fluid() == null) return Fluids.f_76191_.m_76145_();
        int level = 0;
        for (var entry : values.entrySet())
            if (entry.getKey() instanceof IntegerProperty && entry.getKey().m_61708_().equals("level")) level = (Integer) entry.getValue();
        return block.fluid().state(Math.max(1, 8 - level));
    }

    /**
     * Either a full cube for solid blocks or nothing here, while the game gives each block its own
     * shape, such as slabs, fences and hoppers.
     */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return block.isSolid() ? FULL : EMPTY;
    }

    public boolean m_60838_(BlockGetter level, BlockPos pos) {
        return block.isSolid();
    }

    /**
     * Ignores the face, while the game checks that side's shape, so partial blocks can be sturdy
     * on some faces only.
     */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        return block.isSolid();
    }

    /**
     * Always true here, while the game asks the block, so unsupported fire or torches fail.
     */
    public boolean m_60710_(BlockGetter level, BlockPos pos) {
        return true;
    }

    public float m_60800_(BlockGetter level, BlockPos pos) {
        return block.hardness();
    }

    @Override
    public String toString() {
        return block + (values.isEmpty() ? "" : values.toString());
    }
}
