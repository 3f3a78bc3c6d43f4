/*
 * A server-to-client update of a corpse's burial state. An active state carries the burial block,
 * a surface height and a step count. A cleared state carries only the corpse id. The compact
 * constructor normalises every instance, so encode can write the extra fields only when active,
 * and decode can rebuild them through the same factories. The handler queues the update on the
 * main thread and forwards it to ClientPacketHandler only on the client dist.
 */
package dev.lanvabex.network;

import dev.lanvabex.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CorpseBurialStatePacket(
        UUID corpseId,
        boolean active,
        BlockPos burialBlock,
        double surfaceY,
        int steps
) {
    public CorpseBurialStatePacket {
        if (corpseId == null) {
            throw new IllegalArgumentException("Corpse burial state requires an id");
        }
        // An active state must have a block and a finite surface height, or construction fails.
        if (active) {
            if (burialBlock == null) {
                throw new IllegalArgumentException("Active burial state requires a block");
            }
            burialBlock = burialBlock.m_7949_();
            if (!Double.isFinite(surfaceY)) {
                throw new IllegalArgumentException("Active burial state requires a surface height");
            }
            // Steps are clamped to 1..128, so 0 becomes 1 and 500 becomes 128.
            steps = Math.min(128, Math.max(1, steps));
        } else {
            // Inactive fields are forced to fixed values, so two cleared packets for the same
            // corpse are equal whatever was passed in.
            burialBlock = BlockPos.f_121853_;
            surfaceY = 0.0D;
            steps = 0;
        }
    }

    public static CorpseBurialStatePacket active(
            UUID corpseId,
            BlockPos burialBlock,
            double surfaceY,
            int steps
    ) {
        return new CorpseBurialStatePacket(corpseId, true, burialBlock, surfaceY, steps);
    }

    public static CorpseBurialStatePacket active(
            UUID corpseId,
            BlockPos burialBlock,
            int steps
    ) {
        // The surface height defaults to one above the block's m_123342_ value, so 64 gives 65.0.
        return active(corpseId, burialBlock, burialBlock.m_123342_() + 1.0D, steps);
    }

    public static CorpseBurialStatePacket cleared(UUID corpseId) {
        return new CorpseBurialStatePacket(corpseId, false, BlockPos.f_121853_, 0.0D, 0);
    }

    public static void encode(
            CorpseBurialStatePacket packet,
            FriendlyByteBuf buffer
    ) {
        buffer.m_130077_(packet.corpseId);
        buffer.writeBoolean(packet.active);
        // Only an active packet writes the block, height and steps. The leading boolean tells
        // decode whether to read them.
        if (packet.active) {
            buffer.m_130064_(packet.burialBlock);
            buffer.writeDouble(packet.surfaceY);
            buffer.m_130130_(packet.steps);
        }
    }

    public static CorpseBurialStatePacket decode(FriendlyByteBuf buffer) {
        UUID corpseId = buffer.m_130259_();
        if (!buffer.readBoolean()) {
            return cleared(corpseId);
        }
        // Rebuilding through active() runs the constructor checks again, so an out-of-range step
        // count from the wire is clamped.
        return active(
                corpseId,
                buffer.m_130135_(),
                buffer.readDouble(),
                buffer.m_130242_()
        );
    }

    public static void handle(
            CorpseBurialStatePacket packet,
            Supplier<NetworkEvent.Context> contextSupplier
    ) {
        NetworkEvent.Context context = contextSupplier.get();
        // The nested supplier defers naming ClientPacketHandler until the client dist is
        // confirmed.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandler.handle(packet)
        ));
        context.setPacketHandled(true);
    }
}
