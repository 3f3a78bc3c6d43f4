// Stand-in for the game's (or its loader's) net.minecraft.world.InteractionResult, for corpsebound's build and runs.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL;
}
