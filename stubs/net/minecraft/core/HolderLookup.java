// Plain stand-in for the host's (Minecraft's) HolderLookup: lookups of registered values, and providers of them.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> extends HolderGetter<T> {
    /** The lookup of one registry. */
    interface RegistryLookup<T> extends HolderLookup<T> {
    }

    /** Something that hands out registry lookups. */
    interface Provider {
        /** lookupOrThrow. */
        <T> RegistryLookup<T> m_255025_(ResourceKey<? extends Registry<? extends T>> registryKey);
    }
}
