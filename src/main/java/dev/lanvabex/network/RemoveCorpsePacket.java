/*
 * Tells a client to forget a corpse by id; handle queues the client handler on the game thread and
 * reaches it only on a client distribution.
 */
package dev.lanvabex.network;

import dev.lanvabex.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells a client to forget a corpse.
 */
public record RemoveCorpsePacket(UUID corpseId) {
    public static void encode(RemoveCorpsePacket packet, FriendlyByteBuf buffer) {
        // Only the id is written, so decode reads back just that one value.
        buffer.m_130077_(packet.corpseId);
    }

    public static RemoveCorpsePacket decode(FriendlyByteBuf buffer) {
        return new RemoveCorpsePacket(buffer.m_130259_());
    }

    public static void handle(RemoveCorpsePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handle(packet)));
        // The packet is marked handled right away, before the queued work has run.
        context.setPacketHandled(true);
    }
}
