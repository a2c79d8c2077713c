/*
 * Finds arrival points for raid players and paces the chunk loading that raids need. Arrival
 * lookups go to CustomMapManager for custom dimensions and to ArrivalResolver otherwise, while
 * safeSurfacePos and isSafeStandingPos only inspect columns whose chunk is already loaded. The
 * force-load methods build a chunk queue in SharedRaidState once per key. Each later call renews
 * tickets on loaded chunks and requests a few more, so callers keep calling until they return
 * true. New requests draw from a static per-tick budget that all raids share, and loaded counts
 * can be mapped into a range with loadingProgressBetween.
 */
package com.mivinor.lootrun;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

final class RaidMapService {
    /**
     * Per-call caps on new ticket requests for the extraction and arrival queues; each new request
     * also has to pass the global budget of 3 per tick, which is reached first.
     */
    private static final int EXTRACTION_CHUNK_LOADS_PER_TICK = 6;
    private static final int ARRIVAL_CHUNK_LOADS_PER_TICK = 6;
    private static final int GLOBAL_CHUNK_TICKET_BUDGET_PER_TICK = 3;
    /**
     * Fixed anchor returned by raidArrivalAnchor for dragon battle entries in the Level.f_46430_
     * dimension.
     */
    private static final BlockPos ENDER_DRAGON_ANCHOR = new BlockPos(64, 80, 0);

    /**
     * Static state of the shared budget: the server and tick it was counted for, and how many new
     * requests were granted; a change of either resets the count to zero.
     */
    private static MinecraftServer ticketBudgetServer;
    private static int ticketBudgetTick = Integer.MIN_VALUE;
    private static int ticketBudgetUsed;

    private RaidMapService() {
    }

    /**
     * Returns null when level, player or anchor is null; the map id matters only outside custom
     * dimensions, where it tells ArrivalResolver whether this is a dragon battle entry.
     */
    static BlockPos findRaidArrivalPos(ServerLevel level, ServerPlayer player, BlockPos anchor, SharedRaidState shared, String mapId) {
        if (level == null || player == null || anchor == null) {
            return null;
        }
        if (CustomMapManager.isCustomDimension(level.m_46472_())) {
            return CustomMapManager.safeArrival(level, anchor);
        }
        return ArrivalResolver.resolve(level, player, anchor, ExtractionConfig.load(player.m_20194_()), shared, ExtractionDimensions.isDragonBattleEntry(mapId));
    }

    /**
     * Picks the anchor in priority order: the dragon anchor, then a custom dimension's safe anchor
     * if one is found, then an imported spawn from CustomMapManager, and finally the position from
     * m_220360_.
     */
    static BlockPos raidArrivalAnchor(ServerLevel level, String mapId) {
        if (level.m_46472_().equals(Level.f_46430_) && ExtractionDimensions.isDragonBattleEntry(mapId)) {
            return ENDER_DRAGON_ANCHOR;
        }
        if (CustomMapManager.isCustomDimension(level.m_46472_())) {
            BlockPos safe = CustomMapManager.safeArrivalAnchor(level);
            if (safe != null) {
                return safe;
            }
        }
        BlockPos importedSpawn = CustomMapManager.arrivalAnchor(level.m_7654_(), level.m_46472_());
        return importedSpawn != null ? importedSpawn : level.m_220360_();
    }

    /**
     * Returns null when the column's chunk is not already loaded, and also when no candidate in
     * the scan passes isSafeStandingPos.
     */
    static BlockPos safeSurfacePos(ServerLevel level, int x, int z) {
        if (level == null || !isColumnLoaded(level, x, z)) {
            return null;
        }
        if (level.m_46472_().equals(Level.f_46429_)) {
            // The Nether has a roof, so scan downward below it instead of using the heightmap
            int minHeadY = Math.max(level.m_141937_() + 4, 16);
            int startFeetY = Math.min(level.m_151558_() - 12, 116);
            for (int y = startFeetY; y >= minHeadY; y--) {
                BlockPos feet = new BlockPos(x, y, z);
                if (isSafeStandingPos(level, feet)) {
                    return feet;
                }
            }
            return null;
        }
        // Starts at the heightmap top of the column and tries it and the eight blocks below it,
        // nine positions in all, returning the highest one that passes.
        BlockPos top = level.m_5452_(Heightmap.Types.WORLD_SURFACE, new BlockPos(x, level.m_141937_(), z));
        for (int dy = 0; dy >= -8; dy--) {
            BlockPos feet = top.m_7918_(0, dy, 0);
            if (isSafeStandingPos(level, feet)) {
                return feet;
            }
        }
        return null;
    }

