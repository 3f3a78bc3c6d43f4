// Stand-in for Forge's net.minecraftforge.eventbus.api.EventPriority, for corpsebound's build and runs.
package net.minecraftforge.eventbus.api;

/** Listeners run in this order; MONITOR last. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST, MONITOR
}
