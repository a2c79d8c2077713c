// Plain stand-in for the host's (Minecraft's) ListTag: a list of tags.
package net.minecraft.nbt;

import java.util.ArrayList;

/**
 * This list accepts any mix of tag types; the host's ListTag throws when a tag of another type is
 * added.
 */
public class ListTag extends ArrayList<Tag> implements Tag {
    @Override
    public byte m_7060_() {
        return TAG_LIST;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag tag : this) {
            copy.add(tag.m_6426_());
        }
        return copy;
    }

    @Override
    public String m_7916_() {
        return toString();
    }

    /** getString(index). */
    public String m_128778_(int index) {
        return index >= 0 && index < size() && get(index) instanceof StringTag tag ? tag.m_7916_() : "";
    }

    /** getInt(index): 0 where the element is not a number. */
    public int m_128763_(int index) {
        return index >= 0 && index < size() && get(index) instanceof NumericTag tag ? tag.value().intValue() : 0;
    }

    /** getElementType: the tag id of the elements (0 while empty). */
    public byte m_7264_() {
        return isEmpty() ? TAG_END : get(0).m_7060_();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[");
        for (Tag tag : this) {
            if (builder.length() > 1) {
                builder.append(',');
            }
            builder.append(tag);
        }
        return builder.append(']').toString();
    }

    /** getCompound(index). */
    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }
}
