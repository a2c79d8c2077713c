// Plain stand-in for the host's (Minecraft's) ClientLevel: the level as the client sees it.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final RecipeManager recipeManager;

    /** Host side: the client's view of a dimension, with the recipes the server sent. */
    public ClientLevel(ResourceKey<Level> dimension, RecipeManager recipeManager) {
        super(dimension, true);
        this.recipeManager = recipeManager;
    }

    /** getRecipeManager. */
    @Override
    public RecipeManager m_7465_() {
        return recipeManager;
    }

    /** enabledFeatures: the default feature set (this stand-in has no experimental features). */
    public FeatureFlagSet m_246046_() {
        return FeatureFlags.f_244280_;
    }
}
