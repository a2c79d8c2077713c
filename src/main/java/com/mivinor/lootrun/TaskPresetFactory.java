/*
 * Builds a new task definition from a preset. create copies the preset's type, category, icon and
 * fallback name, fills type-specific objective defaults, then calls refresh. refresh fills only
 * the fields that are still blank (id, description, UI title and subtitle) and recomputes rewards
 * when automatic rewards are on. Because it leaves filled fields alone, it can also be run again
 * on an edited task.
 */
package com.mivinor.lootrun;

public final class TaskPresetFactory {
    private TaskPresetFactory() {}
    public static TaskConfig create(String presetId) {
        // An unknown preset id falls back to the first preset, so preset is never null here.
        TaskPreset preset = TaskPresetRegistry.get(presetId); TaskConfig task = new TaskConfig();
        task.type = preset.type(); task.category = preset.defaultCategory(); task.name = TaskNameGenerator.fallback(preset); task.ui.icon_item = preset.icon();
        // Types with no case keep the objective defaults of a new TaskConfig.
        switch (task.type) {
            case "kill_count" -> { task.objective.target_count = 8; task.objective.target_entity = "minecraft:zombie"; }
            case "weapon_kill" -> { task.objective.target_count = 6; task.objective.target_entity = "minecraft:zombie"; task.objective.required_held_item = "minecraft:iron_sword|"; }
            case "squad_kill" -> { task.objective.target_count = 4; task.objective.target_entity = "minecraft:zombie"; task.objective.leader_count = 1; task.objective.leader_entity = "minecraft:zombie"; task.objective.leader_reward_percent = 40; task.objective.glowing = true; task.objective.spawn_distance_min = 45; task.objective.spawn_distance_max = 90; }
            case "hunt" -> { task.objective.target_count = 1; task.objective.target_entity = "minecraft:zombie"; task.objective.glowing = true; }
            case "collect" -> { task.objective.target_count = 16; task.objective.target_item = "minecraft:rotten_flesh"; }
            case "extract_item" -> { task.objective.target_count = 4; task.objective.target_item = "minecraft:ender_pearl"; }
            case "defend" -> { task.objective.target_count = 10; task.objective.point_block = "minecraft:beacon"; task.objective.activation_time_ticks = 600; task.objective.point_health = 100; task.objective.radius = 30; task.objective.target_entity = "minecraft:husk"; }
            case "interact" -> { task.objective.target_count = 1; task.objective.target_block = "minecraft:lever"; task.objective.activation_time_ticks = 60; }
            case "explore" -> { task.objective.target_count = 3; task.objective.radius = 15; }
            case "loot_container" -> { task.objective.target_count = 1; task.objective.target_block = "minecraft:chest"; task.objective.loot_table = "minecraft:chests/simple_dungeon"; }
        }
        // refresh runs last because the generated id and the reward depend on the target_count and
        // target_item set above.
        refresh(task, preset);
        return task;
    }
    public static void refresh(TaskConfig task, TaskPreset preset) {
        // Turns target_item into an id fragment, e.g. "minecraft:ender_pearl" becomes
        // "ender_pearl" and "mod:gem" becomes "mod_gem"; with no item it is "item".
        String target = task.objective.target_item == null ? "item" : task.objective.target_item.replace("minecraft:", "").replace(':','_');
        // Keyed on the preset's type, not task.type. Any other type uses the preset id as stem,
        // e.g. the loot preset gives "loot".
        String stem = switch (preset.type()) {
            case "kill_count" -> "clear_hostiles";
            case "weapon_kill" -> "weapon_kill";
            case "squad_kill" -> "squad_kill";
            case "extract_item" -> "extract_" + target;
            default -> preset.id();
        };
        // A target_count of 0 or less is written as 1. For example, the extract preset with 4
        // pearls gives "extract_ender_pearl_4".
        if (task.id == null || task.id.isBlank()) task.id = unique(stem + "_" + Math.max(1, task.objective.target_count));
        // Description is filled before subtitle because a blank subtitle copies it.
        if (task.description == null || task.description.isBlank()) task.description = TaskDescriptionGenerator.generate(preset, task);
        if (task.ui.title == null || task.ui.title.isBlank()) task.ui.title = task.name;
        if (task.ui.subtitle == null || task.ui.subtitle.isBlank()) task.ui.subtitle = task.description;
        if (task.automatic_reward) TaskRewardCalculator.apply(preset, task);
    }
    /**
     * Tries base, then base_2, base_3 and so on until TaskRegistry has no task with that id; only
     * loaded tasks are checked.
     */
    private static String unique(String base) { String id = base; int suffix = 2; while (TaskRegistry.get(id) != null) id = base + "_" + suffix++; return id; }
}
