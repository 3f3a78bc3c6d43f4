// Stand-in for the game's (or its loader's) net.minecraft.world.level.block.HopperBlock, for corpsebound's build and runs.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class HopperBlock extends net.minecraft.world.level.block.Block {
    public static final BooleanProperty f_54022_ = BooleanProperty.create("enabled");

    public HopperBlock() {
        super(3.0F, true, null);
        // Only the enabled property, while the game's hopper also has a facing property.
        addProperty(f_54022_, true);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HopperBlockEntity(pos, state);
    }
}
