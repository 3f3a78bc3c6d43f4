/*
 * A server-to-client update of who carries which corpse. It is either a reset of all carry state,
 * or a carrier id with an optional corpse id, where empty means the carrier holds nothing. The
 * compact constructor fixes the shape of each case. Encode then writes only a flag for a reset, or
 * the carrier plus a presence flag and the corpse id. Decode reads the same flags in order and
 * rebuilds through the factories.
 */
package dev.lanvabex.network;

import dev.lanvabex.client.ClientPacketHandler;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CorpseCarryStatePacket(
        boolean resetAll,
        UUID carrierId,
        Optional<UUID> corpseId
) {
    public CorpseCarryStatePacket {
        // A carrier id may only be null for a reset.
        if (!resetAll && carrierId == null) {
            throw new IllegalArgumentException("Missing corpse carrier id");
        }
        // A null corpse id is turned into an empty Optional, so later code can call isPresent
        // without a null check.
        corpseId = corpseId == null ? Optional.empty() : corpseId;
        // A reset discards any given ids and stores an all-zero carrier and no corpse, so every
        // reset packet is equal.
        if (resetAll) {
            carrierId = new UUID(0L, 0L);
            corpseId = Optional.empty();
        }
    }

    public static CorpseCarryStatePacket reset() {
        return new CorpseCarryStatePacket(true, new UUID(0L, 0L), Optional.empty());
    }

    public static CorpseCarryStatePacket none(UUID carrierId) {
        return new CorpseCarryStatePacket(false, carrierId, Optional.empty());
    }

    public static CorpseCarryStatePacket carrying(UUID carrierId, UUID corpseId) {
        return new CorpseCarryStatePacket(false, carrierId, Optional.of(corpseId));
    }

    public static void encode(
            CorpseCarryStatePacket packet,
            FriendlyByteBuf buffer
    ) {
        buffer.writeBoolean(packet.resetAll);
        // A reset is encoded as the single true flag. Decode returns reset() as soon as it reads
        // it.
        if (packet.resetAll) {
            return;
        }

        buffer.m_130077_(packet.carrierId);
        // The presence flag must precede the optional id, so decode knows whether a second id
        // follows.
        buffer.writeBoolean(packet.corpseId.isPresent());
        packet.corpseId.ifPresent(buffer::m_130077_);
    }

    public static CorpseCarryStatePacket decode(FriendlyByteBuf buffer) {
        if (buffer.readBoolean()) {
            return reset();
        }

        UUID carrierId = buffer.m_130259_();
        return buffer.readBoolean()
                ? carrying(carrierId, buffer.m_130259_())
                : none(carrierId);
    }

    public static void handle(
            CorpseCarryStatePacket packet,
            Supplier<NetworkEvent.Context> contextSupplier
    ) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandler.handle(packet)
        ));
        context.setPacketHandled(true);
    }
}
