// Stand-in for the game's (or its loader's) net.minecraft.client.renderer.RenderBuffers, for corpsebound's build and runs.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource m_110104_() {
        return bufferSource;
    }
}
