package dev.lanvabex.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanvabex.CorpseArrow;
import dev.lanvabex.CorpseBloodSnapshot;
import dev.lanvabex.CorpseDeathCause;
import dev.lanvabex.CorpseKind;
import dev.lanvabex.CorpseVisualState;
import dev.lanvabex.TestGame;

import io.netty.buffer.Unpooled;

import java.lang.reflect.RecordComponent;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class PacketRoundTripTest {
    private static final UUID ID = UUID.fromString("0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0");
    private static final UUID OTHER = UUID.fromString("11111111-2222-3333-4444-555555555555");

    /** Every packet ModNetwork registers reads back from its own bytes unchanged, with nothing left over. */
    @Test
    void everyPacketSurvivesTheWire() throws Exception {
        try (TestGame game = new TestGame()) {
            Zombie zombie = game.spawn(EntityType.ZOMBIE, 2.5, 64, 0.5);
            zombie.m_8061_(EquipmentSlot.HEAD, tagged(Items.f_42454_, 1));
            zombie.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42500_, 3));
            List<Object> packets = List.of(
                    SpawnCorpsePacket.from(ID, zombie, CorpseKind.ZOMBIE, new Vec3(5, 64, 1), true),
                    new OpenCorpsePacket(ID, true),
                    new CorpseEquipmentPacket(ID, tagged(Items.f_42454_, 1), new ItemStack(Items.f_42500_, 2), ItemStack.f_41583_,
                            new ItemStack(Items.f_42583_, 64), tagged(Items.f_42409_, 1), new ItemStack(Items.f_42499_, 5)),
                    new RemoveCorpsePacket(ID),
                    new CorpsePosePacket(ID, 4242, true, 1.5, 64.25, -3.75, new float[] {0.5F, -1.25F, 2.0F, 0.00390625F, 3.5F, -0.75F}),
                    RequestCorpseSyncPacket.INSTANCE,
                    new TakeCorpseHeadPacket(ID),
                    new CorpseHeadStatePacket(ID, true),
                    new SetCorpseCarryPacket(ID, true),
                    CorpseCarryStatePacket.carrying(OTHER, ID),
                    new BuryCorpsePacket(ID, InteractionHand.OFF_HAND),
                    CorpseBurialStatePacket.active(ID, new BlockPos(3, 62, -4), 62.5, 7),
                    new CorpseSkeletonStatePacket(ID, true, false, true, 11),
                    new ServerConfigSyncPacket("[corpseWater]\nenabled = false\n".getBytes()),
                    new IgniteCorpsePacket(ID, InteractionHand.OFF_HAND),
                    new HarvestAshPacket(ID),
                    new CorpseArrowsPacket(ID, List.of(new CorpseArrow(OTHER, 2, new Vec3(0.5, 0.25, -0.75), new Vec3(0, 0.6, 0.8), true, ItemStack.f_41583_))),
                    new PullCorpseArrowPacket(ID, OTHER),
                    new CorpseBiologyPacket(ID, true, true, new CorpseVisualState(3, CorpseDeathCause.DECAPITATED, CorpseVisualState.BLOOD)),
                    new DetachedHeadStatePacket(ID, true, 7, new BlockPos(1, 60, 2), 12),
                    new DetachedHeadActionPacket(ID, DetachedHeadActionPacket.Action.HIT, InteractionHand.OFF_HAND),
                    new CorpseUtilityPacket(ID, true),
                    new CorpseUtilityStatePacket(ID, null, true, new BlockPos(2, 70, 2), 3.5F, true));
            assertEquals(23, new HashSet<>(packets.stream().map(Object::getClass).toList()).size());
            for (Object packet : packets) {
                Class<?> type = packet.getClass();
                FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
                type.getMethod("encode", type, FriendlyByteBuf.class).invoke(null, packet, buffer);
                Object decoded = type.getMethod("decode", FriendlyByteBuf.class).invoke(null, buffer);
                assertEquals(0, buffer.readableBytes(), type.getSimpleName() + " leaves bytes unread");
                assertSameValue(packet, decoded, type.getSimpleName());
            }
        }
    }

    /** Each packet travels only the way ModNetwork registered it: a client-bound removal sent to the server is refused. */
    @Test
    void directionIsEnforced() {
        try (TestGame game = new TestGame()) {
            UUID corpseId = game.kill(game.spawn(EntityType.ZOMBIE, 2.5, 64, 0.5));
            game.tick(40);
            assertNotNull(game.clientCorpse(corpseId));
            ModNetwork.CHANNEL.sendToServer(new RemoveCorpsePacket(corpseId));
            assertNotNull(game.clientCorpse(corpseId), "a client-bound packet is refused on the server");
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> game.player), new RemoveCorpsePacket(corpseId));
            assertNull(game.clientCorpse(corpseId));
        }
    }

    private static ItemStack tagged(net.minecraft.world.item.Item item, int count) {
        ItemStack stack = new ItemStack(item, count);
        stack.m_41784_().m_128359_("Mark", "kept");
        return stack;
    }

    private static void assertSameValue(Object expected, Object actual, String path) throws Exception {
        if (expected instanceof Record record) {
            for (RecordComponent component : record.getClass().getRecordComponents()) {
                assertSameValue(component.getAccessor().invoke(expected), component.getAccessor().invoke(actual),
                        path + "." + component.getName());
            }
        } else if (expected instanceof ItemStack stack) {
            assertEquals(stack.m_41739_(new CompoundTag()), ((ItemStack) actual).m_41739_(new CompoundTag()), path);
        } else if (expected instanceof CorpseBloodSnapshot blood) {
            assertArrayEquals(blood.toByteArray(), ((CorpseBloodSnapshot) actual).toByteArray(), path);
        } else if (expected instanceof List<?> list) {
            assertEquals(list.size(), ((List<?>) actual).size(), path);
            for (int i = 0; i < list.size(); i++) assertSameValue(list.get(i), ((List<?>) actual).get(i), path + "[" + i + "]");
        } else if (expected instanceof Optional<?> optional) {
            assertSameValue(optional.orElse(null), ((Optional<?>) actual).orElse(null), path);
        } else {
            assertTrue(Objects.deepEquals(expected, actual), path + ": " + expected + " != " + actual);
        }
    }
}
