/*
 * Due three times per 200 burning ticks, at ticks 67, 134 and 200.
 */
package dev.lanvabex.server;

public final class CorpseFireSpread {
    private CorpseFireSpread() {}

    public static boolean due(int burningTicks) {
        return burningTicks > 0 && burningTicks * 3L / 200L != (burningTicks - 1L) * 3L / 200L;
    }
}
