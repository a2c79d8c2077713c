// Plain stand-in for the host's (Forge's) RegistryObject: a handle to a registry entry that exists once registration ran.
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<T> key;
    private final ResourceKey<? extends Registry<?>> registryKey;
    private T value;

    @SuppressWarnings({"unchecked", "rawtypes"})
    RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<?>> registryKey) {
        this.name = name;
        this.registryKey = registryKey;
        this.key = (ResourceKey<T>) ResourceKey.m_135785_((ResourceKey) registryKey, name);
    }

    void setValue(T entry) {
        value = entry;
    }

    /** The entry; fails when it has not been registered yet. */
    @Override
    public T get() {
        T entry = lookUp();
        return Objects.requireNonNull(entry, () -> "Registry Object not present: " + name);
    }

    public ResourceLocation getId() {
        return name;
    }

    public ResourceKey<T> getKey() {
        return key;
    }

    @SuppressWarnings("unchecked")
    private T lookUp() {
        // Resolves lazily against the built-in registries only and keeps the first entry found for
        // good, whereas Forge refreshes the value from its registry when registries change.
        if (value == null) {
            Registry<?> registry = BuiltInRegistries.f_257047_.m_7745_(registryKey.m_135782_());
            if (registry != null && registry.m_7804_(name)) {
                value = (T) registry.m_7745_(name);
            }
        }
        return value;
    }

    @Override
    public String toString() {
        return "RegistryObject[" + name + "]";
    }
}
