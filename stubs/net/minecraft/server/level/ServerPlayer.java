// Stand-in for the game's (or its loader's) net.minecraft.server.level.ServerPlayer, for corpsebound's build and runs.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

// A player on the server, without a connection: messages shown to it are kept in order.
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private GameType gameMode = GameType.SURVIVAL;
    private final List<Component> messages = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.server = server;
    }

    @Override public MinecraftServer m_20194_() { return server; }
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    public GameType gameMode() { return gameMode; }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
        gameMode.updatePlayerAbilities(m_150110_());
    }

    @Override public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    @Override public boolean m_5833_() { return gameMode == GameType.SPECTATOR; }

    /** Closes the open menu; the player's client closes its copy and the screen over it, as the close packet would. */
    @Override
    public void m_6915_() {
        int containerId = f_36096_.f_38840_;
        super.m_6915_();
        Minecraft client = Minecraft.m_91087_();
        if (client != null && client.f_91074_ != null && client.f_91074_.m_20148_().equals(m_20148_())) {
            client.f_91074_.serverClosedContainer(containerId);
        }
    }

    /** Each tick the open menu's changes go out to the player's client. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        f_36096_.m_38946_();
    }

    public void m_5661_(Component message, boolean actionBar) { messages.add(message); }
    public List<Component> getMessages() { return messages; }
}
