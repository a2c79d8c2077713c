/*
 * Loads per-server LootRun settings from a sectioned JSON file, upgrades older layouts and
 * versions, and clamps the numeric values into fixed ranges before handing them out. load checks a
 * static cache keyed by the absolute file path and the file's last-modified time. On a miss it
 * reads the file and takes one of three paths: the sectioned layout, the flat legacy layout, or
 * plain defaults. It normalizes the result and writes it back when the layout or version was older
 * or nothing usable was read. Defaults are seeded from the Forge config values and from an older
 * bonus-spawn file. The as and apply methods then convert the settings into the separate
 * ExtractionConfig, RaidSpawnConfig and TradeConfig objects.
 */
package com.mivinor.lootrun;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Gson maps the public fields of this class and of its nested settings classes to and from the
 * file, so renaming a field renames its JSON key.
 */
final class LootRunServerConfig {
    /**
     * Stored in every saved file. A loaded file whose configVersion is below this runs
     * applyVersionMigrations and is then rewritten.
     */
    private static final int CURRENT_VERSION = 4;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Shared by every server in the process. Entries are only replaced by load or dropped all at
     * once by clearCache.
     */
    private static final Map<Path, CachedServerConfig> CACHE = new LinkedHashMap<>();

    /**
     * Gson builds this class through its no-argument constructor, so a file without a
     * configVersion key reads as the current version and skips the migrations.
     */
    public int configVersion = CURRENT_VERSION;
    /**
     * These four section names are also the keys isStructured looks for to tell the current layout
     * from the flat legacy one.
     */
    public RaidSettings raid = new RaidSettings();
    public GuardSettings guards = new GuardSettings();
    public TradeSettings trade = new TradeSettings();
    public BonusSpawnSettings bonusSpawns = new BonusSpawnSettings();

    /**
     * Returns the same cached instance while the file's modification time is unchanged, so a
     * change made to it by one caller is seen by every later caller until the file changes.
     */
    static LootRunServerConfig load(MinecraftServer server) {
        Path path = LootRunConfigPaths.serverConfigPath(server).toAbsolutePath().normalize();
        long modifiedAt = modifiedAt(path);
        CachedServerConfig cached = CACHE.get(path);
        // A file that is absent, or whose time cannot be read, gives -1. That value matches
        // itself, so such a state still counts as unchanged and skips the disk read.
        if (cached != null && cached.modifiedAt == modifiedAt) {
            return cached.config;
        }

        LootRunServerConfig loaded = loadFromDisk(server, path);
        // The time is read again instead of reusing the value from above, because loadFromDisk may
        // have just rewritten the file. Storing the new time keeps that write from forcing a
        // second load on the next call.
        CACHE.put(path, new CachedServerConfig(loaded, modifiedAt(path)));
        return loaded;
    }

    /**
     * Makes the next load of every path read from disk, whatever the file times are.
     */
    static void clearCache() {
        CACHE.clear();
    }

    /**
     * There are three outcomes. A sectioned object is deserialized and migrated. A flat object is
     * merged onto defaults. Anything else, such as no element or a JSON array, is replaced by
     * defaults. The last two always save.
     */
    private static LootRunServerConfig loadFromDisk(MinecraftServer server, Path path) {
        JsonElement element = JsonFileStorage.readJsonElementPreservingCorruptFile(
                GSON,
                path,
                LOGGER,
                "LootRun server config");
        if (element != null && element.isJsonObject()) {
            var root = element.getAsJsonObject();
            if (isStructured(root)) {
                LootRunServerConfig config = GSON.fromJson(root, LootRunServerConfig.class);
                if (config == null) {
                    config = defaults(server);
                }
                // The version is captured before normalize, which overwrites configVersion with
                // CURRENT_VERSION, so migrations run first and see the stored value. Example: a
                // file saved at version 3 gives loadedVersion 3, gets the warmup raise, is
                // normalized to 4 and saved.
                int loadedVersion = config.configVersion;
                config.applyVersionMigrations(loadedVersion);
                config.normalize();
                // Files already at the current version are not rewritten, so an out-of-range value
                // stays in the file while the returned copy holds the clamped value.
                if (loadedVersion < CURRENT_VERSION) {
                    config.save(server);
                }
                return config;
            }

            LootRunServerConfig migrated = defaults(server);
            // Keys absent from a flat file stay null in LegacyServerConfig and leave the default
            // in place. After the save the file is in sectioned form, so the next load takes the
            // structured branch.
            migrated.mergeLegacy(GSON.fromJson(root, LegacyServerConfig.class));
            migrated.normalize();
            migrated.save(server);
            return migrated;
        }

        LootRunServerConfig config = defaults(server);
        config.normalize();
        config.save(server);
        return config;
    }

