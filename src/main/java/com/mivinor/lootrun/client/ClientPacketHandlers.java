/*
 * Receives server packets on the client through one shared INSTANCE. Each packet, often unpacked
 * into its fields, goes to a screen's static open method, to ClientGameData, to TradeCatalogCache
 * or to RaidTerminalHud. Methods named open show a screen. Methods named accept store state or
 * update a screen that is already on display.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.ClientPacketHandler;
import com.mivinor.lootrun.LootRunNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

/**
 * Client-only implementation of {@link ClientPacketHandler}, delegating to the
 * existing screen classes and static caches.
 */
public final class ClientPacketHandlers implements ClientPacketHandler {
	/**
	 * The only instance; the private constructor keeps callers on this one.
	 */
	public static final ClientPacketHandlers INSTANCE = new ClientPacketHandlers();

	private ClientPacketHandlers() {
	}

	public void handleExtractionTerminalUse(boolean shiftDown) {
		RaidTerminalHud.handleTerminalUse(shiftDown);
	}

	public int clientSellValue(ItemStack stack) {
		// Answers from TradeCatalogCache.cachedSellPrice, a price held on the client.
		return TradeCatalogCache.cachedSellPrice(stack);
	}

	public void acceptSyncData(LootRunNetwork.SyncDataPacket packet) {
		ClientGameData.accept(packet);
	}

	public void acceptTradeConfig(LootRunNetwork.TradeConfigPacket packet) {
		ClientGameData.acceptTradeConfig(packet);
	}

	public void acceptGeneratedPriceChunk(LootRunNetwork.GeneratedPriceChunkPacket packet) {
		// Unpacks each chunk's reset, complete and refreshPrices flags and its values, and hands
		// them to ClientGameData in that order.
		ClientGameData.acceptGeneratedPriceChunk(packet.reset(), packet.complete(), packet.refreshPrices(), packet.values());
	}

	public void openTaskTerminal(LootRunNetwork.OpenTaskTerminalPacket packet) {
		TaskTerminalAdminScreen.open(packet);
	}

	public void acceptTaskTerminalDetail(LootRunNetwork.TaskTerminalDetailPacket packet) {
	}

	public void openPlayerTaskTerminal(LootRunNetwork.PlayerTaskTerminalSnapshotPacket packet) {
		TaskTerminalBlockScreen.open(packet);
	}

	public void acceptPlayerTaskTerminalDetail(LootRunNetwork.PlayerTaskTerminalDetailPacket packet) {
		// Detail updates apply only while a TaskTerminalBlockScreen is the current screen
		// (f_91080_). Otherwise the packet is dropped, because nothing else keeps it.
		if (Minecraft.m_91087_().f_91080_ instanceof TaskTerminalBlockScreen screen) {
			screen.acceptTaskDetail(packet);
		}
	}

	public void acceptPlayerTaskTerminalContracts(LootRunNetwork.PlayerTaskTerminalContractsPacket packet) {
		// Same rule as for task details: contract updates reach only an open
		// TaskTerminalBlockScreen.
		if (Minecraft.m_91087_().f_91080_ instanceof TaskTerminalBlockScreen screen) {
			screen.acceptContractsUpdate(packet);
		}
	}

	public void openMapSelect(LootRunNetwork.OpenMapSelectPacket packet) {
		// The map picker receives the dimension list, the custom maps and the customEditable flag
		// as separate arguments.
		MapSelectScreen.open(packet.dimensions(), packet.customMaps(), packet.customEditable());
	}

	public void openMapLootTablePicker(LootRunNetwork.OpenMapLootTablePickerPacket packet) {
		MapLootTablePickerScreen.open(packet);
	}

	public void openTaskPointTypePicker(LootRunNetwork.OpenTaskPointTypePickerPacket packet) {
		TaskPointTypePickerScreen.open(packet);
	}

	public void acceptRaidTimer(LootRunNetwork.RaidTimerPacket packet) {
		ClientGameData.acceptRaidTimer(packet.active(), packet.remainingSeconds(), packet.extractionPoints());
	}

	public void acceptTaskTracker(LootRunNetwork.TaskTrackerPacket packet) {
		// The tracker packet is spread into nine arguments, and their order must match
		// ClientGameData.acceptTaskTracker.
		ClientGameData.acceptTaskTracker(packet.active(), packet.hasTarget(), packet.healthBar(), packet.defenseBar(), packet.name(), packet.target(), packet.progress(), packet.total(), packet.remainingSeconds());
	}

	public void acceptTeamPositions(LootRunNetwork.TeamPositionsPacket packet) {
		ClientGameData.acceptTeamPositions(packet.positions());
	}

	public void acceptTrackerSelection(LootRunNetwork.TrackerSelectionPacket packet) {
		ClientGameData.acceptTrackerSelection(packet.type(), packet.id());
	}

	public void acceptTrackerList(LootRunNetwork.TrackerListPacket packet) {
		// Tracker list entries go to RaidTerminalHud rather than ClientGameData, keyed by the
		// packet's type.
		RaidTerminalHud.acceptEntries(packet.type(), packet.entries());
	}

	public void acceptRaidNotice(LootRunNetwork.RaidNoticePacket packet) {
		ClientGameData.acceptRaidNotice(packet.title(), packet.subtitle(), packet.fadeInTicks(), packet.stayTicks(), packet.fadeOutTicks());
	}

	public void acceptRaidPreparation(LootRunNetwork.RaidPreparationPacket packet) {
		ClientGameData.acceptRaidPreparation(packet.active(), packet.progress(), packet.stage(), packet.mapId(), packet.detail(), packet.detailCurrent(), packet.detailTotal());
	}

	public void acceptTeamRaidStatus(LootRunNetwork.TeamRaidStatusPacket packet) {
		ClientGameData.acceptTeamRaidStatus(packet.active(), packet.mapId(), packet.difficulty(), packet.readyCount(), packet.totalCount());
	}
}
