/*
 * Keeps an in-memory table of active raids keyed by session id, each holding its task states,
 * per-player tracker choices, records of placed blocks, spawned entity ids and pending-sync flags.
 * The first player to join builds the raid, with one weighted main task plus accepted contracts
 * from session members. Later joins, reconnects, disconnects and leaves update the same shared
 * entry. The server tick runs task-point spawning on a retry schedule, ticks task runtime and
 * writes snapshots after a delay. flushPendingClientSync drains the dirty flags under a per-call
 * budget. Snapshots let reconnect rebuild a raid that is no longer in memory, and the last
 * player's leave triggers cleanup, which restores blocks, discards entities and deletes the
 * snapshot.
 */
package com.mivinor.lootrun;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class RaidTaskManager {
    /**
     * Shared by every static method here and keyed by session id. tick and flushPendingClientSync
     * iterate a copy of the values, so raids can be added or removed during a pass.
     */
    private static final Map<String, Raid> RAIDS = new HashMap<>();
    /**
     * All delays below count server ticks, at 20 ticks per second. So 5 ticks is a quarter second,
     * 40 ticks is 2 seconds, 60 ticks is 3 seconds and 600 ticks is 30 seconds.
     */
    private static final int TASK_SCHEDULER_INTERVAL_TICKS = 5;
    private static final int TASK_POINT_RETRY_TICKS = 40;
    private static final int INITIAL_TASK_PREP_DELAY_TICKS = 40;
    private static final int SNAPSHOT_FLUSH_DELAY_TICKS = 60;
    private static final int SNAPSHOT_FORCE_INTERVAL_TICKS = 600;
    private static final int TEAM_POSITION_SYNC_INTERVAL_TICKS = 10;
    private static final int TEAM_POSITION_SYNC_BUSY_INTERVAL_TICKS = 20;
    /**
     * Shared by all raids. It holds back the server-wide team position sync until this tick is
     * reached, so the sync runs at most once per 10 ticks, or once per 20 while the server is
     * busy.
     */
    private static long nextTeamPositionClientSyncTick;
    private RaidTaskManager() {
    }

    /**
     * computeIfAbsent builds the raid only for the first joiner of a session, and later joiners
     * reuse it. createRaid reads accepted contracts before they are cleared and saved below, so
     * this order decides whether contracts reach the raid.
     */
    public static void joinRaid(ServerPlayer player, GameData data, String mapId) {
        Raid raid = RAIDS.computeIfAbsent(data.sessionId, id -> createRaid(id, mapId, player));
        raid.players.add(player.m_20148_());
        // putIfAbsent keeps the first recorded position as the radar anchor if the player is
        // already known to the raid.
        raid.radarAnchors.putIfAbsent(player.m_20148_(), player.m_20183_().m_7949_());
        data.acceptedContracts.clear();
        data.save();
        // New players default to tracking the first task, which is the main task when one was
        // chosen. With no tasks they track the empty id.
        raid.tracked.putIfAbsent(player.m_20148_(), raid.tasks.isEmpty() ? "" : raid.tasks.get(0).config.id);
        raid.trackerSelections.putIfAbsent(player.m_20148_(), TrackerSelection.task(raid.tracked.getOrDefault(player.m_20148_(), "")));
        markInventoryDirty(player);
        ServerLevel taskLevel = raidLevel(raid);
        int tick = player.m_20194_().m_129921_();
        // A freshly built raid sets its first spawn tick 40 ticks ahead, so the first joiner
        // normally skips this. The player's own level stands in when the raid dimension cannot be
        // resolved.
        if (hasDuePendingTaskSpawn(raid, tick)) {
            spawnPendingTasks(taskLevel == null ? player.m_284548_() : taskLevel, raid, tick);
        }
        RaidTaskTrackerService.updateTaskMobGlowing(taskLevel == null ? player.m_284548_() : taskLevel, raid);
        LootRunNetwork.syncTaskTracker(player);
        // markDirty stamps lastDirtyTick, and persistSnapshot writes straight away and then clears
        // the dirty flag again.
        markDirty(raid);
        persistSnapshot(raid);
    }

    public static void showEntryNotices(ServerPlayer player) {
        Raid raid = raid(player);
        if (raid == null) {
            return;
        }
        showTaskPointHint(player, raid);
        showStartTitle(player, raid);
    }

    /**
     * Unlike joinRaid, this does not clear contracts or spawn pending tasks. It reuses the
     * in-memory raid or rebuilds one from its snapshot, and does nothing when neither exists.
     */
    public static void reconnect(ServerPlayer player, GameData data) {
        Raid raid = restoreOrGet(player, data);
        if (raid == null) {
            return;
        }
        raid.players.add(player.m_20148_());
        raid.radarAnchors.putIfAbsent(player.m_20148_(), player.m_20183_().m_7949_());
        raid.tracked.putIfAbsent(player.m_20148_(), raid.tasks.isEmpty() ? "" : raid.tasks.get(0).config.id);
        raid.trackerSelections.putIfAbsent(player.m_20148_(), TrackerSelection.task(raid.tracked.getOrDefault(player.m_20148_(), "")));
        RaidTaskTrackerService.updateTaskMobGlowing(raidLevel(raid), raid);
        markInventoryDirty(player);
        persistSnapshot(raid);
    }

    /**
     * The player stays in players and radarAnchors, so membership and anchor survive a reconnect.
     * Tracker state is dropped and reconnect re-creates it from defaults.
     */
    public static void disconnect(ServerPlayer player) {
        Raid raid = raid(player);
        if (raid == null || player == null) {
            return;
        }
        raid.radarViewers.remove(player.m_20148_());
        raid.trackerSelections.remove(player.m_20148_());
        raid.tracked.remove(player.m_20148_());
        RaidTaskTrackerService.updateTaskMobGlowing(raidLevel(raid), raid);
        markDirty(raid);
        persistSnapshot(raid);
    }

    /**
     * Returns a raid whose task list has the main task first, when there is one, followed by side
     * tasks taken from members' accepted contracts. The raid is not registered here, because the
     * caller's computeIfAbsent does that.
     */
    private static Raid createRaid(String id, String mapId, ServerPlayer first) {
        GameData firstData = GameData.load(first);
        RaidProfile profile = RaidProfile.forDifficulty(firstData.raidDifficulty());
        Raid raid = new Raid(first.m_20194_(), id, mapId, first.m_9236_().m_46472_().m_135782_().toString(), first.m_20194_().m_129921_(), raidAnchor(firstData, first.m_20183_()), profile);
        // Session players are the online players whose saved session id matches. playerCount is
        // never below 1, so task filters see at least one player.
        List<ServerPlayer> sessionPlayers = first.m_20194_().m_6846_().m_11314_().stream().filter(other -> id.equals(GameData.load(other).sessionId)).toList();
        int playerCount = Math.max(1, sessionPlayers.size());
        List<String> mapTags = MapDescriptionManager.tags(mapId);
        boolean customDimension = CustomMapManager.isCustomDimension(first.m_9236_().m_46472_());
        List<TaskConfig> eligible = TaskRegistry.all().stream().filter(TaskConfig::requiredModsLoaded).filter(task -> task.appliesTo(mapId, playerCount, mapTags)).filter(task -> !customDimension || !task.customDimensionsRemoved).toList();
        boolean skipMainTask = customDimension && LootRunForgeConfig.disableMainTasksInCustomMaps();
        // Worked example: with a main slot the limit is 6, so the main task plus up to 5
        // contracts. If main tasks are disabled here the limit is 5, all contracts. If the main
        // slot exists but no main task qualifies, contracts can fill all 6.
        int taskLimit = (skipMainTask ? 0 : 1) + 5;
        // The forced main id is consumed only when a main task is allowed. It replaces the
        // weighted roll but still has to pass the checks below.
        String forced = skipMainTask ? "" : TaskRegistry.consumeForcedNextMain();
        TaskConfig main = skipMainTask ? null : forced.isBlank() ? weighted(eligible.stream().filter(RaidTaskManager::canEnterMainPool).filter(task -> task.matchesDimension(raid.dimension)).toList(), first.m_217043_().m_188503_(Integer.MAX_VALUE)) : TaskRegistry.get(forced);
        // Re-validates whichever main was picked, including a forced one, against mods, map,
        // player count, dimension and main-pool rules. Any failure leaves the raid without a main
        // task.
        if (main != null && (!main.requiredModsLoaded() || !main.appliesTo(mapId, playerCount, mapTags, raid.dimension) || !canEnterMainPool(main) || (customDimension && main.customDimensionsRemoved))) {
            main = null;
        }
        if (main != null) {
            raid.tasks.add(new TaskState(main.snapshot()));
        }
        // ids stops a task id from being added twice. exclusive gathers the exclusive tags of
        // chosen tasks, so a contract sharing any of those tags is rejected.
        Set<String> ids = new HashSet<>();
        Set<String> exclusive = new HashSet<>();
        if (main != null) {
            ids.add(main.id);
            exclusive.addAll(main.exclusive_tags);
        }
        for (ServerPlayer member : sessionPlayers) {
            GameData memberData = GameData.load(member);
            if (!id.equals(memberData.sessionId)) {
                continue;
            }
            for (String contractId : memberData.acceptedContracts) {
                // Contracts are taken first come, first served, in player order and then contract
                // order, until the task list reaches taskLimit.
                if (raid.tasks.size() < taskLimit && !ids.contains(contractId)) {
                    TaskConfig task = TaskRegistry.get(contractId);
                    // A contract must be able to act as a side task, stay under its per-raid
                    // maximum, and share no exclusive tag with tasks already chosen. Only one
                    // high_risk category task is allowed per raid.
                    if (task != null
                            && task.requiredModsLoaded()
                            && task.appliesTo(mapId, playerCount, mapTags, raid.dimension)
                            && task.canBeSide()
                            && (!customDimension || !task.customDimensionsRemoved)
                            && task.exclusive_tags.stream().noneMatch(exclusive::contains)
                            && !maxPerRaidReached(raid, task)
                            && (!"high_risk".equals(task.category) || raid.tasks.stream().noneMatch(state -> "high_risk".equals(state.config.category)))) {
                        raid.tasks.add(new TaskState(task.snapshot()));
                        ids.add(task.id);
                        exclusive.addAll(task.exclusive_tags);
                    }
                }
            }
        }
        // The first spawn attempt waits 40 ticks after creation.
        raid.nextTaskSpawnTick = first.m_20194_().m_129921_() + INITIAL_TASK_PREP_DELAY_TICKS;
        return raid;
    }

    /**
     * Worked example: weights 3, 0 and 2 count as 3, 1 and 2, because each weight is raised to at
     * least 1, so the total is 6. Seed 10 gives roll 4; subtracting 3 leaves 1, subtracting 1
     * leaves 0, subtracting 2 leaves -2, so the third task wins. floorMod keeps the roll in 0 to
     * total minus 1 even for a negative seed.
     */
    private static TaskConfig weighted(List<TaskConfig> pool, int seed) {
        if (pool.isEmpty()) {
            return null;
        }
        int total = pool.stream().mapToInt(task -> Math.max(1, task.weight)).sum();
        int roll = Math.floorMod(seed, total);
        for (TaskConfig task : pool) {
            roll -= Math.max(1, task.weight);
            if (roll < 0) {
                return task;
            }
        }
        return pool.get(0);
    }

    private static boolean canEnterMainPool(TaskConfig task) {
        return task != null && "main".equals(task.category) && task.canBeMain();
    }

    /**
     * A max_per_raid of zero or below counts as 1. The count is of tasks with the same id that are
     * already in the raid.
     */
    private static boolean maxPerRaidReached(Raid raid, TaskConfig task) {
        int max = Math.max(1, task.max_per_raid);
        long count = raid.tasks.stream().filter(state -> state.config.id.equals(task.id)).count();
        return count >= max;
    }

    /**
     * Returns true when any task state changed. A busy server or extraction points that are not
     * ready push the next attempt 40 ticks ahead without touching any task.
     */
    private static boolean spawnPendingTasks(ServerLevel level, Raid raid, int tick) {
        if (level == null || raid == null) {
            return false;
        }
        if (LootRunServerLoad.busy()) {
            raid.nextTaskSpawnTick = tick + TASK_POINT_RETRY_TICKS;
            return false;
        }
        if (!extractionPlanningReady(level, raid)) {
            raid.nextTaskSpawnTick = tick + TASK_POINT_RETRY_TICKS;
            return false;
        }
        boolean changed = false;
        RaidTaskPlanner.PlanResult planning = RaidTaskPlanner.planPendingTasks(level, raid);
        // The planner sorts tasks into three groups. Invalid tasks are cancelled, newly resolved
        // block tasks get their block placed, and players are told about each task that fell back
        // to another point.
        for (TaskState task : planning.invalidTasks()) {
            RaidTaskRuntimeService.cancelUnsafeTask(level, raid, task);
            changed = true;
        }
        for (TaskState task : planning.newlyResolvedTasks()) {
            if (activeInRaid(raid, task) && requiresTaskBlock(task)) {
                // placeTaskBlock reports no result, so a growing placedBlocks list is how this
                // code tells that a block record was added.
                int placedBefore = raid.placedBlocks.size();
                RaidTaskExecutor.placeTaskBlock(level, raid, task);
                changed = true;
                if (raid.placedBlocks.size() != placedBefore) {
                    markDirty(raid);
                }
            }
        }
        for (TaskState task : planning.fallbackTasks()) {
            for (ServerPlayer player : players(level.m_7654_(), raid)) {
                player.m_5661_(Text.tr(Text.key("message.task_point_fallback"), Text.taskText(task.config.name)), false);
            }
        }
        for (TaskState task : raid.tasks) {
            if (!activeInRaid(raid, task)) {
                continue;
            }
            // Point-based tasks whose point is not resolved yet are left to a later planning pass.
            if (Set.of("defend", "interact", "explore", "loot_container").contains(task.config.type)
                    && task.runtimePoint == null) {
                continue;
            }
            if (Set.of("hunt", "squad_kill").contains(task.config.type) && task.runtimePoint == null) {
                continue;
            }
            // A squad is spawned only once. If spawning leaves squadSpawned false, the task's
            // location is reset so the planner looks for a new point.
            if ("squad_kill".equals(task.config.type)) {
                if (!task.squadSpawned) {
                    RaidTaskExecutor.spawnSquad(level, raid, task);
                    if (!task.squadSpawned) {
                        retryTaskLocation(raid, task);
                        changed = true;
                    } else {
                        changed = true;
                    }
                }
                continue;
            }
            if (needsTaskBlockPlacement(raid, task)) {
                int placedBefore = raid.placedBlocks.size();
                RaidTaskExecutor.placeTaskBlock(level, raid, task);
                if (raid.placedBlocks.size() != placedBefore) {
                    changed = true;
                }
            }
            // A failed hunt spawn also resets the location. continue skips the changed-marking
            // branch below for that task.
            if ("hunt".equals(task.config.type) && task.spawnedEntity == null
                    && !RaidTaskExecutor.spawnHuntTarget(level, raid, task)) {
                retryTaskLocation(raid, task);
                changed = true;
                continue;
            }
            if ("hunt".equals(task.config.type) && task.spawnedEntity != null) {
                changed = true;
            }
        }
        // The schedule is set 40 ticks ahead while work remains, and to 0 when none does. A 0 is
        // never greater than the current tick, so work that appears later is due at once.
        raid.nextTaskSpawnTick = hasPendingTaskSpawn(raid) ? tick + TASK_POINT_RETRY_TICKS : 0L;
        if (changed) {
            markDirty(raid);
            markTaskTrackersDirty(raid);
            RaidTaskTrackerService.syncRadarViewers(raid);
        }
        return changed;
    }

    /**
     * Custom dimensions and unresolved raids never wait. Otherwise the loop returns on its first
     * online player, so that player's dragon-portal mode, usable points or shared raid state
     * decides. With no online players it returns true.
     */
    private static boolean extractionPlanningReady(ServerLevel level, Raid raid) {
        if (level == null || raid == null || raid.server == null || CustomMapManager.isCustomDimension(level.m_46472_())) {
            return true;
        }
        for (ServerPlayer player : players(level.m_7654_(), raid)) {
            GameData data = GameData.load(player);
            if (ExtractionService.usesDragonPortalExtraction(data)) {
                return true;
            }
            if (ExtractionService.pointsAreUsable(data, ExtractionConfig.load(level.m_7654_()))) {
                return true;
            }
            SharedRaidState shared = RaidSessionService.peekSharedRaid(raid.server, data.sessionId, data.currentMap, data.raidDifficulty());
            return shared == null || shared.extractionPointsReady;
        }
        return true;
    }

    /**
     * A task is inactive when it is cancelled or its config does not match the raid's dimension. A
     * null raid is checked against the empty dimension.
     */
    static boolean activeInRaid(Raid raid, TaskState task) {
        return task != null && !task.cancelled && task.config.matchesDimension(raid == null ? "" : raid.dimension);
    }

    static boolean requiresTaskBlock(TaskState task) {
        return task != null && task.config != null && Set.of("defend", "interact", "loot_container").contains(task.config.type);
    }

    /**
     * Does work only on ticks that are multiples of 5. Raids whose level is not loaded, or whose
     * members are all offline, are skipped entirely, so they neither spawn, tick nor persist until
     * someone returns.
     */
    public static void tick(MinecraftServer server) {
        if (RAIDS.isEmpty()) {
            return;
        }
        int tick = server.m_129921_();
        if (tick % TASK_SCHEDULER_INTERVAL_TICKS != 0) {
            return;
        }
        boolean serverBusy = LootRunServerLoad.busy();
        for (Raid raid : new ArrayList<>(RAIDS.values())) {
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.m_135820_(raid.dimension)));
            if (level == null) {
                continue;
            }
            List<ServerPlayer> players = players(server, raid);
            if (players.isEmpty()) {
                continue;
            }
            if (hasDuePendingTaskSpawn(raid, tick)) {
                boolean spawnedOrChanged = spawnPendingTasks(level, raid, tick);
                // Glowing is refreshed only after a spawn pass that changed something, and never
                // while the server is busy.
                if (spawnedOrChanged && !serverBusy) {
                    RaidTaskTrackerService.updateTaskMobGlowing(level, raid);
                }
            }
            if (RaidTaskRuntimeService.tickRaid(level, raid, players, tick)) {
                markDirty(raid);
            }
            // Every multiple of 20 is also a multiple of 5, so this runs once per second when the
            // server is not busy.
            if (!serverBusy && tick % 20 == 0) {
                RaidTaskTrackerService.showTaskParticles(level, raid);
            }
            persistSnapshotIfDirty(raid, tick, false);
        }
    }

    /**
     * budget is shared across all raids in one call. Each radar sync costs 1, and each online
     * tracked player costs 1. Offline players are dropped without cost, and players not reached
     * stay pending for a later call.
     */
    public static void flushPendingClientSync(MinecraftServer server) {
        if (server == null || RAIDS.isEmpty()) {
            return;
        }
        int budget = LootRunServerLoad.taskSyncBudget();
        if (budget <= 0) {
            return;
        }
        for (Raid raid : new ArrayList<>(RAIDS.values())) {
            if (budget <= 0) {
                break;
            }
            if (raid.pendingRadarSync && budget > 0) {
                RaidTaskTrackerService.syncRadarViewers(raid);
                raid.pendingRadarSync = false;
                budget--;
            }
            if (!raid.pendingTaskTrackerPlayers.isEmpty() && budget > 0) {
                for (UUID playerId : new ArrayList<>(raid.pendingTaskTrackerPlayers)) {
                    if (budget <= 0) {
                        break;
                    }
                    ServerPlayer player = server.m_6846_().m_11259_(playerId);
                    if (player != null) {
                        LootRunNetwork.syncTaskTracker(player);
                        budget--;
                    }
                    raid.pendingTaskTrackerPlayers.remove(playerId);
                }
            }
        }
        int tick = server.m_129921_();
        // The team position sync needs only a positive budget and uses none of it. A pending flag
        // on any raid triggers one server-wide sync, and all flags are cleared first.
        if (budget > 0 && tick >= nextTeamPositionClientSyncTick && pendingTeamPositionSyncs() > 0) {
            for (Raid raid : RAIDS.values()) {
                raid.pendingTeamPositionSync = false;
            }
            RaidTaskTrackerService.syncTeamPositions(server);
            nextTeamPositionClientSyncTick = tick + (LootRunServerLoad.busy()
                    ? TEAM_POSITION_SYNC_BUSY_INTERVAL_TICKS
                    : TEAM_POSITION_SYNC_INTERVAL_TICKS);
        }
    }

    /**
     * True when any active, unfinished task still lacks a point, a placed block, a hunt target or
     * a spawned squad.
     */
    private static boolean hasPendingTaskSpawn(Raid raid) {
        for (TaskState task : raid.tasks) {
            if (!activeInRaid(raid, task)) {
                continue;
            }
            if (task.completed || task.failed) {
                continue;
            }
            if (Set.of("defend", "interact", "explore", "loot_container").contains(task.config.type) && task.runtimePoint == null) {
                return true;
            }
            if (needsTaskBlockPlacement(raid, task)) {
                return true;
            }
            if ("hunt".equals(task.config.type) && task.spawnedEntity == null) {
                return true;
            }
            if ("squad_kill".equals(task.config.type) && !task.squadSpawned) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears everything tied to the old location, then removes generated point entries keyed by
     * the task id or the id followed by an underscore. For id t1 that means t1, t1_hunt, t1_squad
     * and t1_0.
     */
    private static void retryTaskLocation(Raid raid, TaskState task) {
        if (raid == null || task == null || task.config == null) {
            return;
        }
        task.runtimePoint = null;
        task.runtimePoints.clear();
        task.spawnedEntity = null;
        task.squadSpawned = false;
        raid.generatedTaskPoints.entrySet().removeIf(entry -> entry.getKey().equals(task.config.id) || entry.getKey().startsWith(task.config.id + "_"));
    }

    static boolean hasPendingStartupWork(ServerPlayer player) {
        Raid raid = raid(player);
        return raid != null && hasPendingTaskSpawn(raid);
    }

    /**
     * Two gates come before the per-task checks: some work must be pending, and nextTaskSpawnTick
     * must have been reached. Then at least one task must have a point that is due or a spawn or
     * block still missing.
     */
    private static boolean hasDuePendingTaskSpawn(Raid raid, int tick) {
        if (raid == null || !hasPendingTaskSpawn(raid)) {
            return false;
        }
        if (raid.nextTaskSpawnTick > tick) {
            return false;
        }
        for (TaskState task : raid.tasks) {
            if (!activeInRaid(raid, task) || task.completed || task.failed) {
                continue;
            }
            if (Set.of("defend", "interact", "explore", "loot_container").contains(task.config.type) && task.runtimePoint == null) {
                if (taskPointDue(raid, task, tick)) {
                    return true;
                }
            }
            if ("hunt".equals(task.config.type)) {
                // Hunt and squad tasks keep their generated point under the task id plus _hunt or
                // _squad.
                if (task.runtimePoint == null && generatedPointDue(raid.generatedTaskPoints.get(task.config.id + "_hunt"), tick)) {
                    return true;
                }
                if (task.runtimePoint != null && task.spawnedEntity == null) {
                    return true;
                }
            }
            if ("squad_kill".equals(task.config.type)) {
                if (task.runtimePoint == null && generatedPointDue(raid.generatedTaskPoints.get(task.config.id + "_squad"), tick)) {
                    return true;
                }
                if (task.runtimePoint != null && !task.squadSpawned) {
                    return true;
                }
            }
            if (needsTaskBlockPlacement(raid, task)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Explore tasks use one key per point, id_0 up to id_(target-1). Other types use the bare id.
     * Explore targets are at least 2, so an explore point never uses the bare id.
     */
    private static boolean taskPointDue(Raid raid, TaskState task, int tick) {
        int pointCount = "explore".equals(task.config.type) ? task.target : 1;
        for (int index = 0; index < pointCount; index++) {
            String pointKey = pointCount == 1 ? task.config.id : task.config.id + "_" + index;
            if (generatedPointDue(raid.generatedTaskPoints.get(pointKey), tick)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing or invalid point is due at once. A pending point is due when its retry tick
     * arrives. A settled point is due only when it resolved without a position.
     */
    private static boolean generatedPointDue(GeneratedTaskPoint point, int tick) {
        if (point == null || !point.valid()) {
            return true;
        }
        if (point.pending()) {
            return point.retryAfterTick() <= tick;
        }
        return point.pos() == null;
    }

    /**
     * Records are matched by position only, so any placed-block record at the task's point counts
     * as its block.
     */
    private static boolean needsTaskBlockPlacement(Raid raid, TaskState task) {
        if (raid == null || task == null || task.runtimePoint == null || !requiresTaskBlock(task)) {
            return false;
        }
        for (TaskPlacedBlockRecord record : raid.placedBlocks) {
            if (record != null && task.runtimePoint.equals(record.pos())) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasActiveDefenseTask(Raid raid) {
        for (TaskState task : raid.tasks) {
            if (activeInRaid(raid, task) && "defend".equals(task.config.type) && task.activated && !task.completed && !task.failed) {
                return true;
            }
        }
        return false;
    }

    public static void onDeath(LivingEntity dead, Entity killer) {
        RaidTaskRuntimeService.onDeath(dead, killer);
    }

    public static boolean onInteract(ServerPlayer player, BlockPos clicked) {
        return RaidTaskRuntimeService.onInteract(player, clicked);
    }

    public static int settleSuccess(ServerPlayer player, GameData data) {
        return RaidTaskRuntimeService.settleSuccess(player, data);
    }

    public static void captureSummary(ServerPlayer player, GameData data) {
        RaidTaskRuntimeService.captureSummary(player, data);
    }

    /**
     * With a saved map center, the anchor keeps the center's X and Z and takes Y from the fallback
     * position, or 64 when there is none.
     */
    private static BlockPos raidAnchor(GameData data, BlockPos fallback) {
        if (data != null && data.raidMapCenterSet) {
            int y = fallback == null ? 64 : fallback.m_123342_();
            return new BlockPos(data.raidMapCenterX, y, data.raidMapCenterZ);
        }
        return fallback == null ? BlockPos.f_121853_ : fallback.m_7949_();
    }

    /**
     * Removes every trace of the player. When the last member leaves, the raid is cleaned up
     * instead of persisted, so its snapshot is deleted.
     */
    public static void leave(ServerPlayer player, String sessionId) {
        Raid raid = RAIDS.get(sessionId);
        if (raid == null) {
            return;
        }
        raid.players.remove(player.m_20148_());
        raid.radarAnchors.remove(player.m_20148_());
        raid.trackerSelections.remove(player.m_20148_());
        raid.tracked.remove(player.m_20148_());
        if (raid.players.isEmpty()) {
            cleanup(player.m_20194_(), raid);
        } else {
            RaidTaskTrackerService.updateTaskMobGlowing(raidLevel(raid), raid);
            markDirty(raid);
            persistSnapshot(raid);
        }
    }

    /**
     * Entities are searched for in every level. Recorded blocks are restored only in the raid's
     * own dimension. The block entity tag is loaded after the state is set, so it goes into the
     * block entity at that position.
     */
    private static void cleanup(MinecraftServer server, Raid raid) {
        for (ServerLevel level : server.m_129785_()) {
            for (UUID id : raid.spawnedEntities) {
                Entity entity = level.m_8791_(id);
                if (entity != null) {
                    entity.m_146870_();
                }
            }
            if (level.m_46472_().m_135782_().toString().equals(raid.dimension)) {
                for (TaskPlacedBlockRecord record : raid.placedBlocks) {
                    level.m_7731_(record.pos(), record.state(), 3);
                    if (record.blockEntityTag() != null) {
                        BlockEntity blockEntity = level.m_7702_(record.pos());
                        if (blockEntity != null) {
                            blockEntity.m_142466_(record.blockEntityTag());
                            blockEntity.m_6596_();
                        }
                    }
                }
            }
        }
        RAIDS.remove(raid.id);
        RaidTaskSnapshotStore.delete(server, raid.id);
    }

    public static void cycle(ServerPlayer player) {
        RaidTaskTrackerService.cycle(player);
    }

    public static void track(ServerPlayer player, String id) {
        RaidTaskTrackerService.track(player, id);
    }

    public static void toggleTaskTracker(ServerPlayer player, String id) {
        RaidTaskTrackerService.toggleTaskTracker(player, id);
    }

    public static void togglePlayerTracker(ServerPlayer player, UUID target) {
        RaidTaskTrackerService.togglePlayerTracker(player, target);
    }

    public static void trackPlayer(ServerPlayer player, UUID target) {
        RaidTaskTrackerService.trackPlayer(player, target);
    }

    public static void toggleExtractionTracker(ServerPlayer player, String pointId) {
        RaidTaskTrackerService.toggleExtractionTracker(player, pointId);
    }

    public static void trackExtraction(ServerPlayer player, String pointId) {
        RaidTaskTrackerService.trackExtraction(player, pointId);
    }

    public static void clearTracker(ServerPlayer player) {
        RaidTaskTrackerService.clearTracker(player);
    }

    public static boolean isProtected(ServerPlayer player, BlockPos pos) {
        Raid raid = raid(player);
        return raid != null && protectedAt(raid, pos);
    }

    /**
     * Checks every raid in the level's dimension. Any LevelAccessor that is not a ServerLevel is
     * never protected.
     */
    public static boolean isProtected(LevelAccessor level, BlockPos pos) {
        if (level instanceof ServerLevel serverLevel) {
            return RAIDS.values().stream()
                    .filter(raid -> raid.dimension.equals(serverLevel.m_46472_().m_135782_().toString()))
                    .anyMatch(raid -> protectedAt(raid, pos));
        }
        return false;
    }

    /**
     * Defend points with protect_point and interact blocks with protect_block are protected only
     * while the task is unfinished. A loot container stays protected until blockRestored is set,
     * even after it is completed.
     */
    private static boolean protectedAt(Raid raid, BlockPos pos) {
        for (TaskState task : raid.tasks) {
            if (!activeInRaid(raid, task)) {
                continue;
            }
            if (!task.completed && !task.failed && "defend".equals(task.config.type) && task.config.objective.protect_point && pos.equals(task.runtimePoint)) {
                return true;
            }
            if (!task.completed && !task.failed && "interact".equals(task.config.type) && task.config.objective.protect_block && pos.equals(task.runtimePoint)) {
                return true;
            }
            if ("loot_container".equals(task.config.type) && !task.blockRestored && pos.equals(task.runtimePoint)) {
                return true;
            }
        }
        return false;
    }

    private static void showStartTitle(ServerPlayer player, Raid raid) {
        // Uses the first active task, which is the main task when it exists and is active, and
        // otherwise the first active side task.
        TaskState main = raid.tasks.stream().filter(task -> activeInRaid(raid, task)).findFirst().orElse(null);
        if (main == null) {
            return;
        }
        LootRunNetwork.showRaidNotice(player, Component.m_237110_("lootrun.task.hud.main_title", new Object[]{Text.taskText(main.config.name)}), TaskObjectiveText.summary(main.config), 10, 50, 10);
    }

    public static RaidView view(ServerPlayer player) {
        return RaidTaskTrackerService.view(player);
    }

    public static List<LootRunNetwork.TrackerListEntry> trackerList(ServerPlayer player, String rawType) {
        return RaidTaskTrackerService.trackerList(player, rawType);
    }

    public static void setRadarOpen(ServerPlayer player, boolean open) {
        RaidTaskTrackerService.setRadarOpen(player, open);
    }

    public static TrackerSelection trackerSelection(ServerPlayer player) {
        return RaidTaskTrackerService.trackerSelection(player);
    }

    public static void syncTeamPositions(MinecraftServer server) {
        RaidTaskTrackerService.syncTeamPositions(server);
    }

    public static void markAllTeamPositionsDirty() {
        for (Raid raid : RAIDS.values()) {
            markTeamPositionsDirty(raid);
        }
    }

    public static TaskTarget trackedTarget(ServerPlayer player) {
        return RaidTaskTrackerService.trackedTarget(player);
    }

    /**
     * Returns null when the stored dimension string yields no location. Callers must handle a null
     * level.
     */
    static ServerLevel raidLevel(Raid raid) {
        ResourceLocation location = ResourceLocation.m_135820_(raid.dimension);
        if (location == null) {
            return null;
        }
        return raid.server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, location));
    }

    private static void showTaskPointHint(ServerPlayer player, Raid raid) {
        long count = raid.tasks.stream().filter(task -> activeInRaid(raid, task) && !task.completed && task.runtimePoint != null).count();
        if (count <= 0) {
            return;
        }
        player.m_5661_(Text.tr(Text.key("message.task_points_generated"), count), false);
    }

    /**
     * Loads the player's GameData on every call to read the session id.
     */
    public static Raid raid(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        return RAIDS.get(GameData.load(player).sessionId);
    }

    static Raid raidById(String raidId) {
        return raidId == null ? null : RAIDS.get(raidId);
    }

    static TaskState find(Raid raid, String id) {
        if (id == null) {
            return null;
        }
        return raid.tasks.stream().filter(task -> id.equals(task.config.id)).findFirst().orElse(null);
    }

    /**
     * Worked example: with tasks A, B and C and after equal to B, C is returned if it is active
     * and open. Otherwise the search restarts from the top and can return A or B itself. The empty
     * string means nothing is open.
     */
    static String nextIncomplete(Raid raid, String after) {
        boolean passed = false;
        for (TaskState task : raid.tasks) {
            if (passed && activeInRaid(raid, task) && !task.completed && !task.failed) {
                return task.config.id;
            }
            if (task.config.id.equals(after)) {
                passed = true;
            }
        }
        return raid.tasks.stream().filter(task -> !task.completed && !task.failed).filter(task -> activeInRaid(raid, task)).map(task -> task.config.id).findFirst().orElse("");
    }

    /**
     * Only online members are returned. The order follows the HashSet, so it is not stable.
     */
    static List<ServerPlayer> players(MinecraftServer server, Raid raid) {
        List<ServerPlayer> result = new ArrayList<>(raid.players.size());
        for (UUID id : raid.players) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) {
                result.add(player);
            }
        }
        return result;
    }

    /**
     * Returns the live values view, so callers see later changes to the table.
     */
    static Collection<Raid> raids() {
        return RAIDS.values();
    }

    /**
     * Drops the in-memory raids only. It does not restore blocks, remove entities or delete
     * snapshots.
     */
    public static void clear() {
        RAIDS.clear();
    }

    /**
     * Writes every raid whether or not it is dirty, and resets each raid's dirty flag and save
     * tick.
     */
    public static void flushSnapshots() {
        for (Raid raid : RAIDS.values()) {
            persistSnapshot(raid);
        }
    }

    static int debugActiveRaidCount() {
        return RAIDS.size();
    }

    static int debugPendingTaskTrackerSyncs() {
        int total = 0;
        for (Raid raid : RAIDS.values()) {
            total += raid.pendingTaskTrackerPlayers.size();
        }
        return total;
    }

    static int debugPendingRadarSyncs() {
        int total = 0;
        for (Raid raid : RAIDS.values()) {
            if (raid.pendingRadarSync) {
                total++;
            }
        }
        return total;
    }

    static int debugPendingTeamPositionSyncs() {
        return pendingTeamPositionSyncs();
    }

    private static int pendingTeamPositionSyncs() {
        int total = 0;
        for (Raid raid : RAIDS.values()) {
            if (raid.pendingTeamPositionSync) {
                total++;
            }
        }
        return total;
    }

    static int debugPendingTaskSpawnRaids() {
        int total = 0;
        for (Raid raid : RAIDS.values()) {
            if (hasPendingTaskSpawn(raid)) {
                total++;
            }
        }
        return total;
    }

    /**
     * Each call moves lastDirtyTick, so the 60-tick flush delay restarts with every change. A raid
     * without a server stamps 0.
     */
    static void markDirty(Raid raid) {
        if (raid == null) {
            return;
        }
        raid.snapshotDirty = true;
        raid.lastDirtyTick = raid.server == null ? 0L : raid.server.m_129921_();
    }

    /**
     * Records the player for an inventory refresh and sets nextInventoryFallbackTick back to 0.
     */
    static void markInventoryDirty(ServerPlayer player) {
        Raid raid = raid(player);
        if (raid == null || player == null) {
            return;
        }
        raid.inventoryDirtyPlayers.add(player.m_20148_());
        raid.nextInventoryFallbackTick = 0L;
    }

    static void markTaskTrackerDirty(ServerPlayer player) {
        if (player == null) {
            return;
        }
        Raid raid = raid(player);
        if (raid != null) {
            raid.pendingTaskTrackerPlayers.add(player.m_20148_());
        }
    }

    static void markTaskTrackersDirty(Raid raid) {
        if (raid == null) {
            return;
        }
        raid.pendingTaskTrackerPlayers.addAll(raid.players);
    }

    /**
     * Skipped when nobody has the radar open, so no sync is queued for an empty audience.
     */
    static void markRadarDirty(Raid raid) {
        if (raid == null || raid.radarViewers.isEmpty()) {
            return;
        }
        raid.pendingRadarSync = true;
    }

    static void markTeamPositionsDirty(Raid raid) {
        if (raid == null) {
            return;
        }
        raid.pendingTeamPositionSync = true;
    }

    static void persistSnapshot(Raid raid) {
        if (raid == null) {
            return;
        }
        RaidTaskSnapshotStore.save(raid);
        raid.snapshotDirty = false;
        raid.lastSnapshotSaveTick = raid.server == null ? 0L : raid.server.m_129921_();
    }

    /**
     * Worked example: last save at 1000, last change at 1500, now 1560. The flush delay of 60 has
     * passed, so a dirty raid saves. Under critical load it saves only once 600 ticks have passed
     * since the last save, and a save tick of 0 counts as never saved. Nothing is written unless
     * the raid is dirty or force is set.
     */
    private static void persistSnapshotIfDirty(Raid raid, int tick, boolean force) {
        if (raid == null) {
            return;
        }
        boolean forceIntervalElapsed = raid.lastSnapshotSaveTick <= 0L || tick - raid.lastSnapshotSaveTick >= SNAPSHOT_FORCE_INTERVAL_TICKS;
        boolean flushDelayElapsed = tick - raid.lastDirtyTick >= SNAPSHOT_FLUSH_DELAY_TICKS;
        if (!force && LootRunServerLoad.critical() && !forceIntervalElapsed) {
            return;
        }
        if (force || (raid.snapshotDirty && (flushDelayElapsed || forceIntervalElapsed))) {
            persistSnapshot(raid);
        }
    }

    /**
     * An in-memory raid takes precedence. Otherwise a loaded snapshot is registered under its own
     * id before it is returned.
     */
    private static Raid restoreOrGet(ServerPlayer player, GameData data) {
        if (data == null) {
            return null;
        }
        Raid raid = RAIDS.get(data.sessionId);
        if (raid != null) {
            return raid;
        }
        Raid restored = RaidTaskSnapshotStore.load(player.m_20194_(), data.sessionId);
        if (restored == null) {
            return null;
        }
        RAIDS.put(restored.id, restored);
        return restored;
    }

    /**
     * A flattened, read-only copy of one task's config and progress. dimensionActive reflects
     * activeInRaid at build time.
     */
    public record TaskView(String id, String name, String description, String type, String category, int progress, int target, boolean completed, boolean failed, int reward, int reputation, String icon, List<TaskConfig.RewardItem> rewardItems, String targetEntity, String targetItem, String targetBlock, String pointBlock, int objectiveCount, int activationTicks, String requiredHeldItem, String leaderEntity, int leaderProgress, int leaderTarget, boolean dimensionActive, String allowedDimensions) {
    }

    public record RaidView(String raidId, String mapId, List<TaskView> tasks, String tracked) {
    }

    public record TaskTarget(boolean active, boolean hasTarget, boolean healthBar, boolean defenseBar, String name, BlockPos pos, int progress, int target, int remainingSeconds) {
        /**
         * Used when nothing is tracked: inactive, with no target, an empty name and zeroed
         * numbers.
         */
        public static final TaskTarget NONE = new TaskTarget(false, false, false, false, "", BlockPos.f_121853_, 0, 0, 0);
    }

    /**
     * Type is one of TASK, PLAYER, EXTRACTION or NONE. The factories turn null ids into the empty
     * string.
     */
    public record TrackerSelection(String type, String id) {
        static TrackerSelection task(String taskId) { return new TrackerSelection("TASK", taskId == null ? "" : taskId); }
        static TrackerSelection player(UUID playerId) { return new TrackerSelection("PLAYER", playerId == null ? "" : playerId.toString()); }
        static TrackerSelection extraction(String pointId) { return new TrackerSelection("EXTRACTION", pointId == null ? "" : pointId); }
        static TrackerSelection none() { return new TrackerSelection("NONE", ""); }
    }

    /**
     * Mutable per-raid progress for one task config. Runtime services change its fields directly,
     * and markDirty must follow for the change to be persisted.
     */
    public static final class TaskState {
        public final TaskConfig config;
        public int progress;
        public int target;
        public int stayTicks;
        public int leaderProgress;
        public int leaderTarget;
        public int memberTarget;
        public int defendDurationTicks;
        public int defendTicksRemaining;
        public int beaconHealth;
        public int beaconMaxHealth;
        public String status;
        public boolean activated;
        public boolean completed;
        public boolean failed;
        public boolean cancelled;
        public long completedAtMillis;
        public UUID spawnedEntity;
        public UUID activator;
        public BlockPos runtimePoint;
        public final List<BlockPos> runtimePoints = new ArrayList<>();
        public final Set<UUID> defendEntities = new HashSet<>();
        public final Set<UUID> lootGuardEntities = new HashSet<>();
        public final Set<UUID> squadEntities = new HashSet<>();
        public boolean lootGuardsSpawned;
        public boolean lootUnlocked;
        public boolean blockRestored;
        public boolean squadSpawned;

        /**
         * Worked targets: squad_kill with target_count 4 and leader_count 1 gives 4 members, 1
         * leader and target 5. Explore with target_count 7 gives 4, and with 1 gives 2. Interact
         * with activation_time_ticks 60 gives 60. loot_container always gives 1. Any other type
         * uses target_count, never less than 1.
         */
        TaskState(TaskConfig config) {
            this.config = config;
            this.memberTarget = Math.max(1, config.objective.target_count);
            this.leaderTarget = "squad_kill".equals(config.type) ? Math.max(0, config.objective.leader_count) : 0;
            this.target = Math.max(1, "squad_kill".equals(config.type) ? memberTarget + leaderTarget : "loot_container".equals(config.type) ? 1 : "explore".equals(config.type) ? Math.max(2, Math.min(4, config.objective.target_count)) : "interact".equals(config.type) && config.objective.activation_time_ticks > 0 ? config.objective.activation_time_ticks : config.objective.target_count);
            // Defend tasks start as NOT_STARTED. Every other type starts as ACTIVE.
            this.status = "defend".equals(config.type) ? "NOT_STARTED" : "ACTIVE";
        }

        TaskView view(Raid raid) {
            // A null allowed_dimensions list is shown as any, and a null reward item list becomes
            // an empty list.
            return new TaskView(config.id, config.name, config.description, config.type, config.category, progress, target, completed, failed, config.reward.currency_flat, config.reward.reputation, config.ui.icon_item, config.reward.items == null ? List.of() : config.reward.items, config.objective.target_entity, config.objective.target_item, config.objective.target_block, config.objective.point_block, config.objective.target_count, config.objective.activation_time_ticks, config.objective.required_held_item, config.objective.leader_entity, leaderProgress, leaderTarget, RaidTaskManager.activeInRaid(raid, this), String.join(", ", config.allowed_dimensions == null ? List.of("any") : config.allowed_dimensions));
        }

        /**
         * Derived from the runtime point when one exists, so it stays the same for a given point.
         * Otherwise it falls back to the config id's hash.
         */
        int breakerId() {
            return runtimePoint == null ? config.id.hashCode() : runtimePoint.hashCode();
        }
    }

    /**
     * One raid session's full state. Its collections are unsynchronized and are changed in place
     * by this class and the tracker, runtime and snapshot services.
     */
    public static final class Raid {
        public final MinecraftServer server;
        public final String id;
        public final String mapId;
        public final String dimension;
        public final long startTick;
        public final BlockPos anchor;
        public final RaidProfile profile;
        /**
         * Membership survives disconnects and is removed only by leave. tick and
         * flushPendingClientSync resolve it to online players.
         */
        public final Set<UUID> players = new HashSet<>();
        public final List<TaskState> tasks = new ArrayList<>();
        public final Map<UUID, String> tracked = new HashMap<>();
        public final Map<UUID, TrackerSelection> trackerSelections = new HashMap<>();
        public final Map<UUID, BlockPos> radarAnchors = new HashMap<>();
        public final Set<UUID> radarViewers = new HashSet<>();
        public final Set<UUID> rewarded = new HashSet<>();
        public final Set<UUID> spawnedEntities = new HashSet<>();
        /**
         * Keyed by task id, id_index for explore points, or id with _hunt or _squad.
         * retryTaskLocation removes these entries by prefix.
         */
        public final Map<String, GeneratedTaskPoint> generatedTaskPoints = new HashMap<>();
        /**
         * Holds original block states that cleanup writes back in the raid's dimension.
         * needsTaskBlockPlacement matches records by position.
         */
        public final List<TaskPlacedBlockRecord> placedBlocks = new ArrayList<>();
        public final Set<UUID> inventoryDirtyPlayers = new HashSet<>();
        public final Set<UUID> pendingTaskTrackerPlayers = new HashSet<>();
        public boolean snapshotDirty;
        public boolean pendingRadarSync;
        public boolean pendingTeamPositionSync;
        public long lastDirtyTick;
        public long lastSnapshotSaveTick;
        /**
         * Zero or any past tick means spawning may run at once. spawnPendingTasks moves it 40
         * ticks ahead while work remains.
         */
        public long nextTaskSpawnTick;
        public long nextInventoryFallbackTick;
        public long nextPositionTaskTick;

        Raid(MinecraftServer server, String id, String mapId, String dimension, long startTick, BlockPos anchor, RaidProfile profile) {
            this.server = server;
            this.id = id;
            this.mapId = mapId;
            this.dimension = dimension;
            this.startTick = startTick;
            // Stores the given anchor after applying m_7949_(). A null profile falls back to the
            // profile for difficulty 0.
            this.anchor = anchor.m_7949_();
            this.profile = profile == null ? RaidProfile.forDifficulty(0) : profile;
        }
    }
}
