/*
 * Owns the one Forge SimpleChannel that carries the mod's packets. register gives every message
 * type a fixed numeric id, a codec, a handler and a direction, and syncServerConfig pushes the
 * server's config bytes to connected players. register must run before any packet is sent or
 * received, because the channel can only encode, decode and route a class after its
 * registerMessage call. Server-bound requests and client-bound state updates share the channel,
 * and each registration's direction tells them apart.
 */
package dev.lanvabex.network;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ModNetwork {
    /**
     * Version string that both sides compare. A peer is accepted only when its string is exactly
     * equal to this one, so a change to any packet's id or layout needs a new value here to keep
     * mismatched installs from connecting.
     */
    private static final String PROTOCOL = "36";
    /**
     * The first supplier advertises PROTOCOL, and the two predicates check the remote client and
     * server versions, each by exact string equality.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("corpsebound", "main"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals);

    private ModNetwork() {}

    /**
     * Sends the payload to each player the server lists when the queued task runs, which may be
     * later than the moment this method is called.
     */
    public static void syncServerConfig(MinecraftServer server, byte[] bytes) {
        if (server == null) {
            throw new IllegalArgumentException("Server config sync requires a server");
        }
        // The packet is built on the calling thread, so an empty or over-32768-byte array throws
        // here before anything is queued. The constructor copies the bytes, so the caller may
        // reuse its array afterwards.
        ServerConfigSyncPacket packet = new ServerConfigSyncPacket(bytes);
        // Sending runs as a task on the server's own thread through execute. The same packet
        // instance goes to every recipient.
        server.execute(() -> {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                // Each send targets a single player through the PLAYER distributor, so a player
                // who joins after the task runs gets nothing from this call.
                CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
            }
        });
    }

    /**
     * Ids are passed explicitly and cover 0 to 22, each used once, so the order of these calls
     * does not matter. An id must never be given to two classes, and both sides must register the
     * same id for a class or messages decode as the wrong type.
     */
    public static void register() {
        // The optional direction restricts each message to one way: PLAY_TO_CLIENT messages are
        // pushed by the server, and PLAY_TO_SERVER messages are sent by players for the server to
        // act on.
        CHANNEL.registerMessage(22, CorpseUtilityStatePacket.class, CorpseUtilityStatePacket::encode,
                CorpseUtilityStatePacket::decode, CorpseUtilityStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(21, CorpseUtilityPacket.class, CorpseUtilityPacket::encode,
                CorpseUtilityPacket::decode, CorpseUtilityPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(19, DetachedHeadStatePacket.class, DetachedHeadStatePacket::encode,
                DetachedHeadStatePacket::decode, DetachedHeadStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(20, DetachedHeadActionPacket.class, DetachedHeadActionPacket::encode,
                DetachedHeadActionPacket::decode, DetachedHeadActionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(18, CorpseBiologyPacket.class, CorpseBiologyPacket::encode,
                CorpseBiologyPacket::decode, CorpseBiologyPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(16, CorpseArrowsPacket.class, CorpseArrowsPacket::encode,
                CorpseArrowsPacket::decode, CorpseArrowsPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(17, PullCorpseArrowPacket.class, PullCorpseArrowPacket::encode,
                PullCorpseArrowPacket::decode, PullCorpseArrowPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(15, HarvestAshPacket.class, HarvestAshPacket::encode,
                HarvestAshPacket::decode, HarvestAshPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(14, IgniteCorpsePacket.class, IgniteCorpsePacket::encode,
                IgniteCorpsePacket::decode, IgniteCorpsePacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(0, SpawnCorpsePacket.class, SpawnCorpsePacket::encode,
                SpawnCorpsePacket::decode, SpawnCorpsePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(1, OpenCorpsePacket.class, OpenCorpsePacket::encode,
                OpenCorpsePacket::decode, OpenCorpsePacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(2, CorpseEquipmentPacket.class, CorpseEquipmentPacket::encode,
                CorpseEquipmentPacket::decode, CorpseEquipmentPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(3, RemoveCorpsePacket.class, RemoveCorpsePacket::encode,
                RemoveCorpsePacket::decode, RemoveCorpsePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(4, CorpsePosePacket.class, CorpsePosePacket::encode,
                CorpsePosePacket::decode, CorpsePosePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(5, RequestCorpseSyncPacket.class, RequestCorpseSyncPacket::encode,
                RequestCorpseSyncPacket::decode, RequestCorpseSyncPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(6, TakeCorpseHeadPacket.class, TakeCorpseHeadPacket::encode,
                TakeCorpseHeadPacket::decode, TakeCorpseHeadPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(7, CorpseHeadStatePacket.class, CorpseHeadStatePacket::encode,
                CorpseHeadStatePacket::decode, CorpseHeadStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(8, SetCorpseCarryPacket.class, SetCorpseCarryPacket::encode,
                SetCorpseCarryPacket::decode, SetCorpseCarryPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(9, CorpseCarryStatePacket.class, CorpseCarryStatePacket::encode,
                CorpseCarryStatePacket::decode, CorpseCarryStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(10, BuryCorpsePacket.class, BuryCorpsePacket::encode,
                BuryCorpsePacket::decode, BuryCorpsePacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(11, CorpseBurialStatePacket.class, CorpseBurialStatePacket::encode,
                CorpseBurialStatePacket::decode, CorpseBurialStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(12, CorpseSkeletonStatePacket.class, CorpseSkeletonStatePacket::encode,
                CorpseSkeletonStatePacket::decode, CorpseSkeletonStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Registered client-bound only, which matches syncServerConfig, the sender shown for it.
        CHANNEL.registerMessage(13, ServerConfigSyncPacket.class, ServerConfigSyncPacket::encode,
                ServerConfigSyncPacket::decode, ServerConfigSyncPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }
}
