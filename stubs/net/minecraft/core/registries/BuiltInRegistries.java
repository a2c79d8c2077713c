// Plain stand-in for the host's (Minecraft's) BuiltInRegistries: the game's static registries.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/**
 * Only these eight registries exist here, where the host has many more, so asking RegistryAccess
 * for any other that was not given throws "Missing registry".
 */
public final class BuiltInRegistries {
    /** REGISTRY: the registries themselves, by registry id. */
    public static final MappedRegistry<Registry<?>> f_257047_ =
            new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("minecraft", "root")));
    /** ITEM (unknown ids give air). */
    public static final MappedRegistry<Item> f_257033_ = add(Registries.f_256913_, "air");
    /** BLOCK (unknown ids give air). */
    public static final MappedRegistry<Block> f_256975_ = add(Registries.f_256747_, "air");
    /** ENTITY_TYPE (unknown ids give the pig). */
    public static final MappedRegistry<EntityType<?>> f_256780_ = add(Registries.f_256939_, "pig");
    /** BLOCK_ENTITY_TYPE. */
    public static final MappedRegistry<BlockEntityType<?>> f_257049_ = add(Registries.f_256922_, null);
    /** MENU. */
    public static final MappedRegistry<MenuType<?>> f_256818_ = add(Registries.f_256798_, null);
    /** CREATIVE_MODE_TAB. */
    public static final MappedRegistry<CreativeModeTab> f_279662_ = add(Registries.f_279569_, null);
    /** FLUID (unknown ids give empty). */
    public static final MappedRegistry<Fluid> f_257020_ = add(Registries.f_256808_, "empty");
    /** SOUND_EVENT. */
    public static final MappedRegistry<SoundEvent> f_256894_ = add(Registries.f_256840_, null);

    static {
        // As the host's bootstrap does, the vanilla content registers itself once the registries exist.
        for (String holder : new String[] {"net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.entity.EntityType", "net.minecraft.world.level.material.Fluids",
                "net.minecraft.world.level.block.entity.BlockEntityType", "net.minecraft.world.inventory.MenuType",
                "net.minecraft.world.item.CreativeModeTabs", "net.minecraft.sounds.SoundEvents"}) {
            try {
                Class.forName(holder, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
                // Not part of this stand-in: nothing to register.
            }
        }
    }

    private BuiltInRegistries() {
    }

    private static <T> MappedRegistry<T> add(ResourceKey<Registry<T>> key, String defaultPath) {
        MappedRegistry<T> registry = new MappedRegistry<>(key, defaultPath == null ? null : new ResourceLocation("minecraft", defaultPath));
        f_257047_.register(key.m_135782_(), registry);
        return registry;
    }
}
