// Stand-in for the game's (or its loader's) net.minecraft.client.model.ChestedHorseModel, for corpsebound's build and runs.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The game's class also hides both chests unless the animal carries one; here nothing hides them.
 */
public class ChestedHorseModel<T extends net.minecraft.world.entity.animal.horse.AbstractChestedHorse> extends net.minecraft.client.model.HorseModel<T> {
    public ChestedHorseModel(ModelPart root) {
        super(root);
    }

    /** The horse with two chests on the body's sides. */
    public static LayerDefinition m_170483_() {
        MeshDefinition mesh = HorseModel.m_170669_(CubeDeformation.f_171458_);
        PartDefinition body = mesh.m_171576_().getChild("body");
        CubeListBuilder chest = CubeListBuilder.create().texOffs(26, 21).addBox(-4, 0, -2, 8, 8, 3);
        body.addOrReplaceChild("left_chest", chest, PartPose.offsetAndRotation(6, -8, 0, 0, -(float) Math.PI / 2, 0));
        body.addOrReplaceChild("right_chest", chest, PartPose.offsetAndRotation(-6, -8, 0, 0, (float) Math.PI / 2, 0));
        return LayerDefinition.create(mesh, 64, 64);
    }
}
