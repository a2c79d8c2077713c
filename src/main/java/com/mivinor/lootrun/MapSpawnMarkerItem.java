/*
 * A tool that toggles spawn points of the map being edited, using the same marker block that begin
 * places at each spawn point and finish removes: an existing marker is broken and its point
 * removed, otherwise a marker goes on a top face and the point is added.
 */
package com.mivinor.lootrun;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;

public final class MapSpawnMarkerItem extends Item {
    public MapSpawnMarkerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Non-server players get SUCCESS with no changes; players who are not editing get FAIL.
        if (!(context.m_43723_() instanceof ServerPlayer player)) return InteractionResult.SUCCESS;
        String mapId = CustomMapEditor.currentMap(player);
        if (mapId.isBlank()) return InteractionResult.FAIL;
        BlockPos clicked = context.m_8083_();
        // The clicked block if it is already the marker block, otherwise its neighbour on the
        // clicked face.
        BlockPos marker = context.m_43725_().m_8055_(clicked).m_60713_(Blocks.f_50336_) ? clicked : clicked.m_121945_(context.m_43719_());
        if (context.m_43725_().m_8055_(marker).m_60713_(Blocks.f_50336_)) {
            context.m_43725_().m_7471_(marker, false);
            var result = CustomMapManager.removeSpawnPoint(player.m_20194_(), mapId, marker);
            player.m_5661_(Text.tr(result.messageKey(), result.args()), true);
            return InteractionResult.CONSUME;
        }
        // Placement needs the top face and a target passing m_247087_; the block is set before
        // addSpawnPoint runs.
        if (context.m_43719_() != Direction.UP) return InteractionResult.FAIL;
        if (!context.m_43725_().m_8055_(marker).m_247087_()) return InteractionResult.FAIL;
        context.m_43725_().m_7731_(marker, Blocks.f_50336_.m_49966_(), 3);
        var result = CustomMapManager.addSpawnPoint(player.m_20194_(), mapId, marker);
        player.m_5661_(Text.tr(result.messageKey(), result.args()), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }
}
