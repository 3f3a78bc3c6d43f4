// Stand-in for the game's (or its loader's) net.minecraft.client.player.AbstractClientPlayer, for corpsebound's build and runs.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/** A player as the client sees it; its skin comes from its tab-list entry, else the default skin. */
public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
    }

    private PlayerInfo playerInfo() {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientPacketListener connection = minecraft == null ? null : minecraft.m_91403_();
        return connection == null ? null : connection.m_104949_(m_20148_());
    }

    public ResourceLocation m_108560_() {
        PlayerInfo info = playerInfo();
        return info == null ? DefaultPlayerSkin.m_118627_(m_20148_()) : info.m_105337_();
    }

    public String m_108564_() {
        PlayerInfo info = playerInfo();
        return info == null ? DefaultPlayerSkin.m_118629_(m_20148_()) : info.m_105336_();
    }
}
