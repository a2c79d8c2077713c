// Plain stand-in for the host's (Minecraft's) Registries: the keys of the registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.material.Fluid;

public final class Registries {
    /** ITEM. */
    public static final ResourceKey<Registry<Item>> f_256913_ = key("item");
    /** BLOCK. */
    public static final ResourceKey<Registry<Block>> f_256747_ = key("block");
    /** ENTITY_TYPE. */
    public static final ResourceKey<Registry<EntityType<?>>> f_256939_ = key("entity_type");
    /** BLOCK_ENTITY_TYPE. */
    public static final ResourceKey<Registry<BlockEntityType<?>>> f_256922_ = key("block_entity_type");
    /** MENU. */
    public static final ResourceKey<Registry<MenuType<?>>> f_256798_ = key("menu");
    /** CREATIVE_MODE_TAB. */
    public static final ResourceKey<Registry<CreativeModeTab>> f_279569_ = key("creative_mode_tab");
    /** FLUID. */
    public static final ResourceKey<Registry<Fluid>> f_256808_ = key("fluid");
    /** SOUND_EVENT. */
    public static final ResourceKey<Registry<SoundEvent>> f_256840_ = key("sound_event");
    /** DIMENSION: the keys of the levels. */
    public static final ResourceKey<Registry<Level>> f_256858_ = key("dimension");
    /** LEVEL_STEM: the dimensions a world is made of. */
    public static final ResourceKey<Registry<LevelStem>> f_256862_ = key("dimension");

    private Registries() {
    }

    private static <T> ResourceKey<Registry<T>> key(String name) {
        return ResourceKey.m_135788_(new ResourceLocation("minecraft", name));
    }
}
