/*
 * Runs each player's raid lifecycle on the server. This covers staged preparation of a raid
 * destination, a post-teleport entry lock that holds the player until nearby chunks load and
 * server load settles, incremental extraction-point setup, the extraction countdown, and the
 * success, failure and no-result endings. Short-lived per-player state sits in two static maps
 * keyed by player UUID, and every ending path and logout clears both. Lasting progress lives in
 * GameData, which is saved at set points. Players with the same session, level and difficulty
 * share one SharedRaidState held in RaidSharedStateSavedData, so later members reuse its arrival,
 * zone and extraction points. That state is removed once no other online player is in, or
 * preparing for, that level. continuePreparingRaid stops early at each unfinished stage and
 * finishes by starting an entry lock, which continueRaidEntryLock advances and reports through its
 * boolean result.
 */
package com.mivinor.lootrun;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;

/**
 * Static-only service; both maps outlive any single raid and are emptied only per player or
 * through clear().
 */
final class RaidSessionService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Minimum lock duration used whenever entry warmup is disabled or config is null.
     */
    private static final int RAID_ENTRY_LOCK_MIN_TICKS = 10;
    /**
     * Ticks that chunks-ready-and-quiet must hold continuously before release when warmup is
     * disabled.
     */
    private static final int RAID_ENTRY_CHUNKS_STABLE_TICKS = 6;
    /**
     * Cap passed to requestChunkTickets on each entry-lock call, so a large chunk area is
     * requested over several calls.
     */
    private static final int RAID_ENTRY_CHUNK_LOADS_PER_TICK = 6;
    /**
     * Preparation aborts once pendingRaidAttempts exceeds 2400 (20*60*2); attempts rise only on
     * calls that stop at an unfinished stage, so this is two minutes' worth when one such call
     * happens per 20-tick second.
     */
    private static final int RAID_PREPARATION_TIMEOUT_ATTEMPTS = 20 * 60 * 2;
    /**
     * Throttle for progress packets: by attempt count during preparation, by elapsed ticks in the
     * entry lock, and by the player's tick counter after entry.
     */
    private static final int POST_ENTRY_PREPARATION_INTERVAL_TICKS = 5;
    /**
     * 600 ticks, which is 30 seconds at 20 ticks per second.
     */
    private static final int RAID_FALL_PROTECTION_TICKS = 20 * 30;
    /**
     * Remaining countdown ticks per player; a missing entry means no countdown is running.
     */
    private static final Map<UUID, Integer> EXTRACTION_TIMERS = new HashMap<>();
    /**
     * Players currently frozen after teleport; presence of an entry is what isEntryLocked reports.
     */
    private static final Map<UUID, RaidEntryLock> RAID_ENTRY_LOCKS = new HashMap<>();

    private RaidSessionService() {
    }

    /**
     * Counts down while the player stands inside an extraction point and settles the raid at zero;
     * leaving the point drops the timer, so re-entry starts over. Example:
     * extractionRequiredSeconds 10 gives 200 ticks, the first call stores 199, and the 200th
     * consecutive call inside reaches 0 and settles. A value of 0 settles on the first call
     * because ticks becomes -1.
     */
    static void handleExtractionCountdown(ServerPlayer player, GameData data, ExtractionConfig config) {
        // A dragon-portal extraction attempt skips the countdown entirely.
        if (ExtractionService.isDragonPortalExtractionAttempt(player, data)) {
            settleSuccess(player, data, config);
            return;
        }
        GameData.ExtractionPoint point = ExtractionService.pointPlayerIsInside(player, data, config);
        UUID id = player.m_20148_();
        if (point == null) {
            // The cancel message is sent only when a timer existed, so standing outside every
            // point does not spam it.
            if (EXTRACTION_TIMERS.remove(id) != null) {
                player.m_5661_(Text.tr(Text.key("message.extraction_canceled")), true);
            }
            return;
        }
        int maxTicks = config.extractionRequiredSeconds * 20;
        // An absent timer starts from the full duration; the containsKey check below runs before
        // the put, so the start message appears only on the first tick.
        int ticks = EXTRACTION_TIMERS.getOrDefault(id, maxTicks);
        if (!EXTRACTION_TIMERS.containsKey(id)) {
            player.m_5661_(Text.tr(Text.key("message.extracting"), config.extractionRequiredSeconds), true);
        }
        ticks--;
        if (ticks <= 0) {
            settleSuccess(player, data, config);
            return;
        }
        EXTRACTION_TIMERS.put(id, ticks);
        // Whole-second updates: with 200 ticks, stored values 180, 160 and so on show 9, 8 and
        // onward down to 1.
        if (ticks % 20 == 0) {
            player.m_5661_(Text.tr(Text.key("message.extracting"), ticks / 20), true);
        }
    }

    /**
     * Staged preparation meant to be called repeatedly. Each unfinished stage bumps
     * pendingRaidAttempts, sends throttled progress, saves every 20th attempt and returns. The
     * next call reruns from the top, and stages whose results are cached in the shared state (loot
     * chests, anchor, arrival, zone, points) are skipped. The final stage teleports the player,
     * activates the raid and starts the entry lock.
     */
    static void continuePreparingRaid(ServerPlayer player, GameData data, ExtractionConfig config) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        String mapId = data.pendingRaidMapId;
        String levelId = data.pendingRaidLevelId;
        RaidProfile profile = RaidProfile.forDifficulty(data.pendingRaidDifficulty());
        int difficulty = profile.difficulty();
        // The difficulty is normalised through RaidProfile and written to data before any early
        // return.
        data.setRaidDifficulty(difficulty);
        // The timeout is checked before every other stage, so a stage that never completes still
        // ends after 2400 counted attempts.
        if (data.pendingRaidAttempts > RAID_PREPARATION_TIMEOUT_ATTEMPTS) {
            abortRaidPreparationTimeout(player, data, mapId, levelId);
            return;
        }
        if (player.m_21224_()) {
            endRaidWithoutResult(player, data);
            return;
        }
        ServerLevel raidLevel = server.m_129880_(ExtractionDimensions.raid(data.pendingRaidMapId));
        // With no raid level for the map id, the pending ids are cleared, the session is marked
        // ENDED and saved, and the client's preparation screen is closed.
        if (raidLevel == null) {
            data.pendingRaidLevelId = "";
            data.pendingRaidMapId = "";
            data.sessionState = GameData.SettlementState.ENDED;
            data.save();
            player.m_5661_(Text.tr(Text.key("message.raid_map_unavailable")), false);
            LootRunNetwork.syncRaidPreparation(player, false, 0, Text.key("stage.unavailable"), mapId);
            LootRunNetwork.sync(player);
            return;
        }
        if (CustomMapManager.isCustomDimension(raidLevel.m_46472_())) {
            CustomMapRuntime.begin(raidLevel);
        }
        // Fetches or creates the shared state; it is marked dirty on every call so anything later
        // stages change in it is persisted.
        SharedRaidState shared = sharedRaid(server, data.sessionId, levelId, difficulty);
        markSharedStateDirty(server);
        boolean customMap = CustomMapManager.isCustomDimension(raidLevel.m_46472_());
        boolean dragonPortalExtraction = ExtractionService.usesDragonPortalExtraction(data);
        // Loot chests are applied once per shared raid; the lootChestsReady flag lets later calls
        // and later members skip this. Progress is sent on the first attempt and on every 5th
        // attempt after that.
        if (customMap && !shared.lootChestsReady) {
            if (!CustomMapManager.applyLootChests(raidLevel)) {
                data.pendingRaidAttempts++;
                if (data.pendingRaidAttempts == 1 || data.pendingRaidAttempts % POST_ENTRY_PREPARATION_INTERVAL_TICKS == 0) {
                    LootRunNetwork.syncRaidPreparation(player, true, 16, Text.key("stage.loading_destination_chunk"), mapId);
                }
                if (data.pendingRaidAttempts % 20 == 0) {
                    data.save();
                }
                return;
            }
            shared.lootChestsReady = true;
        }
        // Sent only when no attempt has been counted yet, that is, when chest setup succeeded on
        // the very first pass.
        if (customMap && data.pendingRaidAttempts == 0) {
            LootRunNetwork.syncRaidPreparation(player, true, 12, Text.key("stage.locating_map_content"), mapId);
        }
        // Difficulty-dependent size of the forced arrival area; see entryChunkCountFor.
        int entryChunkCount = entryChunkCountFor(config, difficulty);
        // The anchor is cached once in shared state so every member and every later call uses the
        // same one.
        if (shared.arrivalAnchor == null) {
            BlockPos anchor = LootRunMod.raidArrivalAnchor(raidLevel, mapId);
            if (anchor != null) {
                shared.arrivalAnchor = anchor.m_7949_();
            }
        }
        // Falls back to asking for the anchor again when none could be cached.
        BlockPos sharedSpawn = shared.arrivalAnchor == null ? LootRunMod.raidArrivalAnchor(raidLevel, mapId) : shared.arrivalAnchor;
        // On custom maps a random spawn point is chosen once per shared raid, then passed through
        // safeArrival on each call; the result replaces the stored arrival and becomes the spawn
        // used below.
        if (customMap) {
            if (shared.arrival == null) {
                shared.arrival = CustomMapManager.randomSpawnPoint(player.m_20194_(), raidLevel.m_46472_(), raidLevel.f_46441_);
            }
            if (shared.arrival != null) {
                shared.arrival = CustomMapManager.safeArrival(raidLevel, shared.arrival);
                sharedSpawn = shared.arrival;
            }
        }
        ChunkPos spawnChunk = new ChunkPos(sharedSpawn);
        // The spawn chunk must be fully loaded before an arrival search; until then a chunk ticket
        // is requested and progress is reported from loadingProgressBetween with 12 and 56.
        if (!RaidMapService.isChunkFullyLoaded(raidLevel, spawnChunk)) {
            RaidMapService.requestChunkTicket(raidLevel, spawnChunk, player.m_19879_());
            data.pendingRaidAttempts++;
            LootRunMod.ChunkLoadProgress chunkProgress = LootRunMod.singleChunkProgress(raidLevel, spawnChunk);
            int progress = LootRunMod.loadingProgressBetween(12, 56, chunkProgress);
            if (data.pendingRaidAttempts == 1 || data.pendingRaidAttempts % POST_ENTRY_PREPARATION_INTERVAL_TICKS == 0) {
                LootRunNetwork.syncRaidPreparation(player, true, progress, Text.key("stage.loading_destination_chunk"), mapId, Text.key("stage.detail.destination_chunks"), chunkProgress.loaded(), chunkProgress.total());
            }
            if (data.pendingRaidAttempts % 20 == 0) {
                data.save();
            }
            return;
        }
        LootRunNetwork.syncRaidPreparation(player, true, 72, Text.key("stage.finding_safe_arrival"), mapId);
        // Runs only when no arrival is cached, which for custom maps means randomSpawnPoint gave
        // none.
        if (shared.arrival == null) {
            shared.arrival = LootRunMod.findRaidArrivalPos(raidLevel, player, shared.arrivalAnchor, shared, mapId);
        }
        // No arrival found yet: wait without a per-stage limit, relying only on the overall
        // attempt timeout.
        if (shared.arrival == null) {
            data.pendingRaidAttempts++;
            if (data.pendingRaidAttempts % 20 == 0) {
                data.save();
            }
            LootRunNetwork.syncRaidPreparation(player, true, 72, Text.key("stage.waiting_safe_arrival"), mapId);
            return;
        }
        BlockPos spawn = shared.arrival;
        ChunkPos arrivalChunk = new ChunkPos(spawn);
        // Force-loads the arrival area of entryChunkCount chunks, tracked in
        // shared.arrivalChunkQueue; while this reports false, the queue's load progress is shown
        // and the stage repeats.
        if (!LootRunMod.forceLoadArrivalChunks(raidLevel, arrivalChunk, player.m_19879_(), entryChunkCount, shared)) {
            LootRunMod.ChunkLoadProgress chunkProgress = LootRunMod.chunkLoadProgress(raidLevel, shared.arrivalChunkQueue);
            data.pendingRaidAttempts++;
            if (data.pendingRaidAttempts % 20 == 0) {
                data.save();
            }
            LootRunNetwork.syncRaidPreparation(player, true, LootRunMod.loadingProgressBetween(72, 8, chunkProgress), Text.key("stage.waiting_safe_arrival"), mapId, Text.key("stage.detail.spawn_chunks"), chunkProgress.loaded(), chunkProgress.total());
            return;
        }
        // On non-custom maps standing safety is rechecked once the chunks are loaded. An unsafe
        // spot discards both the arrival and its chunk queue, so the next call searches and loads
        // again.
        if (!CustomMapManager.isCustomDimension(raidLevel.m_46472_()) && !LootRunMod.isSafeStandingPos(raidLevel, spawn)) {
            shared.arrival = null;
            shared.resetArrivalChunkQueue();
            data.pendingRaidAttempts++;
            if (data.pendingRaidAttempts % 20 == 0) {
                data.save();
            }
            LootRunNetwork.syncRaidPreparation(player, true, 78, Text.key("stage.waiting_safe_arrival"), mapId);
            return;
        }

        LootRunNetwork.syncRaidPreparation(player, true, 82, Text.key("stage.preparing_terminal"), mapId);
        // The zone is created once. Custom maps centre it on the shared anchor when known,
        // otherwise on the spawn; other maps always centre it on the spawn.
        if (shared.zone == null) {
            BlockPos zoneCenter = customMap
                    ? (shared.arrivalAnchor == null ? spawn : shared.arrivalAnchor)
                    : spawn;
            shared.setZone(new RaidZone(zoneCenter, spawn, profile));
        }
        // Reused points on ordinary maps are revalidated against the current difficulty, centre
        // and config, and are cleared so they are rebuilt if no longer usable.
        if (shared.extractionPointsReady
                && !customMap
                && !dragonPortalExtraction
                && !ExtractionService.pointsAreUsable(shared.extractionPoints, shared.difficulty, shared.mapCenterX, shared.mapCenterZ, config)) {
            shared.extractionPointsReady = false;
            shared.extractionPoints.clear();
        }
        // Points not ready: data takes the zone's difficulty and centre, or the spawn's x and z
        // when no zone exists, before points are chosen.
        if (!shared.extractionPointsReady) {
            if (shared.zone != null) {
                data.setRaidDifficulty(shared.zone.difficulty());
                data.setRaidMapCenter(shared.zone.centerX(), shared.zone.centerZ());
            } else {
                data.setRaidMapCenter(spawn.m_123341_(), spawn.m_123343_());
            }
            // Dragon-portal raids use no point list; data is saved only if it actually held
            // points.
            if (dragonPortalExtraction) {
                if (!data.extractionPoints.isEmpty()) {
                    data.extractionPoints.clear();
                    data.save();
                }
            } else if (customMap) {
                data.extractionPoints.clear();
                List<BlockPos> candidates = new ArrayList<>(CustomMapManager.extractionPoints(player.m_20194_(), raidLevel.m_46472_()));
                int expected = Math.max(1, ExtractionService.pointCount(data, config));
                while (!candidates.isEmpty() && data.extractionPoints.size() < expected) {
                    BlockPos point = candidates.remove(raidLevel.f_46441_.m_188503_(candidates.size()));
                    data.extractionPoints.add(new GameData.ExtractionPoint(point.m_123341_(), point.m_123342_(), point.m_123343_()));
                }
                data.save();
            } else {
                if (!shared.extractionPoints.isEmpty()) {
                    data.extractionPoints = ExtractionService.copyPoints(shared.extractionPoints);
                    data.save();
                } else if (!data.extractionPoints.isEmpty()) {
                    ExtractionService.cleanupCarpets(raidLevel, data);
                    data.extractionPoints.clear();
                    data.save();
                }
                shared.mapCenterX = data.raidMapCenterX;
                shared.mapCenterZ = data.raidMapCenterZ;
                shared.difficulty = data.raidDifficulty();
                shared.extractionPointsReady = false;
            }
            // A custom map that yielded no candidate points waits and retries on the next call.
            if (customMap && data.extractionPoints.isEmpty()) {
                data.pendingRaidAttempts++;
                if (data.pendingRaidAttempts % 20 == 0) {
                    data.save();
                }
                LootRunNetwork.syncRaidPreparation(player, true, 82, Text.key("stage.preparing_extraction_points"), mapId);
                return;
            }
            shared.mapCenterX = data.raidMapCenterX;
            shared.mapCenterZ = data.raidMapCenterZ;
            shared.difficulty = data.raidDifficulty();
            shared.extractionPoints = ExtractionService.copyPoints(data.extractionPoints);
            // Only dragon-portal and custom raids are marked ready here; ordinary maps stay
            // unready until post-entry preparation completes them.
            shared.extractionPointsReady = dragonPortalExtraction || customMap;
            shared.resetExtractionChunkQueue();
            if (shared.extractionPointsReady) {
                shared.resetExtractionPreparation();
            }
        } else {
            data.setRaidDifficulty(shared.difficulty);
            data.setRaidMapCenter(shared.mapCenterX, shared.mapCenterZ);
            data.extractionPoints = ExtractionService.copyPoints(shared.extractionPoints);
            data.save();
        }
        LootRunNetwork.syncRaidPreparation(player, true, 90, Text.key("stage.preparing_terminal"), mapId);
        // A failed teleport counts an attempt and wipes this player's points and carpets; the next
        // call redoes point setup before trying again.
        if (!LootRunMod.teleportInternal(player, raidLevel, spawn)) {
            data.pendingRaidAttempts++;
            ExtractionService.cleanupCarpets(raidLevel, data);
            data.extractionPoints.clear();
            data.save();
            return;
        }

        if (customMap) {
            RaidGameModeService.applyCustomMapMode(player, mapId);
        }

        // The extraction terminal is built from data and given to the player, then the selected
        // raid time is applied to the level.
        ItemStack terminal = LootRunMod.createExtractionTerminal(data);
        player.m_150109_().m_36054_(terminal);
        LootRunMod.applyRaidTimeSelection(raidLevel, data.pendingRaidTime);
        LootRunNetwork.syncRaidPreparation(player, true, 98, Text.key("stage.joining_destination"), mapId);
        // The raid becomes active only after the teleport and terminal succeed; tasks, respawn
        // point, fall protection and timer follow, and the entry lock comes last so the player
        // starts frozen at the spawn.
        data.activatePreparedRaid();
        LootRunNetwork.syncRaidPreparation(player, true, 99, Text.key("stage.preparing_tasks"), mapId);
        RaidTaskManager.joinRaid(player, data, mapId);
        LootRunMod.setHideoutRespawn(player);
        LootRunMod.grantFallProtection(player, RAID_FALL_PROTECTION_TICKS);
        LootRunMod.syncRaidTimer(player, data, config);
        beginRaidEntryLock(player, data, config, mapId, spawn);
    }

    /**
     * Gives up after the attempt limit: clears both per-player maps, ends data without a result,
     * closes the client screen, and releases shared state unless another online player still uses
     * the level.
     */
    private static void abortRaidPreparationTimeout(ServerPlayer player, GameData data, String mapId, String levelId) {
        // The client message falls back to the level id when the map id is null or blank.
        String safeMapId = mapId == null || mapId.isBlank() ? levelId : mapId;
        LOGGER.warn("Raid preparation timed out for player {} map {} level {} after {} attempts",
                player.m_36316_().getName(), mapId, levelId, data.pendingRaidAttempts);
        LootRunMod.removeRaidTerminals(player);
        EXTRACTION_TIMERS.remove(player.m_20148_());
        RAID_ENTRY_LOCKS.remove(player.m_20148_());
        data.endRaidWithoutResult();
        player.m_5661_(Text.tr(Text.key("message.raid_map_unavailable")), false);
        LootRunNetwork.syncRaidPreparation(player, false, 0, Text.key("stage.unavailable"), safeMapId);
        LootRunNetwork.syncRaidTimer(player, false, 0L);
        LootRunNetwork.sync(player);
        clearSharedRaidIfEmpty(player.m_20194_(), levelId, player.m_20148_());
    }

    /**
     * Returns true while the player must stay held at the anchor. The lock is dropped and false
     * returned when the player is no longer in action, the lock's level differs from
     * data.currentMap, or the player's level is not a raid dimension.
     */
    static boolean continueRaidEntryLock(ServerPlayer player, GameData data, ExtractionConfig config, int serverTick) {
        RaidEntryLock lock = RAID_ENTRY_LOCKS.get(player.m_20148_());
        if (lock == null) {
            return false;
        }
        if (!data.inAction || player.m_21224_() || lock.levelId == null || !lock.levelId.equals(data.currentMap) || !ExtractionDimensions.isRaid(player.m_284548_())) {
            RAID_ENTRY_LOCKS.remove(player.m_20148_());
            return false;
        }
        // The player is re-pinned on every call so they cannot move while chunks load.
        freezeRaidEntryPlayer(player, lock.anchor);
        boolean warmupEnabled = config != null && config.entryWarmupEnabled;
        ChunkLoadProgress progress = entryChunkProgress(
                player.m_284548_(),
                new ChunkPos(lock.anchor),
                entryWarmupChunkCountFor(config, data.raidDifficulty()),
                player.m_19879_());
        // An empty chunk list counts as ready.
        boolean chunksReady = progress.total() <= 0 || progress.loaded() >= progress.total();
        boolean serverQuiet = entryWarmupServerQuiet(config);
        boolean stableInputReady = chunksReady && serverQuiet;
        // readySinceTick marks the start of the current unbroken stretch in which chunks are
        // loaded and the server is quiet; any break resets it to -1, so stability is measured from
        // the latest stretch. The record is immutable, so each change is put back into the map.
        if (stableInputReady && lock.readySinceTick < 0) {
            lock = lock.withReadySinceTick(serverTick);
            RAID_ENTRY_LOCKS.put(player.m_20148_(), lock);
        } else if (!stableInputReady && lock.readySinceTick >= 0) {
            lock = lock.withReadySinceTick(-1);
            RAID_ENTRY_LOCKS.put(player.m_20148_(), lock);
        }
        // Example with warmup disabled: started at tick 1000 and ready from tick 1008, release
        // comes at tick 1014, where elapsed 14 is at least 10 and stable 6 is at least 6.
        int elapsedTicks = serverTick - lock.startedTick;
        boolean minWaitDone = elapsedTicks >= entryWarmupMinTicks(config);
        // Maximum wait only applies with warmup enabled; once reached, the player is released even
        // if chunks or load are not ready.
        boolean maxWaitDone = warmupEnabled && elapsedTicks >= entryWarmupMaxTicks(config);
        boolean readyStable = lock.readySinceTick >= 0
                && serverTick - lock.readySinceTick >= entryWarmupStableTicks(config);
        if (!maxWaitDone && (!chunksReady || !readyStable || !minWaitDone || !serverQuiet)) {
            // Progress is sent every 5 ticks since the lock began.
            if ((serverTick - lock.startedTick) % POST_ENTRY_PREPARATION_INTERVAL_TICKS == 0) {
                syncRaidEntryWarmup(player, lock, progress, chunksReady, serverQuiet);
            }
            return true;
        }
        // Release: the lock is removed first, then full state, a 100% ready stage, tasks and the
        // start message go to the client.
        RAID_ENTRY_LOCKS.remove(player.m_20148_());
        LootRunNetwork.sync(player);
        LootRunNetwork.syncRaidPreparation(player, false, 100, Text.key("stage.ready"), lock.mapId);
        LootRunNetwork.syncTaskTracker(player);
        RaidTaskManager.showEntryNotices(player);
        if (ExtractionService.usesDragonPortalExtraction(data)) {
            player.m_5661_(Text.tr(Text.key("message.raid_started_dragon"), config.raidDurationMinutes), false);
        } else {
            player.m_5661_(Text.tr(Text.key("message.raid_started_compact"), config.raidDurationMinutes), false);
        }
        return false;
    }

    /**
     * True only between beginRaidEntryLock and release, abort or clearing.
     */
    static boolean isEntryLocked(ServerPlayer player) {
        return player != null && RAID_ENTRY_LOCKS.containsKey(player.m_20148_());
    }

    static void clearPlayerLocks(ServerPlayer player) {
        if (player != null) {
            RAID_ENTRY_LOCKS.remove(player.m_20148_());
            EXTRACTION_TIMERS.remove(player.m_20148_());
        }
    }

    /**
     * Runs every 5th value of the player's f_19797_ counter. On ordinary maps it builds extraction
     * points incrementally while the shared state is not ready. Once data holds points and the
     * server is not busy, it loads their chunks and places carpets. Any change is published to the
     * shared state and the timer display.
     */
    static void continuePostEntryPreparation(ServerPlayer player, GameData data, ExtractionConfig config) {
        // Dragon-portal raids have no points to prepare.
        if (player == null || data == null || config == null || ExtractionService.usesDragonPortalExtraction(data)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        if (level == null) {
            return;
        }
        if (player.f_19797_ % POST_ENTRY_PREPARATION_INTERVAL_TICKS != 0) {
            return;
        }
        SharedRaidState shared = sharedRaid(player.m_20194_(), data.sessionId, data.currentMap, data.raidDifficulty());
        if (shared == null) {
            return;
        }

        boolean changed = false;
        // The build starts from the zone spawn, else the shared arrival, else the player's current
        // position.
        if (!shared.extractionPointsReady && !CustomMapManager.isCustomDimension(level.m_46472_())) {
            BlockPos spawn = shared.zone == null
                    ? (shared.arrival == null ? player.m_20183_() : shared.arrival)
                    : shared.zone.spawn();
            changed |= ExtractionService.preparePointsIncremental(level, spawn, data, config, shared);
        }
        // Without points there is nothing to load or decorate; only a completed incremental change
        // is published.
        if (data.extractionPoints.isEmpty()) {
            if (changed) {
                markSharedStateDirty(player.m_20194_());
                LootRunMod.syncRaidTimer(player, data, config);
            }
            return;
        }
        // Chunk loading and carpet placement are deferred while server load reports busy, and
        // retried on a later 5th tick.
        if (LootRunServerLoad.busy()) {
            return;
        }
        boolean extractionChunksReady = LootRunMod.forceLoadExtractionPointChunks(level, data, player.m_19879_(), config, shared);
        if (!extractionChunksReady) {
            return;
        }
        if (!ExtractionService.carpetsReady(data, config)) {
            changed |= ExtractionService.placeCarpets(level, data, config);
        }
        // A ready shared state is refreshed when something changed or its point count differs from
        // data; an unready one is refreshed only on change.
        if (shared.extractionPointsReady && (changed || shared.extractionPoints.size() != data.extractionPoints.size())) {
            shared.extractionPoints = ExtractionService.copyPoints(data.extractionPoints);
            shared.extractionPointsReady = true;
            markSharedStateDirty(player.m_20194_());
            LootRunMod.syncRaidTimer(player, data, config);
        } else if (changed) {
            shared.extractionPoints = ExtractionService.copyPoints(data.extractionPoints);
            markSharedStateDirty(player.m_20194_());
            LootRunMod.syncRaidTimer(player, data, config);
        }
    }

    /**
     * Creates the shared state on first use. A blank session id yields a new random key on each
     * call, so such a caller gets a fresh entry each time; a blank level id returns null.
     */
    static SharedRaidState sharedRaid(MinecraftServer server, String sessionId, String levelId, int difficulty) {
        String key = sharedRaidKey(sessionId, levelId, difficulty, true);
        return key == null ? null : RaidSharedStateSavedData.get(server).state(key, true);
    }

    /**
     * Looks up without creating; returns null for a blank session or level, or when no state
     * exists under the key.
     */
    static SharedRaidState peekSharedRaid(MinecraftServer server, String sessionId, String levelId, int difficulty) {
        String key = sharedRaidKey(sessionId, levelId, difficulty, false);
        return key == null ? null : RaidSharedStateSavedData.get(server).state(key, false);
    }

    static boolean raidExpired(GameData data, ExtractionConfig config) {
        // Computed in long arithmetic; example: 30 minutes gives 30*60*20 = 36000 ticks of raid
        // time.
        return data.raidElapsedTicks >= config.raidDurationMinutes * 60L * 20L;
    }

    /**
     * Clears both per-player maps before handing the player to the active-raid failure handling.
     */
    static void killPlayerForRaidTimeout(ServerPlayer player, GameData data) {
        if (player == null || data == null) {
            return;
        }
        EXTRACTION_TIMERS.remove(player.m_20148_());
        RAID_ENTRY_LOCKS.remove(player.m_20148_());
        player.m_5661_(Text.tr(Text.key("message.raid_time_expired")), true);
        LootRunServerEvents.failActiveRaid(player);
    }

    /**
     * Success settlement; nothing happens when beginSettlement returns false, so a second trigger
     * for the same raid does nothing.
     */
    static void settleSuccess(ServerPlayer player, GameData data, ExtractionConfig config) {
        if (!data.beginSettlement()) {
            return;
        }
        RAID_ENTRY_LOCKS.remove(player.m_20148_());
        EXTRACTION_TIMERS.remove(player.m_20148_());
        // Tasks are paid before the loot leaves the inventory, since collect and extract_item
        // count the items the player carries out.
        RaidTaskManager.settleSuccess(player, data);
        // Loot removal is skipped when player.m_7500_() is true, so an empty list is recorded.
        List<ItemStack> loot = player.m_7500_()
                ? List.of()
                : LootRunMod.removeRaidLootFromInventory(player, data, config);
        LootRunMod.removeRaidTerminals(player);
        // Level and session are read before finishSuccess so the cleanup and task leave below use
        // this raid's values.
        String levelId = data.currentMap;
        String taskSession = data.sessionId;
        data.finishSuccess(loot);
        // World cleanup (carpets, spawned guards, custom map reset) runs only when no other online
        // player is still in action on this level.
        if (!hasActiveRaidMemberExcept(player.m_20194_(), levelId, player.m_20148_())) {
            ExtractionService.cleanupCarpetsEverywhere(player, data);
            ExtractionService.cleanupSpawnedGuards(player, data);
            LootRunMod.requestCustomMapReset(player.m_20194_(), levelId);
        }
        data.extractionPoints.clear();
        data.spawnedEntityUuids.clear();
        data.save();
        LootRunMod.syncPlayerInventory(player);
        LootRunNetwork.sync(player);
        LootRunNetwork.syncRaidTimer(player, false, 0L);
        player.m_5661_(Text.tr(Text.key("message.extraction_success")), false);
        clearSharedRaidIfEmpty(player.m_20194_(), levelId, player.m_20148_());
        RaidTaskManager.leave(player, taskSession);
    }

    /**
     * Ends a raid with no success or failure record, for example from preparation when the player
     * check fails. The level falls back to the pending level for players who never entered, so
     * shared state can still be released.
     */
    static void endRaidWithoutResult(ServerPlayer player, GameData data) {
        EXTRACTION_TIMERS.remove(player.m_20148_());
        RAID_ENTRY_LOCKS.remove(player.m_20148_());
        String levelId = data.currentMap != null && !data.currentMap.isBlank() ? data.currentMap : data.pendingRaidLevelId;
        // Insured items are recovered before terminals are removed and data is ended; the count is
        // reported only when positive.
        int recovered = LootRunMod.recoverInsuredItems(player, data);
        String taskSession = data.sessionId;
        LootRunMod.removeRaidTerminals(player);
        if (!hasActiveRaidMemberExcept(player.m_20194_(), levelId, player.m_20148_())) {
            ExtractionService.cleanupCarpetsEverywhere(player, data);
            ExtractionService.cleanupSpawnedGuards(player, data);
            LootRunMod.requestCustomMapReset(player.m_20194_(), levelId);
        }
        data.endRaidWithoutResult();
        if (recovered > 0) {
            player.m_5661_(Text.tr(Text.key("message.insurance_recovered"), recovered), false);
        }
        LootRunMod.syncPlayerInventory(player);
        LootRunNetwork.sync(player);
        LootRunNetwork.syncRaidTimer(player, false, 0L);
        LootRunNetwork.syncRaidPreparation(player, false, 100, Text.key("stage.ready"), levelId);
        clearSharedRaidIfEmpty(player.m_20194_(), levelId, player.m_20148_());
        RaidTaskManager.leave(player, taskSession);
    }

    /**
     * Failure ending where the caller supplies the recovered count and the lost items. The task
     * summary is captured before finishFailure records the loss.
     */
    static void failRaidWithResult(ServerPlayer player, GameData data, int recovered, List<ItemStack> lostItems) {
        if (player == null || data == null) {
            return;
        }
        EXTRACTION_TIMERS.remove(player.m_20148_());
        RAID_ENTRY_LOCKS.remove(player.m_20148_());
        String levelId = data.currentMap != null && !data.currentMap.isBlank() ? data.currentMap : data.pendingRaidLevelId;
        String taskSession = data.sessionId;
        LootRunMod.removeRaidTerminals(player);
        if (!hasActiveRaidMemberExcept(player.m_20194_(), levelId, player.m_20148_())) {
            ExtractionService.cleanupCarpetsEverywhere(player, data);
            ExtractionService.cleanupSpawnedGuards(player, data);
            LootRunMod.requestCustomMapReset(player.m_20194_(), levelId);
        }
        RaidTaskManager.captureSummary(player, data);
        data.finishFailure(lostItems);
        if (recovered > 0) {
            player.m_5661_(Text.tr(Text.key("message.insurance_recovered"), recovered), false);
        }
        LootRunMod.syncPlayerInventory(player);
        LootRunNetwork.sync(player);
        LootRunNetwork.syncRaidTimer(player, false, 0L);
        LootRunNetwork.syncRaidPreparation(player, false, 100, Text.key("stage.ready"), levelId);
        clearSharedRaidIfEmpty(player.m_20194_(), levelId, player.m_20148_());
        RaidTaskManager.leave(player, taskSession);
    }

    /**
     * Only the in-memory maps are cleared; GameData and shared state are left as they are.
     */
    static void onPlayerLoggedOut(ServerPlayer player) {
        EXTRACTION_TIMERS.remove(player.m_20148_());
        RAID_ENTRY_LOCKS.remove(player.m_20148_());
    }

    /**
     * Drops every player's countdown and entry lock at once.
     */
    static void clear() {
        EXTRACTION_TIMERS.clear();
        RAID_ENTRY_LOCKS.clear();
    }

    /**
     * The lock's start tick comes from the server tick counter, or from the player's f_19797_ when
     * no server is available; readySinceTick starts at -1 (not ready). The initial chunk request
     * and the freeze happen immediately so the first frame is already locked.
     */
    private static void beginRaidEntryLock(ServerPlayer player, GameData data, ExtractionConfig config, String mapId, BlockPos spawn) {
        int now = player.m_20194_() == null ? player.f_19797_ : player.m_20194_().m_129921_();
        RAID_ENTRY_LOCKS.put(player.m_20148_(), new RaidEntryLock(data.currentMap, mapId, spawn.m_7949_(), now, -1));
        ChunkLoadProgress progress = entryChunkProgress(
                player.m_284548_(),
                new ChunkPos(spawn),
                entryWarmupChunkCountFor(config, data.raidDifficulty()),
                player.m_19879_());
        LootRunNetwork.syncRaidPreparation(
                player,
                true,
                LootRunMod.loadingProgressBetween(94, 5, new LootRunMod.ChunkLoadProgress(
                        progress.loaded(),
                        progress.total())),
                Text.key("stage.stabilizing_destination"),
                mapId,
                Text.key("stage.detail.spawn_chunks"),
                progress.loaded(),
                progress.total());
        freezeRaidEntryPlayer(player, spawn);
    }

    /**
     * While spawn chunks are loading, shows chunk progress; after that it shows 99% with either
     * the destination or the server-load stage, depending on serverQuiet.
     */
    private static void syncRaidEntryWarmup(
            ServerPlayer player,
            RaidEntryLock lock,
            ChunkLoadProgress spawnProgress,
            boolean spawnChunksReady,
            boolean serverQuiet) {
        if (!spawnChunksReady) {
            LootRunNetwork.syncRaidPreparation(
                    player,
                    true,
                    LootRunMod.loadingProgressBetween(94, 3, new LootRunMod.ChunkLoadProgress(
                            spawnProgress.loaded(),
                            spawnProgress.total())),
                    Text.key("stage.stabilizing_destination"),
                    lock.mapId,
                    Text.key("stage.detail.spawn_chunks"),
                    spawnProgress.loaded(),
                    spawnProgress.total());
        } else {
            LootRunNetwork.syncRaidPreparation(
                    player,
                    true,
                    99,
                    serverQuiet ? Text.key("stage.stabilizing_destination") : Text.key("stage.stabilizing_server"),
                    lock.mapId);
        }
    }

    /**
     * Immutable lock record; withReadySinceTick returns a copy, so callers must put it back into
     * RAID_ENTRY_LOCKS.
     */
    private record RaidEntryLock(String levelId, String mapId, BlockPos anchor, int startedTick, int readySinceTick) {
        private RaidEntryLock withReadySinceTick(int tick) {
            return new RaidEntryLock(levelId, mapId, anchor, startedTick, tick);
        }
    }

    /**
     * Local loaded/total pair, converted to and from LootRunMod.ChunkLoadProgress where needed.
     */
    private record ChunkLoadProgress(int loaded, int total) {
    }

    /**
     * Scans online players, loading each one's GameData read-only; only players in action on the
     * level count, not those still preparing. A null or blank level returns false, which lets
     * callers run world cleanup.
     */
    static boolean hasActiveRaidMemberExcept(MinecraftServer server, String levelId, UUID ignoredPlayerId) {
        if (server == null || levelId == null || levelId.isBlank()) {
            return false;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (ignoredPlayerId != null && player.m_20148_().equals(ignoredPlayerId)) {
                continue;
            }
            GameData readOnly = GameData.loadReadOnly(player);
            if (levelId.equals(readOnly.currentMap) && readOnly.inAction) {
                return true;
            }
        }
        return false;
    }

    static void clearSharedRaidIfEmpty(MinecraftServer server, String levelId) {
        clearSharedRaidIfEmpty(server, levelId, null);
    }

    /**
     * Keeps the shared state while any other online player is in action on, or preparing for, the
     * level. Otherwise every key tied to the level is removed. Example: level raid_a removes
     * raid_a, raid_a#x and abc#raid_a#2.
     */
    static void clearSharedRaidIfEmpty(MinecraftServer server, String levelId, UUID ignoredPlayerId) {
        if (server == null || levelId == null || levelId.isBlank()) {
            return;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (ignoredPlayerId != null && player.m_20148_().equals(ignoredPlayerId)) {
                continue;
            }
            GameData readOnly = GameData.loadReadOnly(player);
            if (levelId.equals(readOnly.currentMap) && (readOnly.inAction || readOnly.isPreparingRaid())) {
                return;
            }
            if (levelId.equals(readOnly.pendingRaidLevelId) && readOnly.isPreparingRaid()) {
                return;
            }
        }
        RaidSharedStateSavedData.get(server).removeIf(key -> key.equals(levelId)
                || key.startsWith(levelId + "#")
                || key.contains("#" + levelId + "#"));
    }

    // Keys have the form "session#level#difficulty"; a blank session gets a fresh random id when creating.
    private static String sharedRaidKey(String sessionId, String levelId, int difficulty, boolean createIfBlankSession) {
        // Difficulty is clamped, so out-of-range values map onto the same key as their clamped
        // value.
        String id = sessionId;
        if (id == null || id.isBlank()) {
            if (!createIfBlankSession) {
                return null;
            }
            id = UUID.randomUUID().toString();
        }
        if (levelId == null || levelId.isBlank()) {
            return null;
        }
        return id + "#" + levelId + "#" + RaidDifficultyMath.clamp(difficulty);
    }

    /**
     * Marks the saved data for persistence; a null server is ignored.
     */
    static void markSharedStateDirty(MinecraftServer server) {
        if (server != null) {
            RaidSharedStateSavedData.get(server).touch();
        }
    }

    /**
     * Zeroes velocity and calls m_183634_ every time, but moves the player only when the string
     * form of their dimension id equals data.currentMap. The move targets the block centre and
     * keeps rotation; example: anchor 10,64,-3 gives 10.5,64,-2.5.
     */
    private static void freezeRaidEntryPlayer(ServerPlayer player, BlockPos anchor) {
        player.m_20334_(0.0, 0.0, 0.0);
        player.m_183634_();
        if (anchor != null && player.m_284548_().m_46472_().m_135782_().toString().equals(GameData.loadReadOnly(player).currentMap)) {
            double targetX = anchor.m_123341_() + 0.5;
            double targetY = anchor.m_123342_();
            double targetZ = anchor.m_123343_() + 0.5;
            player.f_8906_.m_9774_(targetX, targetY, targetZ, player.m_146908_(), player.m_146909_());
        }
    }

    /**
     * A null level or centre gives 0/0, which continueRaidEntryLock counts as ready. The count is
     * at least 1, and at most 6 ticket requests are made per call.
     */
    private static ChunkLoadProgress entryChunkProgress(ServerLevel level, ChunkPos center, int targetChunkCount, int ticketId) {
        if (level == null || center == null) {
            return new ChunkLoadProgress(0, 0);
        }
        List<ChunkPos> chunks = RaidMapService.arrivalChunks(center, Math.max(1, targetChunkCount));
        LootRunMod.ChunkLoadProgress progress = RaidMapService.requestChunkTickets(level, chunks, ticketId, RAID_ENTRY_CHUNK_LOADS_PER_TICK);
        return new ChunkLoadProgress(progress.loaded(), progress.total());
    }

    /**
     * Example with entryChunkCount 16: difficulty 0 or 1 gives 1, 2 gives 4, 3 gives 9, higher
     * gives 16. A configured 0 or a null config gives 1.
     */
    private static int entryChunkCountFor(ExtractionConfig config, int difficulty) {
        int configured = Math.max(1, config == null ? 1 : config.entryChunkCount);
        return switch (RaidDifficultyMath.clamp(difficulty)) {
            case 0, 1 -> 1;
            case 2 -> Math.min(configured, 4);
            case 3 -> Math.min(configured, 9);
            default -> configured;
        };
    }

    /**
     * With warmup enabled the area is the larger of the base count and the configured warmup
     * count, never below 1.
     */
    private static int entryWarmupChunkCountFor(ExtractionConfig config, int difficulty) {
        int base = entryChunkCountFor(config, difficulty);
        if (config == null || !config.entryWarmupEnabled) {
            return base;
        }
        return Math.max(base, Math.max(1, config.entryWarmupChunkCount));
    }

    private static int entryWarmupMinTicks(ExtractionConfig config) {
        if (config == null || !config.entryWarmupEnabled) {
            return RAID_ENTRY_LOCK_MIN_TICKS;
        }
        return Math.max(0, config.entryWarmupMinTicks);
    }

    /**
     * Example with warmup enabled, min 20 and max 10: 21 is used, so the maximum always exceeds
     * the minimum.
     */
    private static int entryWarmupMaxTicks(ExtractionConfig config) {
        if (config == null || !config.entryWarmupEnabled) {
            return Integer.MAX_VALUE;
        }
        return Math.max(entryWarmupMinTicks(config) + 1, config.entryWarmupMaxTicks);
    }

    private static int entryWarmupStableTicks(ExtractionConfig config) {
        if (config == null || !config.entryWarmupEnabled) {
            return RAID_ENTRY_CHUNKS_STABLE_TICKS;
        }
        return Math.max(0, config.entryWarmupStableTicks);
    }

    /**
     * Quiet when observed milliseconds per tick is at most the larger of 50 and the configured
     * limit; example: a configured 40 still uses 50, which is the 20-ticks-per-second budget.
     */
    private static boolean entryWarmupServerQuiet(ExtractionConfig config) {
        if (config == null || !config.entryWarmupEnabled) {
            return true;
        }
        return LootRunServerLoad.observedMspt() <= Math.max(50.0, config.entryWarmupBusyMspt);
    }
}
