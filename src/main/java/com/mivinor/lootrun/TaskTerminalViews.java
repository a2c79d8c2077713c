/*
 * Turns TaskConfig entries and raid task views into immutable records for the terminal. Null
 * strings become "", negative numbers are clamped to 0, and empty dimension lists become ["any"].
 * Summary and detail views share one builder and differ only in description, reward items and the
 * detailLoaded flag. Raid views are built one task at a time, and null tasks are dropped.
 */
package com.mivinor.lootrun;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public final class TaskTerminalViews {
    private TaskTerminalViews() {
    }

    public static TaskViewData summary(TaskConfig task) {
        return view(task, false);
    }

    public static TaskViewData detail(TaskConfig task) {
        return view(task, true);
    }

    public static RaidViewData raid(ServerPlayer player) {
        return raid(RaidTaskManager.view(player));
    }

    /**
     * A null view gives empty data whose hasRaid() is false.
     */
    public static RaidViewData raid(RaidTaskManager.RaidView view) {
        if (view == null) {
            return new RaidViewData("", "", List.of(), "");
        }
        List<ActiveTaskViewData> tasks = new ArrayList<>();
        for (RaidTaskManager.TaskView task : view.tasks()) {
            if (task == null) {
                continue;
            }
            tasks.add(new ActiveTaskViewData(
                safe(task.id()),
                safe(task.name()),
                safe(task.description()),
                safe(task.type()),
                safe(task.category()),
                Math.max(0, task.progress()),
                Math.max(0, task.target()),
                task.completed(),
                task.failed(),
                Math.max(0, task.reward()),
                Math.max(0, task.reputation()),
                safe(task.icon()),
                rewardItems(task.rewardItems()),
                safe(task.targetEntity()),
                safe(task.targetItem()),
                safe(task.targetBlock()),
                safe(task.pointBlock()),
                Math.max(0, task.objectiveCount()),
                Math.max(0, task.activationTicks()),
                safe(task.requiredHeldItem()),
                safe(task.leaderEntity()),
                Math.max(0, task.leaderProgress()),
                Math.max(0, task.leaderTarget()),
                task.dimensionActive(),
                dimensions(task.allowedDimensions())
            ));
        }
        return new RaidViewData(safe(view.raidId()), safe(view.mapId()), tasks, safe(view.tracked()));
    }

    private static TaskViewData view(TaskConfig task, boolean detail) {
        if (task == null) {
            // A null task gives a blank placeholder with the paper icon and dimensions ["any"].
            return new TaskViewData("", "", "", "", "", 0, 0, "minecraft:paper", List.of(), "", "", "", "", 0, 0, "", "", 0, List.of("any"), false, detail);
        }
        return new TaskViewData(safe(task.id), safe(task.name), detail ? safe(task.description) : "", safe(task.type), safe(task.category),
            Math.max(0, task.reward.currency_flat), Math.max(0, task.reward.reputation), safe(task.ui.icon_item),
            detail ? rewardItems(task.reward.items) : List.of(), safe(task.objective.target_entity), safe(task.objective.target_item),
            safe(task.objective.target_block), safe(task.objective.point_block), Math.max(0, task.objective.target_count), Math.max(0, task.objective.activation_time_ticks),
            safe(task.objective.required_held_item), safe(task.objective.leader_entity), Math.max(0, task.objective.leader_count),
            dimensions(task.allowed_dimensions), task.customDimensionsRemoved, detail);
    }

    /**
     * Skips null entries and raises counts below 1 to 1, e.g. 0 becomes 1.
     */
    private static List<RewardItemView> rewardItems(List<TaskConfig.RewardItem> source) {
        if (source == null || source.isEmpty()) {
            return List.of();
        }
        List<RewardItemView> items = new ArrayList<>();
        for (TaskConfig.RewardItem reward : source) {
            if (reward == null) {
                continue;
            }
            items.add(new RewardItemView(safe(reward.item), Math.max(1, reward.count)));
        }
        return items;
    }

    /**
     * Keeps positions and turns each null or blank entry into "any", e.g. [null, "a"] becomes
     * ["any", "a"].
     */
    private static List<String> dimensions(List<String> source) {
        if (source == null || source.isEmpty()) {
            return List.of("any");
        }
        List<String> dimensions = new ArrayList<>();
        for (String value : source) {
            String normalized = safe(value);
            dimensions.add(normalized.isBlank() ? "any" : normalized);
        }
        return dimensions;
    }

    /**
     * Splits on commas, trims the parts and drops blank ones, e.g. " a, ,b" becomes ["a", "b"] and
     * ",," becomes ["any"].
     */
    private static List<String> dimensions(String joined) {
        if (joined == null || joined.isBlank()) {
            return List.of("any");
        }
        List<String> dimensions = new ArrayList<>();
        for (String part : joined.split(",")) {
            String normalized = safe(part).strip();
            if (!normalized.isBlank()) {
                dimensions.add(normalized);
            }
        }
        return dimensions.isEmpty() ? List.of("any") : dimensions;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    public record RaidViewData(
        String raidId,
        String mapId,
        List<ActiveTaskViewData> tasks,
        String tracked
    ) {
        /**
         * Only a non-blank raidId counts as a raid.
         */
        public boolean hasRaid() {
            return raidId != null && !raidId.isBlank();
        }
    }

    /**
     * Unlike ActiveTaskViewData, it has no progress or completion state. detailLoaded says whether
     * description and rewardItems were filled.
     */
    public record TaskViewData(
        String id,
        String name,
        String description,
        String type,
        String category,
        int reward,
        int reputation,
        String icon,
        List<RewardItemView> rewardItems,
        String targetEntity,
        String targetItem,
        String targetBlock,
        String pointBlock,
        int objectiveCount,
        int activationTicks,
        String requiredHeldItem,
        String leaderEntity,
        int leaderTarget,
        List<String> allowedDimensions,
        boolean customDimensionsRemoved,
        boolean detailLoaded
    ) {
    }

    /**
     * Built from a live raid task view, with progress and leader progress clamped to at least 0.
     */
    public record ActiveTaskViewData(
        String id,
        String name,
        String description,
        String type,
        String category,
        int progress,
        int target,
        boolean completed,
        boolean failed,
        int reward,
        int reputation,
        String icon,
        List<RewardItemView> rewardItems,
        String targetEntity,
        String targetItem,
        String targetBlock,
        String pointBlock,
        int objectiveCount,
        int activationTicks,
        String requiredHeldItem,
        String leaderEntity,
        int leaderProgress,
        int leaderTarget,
        boolean dimensionActive,
        List<String> allowedDimensions
    ) {
    }

    /**
     * refreshOffers uses only id; when no pools exist, it builds one with id any.
     */
    public record TaskPoolView(String id, String displayName, String icon, boolean general, boolean customMap) {
    }

    public record RewardItemView(String itemId, int count) {
    }
}
