// Plain stand-in for the host's (Minecraft's) ItemTags: the item tags the mod tests.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    /** A building-block item tag (named "stone_crafting_materials" in this stand-in). */
    public static final TagKey<Item> f_13166_ = of("stone_crafting_materials");
    /** WOOL. */
    public static final TagKey<Item> f_13167_ = of("wool");
    /** PLANKS. */
    public static final TagKey<Item> f_13168_ = of("planks");
    /** LOGS. */
    public static final TagKey<Item> f_13182_ = of("logs");

    private ItemTags() {
    }

    private static TagKey<Item> of(String name) {
        return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("minecraft", name));
    }
}
