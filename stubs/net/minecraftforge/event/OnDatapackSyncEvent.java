// Stand-in for Forge's net.minecraftforge.event.OnDatapackSyncEvent, for corpsebound's build and runs.
package net.minecraftforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

/** Posted when data packs are sent: to one joining player, or (player null) to all after a reload. */
public class OnDatapackSyncEvent extends net.minecraftforge.eventbus.api.Event {
    private final PlayerList playerList;
    private final ServerPlayer player;

    public OnDatapackSyncEvent(PlayerList playerList, ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