    // Sectioned files are the current layout; flat files are treated as legacy.
    private static boolean isStructured(JsonObject root) {
        // One section key is enough. A file holding only "trade" counts as sectioned, and the
        // other sections keep their class field defaults; unlike the legacy and empty paths, no
        // Forge values are layered in.
        return root.has("raid")
                || root.has("guards")
                || root.has("trade")
                || root.has("bonusSpawns");
    }

    /**
     * Layers the sources in order: class field defaults, then Forge config values, then the older
     * bonus-spawn file, so each later source wins where it provides a value. Callers normalize
     * again, which changes nothing, because clamping an in-range value leaves it as it is.
     */
    private static LootRunServerConfig defaults(MinecraftServer server) {
        LootRunServerConfig config = new LootRunServerConfig();
        config.applyLegacyForgeDefaults();
        // The legacy bonus-spawn file is read whenever defaults are built, which happens for flat
        // and unusable configs but not for sectioned ones.
        config.mergeLegacyBonusSpawns(LootRunConfigPaths.legacyRaidSpawnConfigPath());
        config.normalize();
        return config;
    }

    /**
     * Covers only the listed fields. randomArrival, the entry and warmup settings, the lists and
     * the whole bonus-spawn section keep their class field defaults.
     */
    private void applyLegacyForgeDefaults() {
        raid.extractionPointCount = LootRunForgeConfig.EXTRACTION_POINT_COUNT.get();
        raid.durationMinutes = LootRunForgeConfig.RAID_DURATION_MINUTES.get();
        raid.extractionHoldSeconds = LootRunForgeConfig.EXTRACTION_REQUIRED_SECONDS.get();
        raid.dropAllItemsOnDeath = LootRunForgeConfig.DROP_ALL_ITEMS_ON_RAID_DEATH.get();
        raid.maxInsuredItems = LootRunForgeConfig.MAX_INSURED_ITEMS.get();
        raid.extractionRadius = LootRunForgeConfig.EXTRACTION_RADIUS.get();

        guards.enabled = LootRunForgeConfig.EXTRACTION_GUARDS_ENABLED.get();
        guards.spawnChance = LootRunForgeConfig.GUARD_SPAWN_CHANCE.get();
        guards.minCount = LootRunForgeConfig.GUARD_MIN_COUNT.get();
        guards.maxCount = LootRunForgeConfig.GUARD_MAX_COUNT.get();
        guards.simpleEnemyEnabled = LootRunForgeConfig.SIMPLE_ENEMY_GUARDS_ENABLED.get();

        trade.defaultBuyMultiplier = LootRunForgeConfig.DEFAULT_BUY_MULTIPLIER.get();
        trade.allowFilledContainerSell = LootRunForgeConfig.ALLOW_CONTAINER_SELL.get();
        trade.dimensionUnlockPrice = LootRunForgeConfig.dimensionUnlockShopPrice();
    }

