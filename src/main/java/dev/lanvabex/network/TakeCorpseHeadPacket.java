/*
 * Asks the server to take a player corpse's head as an item. Only the id crosses the wire, and
 * handle passes it with the sending player to the server corpse manager on the game thread.
 */
package dev.lanvabex.network;

import dev.lanvabex.server.ServerCorpseManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request to take a player corpse's head as an item.
 */
public record TakeCorpseHeadPacket(UUID corpseId) {
    public static void encode(TakeCorpseHeadPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.corpseId);
    }

    public static TakeCorpseHeadPacket decode(FriendlyByteBuf buffer) {
        return new TakeCorpseHeadPacket(buffer.m_130259_());
    }

    public static void handle(TakeCorpseHeadPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        if (sender != null) {
            // This runs only when a server player sent the packet; either way the packet is marked
            // handled.
            context.enqueueWork(() -> ServerCorpseManager.takePlayerHead(sender, packet.corpseId));
        }
        context.setPacketHandled(true);
    }
}
