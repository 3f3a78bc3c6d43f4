// Stand-in for Forge's net.minecraftforge.event.TickEvent, for corpsebound's build and runs.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;

public class TickEvent extends net.minecraftforge.eventbus.api.Event {
    public enum Phase {
        START, END
    }

    public final Phase phase;

    /**
     * Forge's TickEvent also records its type and logical side; here only the phase.
     */
    public TickEvent(Phase phase) {
        this.phase = phase;
    }

    public static class ClientTickEvent extends net.minecraftforge.event.TickEvent {
        public ClientTickEvent(Phase phase) {
            super(phase);
        }
    }

    public static class ServerTickEvent extends net.minecraftforge.event.TickEvent {
        private final MinecraftServer server;

        public ServerTickEvent(Phase phase, MinecraftServer server) {
            super(phase);
            this.server = server;
        }

        public MinecraftServer getServer() {
            return server;
        }
    }
}
