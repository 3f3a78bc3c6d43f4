// Stand-in for the game's (or its loader's) net.minecraft.client.model.DrownedModel, for corpsebound's build and runs.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public class DrownedModel<T extends net.minecraft.world.entity.monster.Zombie> extends net.minecraft.client.model.ZombieModel<T> {
    public DrownedModel(ModelPart root) {
        super(root);
    }
}
