// Plain stand-in for the host's (Minecraft's) BlockEntityRenderDispatcher: the renderers made for block entity types.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
