// Plain stand-in for the host's (Forge's) RegisterEvent: fired on the mod bus once per registry to add entries.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

public class RegisterEvent extends Event {
    /** The game's order for the registries that must come first (blocks before items before block entities...). */
    private static final String[] FIRST = {"sound_event", "fluid", "block", "entity_type", "item", "block_entity_type",
            "menu", "creative_mode_tab"};

    private final ResourceKey<? extends Registry<?>> registryKey;
    private final MappedRegistry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, MappedRegistry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    /** Registers the supplied value under the id when this event is for that registry. */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        if (key.m_135782_().equals(registryKey.m_135782_())) {
            ((MappedRegistry<T>) registry).register(name, valueSupplier.get());
        }
    }

    /** Host side: posts one RegisterEvent per game registry on the mod bus, in the game's order. */
    public static void postAll(IEventBus modBus) {
        List<ResourceLocation> order = new ArrayList<>();
        for (String path : FIRST) {
            ResourceLocation id = new ResourceLocation("minecraft", path);
            if (BuiltInRegistries.f_257047_.m_7804_(id)) {
                order.add(id);
            }
        }
        for (ResourceLocation id : BuiltInRegistries.f_257047_.m_6566_()) {
            if (!order.contains(id)) {
                order.add(id);
            }
        }
        for (ResourceLocation id : order) {
            Registry<?> registry = BuiltInRegistries.f_257047_.m_7745_(id);
            if (registry instanceof MappedRegistry<?> mapped) {
                modBus.post(new RegisterEvent(mapped.m_123023_(), mapped));
            }
        }
    }
}
