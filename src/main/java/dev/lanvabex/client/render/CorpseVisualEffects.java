/*
 * Keeps the latest visual state for each corpse id and returns NONE for ids it has not seen. It
 * also drops the blood decals whenever a state is discarded or all states are cleared.
 */
package dev.lanvabex.client.render;

import dev.lanvabex.CorpseVisualState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Latest visual state received for each corpse on the client.
 */
public final class CorpseVisualEffects {
    private static final Map<UUID, CorpseVisualState> STATES = new HashMap<>();

    private CorpseVisualEffects() {}

    public static void update(UUID corpseId, CorpseVisualState state) {
        STATES.put(corpseId, state);
    }

    public static CorpseVisualState state(UUID corpseId) {
        return STATES.getOrDefault(corpseId, CorpseVisualState.NONE);
    }

    public static void discard(UUID corpseId) {
        STATES.remove(corpseId);
        // The decals go with the state, so a discarded corpse leaves none behind.
        CorpseBloodDecals.discard(corpseId);
    }

    public static void clear() {
        STATES.clear();
        CorpseBloodDecals.clear();
    }
}
