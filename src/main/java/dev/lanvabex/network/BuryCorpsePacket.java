/*
 * A client request to bury a corpse, naming the corpse and the hand used. It is decoded in the
 * same field order that encode writes. On arrival, the handler queues ServerCorpseManager.bury on
 * the main thread with the sending player.
 */
package dev.lanvabex.network;

import dev.lanvabex.server.ServerCorpseManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.network.NetworkEvent;

public record BuryCorpsePacket(UUID corpseId, InteractionHand hand) {
    /**
     * Both components are required, so a decoded or built packet always names a corpse and a hand.
     */
    public BuryCorpsePacket {
        if (corpseId == null || hand == null) {
            throw new IllegalArgumentException("Corpse burial request requires an id and hand");
        }
    }

    public static void encode(BuryCorpsePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.corpseId);
        buffer.m_130068_(packet.hand);
    }

    public static BuryCorpsePacket decode(FriendlyByteBuf buffer) {
        return new BuryCorpsePacket(buffer.m_130259_(), buffer.m_130066_(InteractionHand.class));
    }

    public static void handle(
            BuryCorpsePacket packet,
            Supplier<NetworkEvent.Context> contextSupplier
    ) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        // With no sending player, nothing is queued, but the packet is still marked handled below.
        if (player != null) {
            context.enqueueWork(() -> ServerCorpseManager.bury(
                    player,
                    packet.corpseId,
                    packet.hand
            ));
        }
        context.setPacketHandled(true);
    }
}
