/*
 * Carries a client's request to start or stop carrying a corpse to the server, which applies it
 * through ServerCorpseManager.setCarry on the server's work queue.
 */
package dev.lanvabex.network;

import dev.lanvabex.server.ServerCorpseManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SetCorpseCarryPacket(UUID corpseId, boolean carrying) {
    /**
     * Field order here must match decode: corpse id first, then the carrying flag.
     */
    public static void encode(SetCorpseCarryPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.corpseId);
        buffer.writeBoolean(packet.carrying);
    }

    public static SetCorpseCarryPacket decode(FriendlyByteBuf buffer) {
        return new SetCorpseCarryPacket(buffer.m_130259_(), buffer.readBoolean());
    }

    public static void handle(SetCorpseCarryPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        // A null sender means no server-side player sent the packet, so nothing is queued, but the
        // packet is still marked handled.
        if (sender != null) {
            context.enqueueWork(() -> ServerCorpseManager.setCarry(sender, packet.corpseId, packet.carrying));
        }
        context.setPacketHandled(true);
    }
}
