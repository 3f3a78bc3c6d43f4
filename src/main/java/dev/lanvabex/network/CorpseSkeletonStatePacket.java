/*
 * Syncs a corpse's skeleton, ash and burning flags and its ash stage to a client. The five fields
 * travel in record order, so encode and decode must change together; handle forwards the packet to
 * the client handler on the game thread, on a client distribution only.
 */
package dev.lanvabex.network;

import dev.lanvabex.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A corpse's skeleton, ash and fire state; the ash stage is 0 to 18, as CorpseBurnState holds it.
 */
public record CorpseSkeletonStatePacket(UUID corpseId, boolean skeletonized, boolean ashed, boolean burning,
                                        int ashStage) {
    public static void encode(CorpseSkeletonStatePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.corpseId);
        buffer.writeBoolean(packet.skeletonized);
        buffer.writeBoolean(packet.ashed);
        buffer.writeBoolean(packet.burning);
        // The stage goes last, and decode reads it with the matching call after the three flags;
        // nothing here checks the 0 to 18 range.
        buffer.m_130130_(packet.ashStage);
    }

    public static CorpseSkeletonStatePacket decode(FriendlyByteBuf buffer) {
        return new CorpseSkeletonStatePacket(buffer.m_130259_(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readBoolean(), buffer.m_130242_());
    }

    public static void handle(CorpseSkeletonStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handle(packet)));
        context.setPacketHandled(true);
    }
}
