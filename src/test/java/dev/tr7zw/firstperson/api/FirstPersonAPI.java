// Test-only stand-in for FirstPerson Model's API: it keeps the handlers registered with it.
package dev.tr7zw.firstperson.api;

import java.util.ArrayList;
import java.util.List;

public final class FirstPersonAPI {
    public static final List<ActivationHandler> HANDLERS = new ArrayList<>();

    private FirstPersonAPI() {
    }

    public static void registerPlayerHandler(Object handler) {
        HANDLERS.add((ActivationHandler) handler);
    }
}
