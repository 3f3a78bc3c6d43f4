// Stand-in for the game's (or its loader's) net.minecraft.client.renderer.texture.TextureManager, for corpsebound's build and runs.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Holds registered textures; an unknown location answers the missing texture. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> prefixes = new HashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture previous = textures.put(location, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    public ResourceLocation m_118490_(String prefix, DynamicTexture texture) {
        int counter = prefixes.merge(prefix, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation("minecraft", "dynamic/" + prefix + "_" + counter);
        register(location, texture);
        return location;
    }

    /**
     * Unlike the game's manager, which loads an unregistered location from resources and registers
     * it, this returns the shared missing texture and registers nothing.
     */
    public AbstractTexture m_118506_(ResourceLocation location) {
        AbstractTexture texture = textures.get(location);
        return texture != null ? texture : MissingTextureAtlasSprite.m_118080_();
    }

    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = textures.remove(location);
        if (texture != null && texture != MissingTextureAtlasSprite.m_118080_()) {
            texture.close();
        }
    }
}
