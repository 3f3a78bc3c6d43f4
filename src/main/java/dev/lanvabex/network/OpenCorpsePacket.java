/*
 * Asks the server to open a corpse's loot, carrying the corpse id and whether a keybind sent it.
 * handle passes the sender, the id and the flag to the server corpse manager on the game thread.
 */
package dev.lanvabex.network;

import dev.lanvabex.server.ServerCorpseManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request to open a corpse's loot. The keybind path skips the empty-hands check.
 */
public record OpenCorpsePacket(UUID corpseId, boolean fromKeybind) {
    /**
     * Requests built without the flag count as not from the keybind, so the empty-hands check
     * still applies to them.
     */
    public OpenCorpsePacket(UUID corpseId) {
        this(corpseId, false);
    }

    public static void encode(OpenCorpsePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.corpseId);
        buffer.writeBoolean(packet.fromKeybind);
    }

    public static OpenCorpsePacket decode(FriendlyByteBuf buffer) {
        return new OpenCorpsePacket(buffer.m_130259_(), buffer.readBoolean());
    }

    public static void handle(OpenCorpsePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        // Without a sending player nothing is queued.
        if (sender != null) {
            context.enqueueWork(() -> ServerCorpseManager.open(sender, packet.corpseId, packet.fromKeybind));
        }
        context.setPacketHandled(true);
    }
}
