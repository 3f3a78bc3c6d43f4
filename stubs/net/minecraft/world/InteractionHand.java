// Stand-in for the game's (or its loader's) net.minecraft.world.InteractionHand, for corpsebound's build and runs.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND;
}