    /**
     * A spot is safe only when it lies inside the world border and in a loaded column, is above
     * the minimum build height, and has feet y plus 2 below the maximum height.
     */
    static boolean isSafeStandingPos(ServerLevel level, BlockPos feet) {
        if (level == null || feet == null || !level.m_6857_().m_61937_(feet) || !isColumnLoaded(level, feet.m_123341_(), feet.m_123343_())) {
            return false;
        }
        if (feet.m_123342_() <= level.m_141937_() || feet.m_123342_() + 2 >= level.m_151558_()) {
            return false;
        }
        // The block below must pass its state check at that position and be none of the three
        // excluded blocks; feet and head need empty collision shapes and empty fluid states.
        BlockState below = level.m_8055_(feet.m_7495_());
        BlockState atFeet = level.m_8055_(feet);
        BlockState atHead = level.m_8055_(feet.m_7494_());
        return below.m_60804_(level, feet.m_7495_())
                && !below.m_60713_(Blocks.f_50752_)
                && !below.m_60713_(Blocks.f_50450_)
                && !below.m_60713_(Blocks.f_50128_)
                && atFeet.m_60812_(level, feet).m_83281_()
                && atHead.m_60812_(level, feet.m_7494_()).m_83281_()
                && level.m_6425_(feet).m_76178_()
                && level.m_6425_(feet.m_7494_()).m_76178_();
    }

    /**
     * Converts block coordinates to a chunk with an arithmetic shift, so x = -1 maps to chunk -1,
     * not 0.
     */
    static boolean isColumnLoaded(ServerLevel level, int x, int z) {
        return isChunkFullyLoaded(level, new ChunkPos(x >> 4, z >> 4));
    }

