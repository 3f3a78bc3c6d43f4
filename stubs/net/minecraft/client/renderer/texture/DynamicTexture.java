// Stand-in for the game's (or its loader's) net.minecraft.client.renderer.texture.DynamicTexture, for corpsebound's build and runs.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends net.minecraft.client.renderer.texture.AbstractTexture {
    private NativeImage pixels;
    private int uploads;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        m_117985_();
    }

    /** Counts uploads; the pixels stay where they are. */
    public void m_117985_() {
        m_117963_();
        uploads++;
    }

    public int uploads() {
        return uploads;
    }

    public NativeImage m_117991_() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        super.close();
    }
}
