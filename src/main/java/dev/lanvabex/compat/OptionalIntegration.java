/*
 * Returns true when the registration callback finishes. It returns false after logging when the
 * callback throws a RuntimeException or LinkageError; any other Error still propagates.
 */
package dev.lanvabex.compat;

import dev.lanvabex.LanvaBex;

/**
 * Runs an optional integration's registration, logging and continuing without it if it fails.
 */
public final class OptionalIntegration {

    private OptionalIntegration() {}

    public static boolean register(String name, Runnable registration) {
        try {
            registration.run();
            return true;
        } catch (RuntimeException | LinkageError failure) {
            LanvaBex.LOGGER.warn("Could not initialize optional {} integration; Corpsebound will "
                    + "continue without it. Items owned by that mod will follow its own drop handling.",
                    name, failure);
            return false;
        }
    }
}
