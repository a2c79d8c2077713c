/*
 * Builds the list of task pools shown to a player and ranks how well a task fits a chosen pool.
 * pools puts the general any pool first, then each raid dimension from availableRaidDimensions
 * with its description icon, then each enabled custom map. matchRank normalises a task's allowed
 * dimensions and scores them against a pool id. It gives 0 for an exact or general match, 1 for a
 * prefix or compatibility bucket, 2 when only an any rule covers a specific pool, and -1 when
 * nothing matches.
 */
package com.mivinor.lootrun;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class TaskPoolService {
    private TaskPoolService() {
    }

    public static List<TaskTerminalViews.TaskPoolView> pools(ServerPlayer player) {
        List<TaskTerminalViews.TaskPoolView> pools = new ArrayList<>();
        // The general pool always comes first, flagged by the fourth argument.
        pools.add(new TaskTerminalViews.TaskPoolView("any", "", "minecraft:paper", true, false));

        for (String dimensionId : availableRaidDimensions(player)) {
            MapDescriptionManager.Info description = MapDescriptionManager.get(dimensionId);
            // Falls back to a plain map icon when the description is missing or names no icon.
            String icon = description != null && description.iconItem() != null
                    && !description.iconItem().isBlank()
                    ? description.iconItem()
                    : "minecraft:map";
            pools.add(new TaskTerminalViews.TaskPoolView(dimensionId, "", icon, false, false));
        }

        if (player != null && player.m_20194_() != null) {
            for (CustomMapManager.SlotInfo map : CustomMapManager.maps(player.m_20194_())) {
                // Disabled maps and maps without a dimension id get no pool; the fifth argument
                // flags custom-map pools.
                if (map == null || !map.enabled()
                        || map.dimensionId() == null || map.dimensionId().isBlank()) {
                    continue;
                }
                pools.add(new TaskTerminalViews.TaskPoolView(map.dimensionId(), map.shownName(),
                        "minecraft:filled_map", false, true));
            }
        }
        return pools;
    }

    public static List<String> availableRaidDimensions(ServerPlayer player) {
        // The LinkedHashSet drops ids seen both as loaded levels and as registry entries, keeping
        // first-seen order until the sort.
        Set<String> ids = new LinkedHashSet<>();
        if (player != null && player.m_20194_() != null) {
            for (ResourceKey<Level> key : player.m_20194_().m_129784_()) {
                if (isListedRaidDimension(key)) {
                    ids.add(key.m_135782_().toString());
                }
            }
            // Registry lookup failures are swallowed, leaving only the loaded levels found above.
            try {
                player.m_20194_().m_206579_().m_175515_(Registries.f_256862_).m_6566_().stream()
                        .map(location -> ResourceKey.m_135785_(Registries.f_256858_, location))
                        .filter(TaskPoolService::isListedRaidDimension)
                        .map(key -> key.m_135782_().toString())
                        .forEach(ids::add);
            } catch (Exception ignored) {
            }
        }
        List<String> ordered = new ArrayList<>(ids);
        // Known ids sort by fixed rank and the rest alphabetically after them: lootrun:city_raid,
        // foo:bar and minecraft:overworld come out as overworld, city_raid, foo:bar.
        ordered.sort(Comparator.comparingInt(TaskPoolService::dimensionOrder)
                .thenComparing(String::compareTo));
        return ordered;
    }

    public static int matchRank(TaskConfig task, String poolId) {
        if (task == null) {
            return -1;
        }
        // Both public overloads read the same data from different task shapes and share the
        // private ranking.
        return matchRank(TaskDimensionHelper.normalize(task.allowed_dimensions), poolId,
                task.customDimensionsRemoved);
    }

    public static int matchRank(TaskTerminalViews.TaskViewData task, String poolId) {
        if (task == null) {
            return -1;
        }
        return matchRank(TaskDimensionHelper.normalize(task.allowedDimensions()), poolId,
                task.customDimensionsRemoved());
    }

    /** True when the task allows any dimension. */
    public static boolean isGeneralTask(TaskConfig task) {
        return task != null && TaskDimensionHelper.normalize(task.allowed_dimensions).stream()
                .anyMatch(TaskDimensionHelper::isAny);
    }

    /** True when the task allows any dimension. */
    public static boolean isGeneralTask(TaskTerminalViews.TaskViewData task) {
        return task != null && TaskDimensionHelper.normalize(task.allowedDimensions()).stream()
                .anyMatch(TaskDimensionHelper::isAny);
    }

    private static int matchRank(List<String> rules, String poolId, boolean customDimensionsRemoved) {
        // A blank or null pool id means the general pool; ids are compared trimmed and lower-case.
        String selected = poolId == null || poolId.isBlank() ? "any" : poolId.strip().toLowerCase(Locale.ROOT);
        boolean general = TaskDimensionHelper.isAny(selected);
        boolean anyRule = false;
        boolean wildcardRule = false;
        // A null rule list is treated as a single any rule.
        for (String rule : rules == null ? List.of("any") : rules) {
            if (TaskDimensionHelper.isAny(rule)) {
                anyRule = true;
            } else if (!general && TaskDimensionHelper.matchesCurrentDimension(rule, selected, customDimensionsRemoved)) {
                if (isExactDimensionRule(rule, selected)) {
                    // An exact rule ends the search immediately at the best rank.
                    return 0;
                }
                // A prefix bucket or special compatibility bucket matches the
                // selected map, but ranks below naming it exactly.
                wildcardRule = true;
            }
        }
        if (general) {
            // The general pool matches only tasks that carry an any rule.
            return anyRule ? 0 : -1;
        }
        if (wildcardRule) {
            return 1;
        }
        // Any-only tasks still match specific pools, ranked last.
        return anyRule ? 2 : -1;
    }

    private static boolean isExactDimensionRule(String rule, String selected) {
        String value = rule == null ? "" : rule.strip().toLowerCase(Locale.ROOT);
        // Prefix wildcards and bucket rules can match a pool but are never exact.
        if (value.endsWith(":*") || TaskDimensionHelper.isCustomBucket(value)
                || TaskDimensionHelper.isCompatBucket(value)) {
            return false;
        }
        if (value.equals(selected)) {
            return true;
        }
        // A rule may also name just the path of the selected id: with pool minecraft:the_nether,
        // rule the_nether is exact; when parsing gives no id, there is no match here.
        ResourceLocation id = ResourceLocation.m_135820_(selected);
        return id != null && value.equals(id.m_135815_());
    }

    /**
     * Raid pools omit the hideout, custom map dimensions, unavailable
     * dimensions and the lootrun runtime dimensions.
     */
    private static boolean isListedRaidDimension(ResourceKey<Level> key) {
        if (key == null || key.equals(ExtractionDimensions.HIDEOUT)) {
            return false;
        }
        if (CustomMapManager.isCustomDimension(key)) {
            return false;
        }
        String id = key.m_135782_().toString();
        return ExtractionDimensions.isAvailable(key)
                && !"lootrun:overworld".equals(id)
                && !"lootrun:terrain".equals(id)
                && !"lootrun:worldgen".equals(id)
                && !"lootrun:lost_city".equals(id);
    }

    private static int dimensionOrder(String id) {
        // Null maps to the default rank; every id not listed ranks 20, after the four fixed ones.
        return switch (id == null ? "" : id) {
            case "minecraft:overworld" -> 0;
            case "minecraft:the_nether" -> 1;
            case "minecraft:the_end" -> 2;
            case "lootrun:city_raid" -> 3;
            default -> 20;
        };
    }
}
