// Stand-in for Minecraft's value tags in net.minecraft.nbt (ByteTag ... IntArrayTag), for corpsebound's build and runs.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

// One class for every value type: the type id and the boxed value (byte, short, int, long, float, double,
// String, byte[] or int[]).
public final class ValueTag implements Tag {
    private final byte id;
    private final Object value;

    public ValueTag(int id, Object value) {
        this.id = (byte) id;
        this.value = value;
    }

    public Object value() { return value; }

    public boolean isNumeric() { return id >= TAG_BYTE && id <= TAG_DOUBLE; }

    @Override
    public byte getId() { return id; }

    @Override
    public Tag m_6426_() {
        if (value instanceof byte[] bytes) return new ValueTag(id, bytes.clone());
        if (value instanceof int[] ints) return new ValueTag(id, ints.clone());
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (id) {
            case TAG_BYTE -> out.writeByte((Byte) value);
            case TAG_SHORT -> out.writeShort((Short) value);
            case TAG_INT -> out.writeInt((Integer) value);
            case TAG_LONG -> out.writeLong((Long) value);
            case TAG_FLOAT -> out.writeFloat((Float) value);
            case TAG_DOUBLE -> out.writeDouble((Double) value);
            case TAG_STRING -> out.writeUTF((String) value);
            case TAG_BYTE_ARRAY -> {
                out.writeInt(((byte[]) value).length);
                out.write((byte[]) value);
            }
            case TAG_INT_ARRAY -> {
                out.writeInt(((int[]) value).length);
                for (int i : (int[]) value) out.writeInt(i);
            }
            default -> throw new IOException("Unknown tag type " + id);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValueTag t && t.id == id && Objects.deepEquals(t.value, value);
    }

    @Override
    public int hashCode() {
        return 31 * id + (value instanceof byte[] b ? Arrays.hashCode(b) : value instanceof int[] i ? Arrays.hashCode(i) : value.hashCode());
    }

    @Override
    public String toString() {
        // Numbers print without the game's SNBT type suffixes (1b, 2L), and arrays print as
        // java.util.Arrays text rather than [I;1,2].
        return value instanceof byte[] b ? Arrays.toString(b) : value instanceof int[] i ? Arrays.toString(i)
                : value instanceof String s ? '"' + s + '"' : String.valueOf(value);
    }
}
