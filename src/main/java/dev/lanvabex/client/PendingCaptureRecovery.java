/*
 * Re-tries a geometry capture over 20 ticks. It returns null except on tick 10 and tick 20. On
 * tick 10 it returns the fresh capture, else the initial snapshot if either has geometry. On tick
 * 20 it tries the fresh capture, then the neutral probe, then the initial snapshot. Failing all
 * three, it returns the fresh capture, or the initial snapshot if the fresh one is null.
 */
package dev.lanvabex.client;

import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

final class PendingCaptureRecovery<T> {
    private final T initialSnapshot;
    private final Predicate<T> hasGeometry;
    private int ageTicks;

    PendingCaptureRecovery(T initialSnapshot, Predicate<T> hasGeometry) {
        this.initialSnapshot = Objects.requireNonNull(initialSnapshot);
        this.hasGeometry = hasGeometry;
    }

    T tick(Supplier<T> freshSource, Supplier<T> neutralProbe) {
        // The counter keeps rising after 20, so later calls return null without calling either
        // supplier.
        if (++ageTicks != 10 && ageTicks != 20) return null;
        T fresh = freshSource.get();
        if (hasGeometry.test(fresh)) return fresh;
        if (ageTicks == 20) { T neutral = neutralProbe.get(); if (hasGeometry.test(neutral)) return neutral; }
        if (hasGeometry.test(initialSnapshot)) return initialSnapshot;
        // Tick 10 with no geometry anywhere returns null so that tick 20 can still try again.
        return ageTicks == 20 ? (fresh == null ? initialSnapshot : fresh) : null;
    }
}