    /**
     * Only non-null legacy fields overwrite current values. Lists are copied so the result does
     * not share them with the deserialized object. Bonus-spawn settings are not part of the flat
     * layout and come from defaults.
     */
    private void mergeLegacy(LegacyServerConfig legacy) {
        if (legacy == null) {
            return;
        }

        if (legacy.pointCount != null) {
            raid.extractionPointCount = legacy.pointCount;
        }
        if (legacy.randomRaidTeleport != null) {
            raid.randomArrival = legacy.randomRaidTeleport;
        }
        if (legacy.raidDurationMinutes != null) {
            raid.durationMinutes = legacy.raidDurationMinutes;
        }
        if (legacy.extractionRequiredSeconds != null) {
            raid.extractionHoldSeconds = legacy.extractionRequiredSeconds;
        }
        if (legacy.dropAllItemsOnRaidDeath != null) {
            raid.dropAllItemsOnDeath = legacy.dropAllItemsOnRaidDeath;
        }
        if (legacy.maxInsuredItems != null) {
            raid.maxInsuredItems = legacy.maxInsuredItems;
        }
        if (legacy.radius != null) {
            raid.extractionRadius = legacy.radius;
        }
        if (legacy.entryChunkCount != null) {
            raid.entryChunkCount = legacy.entryChunkCount;
        }
        if (legacy.entryWarmupEnabled != null) {
            raid.entryWarmupEnabled = legacy.entryWarmupEnabled;
        }
        if (legacy.entryWarmupChunkCount != null) {
            raid.entryWarmupChunkCount = legacy.entryWarmupChunkCount;
        }
        if (legacy.entryWarmupMinTicks != null) {
            raid.entryWarmupMinTicks = legacy.entryWarmupMinTicks;
        }
        if (legacy.entryWarmupMaxTicks != null) {
            raid.entryWarmupMaxTicks = legacy.entryWarmupMaxTicks;
        }
        if (legacy.entryWarmupStableTicks != null) {
            raid.entryWarmupStableTicks = legacy.entryWarmupStableTicks;
        }
        if (legacy.entryWarmupBusyMspt != null) {
            raid.entryWarmupBusyMspt = legacy.entryWarmupBusyMspt;
        }
        if (legacy.extractionItemBlacklist != null) {
            raid.extractionItemBlacklist = new ArrayList<>(legacy.extractionItemBlacklist);
        }
        if (legacy.temporaryItemTagKeys != null) {
            raid.temporaryItemTagKeys = new ArrayList<>(legacy.temporaryItemTagKeys);
        }

        if (legacy.extractionGuardsEnabled != null) {
            guards.enabled = legacy.extractionGuardsEnabled;
        }
        if (legacy.guardSpawnChance != null) {
            guards.spawnChance = legacy.guardSpawnChance;
        }
        if (legacy.guardMinCount != null) {
            guards.minCount = legacy.guardMinCount;
        }
        if (legacy.guardMaxCount != null) {
            guards.maxCount = legacy.guardMaxCount;
        }
        if (legacy.simpleEnemyGuardsEnabled != null) {
            guards.simpleEnemyEnabled = legacy.simpleEnemyGuardsEnabled;
        }
        if (legacy.guardEntities != null) {
            guards.fallbackEntities = new ArrayList<>(legacy.guardEntities);
        }
        if (legacy.simpleEnemyGuardEntities != null) {
            guards.simpleEnemyEntities = new ArrayList<>(legacy.simpleEnemyGuardEntities);
        }
    }

