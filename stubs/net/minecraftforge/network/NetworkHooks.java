// Stand-in for Forge's net.minecraftforge.network.NetworkHooks, for corpsebound's build and runs.
package net.minecraftforge.network;

import java.util.function.Consumer;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class NetworkHooks {
    private static int containerCounter;

    /**
     * Opens the provider's menu for the player on the server; when the player is the local client's, the client
     * side menu is made from the extra data by its menu type and the screen registered for that type is shown.
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.m_9236_().f_46443_) return;
        if (player.f_36096_ != player.f_36095_) player.m_6915_();
        containerCounter = containerCounter % 100 + 1;
        FriendlyByteBuf extraData = new FriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(extraData);
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, player.m_150109_(), player);
        if (menu == null) return;
        player.f_36096_ = menu;
        Minecraft client = Minecraft.m_91087_();
        if (client != null && client.f_91074_ != null && client.f_91074_.m_20148_().equals(player.m_20148_())) {
            int containerId = containerCounter;
            MenuScreens.create(menu.getType(), client, containerId, provider.m_5446_(), extraData);
            menu.setSynchronizer(server -> {
                if (client.f_91074_ != null && client.f_91074_.f_36096_.f_38840_ == containerId) server.copyTo(client.f_91074_.f_36096_);
            });
            menu.m_182423_();
        }
    }
}
