/*
 * Holds a fixed catalogue of ten task presets and looks them up by id. get scans the list in order
 * and returns the first preset whose id matches, so a lookup never yields null.
 */
package com.mivinor.lootrun;

import java.util.List;

public final class TaskPresetRegistry {
    /**
     * Fields per entry: id, type, name key, description key, icon, default category, base coins,
     * base reputation and positioned; order matters because get falls back to index 0.
     */
    private static final List<TaskPreset> ALL = List.of(
        new TaskPreset("clear", "kill_count", "clear", "clear", "minecraft:iron_sword", "main", 180, 12, false),
        new TaskPreset("weapon_kill", "weapon_kill", "weapon_kill", "weapon_kill", "minecraft:iron_sword", "side", 260, 16, false),
        new TaskPreset("squad_kill", "squad_kill", "squad_kill", "squad_kill", "minecraft:crossbow", "side", 420, 24, false),
        new TaskPreset("hunt", "hunt", "hunt", "hunt", "minecraft:diamond_sword", "main", 450, 25, false),
        new TaskPreset("collect", "collect", "collect", "collect", "minecraft:chest", "side", 120, 8, false),
        new TaskPreset("extract", "extract_item", "extract", "extract", "minecraft:ender_pearl", "high_risk", 500, 25, false),
        new TaskPreset("defend", "defend", "defend", "defend", "minecraft:beacon", "main", 500, 30, true),
        new TaskPreset("interact", "interact", "interact", "interact", "minecraft:lever", "side", 250, 15, true),
        new TaskPreset("explore", "explore", "explore", "explore", "minecraft:spyglass", "daily", 220, 12, true),
        new TaskPreset("loot", "loot_container", "loot", "loot", "minecraft:chest", "side", 260, 14, true));
    private TaskPresetRegistry() {}
    /**
     * Returns the same unmodifiable list on every call.
     */
    public static List<TaskPreset> all() { return ALL; }
    /**
     * A null id matches no entry, so it also gets the fallback, which here is the clear preset.
     */
    public static TaskPreset get(String id) { return ALL.stream().filter(p -> p.id().equals(id)).findFirst().orElse(ALL.get(0)); }
}
