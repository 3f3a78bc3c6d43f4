/*
 * A client request to act on a corpse utility, with a preserve flag. handle queues
 * CorpseUtilities.interact on the server thread only when the context has a sending player.
 */
package dev.lanvabex.network;

import dev.lanvabex.server.CorpseUtilities;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record CorpseUtilityPacket(UUID corpseId, boolean preserve) {
    public static void encode(CorpseUtilityPacket p, FriendlyByteBuf b) { b.m_130077_(p.corpseId); b.writeBoolean(p.preserve); }
    public static CorpseUtilityPacket decode(FriendlyByteBuf b) { return new CorpseUtilityPacket(b.m_130259_(), b.readBoolean()); }

    public static void handle(CorpseUtilityPacket p, Supplier<NetworkEvent.Context> s) {
        NetworkEvent.Context c = s.get(); ServerPlayer player = c.getSender();
        // With no sender, nothing is queued, but the packet is still marked handled.
        if (player != null) c.enqueueWork(() -> CorpseUtilities.interact(player, p.corpseId, p.preserve));
        c.setPacketHandled(true);
    }
}
