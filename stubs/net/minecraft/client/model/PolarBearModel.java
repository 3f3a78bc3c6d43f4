// Stand-in for the game's (or its loader's) net.minecraft.client.model.PolarBearModel, for corpsebound's build and runs.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public class PolarBearModel<T extends net.minecraft.world.entity.animal.PolarBear> extends net.minecraft.client.model.QuadrupedModel<T> {
    public PolarBearModel(ModelPart root) {
        super(root, true, 16.0F, 4.0F, 2.25F, 2.0F, 24);
    }

    public static LayerDefinition createBodyLayer() {
        // Plain quadruped boxes here; the game builds its own bear mesh.
        return LayerDefinition.create(QuadrupedModel.createBodyMesh(10, CubeDeformation.f_171458_), 128, 64);
    }
}
