// Stand-in for the game's (or its loader's) net.minecraftforge.client.settings.KeyConflictContext, for corpsebound's build and runs.
package net.minecraftforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext {
    IN_GAME;

    // In game means no screen is open.
    public boolean isActive() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft == null || minecraft.f_91080_ == null;
    }
}
