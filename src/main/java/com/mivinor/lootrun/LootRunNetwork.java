/*
 * Runs all client–server messaging for the loot-run mod over one Forge SimpleChannel. Each
 * registered message is a record whose static encode, decode and handle methods are bound to a
 * fixed numeric id in register(). Client-side helpers build request records and call sendToServer.
 * Server-side helpers gather state from GameData, TaskService, CustomMapManager and similar
 * classes and send snapshot records to one player. Server handlers defer their work with
 * enqueueWork, check the sender and often a permission, change state, then reply with a fresh
 * snapshot. Bulky or frequent server sends are throttled: price tables are split into per-player
 * chunk queues, and tracker, team and player-data updates go to a keyed low-priority queue, both
 * drained within a per-tick budget by tick(MinecraftServer).
 */
package com.mivinor.lootrun;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivinor.lootrun.custommap.editor.CustomMapEditor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootDataType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Static-only holder; the private constructor blocks instances. The queues and caches below are
 * static and keyed by player UUID, or by keys that contain it, so one set serves every player.
 * They are emptied only through discardPlayerQueues, clearRuntimeQueues or the flush methods.
 */
public final class LootRunNetwork {
    /**
     * Protocol version string. The channel accepts a peer only when its version equals this
     * exactly, so a change to any packet layout or id here needs a new value.
     */
    private static final String VERSION = "41";
    /**
     * Upper bound for the size estimate that splitPriceChunks keeps per chunk. The estimate counts
     * UTF-8 key bytes plus 8 per entry, plus 8 per chunk, so it approximates the wire size rather
     * than measuring it.
     */
    private static final int SAFE_PRICE_CHUNK_BYTES = 8000;
    /**
     * Total icon bytes allowed across all custom maps in one OpenMapSelectPacket; openMapSelect
     * subtracts each icon it sends from this.
     */
    private static final int MAP_ICON_PACKET_BUDGET = 16000;
    /**
     * Server-side assembly buffer for JeiPriceSyncPacket chunks, one map per sender. A reset chunk
     * replaces the buffer and a complete chunk removes and applies it.
     */
    private static final Map<UUID, Map<String, Integer>> INCOMING_JEI_PRICE_CHUNKS = new ConcurrentHashMap<>();
    /**
     * Per-player queue of price chunks waiting for flushQueuedGeneratedPriceChunks. A new
     * sendGeneratedPriceChunks call replaces the whole queue, so a partly sent older table is not
     * continued.
     */
    private static final Map<UUID, Queue<GeneratedPriceChunkPacket>> PENDING_GENERATED_PRICE_CHUNKS = new ConcurrentHashMap<>();
    /**
     * Send order for PENDING_LOW_PRIORITY_PACKETS. It can hold keys whose map entry is already
     * gone, or the same key twice after a discard and re-enqueue. flushLowPriorityPackets skips
     * such keys because the map lookup returns null.
     */
    private static final Queue<LowPriorityPacketKey> LOW_PRIORITY_PACKET_ORDER = new ArrayDeque<>();
    /**
     * Newest pending sender per (player, channel) key. Because there is one entry per key,
     * repeated enqueues before a flush collapse into a single send of the latest state.
     */
    private static final Map<LowPriorityPacketKey, LowPriorityPacket> PENDING_LOW_PRIORITY_PACKETS = new ConcurrentHashMap<>();
    /**
     * Hash of the price map last queued for each player, used by sendGeneratedPriceChunks to skip
     * an identical resend.
     */
    private static final Map<UUID, Integer> LAST_GENERATED_PRICE_SYNC_HASH = new ConcurrentHashMap<>();
    /**
     * Tick and syncRevision of the last full SyncDataPacket per player, used by sync to drop
     * duplicate calls within the same tick.
     */
    private static final Map<UUID, FullSyncMarker> LAST_FULL_DATA_SYNC = new ConcurrentHashMap<>();
    /**
     * Last tracker selection key sent per player. sync removes it, so the selection is resent
     * after every full sync.
     */
    private static final Map<UUID, String> LAST_TRACKER_SELECTION_SYNC = new ConcurrentHashMap<>();
    /**
     * Last task-tracker key from taskTrackerKey per player. Like the selection cache, it is
     * cleared by sync and discardPlayerQueues to force a resend.
     */
    private static final Map<UUID, String> LAST_TASK_TRACKER_SYNC = new ConcurrentHashMap<>();
    /**
     * Bucket size used by quantizeTrackerCoord. Tracker coordinates snap down to multiples of 4,
     * e.g. 7 becomes 4 and -1 becomes -4.
     */
    private static final int TASK_TRACKER_POSITION_BUCKET = 4;
    /**
     * Decode-side caps. readBoundedCount throws IllegalArgumentException when a received count
     * exceeds these, and several encoders trim lists or strings to the same values before writing.
     */
    private static final int MAX_STACK_LIST_SIZE = 4096;
    private static final int MAX_LONG_LIST_SIZE = 4096;
    private static final int MAX_STRING_LIST_SIZE = 8192;
    private static final int MAX_STRING_INT_MAP_SIZE = 32768;
    private static final int MAX_CUSTOM_MAP_LIST_SIZE = 64;
    private static final int MAX_TRADE_CATEGORY_LIST_SIZE = 256;
    private static final int MAX_EXTRACTION_POINT_LIST_SIZE = 64;
    private static final int MAX_TEAM_POSITION_LIST_SIZE = 32;
    /**
     * SellStashItemsPacket.encode keeps at most this many indices, and decode rejects more.
     */
    private static final int MAX_SELL_STASH_BATCH_SIZE = 512;
    private static final int MAX_TASK_TERMINAL_TASKS = 512;
    /**
     * normalizeTaskPools stops adding at this count, but may then prepend the "any" pool.
     * readTaskPools therefore accepts one more than this.
     */
    private static final int MAX_TASK_POOL_LIST_SIZE = 128;
    private static final int MAX_TASK_TERMINAL_REWARD_ITEMS = 128;
    /**
     * Length cap for task ids, tracker ids and selected ids, and for the comma-joined id lists in
     * TaskActionPacket.
     */
    private static final int MAX_TASK_ACTION_ID_LENGTH = 8192;
    /**
     * Cap on ids per request; sanitizeTaskIds and idList both stop at this count.
     */
    private static final int MAX_TASK_ACTION_IDS = 512;
    private static final int MAX_SHORT_TEXT_LENGTH = 256;
    private static final int MAX_LONG_TEXT_LENGTH = 2048;
    /**
     * Character cap for task JSON strings, the TaskActionPacket payload and the raid JSON in the
     * admin terminal packet.
     */
    private static final int MAX_TASK_JSON_LENGTH = 1000000;
    private static final int MAX_RESOURCE_TEXT_LENGTH = 256;
    /**
     * Single channel named lootrun:main. The three VERSION arguments are the protocol-version
     * supplier and the client-side and server-side acceptance tests, each requiring an exact
     * match.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.m_135820_("lootrun:main"), () -> VERSION, VERSION::equals, VERSION::equals);

    private LootRunNetwork() {
    }

    /**
     * Binds each message class to its discriminator id and direction, with consumerMainThread
     * selecting the handle method. The ids and directions are part of the wire protocol, so both
     * sides must run the same registrations with the same numbering.
     */
    public static void register() {
        CHANNEL.messageBuilder(SyncDataPacket.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncDataPacket::encode).decoder(SyncDataPacket::decode).consumerMainThread(SyncDataPacket::handle).add();
        CHANNEL.messageBuilder(SetStashScrollPacket.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SetStashScrollPacket::encode).decoder(SetStashScrollPacket::decode).consumerMainThread(SetStashScrollPacket::handle).add();
        CHANNEL.messageBuilder(OpenMapSelectPacket.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenMapSelectPacket::encode).decoder(OpenMapSelectPacket::decode).consumerMainThread(OpenMapSelectPacket::handle).add();
        CHANNEL.messageBuilder(RaidTimerPacket.class, 3, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RaidTimerPacket::encode).decoder(RaidTimerPacket::decode).consumerMainThread(RaidTimerPacket::handle).add();
        CHANNEL.messageBuilder(BuyShopItemPacket.class, 4, NetworkDirection.PLAY_TO_SERVER)
                .encoder(BuyShopItemPacket::encode).decoder(BuyShopItemPacket::decode).consumerMainThread(BuyShopItemPacket::handle).add();
        CHANNEL.messageBuilder(SetStashFilterPacket.class, 5, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SetStashFilterPacket::encode).decoder(SetStashFilterPacket::decode).consumerMainThread(SetStashFilterPacket::handle).add();
        CHANNEL.messageBuilder(RaidPreparationPacket.class, 6, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RaidPreparationPacket::encode).decoder(RaidPreparationPacket::decode).consumerMainThread(RaidPreparationPacket::handle).add();
        CHANNEL.messageBuilder(DepositStashSlotPacket.class, 7, NetworkDirection.PLAY_TO_SERVER)
                .encoder(DepositStashSlotPacket::encode).decoder(DepositStashSlotPacket::decode).consumerMainThread(DepositStashSlotPacket::handle).add();
        CHANNEL.messageBuilder(WithdrawStashSlotPacket.class, 8, NetworkDirection.PLAY_TO_SERVER)
                .encoder(WithdrawStashSlotPacket::encode).decoder(WithdrawStashSlotPacket::decode).consumerMainThread(WithdrawStashSlotPacket::handle).add();
        CHANNEL.messageBuilder(JeiPriceSyncPacket.class, 9, NetworkDirection.PLAY_TO_SERVER)
                .encoder(JeiPriceSyncPacket::encode).decoder(JeiPriceSyncPacket::decode).consumerMainThread(JeiPriceSyncPacket::handle).add();
        CHANNEL.messageBuilder(TradeConfigPacket.class, 10, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TradeConfigPacket::encode).decoder(TradeConfigPacket::decode).consumerMainThread(TradeConfigPacket::handle).add();
        CHANNEL.messageBuilder(EditTradePacket.class, 11, NetworkDirection.PLAY_TO_SERVER)
                .encoder(EditTradePacket::encode).decoder(EditTradePacket::decode).consumerMainThread(EditTradePacket::handle).add();
        CHANNEL.messageBuilder(ToggleInsurancePacket.class, 12, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ToggleInsurancePacket::encode).decoder(ToggleInsurancePacket::decode).consumerMainThread(ToggleInsurancePacket::handle).add();
        CHANNEL.messageBuilder(SortStashPacket.class, 13, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SortStashPacket::encode).decoder(SortStashPacket::decode).consumerMainThread(SortStashPacket::handle).add();
        CHANNEL.messageBuilder(OpenTaskTerminalPacket.class, 14, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenTaskTerminalPacket::encode).decoder(OpenTaskTerminalPacket::decode).consumerMainThread(OpenTaskTerminalPacket::handle).add();
        CHANNEL.messageBuilder(TaskActionPacket.class, 15, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TaskActionPacket::encode).decoder(TaskActionPacket::decode).consumerMainThread(TaskActionPacket::handle).add();
        CHANNEL.messageBuilder(TeamRaidStatusPacket.class, 16, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TeamRaidStatusPacket::encode).decoder(TeamRaidStatusPacket::decode).consumerMainThread(TeamRaidStatusPacket::handle).add();
        CHANNEL.messageBuilder(UpdateMapInfoPacket.class, 17, NetworkDirection.PLAY_TO_SERVER)
                .encoder(UpdateMapInfoPacket::encode).decoder(UpdateMapInfoPacket::decode).consumerMainThread(UpdateMapInfoPacket::handle).add();
        CHANNEL.messageBuilder(TaskTrackerPacket.class, 18, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TaskTrackerPacket::encode).decoder(TaskTrackerPacket::decode).consumerMainThread(TaskTrackerPacket::handle).add();
        CHANNEL.messageBuilder(RaidNoticePacket.class, 19, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RaidNoticePacket::encode).decoder(RaidNoticePacket::decode).consumerMainThread(RaidNoticePacket::handle).add();
        CHANNEL.messageBuilder(GeneratedPriceChunkPacket.class, 20, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GeneratedPriceChunkPacket::encode).decoder(GeneratedPriceChunkPacket::decode).consumerMainThread(GeneratedPriceChunkPacket::handle).add();
        CHANNEL.messageBuilder(TeamPositionsPacket.class, 21, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TeamPositionsPacket::encode).decoder(TeamPositionsPacket::decode).consumerMainThread(TeamPositionsPacket::handle).add();
        CHANNEL.messageBuilder(TrackerSelectionPacket.class, 22, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TrackerSelectionPacket::encode).decoder(TrackerSelectionPacket::decode).consumerMainThread(TrackerSelectionPacket::handle).add();
        CHANNEL.messageBuilder(TrackerListRequestPacket.class, 23, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TrackerListRequestPacket::encode).decoder(TrackerListRequestPacket::decode).consumerMainThread(TrackerListRequestPacket::handle).add();
        CHANNEL.messageBuilder(TrackerListPacket.class, 24, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TrackerListPacket::encode).decoder(TrackerListPacket::decode).consumerMainThread(TrackerListPacket::handle).add();
        CHANNEL.messageBuilder(RaidRadarStatePacket.class, 25, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RaidRadarStatePacket::encode).decoder(RaidRadarStatePacket::decode).consumerMainThread(RaidRadarStatePacket::handle).add();
        CHANNEL.messageBuilder(TaskTerminalDetailPacket.class, 26, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TaskTerminalDetailPacket::encode).decoder(TaskTerminalDetailPacket::decode).consumerMainThread(TaskTerminalDetailPacket::handle).add();
        CHANNEL.messageBuilder(RaidEntryRequestPacket.class, 27, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RaidEntryRequestPacket::encode).decoder(RaidEntryRequestPacket::decode).consumerMainThread(RaidEntryRequestPacket::handle).add();
        CHANNEL.messageBuilder(PlayerTaskTerminalSnapshotPacket.class, 28, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PlayerTaskTerminalSnapshotPacket::encode).decoder(PlayerTaskTerminalSnapshotPacket::decode).consumerMainThread(PlayerTaskTerminalSnapshotPacket::handle).add();
        CHANNEL.messageBuilder(PlayerTaskTerminalDetailRequestPacket.class, 29, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PlayerTaskTerminalDetailRequestPacket::encode).decoder(PlayerTaskTerminalDetailRequestPacket::decode).consumerMainThread(PlayerTaskTerminalDetailRequestPacket::handle).add();
        CHANNEL.messageBuilder(PlayerTaskTerminalDetailPacket.class, 30, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PlayerTaskTerminalDetailPacket::encode).decoder(PlayerTaskTerminalDetailPacket::decode).consumerMainThread(PlayerTaskTerminalDetailPacket::handle).add();
        CHANNEL.messageBuilder(PlayerTaskTerminalContractsPacket.class, 31, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PlayerTaskTerminalContractsPacket::encode).decoder(PlayerTaskTerminalContractsPacket::decode).consumerMainThread(PlayerTaskTerminalContractsPacket::handle).add();
        CHANNEL.messageBuilder(AcceptTaskContractsPacket.class, 32, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AcceptTaskContractsPacket::encode).decoder(AcceptTaskContractsPacket::decode).consumerMainThread(AcceptTaskContractsPacket::handle).add();
        CHANNEL.messageBuilder(AbandonTaskContractsPacket.class, 33, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AbandonTaskContractsPacket::encode).decoder(AbandonTaskContractsPacket::decode).consumerMainThread(AbandonTaskContractsPacket::handle).add();
        CHANNEL.messageBuilder(SetTaskTrackerSelectionPacket.class, 34, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SetTaskTrackerSelectionPacket::encode).decoder(SetTaskTrackerSelectionPacket::decode).consumerMainThread(SetTaskTrackerSelectionPacket::handle).add();
        CHANNEL.messageBuilder(OpenPlayerTaskTerminalRequestPacket.class, 35, NetworkDirection.PLAY_TO_SERVER)
                .encoder(OpenPlayerTaskTerminalRequestPacket::encode).decoder(OpenPlayerTaskTerminalRequestPacket::decode).consumerMainThread(OpenPlayerTaskTerminalRequestPacket::handle).add();
        CHANNEL.messageBuilder(OpenTaskAdminRequestPacket.class, 36, NetworkDirection.PLAY_TO_SERVER)
                .encoder(OpenTaskAdminRequestPacket::encode).decoder(OpenTaskAdminRequestPacket::decode).consumerMainThread(OpenTaskAdminRequestPacket::handle).add();
        CHANNEL.messageBuilder(SellStashItemsPacket.class, 37, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SellStashItemsPacket::encode).decoder(SellStashItemsPacket::decode).consumerMainThread(SellStashItemsPacket::handle).add();
        CHANNEL.messageBuilder(OpenMapLootTablePickerPacket.class, 38, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenMapLootTablePickerPacket::encode).decoder(OpenMapLootTablePickerPacket::decode).consumerMainThread(OpenMapLootTablePickerPacket::handle).add();
        CHANNEL.messageBuilder(SelectMapLootTablePacket.class, 39, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SelectMapLootTablePacket::encode).decoder(SelectMapLootTablePacket::decode).consumerMainThread(SelectMapLootTablePacket::handle).add();
        CHANNEL.messageBuilder(OpenTaskPointTypePickerPacket.class, 40, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenTaskPointTypePickerPacket::encode).decoder(OpenTaskPointTypePickerPacket::decode).consumerMainThread(OpenTaskPointTypePickerPacket::handle).add();
        CHANNEL.messageBuilder(SelectTaskPointTypePacket.class, 41, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SelectTaskPointTypePacket::encode).decoder(SelectTaskPointTypePacket::decode).consumerMainThread(SelectTaskPointTypePacket::handle).add();
    }

