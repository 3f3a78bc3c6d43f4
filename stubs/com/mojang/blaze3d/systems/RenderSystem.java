// Stand-in for the game's (or its loader's) com.mojang.blaze3d.systems.RenderSystem, for corpsebound's build and runs.
package com.mojang.blaze3d.systems;

/** No GPU: the state the mod sets is only remembered. */
public class RenderSystem {
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static boolean blend;
    private static int boundTexture;

    public static void assertOnRenderThread() {
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void bindTexture(int id) {
        boundTexture = id;
    }

    /** The id last bound, read by the GL11 stand-in. */
    public static int getBoundTexture() {
        return boundTexture;
    }
}
