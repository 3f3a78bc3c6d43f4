// Stand-in for the game's (or its loader's) net.minecraft.world.entity.Pose, for corpsebound's build and runs.
package net.minecraft.world.entity;

public enum Pose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, DYING
}
