/*
 * Keeps each raid player's tracker choice (a task, another raid player, an extraction point, or
 * nothing) and turns it into what clients receive: tracker tab lists, map radar entries, team
 * positions, particles and a flag applied to task mobs. Choices live in the Raid's
 * trackerSelections map keyed by player UUID. The raid.tracked map holds the last tracked task id
 * and serves as the fallback when no selection is stored. Every method that changes a selection
 * writes the map first, then calls markDirty, updateTaskMobGlowing (which reads the new
 * selections), markRadarDirty and markTaskTrackerDirty. trackerSelection checks a stored choice on
 * read and rewrites stale ones to a task fallback or none.
 */
package com.mivinor.lootrun;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
final class RaidTaskTrackerService {
    /**
     * Side length in blocks of the grid cells used to blur positions of hunt and squad_kill tasks;
     * approximateSearchArea snaps to the centre of a cell.
     */
    private static final int ENTITY_SEARCH_AREA_BLOCKS = 48;

    private RaidTaskTrackerService() {
    }

    /**
     * Advances the player's tracker to the next target of the same kind as the current selection.
     * When nothing is stored, a task selection is built from raid.tracked, so such a player cycles
     * tasks. Any type other than PLAYER or EXTRACTION also cycles tasks. Does nothing outside a
     * raid.
     */
    static void cycle(ServerPlayer player) {
        RaidTaskManager.Raid raid = RaidTaskManager.raid(player);
        if (raid == null) {
            return;
        }
        RaidTaskManager.TrackerSelection selection = raid.trackerSelections.getOrDefault(player.m_20148_(), RaidTaskManager.TrackerSelection.task(raid.tracked.getOrDefault(player.m_20148_(), "")));
        if ("PLAYER".equals(selection.type())) {
            cyclePlayerTracker(player, raid);
        } else if ("EXTRACTION".equals(selection.type())) {
            cycleExtractionTracker(player, raid);
        } else {
            cycleTaskTracker(player, raid);
        }
    }

    /**
     * Sets the player's tracker to a task, updating both raid.tracked and trackerSelections. The
     * task must exist in the raid, be active and be neither completed nor failed; otherwise the
     * call is ignored, as it is when the player has no raid.
     */
    static void track(ServerPlayer player, String id) {
        RaidTaskManager.Raid raid = RaidTaskManager.raid(player);
        RaidTaskManager.TaskState task = raid == null ? null : RaidTaskManager.find(raid, id);
        if (task == null || !RaidTaskManager.activeInRaid(raid, task) || task.completed || task.failed) {
            return;
        }
        raid.tracked.put(player.m_20148_(), id);
        raid.trackerSelections.put(player.m_20148_(), RaidTaskManager.TrackerSelection.task(id));
        // The selection is stored before updateTaskMobGlowing runs because that method reads
        // trackerSelections to decide which task mobs are flagged.
        RaidTaskManager.markDirty(raid);
        updateTaskMobGlowing(RaidTaskManager.raidLevel(raid), raid);
        RaidTaskManager.markRadarDirty(raid);
        RaidTaskManager.markTaskTrackerDirty(player);
    }

    /**
     * Same checks as track, but choosing the task that is already the player's TASK selection
     * clears the tracker to none. raid.tracked keeps the old id on clear; trackedTaskIds then
     * ignores it because a stored non-TASK selection takes precedence.
     */
    static void toggleTaskTracker(ServerPlayer player, String id) {
        RaidTaskManager.Raid raid = RaidTaskManager.raid(player);
        RaidTaskManager.TaskState task = raid == null ? null : RaidTaskManager.find(raid, id);
        if (task == null || !RaidTaskManager.activeInRaid(raid, task) || task.completed || task.failed) {
            return;
        }
        RaidTaskManager.TrackerSelection current = raid.trackerSelections.get(player.m_20148_());
        if (current != null && "TASK".equals(current.type()) && id.equals(current.id())) {
            raid.trackerSelections.put(player.m_20148_(), RaidTaskManager.TrackerSelection.none());
        } else {
            raid.tracked.put(player.m_20148_(), id);
            raid.trackerSelections.put(player.m_20148_(), RaidTaskManager.TrackerSelection.task(id));
        }
        RaidTaskManager.markDirty(raid);
        updateTaskMobGlowing(RaidTaskManager.raidLevel(raid), raid);
        RaidTaskManager.markRadarDirty(raid);
        RaidTaskManager.markTaskTrackerDirty(player);
    }

    /**
     * Toggles tracking of another raid member: the target must be non-null, not the caller and
     * listed in raid.players. Choosing the current PLAYER target again clears to none.
     */
    static void togglePlayerTracker(ServerPlayer player, UUID target) {
        RaidTaskManager.Raid raid = RaidTaskManager.raid(player);
        if (raid == null || target == null || target.equals(player.m_20148_()) || !raid.players.contains(target)) {
            return;
        }
        RaidTaskManager.TrackerSelection current = raid.trackerSelections.get(player.m_20148_());
        if (current != null && "PLAYER".equals(current.type()) && target.toString().equals(current.id())) {
            raid.trackerSelections.put(player.m_20148_(), RaidTaskManager.TrackerSelection.none());
        } else {
            raid.trackerSelections.put(player.m_20148_(), RaidTaskManager.TrackerSelection.player(target));
        }
        RaidTaskManager.markDirty(raid);
        updateTaskMobGlowing(RaidTaskManager.raidLevel(raid), raid);
        RaidTaskManager.markRadarDirty(raid);
        RaidTaskManager.markTaskTrackerDirty(player);
        // Team positions are marked dirty because wantsPlayerPositionSync depends on whether the
        // player has a PLAYER selection, so starting or stopping tracking changes who receives
        // position updates.
        RaidTaskManager.markTeamPositionsDirty(raid);
    }

