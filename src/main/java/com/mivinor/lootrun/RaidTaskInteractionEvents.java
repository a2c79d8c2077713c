/*
 * Forge right-click-block handler. It passes main-hand clicks from server players whose GameData
 * has inAction set to RaidTaskManager.onInteract. When that reports the click as handled, the
 * event is canceled with a CONSUME result.
 */
package com.mivinor.lootrun;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

final class RaidTaskInteractionEvents {
	@SubscribeEvent
	public void onTaskBlockInteract(PlayerInteractEvent.RightClickBlock event) {
		// Off-hand events are skipped so each click reaches the task manager once rather than once
		// per hand.
		if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		GameData data = GameData.load(player);
		if (!data.inAction) {
			return;
		}

		if (RaidTaskManager.onInteract(player, event.getPos())) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.CONSUME);
		}
	}
}
