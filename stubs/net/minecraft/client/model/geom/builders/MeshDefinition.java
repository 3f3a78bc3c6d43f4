// Stand-in for the game's (or its loader's) net.minecraft.client.model.geom.builders.MeshDefinition, for corpsebound's build and runs.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.PartPose;

public class MeshDefinition {
    private final PartDefinition root = new PartDefinition(CubeListBuilder.create(), PartPose.ZERO);

    public PartDefinition m_171576_() {
        return root;
    }
}