    /**
     * Unlike togglePlayerTracker this always selects the target, with the same membership checks.
     */
    static void trackPlayer(ServerPlayer player, UUID target) {
        RaidTaskManager.Raid raid = RaidTaskManager.raid(player);
        if (raid == null || target == null || target.equals(player.m_20148_()) || !raid.players.contains(target)) {
            return;
        }
        raid.trackerSelections.put(player.m_20148_(), RaidTaskManager.TrackerSelection.player(target));
        RaidTaskManager.markDirty(raid);
        updateTaskMobGlowing(RaidTaskManager.raidLevel(raid), raid);
        RaidTaskManager.markRadarDirty(raid);
        RaidTaskManager.markTaskTrackerDirty(player);
        RaidTaskManager.markTeamPositionsDirty(raid);
    }

    /**
     * Toggles tracking of an extraction point that is visible to the player and not yet used. A
     * blank, unknown or used id, or no raid, makes the call a no-op.
     */
    static void toggleExtractionTracker(ServerPlayer player, String pointId) {
        RaidTaskManager.Raid raid = RaidTaskManager.raid(player);
        GameData data = GameData.load(player);
        GameData.ExtractionPoint point = availableExtractionPoint(player, data, pointId);
        if (raid == null || point == null) {
            return;
        }
        RaidTaskManager.TrackerSelection current = raid.trackerSelections.get(player.m_20148_());
        if (current != null && "EXTRACTION".equals(current.type()) && point.id.equals(current.id())) {
            raid.trackerSelections.put(player.m_20148_(), RaidTaskManager.TrackerSelection.none());
        } else {
            raid.trackerSelections.put(player.m_20148_(), RaidTaskManager.TrackerSelection.extraction(point.id));
        }
        RaidTaskManager.markDirty(raid);
        updateTaskMobGlowing(RaidTaskManager.raidLevel(raid), raid);
        RaidTaskManager.markRadarDirty(raid);
        RaidTaskManager.markTaskTrackerDirty(player);
    }

    /**
     * Always selects the point, with the same availability check as toggleExtractionTracker.
     */
    static void trackExtraction(ServerPlayer player, String pointId) {
        RaidTaskManager.Raid raid = RaidTaskManager.raid(player);
        GameData data = GameData.load(player);
        GameData.ExtractionPoint point = availableExtractionPoint(player, data, pointId);
        if (raid == null || point == null) {
            return;
        }
        raid.trackerSelections.put(player.m_20148_(), RaidTaskManager.TrackerSelection.extraction(point.id));
        RaidTaskManager.markDirty(raid);
        updateTaskMobGlowing(RaidTaskManager.raidLevel(raid), raid);
        RaidTaskManager.markRadarDirty(raid);
        RaidTaskManager.markTaskTrackerDirty(player);
    }

    /**
     * Stores TrackerSelection.none() instead of removing the entry; a missing entry would make
     * trackerSelection and trackedTaskIds fall back to raid.tracked.
     */
    static void clearTracker(ServerPlayer player) {
        RaidTaskManager.Raid raid = RaidTaskManager.raid(player);
        if (raid == null) {
            return;
        }
        raid.trackerSelections.put(player.m_20148_(), RaidTaskManager.TrackerSelection.none());
        RaidTaskManager.markDirty(raid);
        updateTaskMobGlowing(RaidTaskManager.raidLevel(raid), raid);
        RaidTaskManager.markRadarDirty(raid);
        RaidTaskManager.markTaskTrackerDirty(player);
    }

    /**
     * Recomputes, for every task in the raid, the flag passed to m_146915_ on its spawned, squad,
     * loot-guard and defend entities. The flag is true only while some raid player tracks the task
     * and it is neither completed nor failed. Entities not found by UUID in the level are skipped,
     * so they keep their previous flag. Does nothing without a level or raid.
     */
    static void updateTaskMobGlowing(ServerLevel level, RaidTaskManager.Raid raid) {
        if (level == null || raid == null) {
            return;
        }
        Set<String> trackedTasks = trackedTaskIds(raid);
        for (RaidTaskManager.TaskState task : raid.tasks) {
            boolean tracked = trackedTasks.contains(task.config.id) && !task.completed && !task.failed;
            if (task.spawnedEntity != null) {
                Entity entity = level.m_8791_(task.spawnedEntity);
                if (entity != null) {
                    entity.m_146915_(tracked);
                }
            }
            for (UUID id : task.squadEntities) {
                Entity entity = level.m_8791_(id);
                if (entity != null) {
                    entity.m_146915_(tracked);
                }
            }
            for (UUID id : task.lootGuardEntities) {
                Entity entity = level.m_8791_(id);
                if (entity != null) {
                    entity.m_146915_(tracked);
                }
            }
            // Defend entities are flagged only once the task is activated, so a tracked defend
            // task that has not started leaves them unflagged.
            for (UUID id : task.defendEntities) {
                Entity entity = level.m_8791_(id);
                if (entity != null) {
                    entity.m_146915_(tracked && task.activated);
                }
            }
        }
    }

