// Stand-in for the game's (or its loader's) net.minecraftforge.client.event.ClientPlayerNetworkEvent, for corpsebound's build and runs.
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent extends net.minecraftforge.eventbus.api.Event {
    /** Posted by Minecraft's disconnect before the level and player are dropped. */
    public static class LoggingOut extends net.minecraftforge.client.event.ClientPlayerNetworkEvent {
    }
}
