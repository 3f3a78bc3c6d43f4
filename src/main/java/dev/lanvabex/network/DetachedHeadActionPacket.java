/*
 * A client request to bury, ignite or hit a detached head, with the hand used. The constructor
 * rejects missing fields, and handle runs ServerCorpseManager.interactDetachedHead on the server
 * thread only for a packet sent by a player.
 */
package dev.lanvabex.network;

import dev.lanvabex.server.ServerCorpseManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.network.NetworkEvent;

public record DetachedHeadActionPacket(UUID corpseId, DetachedHeadActionPacket.Action action, InteractionHand hand) {
    public enum Action { BURY, IGNITE, HIT }
    public DetachedHeadActionPacket {
        // Any null field fails construction, so decode throws rather than returning a partial
        // action.
        if (corpseId == null || action == null || hand == null) throw new IllegalArgumentException("Missing head action");
    }
    public static void encode(DetachedHeadActionPacket p, FriendlyByteBuf b) {
        b.m_130077_(p.corpseId); b.m_130068_(p.action); b.m_130068_(p.hand);
    }
    public static DetachedHeadActionPacket decode(FriendlyByteBuf b) {
        return new DetachedHeadActionPacket(b.m_130259_(), b.m_130066_(Action.class),
                b.m_130066_(InteractionHand.class));
    }
    public static void handle(DetachedHeadActionPacket p, Supplier<NetworkEvent.Context> contexts) {
        NetworkEvent.Context context = contexts.get(); ServerPlayer player = context.getSender();
        // The sender is read before queueing and captured by the lambda; with no sender, nothing
        // runs.
        if (player != null) context.enqueueWork(() -> ServerCorpseManager.interactDetachedHead(player, p.corpseId, p.action, p.hand));
        context.setPacketHandled(true);
    }
}
