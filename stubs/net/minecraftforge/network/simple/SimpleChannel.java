// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel, for corpsebound's build and runs.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Joins the integrated server and the one local client of this JVM: each message is encoded, decoded again
 * and handled on the receiving side with a NetworkEvent.Context.
 */
public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);

    private record Message<M>(int index, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> messages = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
        for (Message<?> other : messages.values()) {
            if (other.index() == index) throw new IllegalArgumentException("Duplicate discriminator " + index + " on " + name);
        }
        // Here the index is only checked for duplicates. Forge also writes it ahead of each
        // message so that the receiving side can pick the decoder.
        messages.put(type, new Message<>(index, encoder, decoder, handler, direction));
    }

    /** From the local client's player to the server; dropped when there is no server or no such player on it. */
    public <M> void sendToServer(M message) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Minecraft client = Minecraft.m_91087_();
        if (server == null || client == null || client.f_91074_ == null) return;
        ServerPlayer sender = server.m_6846_().m_11259_(client.f_91074_.m_20148_());
        if (sender != null) deliver(message, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    /** To the target's players; only the one whose UUID is the local client's player's is delivered to. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        Minecraft client = Minecraft.m_91087_();
        UUID local = client == null || client.f_91074_ == null ? null : client.f_91074_.m_20148_();
        for (ServerPlayer player : target.players().get()) {
            if (local != null && local.equals(player.m_20148_())) deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
        }
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Message<M> registered = (Message<M>) messages.get(message.getClass());
        if (registered == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        if (registered.direction().isPresent() && registered.direction().get() != direction) {
            LOGGER.error("Refused {} on {}: registered for {}, sent {}", message.getClass().getName(), name,
                    registered.direction().get(), direction);
            return;
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            registered.encoder().accept(message, buffer);
            M decoded = registered.decoder().apply(buffer);
            NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
            // The handler runs at once on the sending thread, before send or sendToServer returns.
            // Forge runs it later, on the receiving side's network thread.
            registered.handler().accept(decoded, () -> context);
        } finally {
            buffer.release();
        }
    }
}
