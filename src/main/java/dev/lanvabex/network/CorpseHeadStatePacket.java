/*
 * Syncs to a client whether a player corpse's head has been taken. encode and decode move the id
 * and then the flag in one fixed order, and handle passes the decoded packet to the client handler
 * on the game thread.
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
 * Whether a player corpse's head has been taken.
 */
public record CorpseHeadStatePacket(UUID corpseId, boolean collected) {
    public static void encode(CorpseHeadStatePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.corpseId);
        buffer.writeBoolean(packet.collected);
    }

    public static CorpseHeadStatePacket decode(FriendlyByteBuf buffer) {
        return new CorpseHeadStatePacket(buffer.m_130259_(), buffer.readBoolean());
    }

    public static void handle(CorpseHeadStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The nested supplier means the client handler is reached only on a client distribution;
        // elsewhere the queued work does nothing.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handle(packet)));
        context.setPacketHandled(true);
    }
}
