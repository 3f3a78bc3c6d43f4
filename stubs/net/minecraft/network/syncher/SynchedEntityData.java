// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData, for corpsebound's build and runs.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;

// Holds the values assigned to it, by data id.
public class SynchedEntityData {
    private final Map<Integer, DataValue<?>> values = new TreeMap<>();

    public SynchedEntityData(Entity entity) {
    }

    // The values that differ from the defaults: here every assigned value; null when there are none.
    public List<DataValue<?>> m_252804_() { return values.isEmpty() ? null : new ArrayList<>(values.values()); }

    public void m_135356_(List<DataValue<?>> assigned) {
        for (DataValue<?> value : assigned) values.put(value.id(), value);
    }

    // A value and its data id; on the wire: id byte, type id (var-int), value. Types: byte, int, float, string, boolean.
    public record DataValue<T>(int id, T value) {
        private static final List<Class<?>> TYPES = List.of(Byte.class, Integer.class, Float.class, String.class, Boolean.class);

        public void m_252897_(FriendlyByteBuf buf) {
            int type = TYPES.indexOf(value.getClass());
            if (type < 0) throw new IllegalStateException("Unsupported data value type " + value.getClass());
            buf.writeByte(id);
            buf.m_130130_(type);
            switch (type) {
                case 0 -> buf.writeByte((Byte) value);
                case 1 -> buf.m_130130_((Integer) value);
                case 2 -> buf.writeFloat((Float) value);
                case 3 -> buf.writeUtf((String) value);
                default -> buf.writeBoolean((Boolean) value);
            }
        }

        public static DataValue<?> m_252860_(FriendlyByteBuf buf, int id) {
            int type = buf.m_130242_();
            return switch (type) {
                case 0 -> new DataValue<>(id, buf.readByte());
                case 1 -> new DataValue<>(id, buf.m_130242_());
                case 2 -> new DataValue<>(id, buf.readFloat());
                case 3 -> new DataValue<>(id, buf.readUtf());
                case 4 -> new DataValue<>(id, buf.readBoolean());
                default -> throw new IllegalStateException("Unknown data value type " + type);
            };
        }
    }
}
