/*
 * Derives a repeatable fall plan from a UUID: both halves are mixed into one seed, its low bit
 * picks the side, and three offsets of it give lean, speed and push, so the same entity always
 * falls the same way.
 */
package dev.lanvabex;

import java.util.UUID;

/**
 * Pure, deterministic side-fall selection derived from an entity's UUID.
 */
public final class CorpseSideFall {
    private CorpseSideFall() {}

    public record Plan(int side, double leanRadians, double angularSpeed, double push) {}

    /** Upright corpses tip more slowly than other profiles. */
    public static double angularSpeed(Plan plan, CorpseRigProfile profile) {
        double base = plan.angularSpeed();
        // Example: a plan speed of 2.5 becomes 0.5 for UPRIGHT.
        return profile == CorpseRigProfile.UPRIGHT ? base * 0.20 : base;
    }

    public static Plan plan(UUID id) {
        long seed = mix(id.getMostSignificantBits() ^ Long.rotateLeft(id.getLeastSignificantBits(), 19)
                ^ 0xd1b54a32d192ed03L);
        int side = (seed & 1L) == 0L ? -1 : 1;
        double lean = unit(seed + 1L);
        double speed = unit(seed + 2L);
        double push = unit(seed + 3L);
        // Lean lands between 20 and 26 degrees, speed between 2.1 and 2.7, and push between 0.18
        // and 0.30.
        return new Plan(side, Math.toRadians(20.0 + 6.0 * lean),
                2.1 + 0.6 * speed, 0.18 + 0.12 * push);
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        return z ^ (z >>> 31);
    }

    private static double unit(long z) {
        return (mix(z) >>> 11) * 0x1.0p-53;
    }
}
