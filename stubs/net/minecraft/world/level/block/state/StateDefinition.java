// Plain stand-in for the host's (Minecraft's) StateDefinition: the properties of a block and every combination of their values.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final List<S> states = new ArrayList<>();
    private final Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();

    private StateDefinition(O owner, Map<String, Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        // Added order is kept here; the host sorts properties by name, which changes the state
        // order.
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        for (Property<?> property : this.properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combination : combinations) {
                for (Comparable<?> value : property.m_6908_()) {
                    Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(combination);
                    extended.put(property, value);
                    next.add(extended);
                }
            }
            combinations = next;
        }
        for (Map<Property<?>, Comparable<?>> combination : combinations) {
            Map<Property<?>, Comparable<?>> values = Collections.unmodifiableMap(combination);
            S state = factory.create(owner, values);
            states.add(state);
            byValues.put(values, state);
        }
    }

    /** any: the first state (every property at its first value). */
    public S m_61090_() {
        return states.get(0);
    }

    /** getProperty(name): null where the owner has no property of that name. */
    public Property<?> m_61081_(String name) {
        return properties.get(name);
    }

    /** Host side: the state with exactly these property values, or null. */
    public S state(Map<Property<?>, Comparable<?>> values) {
        return byValues.get(values);
    }

    /** Host side: makes one state object for the owner and its property values. */
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /** add(properties). */
        public Builder<O, S> m_61104_(Property<?>... added) {
            for (Property<?> property : added) {
                // Only duplicates are checked here; the host also rejects bad names and
                // single-value properties.
                if (properties.containsKey(property.m_61708_())) {
                    throw new IllegalArgumentException(owner + " has property " + property.m_61708_() + " twice");
                }
                properties.put(property.m_61708_(), property);
            }
            return this;
        }

        /** Host side: builds the definition, making every state with the factory. */
        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
