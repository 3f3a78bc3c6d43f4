// Stand-in for the game's (or its loader's) net.minecraft.client.renderer.texture.TextureAtlas, for corpsebound's build and runs.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Sprites are made on first request, each spanning the whole atlas. */
public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation f_118259_ = new ResourceLocation("minecraft", "textures/atlas/blocks.png");
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    public TextureAtlasSprite m_118316_(ResourceLocation name) {
        return sprites.computeIfAbsent(name, key -> new TextureAtlasSprite(location, key, 0.0F, 1.0F, 0.0F, 1.0F));
    }
}
