/*
 * Computes a visual density for a corpse and the fraction of a sphere below a water surface, both
 * purely from their arguments.
 */
package dev.lanvabex;

import java.util.Locale;
import java.util.UUID;

/** Pure visual buoyancy primitives. */
public final class CorpseWaterDynamics {
    private CorpseWaterDynamics() {}

    public static double density(String entityId, UUID entityUuid, boolean flesh,
                                 int decayStage, boolean burned, double ballast) {
        String id = entityId.toLowerCase(Locale.ROOT);
        // Rules are tried in order as substrings, so an iron_golem id gives 3.0 whatever its flesh
        // or decay, and a skeleton gives 1.45 even when fresh.
        double material;
        if (id.contains("iron_golem") || id.contains("metal_golem")) {
            material = 3.0;
        } else if (id.contains("golem") || id.contains("construct") || id.contains("stone")) {
            material = 2.20;
        } else if (id.contains("skeleton") || id.contains("wither") || decayStage >= 4) {
            material = 1.45;
        } else if (!flesh || id.contains("slime") || id.contains("blaze")) {
            material = 1.15;
        } else if (burned || decayStage == 3) {
            material = 1.14;
        } else {
            long h = entityUuid.getMostSignificantBits() ^ Long.rotateLeft(entityUuid.getLeastSignificantBits(), 17);
            h = (h ^ (h >>> 30)) * -4658895280553007687L;
            h = (h ^ (h >>> 27)) * -7723592293110705685L;
            h ^= h >>> 31;
            double unit = (h >>> 11) * 0x1.0p-53;
            // Only fleshy bodies below stage 3 reach this UUID-jittered value: 0.985 to 1.045 when
            // fresh, 0.94 to 0.98 at stage 1, and 0.88 to 0.93 at stage 2.
            material = decayStage >= 2 ? 0.88 + 0.05 * unit
                : decayStage == 1 ? 0.94 + 0.04 * unit : 0.985 + 0.06 * unit;
        }
        double extra = Double.isFinite(ballast) ? Math.max(0.0, Math.min(0.50, ballast)) : 0.0;
        return Math.max(0.60, Math.min(4.0, material + extra));
    }

    /**
     * Submerged volume fraction of a sphere below the given surface height.
     */
    public static double submerged(double sphereCenter, double radius, double surface) {
        if (!Double.isFinite(surface) || !Double.isFinite(sphereCenter)
                || !Double.isFinite(radius) || radius <= 0.0) return 0.0;
        // h is the cap depth under the surface, clamped to 0..2r; with r 1 and the surface at the
        // centre, h is 1 and the fraction is 1*2/4 = 0.5.
        double h = Math.max(0.0, Math.min(2.0 * radius, surface - sphereCenter + radius));
        return Math.max(0.0, Math.min(1.0,
                h * h * (3.0 * radius - h) / (4.0 * radius * radius * radius)));
    }
}
