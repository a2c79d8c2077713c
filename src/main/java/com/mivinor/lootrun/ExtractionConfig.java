/*
 * Holds raid and extraction settings with built-in defaults and caches loaded values per server
 * config file. load returns a shared cached instance until the file's modification time changes,
 * while forRaid hands out an independent copy with the map's own raid duration applied. clearCache
 * drops this cache and the server config's cache together.
 */
package com.mivinor.lootrun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public class ExtractionConfig {
    /**
     * Keyed by the absolute normalized config path; an empty key stands for no server.
     */
    private static final Map<String, CachedConfig> CACHE = new LinkedHashMap<>();

    /**
     * Values for a new instance; with no server, load returns exactly these.
     */
    public int pointCount = 3;
    public boolean randomRaidTeleport = true;
    public int raidDurationMinutes = 30;
    public int extractionRequiredSeconds = 10;
    public boolean dropAllItemsOnRaidDeath = true;
    public int maxInsuredItems = 4;
    public double radius = 4.0D;
    public int entryChunkCount = 9;
    public boolean entryWarmupEnabled = true;
    public int entryWarmupChunkCount = 25;
    public int entryWarmupMinTicks = 40;
    public int entryWarmupMaxTicks = 240;
    public int entryWarmupStableTicks = 12;
    public double entryWarmupBusyMspt = 70.0D;
    public boolean extractionGuardsEnabled = true;
    public double guardSpawnChance = 0.30D;
    public int guardMinCount = 1;
    public int guardMaxCount = 2;
    public boolean simpleEnemyGuardsEnabled = true;
    public List<String> guardEntities = new ArrayList<>(List.of("minecraft:pillager", "minecraft:ravager"));
    public List<String> simpleEnemyGuardEntities = new ArrayList<>(List.of(
            "simpleenemymod:pmcunit",
            "simpleenemymod:ruunit",
            "simpleenemymod:usunit"
    ));
    public List<String> extractionItemBlacklist = new ArrayList<>(List.of("lootrun:extraction_beacon"));
    public List<String> temporaryItemTagKeys = new ArrayList<>(List.of(
            "lootrunTemporary",
            "TemporaryItem",
            "QuestTemporary",
            "NoExtract"
    ));

    public static ExtractionConfig load(MinecraftServer server) {
        Path path = server == null ? null : LootRunConfigPaths.serverConfigPath(server).toAbsolutePath().normalize();
        String key = path == null ? "" : path.toString();
        // A missing or unreadable file gives -1, which still caches, so repeated calls with no
        // file reuse the first result until a file appears.
        long modifiedAt = modifiedAt(path);
        CachedConfig cached = CACHE.get(key);
        // The cached object is shared, so any change to it would be seen by every later caller;
        // forRaid copies before changing anything.
        if (cached != null && cached.modifiedAt == modifiedAt) {
            return cached.config;
        }
        ExtractionConfig loaded = server == null ? new ExtractionConfig() : LootRunServerConfig.load(server).asExtractionConfig();
        // The time is read again after loading, so if loading itself writes the file, the next
        // call still matches the cache.
        CACHE.put(key, new CachedConfig(loaded, modifiedAt(path)));
        return loaded;
    }

    public static ExtractionConfig forRaid(MinecraftServer server, String mapId) {
        // Copying keeps the raid's duration change out of the shared cached instance.
        ExtractionConfig config = load(server).copy();
        int customDuration = CustomMapManager.raidDurationMinutes(server, mapId);
        // Zero or negative means the map sets no duration; e.g. 45 replaces the configured value,
        // while 0 keeps it.
        if (customDuration > 0) {
            config.raidDurationMinutes = customDuration;
        }
        return config;
    }

    public static void clearCache() {
        CACHE.clear();
        LootRunServerConfig.clearCache();
    }

    private static long modifiedAt(Path path) {
        if (path == null || !Files.exists(path)) {
            return -1L;
        }
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (Exception ignored) {
            return -1L;
        }
    }

    /**
     * Lists go into new ArrayLists so edits to a copy's lists do not reach the cached config; a
     * new field must be added here or copies will carry its default.
     */
    private ExtractionConfig copy() {
        ExtractionConfig copy = new ExtractionConfig();
        copy.pointCount = this.pointCount;
        copy.randomRaidTeleport = this.randomRaidTeleport;
        copy.raidDurationMinutes = this.raidDurationMinutes;
        copy.extractionRequiredSeconds = this.extractionRequiredSeconds;
        copy.dropAllItemsOnRaidDeath = this.dropAllItemsOnRaidDeath;
        copy.maxInsuredItems = this.maxInsuredItems;
        copy.radius = this.radius;
        copy.entryChunkCount = this.entryChunkCount;
        copy.entryWarmupEnabled = this.entryWarmupEnabled;
        copy.entryWarmupChunkCount = this.entryWarmupChunkCount;
        copy.entryWarmupMinTicks = this.entryWarmupMinTicks;
        copy.entryWarmupMaxTicks = this.entryWarmupMaxTicks;
        copy.entryWarmupStableTicks = this.entryWarmupStableTicks;
        copy.entryWarmupBusyMspt = this.entryWarmupBusyMspt;
        copy.extractionGuardsEnabled = this.extractionGuardsEnabled;
        copy.guardSpawnChance = this.guardSpawnChance;
        copy.guardMinCount = this.guardMinCount;
        copy.guardMaxCount = this.guardMaxCount;
        copy.simpleEnemyGuardsEnabled = this.simpleEnemyGuardsEnabled;
        copy.guardEntities = new ArrayList<>(this.guardEntities);
        copy.simpleEnemyGuardEntities = new ArrayList<>(this.simpleEnemyGuardEntities);
        copy.extractionItemBlacklist = new ArrayList<>(this.extractionItemBlacklist);
        copy.temporaryItemTagKeys = new ArrayList<>(this.temporaryItemTagKeys);
        return copy;
    }

    /**
     * Pairs a config with the file time seen when it was cached.
     */
    private record CachedConfig(ExtractionConfig config, long modifiedAt) {
    }
}
