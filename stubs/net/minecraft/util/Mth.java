// Stand-in for Minecraft's net.minecraft.util.Mth, for corpsebound's build and runs.
package net.minecraft.util;

public class Mth {
    public static int m_14107_(double value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Uses Math.sin exactly, while the game reads a 65536-entry table, so results differ slightly.
     */
    public static float m_14031_(float radians) { return (float) Math.sin(radians); }

    public static float m_14089_(float radians) { return (float) Math.cos(radians); }

    public static double m_14139_(double delta, double start, double end) { return start + delta * (end - start); }

    public static float m_14189_(float delta, float start, float end) { return start + delta * (end - start); }
}
