// Stand-in for the game's (or its loader's) net.minecraft.client.model.ZombieModel, for corpsebound's build and runs.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public class ZombieModel<T extends net.minecraft.world.entity.monster.Zombie> extends net.minecraft.client.model.HumanoidModel<T> {
    public ZombieModel(ModelPart root) {
        super(root);
    }
}
