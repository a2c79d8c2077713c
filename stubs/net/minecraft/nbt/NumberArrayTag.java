// Plain stand-in for the host's (Minecraft's) ByteArrayTag, IntArrayTag and LongArrayTag: a fixed array of numbers.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * One class stands for all three of the game's array tags, holding every element as a long
 * whatever the id.
 */
public final class NumberArrayTag implements Tag {
    private final byte id;
    private final long[] values;

    NumberArrayTag(byte id, long[] values) {
        this.id = id;
        this.values = values;
    }

    long[] values() {
        return values;
    }

    @Override
    public byte m_7060_() {
        return id;
    }

    @Override
    public NumberArrayTag m_6426_() {
        return new NumberArrayTag(id, values.clone());
    }

    @Override
    public String m_7916_() {
        return toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NumberArrayTag tag && tag.id == id && Arrays.equals(tag.values, values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values) * 31 + id;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(id == TAG_BYTE_ARRAY ? "[B;" : id == TAG_INT_ARRAY ? "[I;" : "[L;");
        for (int i = 0; i < values.length; i++) {
            builder.append(i == 0 ? "" : ",").append(values[i]).append(id == TAG_BYTE_ARRAY ? "B" : id == TAG_LONG_ARRAY ? "L" : "");
        }
        return builder.append(']').toString();
    }
}
