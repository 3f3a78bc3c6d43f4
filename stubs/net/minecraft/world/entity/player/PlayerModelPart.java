// Stand-in for the game's (or its loader's) net.minecraft.world.entity.player.PlayerModelPart, for corpsebound's build and runs.
package net.minecraft.world.entity.player;

public enum PlayerModelPart {
    CAPE, JACKET, LEFT_SLEEVE, RIGHT_SLEEVE, LEFT_PANTS_LEG, RIGHT_PANTS_LEG, HAT
}
