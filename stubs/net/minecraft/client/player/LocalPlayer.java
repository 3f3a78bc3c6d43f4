// Stand-in for the game's (or its loader's) net.minecraft.client.player.LocalPlayer, for corpsebound's build and runs.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** The player this client controls. */
public class LocalPlayer extends net.minecraft.client.player.AbstractClientPlayer {
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
    }

    /**
     * Closes the open menu here and, as the integrated server would on the close packet, the same player's
     * menu with that container id on the server.
     */
    public void closeContainer() {
        if (f_36096_ != f_36095_) {
            int containerId = f_36096_.f_38840_;
            f_36096_.m_6877_(this);
            f_36096_ = f_36095_;
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            ServerPlayer serverPlayer = server == null ? null : server.m_6846_().m_11259_(m_20148_());
            if (serverPlayer != null && serverPlayer.f_36096_ != serverPlayer.f_36095_ && serverPlayer.f_36096_.f_38840_ == containerId) {
                serverPlayer.m_6915_();
            }
        }
        if (minecraft.f_91080_ instanceof AbstractContainerScreen<?>) {
            minecraft.m_91152_(null);
        }
    }

    /** The server closed its menu with this container id: the copy here closes, and the screen over it. */
    public void serverClosedContainer(int containerId) {
        if (f_36096_ == f_36095_ || f_36096_.f_38840_ != containerId) return;
        f_36096_.m_6877_(this);
        f_36096_ = f_36095_;
        if (minecraft.f_91080_ instanceof AbstractContainerScreen<?>) {
            minecraft.m_91152_(null);
        }
    }
}
