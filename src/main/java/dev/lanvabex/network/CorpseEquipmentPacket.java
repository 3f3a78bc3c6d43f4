/*
 * Sends a corpse's id and its six equipment stacks to the client: head, chest, legs, feet, main
 * hand and offhand. The constructor does no validation, so null stacks are not rejected here.
 * Encode and decode must keep the same slot order, because decode fills the record components
 * positionally from consecutive reads. Handling queues the packet on the main thread and passes it
 * to ClientPacketHandler only on the client dist.
 */
package dev.lanvabex.network;

import dev.lanvabex.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CorpseEquipmentPacket(
        UUID corpseId,
        ItemStack headItem,
        ItemStack chestItem,
        ItemStack legsItem,
        ItemStack feetItem,
        ItemStack mainHandItem,
        ItemStack offhandItem
) {
    public static void encode(
            CorpseEquipmentPacket packet,
            FriendlyByteBuf buffer
    ) {
        buffer.m_130077_(packet.corpseId);
        buffer.m_130055_(packet.headItem);
        buffer.m_130055_(packet.chestItem);
        buffer.m_130055_(packet.legsItem);
        buffer.m_130055_(packet.feetItem);
        buffer.m_130055_(packet.mainHandItem);
        buffer.m_130055_(packet.offhandItem);
    }

    /**
     * The six stack reads map, in order, to head, chest, legs, feet, main hand and offhand.
     */
    public static CorpseEquipmentPacket decode(FriendlyByteBuf buffer) {
        return new CorpseEquipmentPacket(
                buffer.m_130259_(),
                buffer.m_130267_(),
                buffer.m_130267_(),
                buffer.m_130267_(),
                buffer.m_130267_(),
                buffer.m_130267_(),
                buffer.m_130267_()
        );
    }

    public static void handle(
            CorpseEquipmentPacket packet,
            Supplier<NetworkEvent.Context> contextSupplier
    ) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandler.handle(packet)
        ));
        // The packet is marked handled immediately, before the queued work runs.
        context.setPacketHandled(true);
    }
}