    /**
     * Counts as loaded only when m_7131_ on the chunk source returns a chunk right now; null
     * inputs count as not loaded.
     */
    static boolean isChunkFullyLoaded(ServerLevel level, ChunkPos chunk) {
        if (level == null || chunk == null) {
            return false;
        }
        return level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) != null;
    }

    /**
     * Empty or null input yields 0 of 0, which loadingProgressBetween turns into its start value.
     */
    static LootRunMod.ChunkLoadProgress chunkLoadProgress(ServerLevel level, List<ChunkPos> chunks) {
        if (level == null || chunks == null || chunks.isEmpty()) {
            return new LootRunMod.ChunkLoadProgress(0, 0);
        }
        int loaded = 0;
        for (ChunkPos chunk : chunks) {
            if (isChunkFullyLoaded(level, chunk)) {
                loaded++;
            }
        }
        return new LootRunMod.ChunkLoadProgress(loaded, chunks.size());
    }

    static LootRunMod.ChunkLoadProgress singleChunkProgress(ServerLevel level, ChunkPos chunk) {
        if (level == null || chunk == null) {
            return new LootRunMod.ChunkLoadProgress(0, 0);
        }
        return new LootRunMod.ChunkLoadProgress(isChunkFullyLoaded(level, chunk) ? 1 : 0, 1);
    }

    /**
     * Maps loaded/total into start..start + range with integer division: start 20, range 30 and 3
     * of 12 loaded give 20 + 90 / 12 = 27; a total of 0 returns start.
     */
    static int loadingProgressBetween(int start, int range, LootRunMod.ChunkLoadProgress progress) {
        if (progress.total() <= 0) {
            return start;
        }
        return Math.max(start, Math.min(start + range, start + progress.loaded() * range / progress.total()));
    }

    /**
     * Builds or reuses the queue first, so changed points or radius start a new queue; returns
     * true only once every queued chunk is loaded, and the cursor is set to the loaded count, not
     * a queue index.
     */
    static boolean forceLoadExtractionPointChunks(ServerLevel level, GameData data, int ticketId, ExtractionConfig config, SharedRaidState shared) {
        if (level == null || data.extractionPoints.isEmpty()) {
            return false;
        }
        prepareExtractionChunkQueue(data, config, shared);
        LootRunMod.ChunkLoadProgress progress = requestChunkTickets(level, shared.extractionChunkQueue, ticketId, EXTRACTION_CHUNK_LOADS_PER_TICK);
        shared.extractionChunkCursor = progress.loaded();
        return progress.total() > 0 && progress.loaded() >= progress.total();
    }

    /**
     * Reports progress without requesting tickets, but still rebuilds the queue when its key
     * changed and overwrites the cursor.
     */
    static LootRunMod.ChunkLoadProgress extractionChunkProgress(ServerLevel level, GameData data, ExtractionConfig config, SharedRaidState shared) {
        if (level == null || data == null || data.extractionPoints.isEmpty() || shared == null) {
            return new LootRunMod.ChunkLoadProgress(0, 0);
        }
        prepareExtractionChunkQueue(data, config, shared);
        LootRunMod.ChunkLoadProgress progress = chunkLoadProgress(level, shared.extractionChunkQueue);
        shared.extractionChunkCursor = progress.loaded();
        return progress;
    }

    /**
     * A target below 1 is raised to 1, so the queue always holds at least the center chunk.
     */
    static boolean forceLoadArrivalChunks(ServerLevel level, ChunkPos center, int ticketId, int targetChunkCount, SharedRaidState shared) {
        if (level == null || center == null) {
            return false;
        }
        prepareArrivalChunkQueue(center, Math.max(1, targetChunkCount), shared);
        LootRunMod.ChunkLoadProgress progress = requestChunkTickets(level, shared.arrivalChunkQueue, ticketId, ARRIVAL_CHUNK_LOADS_PER_TICK);
        shared.arrivalChunkCursor = progress.loaded();
        return progress.total() > 0 && progress.loaded() >= progress.total();
    }

    /**
     * Anything but exactly "day" or "night", null included, becomes "default".
     */
    static String normalizeRaidTime(String value) {
        return "day".equals(value) || "night".equals(value) ? value : "default";
    }

    static List<ChunkPos> arrivalChunks(ChunkPos center, int targetChunkCount) {
        List<ChunkPos> chunks = new ArrayList<>();
        if (center == null || targetChunkCount <= 0) {
            return chunks;
        }
        // Walk outward ring by ring around the center until enough chunks are collected
        for (int radius = 0; chunks.size() < targetChunkCount; radius++) {
            // Only cells on the ring's edge are added, in dx-then-dz order, so a target of 5
            // yields the center plus (-1,-1), (-1,0), (-1,1) and (0,-1); a target of 9 fills the
            // full 3x3.
            for (int dx = -radius; dx <= radius && chunks.size() < targetChunkCount; dx++) {
                for (int dz = -radius; dz <= radius && chunks.size() < targetChunkCount; dz++) {
                    if (radius == 0 || Math.abs(dx) == radius || Math.abs(dz) == radius) {
                        chunks.add(new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz));
                    }
                }
            }
        }
        return chunks;
    }

    /**
     * Loaded chunks get their ticket added again on each call and count toward the result;
     * unloaded ones are requested until maxNewRequests (at least 1) succeed, and a refused request
     * does not stop the loop.
     */
    static LootRunMod.ChunkLoadProgress requestChunkTickets(ServerLevel level, List<ChunkPos> chunks, int ticketId, int maxNewRequests) {
        if (level == null || chunks == null || chunks.isEmpty()) {
            return new LootRunMod.ChunkLoadProgress(0, 0);
        }
        int loaded = 0;
        int requested = 0;
        int maxRequests = Math.max(1, maxNewRequests);
        for (ChunkPos chunk : chunks) {
            if (isChunkFullyLoaded(level, chunk)) {
                level.m_7726_().m_8387_(TicketType.f_9448_, chunk, 1, ticketId);
                loaded++;
            } else if (requested < maxRequests && requestChunkTicket(level, chunk, ticketId)) {
                requested++;
            }
        }
        return new LootRunMod.ChunkLoadProgress(loaded, chunks.size());
    }

    /**
     * Returns false only when the chunk is missing and this tick's shared budget is spent; an
     * already loaded chunk gets its ticket without using the budget.
     */
    static boolean requestChunkTicket(ServerLevel level, ChunkPos chunk, int ticketId) {
        if (level == null || chunk == null) {
            return false;
        }
        if (isChunkFullyLoaded(level, chunk)) {
            level.m_7726_().m_8387_(TicketType.f_9448_, chunk, 1, ticketId);
            return true;
        }
        if (!consumeGlobalChunkTicketBudget(level)) {
            return false;
        }
        level.m_7726_().m_8387_(TicketType.f_9448_, chunk, 1, ticketId);
        return true;
    }

    // Limits how many new chunk loads all raids together may request in one server tick
    private static boolean consumeGlobalChunkTicketBudget(ServerLevel level) {
        MinecraftServer server = level.m_7654_();
        // With a null server the tick is 0, so the key stays the same and the count never resets
        // while the server stays null.
        int tick = server == null ? 0 : server.m_129921_();
        if (ticketBudgetServer != server || ticketBudgetTick != tick) {
            ticketBudgetServer = server;
            ticketBudgetTick = tick;
            ticketBudgetUsed = 0;
        }
        if (ticketBudgetUsed >= GLOBAL_CHUNK_TICKET_BUDGET_PER_TICK) {
            return false;
        }
        ticketBudgetUsed++;
        return true;
    }

    private static void prepareArrivalChunkQueue(ChunkPos center, int targetChunkCount, SharedRaidState shared) {
        // Key such as "3,-2,9" for center (3,-2) and 9 chunks; an equal key keeps the queue and
        // its cursor, so repeated calls don't restart loading.
        String key = center.f_45578_ + "," + center.f_45579_ + "," + targetChunkCount;
        if (key.equals(shared.arrivalChunkQueueKey)) {
            return;
        }
        shared.arrivalChunkQueue.clear();
        shared.arrivalChunkCursor = 0;
        shared.arrivalChunkQueueKey = key;
        shared.arrivalChunkQueue.addAll(arrivalChunks(center, targetChunkCount));
    }

    private static void prepareExtractionChunkQueue(GameData data, ExtractionConfig config, SharedRaidState shared) {
        String key = extractionChunkQueueKey(data, config);
        if (key.equals(shared.extractionChunkQueueKey)) {
            return;
        }
        shared.extractionChunkQueue.clear();
        shared.extractionChunkCursor = 0;
        shared.extractionChunkQueueKey = key;
        // Half-width in blocks: config.radius 2.5 gives ceil 3, max(2, 3) = 3, plus 1 = 4; this
        // must match the value built in extractionChunkQueueKey.
        int radius = Math.max(2, (int) Math.ceil(config.radius)) + 1;
        Set<Long> seen = new LinkedHashSet<>();
        for (GameData.ExtractionPoint point : data.extractionPoints) {
            // Point (10, y, -3) with half-width 4 spans blocks 6..14 and -7..1, which is chunk x 0
            // and chunk z -1..0, two chunks; the seen set drops chunks shared by nearby points.
            ChunkPos min = new ChunkPos(new BlockPos(point.x - radius, point.y, point.z - radius));
            ChunkPos max = new ChunkPos(new BlockPos(point.x + radius, point.y, point.z + radius));
            for (int chunkX = min.f_45578_; chunkX <= max.f_45578_; chunkX++) {
                for (int chunkZ = min.f_45579_; chunkZ <= max.f_45579_; chunkZ++) {
                    if (seen.add(ChunkPos.m_45589_(chunkX, chunkZ))) {
                        shared.extractionChunkQueue.add(new ChunkPos(chunkX, chunkZ));
                    }
                }
            }
        }
    }

    /**
     * The key holds the point count, the derived half-width and each point's coordinates in list
     * order, so reordering the points also rebuilds the queue.
     */
    private static String extractionChunkQueueKey(GameData data, ExtractionConfig config) {
        StringBuilder builder = new StringBuilder()
                .append(data.extractionPoints.size())
                .append('|')
                .append(Math.max(2, (int) Math.ceil(config.radius)) + 1);
        for (GameData.ExtractionPoint point : data.extractionPoints) {
            builder.append('|')
                    .append(point.x)
                    .append(',')
                    .append(point.y)
                    .append(',')
                    .append(point.z);
        }
        return builder.toString();
    }
}
