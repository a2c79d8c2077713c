/*
 * Declares the callbacks that ClientPacketDispatch forwards to: one terminal-use action, one
 * sell-value query, and one method for each of 19 network packet types.
 */
package com.mivinor.lootrun;

import net.minecraft.world.item.ItemStack;

/**
 * An implementation is installed through ClientPacketDispatch.install; a no-op default stands in
 * until then.
 */
public interface ClientPacketHandler {
    void handleExtractionTerminalUse(boolean shiftDown);

    /**
     * Whatever this returns goes straight back to callers of ClientPacketDispatch.clientSellValue.
     */
    int clientSellValue(ItemStack stack);

    /**
     * Each packet method receives the packet object exactly as ClientPacketDispatch was given it.
     */
    void acceptSyncData(LootRunNetwork.SyncDataPacket packet);

    void acceptTradeConfig(LootRunNetwork.TradeConfigPacket packet);

    void acceptGeneratedPriceChunk(LootRunNetwork.GeneratedPriceChunkPacket packet);

    void openTaskTerminal(LootRunNetwork.OpenTaskTerminalPacket packet);

    void acceptTaskTerminalDetail(LootRunNetwork.TaskTerminalDetailPacket packet);

    void openPlayerTaskTerminal(LootRunNetwork.PlayerTaskTerminalSnapshotPacket packet);

    void acceptPlayerTaskTerminalDetail(LootRunNetwork.PlayerTaskTerminalDetailPacket packet);

    void acceptPlayerTaskTerminalContracts(LootRunNetwork.PlayerTaskTerminalContractsPacket packet);

    void openMapSelect(LootRunNetwork.OpenMapSelectPacket packet);

    void openMapLootTablePicker(LootRunNetwork.OpenMapLootTablePickerPacket packet);

    void openTaskPointTypePicker(LootRunNetwork.OpenTaskPointTypePickerPacket packet);

    void acceptRaidTimer(LootRunNetwork.RaidTimerPacket packet);

    void acceptTaskTracker(LootRunNetwork.TaskTrackerPacket packet);

    void acceptTeamPositions(LootRunNetwork.TeamPositionsPacket packet);

    void acceptTrackerSelection(LootRunNetwork.TrackerSelectionPacket packet);

    void acceptTrackerList(LootRunNetwork.TrackerListPacket packet);

    void acceptRaidNotice(LootRunNetwork.RaidNoticePacket packet);

    void acceptRaidPreparation(LootRunNetwork.RaidPreparationPacket packet);

    void acceptTeamRaidStatus(LootRunNetwork.TeamRaidStatusPacket packet);
}
