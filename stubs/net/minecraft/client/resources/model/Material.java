// Stand-in for Minecraft's net.minecraft.client.resources.model.Material, for corpsebound's build and runs.
package net.minecraft.client.resources.model;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/** A texture on an atlas; its sprite comes from the client's model manager. */
public record Material(ResourceLocation atlasLocation, ResourceLocation texture) {
    public TextureAtlasSprite m_119204_() {
        return Minecraft.m_91087_().m_91304_().m_119428_(atlasLocation).m_118316_(texture);
    }
}
