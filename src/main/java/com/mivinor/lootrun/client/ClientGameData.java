/*
 * Keeps the client's copy of server-synced state in static fields: money, the stash, last raid
 * results, raid preparation and loading-screen timing, the raid timer and extraction points, task
 * and player trackers, team positions, raid notices, task pools and trade pricing. Packet data
 * comes in through the accept* methods, which normalize nulls and negatives and replace values
 * only when a comparison finds a difference. Those replacements bump a version counter (stash,
 * dimensions, trade config), so readers can detect updates without diffing. Public list getters
 * return copies or unmodifiable lists, while the package-private *View methods hand out the live
 * collections. Time-based values such as remaining raid time, tracker transitions and notice
 * fading are computed from wall-clock timestamps at read time. The loading screen closes only when
 * raidLoadingCanClose is polled repeatedly, because its stability timer advances as a side effect
 * of those calls.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.ItemValueService;
import com.mivinor.lootrun.LootRunNetwork;
import com.mivinor.lootrun.TaskDimensionHelper;
import com.mivinor.lootrun.TaskTerminalViews;
import com.mivinor.lootrun.Text;
import com.mivinor.lootrun.TradeConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Everything is static and the constructor is private, so every caller shares one client-wide copy
 * of this state.
 */
public final class ClientGameData {
    private ClientGameData() {
    }

    /**
     * Which kind of target the tracker follows; NONE is a real selection, distinct from the TASK
     * fallback.
     */
    public enum TrackerType {
        TASK,
        PLAYER,
        EXTRACTION,
        NONE;

        /**
         * Matches constant names without regard to case, so "player" and "PLAYER" both give
         * PLAYER. Null, blank or unrecognized text such as "boss" falls back to TASK, never NONE,
         * so NONE must be sent by name.
         */
        public static TrackerType from(String value) {
            if (value == null || value.isBlank()) {
                return TASK;
            }
            for (TrackerType type : values()) {
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return TASK;
        }
    }

    /**
     * One teammate's entry; syncedAt is the client time at which its whole batch was received, not
     * a server time.
     */
    public record TeamPosition(UUID playerId, String name, String dimension, BlockPos pos, float yaw, boolean alive, String status, long syncedAt) {
        /**
         * Stale only after more than 2500 ms: a batch synced at 1000 is still fresh at 3500
         * (difference 2500) and stale at 3501.
         */
        public boolean stale(long now) {
            return now - syncedAt > 2500L;
        }
    }

    /**
     * Keeps each extraction point's id next to its position so extractionPoint can look one up by
     * id.
     */
    public record RaidExtractionPointView(String id, BlockPos pos) {
    }

    private static int money;
    private static boolean resultPending;
    private static boolean raidPreparing;
    /**
     * Either a plain map key such as "hideout" or a namespaced dimension id;
     * expectedPreparationDimension tells them apart by the presence of a colon.
     */
    private static String preparingMap = "";
    private static int preparationProgress;
    private static String preparationStage = Text.key("stage.waiting_server");
    private static String preparationDetail = "";
    private static int preparationDetailCurrent;
    private static int preparationDetailTotal;
    /**
     * Earliest wall-clock time at which the loading screen may close; zero or below means no delay
     * is pending.
     */
    private static long preparationCloseAt;
    private static long preparationStartedAt;
    private static long preparationCompletedAt;
    /**
     * Start of the current unbroken run of clientWorldReady successes; zero means the run has not
     * begun, so the 750 ms wait starts over.
     */
    private static long clientWorldReadySince;
    private static boolean teamRaidPreparing;
    private static String teamRaidMap = "";
    /**
     * -1 marks that no team raid is being prepared.
     */
    private static int teamRaidDifficulty = -1;
    private static int teamRaidReady;
    private static int teamRaidTotal;
    private static List<ItemStack> stash = new ArrayList<>();
    /**
     * Compared together with the stash in accept; a difference in either list bumps stashVersion.
     */
    private static List<Long> stashModifiedTimes = new ArrayList<>();
    /**
     * Incremented on each real stash change and on reset, so readers can compare with a remembered
     * number instead of comparing stacks.
     */
    private static int stashVersion;
    private static List<ItemStack> lastItems = new ArrayList<>();
    private static long lastRaidElapsedTicks;
    private static int lastRaidCompletedTasks;
    private static int lastRaidTotalTasks;
    private static boolean lastRaidSucceeded = true;
    private static boolean raidActive;
    private static boolean raidHudVisible = true;
    /**
     * Value as of raidTimerSyncedAt; raidRemainingSeconds() counts down from it locally between
     * packets.
     */
    private static long raidRemainingSeconds;
    private static long raidTimerSyncedAt;
    private static List<RaidExtractionPointView> extractionPoints = new ArrayList<>();
    private static boolean taskTrackerActive;
    private static boolean taskTrackerHasTarget;
    private static boolean taskTrackerHealthBar;
    private static boolean taskTrackerDefenseBar;
    private static String taskTrackerName = "";
    private static BlockPos taskTrackerTarget = BlockPos.f_121853_;
    private static int taskTrackerProgress;
    private static int taskTrackerTotal;
    private static int taskTrackerRemainingSeconds;
    private static long taskTrackerChangedAt;
    /**
     * The previousTaskTracker* fields hold the tracker as it was before the last animation-key
     * change, so readers have both states during the 220 ms transition.
     */
    private static String previousTaskTrackerName = "";
    private static int previousTaskTrackerProgress;
    private static int previousTaskTrackerTotal;
    private static boolean previousTaskTrackerHealthBar;
    private static boolean previousTaskTrackerDefenseBar;
    private static int previousTaskTrackerRemainingSeconds;
    /**
     * Key of name and bar flags that decides when a tracker update counts as a new tracker rather
     * than a progress update.
     */
    private static String taskTrackerAnimationKey = "";
    private static List<TeamPosition> teamPositions = new ArrayList<>();
    private static long teamPositionsSyncedAt;
    private static TrackerType trackerType = TrackerType.TASK;
    private static String trackerId = "";
    private static long trackerSelectionChangedAt;
    private static Component raidNoticeTitle = Component.m_237119_();
    private static Component raidNoticeSubtitle = Component.m_237119_();
    private static long raidNoticeStartedAt;
    /**
     * Notice timings are kept in milliseconds; the pending fields below stay in ticks until the
     * notice is shown.
     */
    private static int raidNoticeFadeInMs;
    private static int raidNoticeStayMs;
    private static int raidNoticeFadeOutMs;
    private static Component pendingRaidNoticeTitle = Component.m_237119_();
    private static Component pendingRaidNoticeSubtitle = Component.m_237119_();
    private static int pendingRaidNoticeFadeInTicks;
    private static int pendingRaidNoticeStayTicks;
    private static int pendingRaidNoticeFadeOutTicks;
    /**
     * Only one notice can be held here; a later queued notice overwrites the earlier one.
     */
    private static boolean pendingRaidNotice;
    private static List<String> availableDimensions = new ArrayList<>();
    private static List<String> unlockedDimensions = new ArrayList<>();
    /**
     * Starts with just the general "any" pool, so lookups work before any pools are synced.
     */
    private static List<TaskTerminalViews.TaskPoolView> taskPools = defaultTaskPools();
    private static int dimensionVersion;
    private static boolean tradeEditable;
    private static boolean priceScanner;
    private static Map<String, Integer> generatedRecipePrices = new LinkedHashMap<>();
    /**
     * Buffer filled across price chunks; it becomes generatedRecipePrices only when a chunk marked
     * complete arrives.
     */
    private static Map<String, Integer> incomingGeneratedRecipePrices = new LinkedHashMap<>();
    private static boolean generatedRecipePriceSyncInProgress;
    private static Set<String> hiddenTradeItems = new LinkedHashSet<>();
    private static Set<String> hiddenSellItems = new LinkedHashSet<>();
    private static Set<String> hiddenTradeCategories = new LinkedHashSet<>();
    private static List<LootRunNetwork.TradeCategoryData> customTradeCategories = new ArrayList<>();
    private static int tradeConfigVersion;
    private static TradeConfig tradeConfig = new TradeConfig();
    /**
     * While true, price refreshes are only recorded in the two pending flags below and run later
     * by flushDeferredTradePriceRefresh.
     */
    private static boolean tradePriceRefreshDeferred;
    private static boolean pendingTradePriceRefresh;
    private static boolean pendingTradePriceRescan;

