// Stand-in for the game's (or its loader's) net.minecraft.client.multiplayer.PlayerInfo, for corpsebound's build and runs.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

/** A tab-list entry. No skins are downloaded here, so the skin is the profile's default one. */
public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public ResourceLocation m_105337_() {
        return DefaultPlayerSkin.m_118627_(profile.getId());
    }

    public String m_105336_() {
        return DefaultPlayerSkin.m_118629_(profile.getId());
    }
}
