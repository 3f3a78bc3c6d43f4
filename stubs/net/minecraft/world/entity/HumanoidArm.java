// Stand-in for the game's (or its loader's) net.minecraft.world.entity.HumanoidArm, for corpsebound's build and runs.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT
}
