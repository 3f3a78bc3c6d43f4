/*
 * Asks the server to resend the corpses this client should know. With no fields, encode writes
 * nothing and decode returns the one shared instance; handle passes the sending player to the
 * server corpse manager on the game thread.
 */
package dev.lanvabex.network;

import dev.lanvabex.server.ServerCorpseManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request for a full resync of the corpses it should know. It carries no data.
 */
public record RequestCorpseSyncPacket() {
    /**
     * The record has no components, so every decoded request can be this same value.
     */
    public static final RequestCorpseSyncPacket INSTANCE = new RequestCorpseSyncPacket();

    public static void encode(RequestCorpseSyncPacket packet, FriendlyByteBuf buffer) {
    }

    public static RequestCorpseSyncPacket decode(FriendlyByteBuf buffer) {
        return INSTANCE;
    }

    public static void handle(RequestCorpseSyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        if (sender != null) {
            context.enqueueWork(() -> ServerCorpseManager.requestSyncTo(sender));
        }
        context.setPacketHandled(true);
    }
}
