/*
 * Plans world positions for raid tasks that do not yet have one and reports the outcome in three
 * lists. planPendingTasks collects the extraction points of the first raid player, in list order,
 * who has any visible, plus every position already cached in raid.generatedTaskPoints. It then
 * sends defend, interact, explore and loot_container tasks to planPositionedTask, and hunt and
 * squad_kill tasks to planCombatCenter. Both build a PlacementRule, reuse or generate a
 * GeneratedTaskPoint under a key derived from the task id, and cache it back on the raid. A
 * pending point makes planning wait for its retry tick, so repeated calls complete the work over
 * time.
 */
package com.mivinor.lootrun;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Static-only helper. All planning state lives on the Raid and its tasks, which it changes in
 * place.
 */
final class RaidTaskPlanner {
    /**
     * Tasks that got no usable point, tasks that got at least one fallback point, and tasks
     * positioned during this call. A task lands in invalid or resolved in one call, never both.
     */
    record PlanResult(List<RaidTaskManager.TaskState> invalidTasks,
                      List<RaidTaskManager.TaskState> fallbackTasks,
                      List<RaidTaskManager.TaskState> newlyResolvedTasks) {
        /**
         * Shared immutable result for null input.
         */
        static final PlanResult EMPTY = new PlanResult(List.of(), List.of(), List.of());
    }

    private RaidTaskPlanner() {
    }

    /**
     * Later tasks avoid positions chosen by earlier ones because takenTaskPoints is passed down
     * and extended. Task order therefore affects placement.
     */
    static PlanResult planPendingTasks(ServerLevel level, RaidTaskManager.Raid raid) {
        // Returning EMPTY instead of null lets callers iterate the lists without checks.
        if (level == null || raid == null) return PlanResult.EMPTY;
        List<RaidTaskManager.TaskState> invalid = new ArrayList<>();
        List<RaidTaskManager.TaskState> fallback = new ArrayList<>();
        List<RaidTaskManager.TaskState> resolved = new ArrayList<>();
        List<BlockPos> extractionPoints = extractionPoints(level, raid);
        List<BlockPos> takenTaskPoints = new ArrayList<>();
        // Seeds the avoid-list with every cached point, including points of tasks planned in
        // earlier calls, so new points keep clear of them.
        for (GeneratedTaskPoint generated : raid.generatedTaskPoints.values()) {
            if (generated != null && generated.pos() != null) takenTaskPoints.add(generated.pos());
        }
        for (RaidTaskManager.TaskState task : raid.tasks) {
            // Skips inactive, completed and failed tasks, and positioned tasks that already hold
            // runtime points. Combat tasks are skipped further down once runtimePoint is set.
            if (!activeInRaid(raid, task) || task.completed || task.failed || isPositioned(task) && !task.runtimePoints.isEmpty()) continue;
            if (isPositioned(task)) {
                if (planPositionedTask(level, raid, task, extractionPoints, takenTaskPoints, invalid, fallback)) {
                    resolved.add(task);
                }
                continue;
            }
            // The "_hunt" and "_squad" suffixes keep combat keys apart from the plain task-id keys
            // that positioned tasks use.
            if ("hunt".equals(task.config.type) && task.runtimePoint == null) {
                if (planCombatCenter(level, raid, task, task.config.id + "_hunt", extractionPoints, takenTaskPoints, invalid, fallback)) {
                    resolved.add(task);
                }
                continue;
            }
            if ("squad_kill".equals(task.config.type)
                    && task.runtimePoint == null
                    && planCombatCenter(level, raid, task, task.config.id + "_squad", extractionPoints, takenTaskPoints, invalid, fallback)) {
                resolved.add(task);
            }
        }
        return new PlanResult(invalid, fallback, resolved);
    }