    /**
     * Server side: offers the player every loot table id of LootDataType.f_278413_ that passes
     * isChestLootTable, together with the table currently assigned at pos in mapId. It returns
     * without sending when the player or its m_20194_() is null.
     */
    public static void openMapLootTablePicker(ServerPlayer player, String mapId, BlockPos pos) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        // sorted() runs before limit(), so the cap keeps the first ids in string order. For
        // example, with 9000 matching tables only the first 8192 alphabetically reach the client.
        List<String> tables = player.m_20194_().m_278653_().m_278706_(LootDataType.f_278413_).stream()
                .filter(LootRunNetwork::isChestLootTable).map(ResourceLocation::toString).sorted()
                .limit(MAX_STRING_LIST_SIZE).toList();
        String selected = CustomMapManager.lootTableAt(player.m_20194_(), mapId, pos);
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new OpenMapLootTablePickerPacket(mapId, pos, selected, tables));
    }

    /**
     * Client side. The server handler repeats every check on mapId, pos and the table, so nothing
     * sent here is taken as given.
     */
    public static void selectMapLootTable(String mapId, BlockPos pos, String lootTable) {
        CHANNEL.sendToServer(new SelectMapLootTablePacket(mapId, pos, lootTable));
    }

    /**
     * Sends the type already stored at pos in mapId so the client picker can preselect it; the
     * choice returns through selectTaskPointType.
     */
    public static void openTaskPointTypePicker(ServerPlayer player, String mapId, BlockPos pos) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new OpenTaskPointTypePickerPacket(mapId, pos, CustomMapManager.taskPointTypeAt(player.m_20194_(), mapId, pos)));
    }

    /**
     * Client side. SelectTaskPointTypePacket.handle applies the type only after checking the
     * sender's editor map, distance and block at pos.
     */
    public static void selectTaskPointType(String mapId, BlockPos pos, String type) {
        CHANNEL.sendToServer(new SelectTaskPointTypePacket(mapId, pos, type));
    }

    /**
     * True when the id's m_135815_() string starts with "chests/"; a null id is rejected. Both the
     * picker list and SelectMapLootTablePacket.handle rely on this same test.
     */
    private static boolean isChestLootTable(ResourceLocation id) {
        return id != null && id.m_135815_().startsWith("chests/");
    }

    /**
     * Sends a full SyncDataPacket built from GameData. A second call with the same tick and the
     * same syncRevision is dropped, e.g. two calls at tick 500 with revision 12 send once, but a
     * bump to revision 13 in that tick sends again.
     */
    public static void sync(ServerPlayer player) {
        if (player == null) {
            return;
        }
        GameData data = GameData.load(player);
        // Without m_20194_() the tick is 0, so deduplication then depends on the revision alone.
        int tick = player.m_20194_() == null ? 0 : player.m_20194_().m_129921_();
        long revision = data.syncRevision();
        FullSyncMarker previous = LAST_FULL_DATA_SYNC.get(player.m_20148_());
        if (previous != null && previous.tick == tick && previous.revision == revision) {
            return;
        }
        // The marker is stored before sending, so a call made from inside the send path in the
        // same tick and revision would be dropped.
        LAST_FULL_DATA_SYNC.put(player.m_20148_(), new FullSyncMarker(tick, revision));
        // Removing both tracker caches makes the next syncTaskTracker resend tracker and selection
        // even when they have not changed.
        LAST_TRACKER_SELECTION_SYNC.remove(player.m_20148_());
        LAST_TASK_TRACKER_SYNC.remove(player.m_20148_());
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), SyncDataPacket.from(player, data));
    }

    /**
     * Defers sync(player) through the low-priority queue on channel "player_data". Several calls
     * before a flush collapse into one, and sync still applies its own tick and revision check
     * when it finally runs.
     */
    static void syncLowPriority(ServerPlayer player) {
        enqueueLowPriority(player, "player_data", LootRunNetwork::sync);
    }

    /**
     * Sent immediately rather than queued. A null mapId is sent as "".
     */
    public static void syncTeamRaidStatus(ServerPlayer player, boolean active, String mapId, int difficulty, int readyCount, int totalCount) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new TeamRaidStatusPacket(active, mapId == null ? "" : mapId, difficulty, readyCount, totalCount));
    }

    public static void setStashScroll(int row) {
        CHANNEL.sendToServer(new SetStashScrollPacket(row));
    }

    /**
     * Works on stack.m_41777_() rather than on the caller's stack, and clamps count into
     * 1..m_41741_(). For example, count 0 becomes 1, and 200 becomes 64 when m_41741_() returns
     * 64.
     */
    public static void buyShopItem(ItemStack stack, int count) {
        ItemStack requested = stack.m_41777_();
        requested.m_41764_(Math.max(1, Math.min(count, requested.m_41741_())));
        CHANNEL.sendToServer(new BuyShopItemPacket(requested));
    }

    /**
     * The server applies the filter only when the sender's f_36096_ is a StashMenu. The list is
     * written unchanged by SyncDataPacket.writeStacks.
     */
    public static void setStashFilter(List<ItemStack> stacks) {
        CHANNEL.sendToServer(new SetStashFilterPacket(stacks));
    }

    public static void sortStash(String mode, boolean descending) {
        CHANNEL.sendToServer(new SortStashPacket(mode, descending));
    }

    /**
     * Slot indices go to the open StashMenu as they are; any range handling happens there.
     */
    public static void depositStashSlot(int slotIndex) {
        CHANNEL.sendToServer(new DepositStashSlotPacket(slotIndex));
    }

    public static void withdrawStashSlot(int slotIndex) {
        CHANNEL.sendToServer(new WithdrawStashSlotPacket(slotIndex));
    }

    /**
     * Client side: splits the map with splitPriceChunks and sends the chunks in order. The first
     * chunk carries reset and the last carries complete, and a single chunk has both. A null or
     * empty map still sends one empty chunk with both flags, which the server applies as an empty
     * table.
     */
    public static void syncJeiPricesToServer(Map<String, Integer> values) {
        List<Map<String, Integer>> chunks = splitPriceChunks(values);
        for (int i = 0; i < chunks.size(); i++) {
            CHANNEL.sendToServer(new JeiPriceSyncPacket(i == 0, i == chunks.size() - 1, chunks.get(i)));
        }
    }

    public static void syncTradeConfig(ServerPlayer player) {
        syncTradeConfig(player, false);
    }

    /**
     * Sends the trade config at once with an empty generatedPrices map, then queues the generated
     * prices as chunks that go out over later ticks through tick().
     * ensureGeneratedRecipeValuesLoaded is called before generatedRecipeValues is read.
     */
    public static void syncTradeConfig(ServerPlayer player, boolean refreshPrices) {
        TradeConfig config = TradeConfig.load(player.m_20194_());
        ItemValueService.ensureGeneratedRecipeValuesLoaded(player.m_20194_());
        Map<String, Integer> generatedPrices = ItemValueService.generatedRecipeValues();
        // Prices never ride in this packet; they travel only as GeneratedPriceChunkPacket, which
        // spreads a large table over several ticks.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), TradeConfigPacket.from(config, canEditTrade(player), canScanJeiPrices(player), Map.of(), refreshPrices));
        // refreshPrices bypasses the unchanged-hash check in sendGeneratedPriceChunks, so an
        // explicit refresh always requeues the whole table.
        sendGeneratedPriceChunks(player, generatedPrices, refreshPrices);
    }

    /**
     * Same config packet as syncTradeConfig but without queuing prices. Used after edits that
     * leave prices unchanged.
     */
    private static void syncTradeConfigLight(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        TradeConfig config = TradeConfig.load(player.m_20194_());
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), TradeConfigPacket.from(config, canEditTrade(player), canScanJeiPrices(player), Map.of(), false));
    }

    /**
     * Per-tick driver. It updates LootRunServerLoad, spends its budget on low-priority packets
     * first and gives the rest to price chunks. For example, a budget of 5 with 3 low-priority
     * sends leaves 2 price chunks. If that leaves nothing, no low-priority packet is pending and
     * load is not critical, one price chunk still goes out so price sync keeps advancing.
     */
    public static void tick(MinecraftServer server) {
        LootRunServerLoad.tick(server);
        int budget = LootRunServerLoad.lowPriorityPacketBudget();
        int sentPackets = budget <= 0 ? 0 : flushLowPriorityPackets(server, budget);
        int priceBudget = Math.max(0, budget - sentPackets);
        if (priceBudget <= 0 && PENDING_LOW_PRIORITY_PACKETS.isEmpty() && !LootRunServerLoad.critical()) {
            priceBudget = 1;
        }
        flushQueuedGeneratedPriceChunks(server, priceBudget);
    }

    /**
     * Drops the player's queued price chunks, pending low-priority packets and dedup caches. The
     * player's keys may remain in LOW_PRIORITY_PACKET_ORDER; the flush skips them because their
     * map entries are gone.
     */
    public static void discardPlayerQueues(ServerPlayer player) {
        if (player != null) {
            PENDING_GENERATED_PRICE_CHUNKS.remove(player.m_20148_());
            LAST_GENERATED_PRICE_SYNC_HASH.remove(player.m_20148_());
            LAST_FULL_DATA_SYNC.remove(player.m_20148_());
            LAST_TRACKER_SELECTION_SYNC.remove(player.m_20148_());
            LAST_TASK_TRACKER_SYNC.remove(player.m_20148_());
            // removeIf on the key set view removes the matching map entries themselves.
            PENDING_LOW_PRIORITY_PACKETS.keySet().removeIf(key -> key.playerId().equals(player.m_20148_()));
        }
    }

    /**
     * Resets the send queues and dedup caches for every player at once, so the next sync of any
     * kind is sent in full.
     */
    public static void clearRuntimeQueues() {
        PENDING_GENERATED_PRICE_CHUNKS.clear();
        PENDING_LOW_PRIORITY_PACKETS.clear();
        LOW_PRIORITY_PACKET_ORDER.clear();
        LAST_GENERATED_PRICE_SYNC_HASH.clear();
        LAST_FULL_DATA_SYNC.clear();
        LAST_TRACKER_SELECTION_SYNC.clear();
        LAST_TASK_TRACKER_SYNC.clear();
    }

    /**
     * Number of players that currently have a queued price table.
     */
    static int debugPendingGeneratedPricePlayers() {
        return PENDING_GENERATED_PRICE_CHUNKS.size();
    }

    /**
     * Total queued price chunks across all players; a null queue counts as zero.
     */
    static int debugPendingGeneratedPriceChunks() {
        int total = 0;
        for (Queue<GeneratedPriceChunkPacket> queue : PENDING_GENERATED_PRICE_CHUNKS.values()) {
            if (queue != null) {
                total += queue.size();
            }
        }
        return total;
    }

    /**
     * Counts distinct pending (player, channel) keys, not entries in LOW_PRIORITY_PACKET_ORDER,
     * which can include stale ones.
     */
    static int debugPendingLowPriorityPackets() {
        return PENDING_LOW_PRIORITY_PACKETS.size();
    }

    /**
     * Replaces the player's price chunk queue with a fresh split of values. Each chunk is flagged
     * so the client can tell the first (reset) from the last (complete). A null map hashes as 0
     * and still yields one empty chunk through splitPriceChunks.
     */
    private static void sendGeneratedPriceChunks(ServerPlayer player, Map<String, Integer> values, boolean refreshPrices) {
        if (player == null || player.m_20194_() == null) {
            return;
        }

        // Skip resending when the price table is unchanged since the last sync to this player
        int priceHash = values == null ? 0 : values.hashCode();
        Integer lastHash = LAST_GENERATED_PRICE_SYNC_HASH.get(player.m_20148_());
        // lastHash unboxes against the int hash, so the comparison is by value; refreshPrices
        // skips it entirely.
        if (!refreshPrices && lastHash != null && lastHash == priceHash) {
            return;
        }

        // The hash is recorded when the chunks are queued, not when they are sent, so an identical
        // table requested while chunks are still pending is skipped.
        LAST_GENERATED_PRICE_SYNC_HASH.put(player.m_20148_(), priceHash);
        List<Map<String, Integer>> chunks = splitPriceChunks(values);
        Queue<GeneratedPriceChunkPacket> queuedPackets = new ArrayDeque<>();
        if (chunks.isEmpty()) {
            queuedPackets.add(new GeneratedPriceChunkPacket(true, true, refreshPrices, Map.of()));
        }
        for (int i = 0; i < chunks.size(); i++) {
            queuedPackets.add(new GeneratedPriceChunkPacket(i == 0, i == chunks.size() - 1, refreshPrices, chunks.get(i)));
        }
        // put replaces any queue in progress and drops its unsent chunks. The new first chunk has
        // reset set, so the client starts its table over.
        PENDING_GENERATED_PRICE_CHUNKS.put(player.m_20148_(), queuedPackets);
    }

    /**
     * Sends at most one chunk per player per pass and stops once budget chunks have gone out. For
     * example, a budget of 2 with three queued players sends one chunk each to the first two in
     * map iteration order. Entries whose player no longer resolves, or whose queue is empty, are
     * removed.
     */
    private static int flushQueuedGeneratedPriceChunks(MinecraftServer server, int budget) {
        if (server == null || budget <= 0 || PENDING_GENERATED_PRICE_CHUNKS.isEmpty()) {
            return 0;
        }

        int sentTotal = 0;
        // Iterating a copy of the key set lets the loop remove entries while it walks them.
        for (UUID playerId : new ArrayList<>(PENDING_GENERATED_PRICE_CHUNKS.keySet())) {
            if (sentTotal >= budget) {
                break;
            }

            // The player is resolved by UUID on every pass. A null result drops the whole queue
            // instead of keeping it for later.
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            Queue<GeneratedPriceChunkPacket> queue = PENDING_GENERATED_PRICE_CHUNKS.get(playerId);
            if (player == null || queue == null) {
                PENDING_GENERATED_PRICE_CHUNKS.remove(playerId);
                continue;
            }

            GeneratedPriceChunkPacket packet = queue.poll();
            if (packet != null) {
                CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
                sentTotal++;
            }
            if (queue.isEmpty()) {
                // The two-argument remove only deletes the entry while it still maps to this
                // queue, so a queue that sendGeneratedPriceChunks put in meanwhile is kept.
                PENDING_GENERATED_PRICE_CHUNKS.remove(playerId, queue);
            }
        }
        return sentTotal;
    }

    /**
     * Stores the sender without running it. At flush time it runs with the player resolved again
     * by UUID, and any packet the caller built is captured in the lambda as it was when enqueued.
     */
    private static void enqueueLowPriority(ServerPlayer player, String channel, Consumer<ServerPlayer> sender) {
        if (player == null || player.m_20194_() == null || sender == null) {
            return;
        }

        // Newer packets on the same channel replace older ones but keep their place in the queue
        LowPriorityPacketKey key = new LowPriorityPacketKey(player.m_20148_(), channel);
        // The order queue gets the key only when no entry is pending, so a replacement keeps the
        // earlier queue position.
        if (!PENDING_LOW_PRIORITY_PACKETS.containsKey(key)) {
            LOW_PRIORITY_PACKET_ORDER.add(key);
        }
        PENDING_LOW_PRIORITY_PACKETS.put(key, new LowPriorityPacket(sender));
    }

    /**
     * Polls keys in order and sends each key's latest pending entry until budget sends have
     * succeeded. For example, with order [k1, k2, k3] and budget 2, k1 and k2 go out and k3 waits
     * for the next tick. Stale keys and players who no longer resolve do not count toward the
     * budget. An entry whose player is missing is dropped, not requeued.
     */
    private static int flushLowPriorityPackets(MinecraftServer server, int budget) {
        if (server == null || budget <= 0 || PENDING_LOW_PRIORITY_PACKETS.isEmpty()) {
            return 0;
        }

        int sent = 0;
        // guard limits the loop to the queue length seen on entry, so keys added while senders run
        // wait for the next tick.
        int guard = LOW_PRIORITY_PACKET_ORDER.size();
        while (sent < budget && guard-- > 0 && !LOW_PRIORITY_PACKET_ORDER.isEmpty()) {
            LowPriorityPacketKey key = LOW_PRIORITY_PACKET_ORDER.poll();
            // The entry is removed before the player lookup, so an entry for a missing player is
            // discarded here.
            LowPriorityPacket packet = PENDING_LOW_PRIORITY_PACKETS.remove(key);
            if (packet == null) {
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(key.playerId());
            if (player == null) {
                continue;
            }
            packet.sender().accept(player);
            sent++;
        }
        return sent;
    }

    // Splits the price map into chunks that stay under an estimated byte size per packet
    private static List<Map<String, Integer>> splitPriceChunks(Map<String, Integer> values) {
        List<Map<String, Integer>> chunks = new ArrayList<>();
        Map<String, Integer> current = new LinkedHashMap<>();
        int currentBytes = 8;
        for (Map.Entry<String, Integer> entry : (values == null ? Map.<String, Integer>of() : values).entrySet()) {
            // Keys are clamped to the same 2048-character limit the encoders use before they are
            // measured, so the estimate matches what is written.
            String key = clampString(entry.getKey(), MAX_LONG_TEXT_LENGTH);
            int estimatedBytes = key.getBytes(StandardCharsets.UTF_8).length + 8;
            // The split only happens when current already has entries, so a single entry larger
            // than the limit still gets a chunk of its own instead of looping.
            if (!current.isEmpty() && currentBytes + estimatedBytes > SAFE_PRICE_CHUNK_BYTES) {
                chunks.add(current);
                current = new LinkedHashMap<>();
                currentBytes = 8;
            }
            // Values below 1 are stored as 1, matching writeStringIntMap, which also never sends
            // less than 1.
            current.put(key, Math.max(1, entry.getValue()));
            currentBytes += estimatedBytes;
        }
        // Adding current when nothing was collected guarantees at least one chunk. An empty or
        // null map therefore produces exactly one empty chunk, which callers send with both flags
        // set.
        if (!current.isEmpty() || chunks.isEmpty()) {
            chunks.add(current);
        }
        return chunks;
    }

    /**
     * Pair compared by sync: a new full sync goes out unless both tick and revision match the last
     * one.
     */
    private record FullSyncMarker(int tick, long revision) {
    }

    /**
     * Record equality on (playerId, channel) is what merges pending packets. Channels used here
     * are "player_data", "task_tracker", "team_positions", "tracker_selection" and "tracker_list_"
     * plus a type.
     */
    private record LowPriorityPacketKey(UUID playerId, String channel) {
    }

    /**
     * Deferred send action; it receives the player resolved at flush time.
     */
    private record LowPriorityPacket(Consumer<ServerPlayer> sender) {
    }

    private static void syncTradeConfigToPlayers(ServerPlayer source) {
        syncTradeConfigToPlayers(source, false);
    }

    /**
     * Resends the full trade config and requeues prices for each player in
     * m_20194_().m_6846_().m_11314_(). Each recipient gets flags from its own canEditTrade and
     * canScanJeiPrices result. refreshPrices true forces the price table to be sent even when its
     * hash is unchanged.
     */
    private static void syncTradeConfigToPlayers(ServerPlayer source, boolean refreshPrices) {
        if (source.m_20194_() == null) {
            return;
        }
        for (ServerPlayer player : source.m_20194_().m_6846_().m_11314_()) {
            syncTradeConfig(player, refreshPrices);
        }
    }

    /**
     * Resends only the config packet to each player, with no price chunks; used after edits that
     * do not change prices.
     */
    private static void syncTradeConfigToPlayersLight(ServerPlayer source) {
        if (source.m_20194_() == null) {
            return;
        }
        for (ServerPlayer player : source.m_20194_().m_6846_().m_11314_()) {
            syncTradeConfigLight(player);
        }
    }

    /**
     * Sends with ItemStack.f_41583_ as the icon for actions that do not use one.
     */
    public static void editTrade(String action, List<ItemStack> stacks, int price, String categoryName) {
        editTrade(action, stacks, price, categoryName, ItemStack.f_41583_);
    }

    /**
     * A null category becomes "" and the icon goes through m_41777_(), so later changes to the
     * caller's stack do not affect the queued packet.
     */
    public static void editTrade(String action, List<ItemStack> stacks, int price, String categoryName, ItemStack icon) {
        CHANNEL.sendToServer(new EditTradePacket(action, stacks, price, categoryName == null ? "" : categoryName, icon == null ? ItemStack.f_41583_ : icon.m_41777_()));
    }

    /**
     * Copies the index list before sending. The encoder later keeps at most 512 indices and maps
     * null or negative values to 0.
     */
    public static void sellStashItems(List<Integer> stashIndices, int count) {
        CHANNEL.sendToServer(new SellStashItemsPacket(stashIndices == null ? List.of() : new ArrayList<>(stashIndices), count));
    }

    /**
     * Client side; the server passes the slot index as it is to LootRunMod.toggleInsurance.
     */
    public static void toggleInsurance(int menuSlotIndex) {
        CHANNEL.sendToServer(new ToggleInsurancePacket(menuSlotIndex));
    }

    /**
     * The shorter overloads fill in authorMode false, an empty initial page and an empty selected
     * id.
     */
    public static void openTaskTerminal(ServerPlayer player, boolean blockMode) {
        openTaskTerminal(player, blockMode, false);
    }

    public static void openTaskTerminal(ServerPlayer player, boolean blockMode, boolean authorMode) {
        openTaskTerminal(player, blockMode, authorMode, "");
    }

    public static void openTaskTerminal(ServerPlayer player, boolean blockMode, boolean authorMode, String initialPage) {
        openTaskTerminal(player, blockMode, authorMode, initialPage, "");
    }

    /**
     * Author mode is used only when canManageTasks passes; otherwise the player view opens even
     * though authorMode was requested. The page split below applies only when no selected id was
     * given separately.
     */
    private static void openTaskTerminal(ServerPlayer player, boolean blockMode, boolean authorMode, String initialPage, String initialSelectedId) {
        if (player == null) {
            return;
        }
        boolean allowedAuthorMode = authorMode && canManageTasks(player);
        if (allowedAuthorMode) {
            openTaskAdminTerminal(player, blockMode, initialPage);
            return;
        }
        String page = initialPage == null ? "" : initialPage;
        String selectedId = initialSelectedId == null ? "" : initialSelectedId;
        // A page of the form "page:id" also carries the selected entry
        if (selectedId.isBlank() && page.contains(":")) {
            // Only the first colon splits. For example "tasks:abc:1" opens page "tasks" with
            // selected id "abc:1".
            int split = page.indexOf(':');
            selectedId = page.substring(split + 1);
            page = page.substring(0, split);
        }
        openPlayerTaskTerminal(player, blockMode, page, selectedId);
    }

    /**
     * Admin view: serializes each task from TaskService.visible(player, true) to JSON with full
     * detail, adds pools, the raid view as JSON and accepted contracts, and sends them in one
     * gzip-compressed OpenTaskTerminalPacket with authorMode true. admin is recomputed from
     * canManageTasks at send time.
     */
    private static void openTaskAdminTerminal(ServerPlayer player, boolean blockMode, String initialPage) {
        if (player == null) {
            return;
        }
        GameData data = GameData.load(player);
        boolean raidViewOnly = false;
        boolean includeTaskDetail = true;
        List<String> tasks = raidViewOnly ? List.of() : TaskService.visible(player, true).stream()
                .map(task -> TaskTerminalPayloads.serialize(task, includeTaskDetail)).toList();
        List<TaskTerminalViews.TaskPoolView> pools = TaskPoolService.pools(player);
        String raid = TaskRegistry.gson().toJson(RaidTaskManager.view(player));
        List<String> acceptedContracts = raidViewOnly ? List.of() : new ArrayList<>(data.acceptedContracts);
        // Every task JSON and the raid JSON are clamped to MAX_TASK_JSON_LENGTH characters before
        // they go into the packet.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new OpenTaskTerminalPacket(tasks.stream().map(value -> clampString(value, MAX_TASK_JSON_LENGTH)).toList(),
                        acceptedContracts, clampString(raid, MAX_TASK_JSON_LENGTH), pools,
                        canManageTasks(player), blockMode, true, data.reputation,
                        initialPage == null ? "" : initialPage));
    }

    /**
     * Player view sent as a binary snapshot. While data.inAction is set, tasks and contracts are
     * left empty and only the raid view is filled. If RaidTaskManager has no raid for the player,
     * reconnect runs first. Outside a raid and not preparing one, offers are refreshed before the
     * snapshot is built.
     */
    private static void openPlayerTaskTerminal(ServerPlayer player, boolean blockMode, String initialPage, String initialSelectedId) {
        if (player == null) {
            return;
        }
        GameData data = GameData.load(player);
        boolean raidViewOnly = data.inAction;
        if (raidViewOnly && RaidTaskManager.raid(player) == null) {
            RaidTaskManager.reconnect(player, data);
        }
        if (!raidViewOnly && !data.isPreparingRaid()) {
            TaskService.refreshOffers(player);
            // GameData is loaded again because refreshOffers may have changed it, and the
            // contracts and reputation read below must reflect that.
            data = GameData.load(player);
        }
        List<TaskTerminalViews.TaskViewData> tasks = raidViewOnly ? List.of() : TaskService.visible(player).stream()
                .map(TaskTerminalViews::summary).toList();
        List<TaskTerminalViews.TaskPoolView> pools = TaskPoolService.pools(player);
        TaskTerminalViews.RaidViewData raid = TaskTerminalViews.raid(player);
        List<String> acceptedContracts = raidViewOnly ? List.of() : new ArrayList<>(data.acceptedContracts);
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PlayerTaskTerminalSnapshotPacket(tasks, pools, acceptedContracts, raid,
                        canManageTasks(player), blockMode, data.reputation,
                        initialPage == null ? "" : initialPage,
                        initialSelectedId == null ? "" : initialSelectedId));
    }

    /**
     * TaskActionPacket.encode writes these strings without clamping them, so the caps are applied
     * here and match its write limits of 32, MAX_TASK_ACTION_ID_LENGTH and MAX_TASK_JSON_LENGTH.
     */
    public static void taskAction(String action, String id, String payload) {
        CHANNEL.sendToServer(new TaskActionPacket(clampString(action, 32), clampString(id, MAX_TASK_ACTION_ID_LENGTH), clampString(payload, MAX_TASK_JSON_LENGTH)));
    }

    /**
     * The page is clamped to 16 characters, the limit used by the packet encoder and decoder.
     */
    public static void requestPlayerTaskTerminal(String initialPage, String initialSelectedId, boolean blockMode) {
        CHANNEL.sendToServer(new OpenPlayerTaskTerminalRequestPacket(clampString(initialPage, 16),
                clampString(initialSelectedId, MAX_TASK_ACTION_ID_LENGTH), blockMode));
    }

    /**
     * The server answers only if taskId belongs to a task visible to this player.
     */
    public static void requestPlayerTaskTerminalDetail(String taskId) {
        CHANNEL.sendToServer(new PlayerTaskTerminalDetailRequestPacket(clampString(taskId, MAX_SHORT_TEXT_LENGTH)));
    }

    /**
     * ids are cleaned by sanitizeTaskIds. The server replies with the updated contract list
     * through PlayerTaskTerminalContractsPacket.
     */
    public static void acceptTaskContracts(List<String> ids) {
        CHANNEL.sendToServer(new AcceptTaskContractsPacket(sanitizeTaskIds(ids)));
    }

    public static void abandonTaskContracts(List<String> ids) {
        CHANNEL.sendToServer(new AbandonTaskContractsPacket(sanitizeTaskIds(ids)));
    }

    /**
     * type is upper-cased on the server, so "task" and "TASK" are treated alike. toggle picks
     * between the toggle and set calls in RaidTaskManager.
     */
    public static void setTaskTrackerSelection(String type, String id, boolean toggle) {
        CHANNEL.sendToServer(new SetTaskTrackerSelectionPacket(clampString(type, 16), clampString(id, MAX_TASK_ACTION_ID_LENGTH), toggle));
    }

    /**
     * The server opens the admin terminal only when canManageTasks passes, and ignores the request
     * otherwise.
     */
    public static void requestTaskAdminOpen() {
        CHANNEL.sendToServer(new OpenTaskAdminRequestPacket());
    }

    /**
     * Trims each id, drops blanks and duplicates with the first occurrence keeping its place,
     * clamps each to MAX_TASK_ACTION_ID_LENGTH and stops at MAX_TASK_ACTION_IDS. For example [" a
     * ", "", "a", "b"] becomes ["a", "b"].
     */
    private static List<String> sanitizeTaskIds(List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }
        LinkedHashSet<String> sanitized = new LinkedHashSet<>();
        for (String id : ids) {
            String value = id == null ? "" : id.trim();
            if (value.isBlank()) {
                continue;
            }
            // Deduplication happens after clamping, so two ids that only differ beyond the length
            // cap count as one.
            sanitized.add(clampString(value, MAX_TASK_ACTION_ID_LENGTH));
            // Checked after the add, so exactly MAX_TASK_ACTION_IDS ids are kept when the input
            // has more.
            if (sanitized.size() >= MAX_TASK_ACTION_IDS) {
                break;
            }
        }
        return new ArrayList<>(sanitized);
    }

    /**
     * Searches only the tasks visible to the player, so ids outside that set, blank ids and
     * unknown ids produce no reply at all.
     */
    private static void syncPlayerTaskTerminalDetail(ServerPlayer player, String taskId) {
        if (player == null || taskId == null || taskId.isBlank()) {
            return;
        }
        TaskConfig task = TaskService.visible(player).stream()
                .filter(candidate -> taskId.equals(candidate.id))
                .findFirst()
                .orElse(null);
        if (task == null) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PlayerTaskTerminalDetailPacket(TaskTerminalViews.detail(task)));
    }

    /**
     * Loads GameData again so the list reflects an accept or abandon that has just been applied.
     */
    private static void syncPlayerTaskTerminalContracts(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PlayerTaskTerminalContractsPacket(new ArrayList<>(GameData.load(player).acceptedContracts)));
    }

    /**
     * Builds a change key for the tracked target and for the selection, and queues an update only
     * when a key differs from the last one stored. Both updates go through the low-priority queue,
     * the tracker on "task_tracker" and the selection through syncTrackerSelection. The cache is
     * written when the update is queued, not when it is sent.
     */
    public static void syncTaskTracker(ServerPlayer player) {
        if (player == null) {
            return;
        }
        RaidTaskManager.TaskTarget target = RaidTaskManager.trackedTarget(player);
        String trackerKey = taskTrackerKey(target);
        if (!trackerKey.equals(LAST_TASK_TRACKER_SYNC.get(player.m_20148_()))) {
            LAST_TASK_TRACKER_SYNC.put(player.m_20148_(), trackerKey);
            // The target's pos() fills the packet's target BlockPos and its target() count fills
            // total, so the names shift between the two records.
            TaskTrackerPacket packet = new TaskTrackerPacket(target.active(), target.hasTarget(), target.healthBar(), target.defenseBar(), target.name(),
                    target.pos(), target.progress(), target.target(), target.remainingSeconds());
            enqueueLowPriority(player, "task_tracker", recipient -> CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient), packet));
        }
        RaidTaskManager.TrackerSelection selection = RaidTaskManager.trackerSelection(player);
        // Type and id are joined with a tab so that type "A" with id "BC" differs from type "AB"
        // with id "C".
        String selectionKey = selection.type() + "\t" + selection.id();
        if (!selectionKey.equals(LAST_TRACKER_SELECTION_SYNC.get(player.m_20148_()))) {
            LAST_TRACKER_SELECTION_SYNC.put(player.m_20148_(), selectionKey);
            syncTrackerSelection(player, selection.type(), selection.id());
        }
    }

    // Positions are bucketed so small movements do not trigger a resend
    private static String taskTrackerKey(RaidTaskManager.TaskTarget target) {
        // Every field other than the position joins the key unchanged, so any change to name,
        // bars, progress or remainingSeconds causes a resend. The three bucketed coordinates are
        // combined into one long by BlockPos.m_121882_.
        BlockPos pos = target.pos() == null ? BlockPos.f_121853_ : target.pos();
        long posKey = BlockPos.m_121882_(
                quantizeTrackerCoord(pos.m_123341_()),
                quantizeTrackerCoord(pos.m_123342_()),
                quantizeTrackerCoord(pos.m_123343_())
        );
        return target.active() + "\t" + target.hasTarget() + "\t" + target.healthBar() + "\t" + target.defenseBar()
                + "\t" + target.name() + "\t" + posKey + "\t" + target.progress() + "\t"
                + target.target() + "\t" + target.remainingSeconds();
    }

    /**
     * floorDiv rounds toward negative infinity, so buckets stay the same width on both sides of
     * zero. For example -1 to -4 all map to -4 and 0 to 3 map to 0, whereas plain division would
     * send -1 to 0.
     */
    private static int quantizeTrackerCoord(int value) {
        return Math.floorDiv(value, TASK_TRACKER_POSITION_BUCKET) * TASK_TRACKER_POSITION_BUCKET;
    }

    /**
     * The packet is built now and queued. A later call before the flush replaces it, and the
     * encoder keeps only the first 32 positions.
     */
    public static void syncTeamPositions(ServerPlayer player, List<TeamPositionData> positions) {
        if (player == null) {
            return;
        }
        TeamPositionsPacket packet = new TeamPositionsPacket(positions == null ? List.of() : positions);
        enqueueLowPriority(player, "team_positions", recipient -> CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient), packet));
    }

    /**
     * A null type becomes "TASK" and a null id becomes "". The update is queued, so only the
     * latest selection per player is sent.
     */
    public static void syncTrackerSelection(ServerPlayer player, String type, String id) {
        if (player == null) {
            return;
        }
        TrackerSelectionPacket packet = new TrackerSelectionPacket(type == null ? "TASK" : type, id == null ? "" : id);
        enqueueLowPriority(player, "tracker_selection", recipient -> CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient), packet));
    }

    public static void requestTrackerList(String type) {
        CHANNEL.sendToServer(new TrackerListRequestPacket(type == null ? "TASK" : type));
    }

    public static void setRaidRadarOpen(boolean open) {
        CHANNEL.sendToServer(new RaidRadarStatePacket(open));
    }

    /**
     * The channel key includes the type, so lists for different types queue separately and do not
     * replace each other; a repeated list of the same type does.
     */
    public static void syncTrackerList(ServerPlayer player, String type, List<TrackerListEntry> entries) {
        if (player == null) {
            return;
        }
        String normalizedType = type == null ? "TASK" : type;
        TrackerListPacket packet = new TrackerListPacket(normalizedType, entries == null ? List.of() : entries);
        enqueueLowPriority(player, "tracker_list_" + normalizedType, recipient -> CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient), packet));
    }

    /**
     * Sent immediately, not queued. Null title or subtitle is replaced with Component.m_237119_().
     */
    public static void showRaidNotice(ServerPlayer player, Component title, Component subtitle, int fadeInTicks, int stayTicks, int fadeOutTicks) {
        if (player == null) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new RaidNoticePacket(title == null ? Component.m_237119_() : title,
                        subtitle == null ? Component.m_237119_() : subtitle,
                        fadeInTicks, stayTicks, fadeOutTicks));
    }

    /**
     * The shorter overloads default to a null icon, 0 raid minutes and game mode "survival".
     */
    public static void updateMapInfo(boolean customMap, String id, String shortInfo, String description) {
        updateMapInfo(customMap, id, shortInfo, description, null, 0, "survival");
    }

    public static void updateMapInfo(boolean customMap, String id, String shortInfo, String description, String iconItem) {
        updateMapInfo(customMap, id, shortInfo, description, iconItem, 0, "survival");
    }

    public static void updateMapInfo(boolean customMap, String id, String shortInfo, String description, String iconItem, int raidDurationMinutes) {
        updateMapInfo(customMap, id, shortInfo, description, iconItem, raidDurationMinutes, "survival");
    }

    public static void updateMapInfo(boolean customMap, String id, String shortInfo, String description, String iconItem, int raidDurationMinutes, String gameMode) {
        CHANNEL.sendToServer(new UpdateMapInfoPacket(customMap, id, shortInfo, description, iconItem, raidDurationMinutes, gameMode));
    }

    /**
     * Difficulty passes RaidDifficultyMath.clamp here, in the encoder and again after decoding, so
     * the server never uses an unclamped value even from another sender.
     */
    public static void requestRaidEntry(String mapId, int difficulty, String timeOfDay) {
        CHANNEL.sendToServer(new RaidEntryRequestPacket(clampString(mapId, MAX_RESOURCE_TEXT_LENGTH), RaidDifficultyMath.clamp(difficulty), clampString(timeOfDay, 16)));
    }

    /**
     * Builds the map list from each level key that isListedRaidDimension accepts and the player
     * may enter, with text from MapDescriptionManager. It adds a fixed
     * "lootrun:ender_dragon_battle" entry when m_129880_(Level.f_46430_) is non-null and the
     * player may enter it. Custom maps follow with icons under a shared budget, and editable
     * reflects canManageCustomMaps.
     */
    public static void openMapSelect(ServerPlayer player) {
        GameData data = GameData.load(player);
        List<DimensionMapData> dimensions = new ArrayList<>();
        if (player.m_20194_() != null) {
            for (ResourceKey<Level> key : player.m_20194_().m_129784_()) {
                String id = key.m_135782_().toString();
                if (isListedRaidDimension(key) && data.canEnterDimension(id)) {
                    MapDescriptionManager.Info info = MapDescriptionManager.get(id);
                    dimensions.add(new DimensionMapData(id, info.shortInfo(), info.description(), info.iconItem()));
                }
            }
            if (player.m_20194_().m_129880_(Level.f_46430_) != null && data.canEnterDimension("lootrun:ender_dragon_battle")) {
                dimensions.add(new DimensionMapData("lootrun:ender_dragon_battle", "", "", "minecraft:dragon_head"));
            }
        }
        // Sorting by id puts the dragon entry among the others in string order instead of last.
        dimensions.sort(Comparator.comparing(DimensionMapData::id));
        List<CustomMapSlotData> customMaps = new ArrayList<>();
        boolean editable = false;
        if (player.m_20194_() != null) {
            // Icons share a byte budget; maps beyond it are sent without an icon
            int remainingIconBytes = MAP_ICON_PACKET_BUDGET;
            for (CustomMapManager.SlotInfo map : CustomMapManager.maps(player.m_20194_())) {
                byte[] icon = map.icon();
                // For example, icons of 10000, 7000 and 5000 bytes: the first fits (6000 left),
                // the second is sent empty, and the third fits (1000 left). A skipped icon uses no
                // budget, so later smaller icons can still fit.
                if (icon == null || icon.length > remainingIconBytes) {
                    icon = new byte[0];
                } else {
                    remainingIconBytes -= icon.length;
                }
                customMaps.add(CustomMapSlotData.from(map, icon));
            }
            editable = canManageCustomMaps(player);
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new OpenMapSelectPacket(dimensions, customMaps, editable));
    }

    public static void syncRaidTimer(ServerPlayer player, boolean active, long remainingSeconds) {
        syncRaidTimer(player, active, remainingSeconds, List.of());
    }

    /**
     * Negative remaining time is sent as 0. extractionPoints must not be null and must hold at
     * most 64 entries, the limit RaidTimerPacket.decode enforces.
     */
    public static void syncRaidTimer(ServerPlayer player, boolean active, long remainingSeconds, List<RaidExtractionPointData> extractionPoints) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new RaidTimerPacket(active, Math.max(0L, remainingSeconds), extractionPoints));
    }

    public static void syncRaidPreparation(ServerPlayer player, boolean active, int progress, String stage, String mapId) {
        syncRaidPreparation(player, active, progress, stage, mapId, "", 0, 0);
    }

    /**
     * progress is clamped into 0..100, e.g. 130 becomes 100 and -5 becomes 0. Negative detail
     * counts become 0 and null strings become "".
     */
    public static void syncRaidPreparation(ServerPlayer player, boolean active, int progress, String stage, String mapId,
                                           String detail, int detailCurrent, int detailTotal) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new RaidPreparationPacket(active, Math.max(0, Math.min(100, progress)), stage == null ? "" : stage,
                        mapId == null ? "" : mapId, detail == null ? "" : detail,
                        Math.max(0, detailCurrent), Math.max(0, detailTotal)));
    }

    /**
     * Full snapshot of one player's money, stash, last-raid results and dimension lists, sent to
     * the client. encode and decode handle the fields in one fixed order, so a field change must
     * update both together.
     */
    public record SyncDataPacket(int money, boolean resultPending, boolean lastRaidSucceeded,
                                 boolean raidPreparing, String preparingMap, List<ItemStack> stash, List<Long> stashModifiedTimes,
                                 List<ItemStack> lastItems, long lastRaidElapsedTicks, int lastRaidCompletedTasks,
                                 int lastRaidTotalTasks, List<String> availableDimensions, List<String> unlockedDimensions) {
        /**
         * Stacks and their modified times come from a single stashSnapshot() call. The available
         * dimensions come from TaskPoolService and the unlocked ones from GameData.
         */
        public static SyncDataPacket from(ServerPlayer player, GameData data) {
            List<String> dimensions = TaskPoolService.availableRaidDimensions(player);
            GameData.StashSnapshot stash = data.stashSnapshot();
            return new SyncDataPacket(data.money, data.resultPending, data.lastRaidSucceeded, data.isPreparingRaid(),
                    data.pendingRaidMapId, stash.stacks(), stash.modifiedTimes(), data.lastItemStacks(), data.lastRaidElapsedTicks,
                    data.lastRaidCompletedTasks, data.lastRaidTotalTasks, dimensions, new ArrayList<>(data.unlockedDimensions));
        }

        /**
         * Negative elapsed ticks and task counts are sent as 0 and preparingMap is clamped to 256
         * characters. The stash, times and last items are written with no size cap, so each list
         * must stay within the readers' 4096 limit.
         */
        private static void encode(SyncDataPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.money);
            buffer.writeBoolean(packet.resultPending);
            buffer.writeBoolean(packet.lastRaidSucceeded);
            buffer.writeBoolean(packet.raidPreparing);
            buffer.m_130072_(clampString(packet.preparingMap, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            writeStacks(buffer, packet.stash);
            writeLongs(buffer, packet.stashModifiedTimes);
            writeStacks(buffer, packet.lastItems);
            buffer.m_130103_(Math.max(0L, packet.lastRaidElapsedTicks));
            buffer.m_130130_(Math.max(0, packet.lastRaidCompletedTasks));
            buffer.m_130130_(Math.max(0, packet.lastRaidTotalTasks));
            writeStrings(buffer, packet.availableDimensions);
            writeStrings(buffer, packet.unlockedDimensions);
        }

        /**
         * Reads fields in exactly the encode order. readStacks and readLongs throw above 4096
         * entries, which makes the whole packet fail to decode.
         */
        private static SyncDataPacket decode(FriendlyByteBuf buffer) {
            int money = buffer.m_130242_();
            boolean resultPending = buffer.readBoolean();
            boolean lastRaidSucceeded = buffer.readBoolean();
            boolean raidPreparing = buffer.readBoolean();
            String preparingMap = buffer.m_130277_();
            List<ItemStack> stash = readStacks(buffer);
            List<Long> stashModifiedTimes = readLongs(buffer);
            List<ItemStack> lastItems = readStacks(buffer);
            long lastRaidElapsedTicks = buffer.m_130258_();
            int lastRaidCompletedTasks = buffer.m_130242_();
            int lastRaidTotalTasks = buffer.m_130242_();
            List<String> availableDimensions = readStrings(buffer);
            List<String> unlockedDimensions = readStrings(buffer);
            return new SyncDataPacket(money, resultPending, lastRaidSucceeded, raidPreparing, preparingMap, stash, stashModifiedTimes, lastItems,
                    lastRaidElapsedTicks, lastRaidCompletedTasks, lastRaidTotalTasks, availableDimensions, unlockedDimensions);
        }

        /**
         * Forwards to ClientPacketDispatch.acceptSyncData inside enqueueWork and marks the packet
         * handled; the other client-bound handlers follow this shape.
         */
        private static void handle(SyncDataPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            contextSupplier.get().enqueueWork(() -> ClientPacketDispatch.acceptSyncData(packet));
            contextSupplier.get().setPacketHandled(true);
        }

        /**
         * Writes a size prefix and then each stack. Used by SyncDataPacket, EditTradePacket and
         * SetStashFilterPacket, all of which are read back by readStacks.
         */
        private static void writeStacks(FriendlyByteBuf buffer, List<ItemStack> stacks) {
            buffer.m_130130_(stacks.size());
            for (ItemStack stack : stacks) {
                buffer.m_130055_(stack);
            }
        }

        /**
         * Rejects counts above MAX_STACK_LIST_SIZE before reading any stack.
         */
        private static List<ItemStack> readStacks(FriendlyByteBuf buffer) {
            int size = readBoundedCount(buffer, MAX_STACK_LIST_SIZE, "item stack list");
            List<ItemStack> stacks = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                stacks.add(buffer.m_130267_());
            }
            return stacks;
        }

        /**
         * Size prefix, then each value as a fixed writeLong, mirrored by readLongs.
         */
        private static void writeLongs(FriendlyByteBuf buffer, List<Long> values) {
            buffer.m_130130_(values.size());
            for (long value : values) {
                buffer.writeLong(value);
            }
        }

        private static List<Long> readLongs(FriendlyByteBuf buffer) {
            int size = readBoundedCount(buffer, MAX_LONG_LIST_SIZE, "long list");
            List<Long> values = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                values.add(buffer.readLong());
            }
            return values;
        }

        /**
         * Pairs only with the readStrings just below, which caps each string at
         * MAX_LONG_TEXT_LENGTH. The class-level writeStrings and readStrings use
         * MAX_STRING_LIST_SIZE instead, so each writer must stay with its own reader.
         */
        private static void writeStrings(FriendlyByteBuf buffer, List<String> values) {
            buffer.m_130130_(values.size());
            for (String value : values) {
                buffer.m_130070_(value);
            }
        }

        /**
         * Used by SyncDataPacket, TradeCategoryData and TradeConfigPacket for their string lists.
         */
        private static List<String> readStrings(FriendlyByteBuf buffer) {
            int size = readBoundedCount(buffer, MAX_STRING_LIST_SIZE, "string list");
            List<String> values = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                values.add(buffer.m_130136_(MAX_LONG_TEXT_LENGTH));
            }
            return values;
        }
    }

    /**
     * Union of loaded level keys and keys built from the ids in the registry at
     * Registries.f_256862_ as Registries.f_256858_ keys. Both sets pass through
     * isListedRaidDimension, are deduplicated and then sorted. Any exception from the registry
     * step is swallowed, leaving only the loaded-level ids.
     */
    private static List<String> availableRaidDimensions(ServerPlayer player) {
        Set<String> dimensions = new LinkedHashSet<>();
        if (player.m_20194_() != null) {
            for (ResourceKey<Level> key : player.m_20194_().m_129784_()) {
                if (isListedRaidDimension(key)) {
                    dimensions.add(key.m_135782_().toString());
                }
            }
            try {
                player.m_20194_().m_206579_().m_175515_(Registries.f_256862_).m_6566_().stream()
                        .map(location -> ResourceKey.m_135785_(Registries.f_256858_, location))
                        .filter(LootRunNetwork::isListedRaidDimension)
                        .map(key -> key.m_135782_().toString())
                        .forEach(dimensions::add);
            } catch (Exception ignored) {
            }
        }
        List<String> sorted = new ArrayList<>(dimensions);
        sorted.sort(String::compareTo);
        return sorted;
    }

    /**
     * Excludes ExtractionDimensions.HIDEOUT, custom-map dimensions and four fixed lootrun ids;
     * otherwise the result is ExtractionDimensions.isAvailable. The hideout and custom checks run
     * first, so isAvailable is never consulted for them.
     */
    private static boolean isListedRaidDimension(ResourceKey<Level> key) {
        if (key.equals(ExtractionDimensions.HIDEOUT)) {
            return false;
        }
        if (CustomMapManager.isCustomDimension(key)) {
            return false;
        }
        String id = key.m_135782_().toString();
        return ExtractionDimensions.isAvailable(key)
                && !"lootrun:overworld".equals(id)
                && !"lootrun:terrain".equals(id)
                && !"lootrun:worldgen".equals(id)
                && !"lootrun:lost_city".equals(id);
    }

    /**
     * One custom map row for the map select screen, including icon bytes that may be empty when
     * the shared icon budget ran out.
     */
    public record CustomMapSlotData(String id, String dimensionId, boolean enabled, String displayName,
                                    String sourceFolder, String status, boolean restartRequired, int spawnX, int spawnY,
                                    int spawnZ, int spawnPointCount, int extractionPointCount, String extractionMode,
                                    String shortInfo, String description, byte[] icon, String worldFormat,
                                    String minecraftVersion, int dataVersion, int raidDurationMinutes, String gameMode, String warning) {
        /**
         * A null icon becomes an empty array, and the map's shownName() fills displayName.
         */
        private static CustomMapSlotData from(CustomMapManager.SlotInfo map, byte[] networkIcon) {
            return new CustomMapSlotData(map.id(), map.dimensionId(), map.enabled(), map.shownName(), map.sourceFolder(),
                    map.status(), map.restartRequired(), map.spawnX(), map.spawnY(), map.spawnZ(), map.spawnPointCount(),
                    map.extractionPointCount(), map.extractionMode(), map.shortInfo(), map.description(),
                    networkIcon == null ? new byte[0] : networkIcon,
                    map.worldFormat(), map.minecraftVersion(), map.dataVersion(), map.raidDurationMinutes(), map.gameMode(), map.warning());
        }

        /**
         * Each string is clamped to the same limit its decode read uses, and gameMode to 16. The
         * icon is written whole; decode accepts at most 524288 bytes for it.
         */
        private static void encode(CustomMapSlotData data, FriendlyByteBuf buffer) {
            buffer.m_130072_(clampString(data.id, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130072_(clampString(data.dimensionId, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.writeBoolean(data.enabled);
            buffer.m_130072_(clampString(data.displayName, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130072_(clampString(data.sourceFolder, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130072_(clampString(data.status, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.writeBoolean(data.restartRequired);
            buffer.writeInt(data.spawnX);
            buffer.writeInt(data.spawnY);
            buffer.writeInt(data.spawnZ);
            buffer.m_130130_(data.spawnPointCount);
            buffer.m_130130_(data.extractionPointCount);
            buffer.m_130072_(clampString(data.extractionMode, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130072_(clampString(data.shortInfo, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130072_(clampString(data.description, MAX_LONG_TEXT_LENGTH), MAX_LONG_TEXT_LENGTH);
            buffer.m_130087_(data.icon == null ? new byte[0] : data.icon);
            buffer.m_130072_(clampString(data.worldFormat, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130072_(clampString(data.minecraftVersion, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130130_(data.dataVersion);
            buffer.m_130130_(Math.max(0, data.raidDurationMinutes));
            buffer.m_130072_(clampString(data.gameMode, 16), 16);
            buffer.m_130072_(clampString(data.warning, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        }

        /**
         * Java evaluates constructor arguments left to right, so these inline reads consume the
         * buffer in the same order encode wrote it. Reordering the record components without
         * reordering both methods would mix up the fields.
         */
        private static CustomMapSlotData decode(FriendlyByteBuf buffer) {
            return new CustomMapSlotData(buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH),
                    buffer.readBoolean(), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH),
                    buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.readBoolean(), buffer.readInt(), buffer.readInt(),
                    buffer.readInt(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH),
                    buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130136_(MAX_LONG_TEXT_LENGTH), buffer.m_130101_(524288),
                    buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH),
                    buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130242_(), buffer.m_130242_(),
                    buffer.m_130136_(16), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH));
        }
    }

    /**
     * A null id becomes "" and a null pos becomes BlockPos.f_121853_ on write.
     */
    public record RaidExtractionPointData(String id, BlockPos pos) {
        private static void encode(RaidExtractionPointData data, FriendlyByteBuf buffer) {
            buffer.m_130072_(clampString(data.id == null ? "" : data.id, MAX_TASK_ACTION_ID_LENGTH), MAX_TASK_ACTION_ID_LENGTH);
            buffer.m_130064_(data.pos == null ? BlockPos.f_121853_ : data.pos);
        }

        private static RaidExtractionPointData decode(FriendlyByteBuf buffer) {
            return new RaidExtractionPointData(buffer.m_130136_(MAX_TASK_ACTION_ID_LENGTH), buffer.m_130135_());
        }
    }

    /**
     * Built-in dimension entry for the map list; the description gets the longer 2048 limit while
     * the other fields get 256.
     */
    public record DimensionMapData(String id, String shortInfo, String description, String iconItem) {
        private static void encode(DimensionMapData data, FriendlyByteBuf buffer) {
            buffer.m_130072_(clampString(data.id, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130072_(clampString(data.shortInfo, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130072_(clampString(data.description, MAX_LONG_TEXT_LENGTH), MAX_LONG_TEXT_LENGTH);
            buffer.m_130072_(clampString(data.iconItem, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        }

        private static DimensionMapData decode(FriendlyByteBuf buffer) {
            return new DimensionMapData(buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH),
                    buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130136_(MAX_LONG_TEXT_LENGTH),
                    buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH));
        }
    }

    /**
     * Uses SyncDataPacket's nested string helpers, so its item ids are read with the
     * 2048-character limit.
     */
    public record TradeCategoryData(String name, String icon, List<String> items) {
        private static void encode(TradeCategoryData data, FriendlyByteBuf buffer) {
            buffer.m_130072_(clampString(data.name, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130072_(clampString(data.icon, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            SyncDataPacket.writeStrings(buffer, data.items == null ? List.of() : data.items);
        }

        private static TradeCategoryData decode(FriendlyByteBuf buffer) {
            return new TradeCategoryData(buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), SyncDataPacket.readStrings(buffer));
        }
    }

    /**
     * Trade config snapshot. Callers in this class always pass an empty generatedPrices map, and
     * the prices follow separately as GeneratedPriceChunkPacket.
     */
    public record TradeConfigPacket(boolean editable, boolean priceScanner, boolean refreshPrices, Map<String, Integer> generatedPrices, List<String> hiddenItems,
                                    List<String> hiddenSellItems,
                                    List<String> hiddenCategories, List<TradeCategoryData> categories, String configJson) {
        /**
         * Copies the config's lists so later edits to the loaded TradeConfig do not change a
         * packet waiting to be encoded. The JSON form comes from TradeConfig.toJson.
         */
        private static TradeConfigPacket from(TradeConfig config, boolean editable, boolean priceScanner, Map<String, Integer> generatedPrices, boolean refreshPrices) {
            List<TradeCategoryData> categoryData = new ArrayList<>();
            for (TradeConfig.CustomCategory category : config.categories) {
                categoryData.add(new TradeCategoryData(category.name, category.icon, new ArrayList<>(category.items)));
            }
            return new TradeConfigPacket(editable, priceScanner, refreshPrices, generatedPrices == null ? Map.of() : generatedPrices, new ArrayList<>(config.hiddenItems), new ArrayList<>(config.hiddenSellItems),
                    new ArrayList<>(config.hiddenCategories), categoryData, TradeConfig.toJson(config));
        }

        /**
         * The category count is written uncapped but read with a cap of 256. configJson may reach
         * 262144 characters, the limit decode uses.
         */
        private static void encode(TradeConfigPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.editable);
            buffer.writeBoolean(packet.priceScanner);
            buffer.writeBoolean(packet.refreshPrices);
            writeStringIntMap(buffer, packet.generatedPrices);
            SyncDataPacket.writeStrings(buffer, packet.hiddenItems);
            SyncDataPacket.writeStrings(buffer, packet.hiddenSellItems);
            SyncDataPacket.writeStrings(buffer, packet.hiddenCategories);
            buffer.m_130130_(packet.categories.size());
            for (TradeCategoryData category : packet.categories) {
                TradeCategoryData.encode(category, buffer);
            }
            buffer.m_130072_(packet.configJson == null ? "" : packet.configJson, 262144);
        }

        private static TradeConfigPacket decode(FriendlyByteBuf buffer) {
            boolean editable = buffer.readBoolean();
            boolean priceScanner = buffer.readBoolean();
            boolean refreshPrices = buffer.readBoolean();
            Map<String, Integer> generatedPrices = readStringIntMap(buffer);
            List<String> hiddenItems = SyncDataPacket.readStrings(buffer);
            List<String> hiddenSellItems = SyncDataPacket.readStrings(buffer);
            List<String> hiddenCategories = SyncDataPacket.readStrings(buffer);
            int categoryCount = readBoundedCount(buffer, MAX_TRADE_CATEGORY_LIST_SIZE, "trade category list");
            List<TradeCategoryData> categories = new ArrayList<>();
            for (int i = 0; i < categoryCount; i++) {
                categories.add(TradeCategoryData.decode(buffer));
            }
            String configJson = buffer.m_130136_(262144);
            return new TradeConfigPacket(editable, priceScanner, refreshPrices, generatedPrices, hiddenItems, hiddenSellItems, hiddenCategories, categories, configJson);
        }

        private static void handle(TradeConfigPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            contextSupplier.get().enqueueWork(() -> ClientPacketDispatch.acceptTradeConfig(packet));
            contextSupplier.get().setPacketHandled(true);
        }

        /**
         * Keys are clamped to 2048 characters and values below 1 are sent as 1. Shared by
         * TradeConfigPacket and GeneratedPriceChunkPacket.
         */
        private static void writeStringIntMap(FriendlyByteBuf buffer, Map<String, Integer> values) {
            buffer.m_130130_(values.size());
            for (Map.Entry<String, Integer> entry : values.entrySet()) {
                buffer.m_130072_(clampString(entry.getKey(), MAX_LONG_TEXT_LENGTH), MAX_LONG_TEXT_LENGTH);
                buffer.m_130130_(Math.max(1, entry.getValue()));
            }
        }

        /**
         * Checks the count against MAX_STRING_INT_MAP_SIZE before reading, then drops blank keys
         * and values of 0 or less. Results go into a HashMap, so the sender's order is not kept.
         */
        private static Map<String, Integer> readStringIntMap(FriendlyByteBuf buffer) {
            int size = readBoundedCount(buffer, MAX_STRING_INT_MAP_SIZE, "string-int map");
            Map<String, Integer> values = new HashMap<>();
            for (int i = 0; i < size; i++) {
                String key = buffer.m_130136_(MAX_LONG_TEXT_LENGTH);
                int value = buffer.m_130242_();
                if (!key.isBlank() && value > 0) {
                    values.put(key, value);
                }
            }
            return values;
        }
    }

    /**
     * One piece of a generated price table. reset marks the first chunk and complete marks the
     * last; a one-chunk table has both.
     */
    public record GeneratedPriceChunkPacket(boolean reset, boolean complete, boolean refreshPrices, Map<String, Integer> values) {
        private static void encode(GeneratedPriceChunkPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.reset);
            buffer.writeBoolean(packet.complete);
            buffer.writeBoolean(packet.refreshPrices);
            TradeConfigPacket.writeStringIntMap(buffer, packet.values == null ? Map.of() : packet.values);
        }

        private static GeneratedPriceChunkPacket decode(FriendlyByteBuf buffer) {
            return new GeneratedPriceChunkPacket(buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                    TradeConfigPacket.readStringIntMap(buffer));
        }

        private static void handle(GeneratedPriceChunkPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> ClientPacketDispatch.acceptGeneratedPriceChunk(packet));
            context.setPacketHandled(true);
        }
    }

    /**
     * Trade edit request. action selects the branch in handle, and stacks, price, categoryName and
     * icon are used only by the branches that need them.
     */
    public record EditTradePacket(String action, List<ItemStack> stacks, int price, String categoryName, ItemStack icon) {
        private static void encode(EditTradePacket packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(clampString(packet.action, 32), 32);
            SyncDataPacket.writeStacks(buffer, packet.stacks);
            buffer.m_130130_(Math.max(0, packet.price));
            buffer.m_130072_(clampString(packet.categoryName, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130055_(packet.icon == null ? ItemStack.f_41583_ : packet.icon);
        }

        private static EditTradePacket decode(FriendlyByteBuf buffer) {
            return new EditTradePacket(buffer.m_130136_(32), SyncDataPacket.readStacks(buffer), buffer.m_130242_(),
                    buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130267_());
        }

        /**
         * Runs only for senders that pass canEditTrade. Each known action edits the loaded
         * TradeConfig and an unknown action returns before saving. After a save, price-seed edits
         * refresh recipe floors and resend prices to everyone, while other edits resend only the
         * config.
         */
        private static void handle(EditTradePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null || !canEditTrade(player) || player.m_20194_() == null) {
                    return;
                }
                TradeConfig config = TradeConfig.load(player.m_20194_());
                List<ItemStack> stacks = packet.stacks == null ? List.of() : packet.stacks;
                String action = packet.action == null ? "" : packet.action;
                boolean refreshPrices = false;
                switch (action) {
                    case "hidden": {
                        for (ItemStack stack : stacks) {
                            if (!stack.m_41619_()) {
                                // The toggle receives TradePricingService.defaultBuyHidden so that
                                // TradeConfig knows the default state it toggles against. Stacks
                                // whose m_41619_() is true are skipped.
                                config.toggleBuyVisibility(stack, TradePricingService.defaultBuyHidden(player.m_20194_(), config, stack));
                            }
                        }
                        break;
                    }
                    case "sell_hidden": {
                        for (ItemStack stack : stacks) {
                            if (!stack.m_41619_()) {
                                config.toggleSellVisibility(stack, TradePricingService.defaultSellHidden(player.m_20194_(), config, stack));
                            }
                        }
                        break;
                    }
                    // Refreshes rarity mappings and resends config and prices to everyone with
                    // refresh set. It returns before config.save() since nothing in the config
                    // changed.
                    case "refresh_prices": {
                        LootRunModCompat.refreshRarityMappings(player.m_20194_(), true);
                        syncTradeConfigToPlayers(player, true);
                        return;
                    }
                    case "category": {
                        config.addToCategory(packet.categoryName, stacks);
                        break;
                    }
                    case "create_category": {
                        config.createCategory(packet.categoryName, packet.icon);
                        break;
                    }
                    case "category_icon": {
                        config.setCategoryIcon(packet.categoryName, packet.icon);
                        break;
                    }
                    case "remove_category_items": {
                        config.removeFromCategory(packet.categoryName, stacks);
                        break;
                    }
                    case "category_hidden": {
                        config.toggleCategoryHidden(packet.categoryName);
                        break;
                    }
                    case "delete_category": {
                        config.deleteCategory(packet.categoryName);
                        break;
                    }
                    case "shop_price":
                    case "base_value": {
                        for (ItemStack stack : stacks) {
                            if (!stack.m_41619_() && packet.price > 0) {
                                // base_value always sets a manual base seed. shop_price does so
                                // only when ItemValueService.shouldUseEditedPriceAsRecipeSeed says
                                // so, and otherwise sets a plain shop price. A price of 0 or less
                                // changes nothing, yet the save and light resync below still run.
                                boolean recipeSeed = "base_value".equals(action)
                                        || ItemValueService.shouldUseEditedPriceAsRecipeSeed(stack);
                                if (recipeSeed) {
                                    config.setManualBaseSeed(stack, packet.price);
                                    refreshPrices = true;
                                } else {
                                    config.setShopPrice(stack, packet.price);
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        return;
                    }
                }
                // Saved once after the switch, so a batch of stacks costs a single save.
                config.save();
                if (refreshPrices) {
                    ItemValueService.refreshServerRecipeFloors(player.m_20194_(), true);
                    syncTradeConfigToPlayers(player, true);
                } else {
                    syncTradeConfigToPlayersLight(player);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Menu slot index passed as it is to LootRunMod.toggleInsurance for the sender.
     */
    public record ToggleInsurancePacket(int menuSlotIndex) {
        private static void encode(ToggleInsurancePacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.menuSlotIndex);
        }

        private static ToggleInsurancePacket decode(FriendlyByteBuf buffer) {
            return new ToggleInsurancePacket(buffer.m_130242_());
        }

        private static void handle(ToggleInsurancePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    LootRunMod.toggleInsurance(player, packet.menuSlotIndex);
                }
            });
            context.setPacketHandled(true);
        }
    }

    private static boolean canEditTrade(ServerPlayer player) {
        return LootRunPermissions.canEditTrade(player);
    }

    /**
     * Scanning needs both the config switch and the player's permission.
     */
    private static boolean canScanJeiPrices(ServerPlayer player) {
        return LootRunForgeConfig.jeiPriceScanner() && LootRunPermissions.canScanJeiPrices(player);
    }

    public static boolean canManageCustomMaps(ServerPlayer player) {
        return LootRunPermissions.canManageCustomMaps(player);
    }

    public static boolean canManageTasks(ServerPlayer player) {
        return LootRunPermissions.canManageTasks(player);
    }

    /**
     * The whole payload is one JSON object compressed with gzip into a single byte array. decode
     * accepts at most 2_000_000 compressed bytes.
     */
    public record OpenTaskTerminalPacket(List<String> tasks, List<String> contracts, String raidJson,
                                          List<TaskTerminalViews.TaskPoolView> pools,
                                          boolean admin, boolean blockMode, boolean authorMode, int reputation,
                                          String initialPage) {
        /**
         * Key names written here must match the names decode reads. Task strings are clamped to
         * MAX_TASK_JSON_LENGTH, contracts to 2048 and the initial page to 32.
         */
        private static void encode(OpenTaskTerminalPacket packet, FriendlyByteBuf buffer) {
            JsonObject root = new JsonObject();
            JsonArray tasks = new JsonArray();
            for (String task : packet.tasks == null ? List.<String>of() : packet.tasks) tasks.add(clampString(task, MAX_TASK_JSON_LENGTH));
            JsonArray contracts = new JsonArray();
            for (String contract : packet.contracts == null ? List.<String>of() : packet.contracts) contracts.add(clampString(contract, MAX_LONG_TEXT_LENGTH));
            root.add("tasks", tasks);
            root.add("contracts", contracts);
            root.addProperty("raid", clampString(packet.raidJson, MAX_TASK_JSON_LENGTH));
            root.add("pools", taskPoolsToJson(packet.pools));
            root.addProperty("admin", packet.admin);
            root.addProperty("blockMode", packet.blockMode);
            root.addProperty("authorMode", packet.authorMode);
            root.addProperty("reputation", packet.reputation);
            root.addProperty("initialPage", clampString(packet.initialPage, 32));
            buffer.m_130087_(gzip(root.toString()));
        }

        /**
         * Reads each key without a has() check, so a payload missing any key fails to decode.
         * Pools pass through normalizeTaskPools again via taskPoolsFromJson.
         */
        private static OpenTaskTerminalPacket decode(FriendlyByteBuf buffer) {
            JsonObject root = JsonParser.parseString(ungzip(buffer.m_130101_(2_000_000))).getAsJsonObject();
            List<String> tasks = new ArrayList<>();
            for (JsonElement value : root.getAsJsonArray("tasks")) tasks.add(value.getAsString());
            List<String> contracts = new ArrayList<>();
            for (JsonElement value : root.getAsJsonArray("contracts")) contracts.add(value.getAsString());
            List<TaskTerminalViews.TaskPoolView> pools = taskPoolsFromJson(root.getAsJsonArray("pools"));
            return new OpenTaskTerminalPacket(tasks, contracts, root.get("raid").getAsString(), pools,
                    root.get("admin").getAsBoolean(), root.get("blockMode").getAsBoolean(), root.get("authorMode").getAsBoolean(),
                    root.get("reputation").getAsInt(), root.get("initialPage").getAsString());
        }

        private static void handle(OpenTaskTerminalPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            contextSupplier.get().enqueueWork(() -> ClientPacketDispatch.openTaskTerminal(packet));
            contextSupplier.get().setPacketHandled(true);
        }
    }

    /**
     * Uses the same gzip-compressed JSON scheme as OpenTaskTerminalPacket, with just the task id
     * and its payload.
     */
    public record TaskTerminalDetailPacket(String taskId, String taskPayload) {
        private static void encode(TaskTerminalDetailPacket packet, FriendlyByteBuf buffer) {
            JsonObject root = new JsonObject();
            root.addProperty("taskId", clampString(packet.taskId, MAX_SHORT_TEXT_LENGTH));
            root.addProperty("taskPayload", clampString(packet.taskPayload, MAX_TASK_JSON_LENGTH));
            buffer.m_130087_(gzip(root.toString()));
        }

        private static TaskTerminalDetailPacket decode(FriendlyByteBuf buffer) {
            JsonObject root = JsonParser.parseString(ungzip(buffer.m_130101_(2_000_000))).getAsJsonObject();
            return new TaskTerminalDetailPacket(root.get("taskId").getAsString(), root.get("taskPayload").getAsString());
        }

        private static void handle(TaskTerminalDetailPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            contextSupplier.get().enqueueWork(() -> ClientPacketDispatch.acceptTaskTerminalDetail(packet));
            contextSupplier.get().setPacketHandled(true);
        }
    }

    /**
     * Binary counterpart of the admin packet for the player terminal. Tasks, pools, contracts and
     * the raid view are written field by field through the write*View helpers.
     */
    public record PlayerTaskTerminalSnapshotPacket(List<TaskTerminalViews.TaskViewData> tasks,
                                                   List<TaskTerminalViews.TaskPoolView> pools,
                                                   List<String> contracts,
                                                   TaskTerminalViews.RaidViewData raid,
                                                   boolean admin,
                                                   boolean blockMode,
                                                   int reputation,
                                                   String initialPage,
                                                   String initialSelectedId) {
        /**
         * Pools are normalized before writing, so the "any" pool is always present. Negative
         * reputation is sent as 0.
         */
        private static void encode(PlayerTaskTerminalSnapshotPacket packet, FriendlyByteBuf buffer) {
            writePlayerTaskViews(buffer, packet.tasks);
            writeTaskPools(buffer, packet.pools);
            writeStrings(buffer, packet.contracts == null ? List.of() : packet.contracts);
            writePlayerRaidView(buffer, packet.raid);
            buffer.writeBoolean(packet.admin);
            buffer.writeBoolean(packet.blockMode);
            buffer.m_130130_(Math.max(0, packet.reputation));
            buffer.m_130072_(clampString(packet.initialPage, 16), 16);
            buffer.m_130072_(clampString(packet.initialSelectedId, MAX_TASK_ACTION_ID_LENGTH), MAX_TASK_ACTION_ID_LENGTH);
        }

        /**
         * Relies on left-to-right argument evaluation to read fields in the encode order.
         */
        private static PlayerTaskTerminalSnapshotPacket decode(FriendlyByteBuf buffer) {
            return new PlayerTaskTerminalSnapshotPacket(readPlayerTaskViews(buffer), readTaskPools(buffer), readStrings(buffer),
                    readPlayerRaidView(buffer), buffer.readBoolean(), buffer.readBoolean(), buffer.m_130242_(),
                    buffer.m_130136_(16), buffer.m_130136_(MAX_TASK_ACTION_ID_LENGTH));
        }

        private static void handle(PlayerTaskTerminalSnapshotPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> ClientPacketDispatch.openPlayerTaskTerminal(packet));
            context.setPacketHandled(true);
        }
    }

    public record PlayerTaskTerminalDetailRequestPacket(String taskId) {
        private static void encode(PlayerTaskTerminalDetailRequestPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(clampString(packet.taskId, MAX_SHORT_TEXT_LENGTH), MAX_SHORT_TEXT_LENGTH);
        }

        private static PlayerTaskTerminalDetailRequestPacket decode(FriendlyByteBuf buffer) {
            return new PlayerTaskTerminalDetailRequestPacket(buffer.m_130136_(MAX_SHORT_TEXT_LENGTH));
        }

        /**
         * The lookup happens in syncPlayerTaskTerminalDetail; an unknown or hidden id gets no
         * reply.
         */
        private static void handle(PlayerTaskTerminalDetailRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) syncPlayerTaskTerminalDetail(player, packet.taskId);
            });
            context.setPacketHandled(true);
        }
    }

    public record PlayerTaskTerminalDetailPacket(TaskTerminalViews.TaskViewData task) {
        private static void encode(PlayerTaskTerminalDetailPacket packet, FriendlyByteBuf buffer) {
            writePlayerTaskView(buffer, packet.task);
        }

        private static PlayerTaskTerminalDetailPacket decode(FriendlyByteBuf buffer) {
            return new PlayerTaskTerminalDetailPacket(readPlayerTaskView(buffer));
        }

        private static void handle(PlayerTaskTerminalDetailPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> ClientPacketDispatch.acceptPlayerTaskTerminalDetail(packet));
            context.setPacketHandled(true);
        }
    }

    public record PlayerTaskTerminalContractsPacket(List<String> contracts) {
        private static void encode(PlayerTaskTerminalContractsPacket packet, FriendlyByteBuf buffer) {
            writeStrings(buffer, packet.contracts == null ? List.of() : packet.contracts);
        }

        private static PlayerTaskTerminalContractsPacket decode(FriendlyByteBuf buffer) {
            return new PlayerTaskTerminalContractsPacket(readStrings(buffer));
        }

        private static void handle(PlayerTaskTerminalContractsPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> ClientPacketDispatch.acceptPlayerTaskTerminalContracts(packet));
            context.setPacketHandled(true);
        }
    }

    public record AcceptTaskContractsPacket(List<String> ids) {
        private static void encode(AcceptTaskContractsPacket packet, FriendlyByteBuf buffer) {
            writeStrings(buffer, packet.ids == null ? List.of() : packet.ids);
        }

        private static AcceptTaskContractsPacket decode(FriendlyByteBuf buffer) {
            return new AcceptTaskContractsPacket(readStrings(buffer));
        }

        /**
         * Accepts through TaskService.acceptMany and then always resends the contract list, so the
         * client sees the final state even if some ids were refused.
         */
        private static void handle(AcceptTaskContractsPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null) {
                    return;
                }
                TaskService.acceptMany(player, packet.ids);
                syncPlayerTaskTerminalContracts(player);
            });
            context.setPacketHandled(true);
        }
    }

    public record AbandonTaskContractsPacket(List<String> ids) {
        private static void encode(AbandonTaskContractsPacket packet, FriendlyByteBuf buffer) {
            writeStrings(buffer, packet.ids == null ? List.of() : packet.ids);
        }

        private static AbandonTaskContractsPacket decode(FriendlyByteBuf buffer) {
            return new AbandonTaskContractsPacket(readStrings(buffer));
        }

        /**
         * Mirrors the accept handler with TaskService.abandonMany, again followed by a full
         * contract list.
         */
        private static void handle(AbandonTaskContractsPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null) {
                    return;
                }
                TaskService.abandonMany(player, packet.ids);
                syncPlayerTaskTerminalContracts(player);
            });
            context.setPacketHandled(true);
        }
    }

    public record SetTaskTrackerSelectionPacket(String type, String id, boolean toggle) {
        private static void encode(SetTaskTrackerSelectionPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(clampString(packet.type, 16), 16);
            buffer.m_130072_(clampString(packet.id, MAX_TASK_ACTION_ID_LENGTH), MAX_TASK_ACTION_ID_LENGTH);
            buffer.writeBoolean(packet.toggle);
        }

        private static SetTaskTrackerSelectionPacket decode(FriendlyByteBuf buffer) {
            return new SetTaskTrackerSelectionPacket(buffer.m_130136_(16), buffer.m_130136_(MAX_TASK_ACTION_ID_LENGTH), buffer.readBoolean());
        }

        /**
         * Routes by type. A non-null type is upper-cased with Locale.ROOT, so "player" matches
         * "PLAYER". Any type outside TASK, PLAYER and EXTRACTION clears the tracker.
         */
        private static void handle(SetTaskTrackerSelectionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null) {
                    return;
                }
                String type = packet.type == null ? "" : packet.type.toUpperCase(Locale.ROOT);
                switch (type) {
                    case "TASK" -> {
                        if (packet.toggle) {
                            RaidTaskManager.toggleTaskTracker(player, packet.id);
                        } else {
                            RaidTaskManager.track(player, packet.id);
                        }
                    }
                    case "PLAYER" -> {
                        try {
                            // The id must parse as a UUID; a malformed id clears the tracker
                            // instead of failing.
                            UUID target = UUID.fromString(packet.id);
                            if (packet.toggle) {
                                RaidTaskManager.togglePlayerTracker(player, target);
                            } else {
                                RaidTaskManager.trackPlayer(player, target);
                            }
                        } catch (IllegalArgumentException ignored) {
                            RaidTaskManager.clearTracker(player);
                        }
                    }
                    case "EXTRACTION" -> {
                        // A blank extraction id clears the tracker whatever toggle says.
                        if (packet.id == null || packet.id.isBlank()) {
                            RaidTaskManager.clearTracker(player);
                        } else if (packet.toggle) {
                            RaidTaskManager.toggleExtractionTracker(player, packet.id);
                        } else {
                            RaidTaskManager.trackExtraction(player, packet.id);
                        }
                    }
                    default -> RaidTaskManager.clearTracker(player);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public record OpenPlayerTaskTerminalRequestPacket(String initialPage, String initialSelectedId, boolean blockMode) {
        private static void encode(OpenPlayerTaskTerminalRequestPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(clampString(packet.initialPage, 16), 16);
            buffer.m_130072_(clampString(packet.initialSelectedId, MAX_TASK_ACTION_ID_LENGTH), MAX_TASK_ACTION_ID_LENGTH);
            buffer.writeBoolean(packet.blockMode);
        }

        private static OpenPlayerTaskTerminalRequestPacket decode(FriendlyByteBuf buffer) {
            return new OpenPlayerTaskTerminalRequestPacket(buffer.m_130136_(16), buffer.m_130136_(MAX_TASK_ACTION_ID_LENGTH),
                    buffer.readBoolean());
        }

        /**
         * Calls openPlayerTaskTerminal directly, so the request can never enter author mode and
         * its page is not split on ":"; the selected id arrives as its own field.
         */
        private static void handle(OpenPlayerTaskTerminalRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    openPlayerTaskTerminal(player, packet.blockMode, packet.initialPage, packet.initialSelectedId);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries no data: encode writes nothing and decode reads nothing. The sender's permission is
     * checked in handle.
     */
    public record OpenTaskAdminRequestPacket() {
        private static void encode(OpenTaskAdminRequestPacket packet, FriendlyByteBuf buffer) {
        }

        private static OpenTaskAdminRequestPacket decode(FriendlyByteBuf buffer) {
            return new OpenTaskAdminRequestPacket();
        }

        private static void handle(OpenTaskAdminRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null && canManageTasks(player)) {
                    openTaskAdminTerminal(player, true, "");
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * A null value is compressed as "". The try-with-resources closes the gzip stream before
     * toByteArray, which finishes the compressed output; reading the bytes inside the block would
     * miss the end. Failures surface as IllegalStateException during encode.
     */
    private static byte[] gzip(String value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                gzip.write((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            }
            return bytes.toByteArray();
        } catch (Exception exception) {
            throw new IllegalStateException("Could not compress network payload", exception);
        }
    }

    /**
     * Malformed or non-gzip input surfaces as IllegalArgumentException, so the packet fails to
     * decode.
     */
    private static String ungzip(byte[] value) {
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(value))) {
            return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            throw new IllegalArgumentException("Could not decompress network payload", exception);
        }
    }

    public record TaskActionPacket(String action, String id, String payload) {
        private static void encode(TaskActionPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(packet.action == null ? "" : packet.action, 32);
            buffer.m_130072_(packet.id == null ? "" : packet.id, MAX_TASK_ACTION_ID_LENGTH);
            buffer.m_130072_(packet.payload == null ? "" : packet.payload, MAX_TASK_JSON_LENGTH);
        }

        private static TaskActionPacket decode(FriendlyByteBuf buffer) {
            return new TaskActionPacket(buffer.m_130136_(32), buffer.m_130136_(MAX_TASK_ACTION_ID_LENGTH), buffer.m_130136_(MAX_TASK_JSON_LENGTH));
        }

        /**
         * Each recognised action checks canManageTasks itself, so a sender without it changes
         * nothing. After any recognised action, managers get the admin terminal reopened to show
         * the result; unknown actions return early.
         */
        private static void handle(TaskActionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null) {
                    return;
                }
                switch (packet.action) {
                    case "admin_delete" -> {
                        if (canManageTasks(player)) TaskRegistry.delete(player.m_20194_(), packet.id);
                    }
                    case "admin_delete_many" -> {
                        if (canManageTasks(player)) TaskRegistry.deleteMany(player.m_20194_(), idList(packet.id));
                    }
                    case "admin_delete_hide_builtin" -> {
                        if (canManageTasks(player)) TaskRegistry.deleteAndHideBuiltin(player.m_20194_(), packet.id);
                    }
                    case "admin_hide_builtin" -> {
                        if (canManageTasks(player)) TaskRegistry.hideBuiltin(player.m_20194_(), packet.id);
                    }
                    case "admin_unhide_builtin" -> {
                        if (canManageTasks(player)) TaskRegistry.unhideBuiltin(player.m_20194_(), packet.id);
                    }
                    // Single and _many forms share one path: the id field goes through idList
                    // either way, so a single id becomes a one-element list.
                    case "admin_hide", "admin_hide_many" -> {
                        if (canManageTasks(player)) TaskRegistry.hideMany(player.m_20194_(), idList(packet.id));
                    }
                    case "admin_unhide", "admin_unhide_many" -> {
                        if (canManageTasks(player)) TaskRegistry.unhideMany(player.m_20194_(), idList(packet.id));
                    }
                    case "admin_restore_builtins" -> {
                        if (canManageTasks(player)) TaskRegistry.restoreBuiltins(player.m_20194_());
                    }
                    case "admin_remove_custom_dimensions" -> {
                        if (canManageTasks(player)) TaskRegistry.removeBuiltinFromCustomDimensions(player.m_20194_(), packet.id);
                    }
                    case "admin_restore_custom_dimensions" -> {
                        if (canManageTasks(player)) TaskRegistry.restoreBuiltinToCustomDimensions(player.m_20194_(), packet.id);
                    }
                    case "admin_remove_custom_dimensions_many" -> {
                        if (canManageTasks(player)) TaskRegistry.removeBuiltinsFromCustomDimensions(player.m_20194_(), idList(packet.id));
                    }
                    case "admin_restore_custom_dimensions_many" -> {
                        if (canManageTasks(player)) TaskRegistry.restoreBuiltinsToCustomDimensions(player.m_20194_(), idList(packet.id));
                    }
                    case "admin_save_config" -> {
                        if (canManageTasks(player)) {
                            try {
                                // The payload is parsed as TaskConfig and saved only when
                                // TaskValidator reports no errors. Otherwise the issues, or the
                                // parse exception message, are sent to the sender as a chat
                                // message.
                                TaskConfig task = TaskRegistry.gson().fromJson(packet.payload, TaskConfig.class);
                                List<TaskValidator.Issue> issues = TaskValidator.validate(task);
                                if (!TaskValidator.hasErrors(issues)) {
                                    TaskRegistry.save(player.m_20194_(), task, false);
                                } else {
                                    player.m_5661_(Text.tr(Text.key("message.task_validation_failed_detail"), issues), false);
                                }
                            } catch (Exception exception) {
                                player.m_5661_(Text.tr(Text.key("message.task_invalid_json"), exception.getMessage()), false);
                            }
                        }
                    }
                    default -> {
                        return;
                    }
                }
                // Permission is checked again rather than reused, so the reopen follows the
                // sender's current rights.
                if (canManageTasks(player)) {
                    openTaskAdminTerminal(player, true, "");
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Splits on commas, trims, removes blanks and duplicates in first-seen order and stops at
     * MAX_TASK_ACTION_IDS. For example "a, b,,a" gives [a, b].
     */
    private static List<String> idList(String ids) {
        if (ids == null || ids.isBlank()) {
            return List.of();
        }
        return Arrays.stream(ids.split(",")).map(String::trim).filter(value -> !value.isBlank()).distinct().limit(MAX_TASK_ACTION_IDS).toList();
    }

    /**
     * Null and empty both become "", and longer values are cut to maxLength UTF-16 chars, e.g.
     * ("abcdef", 4) gives "abcd".
     */
    private static String clampString(String value, int maxLength) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /**
     * Normalizes first, so the JSON always contains the "any" pool and unique ids.
     */
    private static JsonArray taskPoolsToJson(List<TaskTerminalViews.TaskPoolView> pools) {
        JsonArray array = new JsonArray();
        for (TaskTerminalViews.TaskPoolView pool : normalizeTaskPools(pools)) {
            JsonObject object = new JsonObject();
            object.addProperty("id", clampString(pool.id(), MAX_SHORT_TEXT_LENGTH));
            object.addProperty("displayName", clampString(pool.displayName(), MAX_SHORT_TEXT_LENGTH));
            object.addProperty("icon", clampString(pool.icon(), MAX_SHORT_TEXT_LENGTH));
            object.addProperty("general", pool.general());
            object.addProperty("customMap", pool.customMap());
            array.add(object);
        }
        return array;
    }

    /**
     * Missing keys fall back to "any", "", "minecraft:paper" and false. Entries that are not
     * objects or have wrong value types are skipped silently, and a null array yields just the
     * default "any" pool.
     */
    private static List<TaskTerminalViews.TaskPoolView> taskPoolsFromJson(JsonArray array) {
        if (array == null) {
            return normalizeTaskPools(List.of());
        }
        List<TaskTerminalViews.TaskPoolView> pools = new ArrayList<>();
        for (JsonElement value : array) {
            try {
                JsonObject object = value.getAsJsonObject();
                pools.add(new TaskTerminalViews.TaskPoolView(
                        object.has("id") ? object.get("id").getAsString() : "any",
                        object.has("displayName") ? object.get("displayName").getAsString() : "",
                        object.has("icon") ? object.get("icon").getAsString() : "minecraft:paper",
                        object.has("general") && object.get("general").getAsBoolean(),
                        object.has("customMap") && object.get("customMap").getAsBoolean()));
            } catch (Exception ignored) {
            }
        }
        return normalizeTaskPools(pools);
    }

    // Deduplicates pools by id and always puts a general "any" pool first when missing
    private static List<TaskTerminalViews.TaskPoolView> normalizeTaskPools(List<TaskTerminalViews.TaskPoolView> pools) {
        LinkedHashMap<String, TaskTerminalViews.TaskPoolView> normalized = new LinkedHashMap<>();
        List<TaskTerminalViews.TaskPoolView> source = pools == null ? List.of() : pools;
        for (TaskTerminalViews.TaskPoolView pool : source) {
            if (pool == null) {
                continue;
            }
            // Ids are stripped and lower-cased, so "Nether " and "nether" merge and the first one
            // seen is kept; blank ids become "any".
            String id = pool.id() == null || pool.id().isBlank() ? "any" : pool.id().strip().toLowerCase(Locale.ROOT);
            // A blank icon defaults to paper for pools that TaskDimensionHelper.isAny accepts and
            // to map for the others. Those same pools are also forced general.
            String icon = pool.icon() == null || pool.icon().isBlank() ? (TaskDimensionHelper.isAny(id) ? "minecraft:paper" : "minecraft:map") : pool.icon();
            normalized.putIfAbsent(id, new TaskTerminalViews.TaskPoolView(id,
                    pool.displayName() == null ? "" : pool.displayName(),
                    icon,
                    TaskDimensionHelper.isAny(id) || pool.general(),
                    pool.customMap()));
            // The cap is applied before "any" is prepended, so up to MAX_TASK_POOL_LIST_SIZE + 1
            // pools can come back, which is why readTaskPools allows one more.
            if (normalized.size() >= MAX_TASK_POOL_LIST_SIZE) {
                break;
            }
        }
        // Rebuilding the map puts "any" first, since a LinkedHashMap keeps insertion order.
        if (!normalized.containsKey("any")) {
            LinkedHashMap<String, TaskTerminalViews.TaskPoolView> withGeneral = new LinkedHashMap<>();
            withGeneral.put("any", new TaskTerminalViews.TaskPoolView("any", "", "minecraft:paper", true, false));
            withGeneral.putAll(normalized);
            normalized = withGeneral;
        }
        return new ArrayList<>(normalized.values());
    }

    public record SetStashScrollPacket(int row) {
        private static void encode(SetStashScrollPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.row);
        }

        private static SetStashScrollPacket decode(FriendlyByteBuf buffer) {
            return new SetStashScrollPacket(buffer.m_130242_());
        }

        /**
         * Applied only when the sender's f_36096_ is a StashMenu; otherwise the packet is ignored.
         */
        private static void handle(SetStashScrollPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null && player.f_36096_ instanceof StashMenu menu) {
                    menu.setScrollRow(packet.row);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public record SortStashPacket(String mode, boolean descending) {
        private static void encode(SortStashPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(packet.mode == null ? "" : packet.mode, 16);
            buffer.writeBoolean(packet.descending);
        }

        private static SortStashPacket decode(FriendlyByteBuf buffer) {
            return new SortStashPacket(buffer.m_130136_(16), buffer.readBoolean());
        }

        /**
         * mode is limited to 16 characters on the wire and is interpreted by StashMenu.sortStash.
         */
        private static void handle(SortStashPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null && player.f_36096_ instanceof StashMenu menu) {
                    menu.sortStash(packet.mode, packet.descending);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * decode caps the dimension list at MAX_STRING_LIST_SIZE and custom maps at
     * MAX_CUSTOM_MAP_LIST_SIZE, so more than 64 custom maps make the packet fail to decode.
     */
    public record OpenMapSelectPacket(List<DimensionMapData> dimensions,
                                      List<CustomMapSlotData> customMaps,
                                      boolean customEditable) {
        private static void encode(OpenMapSelectPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.dimensions.size());
            for (DimensionMapData data : packet.dimensions) {
                DimensionMapData.encode(data, buffer);
            }
            buffer.m_130130_(packet.customMaps.size());
            for (CustomMapSlotData data : packet.customMaps) {
                CustomMapSlotData.encode(data, buffer);
            }
            buffer.writeBoolean(packet.customEditable);
        }

        private static OpenMapSelectPacket decode(FriendlyByteBuf buffer) {
            int dimensionCount = readBoundedCount(buffer, MAX_STRING_LIST_SIZE, "dimension map list");
            List<DimensionMapData> dimensions = new ArrayList<>();
            for (int i = 0; i < dimensionCount; i++) {
                dimensions.add(DimensionMapData.decode(buffer));
            }
            int customCount = readBoundedCount(buffer, MAX_CUSTOM_MAP_LIST_SIZE, "custom map list");
            List<CustomMapSlotData> customMaps = new ArrayList<>();
            for (int i = 0; i < customCount; i++) {
                customMaps.add(CustomMapSlotData.decode(buffer));
            }
            boolean editable = buffer.readBoolean();
            return new OpenMapSelectPacket(dimensions, customMaps, editable);
        }

        private static void handle(OpenMapSelectPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            contextSupplier.get().enqueueWork(() -> ClientPacketDispatch.openMapSelect(packet));
            contextSupplier.get().setPacketHandled(true);
        }
    }

    public record UpdateMapInfoPacket(boolean customMap, String id, String shortInfo, String description,
                                      String iconItem, int raidDurationMinutes, String gameMode) {
        private static void encode(UpdateMapInfoPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.customMap);
            buffer.m_130072_(clampString(packet.id, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130072_(clampString(packet.shortInfo, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130072_(clampString(packet.description, MAX_LONG_TEXT_LENGTH), MAX_LONG_TEXT_LENGTH);
            buffer.m_130072_(clampString(packet.iconItem, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130130_(Math.max(0, packet.raidDurationMinutes));
            buffer.m_130072_(clampString(packet.gameMode, 16), 16);
        }

        private static UpdateMapInfoPacket decode(FriendlyByteBuf buffer) {
            return new UpdateMapInfoPacket(buffer.readBoolean(), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH),
                    buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130136_(MAX_LONG_TEXT_LENGTH),
                    buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130242_(), buffer.m_130136_(16));
        }

        /**
         * Senders without canManageCustomMaps get a message and nothing changes. Custom maps go to
         * CustomMapManager.updateInfo, which receives no icon, while built-in maps go to
         * MapDescriptionManager.set with iconItem. On success the map select screen is sent again
         * to show the change.
         */
        private static void handle(UpdateMapInfoPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null || player.m_20194_() == null) {
                    return;
                }
                if (!canManageCustomMaps(player)) {
                    player.m_5661_(Text.tr(Text.key("message.custom_map_no_permission")), false);
                    return;
                }
                boolean success;
                if (packet.customMap) {
                    CustomMapManager.Result result = CustomMapManager.updateInfo(player.m_20194_(), packet.id, packet.shortInfo, packet.description, packet.raidDurationMinutes, packet.gameMode);
                    success = result.success();
                    player.m_5661_(Text.tr(result.messageKey(), result.args()), false);
                } else {
                    success = MapDescriptionManager.set(packet.id, packet.shortInfo, packet.description, packet.iconItem);
                    player.m_5661_(Text.tr(Text.key(success ? "message.map_info_saved" : "message.map_info_invalid")), false);
                }
                if (success) {
                    openMapSelect(player);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public record RaidEntryRequestPacket(String mapId, int difficulty, String timeOfDay) {
        private static void encode(RaidEntryRequestPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(clampString(packet.mapId, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130130_(RaidDifficultyMath.clamp(packet.difficulty));
            buffer.m_130072_(clampString(packet.timeOfDay, 16), 16);
        }

        private static RaidEntryRequestPacket decode(FriendlyByteBuf buffer) {
            return new RaidEntryRequestPacket(buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130242_(), buffer.m_130136_(16));
        }

        /**
         * The map id and time of day go to LootRunMod.proposeRaid as read, with difficulty clamped
         * once more.
         */
        private static void handle(RaidEntryRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    LootRunMod.proposeRaid(player, packet.mapId, RaidDifficultyMath.clamp(packet.difficulty), packet.timeOfDay);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Remaining time is written as a long. The extraction points are written uncapped but read
     * with a cap of MAX_EXTRACTION_POINT_LIST_SIZE.
     */
    public record RaidTimerPacket(boolean active, long remainingSeconds, List<RaidExtractionPointData> extractionPoints) {
        private static void encode(RaidTimerPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.active);
            buffer.m_130103_(packet.remainingSeconds);
            buffer.m_130130_(packet.extractionPoints.size());
            for (RaidExtractionPointData point : packet.extractionPoints) {
                RaidExtractionPointData.encode(point, buffer);
            }
        }

        private static RaidTimerPacket decode(FriendlyByteBuf buffer) {
            boolean active = buffer.readBoolean();
            long remaining = buffer.m_130258_();
            int size = readBoundedCount(buffer, MAX_EXTRACTION_POINT_LIST_SIZE, "extraction point list");
            List<RaidExtractionPointData> points = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                points.add(RaidExtractionPointData.decode(buffer));
            }
            return new RaidTimerPacket(active, remaining, points);
        }

        private static void handle(RaidTimerPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            contextSupplier.get().enqueueWork(() -> ClientPacketDispatch.acceptRaidTimer(packet));
            contextSupplier.get().setPacketHandled(true);
        }
    }

    public record TaskTrackerPacket(boolean active, boolean hasTarget, boolean healthBar, boolean defenseBar, String name, BlockPos target, int progress,
                                    int total, int remainingSeconds) {
        /**
         * Negative progress, total and remaining seconds are sent as 0, and a null target as
         * BlockPos.f_121853_.
         */
        private static void encode(TaskTrackerPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.active);
            buffer.writeBoolean(packet.hasTarget);
            buffer.writeBoolean(packet.healthBar);
            buffer.writeBoolean(packet.defenseBar);
            buffer.m_130072_(packet.name == null ? "" : packet.name, MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130064_(packet.target == null ? BlockPos.f_121853_ : packet.target);
            buffer.m_130130_(Math.max(0, packet.progress));
            buffer.m_130130_(Math.max(0, packet.total));
            buffer.m_130130_(Math.max(0, packet.remainingSeconds));
        }

        private static TaskTrackerPacket decode(FriendlyByteBuf buffer) {
            return new TaskTrackerPacket(buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130135_(),
                    buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
        }

        private static void handle(TaskTrackerPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            contextSupplier.get().enqueueWork(() -> ClientPacketDispatch.acceptTaskTracker(packet));
            contextSupplier.get().setPacketHandled(true);
        }
    }

    /**
     * Plain data with no codec of its own; TeamPositionsPacket writes and reads its fields inline.
     */
    public record TeamPositionData(UUID playerId, String name, String dimension, BlockPos pos, float yaw, boolean alive, String status) {
    }

    public record TeamPositionsPacket(List<TeamPositionData> positions) {
        /**
         * Writes at most MAX_TEAM_POSITION_LIST_SIZE entries, with the prefix matching the loop
         * bound, and replaces null fields with fixed defaults so the entry layout stays the same.
         */
        private static void encode(TeamPositionsPacket packet, FriendlyByteBuf buffer) {
            List<TeamPositionData> values = packet.positions == null ? List.of() : packet.positions;
            buffer.m_130130_(Math.min(values.size(), MAX_TEAM_POSITION_LIST_SIZE));
            for (int i = 0; i < values.size() && i < MAX_TEAM_POSITION_LIST_SIZE; i++) {
                TeamPositionData position = values.get(i);
                buffer.m_130077_(position.playerId == null ? new UUID(0L, 0L) : position.playerId);
                buffer.m_130072_(clampString(position.name, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
                buffer.m_130072_(clampString(position.dimension, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
                buffer.m_130064_(position.pos == null ? BlockPos.f_121853_ : position.pos);
                buffer.writeFloat(position.yaw);
                buffer.writeBoolean(position.alive);
                buffer.m_130072_(clampString(position.status, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            }
        }

        private static TeamPositionsPacket decode(FriendlyByteBuf buffer) {
            int size = readBoundedCount(buffer, MAX_TEAM_POSITION_LIST_SIZE, "team position list");
            List<TeamPositionData> positions = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                positions.add(new TeamPositionData(buffer.m_130259_(), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH),
                        buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130135_(), buffer.readFloat(),
                        buffer.readBoolean(), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH)));
            }
            return new TeamPositionsPacket(positions);
        }

        private static void handle(TeamPositionsPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            contextSupplier.get().enqueueWork(() -> ClientPacketDispatch.acceptTeamPositions(packet));
            contextSupplier.get().setPacketHandled(true);
        }
    }

    public record TrackerSelectionPacket(String type, String id) {
        private static void encode(TrackerSelectionPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(clampString(packet.type, 32), 32);
            buffer.m_130072_(clampString(packet.id, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        }

        private static TrackerSelectionPacket decode(FriendlyByteBuf buffer) {
            return new TrackerSelectionPacket(buffer.m_130136_(32), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH));
        }

        private static void handle(TrackerSelectionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            contextSupplier.get().enqueueWork(() -> ClientPacketDispatch.acceptTrackerSelection(packet));
            contextSupplier.get().setPacketHandled(true);
        }
    }

    /**
     * Unlike the registered messages its encode is an instance method; TrackerListPacket calls it
     * for each entry.
     */
    public record TrackerListEntry(String type, String id, String name, String status, BlockPos pos, boolean hasPos, boolean self) {
        private static TrackerListEntry decode(FriendlyByteBuf buffer) {
            return new TrackerListEntry(buffer.m_130136_(32), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH),
                    buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH),
                    buffer.m_130135_(), buffer.readBoolean(), buffer.readBoolean());
        }

        private void encode(FriendlyByteBuf buffer) {
            buffer.m_130072_(clampString(type, 32), 32);
            buffer.m_130072_(clampString(id, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130072_(clampString(name, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130072_(clampString(status, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130064_(pos == null ? BlockPos.f_121853_ : pos);
            buffer.writeBoolean(hasPos);
            buffer.writeBoolean(self);
        }
    }

    public record TrackerListRequestPacket(String type) {
        private static void encode(TrackerListRequestPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(clampString(packet.type, 32), 32);
        }

        private static TrackerListRequestPacket decode(FriendlyByteBuf buffer) {
            return new TrackerListRequestPacket(buffer.m_130136_(32));
        }

        private static void handle(TrackerListRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            contextSupplier.get().enqueueWork(() -> {
                ServerPlayer player = contextSupplier.get().getSender();
                if (player != null) {
                    syncTrackerList(player, packet.type, RaidTaskManager.trackerList(player, packet.type));
                }
            });
            contextSupplier.get().setPacketHandled(true);
        }
    }

    public record TrackerListPacket(String type, List<TrackerListEntry> entries) {
        /**
         * Writes at most 128 entries, with the count prefix matching the loop bound.
         */
        private static void encode(TrackerListPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(clampString(packet.type, 32), 32);
            List<TrackerListEntry> values = packet.entries == null ? List.of() : packet.entries;
            buffer.m_130130_(Math.min(values.size(), 128));
            for (int i = 0; i < values.size() && i < 128; i++) {
                values.get(i).encode(buffer);
            }
        }

        private static TrackerListPacket decode(FriendlyByteBuf buffer) {
            String type = buffer.m_130136_(32);
            // The count is clamped into 0..128 instead of being rejected as readBoundedCount would
            // do.
            int count = Math.max(0, Math.min(128, buffer.m_130242_()));
            List<TrackerListEntry> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                entries.add(TrackerListEntry.decode(buffer));
            }
            return new TrackerListPacket(type, entries);
        }

        private static void handle(TrackerListPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            contextSupplier.get().enqueueWork(() -> ClientPacketDispatch.acceptTrackerList(packet));
            contextSupplier.get().setPacketHandled(true);
        }
    }

    public record RaidRadarStatePacket(boolean open) {
        private static void encode(RaidRadarStatePacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.open);
        }

        private static RaidRadarStatePacket decode(FriendlyByteBuf buffer) {
            return new RaidRadarStatePacket(buffer.readBoolean());
        }

        /**
         * Passes the open flag to RaidTaskManager.setRadarOpen for the sender.
         */
        private static void handle(RaidRadarStatePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    RaidTaskManager.setRadarOpen(player, packet.open);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public record RaidNoticePacket(Component title, Component subtitle, int fadeInTicks, int stayTicks, int fadeOutTicks) {
        /**
         * Null components become Component.m_237119_() and negative timings become 0.
         */
        private static void encode(RaidNoticePacket packet, FriendlyByteBuf buffer) {
            buffer.m_130083_(packet.title == null ? Component.m_237119_() : packet.title);
            buffer.m_130083_(packet.subtitle == null ? Component.m_237119_() : packet.subtitle);
            buffer.m_130130_(Math.max(0, packet.fadeInTicks));
            buffer.m_130130_(Math.max(0, packet.stayTicks));
            buffer.m_130130_(Math.max(0, packet.fadeOutTicks));
        }

        private static RaidNoticePacket decode(FriendlyByteBuf buffer) {
            return new RaidNoticePacket(buffer.m_130238_(), buffer.m_130238_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
        }

        private static void handle(RaidNoticePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            contextSupplier.get().enqueueWork(() -> ClientPacketDispatch.acceptRaidNotice(packet));
            contextSupplier.get().setPacketHandled(true);
        }
    }

    public record BuyShopItemPacket(ItemStack stack) {
        private static void encode(BuyShopItemPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130055_(packet.stack);
        }

        private static BuyShopItemPacket decode(FriendlyByteBuf buffer) {
            return new BuyShopItemPacket(buffer.m_130267_());
        }

        /**
         * The stack, whose count buyShopItem already clamped on the sending side, goes to
         * LootRunMod.buyItemStack.
         */
        private static void handle(BuyShopItemPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    LootRunMod.buyItemStack(player, packet.stack);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public record SetStashFilterPacket(List<ItemStack> stacks) {
        private static void encode(SetStashFilterPacket packet, FriendlyByteBuf buffer) {
            SyncDataPacket.writeStacks(buffer, packet.stacks);
        }

        private static SetStashFilterPacket decode(FriendlyByteBuf buffer) {
            return new SetStashFilterPacket(SyncDataPacket.readStacks(buffer));
        }

        private static void handle(SetStashFilterPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null && player.f_36096_ instanceof StashMenu menu) {
                    menu.setFilter(packet.stacks);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public record RaidPreparationPacket(boolean active, int progress, String stage, String mapId,
                                        String detail, int detailCurrent, int detailTotal) {
        /**
         * progress and the detail counts are written as given; syncRaidPreparation clamps them
         * before building the packet.
         */
        private static void encode(RaidPreparationPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.active);
            buffer.m_130130_(packet.progress);
            buffer.m_130072_(clampString(packet.stage, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130072_(clampString(packet.mapId, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130072_(clampString(packet.detail, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130130_(packet.detailCurrent);
            buffer.m_130130_(packet.detailTotal);
        }

        private static RaidPreparationPacket decode(FriendlyByteBuf buffer) {
            return new RaidPreparationPacket(buffer.readBoolean(), buffer.m_130242_(), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH),
                    buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH),
                    buffer.m_130242_(), buffer.m_130242_());
        }

        private static void handle(RaidPreparationPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            contextSupplier.get().enqueueWork(() -> ClientPacketDispatch.acceptRaidPreparation(packet));
            contextSupplier.get().setPacketHandled(true);
        }
    }

    public record TeamRaidStatusPacket(boolean active, String mapId, int difficulty, int readyCount, int totalCount) {
        /**
         * Counts are written without clamping, so the values read are exactly what the server
         * passed to syncTeamRaidStatus.
         */
        private static void encode(TeamRaidStatusPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.active);
            buffer.m_130072_(clampString(packet.mapId, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130130_(packet.difficulty);
            buffer.m_130130_(packet.readyCount);
            buffer.m_130130_(packet.totalCount);
        }

        private static TeamRaidStatusPacket decode(FriendlyByteBuf buffer) {
            return new TeamRaidStatusPacket(buffer.readBoolean(), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH),
                    buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
        }

        private static void handle(TeamRaidStatusPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            contextSupplier.get().enqueueWork(() -> ClientPacketDispatch.acceptTeamRaidStatus(packet));
            contextSupplier.get().setPacketHandled(true);
        }
    }

    public record DepositStashSlotPacket(int slotIndex) {
        private static void encode(DepositStashSlotPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.slotIndex);
        }

        private static DepositStashSlotPacket decode(FriendlyByteBuf buffer) {
            return new DepositStashSlotPacket(buffer.m_130242_());
        }

        /**
         * Only acts when the sender's f_36096_ is a StashMenu, which receives the slot index as it
         * is.
         */
        private static void handle(DepositStashSlotPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null && player.f_36096_ instanceof StashMenu menu) {
                    menu.depositPlayerSlot(packet.slotIndex);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public record WithdrawStashSlotPacket(int slotIndex) {
        private static void encode(WithdrawStashSlotPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.slotIndex);
        }

        private static WithdrawStashSlotPacket decode(FriendlyByteBuf buffer) {
            return new WithdrawStashSlotPacket(buffer.m_130242_());
        }

        private static void handle(WithdrawStashSlotPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null && player.f_36096_ instanceof StashMenu menu) {
                    menu.withdrawStashSlot(packet.slotIndex);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public record SellStashItemsPacket(List<Integer> stashIndices, int count) {
        /**
         * Keeps the first 512 indices, maps null or negative indices to 0 and sends count as at
         * least 1. For example [3, null, -2] with count 0 becomes [3, 0, 0] with count 1.
         */
        private static void encode(SellStashItemsPacket packet, FriendlyByteBuf buffer) {
            List<Integer> indices = packet.stashIndices == null ? List.of() : packet.stashIndices;
            int size = Math.min(indices.size(), MAX_SELL_STASH_BATCH_SIZE);
            buffer.m_130130_(size);
            for (int i = 0; i < size; i++) {
                Integer index = indices.get(i);
                buffer.m_130130_(Math.max(0, index == null ? 0 : index));
            }
            buffer.m_130130_(Math.max(1, packet.count));
        }

        private static SellStashItemsPacket decode(FriendlyByteBuf buffer) {
            int size = readBoundedCount(buffer, MAX_SELL_STASH_BATCH_SIZE, "sell stash batch");
            List<Integer> indices = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                indices.add(buffer.m_130242_());
            }
            return new SellStashItemsPacket(indices, buffer.m_130242_());
        }

        /**
         * Indices and count go to LootRunMod.sellStashIndices as decoded.
         */
        private static void handle(SellStashItemsPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    LootRunMod.sellStashIndices(player, packet.stashIndices, packet.count);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public record OpenMapLootTablePickerPacket(String mapId, BlockPos pos, String selected, List<String> tables) {
        /**
         * Trims the table list to MAX_STRING_LIST_SIZE and each id to 256 characters; null strings
         * and pos get defaults.
         */
        private static void encode(OpenMapLootTablePickerPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(clampString(packet.mapId, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130064_(packet.pos == null ? BlockPos.f_121853_ : packet.pos);
            buffer.m_130072_(clampString(packet.selected, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            List<String> values = packet.tables == null ? List.of() : packet.tables;
            int size = Math.min(values.size(), MAX_STRING_LIST_SIZE);
            buffer.m_130130_(size);
            for (int i = 0; i < size; i++) {
                buffer.m_130072_(clampString(values.get(i), MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            }
        }

        private static OpenMapLootTablePickerPacket decode(FriendlyByteBuf buffer) {
            String mapId = buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH);
            BlockPos pos = buffer.m_130135_();
            String selected = buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH);
            int size = readBoundedCount(buffer, MAX_STRING_LIST_SIZE, "map loot tables");
            List<String> tables = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                tables.add(buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH));
            }
            return new OpenMapLootTablePickerPacket(mapId, pos, selected, tables);
        }

        private static void handle(OpenMapLootTablePickerPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> ClientPacketDispatch.openMapLootTablePicker(packet));
            context.setPacketHandled(true);
        }
    }

    public record OpenTaskPointTypePickerPacket(String mapId, BlockPos pos, String selected) {
        /**
         * Writes mapId, pos and selected as they are, with limits of 256 and 32 characters.
         */
        private static void encode(OpenTaskPointTypePickerPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(packet.mapId, MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130064_(packet.pos);
            buffer.m_130072_(packet.selected, 32);
        }

        private static OpenTaskPointTypePickerPacket decode(FriendlyByteBuf buffer) {
            return new OpenTaskPointTypePickerPacket(buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130135_(), buffer.m_130136_(32));
        }

        private static void handle(OpenTaskPointTypePickerPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> ClientPacketDispatch.openTaskPointTypePicker(packet));
            context.setPacketHandled(true);
        }
    }

    public record SelectTaskPointTypePacket(String mapId, BlockPos pos, String type) {
        private static void encode(SelectTaskPointTypePacket packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(packet.mapId, MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130064_(packet.pos);
            buffer.m_130072_(packet.type, 32);
        }

        private static SelectTaskPointTypePacket decode(FriendlyByteBuf buffer) {
            return new SelectTaskPointTypePacket(buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130135_(), buffer.m_130136_(32));
        }

        /**
         * Accepted only when the packet's mapId equals CustomMapEditor.currentMap for the sender,
         * the value m_20238_ returns for Vec3.m_82512_(pos) is at most 64.0, and the block at pos
         * satisfies m_60713_(Blocks.f_50340_). Otherwise it returns without a message.
         */
        private static void handle(SelectTaskPointTypePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null || !packet.mapId.equals(CustomMapEditor.currentMap(player))
                        || player.m_20238_(Vec3.m_82512_(packet.pos)) > 64.0D
                        || !player.m_9236_().m_8055_(packet.pos).m_60713_(Blocks.f_50340_)) {
                    return;
                }
                CustomMapManager.setTaskPointType(player.m_20194_(), packet.mapId, packet.pos, packet.type);
            });
            context.setPacketHandled(true);
        }
    }

    public record SelectMapLootTablePacket(String mapId, BlockPos pos, String lootTable) {
        private static void encode(SelectMapLootTablePacket packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(clampString(packet.mapId, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130064_(packet.pos == null ? BlockPos.f_121853_ : packet.pos);
            buffer.m_130072_(clampString(packet.lootTable, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        }

        private static SelectMapLootTablePacket decode(FriendlyByteBuf buffer) {
            return new SelectMapLootTablePacket(buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130135_(),
                    buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH));
        }

        /**
         * Every check must pass before anything changes: the sender edits mapId, is within the
         * 64.0 limit of pos, a loot chest is registered there, and the table has a "chests/" path
         * and is one of the server's loot table ids. The block must also match Blocks.f_50087_.
         */
        private static void handle(SelectMapLootTablePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                ResourceLocation table = ResourceLocation.m_135820_(packet.lootTable);
                if (player == null || player.m_20194_() == null || table == null
                        || !packet.mapId.equals(CustomMapEditor.currentMap(player))
                        || player.m_20275_(packet.pos.m_123341_() + 0.5D, packet.pos.m_123342_() + 0.5D, packet.pos.m_123343_() + 0.5D) > 64.0D
                        || !CustomMapManager.hasLootChest(player.m_20194_(), packet.mapId, packet.pos)
                        || !isChestLootTable(table)
                        || !player.m_20194_().m_278653_().m_278706_(LootDataType.f_278413_).contains(table)) {
                    return;
                }
                BlockState state = player.m_9236_().m_8055_(packet.pos);
                if (!state.m_60713_(Blocks.f_50087_)) {
                    return;
                }
                // Facing comes from ChestBlock.f_51478_ when the state has it, otherwise NORTH,
                // and is stored with the chest's table.
                Direction facing = state.m_61138_(ChestBlock.f_51478_)
                        ? state.m_61143_(ChestBlock.f_51478_) : Direction.NORTH;
                CustomMapManager.addLootChest(player.m_20194_(), packet.mapId, packet.pos, table, facing);
                // Confirms with a translated message that names the table, sent with the second
                // argument true.
                player.m_5661_(Component.m_237110_("lootrun.loot_table_picker.selected", table), true);
            });
            context.setPacketHandled(true);
        }
    }

    public record JeiPriceSyncPacket(boolean reset, boolean complete, Map<String, Integer> values) {
        /**
         * Per-chunk entry cap. splitPriceChunks counts at least 8 bytes per entry, so a chunk
         * holds at most 999 entries and stays below this.
         */
        private static final int MAX_ENTRIES = 4096;

        private static void encode(JeiPriceSyncPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.reset);
            buffer.writeBoolean(packet.complete);
            Map<String, Integer> values = packet.values == null ? Map.of() : packet.values;
            // The count prefix is taken first and written stops the loop there, so prefix and
            // entries always agree. For example 5000 entries send a prefix of 4096 and the first
            // 4096 in iteration order.
            int size = Math.min(values.size(), MAX_ENTRIES);
            buffer.m_130130_(size);
            int written = 0;
            for (Map.Entry<String, Integer> entry : values.entrySet()) {
                if (written >= size) {
                    break;
                }
                buffer.m_130072_(clampString(entry.getKey(), MAX_LONG_TEXT_LENGTH), MAX_LONG_TEXT_LENGTH);
                buffer.m_130130_(Math.max(1, entry.getValue()));
                written++;
            }
        }

        /**
         * Like readStringIntMap, it drops blank keys and values below 1 and rejects counts above
         * MAX_ENTRIES.
         */
        private static JeiPriceSyncPacket decode(FriendlyByteBuf buffer) {
            boolean reset = buffer.readBoolean();
            boolean complete = buffer.readBoolean();
            int size = readBoundedCount(buffer, MAX_ENTRIES, "JEI price map");
            Map<String, Integer> values = new HashMap<>();
            for (int i = 0; i < size; i++) {
                String key = buffer.m_130136_(MAX_LONG_TEXT_LENGTH);
                int value = buffer.m_130242_();
                if (!key.isBlank() && value > 0) {
                    values.put(key, value);
                }
            }
            return new JeiPriceSyncPacket(reset, complete, values);
        }

        /**
         * Only senders passing canScanJeiPrices are accepted. The chunks collect in
         * INCOMING_JEI_PRICE_CHUNKS until the complete one arrives; that buffer is then removed,
         * stored through setGeneratedRecipeValues and sent to everyone via
         * syncTradeConfigToPlayers.
         */
        private static void handle(JeiPriceSyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null || !canScanJeiPrices(player)) {
                    return;
                }
                GameData data = GameData.load(player);
                // While data.inAction or a raid is being prepared, the partial buffer is discarded
                // and the chunk ignored, so a table interrupted this way must be sent again from
                // its reset chunk.
                if (data.inAction || data.isPreparingRaid()) {
                    INCOMING_JEI_PRICE_CHUNKS.remove(player.m_20148_());
                    return;
                }
                UUID playerId = player.m_20148_();
                Map<String, Integer> incoming;
                // A reset chunk starts a new buffer. Other chunks join the existing one or create
                // it when missing, so a table whose reset chunk never arrived still assembles from
                // the rest.
                if (packet.reset) {
                    incoming = new LinkedHashMap<>();
                    INCOMING_JEI_PRICE_CHUNKS.put(playerId, incoming);
                } else {
                    incoming = INCOMING_JEI_PRICE_CHUNKS.computeIfAbsent(playerId, ignored -> new LinkedHashMap<>());
                }
                // Later chunks overwrite earlier values for the same key.
                incoming.putAll(packet.values);
                if (packet.complete) {
                    INCOMING_JEI_PRICE_CHUNKS.remove(playerId);
                    ItemValueService.setGeneratedRecipeValues(player.m_20194_(), incoming, true);
                    syncTradeConfigToPlayers(player);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Class-level string list writer: null becomes an empty list and each string is clamped to
     * MAX_STRING_LIST_SIZE characters, the same limit readStrings uses.
     */
    private static void writeStrings(FriendlyByteBuf buffer, List<String> values) {
        List<String> safeValues = values == null ? List.of() : values;
        buffer.m_130130_(safeValues.size());
        for (String value : safeValues) {
            buffer.m_130072_(clampString(value, MAX_STRING_LIST_SIZE), MAX_STRING_LIST_SIZE);
        }
    }

    /**
     * Used for contracts and task id lists; the count and the string length share the
     * MAX_STRING_LIST_SIZE cap.
     */
    private static List<String> readStrings(FriendlyByteBuf buffer) {
        int size = readBoundedCount(buffer, MAX_STRING_LIST_SIZE, "string list");
        List<String> values = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            values.add(buffer.m_130136_(MAX_STRING_LIST_SIZE));
        }
        return values;
    }

    /**
     * The count is written uncapped but read with MAX_TASK_TERMINAL_TASKS, so a longer list makes
     * the snapshot fail to decode.
     */
    private static void writePlayerTaskViews(FriendlyByteBuf buffer, List<TaskTerminalViews.TaskViewData> tasks) {
        List<TaskTerminalViews.TaskViewData> safeTasks = tasks == null ? List.of() : tasks;
        buffer.m_130130_(safeTasks.size());
        for (TaskTerminalViews.TaskViewData task : safeTasks) {
            writePlayerTaskView(buffer, task);
        }
    }

    private static List<TaskTerminalViews.TaskViewData> readPlayerTaskViews(FriendlyByteBuf buffer) {
        int size = readBoundedCount(buffer, MAX_TASK_TERMINAL_TASKS, "task terminal task list");
        List<TaskTerminalViews.TaskViewData> tasks = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            tasks.add(readPlayerTaskView(buffer));
        }
        return tasks;
    }

    /**
     * Normalizes before writing, so the count can be MAX_TASK_POOL_LIST_SIZE + 1 when "any" was
     * prepended.
     */
    private static void writeTaskPools(FriendlyByteBuf buffer, List<TaskTerminalViews.TaskPoolView> pools) {
        List<TaskTerminalViews.TaskPoolView> safePools = normalizeTaskPools(pools);
        buffer.m_130130_(safePools.size());
        for (TaskTerminalViews.TaskPoolView pool : safePools) {
            writeTaskPool(buffer, pool);
        }
    }

    /**
     * Allows one pool beyond the cap to match writeTaskPools, then normalizes again on the
     * receiving side.
     */
    private static List<TaskTerminalViews.TaskPoolView> readTaskPools(FriendlyByteBuf buffer) {
        int size = readBoundedCount(buffer, MAX_TASK_POOL_LIST_SIZE + 1, "task terminal pool list");
        List<TaskTerminalViews.TaskPoolView> pools = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            pools.add(readTaskPool(buffer));
        }
        return normalizeTaskPools(pools);
    }

    /**
     * A null pool is written as the default general "any" pool so the field layout never changes.
     */
    private static void writeTaskPool(FriendlyByteBuf buffer, TaskTerminalViews.TaskPoolView pool) {
        TaskTerminalViews.TaskPoolView safePool = pool == null ? new TaskTerminalViews.TaskPoolView("any", "", "minecraft:paper", true, false) : pool;
        buffer.m_130072_(clampString(safePool.id(), MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        buffer.m_130072_(clampString(safePool.displayName(), MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        buffer.m_130072_(clampString(safePool.icon(), MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        buffer.writeBoolean(safePool.general());
        buffer.writeBoolean(safePool.customMap());
    }

    private static TaskTerminalViews.TaskPoolView readTaskPool(FriendlyByteBuf buffer) {
        return new TaskTerminalViews.TaskPoolView(buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH),
                buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.readBoolean(), buffer.readBoolean());
    }

    /**
     * A null task is written as a placeholder with empty strings, zero numbers, a paper icon and
     * ["any"] dimensions. Numbers are raised to at least 0. The write order must match
     * readPlayerTaskView's constructor arguments one for one.
     */
    private static void writePlayerTaskView(FriendlyByteBuf buffer, TaskTerminalViews.TaskViewData task) {
        TaskTerminalViews.TaskViewData safeTask = task == null ? new TaskTerminalViews.TaskViewData("", "", "", "", "", 0, 0,
                "minecraft:paper", List.of(), "", "", "", "", 0, 0, "", "", 0,
                List.of("any"), false, false) : task;
        buffer.m_130072_(clampString(safeTask.id(), MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        buffer.m_130072_(clampString(safeTask.name(), MAX_LONG_TEXT_LENGTH), MAX_LONG_TEXT_LENGTH);
        buffer.m_130072_(clampString(safeTask.description(), MAX_LONG_TEXT_LENGTH), MAX_LONG_TEXT_LENGTH);
        buffer.m_130072_(clampString(safeTask.type(), 32), 32);
        buffer.m_130072_(clampString(safeTask.category(), 32), 32);
        buffer.m_130130_(Math.max(0, safeTask.reward()));
        buffer.m_130130_(Math.max(0, safeTask.reputation()));
        buffer.m_130072_(clampString(safeTask.icon(), MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        writeRewardItemViews(buffer, safeTask.rewardItems());
        buffer.m_130072_(clampString(safeTask.targetEntity(), MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        buffer.m_130072_(clampString(safeTask.targetItem(), MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        buffer.m_130072_(clampString(safeTask.targetBlock(), MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        buffer.m_130072_(clampString(safeTask.pointBlock(), MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        buffer.m_130130_(Math.max(0, safeTask.objectiveCount()));
        buffer.m_130130_(Math.max(0, safeTask.activationTicks()));
        buffer.m_130072_(clampString(safeTask.requiredHeldItem(), MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        buffer.m_130072_(clampString(safeTask.leaderEntity(), MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        buffer.m_130130_(Math.max(0, safeTask.leaderTarget()));
        writeDimensionList(buffer, safeTask.allowedDimensions());
        buffer.writeBoolean(safeTask.customDimensionsRemoved());
        buffer.writeBoolean(safeTask.detailLoaded());
    }

    /**
     * Relies on left-to-right argument evaluation to consume fields in the order
     * writePlayerTaskView wrote them.
     */
    private static TaskTerminalViews.TaskViewData readPlayerTaskView(FriendlyByteBuf buffer) {
        return new TaskTerminalViews.TaskViewData(buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130136_(MAX_LONG_TEXT_LENGTH),
                buffer.m_130136_(MAX_LONG_TEXT_LENGTH), buffer.m_130136_(32), buffer.m_130136_(32),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), readRewardItemViews(buffer),
                buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH),
                buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH),
                buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130242_(), readDimensionList(buffer),
                buffer.readBoolean(), buffer.readBoolean());
    }

    /**
     * A null raid is written as empty ids, no tasks and an empty tracked id.
     */
    private static void writePlayerRaidView(FriendlyByteBuf buffer, TaskTerminalViews.RaidViewData raid) {
        TaskTerminalViews.RaidViewData safeRaid = raid == null ? new TaskTerminalViews.RaidViewData("", "", List.of(), "") : raid;
        buffer.m_130072_(clampString(safeRaid.raidId(), MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        buffer.m_130072_(clampString(safeRaid.mapId(), MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        writePlayerActiveTaskViews(buffer, safeRaid.tasks());
        buffer.m_130072_(clampString(safeRaid.tracked(), MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
    }

    private static TaskTerminalViews.RaidViewData readPlayerRaidView(FriendlyByteBuf buffer) {
        return new TaskTerminalViews.RaidViewData(buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH),
                readPlayerActiveTaskViews(buffer), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH));
    }

    private static void writePlayerActiveTaskViews(FriendlyByteBuf buffer, List<TaskTerminalViews.ActiveTaskViewData> tasks) {
        List<TaskTerminalViews.ActiveTaskViewData> safeTasks = tasks == null ? List.of() : tasks;
        buffer.m_130130_(safeTasks.size());
        for (TaskTerminalViews.ActiveTaskViewData task : safeTasks) {
            writePlayerActiveTaskView(buffer, task);
        }
    }

    /**
     * Active tasks share the MAX_TASK_TERMINAL_TASKS cap with the offer list.
     */
    private static List<TaskTerminalViews.ActiveTaskViewData> readPlayerActiveTaskViews(FriendlyByteBuf buffer) {
        int size = readBoundedCount(buffer, MAX_TASK_TERMINAL_TASKS, "active task list");
        List<TaskTerminalViews.ActiveTaskViewData> tasks = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            tasks.add(readPlayerActiveTaskView(buffer));
        }
        return tasks;
    }

    /**
     * Same layout idea as writePlayerTaskView, with extra progress, target, completed, failed,
     * leaderProgress and dimensionActive fields in their own order. A null task becomes a
     * placeholder, and the order must match readPlayerActiveTaskView.
     */
    private static void writePlayerActiveTaskView(FriendlyByteBuf buffer, TaskTerminalViews.ActiveTaskViewData task) {
        TaskTerminalViews.ActiveTaskViewData safeTask = task == null ? new TaskTerminalViews.ActiveTaskViewData("", "", "", "", "", 0, 0,
                false, false, 0, 0, "minecraft:paper", List.of(), "", "", "", "", 0, 0, "",
                "", 0, 0, false, List.of("any")) : task;
        buffer.m_130072_(clampString(safeTask.id(), MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        buffer.m_130072_(clampString(safeTask.name(), MAX_LONG_TEXT_LENGTH), MAX_LONG_TEXT_LENGTH);
        buffer.m_130072_(clampString(safeTask.description(), MAX_LONG_TEXT_LENGTH), MAX_LONG_TEXT_LENGTH);
        buffer.m_130072_(clampString(safeTask.type(), 32), 32);
        buffer.m_130072_(clampString(safeTask.category(), 32), 32);
        buffer.m_130130_(Math.max(0, safeTask.progress()));
        buffer.m_130130_(Math.max(0, safeTask.target()));
        buffer.writeBoolean(safeTask.completed());
        buffer.writeBoolean(safeTask.failed());
        buffer.m_130130_(Math.max(0, safeTask.reward()));
        buffer.m_130130_(Math.max(0, safeTask.reputation()));
        buffer.m_130072_(clampString(safeTask.icon(), MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        writeRewardItemViews(buffer, safeTask.rewardItems());
        buffer.m_130072_(clampString(safeTask.targetEntity(), MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        buffer.m_130072_(clampString(safeTask.targetItem(), MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        buffer.m_130072_(clampString(safeTask.targetBlock(), MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        buffer.m_130072_(clampString(safeTask.pointBlock(), MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        buffer.m_130130_(Math.max(0, safeTask.objectiveCount()));
        buffer.m_130130_(Math.max(0, safeTask.activationTicks()));
        buffer.m_130072_(clampString(safeTask.requiredHeldItem(), MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        buffer.m_130072_(clampString(safeTask.leaderEntity(), MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        buffer.m_130130_(Math.max(0, safeTask.leaderProgress()));
        buffer.m_130130_(Math.max(0, safeTask.leaderTarget()));
        buffer.writeBoolean(safeTask.dimensionActive());
        writeDimensionList(buffer, safeTask.allowedDimensions());
    }

    /**
     * Arguments read left to right in the exact order writePlayerActiveTaskView wrote them.
     */
    private static TaskTerminalViews.ActiveTaskViewData readPlayerActiveTaskView(FriendlyByteBuf buffer) {
        return new TaskTerminalViews.ActiveTaskViewData(buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130136_(MAX_LONG_TEXT_LENGTH),
                buffer.m_130136_(MAX_LONG_TEXT_LENGTH), buffer.m_130136_(32), buffer.m_130136_(32),
                buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean(), buffer.readBoolean(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), readRewardItemViews(buffer), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH),
                buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH),
                buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean(), readDimensionList(buffer));
    }

    /**
     * Null items become ("", 1) and counts are raised to at least 1. The count is written uncapped
     * but read with MAX_TASK_TERMINAL_REWARD_ITEMS.
     */
    private static void writeRewardItemViews(FriendlyByteBuf buffer, List<TaskTerminalViews.RewardItemView> items) {
        List<TaskTerminalViews.RewardItemView> safeItems = items == null ? List.of() : items;
        buffer.m_130130_(safeItems.size());
        for (TaskTerminalViews.RewardItemView item : safeItems) {
            TaskTerminalViews.RewardItemView safeItem = item == null ? new TaskTerminalViews.RewardItemView("", 1) : item;
            buffer.m_130072_(clampString(safeItem.itemId(), MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
            buffer.m_130130_(Math.max(1, safeItem.count()));
        }
    }

    private static List<TaskTerminalViews.RewardItemView> readRewardItemViews(FriendlyByteBuf buffer) {
        int size = readBoundedCount(buffer, MAX_TASK_TERMINAL_REWARD_ITEMS, "task reward item list");
        List<TaskTerminalViews.RewardItemView> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            items.add(new TaskTerminalViews.RewardItemView(buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH), buffer.m_130242_()));
        }
        return items;
    }

    /**
     * A null list is written as ["any"] rather than as an empty list, so the reader always gets at
     * least the default dimension in that case.
     */
    private static void writeDimensionList(FriendlyByteBuf buffer, List<String> dimensions) {
        List<String> safeDimensions = dimensions == null ? List.of("any") : dimensions;
        buffer.m_130130_(safeDimensions.size());
        for (String dimension : safeDimensions) {
            buffer.m_130072_(clampString(dimension, MAX_RESOURCE_TEXT_LENGTH), MAX_RESOURCE_TEXT_LENGTH);
        }
    }

    private static List<String> readDimensionList(FriendlyByteBuf buffer) {
        int size = readBoundedCount(buffer, MAX_STRING_LIST_SIZE, "dimension list");
        List<String> dimensions = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            dimensions.add(buffer.m_130136_(MAX_RESOURCE_TEXT_LENGTH));
        }
        return dimensions;
    }

    /**
     * Reads the count with m_130242_ and rejects negatives and values above max before any element
     * is read. For example a max of 64 and a count of 65 throws "Invalid extraction point list
     * size: 65 (max 64)", which fails the decode of the whole packet.
     */
    private static int readBoundedCount(FriendlyByteBuf buffer, int max, String label) {
        int size = buffer.m_130242_();
        if (size < 0 || size > max) {
            throw new IllegalArgumentException("Invalid " + label + " size: " + size + " (max " + max + ")");
        }
        return size;
    }
}
