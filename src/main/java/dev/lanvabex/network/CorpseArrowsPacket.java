/*
 * Carries the arrows stuck in one corpse to the client renderer. The compact constructor copies
 * the list and caps it at 32. encode writes the corpse id, the count and each arrow's fields, and
 * decode reads them back in the same order, checking the count again and rejecting repeated arrow
 * ids. handle queues the renderer update on the main thread, and DistExecutor runs it only on the
 * client.
 */
package dev.lanvabex.network;

import dev.lanvabex.CorpseArrow;
import dev.lanvabex.client.render.CorpseArrowRenderer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CorpseArrowsPacket(UUID corpseId, List<CorpseArrow> arrows) {
    public CorpseArrowsPacket {
        // List.copyOf gives the record an unmodifiable list that no longer follows the caller's
        // list, and it throws on null elements.
        arrows = List.copyOf(arrows);
        if (arrows.size() > 32) throw new IllegalArgumentException("Too many corpse arrows");
    }

    public static void encode(CorpseArrowsPacket p, FriendlyByteBuf b) {
        b.m_130077_(p.corpseId); b.m_130130_(p.arrows.size());
        for (CorpseArrow a : p.arrows) {
            // The part goes out as one byte and decode reads it unsigned, so only 0..255
            // round-trips; a part of 300 would arrive as 44.
            b.m_130077_(a.id()); b.writeByte(a.part()); b.writeBoolean(a.spectral());
            b.writeDouble(a.offset().f_82479_); b.writeDouble(a.offset().f_82480_); b.writeDouble(a.offset().f_82481_);
            b.writeDouble(a.direction().f_82479_); b.writeDouble(a.direction().f_82480_); b.writeDouble(a.direction().f_82481_);
        }
    }

    public static CorpseArrowsPacket decode(FriendlyByteBuf b) {
        UUID id = b.m_130259_(); int count = b.m_130242_();
        if (count < 0 || count > 32) throw new IllegalArgumentException("Invalid arrow count");
        List<CorpseArrow> arrows = new ArrayList<>(); Set<UUID> seen = new HashSet<>();
        for (int i = 0; i < count; i++) {
            // The spectral flag is read before the doubles, as encode wrote it, even though the
            // constructor takes it after both vectors.
            UUID arrowId = b.m_130259_(); int part = b.readUnsignedByte(); boolean spectral = b.readBoolean();
            if (!seen.add(arrowId)) throw new IllegalArgumentException("Duplicate arrow");
            // No item is sent, so every decoded arrow carries the fixed ItemStack constant
            // f_41583_.
            arrows.add(new CorpseArrow(arrowId, part, new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                    new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), spectral, ItemStack.f_41583_));
        }
        return new CorpseArrowsPacket(id, arrows);
    }

    public static void handle(CorpseArrowsPacket p, Supplier<NetworkEvent.Context> s) {
        NetworkEvent.Context c = s.get();
        // The nested supplier keeps the CorpseArrowRenderer reference inside a lambda that
        // DistExecutor only calls on the client.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CorpseArrowRenderer.update(p)));
        c.setPacketHandled(true);
    }
}
