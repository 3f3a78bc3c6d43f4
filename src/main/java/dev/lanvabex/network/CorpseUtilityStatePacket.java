/*
 * Server-to-client state for a corpse tether: who pulls it, whether it is preserved, and an
 * optional block anchor with rope length and neck flag. The compact constructor normalizes the
 * fields so that a built packet never holds both an anchor and a puller. encode writes presence
 * booleans before each optional field, and decode mirrors that.
 */
package dev.lanvabex.network;

import dev.lanvabex.client.render.CorpseTetherRenderer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CorpseUtilityStatePacket(UUID corpseId, UUID puller, boolean preserved,
                                       BlockPos anchor, float ropeLength, boolean neck) {
    public CorpseUtilityStatePacket {
        if (anchor == null) {
            // With no anchor, rope length and neck are reset so that equal unanchored states
            // compare equal.
            ropeLength = 0F;
            neck = false;
        } else {
            anchor = anchor.m_7949_();
            // The rope is clamped to 0.25..8, and NaN or infinity becomes 1.25; for example, 10
            // becomes 8 and 0.1 becomes 0.25.
            ropeLength = Float.isFinite(ropeLength) ? Math.max(0.25F, Math.min(8F, ropeLength)) : 1.25F;
            // An anchored packet drops the puller, so a decoded anchored state has a null puller
            // even if one was sent.
            puller = null;
        }
    }

    public CorpseUtilityStatePacket(UUID id, UUID puller, boolean preserved) {
        this(id, puller, preserved, null, 0F, false);
    }

    public static void encode(CorpseUtilityStatePacket p, FriendlyByteBuf b) {
        b.m_130077_(p.corpseId); b.writeBoolean(p.puller != null);
        if (p.puller != null) b.m_130077_(p.puller);
        b.writeBoolean(p.preserved); b.writeBoolean(p.anchor != null);
        // Rope length and neck are sent only with an anchor, matching the branch in decode.
        if (p.anchor != null) { b.m_130064_(p.anchor); b.writeFloat(p.ropeLength); b.writeBoolean(p.neck); }
    }

    public static CorpseUtilityStatePacket decode(FriendlyByteBuf b) {
        UUID id = b.m_130259_(), puller = b.readBoolean() ? b.m_130259_() : null; boolean preserved = b.readBoolean();
        // Arguments are evaluated left to right, so the block, float and boolean are read in the
        // order they were written.
        return b.readBoolean() ? new CorpseUtilityStatePacket(id, puller, preserved, b.m_130135_(), b.readFloat(), b.readBoolean())
                : new CorpseUtilityStatePacket(id, puller, preserved);
    }

    public static void handle(CorpseUtilityStatePacket p, Supplier<NetworkEvent.Context> s) {
        NetworkEvent.Context c = s.get();
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CorpseTetherRenderer.update(p)));
        c.setPacketHandled(true);
    }
}
