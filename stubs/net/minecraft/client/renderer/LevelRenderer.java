// Stand-in for the game's (or its loader's) net.minecraft.client.renderer.LevelRenderer, for corpsebound's build and runs.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer {
    /** No light engine here: every position is full bright. */
    public static int m_109541_(BlockGetter level, BlockPos pos) {
        return LightTexture.m_109885_(15, 15);
    }
}
