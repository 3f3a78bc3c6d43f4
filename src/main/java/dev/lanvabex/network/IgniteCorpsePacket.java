/*
 * A client request to set a corpse on fire with a given hand. Fields are written in the order
 * decode reads them, and handle queues ServerCorpseManager.ignite on the server thread when there
 * is a sending player, marking the packet handled in every case.
 */
package dev.lanvabex.network;

import dev.lanvabex.server.ServerCorpseManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.network.NetworkEvent;

public record IgniteCorpsePacket(UUID corpseId, InteractionHand hand) {
    public static void encode(IgniteCorpsePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.corpseId); buffer.m_130068_(packet.hand);
    }
    public static IgniteCorpsePacket decode(FriendlyByteBuf buffer) {
        return new IgniteCorpsePacket(buffer.m_130259_(), buffer.m_130066_(InteractionHand.class));
    }
    public static void handle(IgniteCorpsePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get(); ServerPlayer sender = context.getSender();
        // The sender is taken from the context before queueing and captured by the lambda, so no
        // player means no ignite call.
        if (sender != null) context.enqueueWork(() -> ServerCorpseManager.ignite(sender, packet.corpseId, packet.hand));
        context.setPacketHandled(true);
    }
}
