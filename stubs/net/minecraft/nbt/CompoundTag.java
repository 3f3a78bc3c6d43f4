// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag, for corpsebound's build and runs.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

// Getters answer 0, "", an empty array or a new empty tag when the key is missing or holds another type.
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() { return TAG_COMPOUND; }

    /**
     * A null value is stored here as given, while the game's put throws IllegalArgumentException
     * for it.
     */
    public Tag m_128365_(String key, Tag value) { return tags.put(key, value); }

    public void m_128344_(String key, byte value) { tags.put(key, new ValueTag(TAG_BYTE, value)); }
    public void m_128379_(String key, boolean value) { m_128344_(key, (byte) (value ? 1 : 0)); }
    public void m_128405_(String key, int value) { tags.put(key, new ValueTag(TAG_INT, value)); }
    public void m_128356_(String key, long value) { tags.put(key, new ValueTag(TAG_LONG, value)); }
    public void m_128350_(String key, float value) { tags.put(key, new ValueTag(TAG_FLOAT, value)); }
    public void m_128347_(String key, double value) { tags.put(key, new ValueTag(TAG_DOUBLE, value)); }
    public void m_128359_(String key, String value) { tags.put(key, new ValueTag(TAG_STRING, value)); }
    public void m_128382_(String key, byte[] value) { tags.put(key, new ValueTag(TAG_BYTE_ARRAY, value)); }
    public void m_128362_(String key, UUID value) { tags.put(key, NbtUtils.createUUID(value)); }

    public boolean m_128441_(String key) { return tags.containsKey(key); }

    public boolean m_128425_(String key, int type) {
        Tag tag = tags.get(key);
        return tag != null && (tag.getId() == type || type == TAG_ANY_NUMERIC && tag instanceof ValueTag v && v.isNumeric());
    }

    public boolean m_128403_(String key) {
        return tags.get(key) instanceof ValueTag v && v.value() instanceof int[] ints && ints.length == 4;
    }

    private Number number(String key) {
        return tags.get(key) instanceof ValueTag v && v.value() instanceof Number n ? n : 0;
    }

    public byte m_128445_(String key) { return number(key).byteValue(); }
    public boolean m_128471_(String key) { return m_128445_(key) != 0; }
    public int m_128451_(String key) { return number(key).intValue(); }
    public long m_128454_(String key) { return number(key).longValue(); }
    public float m_128457_(String key) { return number(key).floatValue(); }
    public double m_128459_(String key) { return number(key).doubleValue(); }

    public String m_128461_(String key) {
        return tags.get(key) instanceof ValueTag v && v.value() instanceof String s ? s : "";
    }

    public byte[] m_128463_(String key) {
        return tags.get(key) instanceof ValueTag v && v.value() instanceof byte[] bytes ? bytes : new byte[0];
    }

    public UUID m_128342_(String key) { return NbtUtils.loadUUID(tags.get(key)); }

    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag m_128437_(String key, int elementType) {
        return tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType)
                ? list : new ListTag();
    }

    public void m_128473_(String key) { tags.remove(key); }

    public boolean m_128456_() { return tags.isEmpty(); }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, value) -> copy.tags.put(key, value.m_6426_()));
        return copy;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            out.writeByte(entry.getValue().getId());
            out.writeUTF(entry.getKey());
            entry.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override
    public boolean equals(Object o) { return o == this || o instanceof CompoundTag t && t.tags.equals(tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    /**
     * Prints java.util.Map form such as {a=1}, not the game's SNBT text such as {a:1b}.
     */
    @Override
    public String toString() { return tags.toString(); }
}
