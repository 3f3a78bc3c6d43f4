// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode, for corpsebound's build and runs.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The local player's actions. The integrated server runs in this JVM, so what the game would send as a packet
 * is applied at once to the same player's open menu on the server.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public float m_105286_() {
        return (float) minecraft.f_91074_.m_21133_(ForgeMod.BLOCK_REACH.get());
    }

    public void m_105208_(int containerId, int buttonId) {
        ServerPlayer player = serverPlayer();
        if (player != null && player.f_36096_.f_38840_ == containerId && player.f_36096_.m_6366_(player, buttonId)) {
            player.f_36096_.m_38946_();
        }
    }

    /** A slot click: on the client's menu, then on the server's menu with the same container id. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        AbstractContainerMenu menu = player.f_36096_;
        if (menu.f_38840_ != containerId) {
            return;
        }
        menu.m_150399_(slotId, button, type, player);
        ServerPlayer server = serverPlayer();
        if (server != null && server.f_36096_.f_38840_ == containerId) {
            server.f_36096_.m_150399_(slotId, button, type, server);
            server.f_36096_.m_38946_();
        }
    }

    private ServerPlayer serverPlayer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null || minecraft.f_91074_ == null ? null : server.m_6846_().m_11259_(minecraft.f_91074_.m_20148_());
    }
}
