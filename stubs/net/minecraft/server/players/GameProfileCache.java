// Stand-in for Minecraft's net.minecraft.server.players.GameProfileCache, for corpsebound's build and runs.
package net.minecraft.server.players;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

// The profiles of players seen by the server.
public class GameProfileCache {
    private final Map<UUID, GameProfile> profiles = new HashMap<>();

    public void add(GameProfile profile) {
        profiles.put(profile.getId(), profile);
    }

    public Optional<GameProfile> m_11002_(UUID id) {
        return Optional.ofNullable(profiles.get(id));
    }
}
