// Stand-in for the game's (or its loader's) net.minecraft.world.item.ItemDisplayContext, for corpsebound's build and runs.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    NONE, THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND, HEAD, GUI, GROUND;
}
