// Stand-in for the game's (or its loader's) net.minecraft.world.level.ClipContext, for corpsebound's build and runs.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.fluid = fluid;
    }

    public Vec3 from() {
        return from;
    }

    public Vec3 to() {
        return to;
    }

    public boolean picksFluid(FluidState state) {
        return !state.m_76178_() && (fluid == Fluid.ANY || fluid == Fluid.SOURCE_ONLY && state.isSource());
    }

    // Every block shape (collision, outline, visual) is the block's collision shape in the stand-in.
    public enum Block {
        COLLIDER
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY
    }
}
