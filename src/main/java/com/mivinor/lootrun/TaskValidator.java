/*
 * Checks one TaskConfig and returns a list of ERROR and WARNING issues instead of stopping at the
 * first problem, so a caller sees every fault at once. It first checks identity fields and enums,
 * then checks objective fields by task type, then placement, reward, ui and player limits.
 * Registry existence checks against Forge entity, item and block registries are all gated by one
 * flag taken from the task itself. Callers pass the result to hasErrors, which blocks only on
 * ERROR entries.
 */
package com.mivinor.lootrun;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class TaskValidator {
    /**
     * Requires at least one character. For example, "boss_hunt-2" matches, while "Boss" and "a b"
     * do not.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_-]+");
    private static final Set<String> TYPES = Set.of(
            "hunt", "collect", "defend", "explore", "interact", "loot_container",
            "kill_count", "weapon_kill", "squad_kill", "extract_item"
    );
    private static final Set<String> CATEGORIES = Set.of("main", "side", "daily", "high_risk", "tutorial", "debug");

    private TaskValidator() {
    }

    /**
     * A null task returns a single ERROR at once, since every later check reads its fields.
     */
    public static List<Issue> validate(TaskConfig task) {
        List<Issue> out = new ArrayList<>();
        if (task == null) return List.of(new Issue(Level.ERROR, "Task is null"));
        // The else-if means a blank ID is reported only once, not also as a pattern mismatch.
        if (task.id == null || task.id.isBlank()) error(out, "Task ID is empty");
        else if (!ID.matcher(task.id).matches()) error(out, "Task ID may only contain lowercase letters, numbers, _ and -");
        if (task.name == null || task.name.isBlank()) error(out, "Task name is empty");
        if (!TYPES.contains(task.type)) error(out, "Unknown task type: " + task.type);
        if (!CATEGORIES.contains(task.category)) error(out, "Unknown category: " + task.category);
        if (task.weight <= 0) error(out, "weight must be greater than 0");
        // When requiredModsLoaded() is false, every registry lookup below is skipped, but numeric
        // and structural checks still run.
        boolean skipRegistryValidation = !task.requiredModsLoaded();

        if (task.objective == null) {
            error(out, "objective is missing");
        } else {
            // Types outside usesCount, namely explore and interact, may leave target_count at zero
            // or below.
            if (usesCount(task.type) && task.objective.target_count <= 0) error(out, "target_count must be greater than 0");
            if ("hunt".equals(task.type) && task.objective.target_entity.isBlank()) error(out, "hunt requires target_entity");
            // This check runs only for a non-blank target, so a hunt with a blank target gets the
            // single error from the line above. The generic names any, hostile and #hostile skip
            // the registry lookup.
            if (!skipRegistryValidation && Set.of("hunt", "kill_count", "weapon_kill", "squad_kill").contains(task.type) && !task.objective.target_entity.isBlank()
                    && !genericEntity(task.objective.target_entity)
                    && !ForgeRegistries.ENTITY_TYPES.containsKey(id(task.objective.target_entity))) {
                error(out, "Target entity does not exist: " + task.objective.target_entity);
            }
            if (!skipRegistryValidation && "squad_kill".equals(task.type) && !task.objective.leader_entity.isBlank()
                    && !genericEntity(task.objective.leader_entity)
                    && !ForgeRegistries.ENTITY_TYPES.containsKey(id(task.objective.leader_entity))) {
                error(out, "Leader entity does not exist: " + task.objective.leader_entity);
            }
            // Blank, "any" (any case) and keys starting with "mod:" are not resolved. Other keys
            // go through TradeConfig.stackFromKey and are reported when its m_41619_ check is
            // true.
            if (!skipRegistryValidation && "weapon_kill".equals(task.type) && !task.objective.required_held_item.isBlank()
                    && !"any".equalsIgnoreCase(task.objective.required_held_item) && !task.objective.required_held_item.toLowerCase(Locale.ROOT).startsWith("mod:")
                    && TradeConfig.stackFromKey(task.objective.required_held_item).m_41619_()) {
                error(out, "Weapon item does not exist: " + task.objective.required_held_item);
            }
            // There is no blank exemption here, unlike the block checks, so an empty target_item
            // is still looked up.
            if (!skipRegistryValidation && Set.of("collect", "extract_item").contains(task.type)
                    && !ForgeRegistries.ITEMS.containsKey(id(task.objective.target_item))) {
                error(out, "Target item does not exist: " + task.objective.target_item);
            }
            // A blank point block is left to the runtime fallback block.
            if (!skipRegistryValidation && "defend".equals(task.type) && task.objective.point_block != null && !task.objective.point_block.isBlank()
                    && !ForgeRegistries.BLOCKS.containsKey(id(task.objective.point_block))) {
                error(out, "Point block does not exist: " + task.objective.point_block);
            }
            if (!skipRegistryValidation && "defend".equals(task.type) && !task.objective.target_entity.isBlank()
                    && !genericEntity(task.objective.target_entity)
                    && !ForgeRegistries.ENTITY_TYPES.containsKey(id(task.objective.target_entity))) {
                error(out, "Defend entity does not exist: " + task.objective.target_entity);
            }
            // Each defend limit is inclusive. A defend task with radius -1 gets both the 8-block
            // error and the negative-radius error further down.
            if ("defend".equals(task.type) && task.objective.point_health <= 0) error(out, "point_health must be greater than 0");
            if ("defend".equals(task.type) && task.objective.activation_time_ticks < 20) error(out, "defend duration must be at least 20 ticks");
            if ("defend".equals(task.type) && task.objective.radius < 8) error(out, "defend spawn radius must be at least 8 blocks");
            if (!skipRegistryValidation && "interact".equals(task.type) && !task.objective.target_block.isBlank()
                    && !ForgeRegistries.BLOCKS.containsKey(id(task.objective.target_block))) {
                error(out, "Target block does not exist: " + task.objective.target_block);
            }
            // A blank container block is left to the runtime fallback block.
            if (!skipRegistryValidation && "loot_container".equals(task.type) && !task.objective.target_block.isBlank()
                    && !ForgeRegistries.BLOCKS.containsKey(id(task.objective.target_block))) {
                error(out, "Container block does not exist: " + task.objective.target_block);
            }
            // The loot table is checked only by parsing through id, which returns null on an
            // unparsable string. It is not looked up in any registry.
            if ("loot_container".equals(task.type) && id(task.objective.loot_table) == null) {
                error(out, "Invalid loot table ID: " + task.objective.loot_table);
            }
            if (task.objective.radius < 0) error(out, "radius cannot be negative");
            // Equal bounds pass. For example, min 10 and max 5 fails, while 10 and 10 passes.
            if ("hunt".equals(task.type) && task.objective.spawn_distance_max < task.objective.spawn_distance_min) error(out, "hunt spawn distance range is invalid");
            if ("squad_kill".equals(task.type)) {
                if (task.objective.leader_count < 0) error(out, "leader_count cannot be negative");
                // Both ends are inclusive, so 0 and 100 are accepted.
                if (task.objective.leader_reward_percent < 0 || task.objective.leader_reward_percent > 100) error(out, "leader_reward_percent must be between 0 and 100");
                if (task.objective.spawn_distance_max < task.objective.spawn_distance_min) error(out, "squad spawn distance range is invalid");
            }
        }

        // These types spawn at a position, so they need placement settings.
        if (Set.of("defend", "interact", "explore", "loot_container").contains(task.type)) {
            if (task.placement == null) error(out, "positioned task requires placement");
            else {
                // A bad range and a missing point_id are not reported together. The fixed-mode
                // check runs only when the range passes, for example with min 0 and max 50.
                if (task.placement.min_distance < 0 || task.placement.max_distance < task.placement.min_distance) {
                    error(out, "placement distance range is invalid");
                } else if ("fixed".equals(task.placement.mode) && (task.placement.point_id == null || task.placement.point_id.isBlank())) {
                    error(out, "fixed placement requires point_id");
                }
            }
        }

        if (task.reward == null) error(out, "reward is missing");
        else {
            // All three negative values share one message, so the issue does not say which field
            // failed.
            if (task.reward.currency_flat < 0 || task.reward.currency_bonus_percent < 0 || task.reward.reputation < 0) {
                error(out, "Reward values cannot be negative");
            }
            if (task.reward.items == null) error(out, "reward item list is missing");
            else for (TaskConfig.RewardItem item : task.reward.items) {
                // Each bad entry adds its own issue. The registry lookup runs only for entries
                // with a positive count.
                if (item == null || item.count <= 0) error(out, "reward item count must be greater than 0");
                else if (!skipRegistryValidation && !ForgeRegistries.ITEMS.containsKey(id(item.item))) error(out, "Reward item does not exist: " + item.item);
            }
        }
        if (task.ui == null) error(out, "ui is missing");
        else if (!skipRegistryValidation && !ForgeRegistries.ITEMS.containsKey(id(task.ui.icon_item))) warning(out, "UI icon item does not exist");
        // For example, min 2 and max 1 fails, and min 0 fails whatever the max is.
        if (task.min_players < 1 || task.max_players < task.min_players) error(out, "Invalid player limits");
        if ("high_risk".equals(task.category) && task.max_per_raid > 1) warning(out, "High-risk max_per_raid should be 1");
        return out;
    }

    /**
     * WARNING and INFO entries are ignored, so an empty list returns false.
     */
    public static boolean hasErrors(List<Issue> issues) {
        return issues.stream().anyMatch(i -> i.level == Level.ERROR);
    }

    private static boolean usesCount(String type) {
        return Set.of("hunt", "collect", "defend", "kill_count", "weapon_kill", "squad_kill", "extract_item", "loot_container").contains(type);
    }

    private static ResourceLocation id(String value) {
        return ResourceLocation.m_135820_(value == null ? "" : value);
    }

    private static boolean genericEntity(String value) {
        return "any".equalsIgnoreCase(value)
                || "hostile".equalsIgnoreCase(value)
                || "#hostile".equalsIgnoreCase(value);
    }

    private static void error(List<Issue> out, String message) { out.add(new Issue(Level.ERROR, message)); }
    private static void warning(List<Issue> out, String message) { out.add(new Issue(Level.WARNING, message)); }

    /**
     * validate itself only produces ERROR and WARNING.
     */
    public enum Level { ERROR, WARNING, INFO }
    public record Issue(Level level, String message) {}
}
