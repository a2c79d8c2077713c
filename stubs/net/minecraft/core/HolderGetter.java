// Plain stand-in for the host's (Minecraft's) HolderGetter: finds registered values by key.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface HolderGetter<T> {
    /** get(key): the holder registered under the key, if any. */
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);
}
