/*
 * Supplies the custom item renderer for the stash terminal through Forge's client item extension
 * hook, creating a StashTerminalItemRenderer on first request and reusing it afterwards.
 */
package com.mivinor.lootrun.client;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class StashTerminalClientItemExtensions implements IClientItemExtensions {
    private StashTerminalItemRenderer renderer;

    @Override
    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
        if (renderer == null) {
            renderer = new StashTerminalItemRenderer();
        }
        return renderer;
    }
}
