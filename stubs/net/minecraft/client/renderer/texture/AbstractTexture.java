// Stand-in for the game's (or its loader's) net.minecraft.client.renderer.texture.AbstractTexture, for corpsebound's build and runs.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

/** No GPU: a texture id is a number from a counter, live until the texture is closed. */
public abstract class AbstractTexture implements AutoCloseable {
    private static final Map<Integer, AbstractTexture> LIVE = new HashMap<>();
    private static int nextId = 1;
    private int id = -1;

    public int m_117963_() {
        if (id == -1) {
            id = nextId++;
            LIVE.put(id, this);
        }
        return id;
    }

    /** The live texture with this id, or null (for the GL11 stand-in). */
    public static AbstractTexture byId(int id) {
        return LIVE.get(id);
    }

    @Override
    public void close() {
        if (id != -1) {
            LIVE.remove(id);
            id = -1;
        }
    }
}
