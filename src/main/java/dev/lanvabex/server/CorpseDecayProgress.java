/*
 * Maps a corpse's age to stage 0 to 4 using fresh, rot, dry and bone thresholds, and a bone time
 * shrinks rot and fresh to fit under it. For example, with rotAt 1000, boneAt 1200 and dryFraction
 * 0.8, rot becomes 600 and dry 960, so age 700 gives stage 2.
 */
package dev.lanvabex.server;

/** Deterministic decay-stage calculation. */
final class CorpseDecayProgress {
    static int stage(long age, long rotAt, long boneAt, double freshFraction, double dryFraction) {
        age = Math.max(0, age);
        rotAt = Math.max(2, rotAt);
        long freshAt = Math.max(1, (long)(rotAt * clamp(freshFraction, 0.05, 0.95)));
        if (boneAt > 0) {
            if (age >= boneAt) return 4;
            rotAt = Math.min(rotAt, Math.max(2, boneAt / 2));
            freshAt = Math.min(freshAt, Math.max(1, rotAt / 2));
        }
        long dryAt = boneAt > 0
                ? Math.max(rotAt + 1, (long)(boneAt * clamp(dryFraction, 0.51, 0.99)))
                : rotAt > Long.MAX_VALUE / 4 ? Long.MAX_VALUE : rotAt * 4;
        if (age >= dryAt) return 3;
        if (age >= rotAt) return 2;
        return age >= freshAt ? 1 : 0;
    }

    private static double clamp(double value, double min, double max) {
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : min;
    }
}