    /**
     * Applies the periodic full sync: money, result flag, preparation state, stash, last raid
     * summary and dimension lists.
     */
    public static void accept(LootRunNetwork.SyncDataPacket packet) {
        // One timestamp for the whole packet so all time fields set here agree.
        long now = System.currentTimeMillis();
        money = packet.money();
        resultPending = packet.resultPending();
        if (packet.raidPreparing()) {
            // Only a false-to-true change stamps the start; repeated preparing packets keep the
            // first start time.
            if (!raidPreparing) {
                preparationStartedAt = now;
            }
            raidPreparing = true;
            // Clear any close delay and completion time left from an earlier pass, so the screen
            // cannot close mid-preparation.
            preparationCloseAt = 0L;
            preparationCompletedAt = 0L;
            // Re-opening the raid loading screen must wait for a fresh client-side full
            // chunk load.
            clientWorldReadySince = 0L;
            preparingMap = packet.preparingMap();
        } else {
            // The <= 0 guard arms the delay once per end of preparation; later idle packets do not
            // push the close time forward again.
            if (raidPreparing && preparationCloseAt <= 0L) {
                // Keep the loading screen alive briefly after preparation ends.
                preparationCloseAt = now + RAID_LOADING_CLOSE_DELAY_MS;
            }
            raidPreparing = false;
            preparationCompletedAt = now;
            preparingMap = packet.preparingMap();
        }
        // Incoming stacks and times are copied before comparing; an identical resend leaves stash
        // and stashVersion untouched.
        List<ItemStack> nextStash = copy(packet.stash());
        List<Long> nextStashModifiedTimes = new ArrayList<>(packet.stashModifiedTimes());
        if (!sameStacks(stash, nextStash) || !stashModifiedTimes.equals(nextStashModifiedTimes)) {
            stash = nextStash;
            stashModifiedTimes = nextStashModifiedTimes;
            stashVersion++;
        }
        lastItems = copy(packet.lastItems());
        // Negative values from the packet are clamped to zero.
        lastRaidElapsedTicks = Math.max(0L, packet.lastRaidElapsedTicks());
        lastRaidCompletedTasks = Math.max(0, packet.lastRaidCompletedTasks());
        lastRaidTotalTasks = Math.max(0, packet.lastRaidTotalTasks());
        lastRaidSucceeded = packet.lastRaidSucceeded();
        List<String> nextAvailableDimensions = new ArrayList<>(packet.availableDimensions());
        List<String> nextUnlockedDimensions = new ArrayList<>(packet.unlockedDimensions());
        // List.equals is order-sensitive, so the same dimensions in a new order also count as a
        // change, bump dimensionVersion and invalidate the trade catalog.
        if (!availableDimensions.equals(nextAvailableDimensions) || !unlockedDimensions.equals(nextUnlockedDimensions)) {
            availableDimensions = nextAvailableDimensions;
            unlockedDimensions = nextUnlockedDimensions;
            dimensionVersion++;
            TradeCatalogCache.invalidateCatalog();
        }
    }

    public static int money() {
        return money;
    }

    public static boolean resultPending() {
        return resultPending;
    }

    public static boolean raidPreparing() {
        return raidPreparing;
    }

    public static String preparingMap() {
        return preparingMap;
    }

    public static int preparationProgress() {
        // Hold the loading UI at 99% until the client world is ready.
        if (!raidPreparing && preparationProgress >= 100 && !clientWorldReady()) {
            return 99;
        }
        return preparationProgress;
    }

    public static String preparationStage() {
        return preparationStage;
    }

    /**
     * Null or blank detail gives an empty component. With a positive total the detail is used as a
     * translation key with current and total as arguments, e.g. (3, 10); otherwise it is
     * translated with no arguments.
     */
    public static Component preparationDetail() {
        if (preparationDetail == null || preparationDetail.isBlank()) {
            return Component.m_237119_();
        }
        if (preparationDetailTotal > 0) {
            return Text.tr(preparationDetail, preparationDetailCurrent, preparationDetailTotal);
        }
        return Text.tr(preparationDetail);
    }

    /**
     * Needs all three: preparation over, any close delay elapsed, and the client world ready for
     * at least 750 ms. Because clientWorldReadyStable starts and resets its timer itself, a single
     * call right after the world loads returns false; callers must keep polling.
     */
    public static boolean raidLoadingCanClose() {
        return !raidPreparing
                && (preparationCloseAt <= 0L || System.currentTimeMillis() >= preparationCloseAt)
                && clientWorldReadyStable();
    }

    /**
     * Short form with no detail text and zero counters.
     */
    public static void acceptRaidPreparation(boolean active, int progress, String stage, String mapId) {
        acceptRaidPreparation(active, progress, stage, mapId, "", 0, 0);
    }

