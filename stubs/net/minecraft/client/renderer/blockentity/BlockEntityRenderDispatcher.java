// Plain stand-in for the host's (Minecraft's) BlockEntityRenderDispatcher: the renderers made for block entity types.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    /** Host side: the renderer for a block entity type (made on first use), or null when none is registered. */
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> rendererFor(BlockEntityType<? extends E> type) {
        return (BlockEntityRenderer<E>) renderers.computeIfAbsent(type,
                key -> BlockEntityRenderers.create(key, new BlockEntityRendererProvider.Context(this)));
    }
}
