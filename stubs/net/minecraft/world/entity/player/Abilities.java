// Stand-in for the game's (or its loader's) net.minecraft.world.entity.player.Abilities, for corpsebound's build and runs.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean mayfly;
    public boolean f_35937_;
    public boolean mayBuild = true;
}
