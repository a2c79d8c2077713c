/*
 * A tool that places and removes named task points, both in a custom map being edited and in any
 * other dimension. The point id comes from the stack's custom name. When the player has an editing
 * map id the points go to CustomMapManager for that map, otherwise to MapDescriptionManager keyed
 * by the current dimension's id string. Only players passing LootRunNetwork.canManageTasks can use
 * it.
 */
package com.mivinor.lootrun;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;

public final class TaskPointMarkerItem extends Item {
    public TaskPointMarkerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (!(context.m_43723_() instanceof ServerPlayer player)) return InteractionResult.SUCCESS;
        if (!LootRunNetwork.canManageTasks(player)) return InteractionResult.FAIL;
        String mapId = CustomMapEditor.currentMap(player);
        boolean customMap = !mapId.isBlank();
        String dimensionId = player.m_9236_().m_46472_().m_135782_().toString();
        String pointId = pointId(context.m_43722_());
        // An id that normalises to nothing is rejected before any block changes.
        if (pointId.isBlank()) {
            player.m_5661_(Text.tr(Text.key("message.custom_map_task_point_invalid")), true);
            return InteractionResult.FAIL;
        }
        BlockPos clicked = context.m_8083_();
        BlockPos marker = context.m_43725_().m_8055_(clicked).m_60713_(Blocks.f_50340_) ? clicked : clicked.m_121945_(context.m_43719_());
        // Removal deletes whatever task point sits at the position, whatever id this stack
        // carries.
        if (context.m_43725_().m_8055_(marker).m_60713_(Blocks.f_50340_)) {
            context.m_43725_().m_7471_(marker, false);
            if (customMap) {
                CustomMapManager.Result result = CustomMapManager.removeTaskPointAt(player.m_20194_(), mapId, marker);
                player.m_5661_(Text.tr(result.messageKey(), result.args()), true);
            } else {
                String removed = MapDescriptionManager.removeTaskPointAt(dimensionId, marker);
                // A blank removed id is shown as "unknown".
                player.m_5661_(Text.tr(Text.key("message.custom_map_task_point_removed"), removed.isBlank() ? "unknown" : removed), true);
            }
            return InteractionResult.CONSUME;
        }
        if (context.m_43719_() != Direction.UP) return InteractionResult.FAIL;
        if (!context.m_43725_().m_8055_(marker).m_247087_()) return InteractionResult.FAIL;
        context.m_43725_().m_7731_(marker, Blocks.f_50340_.m_49966_(), 3);
        if (customMap) {
            CustomMapManager.Result result = CustomMapManager.addTaskPoint(player.m_20194_(), mapId, pointId, marker);
            player.m_5661_(Text.tr(result.messageKey(), result.args()), true);
        } else {
            MapDescriptionManager.addTaskPoint(dimensionId, pointId, marker);
            // Outside custom maps the message reports a count of 1.
            player.m_5661_(Text.tr(Text.key("message.custom_map_task_point_added"), pointId, 1), true);
        }
        return InteractionResult.CONSUME;
    }

    // Turns the item's custom name into a lowercase id of [a-z0-9_-]
    private String pointId(ItemStack stack) {
        // Stacks without a custom name use "default". "Radio Tower #2" becomes "radio tower #2",
        // then "radio_tower__2", then "radio_tower_2"; a name of only symbols such as "!!!"
        // collapses to "_" and then to an empty id.
        String name = stack.m_41788_() ? stack.m_41786_().getString() : "default";
        return name.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_-]", "_")
                .replaceAll("_+", "_")
                .replaceAll("^_+|_+$", "");
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }
}
