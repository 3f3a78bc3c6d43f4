// Stand-in for the game's (or its loader's) net.minecraft.client.renderer.texture.MissingTextureAtlasSprite, for corpsebound's build and runs.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public final class MissingTextureAtlasSprite {
    private static DynamicTexture texture;

    public static DynamicTexture m_118080_() {
        if (texture == null) {
            texture = new DynamicTexture(new NativeImage(16, 16, false));
        }
        return texture;
    }
}
