/*
 * Captures an entity's appearance data from the MCA mod by reflection and stores it as a byte
 * array: a four-byte MAGIC header followed by an NBT compound. decode turns that array back into a
 * tag. capture picks where the NBT comes from, either player save data or the entity's own saved
 * tag, and hands it to encode. isSnapshot and decode check arrays after passing them through
 * CorpseVisualData.payload. capture returns an empty byte array whenever there is no appearance,
 * and decode returns null for anything it rejects.
 */
package dev.lanvabex.compat;

import dev.lanvabex.LanvaBex;

import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.fml.ModList;

/**
 * Reflection access to MCA appearance data.
 *
 * <p>Appearance is stored as a magic-prefixed NBT snapshot rather than a live MCA object.</p>
 */
public final class McaCorpseData {

    private static final int MAGIC = 0x4D434131; // "MCA1"
    private McaCorpseData() {}

    /**
     * Locates an MCA class, trying the {@code forge.net.mca} namespace first and then {@code net.mca}.
     */
    public static Class<?> api(String name) throws ClassNotFoundException {
        try {
            return Class.forName("forge.net.mca." + name);
        } catch (ClassNotFoundException missing) {
            return Class.forName("net.mca." + name);
        }
    }

    /**
     * Handles two sources. A ServerPlayer gives its stored MCA tag through m_6426_, but only when
     * the save data reports its entity data set. Any entity that MCA's VillagerLike type accepts
     * gives m_20240_ written into a fresh tag. Every other case, and every failure, gives an empty
     * array.
     */
    public static byte[] capture(LivingEntity source) {
        if (!ModList.get().isLoaded("mca")) return new byte[0];
        try {
            CompoundTag data;
            if (source instanceof ServerPlayer player) {
                Class<?> type = api("server.world.data.PlayerSaveData");
                Object saved = type.getMethod("get", ServerPlayer.class).invoke(null, player);
                if (!Boolean.TRUE.equals(type.getMethod("isEntityDataSet").invoke(saved))) return new byte[0];
                data = ((CompoundTag) type.getMethod("getEntityData").invoke(saved)).m_6426_();
            } else if (api("entity.VillagerLike").isInstance(source)) {
                data = source.m_20240_(new CompoundTag());
            } else {
                return new byte[0];
            }
            // encode's size cap applies here. A tag too large for the buffer throws inside the try
            // and ends as an empty array with a warning.
            return encode(data);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            LanvaBex.LOGGER.warn("Could not capture MCA corpse appearance", failure);
            return new byte[0];
        }
    }

    /**
     * Returns the standing dimensions of the player's MCA villager proxy, scaled to the player's
     * visual scale, or null when the player has no MCA data or uses the vanilla model.
     */
    public static EntityDimensions playerDimensions(LivingEntity source) {
        if (!(source instanceof ServerPlayer) || !ModList.get().isLoaded("mca")) return null;
        try {
            Class<?> savedType = api("server.world.data.PlayerSaveData");
            Object saved = savedType.getMethod("get", ServerPlayer.class).invoke(null, source);
            if (!Boolean.TRUE.equals(savedType.getMethod("isEntityDataSet").invoke(saved))) return null;

            Class<?> villager = api("entity.VillagerLike");
            Object proxy = villager.getMethod("toVillager", savedType).invoke(null, saved);
            // The model is compared by its string form; a result whose text is VANILLA means the
            // normal model is kept and no dimensions are returned.
            if ("VANILLA".equals(String.valueOf(villager.getMethod("getPlayerModel").invoke(proxy)))) return null;
            if (!(proxy instanceof LivingEntity living)) return null;
            return living.m_6972_(Pose.STANDING).m_20388_(EntityVisualScaleCompat.capture(source));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            LanvaBex.LOGGER.debug("Could not capture MCA player dimensions", failure);
            return null;
        }
    }

    public static byte[] encode(CompoundTag data) {
        // The buffer starts at 256 bytes and can grow to 65536. Writing past that cap throws from
        // the buffer, so no encoded array can exceed the limit that decode accepts.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer(256, 65536));
        try {
            buffer.writeInt(MAGIC);
            buffer.m_130079_(data);
            byte[] bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            return bytes;
        } finally {
            // Released in finally so the buffer is freed even when writing the tag throws.
            buffer.release();
        }
    }

    public static boolean isSnapshot(byte[] data) {
        data = CorpseVisualData.payload(data);
        // A snapshot is recognized only by its first four bytes matching MAGIC. Shorter arrays,
        // including the empty array that capture returns, are rejected.
        return data.length >= Integer.BYTES && ByteBuffer.wrap(data).getInt() == MAGIC;
    }

    public static CompoundTag decode(byte[] data) {
        data = CorpseVisualData.payload(data);
        // The 65536 limit matches the encode buffer's maximum capacity, so any larger array cannot
        // have come from encode.
        if (!isSnapshot(data) || data.length > 65536) return null;
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
        try {
            buffer.readInt();
            CompoundTag tag = buffer.m_130260_();
            // Bytes left over after the tag mean the array is not exactly one encoded snapshot, so
            // the whole array is rejected.
            return buffer.isReadable() ? null : tag;
        } catch (RuntimeException failure) {
            // Malformed NBT surfaces as a runtime exception from the read and is mapped to null,
            // like every other rejection.
            return null;
        } finally {
            buffer.release();
        }
    }
}
