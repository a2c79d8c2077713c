/*
 * Holds one task definition as public fields that Gson maps to JSON keys of the same names; field
 * initializers supply the defaults for keys a file leaves out. Transient fields carry loader and
 * validator state that Gson skips. The appliesTo overloads decide whether a task can be offered.
 * They combine availability, required mods, inclusive player bounds, map allow and block lists
 * matched against aliases of the map id, map tags, and dimension entries checked by
 * TaskDimensionHelper. canBeMain and canBeSide derive the task's role from category plus optional
 * overrides.
 */
package com.mivinor.lootrun;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;

public class TaskConfig {
    /**
     * Used for the JSON round trip in snapshot.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    public String id = "";
    public boolean enabled = true;
    public String type = "kill_count";
    public String category = "side";
    public String difficulty = "normal";
    public int weight = 1;
    /**
     * Boolean wrappers so that null means unset; canBeMain and canBeSide treat null differently.
     */
    public Boolean can_be_main;
    public Boolean can_be_side;
    public String name = "";
    public String description = "";
    public List<String> allowed_maps = new ArrayList<>();
    public List<String> blocked_maps = new ArrayList<>();
    public List<String> map_tags = new ArrayList<>();
    public List<String> allowed_dimensions = new ArrayList<>(List.of("any"));
    /** 任务需要依赖的模组 id 列表（须全部已加载）。 */
    public List<String> required_mods = new ArrayList<>();
    public int min_players = 1;
    public int max_players = 64;
    public int max_per_raid = 1;
    public List<String> exclusive_tags = new ArrayList<>();
    public Objective objective = new Objective();
    public Reward reward = new Reward();
    public Ui ui = new Ui();
    public PlacementRule placement = new PlacementRule();
    public boolean automatic_reward = true;

    /**
     * Transient fields are skipped by Gson, so snapshot copies each one by hand.
     */
    public transient String source = "CONFIG";
    public transient String file = "";
    public transient boolean hidden;
    public transient boolean disabledByOverride;
    public transient boolean shadowsBuiltin;
    public transient boolean customDimensionsRemoved;
    public transient java.util.List<TaskValidator.Issue> issues = new ArrayList<>();
    public transient String validationSummary = "";
    public transient boolean terminalDetailLoaded = true;

    public TaskConfig snapshot() {
        // The round trip gives new nested objects and lists. issues gets a new list holding the
        // same Issue objects.
        TaskConfig copy = GSON.fromJson(GSON.toJson(this), TaskConfig.class);
        copy.source = source;
        copy.file = file;
        copy.hidden = hidden;
        copy.disabledByOverride = disabledByOverride;
        copy.shadowsBuiltin = shadowsBuiltin;
        copy.customDimensionsRemoved = customDimensionsRemoved;
        copy.issues = new ArrayList<>(issues);
        copy.validationSummary = validationSummary;
        copy.terminalDetailLoaded = terminalDetailLoaded;
        return copy;
    }

    public boolean appliesTo(String mapId, int players) {
        // With no current tags, the tag check passes only when map_tags is empty.
        return appliesTo(mapId, players, java.util.List.of());
    }

    public boolean appliesTo(String mapId, int players, java.util.List<String> currentMapTags) {
        if (!isAvailableToPlayers() || !requiredModsLoaded()) return false;
        // Both player bounds are inclusive.
        if (players < min_players || players > max_players) return false;
        java.util.List<String> aliases = mapAliases(mapId);
        // A blocked alias rejects the task even when allowed_maps also matches.
        if (blocked_maps.stream().anyMatch(aliases::contains)) return false;
        // Empty lists place no restriction; otherwise one alias or one current tag must appear.
        boolean mapAllowed = allowed_maps.isEmpty() || allowed_maps.stream().anyMatch(aliases::contains);
        boolean tagAllowed = map_tags.isEmpty() || currentMapTags.stream().anyMatch(map_tags::contains);
        return mapAllowed && tagAllowed;
    }

    /** Map/player constraints plus the current dimension. */
    public boolean appliesTo(String mapId, int players, java.util.List<String> currentMapTags, String dimensionId) {
        return appliesTo(mapId, players, currentMapTags) && matchesDimension(dimensionId);
    }

