// Stand-in for Minecraft's net.minecraft.nbt.NbtIo, for corpsebound's build and runs.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

// Binary form: a type byte, a name and the payload per entry; compounds end with a 0 byte; files are gzipped.
public class NbtIo {
    public static void writeCompressed(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file))))) {
            write(tag, out);
        }
    }

    public static CompoundTag readCompressed(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))) {
            return read(in);
        }
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(type, in);
    }

    private static Tag readPayload(byte type, DataInput in) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE: return new ValueTag(type, in.readByte());
            case Tag.TAG_SHORT: return new ValueTag(type, in.readShort());
            case Tag.TAG_INT: return new ValueTag(type, in.readInt());
            case Tag.TAG_LONG: return new ValueTag(type, in.readLong());
            case Tag.TAG_FLOAT: return new ValueTag(type, in.readFloat());
            case Tag.TAG_DOUBLE: return new ValueTag(type, in.readDouble());
            case Tag.TAG_STRING: return new ValueTag(type, in.readUTF());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return new ValueTag(type, bytes);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++) ints[i] = in.readInt();
                return new ValueTag(type, ints);
            }
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(readPayload(elementType, in));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag tag = new CompoundTag();
                // There is no nesting depth limit here, while the game refuses tags nested deeper
                // than 512.
                for (byte t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) {
                    String key = in.readUTF();
                    tag.m_128365_(key, readPayload(t, in));
                }
                return tag;
            }
            // Long arrays (type 12) land here as unknown, though the game reads them.
            default: throw new IOException("Unknown tag type " + type);
        }
    }
}