    /**
     * Reads the separate legacy raid spawn file on top of the current values. A null path is
     * handed to the reader as it is.
     */
    private void mergeLegacyBonusSpawns(Path legacyPath) {
        Path path = legacyPath == null ? null : legacyPath.toAbsolutePath().normalize();
        LegacyRaidSpawnConfig legacy = JsonFileStorage.readPreservingCorruptFile(
                GSON,
                path,
                LegacyRaidSpawnConfig.class,
                LOGGER,
                "legacy raid spawn config");
        if (legacy == null) {
            return;
        }

        if (legacy.bonusSpawnsEnabled != null) {
            bonusSpawns.enabled = legacy.bonusSpawnsEnabled;
        }
        if (legacy.hardPoolChancePercent != null) {
            bonusSpawns.hardPoolChancePercent = legacy.hardPoolChancePercent;
        }
        if (legacy.bonusSpawnWhitelist != null) {
            bonusSpawns.normalWhitelist = new ArrayList<>(legacy.bonusSpawnWhitelist);
        }
        if (legacy.bonusSpawnHardWhitelist != null) {
            bonusSpawns.hardWhitelist = new ArrayList<>(legacy.bonusSpawnHardWhitelist);
        }
        if (legacy.bonusSpawnBlacklist != null) {
            bonusSpawns.blacklist = new ArrayList<>(legacy.bonusSpawnBlacklist);
        }
        // Each level present in the old file replaces the whole difficulty block. See fromLegacy
        // for how its absent keys are filled.
        if (legacy.level2 != null) {
            bonusSpawns.difficulty2 = DifficultySettings.fromLegacy(legacy.level2);
        }
        if (legacy.level3 != null) {
            bonusSpawns.difficulty3 = DifficultySettings.fromLegacy(legacy.level3);
        }
        if (legacy.level4 != null) {
            bonusSpawns.difficulty4 = DifficultySettings.fromLegacy(legacy.level4);
        }
    }

    /**
     * Replaces null sections with fresh defaults, which a file can cause by writing a section as
     * JSON null, then clamps each section. Running it twice gives the same result as running it
     * once.
     */
    private void normalize() {
        // Set here so every saved file records the current version, whatever the file held.
        configVersion = CURRENT_VERSION;
        if (raid == null) {
            raid = new RaidSettings();
        }
        if (guards == null) {
            guards = new GuardSettings();
        }
        if (trade == null) {
            trade = new TradeSettings();
        }
        if (bonusSpawns == null) {
            bonusSpawns = new BonusSpawnSettings();
        }

        raid.normalize();
        guards.normalize();
        trade.normalize();
        bonusSpawns.normalize();
    }

    /**
     * Runs before normalize, so raid may still be null from the file and is replaced first. Each
     * step compares against loadedVersion, not configVersion. Example: a version 3 file with
     * entryWarmupMinTicks 20 and entryWarmupMaxTicks 600 comes out with 40 and 600.
     */
    private void applyVersionMigrations(int loadedVersion) {
        if (raid == null) {
            raid = new RaidSettings();
        }
        if (loadedVersion < 4) {
            // Older configs get entry warmup switched on and raised to at least the v4 defaults.
            raid.entryWarmupEnabled = true;
            raid.entryWarmupChunkCount = Math.max(raid.entryWarmupChunkCount, 25);
            raid.entryWarmupMinTicks = Math.max(raid.entryWarmupMinTicks, 40);
            raid.entryWarmupMaxTicks = Math.max(raid.entryWarmupMaxTicks, 240);
            raid.entryWarmupStableTicks = Math.max(raid.entryWarmupStableTicks, 12);
        }
    }

    /**
     * Writes the whole object, configVersion included, to the server config path. It does not
     * touch the cache; load updates the cache afterwards.
     */
    private void save(MinecraftServer server) {
        JsonFileStorage.writeAtomically(
                GSON,
                LootRunConfigPaths.serverConfigPath(server),
                this,
                LOGGER,
                "LootRun server config");
    }

