/*
 * Decides whether a corpse's armor slot (0..3) drops, rolling a repeatable value from the corpse
 * UUID and slot against the chance.
 */
package dev.lanvabex.server;

import java.util.UUID;

/** Deterministic drop roll per corpse and armor slot, derived from the corpse id. */
final class NpcArmorDropPolicy {
    private NpcArmorDropPolicy() {
    }

    static boolean allowed(UUID corpseId, int slot, double chance) {
        if (slot < 0 || slot >= 4) {
            throw new IllegalArgumentException("Not an armor slot");
        }
        // NaN, infinities and any chance of 1 or more always allow the drop.
        if (!Double.isFinite(chance) || chance >= 1.0) {
            return true;
        }
        if (chance <= 0.0) {
            return false;
        }
        // The UUID halves and the slot are mixed, then scrambled by shifts and multiplies. The top
        // 53 bits become a fraction in [0, 1), so the same corpse and slot always give the same
        // answer.
        long mixed = corpseId.getMostSignificantBits()
            ^ Long.rotateLeft(corpseId.getLeastSignificantBits(), 23)
            ^ (0x9E3779B97F4A7C15L * (slot + 1L));
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        mixed ^= mixed >>> 31;
        return (mixed >>> 11) * 0x1.0p-53 < chance;
    }
}
