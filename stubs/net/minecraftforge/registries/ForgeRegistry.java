// Plain stand-in for the host's (Forge's) ForgeRegistry: an IForgeRegistry backed by the game's MappedRegistry.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final MappedRegistry<V> registry;

    public ForgeRegistry(MappedRegistry<V> registry) {
        this.registry = registry;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ResourceKey<Registry<V>> getRegistryKey() {
        return (ResourceKey<Registry<V>>) registry.m_123023_();
    }

    @Override
    public ResourceLocation getRegistryName() {
        return registry.m_123023_().m_135782_();
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        return registry.m_7804_(key);
    }

    @Override
    public V getValue(ResourceLocation key) {
        return registry.m_7745_(key);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return registry.m_7981_(value);
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return registry.m_6566_();
    }

    @Override
    public Collection<V> getValues() {
        // Copies into a new mutable list on each call, so the result is a snapshot, whereas
        // Forge's registry returns a read-only collection.
        Collection<V> values = new ArrayList<>();
        for (V value : registry) {
            values.add(value);
        }
        return values;
    }

    @Override
    public Iterator<V> iterator() {
        return registry.iterator();
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + getRegistryName() + "]";
    }
}
