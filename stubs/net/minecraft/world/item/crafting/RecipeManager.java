// Plain stand-in for the host's (Minecraft's) RecipeManager: the loaded recipes by id.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class RecipeManager {
    private final Map<ResourceLocation, Recipe<?>> recipes = new LinkedHashMap<>();

    /** Host-side: adds (or replaces) a recipe under its id. */
    public void add(Recipe<?> recipe) {
        recipes.put(recipe.m_6423_(), recipe);
    }

    /** getRecipes. */
    public Collection<Recipe<?>> m_44051_() {
        return new ArrayList<>(recipes.values());
    }
}
