// Plain stand-in for the host's (Minecraft's) RegistryAccess: the registries of a server or level, by registry key.
package net.minecraft.core;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface RegistryAccess extends HolderLookup.Provider {
    /** registryOrThrow. */
    <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> registryKey);

    @Override
    default <T> HolderLookup.RegistryLookup<T> m_255025_(ResourceKey<? extends Registry<? extends T>> registryKey) {
        Registry<T> registry = m_175515_(registryKey);
        return registry.m_255303_();
    }

    /** The given registries, then the built-in ones. */
    class ImmutableRegistryAccess implements RegistryAccess {
        private final Map<ResourceLocation, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(Collection<? extends Registry<?>> registries) {
            for (Registry<?> registry : registries) {
                this.registries.put(registry.m_123023_().m_135782_(), registry);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> registryKey) {
            Registry<?> registry = registries.get(registryKey.m_135782_());
            if (registry == null) {
                // This stub falls back to the built-in registries for a key it was not given,
                // unlike the host's ImmutableRegistryAccess, which throws for any registry it was
                // not built with.
                registry = BuiltInRegistries.f_257047_.m_7745_(registryKey.m_135782_());
            }
            if (registry == null) {
                throw new IllegalStateException("Missing registry: " + registryKey.m_135782_());
            }
            return (Registry<E>) registry;
        }
    }
}
