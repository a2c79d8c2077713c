/*
 * Routes client-side actions and packet payloads to one ClientPacketHandler held in a static
 * field. Until install is called, or after install(null), a no-op handler takes every call, so
 * callers never need to check whether a client handler exists. Each static method passes its one
 * argument unchanged to the handler method of the same name.
 */
package com.mivinor.lootrun;

import net.minecraft.world.item.ItemStack;

public final class ClientPacketDispatch {
    /**
     * Swapped wholesale by install; every call reads whichever handler is current at that moment.
     */
    private static ClientPacketHandler handler = NoopClientPacketHandler.INSTANCE;

    private ClientPacketDispatch() {
    }

    public static void install(ClientPacketHandler next) {
        // Passing null restores the no-op handler instead of storing null, so the dispatch methods
        // never dereference null.
        handler = next == null ? NoopClientPacketHandler.INSTANCE : next;
    }

    public static void handleExtractionTerminalUse(boolean shiftDown) {
        handler.handleExtractionTerminalUse(shiftDown);
    }

    /**
     * Returns 0 while no real handler is installed.
     */
    public static int clientSellValue(ItemStack stack) {
        return handler.clientSellValue(stack);
    }

    /**
     * The packet forwarders below are package-private, so only code in this package can feed
     * packets into the handler.
     */
    static void acceptSyncData(LootRunNetwork.SyncDataPacket packet) {
        handler.acceptSyncData(packet);
    }

    static void acceptTradeConfig(LootRunNetwork.TradeConfigPacket packet) {
        handler.acceptTradeConfig(packet);
    }

    static void acceptGeneratedPriceChunk(LootRunNetwork.GeneratedPriceChunkPacket packet) {
        handler.acceptGeneratedPriceChunk(packet);
    }

    static void openTaskTerminal(LootRunNetwork.OpenTaskTerminalPacket packet) {
        handler.openTaskTerminal(packet);
    }

    static void acceptTaskTerminalDetail(LootRunNetwork.TaskTerminalDetailPacket packet) {
        handler.acceptTaskTerminalDetail(packet);
    }

    static void openPlayerTaskTerminal(LootRunNetwork.PlayerTaskTerminalSnapshotPacket packet) {
        handler.openPlayerTaskTerminal(packet);
    }

    static void acceptPlayerTaskTerminalDetail(LootRunNetwork.PlayerTaskTerminalDetailPacket packet) {
        handler.acceptPlayerTaskTerminalDetail(packet);
    }

    static void acceptPlayerTaskTerminalContracts(LootRunNetwork.PlayerTaskTerminalContractsPacket packet) {
        handler.acceptPlayerTaskTerminalContracts(packet);
    }

    static void openMapSelect(LootRunNetwork.OpenMapSelectPacket packet) {
        handler.openMapSelect(packet);
    }

    static void openMapLootTablePicker(LootRunNetwork.OpenMapLootTablePickerPacket packet) {
        handler.openMapLootTablePicker(packet);
    }

    static void openTaskPointTypePicker(LootRunNetwork.OpenTaskPointTypePickerPacket packet) {
        handler.openTaskPointTypePicker(packet);
    }

    static void acceptRaidTimer(LootRunNetwork.RaidTimerPacket packet) {
        handler.acceptRaidTimer(packet);
    }

    static void acceptTaskTracker(LootRunNetwork.TaskTrackerPacket packet) {
        handler.acceptTaskTracker(packet);
    }

    static void acceptTeamPositions(LootRunNetwork.TeamPositionsPacket packet) {
        handler.acceptTeamPositions(packet);
    }

    static void acceptTrackerSelection(LootRunNetwork.TrackerSelectionPacket packet) {
        handler.acceptTrackerSelection(packet);
    }

    static void acceptTrackerList(LootRunNetwork.TrackerListPacket packet) {
        handler.acceptTrackerList(packet);
    }

    static void acceptRaidNotice(LootRunNetwork.RaidNoticePacket packet) {
        handler.acceptRaidNotice(packet);
    }

    static void acceptRaidPreparation(LootRunNetwork.RaidPreparationPacket packet) {
        handler.acceptRaidPreparation(packet);
    }

    static void acceptTeamRaidStatus(LootRunNetwork.TeamRaidStatusPacket packet) {
        handler.acceptTeamRaidStatus(packet);
    }

    /**
     * Single-instance enum used as the default handler; all methods do nothing except
     * clientSellValue, which returns 0.
     */
    private enum NoopClientPacketHandler implements ClientPacketHandler {
        INSTANCE;

        @Override
        public void handleExtractionTerminalUse(boolean shiftDown) {
        }

        @Override
        public int clientSellValue(ItemStack stack) {
            // Zero is the sell value reported when no real handler is installed.
            return 0;
        }

        @Override
        public void acceptSyncData(LootRunNetwork.SyncDataPacket packet) {
        }

        @Override
        public void acceptTradeConfig(LootRunNetwork.TradeConfigPacket packet) {
        }

        @Override
        public void acceptGeneratedPriceChunk(LootRunNetwork.GeneratedPriceChunkPacket packet) {
        }

        @Override
        public void openTaskTerminal(LootRunNetwork.OpenTaskTerminalPacket packet) {
        }

        @Override
        public void acceptTaskTerminalDetail(LootRunNetwork.TaskTerminalDetailPacket packet) {
        }

        @Override
        public void openPlayerTaskTerminal(LootRunNetwork.PlayerTaskTerminalSnapshotPacket packet) {
        }

        @Override
        public void acceptPlayerTaskTerminalDetail(LootRunNetwork.PlayerTaskTerminalDetailPacket packet) {
        }

        @Override
        public void acceptPlayerTaskTerminalContracts(LootRunNetwork.PlayerTaskTerminalContractsPacket packet) {
        }

        @Override
        public void openMapSelect(LootRunNetwork.OpenMapSelectPacket packet) {
        }

        @Override
        public void openMapLootTablePicker(LootRunNetwork.OpenMapLootTablePickerPacket packet) {
        }

        @Override
        public void openTaskPointTypePicker(LootRunNetwork.OpenTaskPointTypePickerPacket packet) {
        }

        @Override
        public void acceptRaidTimer(LootRunNetwork.RaidTimerPacket packet) {
        }

        @Override
        public void acceptTaskTracker(LootRunNetwork.TaskTrackerPacket packet) {
        }

        @Override
        public void acceptTeamPositions(LootRunNetwork.TeamPositionsPacket packet) {
        }

        @Override
        public void acceptTrackerSelection(LootRunNetwork.TrackerSelectionPacket packet) {
        }

        @Override
        public void acceptTrackerList(LootRunNetwork.TrackerListPacket packet) {
        }

        @Override
        public void acceptRaidNotice(LootRunNetwork.RaidNoticePacket packet) {
        }

        @Override
        public void acceptRaidPreparation(LootRunNetwork.RaidPreparationPacket packet) {
        }

        @Override
        public void acceptTeamRaidStatus(LootRunNetwork.TeamRaidStatusPacket packet) {
        }
    }
}
