// Plain stand-in for the host's (Minecraft's) Enchantment: a kind of enchantment with its id and top level.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

public class Enchantment {
    private final ResourceLocation id;
    private final int maxLevel;

    protected Enchantment(ResourceLocation id, int maxLevel) {
        this.id = id;
        this.maxLevel = maxLevel;
    }

    /** Host-side: the id written into an item's Enchantments list. */
    public ResourceLocation id() {
        return id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
