// Stand-in for the game's (or its loader's) net.minecraft.world.entity.animal.horse.Markings, for corpsebound's build and runs.
package net.minecraft.world.entity.animal.horse;

public enum Markings {
    NONE, WHITE, WHITE_FIELD, WHITE_DOTS, BLACK_DOTS
}
