/*
 * Asks the server to harvest ash from a corpse by id; handle hands the sending player and the id
 * to the server corpse manager on the game thread.
 */
package dev.lanvabex.network;

import dev.lanvabex.server.ServerCorpseManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request to harvest an ashed corpse.
 */
public record HarvestAshPacket(UUID corpseId) {
    public static void encode(HarvestAshPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.corpseId);
    }

    public static HarvestAshPacket decode(FriendlyByteBuf buffer) {
        return new HarvestAshPacket(buffer.m_130259_());
    }

    public static void handle(HarvestAshPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        // A null sender means no server player sent it, so nothing is queued, though the packet is
        // still marked handled.
        if (sender != null) {
            context.enqueueWork(() -> ServerCorpseManager.harvestAsh(sender, packet.corpseId));
        }
        context.setPacketHandled(true);
    }
}
