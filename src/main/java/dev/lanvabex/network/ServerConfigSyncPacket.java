/*
 * Carries a server config file's raw bytes from server to client, where ClientPacketHandler
 * applies them. The record keeps a private copy of the array, so neither the sender's array nor
 * the array a caller gets back can change the stored payload.
 */
package dev.lanvabex.network;

import dev.lanvabex.client.ClientPacketHandler;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record ServerConfigSyncPacket(byte[] toml) {
    public static final int MAX_TOML_BYTES = 32_768;

    public ServerConfigSyncPacket {
        // Allowed sizes are 1 to 32768 bytes. decode also goes through this check, so an empty
        // payload read from the wire throws instead of producing a packet.
        if (toml == null || toml.length == 0 || toml.length > MAX_TOML_BYTES) {
            throw new IllegalArgumentException(
                    "Corpsebound server config must contain 1 to " + MAX_TOML_BYTES + " bytes");
        }
        toml = Arrays.copyOf(toml, toml.length);
    }

    /**
     * Returns a fresh copy on each call, so callers can modify the result freely.
     */
    public byte[] toml() { return Arrays.copyOf(toml, toml.length); }

    public static void encode(ServerConfigSyncPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130087_(packet.toml);
    }

    public static ServerConfigSyncPacket decode(FriendlyByteBuf buffer) {
        return new ServerConfigSyncPacket(buffer.m_130101_(MAX_TOML_BYTES));
    }

    public static void handle(ServerConfigSyncPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Acts only on client-bound packets, and DistExecutor runs the handler only in a client
        // environment. The packet is marked handled either way.
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> ClientPacketHandler.handle(packet)));
        }
        context.setPacketHandled(true);
    }
}
