// Stand-in for the game's (or its loader's) net.minecraft.world.level.block.entity.Hopper, for corpsebound's build and runs.
package net.minecraft.world.level.block.entity;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface Hopper extends net.minecraft.world.Container {
    // Where a hopper takes items from, relative to its block corner: its bowl and the block above it.
    VoxelShape SUCK = new VoxelShape(List.of(new AABB(0.0, 11.0 / 16.0, 0.0, 1.0, 2.0, 1.0)));

    double m_6343_();

    double m_6358_();

    double m_6446_();

    default VoxelShape m_59300_() {
        return SUCK;
    }
}
