// Plain stand-in for the host's (Minecraft's) Holder: a registered value, reachable with its key and tags.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    /** value. */
    T m_203334_();

    /** is(tag). */
    boolean m_203656_(TagKey<T> tag);

    /** direct: a holder of a value that is not registered. */
    static <T> Holder<T> m_205709_(T value) {
        return new Direct<>(value);
    }

    /** A holder of an unregistered value: no key, no tags. */
    record Direct<T>(T value) implements Holder<T> {
        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return false;
        }
    }

    /** A holder of a value registered in a MappedRegistry. */
    final class Reference<T> implements Holder<T> {
        private final MappedRegistry<T> registry;
        private final ResourceKey<T> key;
        private final T value;

        Reference(MappedRegistry<T> registry, ResourceKey<T> key, T value) {
            this.registry = registry;
            this.key = key;
            this.value = value;
        }

        /** key. */
        public ResourceKey<T> m_205785_() {
            return key;
        }

        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return registry.isInTag(tag, value);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
