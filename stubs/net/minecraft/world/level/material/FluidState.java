// Stand-in for the game's (or its loader's) net.minecraft.world.level.material.FluidState, for corpsebound's build and runs.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public final class FluidState {
    private final Fluid type;
    private final int amount;

    FluidState(Fluid type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Fluid type() {
        return type;
    }

    public int amount() {
        return amount;
    }

    public boolean m_76178_() {
        return type == Fluids.f_76191_;
    }

    public boolean isSource() {
        return amount == 8;
    }

    public boolean m_205070_(TagKey<Fluid> tag) {
        return tag.contains(BuiltInRegistries.FLUID.m_7981_(type));
    }

    public float ownHeight() {
        return amount / 9.0F;
    }

    // Full height under the same fluid, else the fluid's own height.
    public float m_76155_(BlockGetter level, BlockPos pos) {
        return level.m_6425_(pos.m_7494_()).type() == type && !m_76178_() ? 1.0F : ownHeight();
    }

    // Points from this cell towards horizontal neighbours holding less of the same fluid (or open cells over it, where
    // the fluid spills down), normalized; zero when level.
    public Vec3 m_76179_(BlockGetter level, BlockPos pos) {
        if (m_76178_()) return Vec3.f_82478_;
        double x = 0, z = 0;
        float own = m_76155_(level, pos);
        for (Direction direction : new Direction[] { Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST }) {
            BlockPos side = new BlockPos(pos.m_123341_() + direction.getStepX(), pos.m_123342_(), pos.m_123343_() + direction.getStepZ());
            FluidState other = level.m_6425_(side);
            float drop;
            if (other.type == type) drop = own - other.m_76155_(level, side);
            else if (other.m_76178_() && level.m_8055_(side).m_60812_(level, side).m_83281_()
                    && level.m_6425_(side.m_7495_()).type == type) drop = own - (level.m_6425_(side.m_7495_()).m_76155_(level, side.m_7495_()) - 8 / 9.0F);
            else continue;
            x += direction.getStepX() * drop;
            z += direction.getStepZ() * drop;
        }
        double length = Math.sqrt(x * x + z * z);
        return length < 1.0E-5 ? Vec3.f_82478_ : new Vec3(x / length, 0, z / length);
    }
}
