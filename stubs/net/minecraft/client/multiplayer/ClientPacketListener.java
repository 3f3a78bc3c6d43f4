// Stand-in for the game's (or its loader's) net.minecraft.client.multiplayer.ClientPacketListener, for corpsebound's build and runs.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

/** The client's side of the connection; here it keeps the tab list. */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new HashMap<>();

    public void addPlayer(GameProfile profile) {
        players.put(profile.getId(), new PlayerInfo(profile));
    }

    public PlayerInfo m_104949_(UUID id) {
        return players.get(id);
    }
}
