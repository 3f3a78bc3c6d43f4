/*
 * Snapshot of a dying entity, sent from server to client so the client can build a corpse. It
 * holds position, size, pose flags, a launch velocity, six equipment slots, blood state and an
 * optional blob of visual entity data. The from factories capture all of this from a LivingEntity,
 * and the with methods derive altered copies for later resends. encode and decode fix the wire
 * layout, and handle passes the decoded packet to ClientPacketHandler. captureVisualEntityData
 * writes the visual blob and visualEntityValues reads it back; the two share a terminator byte of
 * 255.
 */
package dev.lanvabex.network;

import dev.lanvabex.CorpseBloodSnapshot;
import dev.lanvabex.CorpseDimensions;
import dev.lanvabex.CorpseKind;
import dev.lanvabex.CorpseRigProfile;
import dev.lanvabex.client.ClientPacketHandler;
import dev.lanvabex.compat.CorpseVisualData;
import dev.lanvabex.compat.EntityVisualScaleCompat;
import dev.lanvabex.compat.IronBloodCorpseBloodCompat;
import dev.lanvabex.compat.McaCorpseData;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SpawnCorpsePacket(
        UUID corpseId,
        int entityId,
        UUID profileId,
        ResourceLocation entityType,
        CorpseKind kind,
        CorpseRigProfile rigProfile,
        double x,
        double y,
        double z,
        float bodyYaw,
        float width,
        float height,
        float visualScale,
        boolean baby,
        boolean mainArmLeft,
        boolean headDetached,
        boolean headCollected,
        double velocityX,
        double velocityY,
        double velocityZ,
        ItemStack headItem,
        ItemStack chestItem,
        ItemStack legsItem,
        ItemStack feetItem,
        ItemStack mainHandItem,
        ItemStack offhandItem,
        CorpseBloodSnapshot bloodSnapshot,
        byte[] visualEntityData) {
    /**
     * Size limit for the visual blob. The constructor drops larger arrays to empty, decode reads
     * no more than this, and the capture buffer cannot grow past it.
     */
    public static final int MAX_VISUAL_ENTITY_DATA_BYTES = 65_536;

    public SpawnCorpsePacket {
        // Every construction path, decode included, goes through this normalization. The result is
        // a sanitized scale, a non-null blood snapshot and a visual array owned by the record
        // alone.
        visualScale = EntityVisualScaleCompat.sanitize(visualScale);
        bloodSnapshot = bloodSnapshot == null ? CorpseBloodSnapshot.NONE : bloodSnapshot;
        // An oversized array is replaced by an empty one instead of being truncated, because a
        // cut-off entry list lacks its terminator and would not decode anyway.
        visualEntityData = visualEntityData == null || visualEntityData.length > MAX_VISUAL_ENTITY_DATA_BYTES
                ? new byte[0] : visualEntityData.clone();
    }

    /**
     * Returns a clone so callers cannot alter the packet's bytes.
     */
    @Override
    public byte[] visualEntityData() { return visualEntityData.clone(); }

    // Decodes the captured synched data values; any malformed or oversized payload yields an empty list.
    public List<SynchedEntityData.DataValue<?>> visualEntityValues() {
        // Arrays that McaCorpseData.isSnapshot recognizes are not parsed as synched data, so they
        // also give an empty list.
        if (visualEntityData.length == 0 || McaCorpseData.isSnapshot(visualEntityData)) {
            return List.of();
        }
        // CorpseVisualData.payload supplies the bytes to parse. The wrapping buffer is released in
        // finally on every return path.
        FriendlyByteBuf temporary = new FriendlyByteBuf(Unpooled.wrappedBuffer(CorpseVisualData.payload(visualEntityData)));
        try {
            List<SynchedEntityData.DataValue<?>> decoded = new ArrayList<>();
            while (temporary.isReadable()) {
                // Each entry starts with an unsigned id byte. The value 255 marks the end of the
                // list instead of an entry.
                int dataId = temporary.readUnsignedByte();
                if (dataId == 255) {
                    // The terminator must be the last byte. Anything after it means the data is
                    // not in the captured layout, so the whole list is discarded.
                    return temporary.isReadable() ? List.of() : List.copyOf(decoded);
                }
                // Checked before each add, this caps the list at 255 entries; a 256th entry makes
                // the result empty.
                if (decoded.size() >= 0xFF) {
                    return List.of();
                }
                decoded.add(SynchedEntityData.DataValue.m_252860_(temporary, dataId));
            }
            // Running out of bytes before reading 255 means the list was cut short, so nothing is
            // returned.
            return List.of();
        } catch (RuntimeException exception) {
            // Any RuntimeException while reading an entry also yields an empty list instead of
            // propagating.
            return List.of();
        } finally {
            temporary.release();
        }
    }

    /**
     * Overload for a corpse whose head is still attached.
     */
    public static SpawnCorpsePacket from(UUID corpseId, LivingEntity entity,
                                         CorpseKind kind, net.minecraft.world.phys.Vec3 damagePosition) {
        return from(corpseId, entity, kind, damagePosition, false);
    }

    public static SpawnCorpsePacket from(UUID corpseId, LivingEntity entity,
                                         CorpseKind kind, boolean headDetached,
                                         net.minecraft.world.phys.Vec3 damagePosition) {
        // Same as the main factory, with the boolean moved to the last position.
        return from(corpseId, entity, kind, damagePosition, headDetached);
    }

    public static SpawnCorpsePacket from(UUID corpseId, LivingEntity entity,
                                         CorpseKind kind, net.minecraft.world.phys.Vec3 damagePosition,
                                         boolean headDetached) {
        var dimensions = CorpseDimensions.capture(entity);
        var motion = entity.m_20184_();
        // The launch velocity starts as the entity's current motion. If a damage position is
        // given, it also gets a fixed push away from that position.
        var impulse = motion;
        if (damagePosition != null) {
            var away = entity.m_20182_().m_82546_(damagePosition);
            // Only the x and z components of away are used, so a hit from directly above or below
            // adds no sideways push.
            double horizontal = Math.sqrt(away.f_82479_ * away.f_82479_ + away.f_82481_ * away.f_82481_);
            // Below this length the horizontal direction is not defined, so no push is added.
            // Example: away x=3, z=4 gives horizontal 5 and a push of (3/5*0.28, 0.12, 4/5*0.28) =
            // (0.168, 0.12, 0.224), which is 0.28 sideways plus 0.12 upward whatever the distance.
            if (horizontal > 0.0001D) {
                impulse = impulse.m_82520_(away.f_82479_ / horizontal * 0.28D, 0.12D,
                        away.f_82481_ / horizontal * 0.28D);
            }
        }
        // headCollected always starts false here; withHeadCollected changes it later.
        return new SpawnCorpsePacket(
                corpseId,
                entity.m_19879_(),
                entity.m_20148_(),
                BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()),
                kind,
                CorpseRigProfile.classify(entity),
                entity.m_20185_(),
                entity.m_20186_(),
                entity.m_20189_(),
                entity.m_146908_(),
                dimensions.f_20377_,
                dimensions.f_20378_,
                EntityVisualScaleCompat.capture(entity),
                entity.m_6162_(),
                entity.m_5737_() == HumanoidArm.LEFT,
                headDetached,
                false,
                impulse.f_82479_,
                impulse.f_82480_,
                impulse.f_82481_,
                entity.m_6844_(EquipmentSlot.HEAD).m_41777_(),
                entity.m_6844_(EquipmentSlot.CHEST).m_41777_(),
                entity.m_6844_(EquipmentSlot.LEGS).m_41777_(),
                entity.m_6844_(EquipmentSlot.FEET).m_41777_(),
                entity.m_21205_().m_41777_(),
                entity.m_21206_().m_41777_(),
                IronBloodCorpseBloodCompat.capture(entity),
                CorpseVisualData.wrap(entity, captureVisualEntityData(entity)));
    }

    /**
     * Builds a copy with new equipment and every other field unchanged. Null stacks, and stacks
     * for which m_41619_ is true, become ItemStack.f_41583_, so encode never receives null.
     */
    public SpawnCorpsePacket withEquipment(ItemStack head, ItemStack chest, ItemStack legs, ItemStack feet,
                                           ItemStack mainHand, ItemStack offhand) {
        return new SpawnCorpsePacket(corpseId, entityId, profileId, entityType, kind, rigProfile, x, y, z, bodyYaw,
                width, height, visualScale, baby, mainArmLeft, headDetached, headCollected, velocityX, velocityY, velocityZ,
                copyOrEmpty(head), copyOrEmpty(chest), copyOrEmpty(legs), copyOrEmpty(feet),
                copyOrEmpty(mainHand), copyOrEmpty(offhand), bloodSnapshot, visualEntityData);
    }

    public SpawnCorpsePacket withHeadCollected(boolean collected) {
        // Returns the same instance when the flag already matches, avoiding a new packet.
        if (headCollected == collected) {
            return this;
        }
        return new SpawnCorpsePacket(corpseId, entityId, profileId, entityType, kind, rigProfile, x, y, z, bodyYaw,
                width, height, visualScale, baby, mainArmLeft, headDetached, collected, velocityX, velocityY, velocityZ,
                headItem, chestItem, legsItem, feetItem, mainHandItem, offhandItem, bloodSnapshot, visualEntityData);
    }

    private static ItemStack copyOrEmpty(ItemStack stack) {
        return stack == null || stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41777_();
    }

    /**
     * The field order here is the wire format and must match decode exactly. kind and rigProfile
     * are written as one byte holding the enum ordinal, and decode maps that byte back through
     * byId, so the two numberings must agree.
     */
    public static void encode(SpawnCorpsePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.corpseId);
        buffer.m_130130_(packet.entityId);
        buffer.m_130077_(packet.profileId);
        buffer.m_130085_(packet.entityType);
        buffer.writeByte(packet.kind.ordinal());
        buffer.writeByte(packet.rigProfile.ordinal());
        buffer.writeDouble(packet.x);
        buffer.writeDouble(packet.y);
        buffer.writeDouble(packet.z);
        buffer.writeFloat(packet.bodyYaw);
        buffer.writeFloat(packet.width);
        buffer.writeFloat(packet.height);
        buffer.writeFloat(packet.visualScale);
        buffer.writeBoolean(packet.baby);
        buffer.writeBoolean(packet.mainArmLeft);
        buffer.writeBoolean(packet.headDetached);
        buffer.writeBoolean(packet.headCollected);
        buffer.writeDouble(packet.velocityX);
        buffer.writeDouble(packet.velocityY);
        buffer.writeDouble(packet.velocityZ);
        buffer.m_130055_(packet.headItem);
        buffer.m_130055_(packet.chestItem);
        buffer.m_130055_(packet.legsItem);
        buffer.m_130055_(packet.feetItem);
        buffer.m_130055_(packet.mainHandItem);
        buffer.m_130055_(packet.offhandItem);
        // The blood snapshot travels as a byte array, which decode reads with a limit of
        // CorpseBloodSnapshot.ENCODED_SIZE.
        buffer.m_130087_(packet.bloodSnapshot.toByteArray());
        buffer.m_130087_(packet.visualEntityData);
    }

    /**
     * Reads in the same order encode writes, relying on left-to-right argument evaluation. The
     * constructor then reapplies its normalization to the decoded values.
     */
    public static SpawnCorpsePacket decode(FriendlyByteBuf buffer) {
        return new SpawnCorpsePacket(
                buffer.m_130259_(),
                buffer.m_130242_(),
                buffer.m_130259_(),
                buffer.m_130281_(),
                CorpseKind.byId(buffer.readUnsignedByte()),
                CorpseRigProfile.byId(buffer.readUnsignedByte()),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.m_130267_(),
                buffer.m_130267_(),
                buffer.m_130267_(),
                buffer.m_130267_(),
                buffer.m_130267_(),
                buffer.m_130267_(),
                CorpseBloodSnapshot.decode(buffer.m_130101_(CorpseBloodSnapshot.ENCODED_SIZE)),
                buffer.m_130101_(MAX_VISUAL_ENTITY_DATA_BYTES));
    }

    public static void handle(SpawnCorpsePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The work is queued to the main thread. The nested supplier means ClientPacketHandler is
        // only reached when running on the client.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandler.handle(packet)));
        context.setPacketHandled(true);
    }

    /**
     * Builds the visual blob: McaCorpseData's bytes when it returns any, otherwise the entity's
     * synched data values followed by a 255 terminator. The result is an empty array when no
     * values exist or any step fails.
     */
    private static byte[] captureVisualEntityData(LivingEntity entity) {
        byte[] mcaData = McaCorpseData.capture(entity);
        // Data from McaCorpseData wins over synched data and is returned even for a Player.
        if (mcaData.length > 0) {
            return mcaData;
        }
        // Players and a null entity yield no synched-data blob.
        if (entity == null || entity instanceof Player) {
            return new byte[0];
        }
        List<SynchedEntityData.DataValue<?>> values;
        try {
            values = entity.m_20088_().m_252804_();
        } catch (RuntimeException exception) {
            return new byte[0];
        }
        if (values == null || values.isEmpty()) {
            return new byte[0];
        }
        FriendlyByteBuf temporary = new FriendlyByteBuf(
                Unpooled.buffer(256, MAX_VISUAL_ENTITY_DATA_BYTES));
        try {
            for (SynchedEntityData.DataValue<?> value : values) {
                value.m_252897_(temporary);
            }
            // Terminator byte, which visualEntityValues requires as the final byte.
            temporary.writeByte(255);
            byte[] encoded = new byte[temporary.readableBytes()];
            // getBytes copies the readable region without moving the reader index. The copy
            // outlives the buffer released in finally.
            temporary.getBytes(temporary.readerIndex(), encoded);
            return encoded;
        } catch (RuntimeException exception) {
            return new byte[0];
        } finally {
            temporary.release();
        }
    }
}
