// Stand-in for the game's (or its loader's) net.minecraft.client.particle.SpriteSet, for corpsebound's build and runs.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public interface SpriteSet {
    /** The sprite for a particle of this age and lifetime. */
    TextureAtlasSprite m_5819_(int age, int lifetime);
}