    public boolean matchesDimension(String dimensionId) {
        // A null or empty list, or a null or blank dimension id, accepts any dimension.
        java.util.List<String> dimensions = allowed_dimensions == null ? java.util.List.of() : allowed_dimensions;
        if (dimensions.isEmpty()) return true;
        if (dimensionId == null || dimensionId.isBlank()) return true;
        for (String entry : dimensions) {
            if (TaskDimensionHelper.matchesCurrentDimension(entry, dimensionId, customDimensionsRemoved)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isLootRunImportedMapDimension(String dimensionId) {
        return TaskDimensionHelper.isLootRunImportedMapDimension(dimensionId);
    }

    /** Returns false when any required mod is missing. */
    public boolean requiredModsLoaded() {
        // Null or blank entries are skipped rather than treated as missing mods.
        if (required_mods == null || required_mods.isEmpty()) return true;
        ModList mods = ModList.get();
        for (String mod : required_mods) {
            String id = mod == null ? "" : mod.trim();
            if (!id.isBlank() && !mods.isLoaded(id)) return false;
        }
        return true;
    }

    private static java.util.List<String> mapAliases(String mapId) {
        // A null or blank id yields a single-alias list instead of being parsed.
        if (mapId == null || mapId.isBlank()) return java.util.List.of("");
        java.util.List<String> aliases = new ArrayList<>();
        aliases.add(mapId);
        ResourceLocation location = ResourceLocation.m_135820_(mapId);
        // When parsing returns null, only the raw id is used as an alias.
        if (location != null) {
            aliases.add(location.m_135815_());
            // For ids whose compared part is "lootrun" and whose value starts with "map_", the
            // value without that prefix is added as a further alias.
            if ("lootrun".equals(location.m_135827_()) && location.m_135815_().startsWith("map_")) {
                aliases.add(location.m_135815_().substring("map_".length()));
            }
        }
        // distinct drops the duplicate when the raw id equals a derived alias.
        return aliases.stream().distinct().toList();
    }

    public boolean isBuiltin() {
        return "BUILTIN".equals(source);
    }

    public boolean isAvailableToPlayers() {
        // Hidden, disabled or error-bearing tasks never apply, whatever their map settings.
        return !hidden && enabled && !TaskValidator.hasErrors(issues);
    }

    public boolean canBeMain() {
        // Only category "main" qualifies, and can_be_main false still excludes it.
        return "main".equals(category) && (can_be_main == null || can_be_main);
    }

    public boolean canBeSide() {
        // An explicit can_be_side wins; otherwise any category except "main". Example: category
        // "main" with can_be_side true can fill both roles.
        return can_be_side != null ? can_be_side : !"main".equals(category);
    }

    public static class Objective {
        public String target_entity = "";
        public String target_item = "";
        public String target_block = "";
        public String point_block = "minecraft:beacon";
        public String loot_table = "minecraft:chests/simple_dungeon";
        public String interaction = "right_click";
        public String activation = "right_click";
        public String required_held_item = "";
        public String leader_entity = "";
        public int target_count = 1;
        public int leader_count = 0;
        public int leader_reward_percent = 40;
        public int spawn_distance_min = 30;
        public int spawn_distance_max = 70;
        public int radius = 12;
        public int require_stay_ticks = 0;
        public int activation_time_ticks = 0;
        public int point_health = 100;
        public boolean elite;
        public boolean glowing;
        public String custom_name = "";
        public boolean prevent_natural_despawn = true;
        public double health_multiplier = 1.0D;
        public double damage_multiplier = 1.0D;
        public double armor_bonus = 0.0D;
        public boolean respawn_if_environment_killed = true;
        public boolean count_team_inventory = true;
        public boolean include_offhand = true;
        public boolean include_armor = false;
        public boolean completion_can_regress = true;
        public boolean protect_point = true;
        public boolean protect_block = true;
        public boolean prevent_sun_burn = true;
        public boolean prefer_surface = true;
        public boolean require_safe_ground = true;
    }

    public static class Reward {
        public int currency_flat;
        public int currency_bonus_percent;
        public int reputation;
        public List<RewardItem> items = new ArrayList<>();
    }

    public static class RewardItem {
        public String item = "";
        public int count = 1;
    }

    public static class Ui {
        public String icon_item = "minecraft:paper";
        public String title = "";
        public String subtitle = "";
    }
}
