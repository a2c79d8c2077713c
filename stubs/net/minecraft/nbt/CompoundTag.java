// Plain stand-in for the host's (Minecraft's) CompoundTag: a map of named tags.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    /**
     * Keeps keys in insertion order, so binary writes list them in the order they were put; the
     * game's CompoundTag holds them in a HashMap with no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte m_7060_() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, value) -> copy.tags.put(key, value.m_6426_()));
        return copy;
    }

    @Override
    public String m_7916_() {
        return toString();
    }

    /** put. */
    public Tag m_128365_(String key, Tag value) {
        return tags.put(key, value);
    }

    /** get(key): the tag stored under the key, or null. */
    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    /** getAllKeys. */
    public Set<String> m_128431_() {
        return tags.keySet();
    }

    /** putString. */
    public void m_128359_(String key, String value) {
        tags.put(key, StringTag.m_129297_(value));
    }

    /** getString. */
    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag tag ? tag.m_7916_() : "";
    }

    /** putInt. */
    public void m_128405_(String key, int value) {
        tags.put(key, NumericTag.of(value));
    }

    /** getInt. */
    public int m_128451_(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag.value().intValue() : 0;
    }

    /** putLong. */
    public void m_128356_(String key, long value) {
        tags.put(key, NumericTag.of(value));
    }

    /** getLong. */
    public long m_128454_(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag.value().longValue() : 0L;
    }

    /** putBoolean. */
    public void m_128379_(String key, boolean value) {
        tags.put(key, NumericTag.of((byte) (value ? 1 : 0)));
    }

    /** getBoolean. */
    public boolean m_128471_(String key) {
        return tags.get(key) instanceof NumericTag tag && tag.value().byteValue() != 0;
    }

    /** contains(key). */
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    /** contains(key, type): 99 matches any number. */
    public boolean m_128425_(String key, int type) {
        Tag tag = tags.get(key);
        if (tag == null) {
            return false;
        }
        if (tag.m_7060_() == type) {
            return true;
        }
        return type == TAG_ANY_NUMERIC && tag instanceof NumericTag;
    }

    /** getCompound. */
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    /** getList(key, elementType). */
    public ListTag m_128437_(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.get(0).m_7060_() == elementType)) {
            return list;
        }
        return new ListTag();
    }

    /** remove. */
    public void m_128473_(String key) {
        tags.remove(key);
    }

    /** isEmpty. */
    public boolean m_128456_() {
        return tags.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tag.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("{");
        tags.forEach((key, value) -> {
            if (builder.length() > 1) {
                builder.append(',');
            }
            builder.append(key.matches("[A-Za-z0-9._+-]+") ? key : StringTag.m_129297_(key).toString()).append(':').append(value);
        });
        return builder.append('}').toString();
    }
}
