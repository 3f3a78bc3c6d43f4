/*
 * Clamps width to 0.025..64 and height to 0.05..96, substituting 0.6 or 1.8 for NaN, infinite,
 * zero or negative input.
 */
package dev.lanvabex;

/** Defensive corpse dimension caps. */
public final class CorpseSizeLimits {
    private CorpseSizeLimits() {}

    public static float width(float value) {
        return finite(value, 0.6f, 0.025f, 64.0f);
    }

    public static float height(float value) {
        return finite(value, 1.8f, 0.05f, 96.0f);
    }

    private static float finite(float value, float fallback, float min, float max) {
        if (!Float.isFinite(value) || value <= 0.0f) return fallback;
        return Math.max(min, Math.min(max, value));
    }
}