    /**
     * Maps the sections back into the flat ExtractionConfig, whose field names match
     * LegacyServerConfig. The lists are copied, so changes made to the result do not reach the
     * cached settings.
     */
    ExtractionConfig asExtractionConfig() {
        ExtractionConfig config = new ExtractionConfig();
        config.pointCount = raid.extractionPointCount;
        config.randomRaidTeleport = raid.randomArrival;
        config.raidDurationMinutes = raid.durationMinutes;
        config.extractionRequiredSeconds = raid.extractionHoldSeconds;
        config.dropAllItemsOnRaidDeath = raid.dropAllItemsOnDeath;
        config.maxInsuredItems = raid.maxInsuredItems;
        config.radius = raid.extractionRadius;
        config.entryChunkCount = raid.entryChunkCount;
        config.entryWarmupEnabled = raid.entryWarmupEnabled;
        config.entryWarmupChunkCount = raid.entryWarmupChunkCount;
        config.entryWarmupMinTicks = raid.entryWarmupMinTicks;
        config.entryWarmupMaxTicks = raid.entryWarmupMaxTicks;
        config.entryWarmupStableTicks = raid.entryWarmupStableTicks;
        config.entryWarmupBusyMspt = raid.entryWarmupBusyMspt;
        config.extractionGuardsEnabled = guards.enabled;
        config.guardSpawnChance = guards.spawnChance;
        config.guardMinCount = guards.minCount;
        config.guardMaxCount = guards.maxCount;
        config.simpleEnemyGuardsEnabled = guards.simpleEnemyEnabled;
        config.guardEntities = new ArrayList<>(guards.fallbackEntities);
        config.simpleEnemyGuardEntities = new ArrayList<>(guards.simpleEnemyEntities);
        config.extractionItemBlacklist = new ArrayList<>(raid.extractionItemBlacklist);
        config.temporaryItemTagKeys = new ArrayList<>(raid.temporaryItemTagKeys);
        return config;
    }

    /**
     * Relies on bonusSpawns and its three difficulty blocks being non-null, which normalize
     * guarantees on every path through load. The result's own normalize runs before it is
     * returned.
     */
    RaidSpawnConfig asRaidSpawnConfig() {
        RaidSpawnConfig config = new RaidSpawnConfig();
        config.bonusSpawnsEnabled = bonusSpawns.enabled;
        config.level2 = bonusSpawns.difficulty2.toRaidSettings();
        config.level3 = bonusSpawns.difficulty3.toRaidSettings();
        config.level4 = bonusSpawns.difficulty4.toRaidSettings();
        config.hardPoolChancePercent = bonusSpawns.hardPoolChancePercent;
        config.bonusSpawnWhitelist = new ArrayList<>(bonusSpawns.normalWhitelist);
        config.bonusSpawnHardWhitelist = new ArrayList<>(bonusSpawns.hardWhitelist);
        config.bonusSpawnBlacklist = new ArrayList<>(bonusSpawns.blacklist);
        config.normalize();
        return config;
    }

    /**
     * Overwrites only these three fields on an existing TradeConfig and leaves its other fields
     * alone. A null target is ignored.
     */
    void applyToTradeConfig(TradeConfig config) {
        if (config == null) {
            return;
        }
        config.defaultBuyMultiplier = trade.defaultBuyMultiplier;
        config.allowContainerSell = trade.allowFilledContainerSell;
        config.dimensionUnlockShopPrice = trade.dimensionUnlockPrice;
    }

    static final class RaidSettings {
        public int extractionPointCount = 3;
        public boolean randomArrival = true;
        public int durationMinutes = 30;
        public int extractionHoldSeconds = 10;
        public boolean dropAllItemsOnDeath = true;
        public int maxInsuredItems = 4;
        public double extractionRadius = 4.0D;
        public int entryChunkCount = 9;
        public boolean entryWarmupEnabled = true;
        public int entryWarmupChunkCount = 25;
        public int entryWarmupMinTicks = 40;
        public int entryWarmupMaxTicks = 240;
        public int entryWarmupStableTicks = 12;
        public double entryWarmupBusyMspt = 70.0D;
        /**
         * normalize puts this entry back, so removing it from the file has no lasting effect.
         */
        public List<String> extractionItemBlacklist = new ArrayList<>(List.of("lootrun:extraction_beacon"));
        public List<String> temporaryItemTagKeys = new ArrayList<>(List.of("lootrunTemporary", "TemporaryItem", "QuestTemporary", "NoExtract"));

