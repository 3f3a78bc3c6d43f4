/*
 * Turns a seed, a fly slot and an age into a smooth offset around a target, with no stored state.
 * Each call rebuilds the fly's own seed with a bit-mixing hash, then adds layers of smoothstep
 * value noise at several time scales to a slowly turning orbit angle, radius and height. The same
 * inputs always give the same offset, so a particle can recompute its position every tick.
 */
package dev.lanvabex.client;

import org.joml.Vector3f;

/** Smooth bounded noise so tiny client particles feel organic without visibly jumping. */
final class CorpseFlyMotion {
    /**
     * A single instance is shared by every particle in a swarm, so CorpseFlies moves all of its
     * flies by writing these fields.
     */
    static final class Target {
        double x;
        double y;
        double z;
        double minY = Double.NEGATIVE_INFINITY;
        float spread = 1.0f;
        float halfX = 0.5f;
        float halfY = 0.3f;
        float halfZ = 0.5f;
        long seed;
    }

    private CorpseFlyMotion() {
    }

    /**
     * spread is clamped to 0.35..1.55 and scales only the horizontal half sizes; the vertical half
     * size stays 0.30.
     */
    static void offset(long seed, int fly, double age, float spread, Vector3f out) {
        float size = Math.max(0.35f, Math.min(1.55f, spread));
        offset(seed, fly, age, 0.45f * size, 0.30f, 0.45f * size, out);
    }

    static void offset(Target target, int slot, double age, Vector3f out) {
        offset(target.seed, slot, age, target.halfX, target.halfY, target.halfZ, out);
    }

    private static void offset(long seed, int fly, double age, float sx, float sy, float sz,
            Vector3f out) {
        // Multiplication binds before xor. Using fly + 1 keeps slot 0 from leaving the seed
        // unmixed by the constant.
        long own = mix(seed ^ 0x9E3779B97F4A7C15L * (fly + 1L));
        // The lowest bit decides whether the fly circles clockwise or counter-clockwise.
        double direction = (own & 1L) == 0L ? 1.0 : -1.0;
        double angle = unit(own) * Math.PI * 2.0
                + direction * age * (0.045 + 0.05 * unit(mix(own + 13L)))
                + noise(own + 19L, age / 29.0) * 2.8
                + noise(own + 31L, age / 79.0) * 3.4;
        // Noise lies in [0, 1), so the radius factor ranges from 0.68 up to just under 1.33.
        double radius = 0.68 + 0.65 * noise(own + 43L, age / 23.0);
        double vertical = (noise(own + 71L, age / 31.0) * 2.0 - 1.0)
                * Math.max(0.30, sy) * 0.95
                + 0.16 + noise(own + 83L, age / 17.0) * 0.60
                + (noise(own + 97L, age / 6.0) - 0.5) * 0.25;
        out.set(
                (float) (Math.cos(angle) * (Math.max(0.25, sx) + 0.70)
                        * radius
                        + (noise(own + 59L, age / 7.0) - 0.5) * 0.35),
                (float) vertical,
                (float) (Math.sin(angle) * (Math.max(0.25, sz) + 0.70)
                        * radius
                        + (noise(own + 61L, age / 9.0) - 0.5) * 0.35));
    }

    /**
     * Value noise: random values at whole-number positions, blended with smoothstep so the slope
     * is zero at each grid point.
     */
    private static double noise(long seed, double position) {
        long grid = (long) Math.floor(position);
        double t = position - grid;
        t = t * t * (3.0 - 2.0 * t);
        double a = unit(mix(seed + grid * 0x9E3779B97F4A7C15L));
        double b = unit(mix(seed + (grid + 1L) * 0x9E3779B97F4A7C15L));
        return a + (b - a) * t;
    }

    private static double unit(long value) {
        // Keeps the top 53 bits and scales them into [0, 1).
        return (value >>> 11) * 0x1.0p-53;
    }

    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
}