    /**
     * Applies a preparation update, then opens the loading screen while active, or arms the close
     * delay when preparation has just ended.
     */
    public static void acceptRaidPreparation(boolean active, int progress, String stage, String mapId,
                                             String detail, int detailCurrent, int detailTotal) {
        long now = System.currentTimeMillis();
        // Read before raidPreparing is overwritten, so the inactive branch below can tell a
        // just-ended preparation from an idle update.
        boolean wasPreparing = raidPreparing;
        if (active && !raidPreparing) {
            preparationStartedAt = now;
        }
        raidPreparing = active;
        // Clamped to 0..100: 150 becomes 100 and -5 becomes 0.
        preparationProgress = Math.max(0, Math.min(100, progress));
        // A null or blank stage falls back to the waiting-for-server key.
        preparationStage = stage == null || stage.isBlank() ? Text.key("stage.waiting_server") : stage;
        preparationDetail = detail == null ? "" : detail;
        preparationDetailCurrent = Math.max(0, detailCurrent);
        preparationDetailTotal = Math.max(0, detailTotal);
        if (active) {
            // A new preparation pass must not reuse a completion timestamp from the
            // previous raid.
            if (preparationProgress >= 100) {
                // Repeated 100% updates keep the time 100 was first reached.
                if (preparationCompletedAt <= 0L) {
                    preparationCompletedAt = now;
                }
            } else {
                preparationCompletedAt = 0L;
            }
        } else {
            preparationCompletedAt = now;
        }
        // A null or blank map id keeps the previous preparingMap, so progress-only updates need
        // not repeat it.
        if (mapId != null && !mapId.isBlank()) {
            preparingMap = mapId;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (active) {
            preparationCloseAt = 0L;
            // Wait for this client to report its own world/chunks as loaded again.
            clientWorldReadySince = 0L;
            // All state above is already updated when this returns; only opening the screen is
            // skipped.
            if (minecraft.f_91074_ != null && minecraft.f_91074_.m_21224_()) {
                // Do not open the loading GUI while the player is dead or dying.
                return;
            }
            // Opens a screen only if one is not already showing, so repeated progress updates do
            // not rebuild it.
            if (!(minecraft.f_91080_ instanceof RaidLoadingScreen)) {
                minecraft.m_91152_(new RaidLoadingScreen());
            }
        } else if (wasPreparing) {
            preparationCloseAt = now + RAID_LOADING_CLOSE_DELAY_MS;
        } else if (preparationCloseAt <= 0L) {
            // Not previously preparing: allow closing right away.
            preparationCloseAt = now;
        }
    }

    /**
     * Starts a local pass at progress 0 with the waiting stage, which also opens the loading
     * screen unless the player is dead or dying.
     */
    public static void beginMapLoading(String mapId) {
        acceptRaidPreparation(true, 0, Text.key("stage.waiting_server"), mapId);
    }

    public static boolean raidLoadingShouldForceClose() {
        // Force-closing is disabled; the loading screen closes only once the client
        // world is ready.
        return false;
    }

    /**
     * Minimum time the loading screen stays up after preparation ends.
     */
    private static final long RAID_LOADING_CLOSE_DELAY_MS = 500L;
    /**
     * How long clientWorldReady must stay true without a break before the screen may close.
     */
    private static final long RAID_LOADING_CLIENT_STABLE_MS = 750L;
    /**
     * Radius in chunks around the player: 2 means a 5 by 5 square, 25 chunks.
     */
    private static final int RAID_LOADING_CLIENT_CHUNK_RADIUS = 2;

    /**
     * Tracks an unbroken run of ready results. The first ready call at t=1000 records the start
     * and returns false; a call at 1500 returns false, one at 1750 or later true. Any not-ready
     * call in between zeroes the start, and the 750 ms begins again.
     */
    private static boolean clientWorldReadyStable() {
        long now = System.currentTimeMillis();
        if (!clientWorldReady()) {
            clientWorldReadySince = 0L;
            return false;
        }
        if (clientWorldReadySince <= 0L) {
            clientWorldReadySince = now;
            return false;
        }
        return now - clientWorldReadySince >= RAID_LOADING_CLIENT_STABLE_MS;
    }

    /**
     * Ready requires a level and a player, the player in the expected dimension when one is known,
     * and every chunk in the square around the player's chunk passing the level's check.
     */
    private static boolean clientWorldReady() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return false;
        }
        String expectedDimension = expectedPreparationDimension();
        if (!expectedDimension.isBlank()) {
            // Compared as the dimension key's string form, e.g. "lootrun:hideout".
            String currentDimension = minecraft.f_91074_.m_9236_().m_46472_().m_135782_().toString();
            if (!expectedDimension.equals(currentDimension)) {
                return false;
            }
        }
        // A dead or dying player counts as ready without the chunk check.
        if (minecraft.f_91074_.m_21224_()) {
            return true;
        }
        BlockPos pos = minecraft.f_91074_.m_20183_();
        // >> 4 turns block coordinates into chunk coordinates and floors negatives: x 37 gives
        // chunk 2, x -1 gives chunk -1, not 0.
        int chunkX = pos.m_123341_() >> 4;
        int chunkZ = pos.m_123343_() >> 4;
        int chunkRadius = effectiveClientChunkRadius(minecraft);
        // Stops at the first failing chunk.
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                if (!minecraft.f_91073_.m_7232_(chunkX + dx, chunkZ + dz)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static int effectiveClientChunkRadius(Minecraft minecraft) {
        return RAID_LOADING_CLIENT_CHUNK_RADIUS;
    }

    /**
     * Gives the dimension the player must be in, or empty to skip that check: "hideout" gives
     * "lootrun:hideout", "lootrun:arena" is used as is, and a bare key such as "arena" gives
     * empty.
     */
    private static String expectedPreparationDimension() {
        if (preparingMap == null || preparingMap.isBlank()) {
            return "";
        }
        if ("hideout".equals(preparingMap)) {
            // The hideout key maps to the hideout dimension.
            return "lootrun:hideout";
        }
        return preparingMap.contains(":") ? preparingMap : "";
    }

    public static void forceCloseRaidLoading() {
        // Resets the preparation state so the loading screen can close.
        raidPreparing = false;
        // Progress 100 and no close time leave raidLoadingCanClose depending only on the client
        // world; any queued raid notice is dropped instead of shown.
        preparationProgress = 100;
        preparationStage = Text.key("stage.ready");
        preparationDetail = "";
        preparationDetailCurrent = 0;
        preparationDetailTotal = 0;
        preparationCloseAt = 0L;
        preparationStartedAt = 0L;
        preparationCompletedAt = 0L;
        clientWorldReadySince = 0L;
        clearPendingRaidNotice();
    }

    /**
     * When inactive, every field goes to its idle value (empty map, difficulty -1, zero counts)
     * whatever the other arguments are; negative counts are clamped to zero.
     */
    public static void acceptTeamRaidStatus(boolean active, String mapId, int difficulty, int readyCount, int totalCount) {
        teamRaidPreparing = active;
        teamRaidMap = active && mapId != null ? mapId : "";
        teamRaidDifficulty = active ? difficulty : -1;
        teamRaidReady = active ? Math.max(0, readyCount) : 0;
        teamRaidTotal = active ? Math.max(0, totalCount) : 0;
    }

    public static boolean teamRaidPreparing() {
        return teamRaidPreparing;
    }

    public static String teamRaidMap() {
        return teamRaidMap;
    }

    public static int teamRaidDifficulty() {
        return teamRaidDifficulty;
    }

    public static int teamRaidReady() {
        return teamRaidReady;
    }

    public static int teamRaidTotal() {
        return teamRaidTotal;
    }

    /**
     * 返回 stash 的副本，调用方修改不会影响同步缓存。
     */
    public static List<ItemStack> stash() {
        return copy(stash);
    }

    // 不复制的视图，调用方不得修改。
    static List<ItemStack> stashView() {
        return stash;
    }

    public static List<Long> stashModifiedTimes() {
        return new ArrayList<>(stashModifiedTimes);
    }

    /**
     * Live list, under the same rule as stashView: callers must not modify it.
     */
    static List<Long> stashModifiedTimesView() {
        return stashModifiedTimes;
    }

    public static int stashVersion() {
        return stashVersion;
    }

    public static List<ItemStack> lastItems() {
        return copy(lastItems);
    }

    public static long lastRaidElapsedTicks() {
        return lastRaidElapsedTicks;
    }

    public static int lastRaidCompletedTasks() {
        return lastRaidCompletedTasks;
    }

    public static int lastRaidTotalTasks() {
        return lastRaidTotalTasks;
    }

    public static boolean lastRaidSucceeded() {
        return lastRaidSucceeded;
    }

    public static List<String> availableDimensions() {
        return new ArrayList<>(availableDimensions);
    }

    public static List<TaskTerminalViews.TaskPoolView> taskPools() {
        return new ArrayList<>(taskPools);
    }

    /**
     * Stored after normalizeTaskPools, so the held list always includes an "any" pool.
     */
    static void acceptTaskPools(List<TaskTerminalViews.TaskPoolView> pools) {
        taskPools = normalizeTaskPools(pools);
    }

    /**
     * Normalizes ids, fills blank icons, skips nulls and duplicate ids (first one wins) and
     * guarantees an "any" pool. For example, pools " Nether ", "nether" and null yield [any,
     * nether]: "any" is prepended because none was given, and the second nether entry is ignored.
     */
    static List<TaskTerminalViews.TaskPoolView> normalizeTaskPools(List<TaskTerminalViews.TaskPoolView> pools) {
        LinkedHashMap<String, TaskTerminalViews.TaskPoolView> normalized = new LinkedHashMap<>();
        // A null list is treated as empty, giving just the default "any" pool.
        for (TaskTerminalViews.TaskPoolView pool : pools == null ? List.<TaskTerminalViews.TaskPoolView>of() : pools) {
            if (pool == null) {
                continue;
            }
            String id = normalizePoolId(pool.id());
            // Blank icons default to paper for the any pool and to a map for every other pool.
            String icon = pool.icon() == null || pool.icon().isBlank()
                    ? (TaskDimensionHelper.isAny(id) ? "minecraft:paper" : "minecraft:map")
                    : pool.icon();
            normalized.putIfAbsent(id, new TaskTerminalViews.TaskPoolView(
                    id,
                    pool.displayName() == null ? "" : pool.displayName(),
                    icon,
                    TaskDimensionHelper.isAny(id) || pool.general(),
                    pool.customMap()
            ));
        }
        // Prepending keeps "any" first, with the other pools in their incoming order.
        if (!normalized.containsKey("any")) {
            LinkedHashMap<String, TaskTerminalViews.TaskPoolView> withGeneral = new LinkedHashMap<>();
            withGeneral.put("any", new TaskTerminalViews.TaskPoolView("any", "", "minecraft:paper", true, false));
            withGeneral.putAll(normalized);
            normalized = withGeneral;
        }
        return new ArrayList<>(normalized.values());
    }

    /**
     * Uses the first pool whose normalized id matches. A blank display name there stops the
     * search, and the name then comes from TaskDimensionHelper, as it does for an unknown id.
     */
    public static Component taskPoolName(String poolId, String anyTranslationKey) {
        String id = normalizePoolId(poolId);
        for (TaskTerminalViews.TaskPoolView pool : taskPools) {
            if (!normalizePoolId(pool.id()).equals(id)) {
                continue;
            }
            if (pool.displayName() != null && !pool.displayName().isBlank()) {
                return Component.m_237113_(pool.displayName());
            }
            break;
        }
        return TaskDimensionHelper.displayName(id, anyTranslationKey);
    }

    /**
     * Ids are compared after normalization, so null, blank and "ANY" all find the any pool, which
     * the held list always contains.
     */
    public static boolean hasTaskPool(String poolId) {
        String id = normalizePoolId(poolId);
        for (TaskTerminalViews.TaskPoolView pool : taskPools) {
            if (normalizePoolId(pool.id()).equals(id)) {
                return true;
            }
        }
        return false;
    }

    static List<String> availableDimensionsView() {
        return availableDimensions;
    }

    public static List<String> unlockedDimensions() {
        return new ArrayList<>(unlockedDimensions);
    }

    static List<String> unlockedDimensionsView() {
        return unlockedDimensions;
    }

    public static int dimensionVersion() {
        return dimensionVersion;
    }

    /**
     * Works in two stages: replace all trade state if anything differs, then decide whether cached
     * catalog prices are cleared and warmed now, later when deferral ends, or after a chunked
     * price sync completes.
     */
    public static void acceptTradeConfig(LootRunNetwork.TradeConfigPacket packet) {
        Set<String> nextHiddenItems = new LinkedHashSet<>(packet.hiddenItems());
        Set<String> nextHiddenSellItems = new LinkedHashSet<>(packet.hiddenSellItems());
        Set<String> nextHiddenCategories = new LinkedHashSet<>(packet.hiddenCategories());
        List<LootRunNetwork.TradeCategoryData> nextCategories = new ArrayList<>(packet.categories());
        TradeConfig nextTradeConfig = TradeConfig.fromJson(packet.configJson());
        // Seeds count as changed when no config is held yet or the manual base seeds differ; this
        // flag, not the general change flag, decides whether a rescan is requested.
        boolean pricingSeedsChanged = tradeConfig == null || !tradeConfig.manualBaseSeeds.equals(nextTradeConfig.manualBaseSeeds);
        // An empty price list keeps the already-known prices, unless a non-deferred price
        // refresh with changed seeds clears them.
        Map<String, Integer> nextGeneratedPrices = packet.generatedPrices().isEmpty()
                ? new LinkedHashMap<>(packet.refreshPrices() && pricingSeedsChanged && !tradePriceRefreshDeferred
                        ? Map.of() : generatedRecipePrices)
                : new LinkedHashMap<>(packet.generatedPrices());
        // The whole config is compared through its JSON form, so a difference in any field counts,
        // not just the seeds.
        boolean changed = tradeEditable != packet.editable()
                || priceScanner != packet.priceScanner()
                || !generatedRecipePrices.equals(nextGeneratedPrices)
                || !hiddenTradeItems.equals(nextHiddenItems)
                || !hiddenSellItems.equals(nextHiddenSellItems)
                || !hiddenTradeCategories.equals(nextHiddenCategories)
                || !customTradeCategories.equals(nextCategories)
                || !TradeConfig.toJson(tradeConfig).equals(TradeConfig.toJson(nextTradeConfig));
        if (changed) {
            tradeEditable = packet.editable();
            priceScanner = packet.priceScanner();
            generatedRecipePrices = nextGeneratedPrices;
            hiddenTradeItems = nextHiddenItems;
            hiddenSellItems = nextHiddenSellItems;
            hiddenTradeCategories = nextHiddenCategories;
            customTradeCategories = nextCategories;
            tradeConfig = nextTradeConfig;
            // Prices are pushed to ItemValueService whenever anything changed, even if the price
            // map itself did not.
            ItemValueService.setJeiValues(nextGeneratedPrices);
            tradeConfigVersion++;
        }
        // New seeds without a refresh request still invalidate prices: right away, or recorded for
        // flushDeferredTradePriceRefresh while deferred.
        if (changed && pricingSeedsChanged && !packet.refreshPrices()) {
            if (tradePriceRefreshDeferred) {
                pendingTradePriceRefresh = true;
                // |= keeps a rescan requested by an earlier update; priceScanner here already
                // holds the packet's new value.
                pendingTradePriceRescan |= priceScanner;
            } else {
                TradeCatalogCache.clearPricesAndRequestWarmup();
                if (priceScanner) {
                    JeiPriceBridge.requestRescan();
                }
            }
        }
        if (packet.refreshPrices()) {
            // An empty refresh packet starts a chunked sync: a fresh buffer is opened and the
            // refresh stays pending, so acceptGeneratedPriceChunk performs it when the last chunk
            // arrives. Returning here keeps the cache from being cleared before those prices
            // exist.
            if (packet.generatedPrices().isEmpty()) {
                generatedRecipePriceSyncInProgress = true;
                incomingGeneratedRecipePrices.clear();
                pendingTradePriceRefresh = true;
                pendingTradePriceRescan |= pricingSeedsChanged && priceScanner;
                return;
            }
            // Prices came with this packet, so the refresh runs now unless deferred; a rescan is
            // requested only when the seeds changed.
            if (tradePriceRefreshDeferred) {
                pendingTradePriceRefresh = true;
                pendingTradePriceRescan |= pricingSeedsChanged && priceScanner;
            } else {
                TradeCatalogCache.clearPricesAndRequestWarmup();
                if (pricingSeedsChanged && priceScanner) {
                    JeiPriceBridge.requestRescan();
                }
            }
        }
    }

    /**
     * Collects price chunks: reset starts a new buffer, values are merged with later keys winning,
     * and only a chunk marked complete publishes. E.g. {a:5} with reset, then {b:7}, then {a:6}
     * with complete gives {a:6, b:7}.
     */
    public static void acceptGeneratedPriceChunk(boolean reset, boolean complete, boolean refreshPrices, Map<String, Integer> values) {
        if (reset) {
            incomingGeneratedRecipePrices = new LinkedHashMap<>();
            generatedRecipePriceSyncInProgress = true;
        }
        if (values != null) {
            incomingGeneratedRecipePrices.putAll(values);
        }
        if (!complete) {
            return;
        }
        generatedRecipePriceSyncInProgress = false;
        // A copy is published and the buffer cleared, so the next sync starts empty even if its
        // first chunk lacks reset.
        Map<String, Integer> completed = new LinkedHashMap<>(incomingGeneratedRecipePrices);
        incomingGeneratedRecipePrices.clear();
        boolean changed = !generatedRecipePrices.equals(completed);
        if (changed) {
            generatedRecipePrices = completed;
            ItemValueService.setJeiValues(completed);
            tradeConfigVersion++;
        }
        // A refresh runs if this chunk asks for one or acceptTradeConfig left one pending.
        boolean shouldRefresh = refreshPrices || pendingTradePriceRefresh;
        if (!shouldRefresh) {
            return;
        }
        if (tradePriceRefreshDeferred) {
            // Still deferred: the rescan flag is left as is so flushDeferredTradePriceRefresh can
            // act on it later.
            pendingTradePriceRefresh = true;
        } else {
            // Rescan only if one was requested and the scanner is still enabled.
            boolean shouldRescan = pendingTradePriceRescan && priceScanner;
            pendingTradePriceRefresh = false;
            pendingTradePriceRescan = false;
            TradeCatalogCache.clearPricesAndRequestWarmup();
            if (shouldRescan) {
                JeiPriceBridge.requestRescan();
            }
        }
    }

    /**
     * Setting the current value again does nothing. Turning deferral off runs anything queued
     * meanwhile; turning it on only diverts later refreshes into the pending flags.
     */
    public static void setTradePriceRefreshDeferred(boolean deferred) {
        if (tradePriceRefreshDeferred == deferred) {
            return;
        }
        tradePriceRefreshDeferred = deferred;
        if (!deferred) {
            flushDeferredTradePriceRefresh();
        }
    }

    /**
     * Runs a queued refresh once and clears both flags; with nothing queued the cache is left
     * alone. A queued rescan is dropped if the scanner was turned off in the meantime.
     */
    public static void flushDeferredTradePriceRefresh() {
        if (!pendingTradePriceRefresh && !pendingTradePriceRescan) {
            return;
        }
        boolean rescan = pendingTradePriceRescan && priceScanner;
        pendingTradePriceRefresh = false;
        pendingTradePriceRescan = false;
        TradeCatalogCache.clearPricesAndRequestWarmup();
        if (rescan) {
            JeiPriceBridge.requestRescan();
        }
    }

    public static boolean tradeEditable() {
        return tradeEditable;
    }

    /**
     * Scanning is blocked during a raid and its preparation even when the server allows it.
     */
    public static boolean canScanPrices() {
        return priceScanner && !raidActive && !raidPreparing;
    }

    static boolean generatedRecipePriceSyncInProgress() {
        return generatedRecipePriceSyncInProgress;
    }

    /**
     * This and the next three methods return the live sets and list; package callers must not
     * modify them.
     */
    static Set<String> hiddenTradeItemsView() {
        return hiddenTradeItems;
    }

    static Set<String> hiddenSellItemsView() {
        return hiddenSellItems;
    }

    static Set<String> hiddenTradeCategoriesView() {
        return hiddenTradeCategories;
    }

    static List<LootRunNetwork.TradeCategoryData> customTradeCategoriesView() {
        return customTradeCategories;
    }

    /**
     * Returns the held config itself, not a copy.
     */
    public static TradeConfig tradeConfigView() {
        return tradeConfig;
    }

    public static int tradeConfigVersion() {
        return tradeConfigVersion;
    }

    public static void clearPendingResult() {
        resultPending = false;
    }

    /**
     * Returns every field to its starting value. Version counters are incremented rather than
     * zeroed, so a reader holding an older number still sees a change. TradeCatalogCache is
     * cleared last, after prices and config are emptied.
     */
    public static void reset() {
        money = 0;
        resultPending = false;
        raidPreparing = false;
        preparingMap = "";
        preparationProgress = 0;
        preparationStage = Text.key("stage.waiting_server");
        preparationDetail = "";
        preparationDetailCurrent = 0;
        preparationDetailTotal = 0;
        preparationCloseAt = 0L;
        preparationStartedAt = 0L;
        preparationCompletedAt = 0L;
        clientWorldReadySince = 0L;
        teamRaidPreparing = false;
        teamRaidMap = "";
        teamRaidDifficulty = -1;
        teamRaidReady = 0;
        teamRaidTotal = 0;
        stash = new ArrayList<>();
        stashModifiedTimes = new ArrayList<>();
        stashVersion++;
        lastItems = new ArrayList<>();
        lastRaidElapsedTicks = 0L;
        lastRaidCompletedTasks = 0;
        lastRaidTotalTasks = 0;
        lastRaidSucceeded = true;
        raidActive = false;
        raidHudVisible = true;
        raidRemainingSeconds = 0L;
        raidTimerSyncedAt = 0L;
        extractionPoints = new ArrayList<>();
        taskTrackerActive = false;
        taskTrackerHasTarget = false;
        taskTrackerHealthBar = false;
        taskTrackerDefenseBar = false;
        taskTrackerName = "";
        taskTrackerTarget = BlockPos.f_121853_;
        taskTrackerProgress = 0;
        taskTrackerTotal = 0;
        taskTrackerRemainingSeconds = 0;
        taskTrackerChangedAt = 0L;
        previousTaskTrackerName = "";
        previousTaskTrackerProgress = 0;
        previousTaskTrackerTotal = 0;
        previousTaskTrackerHealthBar = false;
        previousTaskTrackerDefenseBar = false;
        previousTaskTrackerRemainingSeconds = 0;
        taskTrackerAnimationKey = "";
        teamPositions = new ArrayList<>();
        teamPositionsSyncedAt = 0L;
        trackerType = TrackerType.TASK;
        trackerId = "";
        trackerSelectionChangedAt = 0L;
        raidNoticeTitle = Component.m_237119_();
        raidNoticeSubtitle = Component.m_237119_();
        raidNoticeStartedAt = 0L;
        raidNoticeFadeInMs = 0;
        raidNoticeStayMs = 0;
        raidNoticeFadeOutMs = 0;
        clearPendingRaidNotice();
        availableDimensions = new ArrayList<>();
        unlockedDimensions = new ArrayList<>();
        taskPools = defaultTaskPools();
        dimensionVersion++;
        tradeEditable = false;
        priceScanner = false;
        generatedRecipePrices = new LinkedHashMap<>();
        incomingGeneratedRecipePrices = new LinkedHashMap<>();
        generatedRecipePriceSyncInProgress = false;
        hiddenTradeItems = new LinkedHashSet<>();
        hiddenSellItems = new LinkedHashSet<>();
        hiddenTradeCategories = new LinkedHashSet<>();
        customTradeCategories = new ArrayList<>();
        tradeConfig = new TradeConfig();
        tradeConfigVersion++;
        tradePriceRefreshDeferred = false;
        pendingTradePriceRefresh = false;
        pendingTradePriceRescan = false;
        TradeCatalogCache.clear();
    }

    /**
     * Stores the remaining time with the local receive time so raidRemainingSeconds can count down
     * between packets. Points without a position are dropped and a null id becomes empty.
     */
    public static void acceptRaidTimer(boolean active, long remainingSeconds, List<LootRunNetwork.RaidExtractionPointData> points) {
        raidActive = active;
        raidRemainingSeconds = Math.max(0L, remainingSeconds);
        raidTimerSyncedAt = System.currentTimeMillis();
        List<RaidExtractionPointView> nextPoints = new ArrayList<>();
        if (points != null) {
            for (LootRunNetwork.RaidExtractionPointData point : points) {
                if (point != null && point.pos() != null) {
                    nextPoints.add(new RaidExtractionPointView(point.id() == null ? "" : point.id(), point.pos().m_7949_()));
                }
            }
        }
        extractionPoints = nextPoints;
        // An inactive raid resets the task tracker, its previous snapshot, team positions and the
        // selection to TASK with no id; extraction points are still replaced from this packet.
        if (!active) {
            taskTrackerActive = false;
            taskTrackerHasTarget = false;
            taskTrackerHealthBar = false;
            taskTrackerDefenseBar = false;
            taskTrackerName = "";
            taskTrackerTarget = BlockPos.f_121853_;
            taskTrackerProgress = 0;
            taskTrackerTotal = 0;
            taskTrackerRemainingSeconds = 0;
            taskTrackerChangedAt = 0L;
            previousTaskTrackerName = "";
            previousTaskTrackerProgress = 0;
            previousTaskTrackerTotal = 0;
            previousTaskTrackerHealthBar = false;
            previousTaskTrackerDefenseBar = false;
            previousTaskTrackerRemainingSeconds = 0;
            taskTrackerAnimationKey = "";
            teamPositions = new ArrayList<>();
            teamPositionsSyncedAt = 0L;
            trackerType = TrackerType.TASK;
            trackerId = "";
            trackerSelectionChangedAt = 0L;
        }
    }

    /**
     * With active false every value becomes empty or zero. A target counts only when active,
     * hasTarget is set and target is non-null.
     */
    public static void acceptTaskTracker(boolean active, boolean hasTarget, boolean healthBar, boolean defenseBar, String name, BlockPos target, int progress, int total, int remainingSeconds) {
        String nextName = active && name != null ? name : "";
        boolean nextHasTarget = active && hasTarget && target != null;
        BlockPos nextTarget = nextHasTarget ? target.m_7949_() : BlockPos.f_121853_;
        int nextProgress = active ? Math.max(0, progress) : 0;
        int nextTotal = active ? Math.max(0, total) : 0;
        boolean nextHealthBar = active && healthBar;
        boolean nextDefenseBar = active && defenseBar;
        // Progress and remaining time are not part of the key, so going from 3/10 to 4/10 updates
        // in place, while a new name or bar flag copies the old values into previous* and restarts
        // the 220 ms transition.
        String nextAnimationKey = taskTrackerAnimationKey(active, nextName, nextHealthBar, nextDefenseBar);
        if (!taskTrackerAnimationKey.equals(nextAnimationKey)) {
            previousTaskTrackerName = taskTrackerName;
            previousTaskTrackerProgress = taskTrackerProgress;
            previousTaskTrackerTotal = taskTrackerTotal;
            previousTaskTrackerHealthBar = taskTrackerHealthBar;
            previousTaskTrackerDefenseBar = taskTrackerDefenseBar;
            previousTaskTrackerRemainingSeconds = taskTrackerRemainingSeconds;
            taskTrackerChangedAt = System.currentTimeMillis();
            taskTrackerAnimationKey = nextAnimationKey;
        }
        taskTrackerActive = active;
        taskTrackerHasTarget = nextHasTarget;
        taskTrackerHealthBar = nextHealthBar;
        taskTrackerDefenseBar = nextDefenseBar;
        taskTrackerName = nextName;
        taskTrackerTarget = nextTarget;
        taskTrackerProgress = nextProgress;
        taskTrackerTotal = nextTotal;
        taskTrackerRemainingSeconds = active ? Math.max(0, remainingSeconds) : 0;
    }

    /**
     * All entries in one batch get the same timestamp, and even a null or empty list counts as a
     * fresh sync for teamPositionsFresh. Entries without a player id are skipped and null strings
     * become empty.
     */
    public static void acceptTeamPositions(List<LootRunNetwork.TeamPositionData> positions) {
        long now = System.currentTimeMillis();
        teamPositionsSyncedAt = now;
        List<TeamPosition> next = new ArrayList<>();
        if (positions != null) {
            for (LootRunNetwork.TeamPositionData position : positions) {
                if (position == null || position.playerId() == null) {
                    continue;
                }
                BlockPos pos = position.pos() == null ? BlockPos.f_121853_ : position.pos().m_7949_();
                next.add(new TeamPosition(
                        position.playerId(),
                        position.name() == null ? "" : position.name(),
                        position.dimension() == null ? "" : position.dimension(),
                        pos,
                        position.yaw(),
                        position.alive(),
                        position.status() == null ? "" : position.status(),
                        now
                ));
            }
        }
        teamPositions = next;
    }

    /**
     * The change time moves only when type or id really differ, e.g. TASK with "" to PLAYER with
     * an id; resending the same selection leaves a running transition alone.
     */
    public static void acceptTrackerSelection(String type, String id) {
        TrackerType nextType = TrackerType.from(type);
        String nextId = id == null ? "" : id;
        String nextKey = nextType.name() + "|" + nextId;
        String currentKey = trackerType.name() + "|" + trackerId;
        if (!currentKey.equals(nextKey)) {
            trackerSelectionChangedAt = System.currentTimeMillis();
        }
        trackerType = nextType;
        trackerId = nextId;
    }

    /**
     * All inactive trackers share the empty key, so switching off from any task counts as one
     * change.
     */
    private static String taskTrackerAnimationKey(boolean active, String name, boolean healthBar, boolean defenseBar) {
        if (!active) {
            return "";
        }
        return (name == null ? "" : name) + "|" + healthBar + "|" + defenseBar;
    }

    /**
     * While loading is in progress the notice is held instead of shown; a newer held notice
     * replaces an older one.
     */
    public static void acceptRaidNotice(Component title, Component subtitle, int fadeInTicks, int stayTicks, int fadeOutTicks) {
        if (shouldQueueRaidNotice()) {
            pendingRaidNoticeTitle = title == null ? Component.m_237119_() : title;
            pendingRaidNoticeSubtitle = subtitle == null ? Component.m_237119_() : subtitle;
            pendingRaidNoticeFadeInTicks = fadeInTicks;
            pendingRaidNoticeStayTicks = stayTicks;
            pendingRaidNoticeFadeOutTicks = fadeOutTicks;
            pendingRaidNotice = true;
            return;
        }
        showRaidNoticeNow(title, subtitle, fadeInTicks, stayTicks, fadeOutTicks);
    }

    /**
     * Shows the held notice once queuing no longer applies; the slot is cleared first so the
     * notice appears only once.
     */
    public static void flushPendingRaidNotice() {
        if (!pendingRaidNotice || shouldQueueRaidNotice()) {
            return;
        }
        Component title = pendingRaidNoticeTitle;
        Component subtitle = pendingRaidNoticeSubtitle;
        int fadeInTicks = pendingRaidNoticeFadeInTicks;
        int stayTicks = pendingRaidNoticeStayTicks;
        int fadeOutTicks = pendingRaidNoticeFadeOutTicks;
        clearPendingRaidNotice();
        showRaidNoticeNow(title, subtitle, fadeInTicks, stayTicks, fadeOutTicks);
    }

    /**
     * Queue while preparing, during the post-preparation close delay, or while the loading screen
     * is open.
     */
    private static boolean shouldQueueRaidNotice() {
        Minecraft minecraft = Minecraft.m_91087_();
        long now = System.currentTimeMillis();
        return raidPreparing
                || preparationCloseAt > now
                || minecraft.f_91080_ instanceof RaidLoadingScreen;
    }

    /**
     * Ticks become milliseconds at 50 ms each, negatives as zero: fade-in 10, stay 70 and fade-out
     * 20 give 500, 3500 and 1000 ms.
     */
    private static void showRaidNoticeNow(Component title, Component subtitle, int fadeInTicks, int stayTicks, int fadeOutTicks) {
        raidNoticeTitle = title == null ? Component.m_237119_() : title;
        raidNoticeSubtitle = subtitle == null ? Component.m_237119_() : subtitle;
        raidNoticeStartedAt = System.currentTimeMillis();
        raidNoticeFadeInMs = Math.max(0, fadeInTicks) * 50;
        raidNoticeStayMs = Math.max(0, stayTicks) * 50;
        raidNoticeFadeOutMs = Math.max(0, fadeOutTicks) * 50;
    }

    private static void clearPendingRaidNotice() {
        pendingRaidNoticeTitle = Component.m_237119_();
        pendingRaidNoticeSubtitle = Component.m_237119_();
        pendingRaidNoticeFadeInTicks = 0;
        pendingRaidNoticeStayTicks = 0;
        pendingRaidNoticeFadeOutTicks = 0;
        pendingRaidNotice = false;
    }

    public static boolean raidActive() {
        return raidActive;
    }

    public static boolean raidHudVisible() {
        return raidHudVisible;
    }

    public static void toggleRaidHudVisible() {
        raidHudVisible = !raidHudVisible;
    }

    /**
     * Counts down from the last synced value in whole elapsed seconds: 120 s synced 4.7 s ago
     * gives 116. Never below zero, and held at the synced value when the raid is inactive.
     */
    public static long raidRemainingSeconds() {
        if (!raidActive || raidTimerSyncedAt <= 0L) {
            return raidRemainingSeconds;
        }
        long elapsed = Math.max(0L, (System.currentTimeMillis() - raidTimerSyncedAt) / 1000L);
        return Math.max(0L, raidRemainingSeconds - elapsed);
    }

    /**
     * Positions only, in an unmodifiable list built by Stream.toList.
     */
    public static List<BlockPos> extractionPoints() {
        return extractionPoints.stream().map(RaidExtractionPointView::pos).toList();
    }

    public static List<RaidExtractionPointView> extractionPointViews() {
        return Collections.unmodifiableList(extractionPoints);
    }

    /**
     * The first point with a matching id wins; null is looked up as the empty id, and no match
     * returns null.
     */
    public static BlockPos extractionPoint(String id) {
        String target = id == null ? "" : id;
        for (RaidExtractionPointView point : extractionPoints) {
            if (point.id().equals(target)) {
                return point.pos();
            }
        }
        return null;
    }

    public static List<TeamPosition> teamPositions() {
        return Collections.unmodifiableList(teamPositions);
    }

    /**
     * Same 2500 ms window as TeamPosition.stale; never fresh before the first batch arrives.
     */
    public static boolean teamPositionsFresh() {
        return teamPositionsSyncedAt > 0L && System.currentTimeMillis() - teamPositionsSyncedAt <= 2500L;
    }

    public static TrackerType trackerType() {
        return trackerType;
    }

    public static String trackerId() {
        return trackerId;
    }

    /**
     * A null id matches an empty stored id.
     */
    public static boolean trackerMatches(TrackerType type, String id) {
        return trackerType == type && trackerId.equals(id == null ? "" : id);
    }

    public static boolean taskTrackerActive() {
        return taskTrackerActive;
    }

    /**
     * The stored flag counts only while the tracker is active; the two bar getters below follow
     * the same rule.
     */
    public static boolean taskTrackerHasTarget() {
        return taskTrackerActive && taskTrackerHasTarget;
    }

    public static boolean taskTrackerHealthBar() {
        return taskTrackerActive && taskTrackerHealthBar;
    }

    public static boolean taskTrackerDefenseBar() {
        return taskTrackerActive && taskTrackerDefenseBar;
    }

    public static String taskTrackerName() {
        return taskTrackerName;
    }

    public static BlockPos taskTrackerTarget() {
        return taskTrackerTarget;
    }

    public static int taskTrackerProgress() {
        return taskTrackerProgress;
    }

    public static int taskTrackerTotal() {
        return taskTrackerTotal;
    }

    public static int taskTrackerRemainingSeconds() {
        return taskTrackerRemainingSeconds;
    }

    public static String previousTaskTrackerName() {
        return previousTaskTrackerName;
    }

    public static int previousTaskTrackerProgress() {
        return previousTaskTrackerProgress;
    }

    public static int previousTaskTrackerTotal() {
        return previousTaskTrackerTotal;
    }

    public static boolean previousTaskTrackerHealthBar() {
        return previousTaskTrackerHealthBar;
    }

    public static boolean previousTaskTrackerDefenseBar() {
        return previousTaskTrackerDefenseBar;
    }

    public static int previousTaskTrackerRemainingSeconds() {
        return previousTaskTrackerRemainingSeconds;
    }

    /**
     * Rises from 0 to 1 over 220 ms after the later of a tracker change and a selection change:
     * 110 ms after gives 0.5. With no change ever recorded it returns 1.
     */
    public static float taskTrackerTransition() {
        long changedAt = Math.max(taskTrackerChangedAt, trackerSelectionChangedAt);
        if (changedAt <= 0L) {
            return 1.0F;
        }
        float progress = (System.currentTimeMillis() - changedAt) / 220.0F;
        return Math.max(0.0F, Math.min(1.0F, progress));
    }

    public static boolean raidNoticeActive() {
        if (raidNoticeStartedAt <= 0L) {
            return false;
        }
        return System.currentTimeMillis() - raidNoticeStartedAt < raidNoticeDurationMs();
    }

    /**
     * Rises linearly over the fade-in, holds at 1, then falls over the fade-out. With 500, 3500
     * and 1000 ms, 250 ms gives 0.5 and 4500 ms gives 1 - 500/1000 = 0.5; from 5000 ms the notice
     * is inactive and the result is 0.
     */
    public static float raidNoticeAlpha() {
        if (!raidNoticeActive()) {
            return 0.0F;
        }
        long elapsed = Math.max(0L, System.currentTimeMillis() - raidNoticeStartedAt);
        if (raidNoticeFadeInMs > 0 && elapsed < raidNoticeFadeInMs) {
            return Math.max(0.0F, Math.min(1.0F, elapsed / (float) raidNoticeFadeInMs));
        }
        // The sum is taken in long before comparing with the elapsed time.
        long fadeOutStart = (long) raidNoticeFadeInMs + raidNoticeStayMs;
        if (raidNoticeFadeOutMs > 0 && elapsed > fadeOutStart) {
            long fadeElapsed = elapsed - fadeOutStart;
            return Math.max(0.0F, Math.min(1.0F, 1.0F - (float) fadeElapsed / raidNoticeFadeOutMs));
        }
        return 1.0F;
    }

    public static Component raidNoticeTitle() {
        return raidNoticeTitle;
    }

    public static Component raidNoticeSubtitle() {
        return raidNoticeSubtitle;
    }

    /**
     * Floored at 1 ms: a notice with all-zero timings is active only while less than 1 ms has
     * passed.
     */
    private static int raidNoticeDurationMs() {
        return Math.max(1, raidNoticeFadeInMs + raidNoticeStayMs + raidNoticeFadeOutMs);
    }

    /**
     * Trims and lowercases with the root locale; null or blank becomes "any". E.g. " Nether "
     * gives "nether".
     */
    private static String normalizePoolId(String poolId) {
        String id = poolId == null ? "" : poolId.strip().toLowerCase(Locale.ROOT);
        return id.isBlank() ? "any" : id;
    }

    /**
     * A new mutable list holding only the general any pool.
     */
    private static List<TaskTerminalViews.TaskPoolView> defaultTaskPools() {
        return new ArrayList<>(List.of(new TaskTerminalViews.TaskPoolView("any", "", "minecraft:paper", true, false)));
    }

    /**
     * Builds a new list, calling ItemStack's per-stack method on each element; the stash()
     * contract relies on this so caller edits do not reach the cache.
     */
    private static List<ItemStack> copy(List<ItemStack> source) {
        List<ItemStack> result = new ArrayList<>();
        for (ItemStack stack : source) {
            result.add(stack.m_41777_());
        }
        return result;
    }

    /**
     * Equal only with the same size and, at each index, a match on both ItemStack checks; order
     * matters, so the same stacks in a new order count as a change.
     */
    private static boolean sameStacks(List<ItemStack> first, List<ItemStack> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            ItemStack left = first.get(i);
            ItemStack right = second.get(i);
            if (left.m_41613_() != right.m_41613_() || !ItemStack.m_150942_(left, right)) {
                return false;
            }
        }
        return true;
    }

}
