// Stand-in for the game's (or its loader's) net.minecraft.client.renderer.texture.TextureAtlasSprite, for corpsebound's build and runs.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.resources.ResourceLocation;

/** A named region of an atlas, in atlas UV units. */
public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation name;
    private final float u0, u1, v0, v1;

    /**
     * Unlike the game's sprite, which works out its UV bounds from its pixel position and the
     * atlas size, this one takes them as given.
     */
    public TextureAtlasSprite(ResourceLocation atlasLocation, ResourceLocation name, float u0, float u1, float v0,
            float v1) {
        this.atlasLocation = atlasLocation;
        this.name = name;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    public ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    public ResourceLocation name() {
        return name;
    }

    public float m_118409_() {
        return u0;
    }

    public float m_118410_() {
        return u1;
    }

    public float m_118411_() {
        return v0;
    }

    public float m_118412_() {
        return v1;
    }

    /** Maps the 0..1 UVs written through it into this sprite's region. */
    public VertexConsumer m_118381_(VertexConsumer delegate) {
        return new VertexConsumer() {
            @Override
            public VertexConsumer m_5483_(double x, double y, double z) {
                delegate.m_5483_(x, y, z);
                return this;
            }

            @Override
            public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
                delegate.m_6122_(red, green, blue, alpha);
                return this;
            }

            @Override
            public VertexConsumer m_7421_(float u, float v) {
                delegate.m_7421_(u0 + (u1 - u0) * u, v0 + (v1 - v0) * v);
                return this;
            }

            @Override
            public VertexConsumer m_7122_(int u, int v) {
                delegate.m_7122_(u, v);
                return this;
            }

            @Override
            public VertexConsumer m_7120_(int u, int v) {
                delegate.m_7120_(u, v);
                return this;
            }

            @Override
            public VertexConsumer m_5601_(float x, float y, float z) {
                delegate.m_5601_(x, y, z);
                return this;
            }

            @Override
            public void m_5752_() {
                delegate.m_5752_();
            }

            @Override
            public void m_7404_(int red, int green, int blue, int alpha) {
                delegate.m_7404_(red, green, blue, alpha);
            }

            @Override
            public void m_141991_() {
                delegate.m_141991_();
            }
        };
    }
}
