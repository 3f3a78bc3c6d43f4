/*
 * Keeps a short wound history for each living entity on the server and prefixes it to a corpse
 * payload; on receipt the history is stripped off or stored in the entity's persistent data.
 * damaged appends two bytes per hit, and wrap removes the history and frames it. payload and
 * install read the framed form back after valid has checked its layout. The history lives in a
 * WeakHashMap keyed by entity, so it is not held once the entity is otherwise unreferenced, and
 * each wrap call consumes it.
 */
package dev.lanvabex.compat;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

/**
 * Wound history placed in front of a corpse payload: magic, wound count, wounds, payload length, payload.
 */
public final class CorpseVisualData {
    private static final int MAGIC = 0x43565731; // CVW1
    public static final String WOUNDS = "corpsebound:wounds";
    public static final String OWNER = "corpsebound:wound_owner";
    private static final Map<LivingEntity, byte[]> HISTORY = new WeakHashMap<>();

    private CorpseVisualData() {
    }

    public static void damaged(LivingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        // Nothing is recorded when f_46443_ is set, when the event is canceled, or when the damage
        // is not positive.
        if (entity.m_9236_().f_46443_ || event.isCanceled() || event.getAmount() <= 0.0F) return;
        // Type codes: 0 is other, 1 is a sword, 2 is an axe, and 3 is a thrown trident or a held
        // TridentItem.
        int type = 0;
        if (event.getSource().m_7640_() instanceof ThrownTrident) {
            type = 3;
        } else if (event.getSource().m_7640_() instanceof LivingEntity attacker) {
            Item item = attacker.m_21205_().m_41720_();
            if (item instanceof SwordItem) type = 1;
            else if (item instanceof AxeItem) type = 2;
            else if (item instanceof TridentItem) type = 3;
        }
        // Worked example: a value of 20 from m_21223_, 5 damage and 20 from m_21233_ gives 0.75,
        // which is stored as round(191.25) = 191. The max(1) keeps the divisor from being zero.
        double fraction = Math.max(0.0F, entity.m_21223_() - event.getAmount())
                / Math.max(1.0F, entity.m_21233_());
        byte[] old = HISTORY.getOrDefault(entity, new byte[0]);
        int kept = Math.min(old.length, 62); // two slots are for the new wound
        byte[] next = new byte[kept + 2];
        // Copies the newest bytes of the old array, so once 32 wounds are stored, the oldest pair
        // is dropped for each new hit.
        System.arraycopy(old, old.length - kept, next, 0, kept);
        next[kept] = (byte) Math.round(Math.min(1.0, fraction) * 255);
        next[kept + 1] = (byte) type;
        HISTORY.put(entity, next);
    }

    public static byte[] wrap(LivingEntity source, byte[] payload) {
        byte[] wounds = HISTORY.remove(source);
        if (wounds == null || wounds.length == 0) wounds = new byte[]{0, 0};
        // Makes the list end with a zero pair. Below 64 bytes it grows by two bytes; at 64 bytes
        // the newest pair is overwritten instead.
        if (wounds[wounds.length - 2] != 0) {
            wounds = Arrays.copyOf(wounds, Math.min(64, wounds.length + 2));
            wounds[wounds.length - 2] = 0;
            wounds[wounds.length - 1] = 0;
        }
        // Send the bare payload if the header would push it past the size limit.
        if (payload.length + 9 + wounds.length > 65_536) return payload;
        // The 9 covers the magic int, the count byte and the payload-length int.
        return ByteBuffer.allocate(9 + wounds.length + payload.length)
                .putInt(MAGIC).put((byte) wounds.length).put(wounds)
                .putInt(payload.length).put(payload).array();
    }

    /**
     * Accepts only an even count from 2 to 64 and a length field that exactly matches the bytes
     * after it. Any other data is treated as a bare payload.
     */
    private static boolean valid(byte[] data) {
        if (data == null || data.length < 9 || data.length > 65_536) return false;
        ByteBuffer buffer = ByteBuffer.wrap(data);
        if (buffer.getInt() != MAGIC) return false;
        int count = data[4] & 255;
        if (count <= 0 || count > 64 || (count % 2) != 0 || data.length < 9 + count) return false;
        return ByteBuffer.wrap(data, 5 + count, 4).getInt() == data.length - 9 - count;
    }

    public static byte[] payload(byte[] data) {
        // Unframed data is returned as it is, which matches wrap's fallback of sending the bare
        // payload.
        return valid(data) ? Arrays.copyOfRange(data, 9 + (data[4] & 255), data.length) : data;
    }

    public static void install(LivingEntity entity, byte[] data) {
        if (valid(data)) {
            entity.getPersistentData().m_128382_(WOUNDS,
                    Arrays.copyOfRange(data, 5, 5 + (data[4] & 255)));
        }
    }

    public static void install(LivingEntity entity, byte[] data, UUID owner) {
        install(entity, data);
        // The owner is written even when the data fails validation and no wounds were stored.
        entity.getPersistentData().m_128362_(OWNER, owner);
    }
}
