// Stand-in for the game's (or its loader's) net.minecraft.world.level.BlockGetter, for corpsebound's build and runs.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    // Entry faces per axis (x, y, z) for a ray moving towards + and towards -.
    Direction[][] FACES = { { Direction.WEST, Direction.EAST }, { Direction.DOWN, Direction.UP }, { Direction.NORTH, Direction.SOUTH } };

    BlockEntity m_7702_(BlockPos pos);

    BlockState m_8055_(BlockPos pos);

    FluidState m_6425_(BlockPos pos);

    int m_141928_();

    int m_141937_();

    // Walks the cells the segment crosses, in order, and returns the first hit on a block's shape (and, per the
    // context's fluid mode, a fluid's shape); a miss at the end point when nothing is hit.
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.from(), to = context.to();
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        int x = Mth.m_14107_(from.f_82479_), y = Mth.m_14107_(from.f_82480_), z = Mth.m_14107_(from.f_82481_);
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double nextX = boundary(from.f_82479_, x, dx), nextY = boundary(from.f_82480_, y, dy), nextZ = boundary(from.f_82481_, z, dz);
        while (true) {
            BlockHitResult hit = clipCell(context, new BlockPos(x, y, z), from, dx, dy, dz);
            if (hit != null) return hit;
            double next = Math.min(nextX, Math.min(nextY, nextZ));
            if (next > 1.0) break;
            if (next == nextX) {
                x += stepX;
                nextX += 1.0 / Math.abs(dx);
            } else if (next == nextY) {
                y += stepY;
                nextY += 1.0 / Math.abs(dy);
            } else {
                z += stepZ;
                nextZ += 1.0 / Math.abs(dz);
            }
        }
        return BlockHitResult.miss(to, nearest(dx, dy, dz), BlockPos.m_274446_(to));
    }

    // Fraction of the segment at which it first leaves the cell along one axis.
    private static double boundary(double start, int cell, double delta) {
        if (delta > 0) return (cell + 1 - start) / delta;
        if (delta < 0) return (cell - start) / delta;
        return Double.POSITIVE_INFINITY;
    }

    // The direction closest to a vector (its largest component).
    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return FACES[0][x < 0 ? 0 : 1];
        return ay >= az ? FACES[1][y < 0 ? 0 : 1] : FACES[2][z < 0 ? 0 : 1];
    }

    private BlockHitResult clipCell(ClipContext context, BlockPos pos, Vec3 from, double dx, double dy, double dz) {
        double best = Double.POSITIVE_INFINITY;
        Direction face = null;
        boolean inside = false;
        BlockState state = m_8055_(pos);
        FluidState fluid = m_6425_(pos);
        List<AABB> boxes = new ArrayList<>(state.m_60812_(this, pos).m_83299_());
        if (context.picksFluid(fluid)) boxes.add(new AABB(0, 0, 0, 1, fluid.m_76155_(this, pos), 1));
        double[] start = { from.f_82479_, from.f_82480_, from.f_82481_ }, delta = { dx, dy, dz };
        for (AABB local : boxes) {
            double enter = Double.NEGATIVE_INFINITY, exit = Double.POSITIVE_INFINITY;
            Direction enterFace = null;
            double[] min = { local.f_82288_ + pos.m_123341_(), local.f_82289_ + pos.m_123342_(), local.f_82290_ + pos.m_123343_() };
            double[] max = { local.f_82291_ + pos.m_123341_(), local.f_82292_ + pos.m_123342_(), local.f_82293_ + pos.m_123343_() };
            for (int axis = 0; axis < 3; axis++) {
                if (delta[axis] == 0) {
                    if (start[axis] < min[axis] || start[axis] > max[axis]) exit = Double.NEGATIVE_INFINITY;
                    continue;
                }
                double near = ((delta[axis] > 0 ? min : max)[axis] - start[axis]) / delta[axis];
                double far = ((delta[axis] > 0 ? max : min)[axis] - start[axis]) / delta[axis];
                if (near > enter) {
                    enter = near;
                    enterFace = FACES[axis][delta[axis] > 0 ? 0 : 1];
                }
                exit = Math.min(exit, far);
            }
            if (enter > exit || exit < 0 || enter > 1 || Math.max(enter, 0) >= best) continue;
            best = Math.max(enter, 0);
            inside = enter < 0;
            // Starting inside the box: the hit is at the start, on the side facing back along the ray.
            face = inside || enterFace == null ? nearest(-dx, -dy, -dz) : enterFace;
        }
        if (face == null) return null;
        Vec3 location = new Vec3(from.f_82479_ + dx * best, from.f_82480_ + dy * best, from.f_82481_ + dz * best);
        return new BlockHitResult(location, face, pos, inside);
    }
}
