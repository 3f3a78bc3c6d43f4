// Stand-in for the game's (or its loader's) net.minecraft.client.model.geom.EntityModelSet, for corpsebound's build and runs.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.PolarBearModel;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** Layer definitions by layer; the vanilla layers ModelLayers names are built from the stand-in meshes. */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    /**
     * Only these twelve vanilla layers exist from construction, while the game's set is refilled
     * from all vanilla layer definitions on resource reload; any other layer must come through
     * register, or m_171103_ throws.
     */
    public EntityModelSet() {
        LayerDefinition humanoid = LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.f_171458_, 0.0F), 64, 64);
        LayerDefinition skeleton = SkeletonModel.createBodyLayer();
        roots.put(ModelLayers.f_171162_, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.f_171458_, false), 64, 64));
        roots.put(ModelLayers.f_171166_, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.f_171458_, true), 64, 64));
        roots.put(ModelLayers.f_171164_, LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(0.5F), 0.0F), 64, 32));
        roots.put(ModelLayers.f_171165_, LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(1.0F), 0.0F), 64, 32));
        roots.put(ModelLayers.f_171223_, humanoid);
        roots.put(ModelLayers.f_171136_, humanoid);
        roots.put(ModelLayers.f_171139_, LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(0.25F), 0.0F), 64, 64));
        roots.put(ModelLayers.f_171228_, humanoid);
        roots.put(ModelLayers.f_171236_, skeleton);
        roots.put(ModelLayers.f_171216_, skeleton);
        roots.put(ModelLayers.f_171250_, LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(0.25F), 0.0F), 64, 32));
        roots.put(ModelLayers.f_171170_, PolarBearModel.createBodyLayer());
    }

    public void register(ModelLayerLocation layer, LayerDefinition definition) {
        roots.put(layer, definition);
    }

    public ModelPart m_171103_(ModelLayerLocation layer) {
        LayerDefinition definition = roots.get(layer);
        if (definition == null) {
            throw new IllegalArgumentException("No model for layer " + layer);
        }
        return definition.m_171564_();
    }
}
