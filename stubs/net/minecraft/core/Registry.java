// Plain stand-in for the host's (Minecraft's) Registry: ids mapped to objects.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    /** key: the key of this registry. */
    ResourceKey<? extends Registry<T>> m_123023_();

    /** getKey: the id of the value, null where it is not registered. */
    ResourceLocation m_7981_(T value);

    /** getResourceKey. */
    Optional<ResourceKey<T>> m_7854_(T value);

    /** get(id): null where nothing has that id (a defaulted registry gives its default). */
    T m_7745_(ResourceLocation id);

    /** containsKey(id). */
    boolean m_7804_(ResourceLocation id);

    /** keySet: every registered id, in registration order. */
    Set<ResourceLocation> m_6566_();

    /** getHolder(key). */
    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);

    /** wrapAsHolder. */
    Holder<T> m_263177_(T value);

    /** getTagOrEmpty: the holders of the values in the tag (empty where the tag is unknown). */
    Iterable<Holder<T>> m_206058_(TagKey<T> tag);

    /** asLookup: this registry as a holder lookup. */
    default HolderLookup.RegistryLookup<T> m_255303_() {
        return key -> m_203636_(key);
    }
}
