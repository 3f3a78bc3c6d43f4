// Stand-in for the game's (or its loader's) net.minecraft.world.level.block.BaseFireBlock, for corpsebound's build and runs.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class BaseFireBlock extends net.minecraft.world.level.block.Block {
    public BaseFireBlock() {
        super(0.0F, false, null);
    }

    public static BlockState m_49245_(BlockGetter level, BlockPos pos) {
        return Blocks.FIRE.m_49966_();
    }

    // Fire fits in an empty cell standing on a solid block.
    public static boolean m_49255_(BlockGetter level, BlockPos pos, Direction direction) {
        BlockPos below = pos.m_7495_();
        return level.m_8055_(pos).m_60795_() && level.m_8055_(below).m_60783_(level, below, Direction.UP);
    }
}