    /**
     * Spawns particles above the runtime point of each tracked, active, unfinished defend, explore
     * or interact task. Returns at once when no player tracks a task; a null raid yields an empty
     * set and also returns there.
     */
    static void showTaskParticles(ServerLevel level, RaidTaskManager.Raid raid) {
        Set<String> trackedTaskIds = trackedTaskIds(raid);
        if (trackedTaskIds.isEmpty()) {
            return;
        }
        for (RaidTaskManager.TaskState task : raid.tasks) {
            if (!RaidTaskManager.activeInRaid(raid, task) || task.completed || task.failed || !Set.of("defend", "explore", "interact").contains(task.config.type)) {
                continue;
            }
            BlockPos point = task.runtimePoint;
            if (point == null || !trackedTaskIds.contains(task.config.id)) {
                continue;
            }
            // The coordinates are shifted by 0.5 on x and z to centre on the block and by 1.2 on y
            // to sit above it.
            level.m_8767_(ParticleTypes.f_123748_, point.m_123341_() + 0.5, point.m_123342_() + 1.2, point.m_123343_() + 0.5, 5, 0.4, 0.5, 0.4, 0.02);
        }
    }

    /**
     * Marks the task HUD dirty for players whose resolved selection is a task. Going through
     * trackerSelection also repairs stale selections as a side effect, which may itself mark the
     * tracker dirty.
     */
    static void syncTaskHud(List<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            RaidTaskManager.TrackerSelection selection = trackerSelection(player);
            if ("TASK".equals(selection.type())) {
                RaidTaskManager.markTaskTrackerDirty(player);
            }
        }
    }

    /**
     * Builds the raid snapshot for the player, leaving out cancelled tasks. The tracked id comes
     * from raid.tracked, not trackerSelections, so it can name a task even when the tracker points
     * at a player, an extraction point or none. Outside a raid an empty view with blank strings is
     * returned.
     */
    static RaidTaskManager.RaidView view(ServerPlayer player) {
        RaidTaskManager.Raid raid = RaidTaskManager.raid(player);
        if (raid == null) {
            return new RaidTaskManager.RaidView("", "", List.of(), "");
        }
        return new RaidTaskManager.RaidView(raid.id, raid.mapId, raid.tasks.stream().filter(task -> !task.cancelled).map(task -> task.view(raid)).toList(), raid.tracked.getOrDefault(player.m_20148_(), ""));
    }

    /**
     * Builds the entry list for one tracker tab. rawType is upper-cased with Locale.ROOT so "map"
     * and "MAP" match; null means TASK, and any unrecognised type also falls through to the TASK
     * list at the end. Returns an empty list without a raid.
     */
    static List<LootRunNetwork.TrackerListEntry> trackerList(ServerPlayer player, String rawType) {
        RaidTaskManager.Raid raid = RaidTaskManager.raid(player);
        if (raid == null || player == null) {
            return List.of();
        }
        String type = rawType == null ? "TASK" : rawType.toUpperCase(Locale.ROOT);
        ServerLevel level = RaidTaskManager.raidLevel(raid);
        List<LootRunNetwork.TrackerListEntry> out = new ArrayList<>();
        if ("MAP".equals(type)) {
            // The entry anchor is per player when radarAnchors has one, otherwise the raid's
            // shared anchor.
            BlockPos radarAnchor = raid.radarAnchors.getOrDefault(player.m_20148_(), raid.anchor);
            out.add(new LootRunNetwork.TrackerListEntry("ANCHOR", "entry", "Entry", "active", radarAnchor, true, false));
            for (ServerPlayer member : RaidTaskManager.players(player.m_20194_(), raid)) {
                // Every member returned by RaidTaskManager.players is listed, including the
                // caller; the last flag is true only for the caller's own entry.
                out.add(new LootRunNetwork.TrackerListEntry("PLAYER", member.m_20148_().toString(), member.m_36316_().getName(), member.m_21224_() ? "down" : "active", member.m_20183_().m_7949_(), true, member.m_20148_().equals(player.m_20148_())));
            }
            GameData data = GameData.load(player);
            // availableIndex counts only unused points, so labels number the usable points from 1,
            // and a used point takes the label of the next usable one. With points A (unused), B
            // (used), C (unused) the labels are 1, then 2 for used_B, then 2 for C.
            int availableIndex = 0;
            List<GameData.ExtractionPoint> visiblePoints = ExtractionService.visiblePoints(player, data);
            // When no points are visible yet, a loading entry reporting preparation progress is
            // added instead, unless extractionLoadingEntry finds nothing to wait for.
            if (visiblePoints.isEmpty()) {
                LootRunNetwork.TrackerListEntry loading = extractionLoadingEntry(player, data);
                if (loading != null) {
                    out.add(loading);
                }
            }
            for (GameData.ExtractionPoint point : visiblePoints) {
                if (point.used) {
                    out.add(new LootRunNetwork.TrackerListEntry("EXTRACTION", "used_" + point.id, Integer.toString(availableIndex + 1), "used", new BlockPos(point.x, point.y, point.z), true, false));
                    continue;
                }
                out.add(new LootRunNetwork.TrackerListEntry("EXTRACTION", point.id, Integer.toString(availableIndex + 1), "active", new BlockPos(point.x, point.y, point.z), true, false));
                availableIndex++;
            }
            RaidTaskManager.TrackerSelection selection = trackerSelection(player);
            // On the map only the task the player currently tracks is shown; with no task
            // selection selectedTaskId is blank and the loop adds nothing.
            String selectedTaskId = "TASK".equals(selection.type()) ? selection.id() : "";
            for (RaidTaskManager.TaskState task : raid.tasks) {
                if (task.cancelled || !RaidTaskManager.activeInRaid(raid, task) || task.completed || task.failed) {
                    continue;
                }
                if (selectedTaskId.isBlank()) {
                    continue;
                }
                if (!task.config.id.equals(selectedTaskId)) {
                    continue;
                }
                // mapTaskPos gives hunt and squad_kill tasks a search-area cell centre and other
                // tasks only their runtimePoint, so other tasks appear on the map only once that
                // point is set.
                BlockPos pos = mapTaskPos(level, task);
                if (pos == null) {
                    continue;
                }
                // Category main maps to TASK_MAIN, high_risk to TASK_DANGER, anything else to
                // TASK_SIDE.
                String taskType = "main".equals(task.config.category) ? "TASK_MAIN" : "high_risk".equals(task.config.category) ? "TASK_DANGER" : "TASK_SIDE";
                // Math.max keeps the shown denominator at least 1, so a target of 0 shows as
                // progress/1.
                String status = task.completed ? "completed" : task.failed ? "failed" : task.progress + "/" + Math.max(1, task.target);
                out.add(new LootRunNetwork.TrackerListEntry(taskType, task.config.id, task.config.name, status, pos.m_7949_(), true, false));
            }
            return out;
        }
        if ("PLAYER".equals(type)) {
            for (ServerPlayer member : RaidTaskManager.players(player.m_20194_(), raid)) {
                out.add(new LootRunNetwork.TrackerListEntry("PLAYER", member.m_20148_().toString(), member.m_36316_().getName(), member.m_21224_() ? "down" : "active", member.m_20183_().m_7949_(), true, member.m_20148_().equals(player.m_20148_())));
            }
            return out;
        }
        if ("EXTRACTION".equals(type)) {
            GameData data = GameData.load(player);
            // The EXTRACTION tab lists only unused visible points, numbered from 1 in list order;
            // their ids are what toggleExtractionTracker and trackExtraction accept.
            List<GameData.ExtractionPoint> points = availableExtractionPoints(player, data);
            if (points.isEmpty()) {
                LootRunNetwork.TrackerListEntry loading = extractionLoadingEntry(player, data);
                if (loading != null) {
                    out.add(loading);
                }
            }
            for (int i = 0; i < points.size(); i++) {
                GameData.ExtractionPoint point = points.get(i);
                out.add(new LootRunNetwork.TrackerListEntry("EXTRACTION", point.id, Integer.toString(i + 1), "active", new BlockPos(point.x, point.y, point.z), true, false));
            }
            return out;
        }
        // The TASK tab lists every active, non-cancelled task, including completed and failed
        // ones. A task with no position gets BlockPos.f_121853_ with the position flag false, and
        // if its type is one expectsGeneratedLocation accepts, its status becomes loading:N from
        // taskLoadingProgress instead of progress/target.
        for (RaidTaskManager.TaskState task : raid.tasks) {
            if (task.cancelled || !RaidTaskManager.activeInRaid(raid, task)) {
                continue;
            }
            BlockPos pos = taskDisplayPos(level, task);
            boolean waitingForLocation = pos == null && expectsGeneratedLocation(task);
            String status = task.completed ? "completed" : task.failed ? "failed" : waitingForLocation ? loadingStatus(taskLoadingProgress(raid, task)) : task.progress + "/" + Math.max(1, task.target);
            out.add(new LootRunNetwork.TrackerListEntry("TASK", task.config.id, task.config.name, status, pos == null ? BlockPos.f_121853_ : pos.m_7949_(), pos != null, false));
        }
        return out;
    }

    /**
     * Returns a loading placeholder for the extraction list, or null when there is nothing to wait
     * for: no player or data, dragon-portal extraction in use, or shared raid state already
     * reporting its extraction points ready. A null shared state still produces an entry from
     * preparationProgress.
     */
    private static LootRunNetwork.TrackerListEntry extractionLoadingEntry(ServerPlayer player, GameData data) {
        if (player == null || data == null) {
            return null;
        }
        if (ExtractionService.usesDragonPortalExtraction(data)) {
            return null;
        }
        SharedRaidState shared = RaidSessionService.peekSharedRaid(player.m_20194_(), data.sessionId, data.currentMap, data.raidDifficulty());
        if (shared != null && shared.extractionPointsReady) {
            return null;
        }
        int progress = ExtractionService.preparationProgress(data, ExtractionConfig.load(player.m_20194_()), shared);
        // The progress is clamped to 0..99 both for the label and, through loadingStatus, for the
        // status, so the entry never shows 100 while loading.
        return new LootRunNetwork.TrackerListEntry("EXTRACTION_LOADING", "loading", Integer.toString(Math.max(0, Math.min(99, progress))), loadingStatus(progress), BlockPos.f_121853_, false, false);
    }

    /**
     * Formats a loading status clamped to 0..99; for example 120 gives "loading:99" and -5 gives
     * "loading:0".
     */
    private static String loadingStatus(int progress) {
        return "loading:" + Math.max(0, Math.min(99, progress));
    }

    /**
     * Opening adds the player to radarViewers, sends the MAP list at once, and marks team
     * positions dirty since radar viewers qualify for position sync. Closing only removes the
     * player; nothing is sent.
     */
    static void setRadarOpen(ServerPlayer player, boolean open) {
        RaidTaskManager.Raid raid = RaidTaskManager.raid(player);
        if (raid == null || player == null) {
            return;
        }
        if (open) {
            raid.radarViewers.add(player.m_20148_());
            LootRunNetwork.syncTrackerList(player, "MAP", trackerList(player, "MAP"));
            RaidTaskManager.markTeamPositionsDirty(raid);
        } else {
            raid.radarViewers.remove(player.m_20148_());
        }
    }

    /**
     * Resolves the player's selection, repairing it in place when it points at something no longer
     * valid. No stored selection yields a task selection from raid.tracked without writing the
     * map. A TASK selection whose task is gone, inactive, completed or failed is replaced by a
     * task selection from raid.tracked. A PLAYER selection whose id is not a UUID, whose target
     * left raid.players or is not found through m_6846_().m_11259_ becomes none, as does an
     * EXTRACTION selection for an unavailable point. Each repair marks the raid and tracker dirty.
     */
    static RaidTaskManager.TrackerSelection trackerSelection(ServerPlayer player) {
        RaidTaskManager.Raid raid = RaidTaskManager.raid(player);
        if (raid == null) {
            return RaidTaskManager.TrackerSelection.task("");
        }
        RaidTaskManager.TrackerSelection selection = raid.trackerSelections.get(player.m_20148_());
        if (selection == null) {
            return RaidTaskManager.TrackerSelection.task(raid.tracked.getOrDefault(player.m_20148_(), ""));
        }
        if ("TASK".equals(selection.type())) {
            RaidTaskManager.TaskState task = RaidTaskManager.find(raid, selection.id());
            if (task == null || !RaidTaskManager.activeInRaid(raid, task) || task.completed || task.failed) {
                String next = raid.tracked.getOrDefault(player.m_20148_(), "");
                raid.trackerSelections.put(player.m_20148_(), RaidTaskManager.TrackerSelection.task(next));
                RaidTaskManager.markDirty(raid);
                RaidTaskManager.markTaskTrackerDirty(player);
                return RaidTaskManager.TrackerSelection.task(next);
            }
        } else if ("PLAYER".equals(selection.type())) {
            try {
                // UUID.fromString throws IllegalArgumentException on a malformed id, which the
                // catch turns into a none selection.
                UUID target = UUID.fromString(selection.id());
                if (!raid.players.contains(target) || player.m_20194_().m_6846_().m_11259_(target) == null) {
                    raid.trackerSelections.put(player.m_20148_(), RaidTaskManager.TrackerSelection.none());
                    RaidTaskManager.markDirty(raid);
                    RaidTaskManager.markTaskTrackerDirty(player);
                    return RaidTaskManager.TrackerSelection.none();
                }
            } catch (IllegalArgumentException ignored) {
                raid.trackerSelections.put(player.m_20148_(), RaidTaskManager.TrackerSelection.none());
                RaidTaskManager.markDirty(raid);
                RaidTaskManager.markTaskTrackerDirty(player);
                return RaidTaskManager.TrackerSelection.none();
            }
        } else if ("EXTRACTION".equals(selection.type())) {
            GameData data = GameData.load(player);
            GameData.ExtractionPoint point = availableExtractionPoint(player, data, selection.id());
            if (point == null) {
                raid.trackerSelections.put(player.m_20148_(), RaidTaskManager.TrackerSelection.none());
                RaidTaskManager.markDirty(raid);
                RaidTaskManager.markTaskTrackerDirty(player);
                return RaidTaskManager.TrackerSelection.none();
            }
        }
        return selection;
    }

    /**
     * For each raid, sends every viewer the positions of all members except the viewer. Viewers
     * are members with the radar open or a PLAYER selection; raids with no members returned or no
     * viewers are skipped. The position list is built once per raid and filtered per viewer, and
     * the dimension string comes from the member's level through m_46472_().m_135782_().
     */
    static void syncTeamPositions(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (RaidTaskManager.Raid raid : RaidTaskManager.raids()) {
            List<ServerPlayer> members = RaidTaskManager.players(server, raid);
            if (members.isEmpty()) {
                continue;
            }
            List<ServerPlayer> viewers = members.stream()
                    .filter(member -> wantsPlayerPositionSync(raid, member.m_20148_()))
                    .toList();
            if (viewers.isEmpty()) {
                continue;
            }
            List<LootRunNetwork.TeamPositionData> positions = new ArrayList<>(members.size());
            for (ServerPlayer member : members) {
                String dimension = member.m_9236_().m_46472_().m_135782_().toString();
                positions.add(new LootRunNetwork.TeamPositionData(member.m_20148_(), member.m_36316_().getName(), dimension, member.m_20183_().m_7949_(), member.m_146908_(), !member.m_21224_(), member.m_21224_() ? "down" : "active"));
            }
            for (ServerPlayer viewer : viewers) {
                List<LootRunNetwork.TeamPositionData> visible = positions.stream()
                        .filter(position -> !position.playerId().equals(viewer.m_20148_()))
                        .toList();
                LootRunNetwork.syncTeamPositions(viewer, visible);
            }
        }
    }

    /**
     * Resends the MAP list to every radar viewer. It iterates a copy of radarViewers so that
     * viewers no longer found through m_6846_().m_11259_ can be removed from the set inside the
     * loop.
     */
    static void syncRadarViewers(RaidTaskManager.Raid raid) {
        if (raid == null || raid.server == null || raid.radarViewers.isEmpty()) {
            return;
        }
        for (UUID viewerId : new ArrayList<>(raid.radarViewers)) {
            ServerPlayer viewer = raid.server.m_6846_().m_11259_(viewerId);
            if (viewer == null) {
                raid.radarViewers.remove(viewerId);
                continue;
            }
            LootRunNetwork.syncTrackerList(viewer, "MAP", trackerList(viewer, "MAP"));
        }
    }

    /**
     * Picks the target shown in the task HUD. It starts from raid.tracked rather than
     * trackerSelections and, when that task is missing, inactive or finished, falls back to the
     * first active unfinished task in raid.tasks order. With no such task it returns an
     * all-complete target carrying the message key message.task_all_complete_extract.
     */
    static RaidTaskManager.TaskTarget trackedTarget(ServerPlayer player) {
        RaidTaskManager.Raid raid = RaidTaskManager.raid(player);
        if (raid == null) {
            return RaidTaskManager.TaskTarget.NONE;
        }
        RaidTaskManager.TaskState task = RaidTaskManager.find(raid, raid.tracked.getOrDefault(player.m_20148_(), ""));
        if (task == null || !RaidTaskManager.activeInRaid(raid, task) || task.completed || task.failed) {
            task = raid.tasks.stream().filter(candidate -> RaidTaskManager.activeInRaid(raid, candidate) && !candidate.completed && !candidate.failed).findFirst().orElse(null);
        }
        if (task == null) {
            return new RaidTaskManager.TaskTarget(true, false, false, false, Text.key("message.task_all_complete_extract"), BlockPos.f_121853_, 0, 0, 0);
        }
        BlockPos point = taskTrackerPoint(levelFor(raid), task);
        Entity trackedEntity = null;
        if (task.spawnedEntity != null) {
            ServerLevel level = RaidTaskManager.raidLevel(raid);
            trackedEntity = level == null ? null : level.m_8791_(task.spawnedEntity);
        }
        // A hunt task whose entity is loaded and living reports that entity's m_21223_ and
        // m_21233_ values rounded and clamped to at least 0 and 1; without a point, the entity's
        // own position is snapped to its search-area cell.
        if ("hunt".equals(task.config.type) && trackedEntity instanceof LivingEntity living) {
            return new RaidTaskManager.TaskTarget(true, true, true, false, task.config.name, point == null ? approximateSearchArea(living.m_20183_()) : point.m_7949_(), Math.max(0, Math.round(living.m_21223_())), Math.max(1, Math.round(living.m_21233_())), 0);
        }
        if ("defend".equals(task.config.type) && task.activated && !task.failed && !task.completed) {
            // Remaining defend ticks become whole seconds rounded up: 21 ticks gives (21 + 19) /
            // 20 = 2, 20 gives 1 and 0 gives 0.
            return new RaidTaskManager.TaskTarget(true, point != null, true, true, task.config.name, point == null ? BlockPos.f_121853_ : point.m_7949_(), Math.max(0, task.beaconHealth), Math.max(1, task.beaconMaxHealth), Math.max(0, (task.defendTicksRemaining + 19) / 20));
        }
        return new RaidTaskManager.TaskTarget(true, point != null, false, false, task.config.name, point == null ? BlockPos.f_121853_ : point.m_7949_(), task.progress, task.target, 0);
    }

    /**
     * Moves raid.tracked to the task after the current one among active unfinished tasks, wrapping
     * to the first. The loop has no break, so index ends one past the last match; an id not found
     * leaves index 0 and selects the first task. With three tasks and the third tracked, index
     * becomes 3 and 3 % 3 selects the first. With no available task it cycles extraction points
     * instead.
     */
    private static void cycleTaskTracker(ServerPlayer player, RaidTaskManager.Raid raid) {
        List<RaidTaskManager.TaskState> available = raid.tasks.stream().filter(task -> RaidTaskManager.activeInRaid(raid, task) && !task.completed && !task.failed).toList();
        if (available.isEmpty()) {
            cycleExtractionTracker(player, raid);
            return;
        }
        String current = raid.tracked.getOrDefault(player.m_20148_(), "");
        int index = 0;
        for (int i = 0; i < available.size(); i++) {
            if (available.get(i).config.id.equals(current)) {
                index = i + 1;
            }
        }
        String next = available.get(index % available.size()).config.id;
        raid.tracked.put(player.m_20148_(), next);
        raid.trackerSelections.put(player.m_20148_(), RaidTaskManager.TrackerSelection.task(next));
        RaidTaskManager.markDirty(raid);
        updateTaskMobGlowing(RaidTaskManager.raidLevel(raid), raid);
        RaidTaskManager.markRadarDirty(raid);
        RaidTaskManager.markTaskTrackerDirty(player);
    }

    /**
     * Cycles through the other members returned by RaidTaskManager.players, ordered with those for
     * which m_21224_ is true first, then by name ignoring case. If the current selection id is not
     * one of them, for example because a task is selected, the first target is chosen; with no
     * other member the selection is cleared to none.
     */
    private static void cyclePlayerTracker(ServerPlayer player, RaidTaskManager.Raid raid) {
        List<UUID> targets = RaidTaskManager.players(player.m_20194_(), raid).stream()
                .filter(member -> !member.m_20148_().equals(player.m_20148_()))
                .sorted(Comparator.comparingInt((ServerPlayer member) -> member.m_21224_() ? 0 : 1)
                        .thenComparing(member -> member.m_36316_().getName(), String.CASE_INSENSITIVE_ORDER))
                .map(Entity::m_20148_)
                .toList();
        if (targets.isEmpty()) {
            raid.trackerSelections.put(player.m_20148_(), RaidTaskManager.TrackerSelection.none());
            RaidTaskManager.markDirty(raid);
            updateTaskMobGlowing(RaidTaskManager.raidLevel(raid), raid);
            RaidTaskManager.markRadarDirty(raid);
            RaidTaskManager.markTaskTrackerDirty(player);
            return;
        }
        String current = raid.trackerSelections.getOrDefault(player.m_20148_(), RaidTaskManager.TrackerSelection.none()).id();
        int index = 0;
        for (int i = 0; i < targets.size(); i++) {
            if (targets.get(i).toString().equals(current)) {
                index = i + 1;
                break;
            }
        }
        raid.trackerSelections.put(player.m_20148_(), RaidTaskManager.TrackerSelection.player(targets.get(index % targets.size())));
        RaidTaskManager.markDirty(raid);
        updateTaskMobGlowing(RaidTaskManager.raidLevel(raid), raid);
        RaidTaskManager.markRadarDirty(raid);
        RaidTaskManager.markTaskTrackerDirty(player);
        RaidTaskManager.markTeamPositionsDirty(raid);
    }

    /**
     * Cycles through unused visible extraction points. current starts at -1, so when the player
     * has no EXTRACTION selection or its point is gone, (current + 1) % size picks the first
     * point; the last point wraps to the first. With no points the tracker is cleared to none.
     */
    private static void cycleExtractionTracker(ServerPlayer player, RaidTaskManager.Raid raid) {
        GameData data = GameData.load(player);
        List<GameData.ExtractionPoint> points = availableExtractionPoints(player, data);
        if (points.isEmpty()) {
            raid.trackerSelections.put(player.m_20148_(), RaidTaskManager.TrackerSelection.none());
            RaidTaskManager.markDirty(raid);
            updateTaskMobGlowing(RaidTaskManager.raidLevel(raid), raid);
            RaidTaskManager.markRadarDirty(raid);
            RaidTaskManager.markTaskTrackerDirty(player);
            return;
        }
        int current = -1;
        RaidTaskManager.TrackerSelection selection = raid.trackerSelections.get(player.m_20148_());
        if (selection != null && "EXTRACTION".equals(selection.type())) {
            for (int i = 0; i < points.size(); i++) {
                if (points.get(i).id.equals(selection.id())) {
                    current = i;
                    break;
                }
            }
        }
        raid.trackerSelections.put(player.m_20148_(), RaidTaskManager.TrackerSelection.extraction(points.get((current + 1) % points.size()).id));
        RaidTaskManager.markDirty(raid);
        updateTaskMobGlowing(RaidTaskManager.raidLevel(raid), raid);
        RaidTaskManager.markRadarDirty(raid);
        RaidTaskManager.markTaskTrackerDirty(player);
    }

    private static int availableExtractionCount(ServerPlayer player, GameData data) {
        return availableExtractionPoints(player, data).size();
    }

    /**
     * Filters ExtractionService.visiblePoints down to unused points, keeping their order; null
     * data yields an empty list. The list indices give the 1-based labels used by the EXTRACTION
     * tab and the cycling order.
     */
    private static List<GameData.ExtractionPoint> availableExtractionPoints(ServerPlayer player, GameData data) {
        if (data == null) {
            return List.of();
        }
        List<GameData.ExtractionPoint> points = new ArrayList<>();
        for (GameData.ExtractionPoint point : ExtractionService.visiblePoints(player, data)) {
            if (!point.used) {
                points.add(point);
            }
        }
        return points;
    }

    /**
     * Finds an unused visible point by exact id; a null or blank id returns null without building
     * the point list.
     */
    private static GameData.ExtractionPoint availableExtractionPoint(ServerPlayer player, GameData data, String pointId) {
        String target = pointId == null ? "" : pointId;
        if (target.isBlank()) {
            return null;
        }
        for (GameData.ExtractionPoint point : availableExtractionPoints(player, data)) {
            if (point.id.equals(target)) {
                return point;
            }
        }
        return null;
    }

    /**
     * Collects the task ids tracked by any raid player. A stored selection counts only when its
     * type is TASK; a player with no stored selection counts through raid.tracked. Blank ids are
     * dropped, and a null raid gives an empty set.
     */
    private static Set<String> trackedTaskIds(RaidTaskManager.Raid raid) {
        Set<String> ids = new HashSet<>();
        if (raid == null) {
            return ids;
        }
        for (UUID playerId : raid.players) {
            RaidTaskManager.TrackerSelection selection = raid.trackerSelections.get(playerId);
            if (selection != null && !"TASK".equals(selection.type())) {
                continue;
            }
            String id = selection == null ? raid.tracked.getOrDefault(playerId, "") : selection.id();
            if (id != null && !id.isBlank()) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Position for the TASK tab: hunt and squad_kill tasks use the snapped search-area point,
     * other tasks their runtimePoint, and failing that the position of the first entity found by
     * UUID in the order spawned, squad, loot guard, defend. Returns null when nothing is placed or
     * loaded.
     */
    private static BlockPos taskDisplayPos(ServerLevel level, RaidTaskManager.TaskState task) {
        if (task == null) {
            return null;
        }
        if (usesEntitySearchArea(task)) {
            return taskTrackerPoint(level, task);
        }
        if (task.runtimePoint != null) {
            return task.runtimePoint;
        }
        Entity entity = null;
        if (level != null && task.spawnedEntity != null) {
            entity = level.m_8791_(task.spawnedEntity);
        }
        if (entity == null && level != null) {
            for (UUID id : task.squadEntities) {
                entity = level.m_8791_(id);
                if (entity != null) {
                    break;
                }
            }
        }
        if (entity == null && level != null) {
            for (UUID id : task.lootGuardEntities) {
                entity = level.m_8791_(id);
                if (entity != null) {
                    break;
                }
            }
        }
        if (entity == null && level != null) {
            for (UUID id : task.defendEntities) {
                entity = level.m_8791_(id);
                if (entity != null) {
                    break;
                }
            }
        }
        return entity == null ? null : entity.m_20183_();
    }

    /**
     * Estimates, from 0 to 90, how far location generation for a task has come. A task that
     * already has a runtime point, spawned entity or runtime points counts as 90. Otherwise it
     * checks generatedTaskPoints under generatedTaskPointKey keys; explore tasks expect target
     * points, others one. Ready points scale to 90, so 2 of 3 ready gives 2 * 90 / 3 = 60; entries
     * known but none ready give 25, and none known gives 0.
     */
    private static int taskLoadingProgress(RaidTaskManager.Raid raid, RaidTaskManager.TaskState task) {
        if (raid == null || task == null || task.config == null) {
            return 0;
        }
        if (task.runtimePoint != null || task.spawnedEntity != null || !task.runtimePoints.isEmpty()) {
            return 90;
        }
        int expected = Math.max(1, "explore".equals(task.config.type) ? task.target : 1);
        int ready = 0;
        int known = 0;
        for (int i = 0; i < expected; i++) {
            String key = generatedTaskPointKey(task, i, expected);
            GeneratedTaskPoint point = raid.generatedTaskPoints.get(key);
            if (point == null) {
                continue;
            }
            known++;
            if (!point.pending() && point.valid() && point.pos() != null) {
                ready++;
            }
        }
        if (ready > 0) {
            return Math.min(90, ready * 90 / expected);
        }
        return known > 0 ? 25 : 0;
    }

    /**
     * Key for a task's generated point: hunt and squad_kill tasks use a fixed suffix whatever the
     * index, a single expected point uses the bare task id, and several points append the index,
     * so an explore task "x" with target 3 uses x_0, x_1 and x_2.
     */
    private static String generatedTaskPointKey(RaidTaskManager.TaskState task, int index, int expected) {
        if (task == null || task.config == null) {
            return "";
        }
        if ("hunt".equals(task.config.type)) {
            return task.config.id + "_hunt";
        }
        if ("squad_kill".equals(task.config.type)) {
            return task.config.id + "_squad";
        }
        return expected == 1 ? task.config.id : task.config.id + "_" + index;
    }

    /**
     * Only types listed here get a loading status in the TASK tab while their position is unknown;
     * other types show progress/target even with no position.
     */
    private static boolean expectsGeneratedLocation(RaidTaskManager.TaskState task) {
        return task != null && task.config != null && task.config.type != null && switch (task.config.type) {
            case "hunt", "squad_kill", "defend", "interact", "explore", "loot_container" -> true;
            default -> false;
        };
    }

    /**
     * Map position: hunt and squad_kill tasks use the snapped search-area point, others only their
     * runtimePoint with no entity fallback.
     */
    private static BlockPos mapTaskPos(ServerLevel level, RaidTaskManager.TaskState task) {
        if (task == null) {
            return null;
        }
        if (usesEntitySearchArea(task)) {
            return taskTrackerPoint(level, task);
        }
        return task.runtimePoint;
    }

    private static ServerLevel levelFor(RaidTaskManager.Raid raid) {
        return raid == null ? null : RaidTaskManager.raidLevel(raid);
    }

    /**
     * Anchors on the runtimePoint, else on the first loaded task entity, and returns null if
     * neither exists. hunt and squad_kill tasks get the anchor snapped to its search-area cell
     * centre rather than the exact spot; other tasks get the anchor through m_7949_.
     */
    private static BlockPos taskTrackerPoint(ServerLevel level, RaidTaskManager.TaskState task) {
        if (task == null) {
            return null;
        }
        BlockPos anchor = task.runtimePoint;
        if (anchor == null) {
            Entity entity = firstTaskEntity(level, task);
            if (entity != null) {
                anchor = entity.m_20183_();
            }
        }
        if (anchor == null) {
            return null;
        }
        return usesEntitySearchArea(task) ? approximateSearchArea(anchor) : anchor.m_7949_();
    }

    /**
     * Returns the first entity found by UUID in the level, checking the spawned entity, then
     * squad, loot guard and defend entities in that order; null when none is loaded or the level
     * is null.
     */
    private static Entity firstTaskEntity(ServerLevel level, RaidTaskManager.TaskState task) {
        if (level == null || task == null) {
            return null;
        }
        if (task.spawnedEntity != null) {
            Entity entity = level.m_8791_(task.spawnedEntity);
            if (entity != null) {
                return entity;
            }
        }
        for (UUID id : task.squadEntities) {
            Entity entity = level.m_8791_(id);
            if (entity != null) {
                return entity;
            }
        }
        for (UUID id : task.lootGuardEntities) {
            Entity entity = level.m_8791_(id);
            if (entity != null) {
                return entity;
            }
        }
        for (UUID id : task.defendEntities) {
            Entity entity = level.m_8791_(id);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    private static boolean usesEntitySearchArea(RaidTaskManager.TaskState task) {
        return task != null && ("hunt".equals(task.config.type) || "squad_kill".equals(task.config.type));
    }

    // Snaps the position to the centre of its search-area grid cell.
    private static BlockPos approximateSearchArea(BlockPos pos) {
        // With 48-block cells half is 24: x = 100 gives floorDiv 2, so 2 * 48 + 24 = 120, and x =
        // -5 gives floorDiv -1, so -48 + 24 = -24. floorDiv rounds negatives down, so cells stay
        // 48 wide across zero; y is kept.
        int half = ENTITY_SEARCH_AREA_BLOCKS / 2;
        int x = Math.floorDiv(pos.m_123341_(), ENTITY_SEARCH_AREA_BLOCKS) * ENTITY_SEARCH_AREA_BLOCKS + half;
        int z = Math.floorDiv(pos.m_123343_(), ENTITY_SEARCH_AREA_BLOCKS) * ENTITY_SEARCH_AREA_BLOCKS + half;
        return new BlockPos(x, pos.m_123342_(), z);
    }

    /**
     * True when the player has the radar open or a PLAYER selection; a null raid or id gives
     * false.
     */
    private static boolean wantsPlayerPositionSync(RaidTaskManager.Raid raid, UUID playerId) {
        RaidTaskManager.TrackerSelection selection = raid == null || playerId == null ? null : raid.trackerSelections.get(playerId);
        return raid != null
                && playerId != null
                && (raid.radarViewers.contains(playerId)
                || selection != null && "PLAYER".equals(selection.type()));
    }

}
