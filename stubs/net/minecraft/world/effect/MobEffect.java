// Stand-in for the game's (or its loader's) net.minecraft.world.effect.MobEffect, for corpsebound's build and runs.
package net.minecraft.world.effect;

public class MobEffect {
    private final String descriptionId;

    public MobEffect(String descriptionId) {
        this.descriptionId = descriptionId;
    }

    public String getDescriptionId() { return descriptionId; }

    @Override
    public String toString() { return descriptionId; }
}
