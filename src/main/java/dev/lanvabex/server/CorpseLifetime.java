/*
 * Reports a corpse's lifetime as over once minutes × 1200 ticks have passed since creation, but
 * only while the corpse is loaded, unburied, not carried and not in an open menu.
 */
package dev.lanvabex.server;

public final class CorpseLifetime {
    private CorpseLifetime() {}

    public static boolean due(long created, long now, int minutes, boolean loaded, boolean buried,
            boolean carried, boolean menuOpen) {
        // A non-positive minutes value, a negative creation time or a clock behind creation never
        // expires.
        if (minutes <= 0 || created < 0L || now < created) return false;
        return now - created >= (long) minutes * 20L * 60L && loaded && !buried && !carried && !menuOpen;
    }
}
