// Stand-in for the game's (or its loader's) net.minecraft.world.level.ChunkPos, for corpsebound's build and runs.
package net.minecraft.world.level;

public class ChunkPos {
    public static long m_45589_(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }
}
