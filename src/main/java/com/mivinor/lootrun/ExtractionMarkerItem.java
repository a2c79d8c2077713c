/*
 * A tool that toggles extraction points of the map being edited: used on an existing marker block
 * it removes the block and the point, otherwise it places a marker on top of the clicked block and
 * registers it with CustomMapManager.
 */
package com.mivinor.lootrun;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

public final class ExtractionMarkerItem extends Item {
    public ExtractionMarkerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Non-server players get SUCCESS with no changes; players who are not editing get FAIL.
        if (!(context.m_43723_() instanceof ServerPlayer player)) return InteractionResult.SUCCESS;
        String mapId = CustomMapEditor.currentMap(player);
        if (mapId.isBlank()) return InteractionResult.FAIL;
        BlockPos clicked = context.m_8083_();
        // The target is the clicked block if it is already a marker, otherwise the block next to
        // the clicked face.
        BlockPos marker = context.m_43725_().m_8055_(clicked).m_60713_(LootRunBlocks.EXTRACTION_MARKER.get()) ? clicked : clicked.m_121945_(context.m_43719_());
        if (context.m_43725_().m_8055_(marker).m_60713_(LootRunBlocks.EXTRACTION_MARKER.get())) {
            context.m_43725_().m_7471_(marker, false);
            CustomMapManager.Result result = CustomMapManager.removeExtractionPoint(player.m_20194_(), mapId, marker);
            player.m_5661_(Text.tr(result.messageKey(), result.args()), true);
            return InteractionResult.CONSUME;
        }
        // New markers only go on top faces into a spot passing m_247087_; the block is set before
        // the manager call, whatever that call's result.
        if (context.m_43719_() != Direction.UP) return InteractionResult.FAIL;
        if (!context.m_43725_().m_8055_(marker).m_247087_()) return InteractionResult.FAIL;
        context.m_43725_().m_7731_(marker, LootRunBlocks.EXTRACTION_MARKER.get().m_49966_(), 3);
        CustomMapManager.Result result = CustomMapManager.addExtractionPoint(player.m_20194_(), mapId, marker);
        player.m_5661_(Text.tr(result.messageKey(), result.args()), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }
}
