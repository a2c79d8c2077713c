// Plain stand-in for the host's (Minecraft's) Recipe: ingredients that make a result.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<C extends Container> {
    /** matches. */
    boolean m_5818_(C container, Level level);

    /** getResultItem. */
    ItemStack m_8043_(RegistryAccess registryAccess);

    /** getId. */
    ResourceLocation m_6423_();

    /** getIngredients. */
    default NonNullList<Ingredient> m_7527_() {
        return NonNullList.m_122779_();
    }
}