        private void normalize() {
            extractionPointCount = clamp(extractionPointCount, 3, 8);
            durationMinutes = clamp(durationMinutes, 1, 180);
            extractionHoldSeconds = clamp(extractionHoldSeconds, 1, 60);
            maxInsuredItems = clamp(maxInsuredItems, 0, 36);
            extractionRadius = clampDouble(extractionRadius, 1.0D, 16.0D);
            entryChunkCount = clamp(entryChunkCount, 1, 49);
            entryWarmupChunkCount = clamp(entryWarmupChunkCount, 1, 64);
            entryWarmupMinTicks = clamp(entryWarmupMinTicks, 0, 400);
            // The lower bound follows the already clamped min, with a floor of 1. Example: min 300
            // and max 100 give max 300; min 0 and max 0 give max 1.
            entryWarmupMaxTicks = clamp(entryWarmupMaxTicks, Math.max(1, entryWarmupMinTicks), 1200);
            entryWarmupStableTicks = clamp(entryWarmupStableTicks, 0, 100);
            entryWarmupBusyMspt = clampDouble(entryWarmupBusyMspt, 50.0D, 500.0D);
            if (extractionItemBlacklist == null) {
                extractionItemBlacklist = new ArrayList<>();
            }
            if (!extractionItemBlacklist.contains("lootrun:extraction_beacon")) {
                extractionItemBlacklist.add("lootrun:extraction_beacon");
            }
            // Only a null or empty list reverts to the four default keys. A list that has entries
            // is kept as written.
            if (temporaryItemTagKeys == null || temporaryItemTagKeys.isEmpty()) {
                temporaryItemTagKeys = new ArrayList<>(List.of("lootrunTemporary", "TemporaryItem", "QuestTemporary", "NoExtract"));
            }
        }
    }

    static final class GuardSettings {
        public boolean enabled = true;
        public double spawnChance = 0.30D;
        public int minCount = 1;
        public int maxCount = 2;
        public boolean simpleEnemyEnabled = true;
        public List<String> fallbackEntities = new ArrayList<>(List.of("minecraft:pillager", "minecraft:ravager"));
        public List<String> simpleEnemyEntities = new ArrayList<>(List.of(
                "simpleenemymod:pmcunit",
                "simpleenemymod:ruunit",
                "simpleenemymod:usunit"));

        private void normalize() {
            spawnChance = clampDouble(spawnChance, 0.0D, 1.0D);
            minCount = clamp(minCount, 0, 32);
            // maxCount cannot fall below minCount. Example: minCount 5 and maxCount 2 become 5 and
            // 5; a minCount of 40 is first cut to 32.
            maxCount = clamp(maxCount, minCount, 64);
            // Both lists always end non-empty. A list holding only null or blank entries falls
            // back to its defaults.
            fallbackEntities = normalizedEntityList(fallbackEntities, List.of("minecraft:pillager", "minecraft:ravager"));
            simpleEnemyEntities = normalizedEntityList(
                    simpleEnemyEntities,
                    List.of("simpleenemymod:pmcunit", "simpleenemymod:ruunit", "simpleenemymod:usunit"));
        }
    }

    static final class TradeSettings {
        public double defaultBuyMultiplier = 1.50D;
        public boolean allowFilledContainerSell = false;
        public int dimensionUnlockPrice = 200;

        private void normalize() {
            defaultBuyMultiplier = clampDouble(defaultBuyMultiplier, 0.1D, 100.0D);
            dimensionUnlockPrice = clamp(dimensionUnlockPrice, 1, 1_000_000);
        }
    }

