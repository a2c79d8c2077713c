// Plain stand-in for the host's (Minecraft's) NbtIo: reads and writes tags in the binary NBT format, plain or gzip-compressed.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    /** readCompressed(File). */
    public static CompoundTag m_128937_(File file) throws IOException {
        try (InputStream input = Files.newInputStream(file.toPath())) {
            return m_128939_(input);
        }
    }

    /** readCompressed(InputStream). */
    public static CompoundTag m_128939_(InputStream input) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)));
        return m_128928_(data);
    }

    /** writeCompressed(CompoundTag, File). */
    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (OutputStream output = Files.newOutputStream(file.toPath())) {
            m_128947_(tag, output);
        }
    }

    /** writeCompressed(CompoundTag, OutputStream). */
    public static void m_128947_(CompoundTag tag, OutputStream output) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(output)));
        m_128941_(tag, data);
        data.close();
    }

    /** read(DataInput): one named root tag, which must be a compound. */
    public static CompoundTag m_128928_(DataInput input) throws IOException {
        byte type = input.readByte();
        // A root of type end gives an empty compound here; the game's NbtIo throws an IOException
        // for it, as it does for any root that is not a compound.
        if (type == Tag.TAG_END) {
            return new CompoundTag();
        }
        input.readUTF();
        Tag tag = readPayload(input, type, 0);
        if (tag instanceof CompoundTag compound) {
            return compound;
        }
        throw new IOException("Root tag must be a named compound tag");
    }

    /** write(CompoundTag, DataOutput): the tag as a root tag with an empty name. */
    public static void m_128941_(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(Tag.TAG_COMPOUND);
        output.writeUTF("");
        writePayload(tag, output);
    }

    private static Tag readPayload(DataInput input, byte type, int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            throw new IOException("Tried to read NBT tag with too high complexity");
        }
        switch (type) {
            case Tag.TAG_BYTE:
                return NumericTag.of(input.readByte());
            case Tag.TAG_SHORT:
                return NumericTag.of(input.readShort());
            case Tag.TAG_INT:
                return NumericTag.of(input.readInt());
            case Tag.TAG_LONG:
                return NumericTag.of(input.readLong());
            case Tag.TAG_FLOAT:
                return NumericTag.of(input.readFloat());
            case Tag.TAG_DOUBLE:
                return NumericTag.of(input.readDouble());
            case Tag.TAG_STRING:
                return StringTag.m_129297_(input.readUTF());
            case Tag.TAG_BYTE_ARRAY:
            case Tag.TAG_INT_ARRAY:
            case Tag.TAG_LONG_ARRAY: {
                long[] values = new long[checkedLength(input.readInt())];
                for (int i = 0; i < values.length; i++) {
                    values[i] = type == Tag.TAG_BYTE_ARRAY ? input.readByte() : type == Tag.TAG_INT_ARRAY ? input.readInt() : input.readLong();
                }
                return new NumberArrayTag(type, values);
            }
            case Tag.TAG_LIST: {
                byte elementType = input.readByte();
                int length = checkedLength(input.readInt());
                ListTag list = new ListTag();
                for (int i = 0; i < length; i++) {
                    list.add(readPayload(input, elementType, depth + 1));
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte inner = input.readByte(); inner != Tag.TAG_END; inner = input.readByte()) {
                    String key = input.readUTF();
                    compound.m_128365_(key, readPayload(input, inner, depth + 1));
                }
                return compound;
            }
            default:
                throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static int checkedLength(int length) throws IOException {
        if (length < 0) {
            throw new IOException("Negative NBT length " + length);
        }
        return length;
    }

    private static void writePayload(Tag tag, DataOutput output) throws IOException {
        if (tag instanceof NumericTag numeric) {
            Number value = numeric.value();
            switch (tag.m_7060_()) {
                case Tag.TAG_BYTE -> output.writeByte(value.byteValue());
                case Tag.TAG_SHORT -> output.writeShort(value.shortValue());
                case Tag.TAG_INT -> output.writeInt(value.intValue());
                case Tag.TAG_LONG -> output.writeLong(value.longValue());
                case Tag.TAG_FLOAT -> output.writeFloat(value.floatValue());
                default -> output.writeDouble(value.doubleValue());
            }
        } else if (tag instanceof StringTag string) {
            output.writeUTF(string.m_7916_());
        } else if (tag instanceof NumberArrayTag array) {
            output.writeInt(array.values().length);
            for (long value : array.values()) {
                switch (tag.m_7060_()) {
                    case Tag.TAG_BYTE_ARRAY -> output.writeByte((int) value);
                    case Tag.TAG_INT_ARRAY -> output.writeInt((int) value);
                    default -> output.writeLong(value);
                }
            }
        } else if (tag instanceof ListTag list) {
            // The id written is the first element's (0 for an empty list); this stub's ListTag
            // accepts elements of mixed types, unlike the game's, which refuses an element of
            // another type, so a mixed list is written under the first element's id and won't read
            // back.
            output.writeByte(list.m_7264_());
            output.writeInt(list.size());
            for (Tag element : list) {
                writePayload(element, output);
            }
        } else if (tag instanceof CompoundTag compound) {
            for (String key : compound.m_128431_()) {
                Tag value = compound.m_128423_(key);
                output.writeByte(value.m_7060_());
                output.writeUTF(key);
                writePayload(value, output);
            }
            output.writeByte(Tag.TAG_END);
        } else {
            throw new IOException("Cannot write tag " + tag);
        }
    }
}
