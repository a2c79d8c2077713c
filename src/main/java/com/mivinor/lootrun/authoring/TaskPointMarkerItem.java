/*
 * Places and registers task points when its item is used on a block by a server-side player who
 * passes LootRunNetwork.canManageTasks. The mode comes from CustomMapEditor.currentMap. While a
 * map is being edited, the placed block is typed through CustomMapManager and the type picker is
 * opened. With no map in the editor, the point is stored through MapDescriptionManager under an id
 * taken from the stack's name.
 */
package com.mivinor.lootrun.authoring;

import com.mivinor.lootrun.CustomMapManager;
import com.mivinor.lootrun.LootRunNetwork;
import com.mivinor.lootrun.MapDescriptionManager;
import com.mivinor.lootrun.Text;
import com.mivinor.lootrun.custommap.editor.CustomMapEditor;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public final class TaskPointMarkerItem extends Item {
	public TaskPointMarkerItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult m_6225_(UseOnContext context) {
		// Any player that is not a ServerPlayer gets SUCCESS without any change, so all the work
		// happens in the server-side call.
		if (!(context.m_43723_() instanceof ServerPlayer player)) {
			return InteractionResult.SUCCESS;
		}
		if (!LootRunNetwork.canManageTasks(player)) {
			return InteractionResult.FAIL;
		}
		String mapId = CustomMapEditor.currentMap(player);
		boolean customEditor = !mapId.isBlank();
		String dimension = player.m_9236_().m_46472_().m_135782_().toString();
		// Outside the editor the id comes from the stack name. The editor path does not use one
		// and leaves it empty.
		String pointId = customEditor ? "" : pointId(context.m_43722_());
		if (!customEditor && pointId.isBlank()) {
			player.m_5661_(Text.tr(Text.key("message.custom_map_task_point_invalid")), true);
			return InteractionResult.FAIL;
		}
		BlockPos clicked = context.m_8083_();
		// Clicking a block that is already Blocks.f_50340_ targets it directly; any other block
		// targets its neighbour on the clicked face.
		BlockPos pos = context.m_43725_().m_8055_(clicked).m_60713_(Blocks.f_50340_) ? clicked : clicked.m_121945_(context.m_43719_());
		// An existing marker only reopens the type picker in the editor. Outside the editor,
		// placing again on the same spot fails.
		if (context.m_43725_().m_8055_(pos).m_60713_(Blocks.f_50340_)) {
			if (customEditor) {
				LootRunNetwork.openTaskPointTypePicker(player, mapId, pos);
				return InteractionResult.CONSUME;
			}
			return InteractionResult.FAIL;
		}
		// New markers go only on top faces, and only into a position whose state passes m_247087_.
		if (context.m_43719_() != Direction.UP || !context.m_43725_().m_8055_(pos).m_247087_()) {
			return InteractionResult.FAIL;
		}
		context.m_43725_().m_7731_(pos, Blocks.f_50340_.m_49966_(), 3);
		if (customEditor) {
			// A fresh editor marker starts as type_squad; the picker opened next lets the player
			// change it.
			CustomMapManager.Result result = CustomMapManager.setTaskPointType(player.m_20194_(), mapId, pos,
					"type_squad");
			player.m_5661_(Text.tr(result.messageKey(), result.args()), true);
			LootRunNetwork.openTaskPointTypePicker(player, mapId, pos);
		} else {
			MapDescriptionManager.addTaskPoint(dimension, pointId, pos);
			player.m_5661_(Text.tr(Text.key("message.custom_map_task_point_added"), pointId, 1), true);
		}
		return InteractionResult.CONSUME;
	}

	private String pointId(ItemStack stack) {
		// Example: a stack named "North Gate!" gives north_gate and an unnamed stack gives
		// default. A name made only of symbols, such as "!!!", collapses to an empty id, which the
		// use handler rejects.
		String raw = stack.m_41788_() ? stack.m_41786_().getString() : "default";
		return raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_").replaceAll("_+", "_")
				.replaceAll("^_+|_+$", "");
	}

	@Override
	public boolean m_5812_(ItemStack stack) {
		return true;
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Text.tr(Text.key("tooltip.task_point_marker.point_id")));
		tooltip.add(Text.tr(Text.key("tooltip.task_point_marker.rename")));
	}
}
