// Stand-in for the game's (or its loader's) net.minecraft.client.resources.model.ModelBakery, for corpsebound's build and runs.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public class ModelBakery {
    public static final Material f_119219_ = new Material(TextureAtlas.f_118259_, new ResourceLocation("minecraft", "block/fire_0"));
    public static final Material f_119220_ = new Material(TextureAtlas.f_118259_, new ResourceLocation("minecraft", "block/fire_1"));
}
