/*
 * Server-to-client state of a detached head: burning flag, ash stage, optional burial block and
 * burial progress. The constructor checks the ranges on both the building and the decoding path,
 * and handle passes the packet to ClientCorpseManager.updateDetachedHead on the client.
 */
package dev.lanvabex.network;

import dev.lanvabex.client.ClientCorpseManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DetachedHeadStatePacket(UUID corpseId, boolean burning, int ashStage,
                                      BlockPos burialBlock, int burialSteps) {
    public DetachedHeadStatePacket {
        // ashStage must be 0..18 and burialSteps 0..128, and positive steps need a block. For
        // example, 5 steps with a null block throws, while 0 steps with a null block, or a block
        // with 0 steps, is accepted.
        if (corpseId == null || ashStage < 0 || ashStage > 18
                || burialSteps < 0 || burialSteps > 128 || (burialSteps > 0 && burialBlock == null))
            throw new IllegalArgumentException("Invalid head state");
    }
    public static void encode(DetachedHeadStatePacket p, FriendlyByteBuf b) {
        b.m_130077_(p.corpseId); b.writeBoolean(p.burning); b.m_130130_(p.ashStage);
        // A presence boolean comes before the optional block, and burialSteps always follows, so
        // decode reads it without a branch.
        b.writeBoolean(p.burialBlock != null); if (p.burialBlock != null) b.m_130064_(p.burialBlock);
        b.m_130130_(p.burialSteps);
    }
    public static DetachedHeadStatePacket decode(FriendlyByteBuf b) {
        UUID id = b.m_130259_(); boolean burning = b.readBoolean(); int stage = b.m_130242_();
        BlockPos block = b.readBoolean() ? b.m_130135_() : null;
        return new DetachedHeadStatePacket(id, burning, stage, block, b.m_130242_());
    }
    public static void handle(DetachedHeadStatePacket p, Supplier<NetworkEvent.Context> contexts) {
        NetworkEvent.Context context = contexts.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientCorpseManager.updateDetachedHead(p)));
        context.setPacketHandled(true);
    }
}
