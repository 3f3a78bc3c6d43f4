// Stand-in for the game's (or its loader's) net.minecraft.client.renderer.texture.OverlayTexture, for corpsebound's build and runs.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int f_118083_ = m_118093_(0, 10);

    public static int m_118093_(int u, int v) {
        return u | v << 16;
    }
}
