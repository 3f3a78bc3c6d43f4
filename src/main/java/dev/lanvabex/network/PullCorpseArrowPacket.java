/*
 * Client-to-server request that names one arrow on one corpse by two UUIDs and hands them to
 * ServerCorpseManager.pullArrow on the server thread.
 */
package dev.lanvabex.network;

import dev.lanvabex.server.ServerCorpseManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record PullCorpseArrowPacket(UUID corpseId, UUID arrowId) {
    public static void encode(PullCorpseArrowPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.corpseId);
        buffer.m_130077_(packet.arrowId);
    }

    public static PullCorpseArrowPacket decode(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the first read fills corpseId, matching the
        // write order in encode.
        return new PullCorpseArrowPacket(buffer.m_130259_(), buffer.m_130259_());
    }

    public static void handle(PullCorpseArrowPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        ServerPlayer player = context.getSender();
        // getSender is null when no player sent the packet; then nothing is queued, but the packet
        // is still marked handled.
        if (player != null) {
            context.enqueueWork(() -> ServerCorpseManager.pullArrow(player, packet.corpseId, packet.arrowId));
        }
        context.setPacketHandled(true);
    }
}