    static final class BonusSpawnSettings {
        public boolean enabled = true;
        public int hardPoolChancePercent = 10;
        public List<String> normalWhitelist = new ArrayList<>();
        public List<String> hardWhitelist = new ArrayList<>();
        public List<String> blacklist = new ArrayList<>();
        /**
         * The arguments follow the parameter order of DifficultySettings.of: min and max delay
         * seconds, min and max count, health and damage multipliers, then max nearby monsters.
         */
        public DifficultySettings difficulty2 = DifficultySettings.of(60, 100, 1, 1, 1.0D, 1.0D, 6);
        public DifficultySettings difficulty3 = DifficultySettings.of(35, 75, 1, 2, 1.15D, 1.10D, 8);
        public DifficultySettings difficulty4 = DifficultySettings.of(25, 60, 2, 3, 1.30D, 1.20D, 10);

        private void normalize() {
            hardPoolChancePercent = clamp(hardPoolChancePercent, 0, 100);
            if (difficulty2 == null) {
                difficulty2 = DifficultySettings.of(60, 100, 1, 1, 1.0D, 1.0D, 6);
            }
            if (difficulty3 == null) {
                difficulty3 = DifficultySettings.of(35, 75, 1, 2, 1.15D, 1.10D, 8);
            }
            if (difficulty4 == null) {
                difficulty4 = DifficultySettings.of(25, 60, 2, 3, 1.30D, 1.20D, 10);
            }
            difficulty2.normalize();
            difficulty3.normalize();
            difficulty4.normalize();
            // An empty whitelist or blacklist stays empty, because its fallback is an empty list.
            normalWhitelist = normalizedEntityList(normalWhitelist, List.of());
            hardWhitelist = normalizedEntityList(hardWhitelist, List.of());
            blacklist = normalizedEntityList(blacklist, List.of());
        }
    }

    /**
     * The fields have no initializers, so a block written as {} loads as all zeros, and normalize
     * then raises both multipliers to 0.1.
     */
    static final class DifficultySettings {
        public int minDelaySeconds;
        public int maxDelaySeconds;
        public int minCount;
        public int maxCount;
        public double healthMultiplier;
        public double damageMultiplier;
        public int maxNearbyMonsters;

        static DifficultySettings of(
                int minDelaySeconds,
                int maxDelaySeconds,
                int minCount,
                int maxCount,
                double healthMultiplier,
                double damageMultiplier,
                int maxNearbyMonsters) {
            DifficultySettings settings = new DifficultySettings();
            settings.minDelaySeconds = minDelaySeconds;
            settings.maxDelaySeconds = maxDelaySeconds;
            settings.minCount = minCount;
            settings.maxCount = maxCount;
            settings.healthMultiplier = healthMultiplier;
            settings.damageMultiplier = damageMultiplier;
            settings.maxNearbyMonsters = maxNearbyMonsters;
            return settings;
        }

        /**
         * legacy must be non-null, which every caller checks first. Absent keys become 0 for
         * delays and counts and 1.0 for the multipliers, not the per-level defaults. Example: a
         * level3 block with only maxSpawnCount 4 gives maxNearbyMonsters 0 instead of 8.
         */
        static DifficultySettings fromLegacy(LegacyDifficultySettings legacy) {
            return of(
                    legacy.minSpawnDelaySeconds == null ? 0 : legacy.minSpawnDelaySeconds,
                    legacy.maxSpawnDelaySeconds == null ? 0 : legacy.maxSpawnDelaySeconds,
                    legacy.minSpawnCount == null ? 0 : legacy.minSpawnCount,
                    legacy.maxSpawnCount == null ? 0 : legacy.maxSpawnCount,
                    legacy.healthMultiplier == null ? 1.0D : legacy.healthMultiplier,
                    legacy.damageMultiplier == null ? 1.0D : legacy.damageMultiplier,
                    legacy.maxNearbyMonsters == null ? 0 : legacy.maxNearbyMonsters);
        }

        private void normalize() {
            minDelaySeconds = clamp(minDelaySeconds, 0, 600);
            // Both delays share the upper bound of 600, so min never exceeds max after clamping.
            // Example: min 700 and max 100 both become 600.
            maxDelaySeconds = clamp(maxDelaySeconds, minDelaySeconds, 600);
            minCount = clamp(minCount, 0, 16);
            maxCount = clamp(maxCount, minCount, 16);
            healthMultiplier = clampDouble(healthMultiplier, 0.1D, 20.0D);
            damageMultiplier = clampDouble(damageMultiplier, 0.1D, 20.0D);
            maxNearbyMonsters = clamp(maxNearbyMonsters, 0, 128);
        }

