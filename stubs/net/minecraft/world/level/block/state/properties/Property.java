// Plain stand-in for the host's (Minecraft's) Property: a named block state property with its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/**
 * Compared by identity here; the host's properties compare name and value class.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    /** getName: the property's name, e.g. "facing". */
    public String m_61708_() {
        return name;
    }

    /** getValueClass. */
    public Class<T> m_61709_() {
        return valueClass;
    }

    /** getPossibleValues. */
    public abstract Collection<T> m_6908_();

    /** getName(value): the value's name as written in block state tags. */
    public abstract String m_6940_(T value);

    /** getValue(name): the value with that name, if any. */
    public Optional<T> m_6215_(String valueName) {
        for (T value : m_6908_()) {
            if (m_6940_(value).equals(valueName)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return name;
    }
}
