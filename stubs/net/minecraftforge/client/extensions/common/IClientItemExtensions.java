// Plain stand-in for the host's (Forge's) IClientItemExtensions: client-side rendering hooks an item can supply.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

public interface IClientItemExtensions {
    /** The extensions of an item that supplies none. */
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    /** The renderer for items drawn by code instead of a model; null for model-drawn items. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }
}
