// Stand-in for the game's (or its loader's) net.minecraft.world.level.block.entity.BlockEntity, for corpsebound's build and runs.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    protected final BlockPos f_58858_;
    private BlockState blockState;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    public BlockState m_58900_() {
        return blockState;
    }

    // Called by the level when the block state at the block entity's position changes.
    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public void m_6596_() {
    }

    protected void m_183515_(CompoundTag tag) {
    }

    public final CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    // Run by the level each tick.
    public void tick() {
    }
}