    /**
     * Returns true only when every required point is planned. An early return leaves the points
     * already planned cached on the raid and in usedPositions, but leaves the task unchanged.
     */
    private static boolean planPositionedTask(ServerLevel level,
                                              RaidTaskManager.Raid raid,
                                              RaidTaskManager.TaskState task,
                                              List<BlockPos> extractionPoints,
                                              List<BlockPos> usedPositions,
                                              List<RaidTaskManager.TaskState> invalid,
                                              List<RaidTaskManager.TaskState> fallback) {
        // An explore task needs task.target points and every other type needs one. For example,
        // explore with target 3 uses the keys id_0, id_1 and id_2, while a defend task uses the
        // bare id.
        int count = "explore".equals(task.config.type) ? task.target : 1;
        PlacementRule rule = resolvePlacementRule(level, raid, task);
        boolean usedFallback = false;
        List<BlockPos> planned = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String positionKey = count == 1 ? task.config.id : task.config.id + "_" + i;
            GeneratedTaskPoint generated = raid.generatedTaskPoints.get(positionKey);
            // While an earlier pending result is still waiting, nothing is regenerated and nothing
            // is reported for this call.
            if (waitingForRetry(level, generated)) return false;
            // A cached point that is valid and has a position is reused as is. Anything else is
            // generated fresh against the current avoid-list.
            if (generated == null || !generated.valid() || generated.pos() == null) {
                generated = TaskPointGenerator.generate(level, positionKey, rule, raid.anchor, extractionPoints, usedPositions);
            }
            // Caching the pending result is what lets waitingForRetry hold off later calls.
            if (generated.pending()) {
                raid.generatedTaskPoints.put(positionKey, generated);
                return false;
            }
            // A failed generation is reported but not cached, so a later call tries again.
            if (!generated.valid() || generated.pos() == null) {
                invalid.add(task);
                return false;
            }
            raid.generatedTaskPoints.put(positionKey, generated);
            usedPositions.add(generated.pos());
            planned.add(generated.pos());
            // A single fallback point is enough to mark the whole task as a fallback.
            usedFallback |= generated.fallback();
        }
        // Runtime points are replaced only after all points succeed, so a partial plan never
        // reaches the task.
        task.runtimePoints.clear();
        task.runtimePoints.addAll(planned);
        task.runtimePoint = planned.get(0);
        if (usedFallback) fallback.add(task);
        return true;
    }

    /**
     * Does the same reuse, pending, invalid and cache steps as planPositionedTask, but for one
     * point stored only in task.runtimePoint.
     */
    private static boolean planCombatCenter(ServerLevel level,
                                            RaidTaskManager.Raid raid,
                                            RaidTaskManager.TaskState task,
                                            String positionKey,
                                            List<BlockPos> extractionPoints,
                                            List<BlockPos> usedPositions,
                                            List<RaidTaskManager.TaskState> invalid,
                                            List<RaidTaskManager.TaskState> fallback) {
        PlacementRule rule = resolveCombatRule(level, raid, task);
        GeneratedTaskPoint generated = raid.generatedTaskPoints.get(positionKey);
        if (waitingForRetry(level, generated)) return false;
        if (generated == null || !generated.valid() || generated.pos() == null) {
            generated = TaskPointGenerator.generate(level, positionKey, rule, raid.anchor, extractionPoints, usedPositions);
        }
        if (generated.pending()) {
            raid.generatedTaskPoints.put(positionKey, generated);
            return false;
        }
        if (!generated.valid() || generated.pos() == null) {
            invalid.add(task);
            return false;
        }
        raid.generatedTaskPoints.put(positionKey, generated);
        usedPositions.add(generated.pos());
        task.runtimePoint = generated.pos().m_7949_();
        if (generated.fallback()) fallback.add(task);
        return true;
    }

    /**
     * Works on a copy so that the clamping and the fixed-mode override never change the task
     * config's own placement rule.
     */
    private static PlacementRule resolvePlacementRule(ServerLevel level, RaidTaskManager.Raid raid, RaidTaskManager.TaskState task) {
        PlacementRule original = task == null || task.config == null ? new PlacementRule() : task.config.placement;
        PlacementRule rule = copyRule(original);
        preferAuthoredTypePoint(level, task, rule);
        // Without a profile, the authored distances are used without clamping.
        if (raid == null || raid.profile == null) return rule;
        // For example, with a profile of 32 to 128, an authored 10 to 200 becomes 32 to 128. Max
        // is clamped after min so that it can never fall below the new min.
        rule.min_distance = clampDistance(rule.min_distance, raid.profile.taskMinDistance(), raid.profile.taskMaxDistance());
        rule.max_distance = clampDistance(rule.max_distance, rule.min_distance, raid.profile.taskMaxDistance());
        return rule;
    }

    /**
     * Builds a rule from the objective's spawn distances rather than the task's placement config.
     */
    private static PlacementRule resolveCombatRule(ServerLevel level, RaidTaskManager.Raid raid, RaidTaskManager.TaskState task) {
        PlacementRule rule = new PlacementRule();
        // Distances below 8 are raised, and max is never below min. For example, a min of 4 and a
        // max of 6 become 8 and 8.
        int min = Math.max(8, task == null ? 8 : task.config.objective.spawn_distance_min);
        int max = Math.max(min, task == null ? min : task.config.objective.spawn_distance_max);
        if (raid != null && raid.profile != null) {
            min = clampDistance(min, raid.profile.taskMinDistance(), raid.profile.taskMaxDistance());
            max = clampDistance(max, min, raid.profile.taskMaxDistance());
        }
        rule.mode = "medium_random";
        rule.min_distance = min;
        rule.max_distance = max;
        // Keeps the point at least min blocks from spawn, in line with the distance floor.
        rule.avoid_spawn_radius = min;
        rule.avoid_extraction_radius = 0;
        rule.avoid_other_task_radius = 16;
        rule.prefer_surface = task != null && task.config.objective.prefer_surface;
        rule.require_solid_ground = task == null || task.config.objective.require_safe_ground;
        // Requiring safe ground also asks for two free blocks above the point instead of one.
        rule.require_air_above = task != null && task.config.objective.require_safe_ground ? 2 : 1;
        rule.avoid_liquid = true;
        rule.avoid_lava = true;
        rule.max_attempts = 48;
        // Applied last so that an authored point set overrides medium_random mode.
        preferAuthoredTypePoint(level, task, rule);
        return rule;
    }

    /**
     * Changes the rule only when the custom map holds at least one point under the type's name for
     * this level's dimension. Otherwise the rule keeps its mode.
     */
    private static void preferAuthoredTypePoint(ServerLevel level, RaidTaskManager.TaskState task, PlacementRule rule) {
        if (level == null || task == null || task.config == null || rule == null) return;
        String point = switch (task.config.type) {
            case "loot_container" -> "type_loot";
            case "defend" -> "type_defend";
            case "interact" -> "type_interact";
            case "explore" -> "type_explore";
            case "hunt" -> "type_hunt";
            case "squad_kill" -> "type_squad";
            // Types outside the switch map to a blank name and are left unchanged.
            default -> "";
        };
        if (!point.isBlank() && !CustomMapManager.taskPoints(level.m_7654_(), level.m_46472_(), point).isEmpty()) {
            rule.mode = "fixed";
            rule.point_id = point;
        }
    }

    /**
     * A null source yields a copy of the PlacementRule defaults.
     */
    private static PlacementRule copyRule(PlacementRule source) {
        PlacementRule original = source == null ? new PlacementRule() : source;
        PlacementRule copy = new PlacementRule();
        copy.anchor = original.anchor;
        copy.mode = original.mode;
        copy.point_id = original.point_id;
        copy.min_distance = original.min_distance;
        copy.max_distance = original.max_distance;
        copy.prefer_surface = original.prefer_surface;
        copy.require_solid_ground = original.require_solid_ground;
        copy.require_air_above = original.require_air_above;
        copy.avoid_spawn_radius = original.avoid_spawn_radius;
        copy.avoid_extraction_radius = original.avoid_extraction_radius;
        copy.avoid_other_task_radius = original.avoid_other_task_radius;
        copy.avoid_liquid = original.avoid_liquid;
        copy.avoid_lava = original.avoid_lava;
        copy.max_attempts = original.max_attempts;
        return copy;
    }

    /**
     * Players who cannot be found are skipped. Points from later players are ignored once one
     * player yields any.
     */
    private static List<BlockPos> extractionPoints(ServerLevel level, RaidTaskManager.Raid raid) {
        List<BlockPos> points = new ArrayList<>();
        if (level == null || raid == null || raid.server == null) return points;
        for (UUID id : raid.players) {
            ServerPlayer player = raid.server.m_6846_().m_11259_(id);
            if (player == null) continue;
            GameData data = GameData.load(player);
            for (GameData.ExtractionPoint point : ExtractionService.visiblePoints(player, data)) {
                points.add(new BlockPos(point.x, point.y, point.z));
            }
            if (!points.isEmpty()) break;
        }
        return points;
    }

    /**
     * A null raid matches dimensions against the empty string.
     */
    private static boolean activeInRaid(RaidTaskManager.Raid raid, RaidTaskManager.TaskState task) {
        return task != null && !task.cancelled && task.config != null && task.config.matchesDimension(raid == null ? "" : raid.dimension);
    }

    private static boolean isPositioned(RaidTaskManager.TaskState task) {
        return task != null && task.config != null
                && ("defend".equals(task.config.type) || "interact".equals(task.config.type)
                || "explore".equals(task.config.type) || "loot_container".equals(task.config.type));
    }

    /**
     * When min exceeds max, min wins. For example, clampDistance(50, 40, 30) returns 40.
     */
    private static int clampDistance(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * True only while a pending point's retry tick is still ahead of the server's current count.
     * Without a server it is false, so generation is attempted.
     */
    private static boolean waitingForRetry(ServerLevel level, GeneratedTaskPoint generated) {
        return generated != null
                && generated.pending()
                && level != null
                && level.m_7654_() != null
                && generated.retryAfterTick() > level.m_7654_().m_129921_();
    }
}
