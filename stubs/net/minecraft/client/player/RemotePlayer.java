// Stand-in for the game's (or its loader's) net.minecraft.client.player.RemotePlayer, for corpsebound's build and runs.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

/** Another player, as the client sees it. */
public class RemotePlayer extends net.minecraft.client.player.AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }
}
