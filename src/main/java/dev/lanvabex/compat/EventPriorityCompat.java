package dev.lanvabex.compat;

import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Looks up the MONITOR event priority of the loaded Forge EventBus.
 */
public final class EventPriorityCompat {
    private EventPriorityCompat() {
    }

    /**
     * Finds the MONITOR priority by name and fails with an explanation when the loaded EventBus has none.
     */
    public static EventPriority deathMonitorPriority() {
        // Matched by name instead of referencing the constant, so a bus lacking it yields this
        // explanatory exception rather than a linkage error.
        for (EventPriority priority : EventPriority.values()) {
            if ("MONITOR".equalsIgnoreCase(priority.name())) return priority;
        }
        throw new IllegalStateException(
                "Corpsebound requires the final MONITOR event phase from Forge 47.4.20 or newer for Minecraft 1.20.1. The loaded Forge EventBus does not provide it; repair or update this instance's Forge installation. No additional mods are required.");
    }
}
