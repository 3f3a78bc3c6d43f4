// Stand-in for the game's (or its loader's) net.minecraft.client.renderer.Sheets, for corpsebound's build and runs.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public class Sheets {
    public static final ResourceLocation f_265912_ = new ResourceLocation("minecraft", "textures/atlas/armor_trims.png");

    public static RenderType m_110790_() {
        return RenderType.cached("entity_cutout", TextureAtlas.f_118259_);
    }

    public static RenderType m_266442_() {
        return RenderType.cached("armor_cutout_no_cull", f_265912_);
    }
}
