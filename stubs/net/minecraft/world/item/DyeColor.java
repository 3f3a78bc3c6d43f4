// Stand-in for the game's (or its loader's) net.minecraft.world.item.DyeColor, for corpsebound's build and runs.
package net.minecraft.world.item;

import java.util.Locale;

public enum DyeColor {
    WHITE(0xF9FFFE), ORANGE(0xF9801D), MAGENTA(0xC74EBD), LIGHT_BLUE(0x3AB3DA), YELLOW(0xFED83D), LIME(0x80C71F),
    PINK(0xF38BAA), GRAY(0x474F52), LIGHT_GRAY(0x9D9D97), CYAN(0x169C9C), PURPLE(0x8932B8), BLUE(0x3C44AA),
    BROWN(0x835432), GREEN(0x5E7C16), RED(0xB02E26), BLACK(0x1D1D21);

    private final int color;

    DyeColor(int color) {
        this.color = color;
    }

    public String m_41065_() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The colour as red, green, blue in 0..1. */
    public float[] m_41068_() {
        return new float[] {(color >> 16 & 0xFF) / 255.0F, (color >> 8 & 0xFF) / 255.0F, (color & 0xFF) / 255.0F};
    }
}
