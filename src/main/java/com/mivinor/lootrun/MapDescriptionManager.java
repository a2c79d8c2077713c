package com.mivinor.lootrun;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * What the map terminal shows for the raid dimensions that are not custom maps (custom maps keep
 * theirs in CustomMapManager): a short line, a description and an icon item, plus the map tags
 * tasks can require and the task points authors placed with the marker tool. Everything lives in
 * maps/descriptions.json, keyed by dimension id.
 */
public final class MapDescriptionManager {
    /**
     * HTML escaping is off, so characters such as < and & in descriptions stay readable in the
     * file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String LABEL = "map descriptions";
    /**
     * One shared blank Info is returned for every map without an entry.
     */
    private static final Info EMPTY = new Info("", "", "");

    /** Loaded on first use; every change is written straight back. */
    private static FileData cached;

    private MapDescriptionManager() {
    }

    /** The terminal text of one map; blank fields mean the client shows its defaults. */
    record Info(String shortInfo, String description, String iconItem) {
    }

    private static final class FileData {
        Map<String, MapEntry> maps = new LinkedHashMap<>();
    }

    private static final class MapEntry {
        String shortInfo = "";
        String description = "";
        String iconItem = "";
        List<String> tags = new ArrayList<>();
        /**
         * A file can set any of these fields to null, so readers check for null or pass them
         * through safe().
         */
        Map<String, List<Point>> taskPoints = new LinkedHashMap<>();
    }

    /**
     * Record equality by coordinates is what addTaskPoint uses to skip duplicates.
     */
    private record Point(int x, int y, int z) {
    }

    /** Never null; a map without an entry gets blank text. */
    static synchronized Info get(String mapId) {
        MapEntry entry = find(mapId);
        // Nulls read from the file come back as blank strings.
        return entry == null ? EMPTY : new Info(safe(entry.shortInfo), safe(entry.description), safe(entry.iconItem));
    }

    /**
     * Fails for an id that is not a dimension id, or an icon that is not a registered item; a
     * blank icon is allowed and clears the icon.
     */
    static synchronized boolean set(String mapId, String shortInfo, String description, String iconItem) {
        String key = key(mapId);
        String icon = safe(iconItem).trim();
        if (key.isEmpty()) {
            return false;
        }
        if (!icon.isEmpty()) {
            // If the text gives no id or names no registered item, the call fails and nothing is
            // written.
            ResourceLocation iconId = ResourceLocation.m_135820_(icon);
            if (iconId == null || !ForgeRegistries.ITEMS.containsKey(iconId)) {
                return false;
            }
            // The parsed id is stored in its full form, so "diamond" is kept as
            // "minecraft:diamond".
            icon = iconId.toString();
        }
        // For an existing entry only the three text fields change; tags and task points keep their
        // values.
        MapEntry entry = data().maps.computeIfAbsent(key, id -> new MapEntry());
        entry.shortInfo = safe(shortInfo);
        entry.description = safe(description);
        entry.iconItem = icon;
        save();
        return true;
    }

    /** The tags task configs match against their map_tags; empty when none are set. */
    static synchronized List<String> tags(String mapId) {
        MapEntry entry = find(mapId);
        // The list is a copy, so callers cannot change the cached entry.
        return entry == null || entry.tags == null ? List.of() : List.copyOf(entry.tags);
    }

    static synchronized List<BlockPos> taskPoints(String mapId, String pointId) {
        MapEntry entry = find(mapId);
        // A null pointId, or a map or id without points, gives an empty list.
        List<Point> points = entry == null || entry.taskPoints == null || pointId == null ? null : entry.taskPoints.get(pointId);
        if (points == null) {
            return List.of();
        }
        List<BlockPos> out = new ArrayList<>();
        for (Point point : points) {
            if (point != null) {
                out.add(new BlockPos(point.x(), point.y(), point.z()));
            }
        }
        // A new mutable list is built on every call.
        return out;
    }

    /**
     * Adds one authored point under pointId; a point already recorded there is not added twice.
     * An id that names no dimension has no entry to hold it.
     */
    public static synchronized void addTaskPoint(String mapId, String pointId, BlockPos pos) {
        String key = key(mapId);
        if (key.isEmpty()) {
            return;
        }
        MapEntry entry = data().maps.computeIfAbsent(key, id -> new MapEntry());
        if (entry.taskPoints == null) {
            entry.taskPoints = new LinkedHashMap<>();
        }
        List<Point> points = entry.taskPoints.computeIfAbsent(pointId, id -> new ArrayList<>());
        Point point = new Point(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        // The file is written only when a new point is actually added.
        if (!points.contains(point)) {
            points.add(point);
            save();
        }
    }

    private static MapEntry find(String mapId) {
        String key = key(mapId);
        return key.isEmpty() ? null : data().maps.get(key);
    }

    /**
     * Raid aliases ("nether", "city") are turned into their dimension id first, so an alias and
     * the dimension it names share one entry.
     */
    private static String key(String mapId) {
        if (mapId == null || mapId.isBlank()) {
            return "";
        }
        String trimmed = mapId.trim();
        // Aliases are resolved first. Any other text is taken as a resource location as written.
        ResourceKey<Level> dimension = ExtractionDimensions.raid(trimmed);
        if (dimension != null) {
            return dimension.m_135782_().toString();
        }
        ResourceLocation id = ResourceLocation.m_135820_(trimmed);
        return id == null ? "" : id.toString();
    }

    private static FileData data() {
        if (cached == null) {
            // Reading prefers the migrated file and falls back to the legacy one. save always
            // writes to the new path, so after the first change the data lives there.
            FileData loaded = JsonFileStorage.readPreservingCorruptFile(GSON, path(), FileData.class, LOGGER, LABEL);
            // A missing or unreadable file starts as empty data.
            cached = loaded == null ? new FileData() : loaded;
            if (cached.maps == null) {
                cached.maps = new LinkedHashMap<>();
            }
            // Entries the file leaves out come back as null and are dropped.
            cached.maps.values().removeIf(entry -> entry == null);
        }
        return cached;
    }

    private static void save() {
        // The whole file is rewritten on every change.
        JsonFileStorage.writeAtomically(GSON, LootRunConfigPaths.mapDescriptionsPath(), data(), LOGGER, LABEL);
    }

    private static Path path() {
        return LootRunConfigPaths.preferMigratedFile(
                LootRunConfigPaths.mapDescriptionsPath(), LootRunConfigPaths.legacyMapDescriptionsPath(), LOGGER, LABEL);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
