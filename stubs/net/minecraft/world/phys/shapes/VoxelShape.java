// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape, for corpsebound's build and runs.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

// A shape as the list of boxes it is made of, in block-local coordinates.
public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean m_83281_() { return boxes.isEmpty(); }

    public List<AABB> m_83299_() { return boxes; }

    public double m_83297_(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) max = Math.max(max, axis.choose(box.f_82291_, box.f_82292_, box.f_82293_));
        return max;
    }
}
