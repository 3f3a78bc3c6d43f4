// Stand-in for the game's (or its loader's) org.lwjgl.opengl.GL11, for corpsebound's build and runs.
package org.lwjgl.opengl;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;

/** No GL here: the GL queries the mod makes are answered from the stand-in's bound in-memory texture. */
public final class GL11 {
    public static final int GL_TEXTURE_2D = 0x0DE1;
    public static final int GL_TEXTURE_WIDTH = 0x1000;
    public static final int GL_TEXTURE_HEIGHT = 0x1001;
    public static final int GL_TEXTURE_BINDING_2D = 0x8069;

    private GL11() {
    }

    public static int glGetInteger(int pname) {
        return pname == GL_TEXTURE_BINDING_2D ? RenderSystem.getBoundTexture() : 0;
    }

    public static int glGetTexLevelParameteri(int target, int level, int pname) {
        NativeImage image = boundImage();
        if (image == null || target != GL_TEXTURE_2D || level != 0) {
            return 0;
        }
        return pname == GL_TEXTURE_WIDTH ? image.m_84982_() : pname == GL_TEXTURE_HEIGHT ? image.m_85084_() : 0;
    }

    /** The image of the bound texture when it is one held in memory (a DynamicTexture), else null. */
    public static NativeImage boundImage() {
        return AbstractTexture.byId(RenderSystem.getBoundTexture()) instanceof DynamicTexture dynamic ? dynamic.m_117991_() : null;
    }
}
