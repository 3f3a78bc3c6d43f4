// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid, for corpsebound's build and runs.
package net.minecraft.world.level.material;

// A fluid type; its states hold an amount from 1 to 8 (8 = source), none for the empty fluid.
public class Fluid {
    private final FluidState[] states = new FluidState[9];

    public FluidState m_76145_() {
        return state(this == Fluids.f_76191_ ? 0 : 8);
    }

    public FluidState state(int amount) {
        if (states[amount] == null) states[amount] = new FluidState(this, amount);
        return states[amount];
    }
}
