// Stand-in for Minecraft's net.minecraft.core.BlockPos, for corpsebound's build and runs.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);
    // Packed as 26 bits x, 26 bits z, 12 bits y (x highest, y lowest).
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1L;
    private static final long Y_MASK = (1L << Y_BITS) - 1L;
    private static final int X_SHIFT = Y_BITS + XZ_BITS;

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public static BlockPos m_274446_(Vec3 v) { return m_274561_(v.f_82479_, v.f_82480_, v.f_82481_); }

    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
    }

    public static long m_121882_(int x, int y, int z) {
        return ((long) x & XZ_MASK) << X_SHIFT | ((long) z & XZ_MASK) << Y_BITS | (long) y & Y_MASK;
    }

    public static int m_121983_(long packed) { return (int) (packed << (64 - X_SHIFT - XZ_BITS) >> (64 - XZ_BITS)); }
    public static int m_122008_(long packed) { return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS)); }
    public static int m_122015_(long packed) { return (int) (packed << (64 - Y_BITS - XZ_BITS) >> (64 - XZ_BITS)); }

    public static BlockPos m_122022_(long packed) { return new BlockPos(m_121983_(packed), m_122008_(packed), m_122015_(packed)); }

    public long m_121878_() { return m_121882_(x, y, z); }

    public BlockPos m_7949_() { return this; }

    /**
     * Always a new position, even for a zero offset, where the game's BlockPos returns the same
     * object.
     */
    public BlockPos m_7918_(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }

    public BlockPos m_7494_() { return new BlockPos(x, y + 1, z); }
    public BlockPos m_7495_() { return new BlockPos(x, y - 1, z); }
    /**
     * Likewise a new position when n is 0, where the game's BlockPos returns itself.
     */
    public BlockPos m_6625_(int n) { return new BlockPos(x, y - n, z); }

    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        return m_121976_(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z),
                Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }

    // Iterates x fastest, then y, then z, handing out one mutable cursor (copy it to keep a position).
    public static Iterable<BlockPos> m_121976_(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        long sx = maxX - minX + 1L, sy = maxY - minY + 1L, sz = maxZ - minZ + 1L;
        long total = sx <= 0 || sy <= 0 || sz <= 0 ? 0 : sx * sy * sz;
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private long index;

            @Override
            public boolean hasNext() { return index < total; }

            @Override
            public BlockPos next() {
                if (index >= total) throw new NoSuchElementException();
                long i = index++;
                return cursor.m_122178_(minX + (int) (i % sx), minY + (int) (i / sx % sy), minZ + (int) (i / (sx * sy)));
            }
        };
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }

        public MutableBlockPos m_122178_(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public BlockPos m_7949_() { return new BlockPos(x, y, z); }
    }
}
