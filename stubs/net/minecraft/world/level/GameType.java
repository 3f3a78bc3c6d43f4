// Stand-in for the game's (or its loader's) net.minecraft.world.level.GameType, for corpsebound's build and runs.
package net.minecraft.world.level;

import net.minecraft.world.entity.player.Abilities;

// added by ENTITY: a server player's game mode.
public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public void updatePlayerAbilities(Abilities abilities) {
        abilities.f_35937_ = this == CREATIVE;
        abilities.mayfly = this == CREATIVE || this == SPECTATOR;
        abilities.invulnerable = abilities.mayfly;
        abilities.mayBuild = this == SURVIVAL || this == CREATIVE;
    }
}
