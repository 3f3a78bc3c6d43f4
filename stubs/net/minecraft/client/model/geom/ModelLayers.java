// Stand-in for the game's (or its loader's) net.minecraft.client.model.geom.ModelLayers, for corpsebound's build and runs.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/**
 * Only these twelve of the game's vanilla layers are declared here, each in the minecraft
 * namespace.
 */
public class ModelLayers {
    public static final ModelLayerLocation f_171162_ = layer("player", "main");
    public static final ModelLayerLocation f_171166_ = layer("player_slim", "main");
    public static final ModelLayerLocation f_171164_ = layer("player", "inner_armor");
    public static final ModelLayerLocation f_171165_ = layer("player", "outer_armor");
    public static final ModelLayerLocation f_171223_ = layer("zombie", "main");
    public static final ModelLayerLocation f_171136_ = layer("drowned", "main");
    public static final ModelLayerLocation f_171139_ = layer("drowned", "outer");
    public static final ModelLayerLocation f_171228_ = layer("zombie_villager", "main");
    public static final ModelLayerLocation f_171236_ = layer("skeleton", "main");
    public static final ModelLayerLocation f_171216_ = layer("wither_skeleton", "main");
    public static final ModelLayerLocation f_171250_ = layer("stray", "outer");
    public static final ModelLayerLocation f_171170_ = layer("polar_bear", "main");

    private static ModelLayerLocation layer(String model, String layer) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", model), layer);
    }
}