        /**
         * Copies the fields in the parameter order of RaidSpawnConfig.DifficultySettings.of, so
         * both must change together when a field is added.
         */
        RaidSpawnConfig.DifficultySettings toRaidSettings() {
            return RaidSpawnConfig.DifficultySettings.of(
                    minDelaySeconds,
                    maxDelaySeconds,
                    minCount,
                    maxCount,
                    healthMultiplier,
                    damageMultiplier,
                    maxNearbyMonsters);
        }
    }

    /**
     * Always returns a new list and never modifies the input. Example: [" ", null,
     * "minecraft:zombie"] becomes ["minecraft:zombie"], and [" "] becomes a copy of the fallback.
     */
    private static List<String> normalizedEntityList(List<String> input, List<String> fallback) {
        List<String> values = input == null ? new ArrayList<>() : new ArrayList<>(input);
        values.removeIf(value -> value == null || value.isBlank());
        if (values.isEmpty()) {
            values.addAll(fallback);
        }
        return values;
    }

    /**
     * When min exceeds max the result is min. Every caller passing a computed min keeps it at or
     * below max: 32 against 64, 400 against 1200, 600 against 600, and 16 against 16.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clampDouble(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns -1 when there is no usable time: a null path, a missing file, or an exception while
     * reading the time.
     */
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
     * Pairs a loaded config with the file time recorded after loading, so a write made during the
     * load counts as already seen.
     */
    private record CachedServerConfig(LootRunServerConfig config, long modifiedAt) {
    }

    /**
     * Boxed types let Gson leave absent keys null, so mergeLegacy can tell a missing key from an
     * explicit zero or false.
     */
    private static final class LegacyServerConfig {
        Integer pointCount;
        Boolean randomRaidTeleport;
        Integer raidDurationMinutes;
        Integer extractionRequiredSeconds;
        Boolean dropAllItemsOnRaidDeath;
        Integer maxInsuredItems;
        Double radius;
        Integer entryChunkCount;
        Boolean entryWarmupEnabled;
        Integer entryWarmupChunkCount;
        Integer entryWarmupMinTicks;
        Integer entryWarmupMaxTicks;
        Integer entryWarmupStableTicks;
        Double entryWarmupBusyMspt;
        Boolean extractionGuardsEnabled;
        Double guardSpawnChance;
        Integer guardMinCount;
        Integer guardMaxCount;
        Boolean simpleEnemyGuardsEnabled;
        List<String> guardEntities;
        List<String> simpleEnemyGuardEntities;
        List<String> extractionItemBlacklist;
        List<String> temporaryItemTagKeys;
    }

    /**
     * Layout of the older separate raid spawn file. level2 to level4 feed difficulty2 to
     * difficulty4.
     */
    private static final class LegacyRaidSpawnConfig {
        Boolean bonusSpawnsEnabled;
        LegacyDifficultySettings level2;
        LegacyDifficultySettings level3;
        LegacyDifficultySettings level4;
        Integer hardPoolChancePercent;
        List<String> bonusSpawnWhitelist;
        List<String> bonusSpawnHardWhitelist;
        List<String> bonusSpawnBlacklist;
    }

    /**
     * Follows the same boxed-null rule. Its key names differ from DifficultySettings, for example
     * minSpawnDelaySeconds against minDelaySeconds.
     */
    private static final class LegacyDifficultySettings {
        Integer minSpawnDelaySeconds;
        Integer maxSpawnDelaySeconds;
        Integer minSpawnCount;
        Integer maxSpawnCount;
        Double healthMultiplier;
        Double damageMultiplier;
        Integer maxNearbyMonsters;
    }
}
