/*
 * Sends a corpse's fly, harvest and visual-decay state to the client. Both the null check and the
 * three-argument constructor fall back to CorpseVisualState.NONE, so encode can read appearance
 * without a guard. decode rebuilds the visual state from the decay stage, the cause id and the
 * flag byte, and handle forwards the packet to ClientPacketHandler on the client thread.
 */
package dev.lanvabex.network;

import dev.lanvabex.CorpseDeathCause;
import dev.lanvabex.CorpseVisualState;
import dev.lanvabex.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CorpseBiologyPacket(UUID corpseId, boolean spawnFlies, boolean wholeHarvest,
                                  CorpseVisualState appearance) {
    public CorpseBiologyPacket {
        if (appearance == null) appearance = CorpseVisualState.NONE;
    }

    public CorpseBiologyPacket(UUID id, boolean flies, boolean whole) {
        this(id, flies, whole, CorpseVisualState.NONE);
    }
    public static void encode(CorpseBiologyPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.corpseId);
        buffer.writeBoolean(packet.spawnFlies);
        buffer.writeBoolean(packet.wholeHarvest);
        buffer.m_130130_(packet.appearance.decayStage());
        // The cause goes out as its ordinal and comes back through CorpseDeathCause.fromId, so the
        // enum order and the mapping in fromId must agree.
        buffer.m_130130_(packet.appearance.cause().ordinal());
        // Flags travel as one byte and are read back unsigned, so only the low eight bits survive.
        buffer.writeByte(packet.appearance.flags());
    }

    public static CorpseBiologyPacket decode(FriendlyByteBuf buffer) {
        return new CorpseBiologyPacket(buffer.m_130259_(), buffer.readBoolean(), buffer.readBoolean(),
                new CorpseVisualState(buffer.m_130242_(),
                        CorpseDeathCause.fromId(buffer.m_130242_()), buffer.readUnsignedByte()));
    }

    public static void handle(CorpseBiologyPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handle(packet)));
        context.setPacketHandled(true);
    }
}
