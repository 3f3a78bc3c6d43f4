/*
 * Remembers the last heat and hopper checks for one corpse and reports when each must be redone.
 * An awake corpse is checked on every call. A corpse that was asleep at its last check is
 * rechecked at most every 20 ticks, and its heat is also rechecked on its own tick of a 20-tick
 * cycle shifted by phase.
 */
package dev.lanvabex.server;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** Per-corpse heat and hopper-collision cache. */
final class CorpseEnvironmentCache {
    private final int phase;
    private boolean heatValid;
    private boolean hoppersValid;
    private boolean heatSleeping;
    private boolean hoppersSleeping;
    private int heatTick;
    private int hopperTick;

    AABB bounds;
    AABB hopperBounds;
    AABB cartBounds;
    boolean contactFire, wet, lava;
    List<BlockPos> hoppers = List.of();

    CorpseEnvironmentCache(int phase) { this.phase = phase; }

    boolean heatDue(int now, boolean asleep) {
        // With phase 5, heat also refreshes at ticks 15, 35 and 55, apart from the 20-tick limit.
        return !asleep || !heatSleeping || !heatValid || now - heatTick >= 20
                || (now != heatTick && Math.floorMod(now + phase, 20) == 0);
    }

    boolean hoppersDue(int now, boolean asleep) {
        return !asleep || !hoppersSleeping || !hoppersValid || now - hopperTick >= 20;
    }

    AABB restingHopperBounds(boolean asleep) {
        return asleep && hoppersSleeping && hoppersValid ? hopperBounds : null;
    }

    void heatChecked(int now, AABB currentBounds, boolean fire, boolean inWater, boolean inLava,
                     boolean asleep) {
        heatValid = true;
        heatTick = now;
        // A copy of the bounds is kept only for a sleeping corpse; for an awake one the field is
        // set to null.
        bounds = asleep ? copyBounds(currentBounds) : null;
        heatSleeping = asleep;
        contactFire = fire;
        wet = inWater;
        lava = inLava;
    }

    void hoppersChecked(int now, AABB currentBounds, List<BlockPos> positions, boolean asleep) {
        hoppersValid = true;
        hopperTick = now;
        hopperBounds = asleep ? copyBounds(currentBounds) : null;
        cartBounds = asleep ? currentBounds.m_82377_(1.0, 2.0, 1.0) : null;
        hoppersSleeping = asleep;
        hoppers = List.copyOf(positions);
    }

    void invalidate() {
        // After this, both checks are due on the next call whatever the sleep state.
        heatValid = hoppersValid = false;
    }

    private static AABB copyBounds(AABB source) {
        return new AABB(source.f_82288_, source.f_82289_, source.f_82290_,
                source.f_82291_, source.f_82292_, source.f_82293_);
    }
}
