// Plain stand-in for the host's (Minecraft's) NumericTag: a byte, short, int, long, float or double NBT value (one class for all six).
package net.minecraft.nbt;

/**
 * One class stands for the game's six number tag classes, told apart only by the id field.
 */
public final class NumericTag implements Tag {
    private final Number value;
    private final byte id;

    private NumericTag(Number value, byte id) {
        this.value = value;
        this.id = id;
    }

    static NumericTag of(byte value) {
        return new NumericTag(value, TAG_BYTE);
    }

    static NumericTag of(short value) {
        return new NumericTag(value, TAG_SHORT);
    }

    static NumericTag of(float value) {
        return new NumericTag(value, TAG_FLOAT);
    }

    static NumericTag of(int value) {
        return new NumericTag(value, TAG_INT);
    }

    static NumericTag of(long value) {
        return new NumericTag(value, TAG_LONG);
    }

    static NumericTag of(double value) {
        return new NumericTag(value, TAG_DOUBLE);
    }

    Number value() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return id;
    }

    @Override
    public NumericTag m_6426_() {
        return this;
    }

    @Override
    public String m_7916_() {
        return value.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NumericTag tag && tag.id == id && tag.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return switch (id) {
            case TAG_BYTE -> value + "b";
            case TAG_SHORT -> value + "s";
            case TAG_FLOAT -> value + "f";
            case TAG_LONG -> value + "L";
            case TAG_DOUBLE -> value + "d";
            default -> value.toString();
        };
    }
}
