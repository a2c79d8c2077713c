package com.mivinor.lootrun;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Holds only static state and static methods; the private constructor prevents instances.
 */
public final class CustomMapManager {
    /**
     * Reads and writes every manifest; pretty printing keeps manifest.json indented and readable.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * inspectWorld marks an imported world as newer_version when its level.dat DataVersion is
     * above this value.
     */
    private static final int MC_1_20_1_DATA_VERSION = 3465;
    /**
     * runtimeContentAnchor accepts a candidate at once when its contentScore reaches this value; a
     * lower best score can still win if it is at least 40.
     */
    private static final int CONTENT_SCORE_THRESHOLD = 80;
    /**
     * Caps how many positions contentScanCandidates returns, and stops it from adding template
     * regions once the live dimension has already given this many.
     */
    private static final int CONTENT_CANDIDATE_LIMIT = 96;
    /**
     * Maximum number of chests that applyLootChests places or requests tickets for in one call;
     * chests skipped as already completed don't count.
     */
    private static final int LOOT_CHEST_APPLY_BUDGET_PER_TICK = 8;
    /**
     * Requires the same three params that fillLootChest supplies (a position vector, the block
     * state and the container); the LootParams built there are checked against this set.
     */
    private static final LootContextParamSet CUSTOM_CHEST_LOOT_PARAMS = new LootContextParamSet.Builder()
            .m_81406_(LootContextParams.f_81460_)
            .m_81406_(LootContextParams.f_81461_)
            .m_81406_(LootContextParams.f_81462_)
            .m_81405_();
    /**
     * Vanilla overworld vertical range: y from -64 inclusive to 320 exclusive.
     * outsideVanillaWorldHeight and sectionsUseTallWorld test against these two values.
     */
    private static final int VANILLA_OVERWORLD_MIN_Y = -64;
    private static final int VANILLA_OVERWORLD_MAX_Y_EXCLUSIVE = 320;
    /**
     * Height of the tall dimension type. With min_y -64 its top is 2096 - 64 = 2032 exclusive,
     * which is the value loadedDimensionHeightMismatch expects.
     */
    private static final int TALL_WORLD_HEIGHT = 2096;
    /**
     * Final shape of a map id after sanitizeMapId: 1 to 48 characters drawn from a-z, 0-9 and
     * underscore.
     */
    private static final Pattern SAFE_MAP_ID = Pattern.compile("[a-z0-9_]{1,48}");
    /**
     * Matches region file names such as r.-1.2.mca; the two groups are the region x and z.
     */
    private static final Pattern REGION_FILE = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");
    /**
     * Dimension type id written into tall dimension JSONs; the type file itself is
     * data/lootrun/dimension_type/custom_map_tall_overworld.json inside the datapack.
     */
    private static final String TALL_DIMENSION_TYPE_ID = "lootrun:custom_map_tall_overworld";
    /**
     * Exact pack.mcmeta text. ensureDimensionPackMeta compares the file with this string character
     * for character and rewrites it on any difference.
     */
    private static final String DIMENSION_PACK_META = """
            {
              "pack": {
                "pack_format": 15,
                "description": "LootRun custom raid maps"
              }
            }
            """;
    /**
     * Ids of maps flagged as needing a restart. Imports and datapack repairs add ids, and finding
     * the dimension loaded removes them.
     */
    private static final java.util.Set<String> RESTART_REQUIRED = new HashSet<>();
    /**
     * Manifest entries keyed by the absolute, normalized library path. Every caller shares these
     * lists and Entry objects and changes them in place until invalidate or clearCache removes the
     * key.
     */
    private static final Map<Path, List<Entry>> ENTRY_CACHE = new HashMap<>();
    /**
     * Per-dimension progress of applyLootChests; an entry is removed once all its chests are done
     * or once the map has no chests.
     */
    private static final Map<ResourceKey<Level>, LootChestApplyState> LOOT_CHEST_APPLY_STATES = new HashMap<>();

    private CustomMapManager() {
    }

    /**
     * Returns a fresh list, so callers can change it without touching cached state; this path does
     * no world repair.
     */
    public static List<SlotInfo> maps(MinecraftServer server) {
        return new ArrayList<>(buildMapSlots(server, false));
    }

    /**
     * For each cached entry this fills in a default spawn point and refreshes the active or
     * pending_restart status, either of which may save the manifest, then takes a SlotInfo
     * snapshot. With repairWorld true it first reinstalls any missing dimension files outside
     * startup mode.
     */
    private static List<SlotInfo> buildMapSlots(MinecraftServer server, boolean repairWorld) {
        List<Entry> entries = loadEntries(server);
        List<SlotInfo> result = new ArrayList<>();
        for (Entry entry : entries) {
            if (repairWorld) {
                ensureMapInstalledForWorld(server, entry, false);
            }
            // Runs before the snapshot, so spawnPoints.size() already counts any automatic
            // fallback point.
            ensureDefaultSpawnPoint(server, entry);
            updateRuntimeStatus(server, entry);
            byte[] icon = readIcon(server, entry);
            result.add(new SlotInfo(
                    entry.id,
                    entry.dimensionId,
                    entry.enabled,
                    entry.displayName,
                    entry.sourceFolder,
                    entry.status,
                    restartRequired(server, entry),
                    entry.spawnX,
                    entry.spawnY,
                    entry.spawnZ,
                    entry.spawnPoints.size(),
                    entry.extractionPoints.size(),
                    entry.extractionMode,
                    clean(entry.shortInfo),
                    clean(entry.description),
                    icon,
                    entry.worldFormat,
                    entry.minecraftVersion,
                    entry.dataVersion,
                    entry.raidDurationMinutes,
                    entry.gameMode,
                    entry.warning));
        }
        // Sorted by shownName with case ignored, so a map without a display name sorts by its id.
        result.sort(Comparator.comparing(SlotInfo::shownName, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * Imports every world folder, first under imports and then under library, that no entry
     * already claims as its sourceFolder, and returns how many imports succeeded. During startup
     * an import needs no restart and skips the deep region scan; at other times both apply.
     */
    public static int autoImportAvailable(MinecraftServer server, boolean duringStartup) {
        if (server == null) {
            return 0;
        }
        List<String> folders = new ArrayList<>();
        collectImports(importsRoot(server), folders);
        int imported = 0;
        for (String folder : folders) {
            // The check runs against the live cache, which each successful import invalidates, so
            // a folder imported in the first pass is skipped in the second.
            if (hasEntryForSource(server, folder)) {
                continue;
            }
            String safeSource = sanitizeFolderName(folder);
            Path source = resolveImportSource(server, safeSource);
            if (source == null) {
                continue;
            }
            // uniqueMapId reloads the entries because importMapWithId invalidated the cache, so
            // two folders that sanitize to the same id become my_map and my_map_2.
            String id = uniqueMapId(server, mapIdFromName(safeSource));
            Result result = importMapWithId(server, id, safeSource, source, readableName(safeSource), !duringStartup, !duringStartup);
            if (result.success()) {
                imported++;
            }
        }
        folders.clear();
        // Library subfolders that hold a world (level.dat plus region data, directly or one folder
        // down) are listed too; per-map folders, which hold only a manifest, an icon and
        // template/, have no level.dat and are not.
        collectImports(libraryRoot(server), folders);
        for (String folder : folders) {
            if (hasEntryForSource(server, folder)) {
                continue;
            }
            String safeSource = sanitizeFolderName(folder);
            Path source = resolveLibrarySource(server, safeSource);
            if (source == null) {
                continue;
            }
            String id = uniqueMapId(server, mapIdFromName(safeSource));
            Result result = importMapWithId(server, id, safeSource, source, readableName(safeSource), !duringStartup, !duringStartup);
            if (result.success()) {
                imported++;
            }
        }
        return imported;
    }

    /**
     * Startup path: imports new folders, makes sure each map has its datapack JSON and its
     * dimension region files, and marks every entry that is not being deleted as active before
     * dropping the cache.
     */
    public static void prepareWorldMaps(MinecraftServer server) {
        if (server == null) {
            return;
        }
        autoImportAvailable(server, true);
        for (Entry entry : loadEntries(server)) {
            ensureMapInstalledForWorld(server, entry, true);
            // delete_pending entries keep their status so that cleanupPendingDelete can finish
            // removing them later.
            if (!"delete_pending".equals(entry.status) && !"active".equals(entry.status)) {
                entry.status = "active";
                entry.updatedAt = now();
                saveManifest(server, entry);
            }
        }
        invalidate(server);
    }

    /**
     * Runs before any server exists, so libraryRoot receives null. It writes the datapack into
     * every save under saves/ that has a level.dat, and into world/ under the game dir, so that
     * the dimension JSONs are in place when the world loads.
     */
    public static void preinstallDatapacksForKnownWorlds() {
        Path library = libraryRoot(null);
        Path gameDir = FMLPaths.GAMEDIR.get().toAbsolutePath().normalize();
        Path saves = gameDir.resolve("saves").normalize();
        if (!Files.isDirectory(library)) {
            return;
        }
        // Every map id maps to true, so each preinstalled dimension JSON uses the tall dimension
        // type.
        Map<String, Boolean> tallWorldByMapId = new HashMap<>();
        Set<String> knownSources = new HashSet<>();
        try (Stream<Path> stream = Files.list(library)) {
            stream.filter(Files::isDirectory)
                    .map(path -> path.resolve("manifest.json"))
                    .filter(Files::exists)
                    .forEach(path -> {
                        Entry entry = readManifest(path);
                        // Disabled manifests and delete_pending manifests get no dimension JSON.
                        if (entry == null || !entry.enabled || "delete_pending".equals(entry.status)) {
                            return;
                        }
                        // Normalizing sanitizes the id, so a manifest whose id cleans to empty is
                        // skipped by the next check.
                        normalizeEntry(entry);
                        if (!entry.id.isBlank()) {
                            tallWorldByMapId.put(entry.id, true);
                        }
                        if (!entry.sourceFolder.isBlank()) {
                            knownSources.add(entry.sourceFolder);
                        }
                    });
        } catch (IOException exception) {
            LOGGER.warn("Failed to scan custom map library before world load", exception);
            return;
        }
        // Adds ids for library world folders that have no manifest yet, named the way
        // mapIdFromName names them, with numeric suffixes when ids clash.
        collectUndeclaredLibraryMapIds(library, tallWorldByMapId, knownSources);
        // With nothing to install, no save folder is touched.
        if (tallWorldByMapId.isEmpty()) {
            return;
        }
        if (Files.isDirectory(saves)) {
            try (Stream<Path> stream = Files.list(saves)) {
                stream.filter(Files::isDirectory)
                        .filter(path -> Files.isRegularFile(path.resolve("level.dat")))
                        .forEach(world -> preinstallDatapackForWorld(world, tallWorldByMapId));
            } catch (IOException exception) {
                LOGGER.warn("Failed to scan Minecraft saves for custom map datapacks", exception);
            }
        }
        // Also covers a world/ folder directly under the game dir, when it has a level.dat.
        Path dedicatedWorld = gameDir.resolve("world").normalize();
        if (Files.isRegularFile(dedicatedWorld.resolve("level.dat"))) {
            preinstallDatapackForWorld(dedicatedWorld, tallWorldByMapId);
        }
    }

    /**
     * Gives each world folder without a manifest.json an id, unless its sanitized name is blank or
     * already a known sourceFolder. Clashes get the suffixes _2, _3 and so on, and the base is cut
     * so the id stays within 48 characters: a 48-character base with suffix _2 keeps 46 characters
     * plus _2.
     */
    private static void collectUndeclaredLibraryMapIds(Path library, Map<String, Boolean> tallWorldByMapId, Set<String> knownSources) {
        try (Stream<Path> stream = Files.list(library)) {
            stream.filter(Files::isDirectory)
                    .filter(path -> !Files.exists(path.resolve("manifest.json")))
                    .filter(path -> detectWorldRoot(path) != null)
                    .forEach(path -> {
                        String safeSource = sanitizeFolderName(path.getFileName().toString());
                        if (safeSource.isBlank() || knownSources.contains(safeSource)) {
                            return;
                        }
                        String base = mapIdFromName(safeSource);
                        String id = base;
                        int suffix = 2;
                        while (tallWorldByMapId.containsKey(id)) {
                            String postfix = "_" + suffix++;
                            id = base.substring(0, Math.min(base.length(), 48 - postfix.length())) + postfix;
                        }
                        tallWorldByMapId.put(id, true);
                    });
        } catch (IOException exception) {
            LOGGER.warn("Failed to scan undeclared custom map folders before world load", exception);
        }
    }

    /**
     * Manual import from the imports folder. It always requires a restart and uses the quick
     * inspection, which assumes a tall world and takes the center of the region files as the
     * content anchor.
     */
    public static Result importMap(MinecraftServer server, String sourceFolder) {
        String safeSource = sanitizeFolderName(sourceFolder);
        // A name containing separators, control characters or reserved characters sanitizes to
        // empty and is rejected here.
        if (safeSource.isBlank()) {
            return Result.fail("message.custom_map_invalid_folder");
        }
        Path source = resolveImportSource(server, safeSource);
        if (source == null) {
            return Result.fail("message.custom_map_import_not_found", safeSource);
        }
        String id = uniqueMapId(server, mapIdFromName(safeSource));
        return importMapWithId(server, id, safeSource, source, readableName(safeSource), true, false);
    }

    /**
     * Rebuilds the map dimension from its saved template at once when nothing blocks it; otherwise
     * it queues a runtime reset.
     */
    public static Result resetMap(MinecraftServer server, String id) {
        Entry entry = findEntry(server, sanitizeMapId(id));
        if (entry == null || !entry.enabled) {
            return Result.fail("message.custom_map_not_found");
        }
        ResourceKey<Level> dimension = key(entry.dimensionId);
        if (dimension == null) {
            return Result.fail("message.custom_map_not_found");
        }
        ServerLevel level = server.m_129880_(dimension);
        // The template is copied only when the level is unloaded or its m_6907_ list is empty. If
        // that list is non-empty, or the template is missing or fails to copy, CustomMapRuntime
        // takes over and the result reports the reset as queued.
        if ((level != null && !level.m_6907_().isEmpty()) || !restoreTemplateToDimension(server, entry)) {
            CustomMapRuntime.requestReset(server, dimension);
            return Result.ok("message.custom_map_reset_queued");
        }
        return Result.ok("message.custom_map_reset_done");
    }

    /**
     * Wipes every configured point and copies the original source world again, which also
     * refreshes the template from it, so the map must be configured again afterwards.
     */
    public static Result adminResetMap(MinecraftServer server, String id) {
        Entry entry = findEntry(server, sanitizeMapId(id));
        if (entry == null || !entry.enabled) {
            return Result.fail("message.custom_map_not_found");
        }
        ResourceKey<Level> dimension = key(entry.dimensionId);
        // A runtime reset is requested only when the dimension id parses; the files and the
        // manifest are reset either way.
        if (dimension != null) {
            CustomMapRuntime.requestReset(server, dimension);
        }
        entry.spawnPoints.clear();
        entry.spawnPointsCustomized = false;
        entry.extractionPoints.clear();
        entry.lootChests.clear();
        entry.taskPoints.clear();
        entry.configured = false;
        entry.updatedAt = now();
        // The source is looked up under imports first and then under library; when neither
        // resolves, the dimension files are left as they are.
        restoreSourceToDimension(server, entry);
        saveManifest(server, entry);
        invalidate(server);
        return Result.ok("message.custom_map_admin_reset_done");
    }

    /**
     * Deletes a map at once, or marks it for deletion when its dimension is loaded;
     * cleanupPendingDelete inside loadEntries finishes the job once the level is no longer loaded.
     */
    public static Result deleteMap(MinecraftServer server, String id) {
        String safeId = sanitizeMapId(id);
        Entry entry = findEntry(server, safeId);
        if (entry == null) {
            return Result.fail("message.custom_map_not_found");
        }
        try {
            ResourceKey<Level> key = key(entry.dimensionId);
            // With the level loaded, the dimension JSON is removed so the next start won't create
            // the dimension, and the entry is disabled and saved as delete_pending. The data
            // folder is then recreated so the level can still write its saves.
            if (key != null && server.m_129880_(key) != null) {
                removeDimensionJson(server, entry);
                entry.enabled = false;
                entry.status = "delete_pending";
                entry.updatedAt = now();
                saveManifest(server, entry);
                ensureLoadedDimensionCanStillSave(server, entry);
                invalidate(server);
                return Result.ok("message.custom_map_delete_pending");
            }
            // With the level unloaded, the JSON, the dimension files and the library folder
            // (manifest, icon, template) are removed now. An IOException here can leave the
            // deletion partly done and returns a failure.
            removeDimensionJson(server, entry);
            deleteDirectory(dimensionPath(server, entry.id));
            deleteDirectory(entryRoot(server, entry.id));
        } catch (IOException exception) {
            return Result.fail("message.custom_map_delete_failed", exception.getMessage());
        }
        RESTART_REQUIRED.remove(entry.id);
        invalidate(server);
        return Result.ok("message.custom_map_deleted");
    }

    /**
     * Recreates <dimension>/data after the map is marked for deletion, so saves of the
     * still-loaded level have a folder to write into; a failure is only logged.
     */
    private static void ensureLoadedDimensionCanStillSave(MinecraftServer server, Entry entry) {
        try {
            Files.createDirectories(dimensionPath(server, entry.id).resolve("data"));
        } catch (IOException exception) {
            LOGGER.warn("Failed to recreate save data directory for pending-deleted custom map {}", entry.id, exception);
        }
    }

    /**
     * The name is trimmed and must be 1 to 32 characters long. The cache is not invalidated
     * because the cached entry itself was changed.
     */
    public static Result renameMap(MinecraftServer server, String id, String displayName) {
        Entry entry = findEntry(server, sanitizeMapId(id));
        if (entry == null || !entry.enabled) {
            return Result.fail("message.custom_map_not_found");
        }
        String trimmed = displayName == null ? "" : displayName.trim();
        if (trimmed.isBlank() || trimmed.length() > 32) {
            return Result.fail("message.custom_map_invalid_name");
        }
        entry.displayName = trimmed;
        entry.updatedAt = now();
        saveManifest(server, entry);
        return Result.ok("message.custom_map_renamed", trimmed);
    }

    /**
     * Strips both texts, clamps the duration and maps the game mode onto adventure or survival
     * before saving.
     */
    public static Result updateInfo(MinecraftServer server, String id, String shortInfo, String description, int raidDurationMinutes, String gameMode) {
        Entry entry = findEntry(server, sanitizeMapId(id));
        if (entry == null || !entry.enabled) {
            return Result.fail("message.custom_map_not_found");
        }
        entry.shortInfo = clean(shortInfo);
        entry.description = clean(description);
        entry.raidDurationMinutes = clampRaidDurationMinutes(raidDurationMinutes);
        entry.gameMode = normalizeGameMode(gameMode);
        entry.updatedAt = now();
        saveManifest(server, entry);
        invalidate(server);
        return Result.ok("message.map_info_saved");
    }

    /**
     * Accepts either a dimension id such as lootrun:map_castle or a map id such as castle, and
     * tries the dimension lookup first. Returns 0 when nothing matches; clampRaidDurationMinutes
     * also gives 0 for stored values of zero or below.
     */
    public static int raidDurationMinutes(MinecraftServer server, String mapIdOrDimensionId) {
        if (server == null || mapIdOrDimensionId == null || mapIdOrDimensionId.isBlank()) {
            return 0;
        }
        Entry entry = findEntryByDimension(server, mapIdOrDimensionId);
        if (entry == null) {
            entry = findEntry(server, sanitizeMapId(mapIdOrDimensionId));
        }
        return entry == null ? 0 : clampRaidDurationMinutes(entry.raidDurationMinutes);
    }

    /**
     * Uses the same lookup order as raidDurationMinutes; unknown maps, and any stored mode other
     * than adventure, report survival.
     */
    public static String gameMode(MinecraftServer server, String mapIdOrDimensionId) {
        if (server == null || mapIdOrDimensionId == null || mapIdOrDimensionId.isBlank()) {
            return "survival";
        }
        Entry entry = findEntryByDimension(server, mapIdOrDimensionId);
        if (entry == null) {
            entry = findEntry(server, sanitizeMapId(mapIdOrDimensionId));
        }
        return entry == null ? "survival" : normalizeGameMode(entry.gameMode);
    }

    /**
     * The comparison ignores case: ADVENTURE becomes adventure, while null and every other value
     * become survival.
     */
    private static String normalizeGameMode(String value) {
        return "adventure".equalsIgnoreCase(value) ? "adventure" : "survival";
    }

    public static boolean isCustomDimension(ResourceKey<Level> key) {
        return key != null && isCustomDimension(key.m_135782_());
    }

    /**
     * Accepts ids shaped like the ones dimensionIdForMap builds, lootrun:map_<id>: one part of the
     * id must equal lootrun and the other must start with map_.
     */
    public static boolean isCustomDimension(ResourceLocation id) {
        return id != null && "lootrun".equals(id.m_135827_()) && id.m_135815_().startsWith("map_");
    }

    /**
     * Entry requires all of these: a manifest for this dimension id, the enabled flag, status
     * active after updateRuntimeStatus refreshes it, no pending restart, and a loaded height that
     * matches the tall type.
     */
    public static boolean canEnter(MinecraftServer server, ResourceKey<Level> key) {
        if (server == null || key == null) {
            return false;
        }
        Entry entry = findEntryByDimension(server, key.m_135782_().toString());
        if (entry == null) {
            return false;
        }
        updateRuntimeStatus(server, entry);
        return entry.enabled
                && "active".equals(entry.status)
                && !restartRequired(server, entry)
                && !loadedDimensionHeightMismatch(server, key, entry);
    }

    /**
     * refreshTallWorldFlag marks every entry as tall, so every loaded custom map is checked. The
     * level's lowest height must be at most -64 and its top at least 2096 - 64 = 2032; a level
     * whose heights run from -64 to 320 fails because 320 < 2032, and its id goes into
     * RESTART_REQUIRED.
     */
    private static boolean loadedDimensionHeightMismatch(MinecraftServer server, ResourceKey<Level> key, Entry entry) {
        if (server == null || key == null || entry == null || !refreshTallWorldFlag(server, entry)) {
            return false;
        }
        ServerLevel level = server.m_129880_(key);
        if (level == null) {
            return false;
        }
        int expectedMax = TALL_WORLD_HEIGHT - 64;
        boolean mismatch = level.m_141937_() > VANILLA_OVERWORLD_MIN_Y || level.m_151558_() < expectedMax;
        if (mismatch) {
            RESTART_REQUIRED.add(entry.id);
            LOGGER.warn("Custom map {} needs the tall dimension type, but loaded height is {}..{}. Restart the world/server before entering it.",
                    entry.id, level.m_141937_(), level.m_151558_());
        }
        return mismatch;
    }

    /**
     * Returns the level.dat spawn of the source world when one was read at import, otherwise null;
     * stored spawn points are not consulted.
     */
    public static BlockPos arrivalAnchor(MinecraftServer server, ResourceKey<Level> key) {
        if (server == null || key == null) {
            return null;
        }
        Entry entry = findEntryByDimension(server, key.m_135782_().toString());
        if (entry == null) {
            return null;
        }
        if (entry.hasSourceSpawn) {
            return new BlockPos(entry.spawnX, entry.spawnY, entry.spawnZ);
        }
        return null;
    }

    /**
     * Chooses where an arriving player goes by trying, in order: the content anchor (stored or
     * scored live), the source spawn, a scored spot near the origin, the center of the region
     * files, and finally the level's own position from m_220360_. The first non-null result is
     * passed through safeArrival.
     */
    public static BlockPos safeArrivalAnchor(ServerLevel level) {
        if (level == null) {
            return null;
        }
        Entry entry = findEntryByDimension(level.m_7654_(), level.m_46472_().m_135782_().toString());
        // A content anchor that is found ends the chain, even when no standable spot is near it,
        // because safeArrival then falls back on its own.
        BlockPos contentAnchor = contentAnchor(level, entry);
        if (contentAnchor != null) {
            return safeArrival(level, contentAnchor);
        }
        BlockPos anchor = arrivalAnchor(level.m_7654_(), level.m_46472_());
        if (anchor == null) {
            anchor = originAnchor(level);
        }
        if (anchor == null) {
            anchor = regionCenterAnchor(level);
        }
        if (anchor == null) {
            anchor = level.m_220360_();
        }
        return safeArrival(level, anchor);
    }

    /**
     * Tries the anchor itself, then a search near it, then the same two steps around the region
     * center. If all of them fail, the unchanged anchor is returned, so a non-null anchor always
     * produces a position.
     */
    public static BlockPos safeArrival(ServerLevel level, BlockPos anchor) {
        if (level == null || anchor == null) {
            return anchor;
        }
        if (safeStanding(level, anchor)) {
            return anchor;
        }
        BlockPos fallback = safeArrivalNear(level, anchor);
        if (fallback != null) {
            return fallback;
        }
        BlockPos regionCenter = regionCenterAnchor(level);
        // Skipped when the region center is the anchor itself, because the search around it has
        // already failed.
        if (regionCenter != null && !regionCenter.equals(anchor)) {
            if (safeStanding(level, regionCenter)) {
                return regionCenter;
            }
            fallback = safeArrivalNear(level, regionCenter);
            if (fallback != null) {
                return fallback;
            }
        }
        return anchor;
    }

    /**
     * Searches outward in three stages: a 3D box around the anchor, the surface of the anchor's
     * own column, then surface columns on square rings 16 to 128 blocks out in steps of 16. Only
     * the ring edges are tested: at radius 16 that is the 8 points with dx and dz in {-16, 0, 16}
     * other than the center, and at radius 32 the 16 edge points of a 5 by 5 grid.
     */
    private static BlockPos safeArrivalNear(ServerLevel level, BlockPos anchor) {
        BlockPos nearby = safeStandingNear3d(level, anchor);
        if (nearby != null) {
            return nearby;
        }
        BlockPos surface = safeSurface(level, anchor.m_123341_(), anchor.m_123343_());
        if (surface != null) {
            return surface;
        }
        for (int radius = 16; radius <= 128; radius += 16) {
            for (int dx = -radius; dx <= radius; dx += 16) {
                for (int dz = -radius; dz <= radius; dz += 16) {
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    surface = safeSurface(level, anchor.m_123341_() + dx, anchor.m_123343_() + dz);
                    if (surface != null) {
                        return surface;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks for a standable spot in growing square rings of radius 0 to 8, trying every dy from -4
     * to +6 on one ring before moving out, so horizontal closeness wins over height. Radius 0
     * tests only the anchor column; a ring of radius r tests its 8r edge positions at each height.
     */
    private static BlockPos safeStandingNear3d(ServerLevel level, BlockPos anchor) {
        if (anchor == null) {
            return null;
        }
        for (int radius = 0; radius <= 8; radius++) {
            for (int dy = -4; dy <= 6; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) {
                            continue;
                        }
                        BlockPos pos = anchor.m_7918_(dx, dy, dz);
                        if (safeStanding(level, pos)) {
                            return pos;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Prefers an anchor taken from the source world and falls back to scoring positions in the
     * live level.
     */
    private static BlockPos contentAnchor(ServerLevel level, Entry entry) {
        if (level == null || entry == null) {
            return null;
        }
        BlockPos sourceAnchor = sourceContentAnchor(level.m_7654_(), entry);
        if (sourceAnchor != null) {
            return sourceAnchor;
        }
        return runtimeContentAnchor(level, entry);
    }

    /**
     * A stored anchor is returned directly. Otherwise the center of the source world's region
     * files is computed, stored on the entry and saved, so later calls skip the file scan.
     */
    private static BlockPos sourceContentAnchor(MinecraftServer server, Entry entry) {
        if (server == null || entry == null) {
            return null;
        }
        if (entry.hasContentAnchor) {
            return new BlockPos(entry.contentAnchorX, entry.contentAnchorY, entry.contentAnchorZ);
        }
        // The source is looked up under imports first and then under library, the same order
        // restoreSourceToDimension uses.
        Path source = resolveImportSource(server, entry.sourceFolder);
        if (source == null) {
            source = resolveLibrarySource(server, entry.sourceFolder);
        }
        BlockPos anchor = source == null ? null : regionCenter(worldContentRoot(source));
        if (anchor != null) {
            setContentAnchor(entry, anchor);
            saveManifest(server, entry);
        }
        return anchor;
    }

    /**
     * Walks the candidates nearest the origin first, moves each one to a standable spot and scores
     * the blocks around that spot. The first score of at least 80 wins at once; otherwise the best
     * score wins if it is at least 40. One chest nearby scores 90 + 120 = 210 and is accepted at
     * once, while three glass blocks give 36 and fall short.
     */
    private static BlockPos runtimeContentAnchor(ServerLevel level, Entry entry) {
        List<BlockPos> candidates = contentScanCandidates(level, entry);
        BlockPos best = null;
        int bestScore = 0;
        for (BlockPos candidate : candidates) {
            BlockPos safe = safeArrivalNear(level, candidate);
            if (safe == null) {
                continue;
            }
            int score = contentScore(level, safe);
            // Only a strictly higher score replaces the best, so a tie keeps the earlier, closer
            // candidate.
            if (score > bestScore) {
                bestScore = score;
                best = safe;
            }
            if (score >= CONTENT_SCORE_THRESHOLD) {
                return safe;
            }
        }
        return bestScore >= 40 ? best : null;
    }

    /**
     * Gathers the origin and the source spawn, then three points per region file from the live
     * dimension, and, if fewer than 96 were gathered, three per template region file; duplicates
     * by x and z are dropped. The list is then sorted by |x| + |z| and cut to 96 entries.
     */
    private static List<BlockPos> contentScanCandidates(ServerLevel level, Entry entry) {
        List<BlockPos> candidates = new ArrayList<>();
        addCandidate(candidates, new BlockPos(0, 64, 0));
        if (entry != null && entry.hasSourceSpawn) {
            addCandidate(candidates, new BlockPos(entry.spawnX, entry.spawnY, entry.spawnZ));
        }
        for (RegionInfo region : regionInfos(dimensionPath(level.m_7654_(), entry.id))) {
            addRegionCandidates(candidates, region);
        }
        if (candidates.size() < CONTENT_CANDIDATE_LIMIT) {
            for (RegionInfo region : regionInfos(templatePath(level.m_7654_(), entry.id))) {
                addRegionCandidates(candidates, region);
            }
        }
        return candidates.stream()
                .sorted(Comparator.comparingInt(pos -> Math.abs(pos.m_123341_()) + Math.abs(pos.m_123343_())))
                .limit(CONTENT_CANDIDATE_LIMIT)
                .toList();
    }

    /**
     * Region rx covers x from rx * 512 to rx * 512 + 511, and the three points sit on its diagonal
     * near the low corner, the center and the high corner. For r.-1.2.mca they are (-496, 64,
     * 1040), (-256, 64, 1280) and (-16, 64, 1520).
     */
    private static void addRegionCandidates(List<BlockPos> candidates, RegionInfo region) {
        int minX = region.rx * 512;
        int minZ = region.rz * 512;
        addCandidate(candidates, new BlockPos(minX + 16, 64, minZ + 16));
        addCandidate(candidates, new BlockPos(minX + 256, 64, minZ + 256));
        addCandidate(candidates, new BlockPos(minX + 496, 64, minZ + 496));
    }

    /**
     * Positions count as duplicates when x and z match, so a second candidate in the same column
     * at another height is dropped; the check is a linear scan of the list.
     */
    private static void addCandidate(List<BlockPos> candidates, BlockPos pos) {
        if (pos == null) {
            return;
        }
        for (BlockPos existing : candidates) {
            if (existing.m_123341_() == pos.m_123341_() && existing.m_123343_() == pos.m_123343_()) {
                return;
            }
        }
        candidates.add(pos);
    }

    /**
     * Sums mapBlockScore over a 13 by 13 by 13 box, with dy from -4 to +8, and adds 120 for each
     * block entity found; unloaded columns add nothing. It stops as soon as the sum reaches 320,
     * so any result at or above 320 only means the threshold was reached.
     */
    private static int contentScore(ServerLevel level, BlockPos center) {
        int score = 0;
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                for (int dy = -4; dy <= 8; dy++) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    if (!RaidMapService.isColumnLoaded(level, pos.m_123341_(), pos.m_123343_())) {
                        continue;
                    }
                    score += mapBlockScore(level.m_8055_(pos));
                    if (level.m_7702_(pos) != null) {
                        score += 120;
                    }
                    if (score >= 320) {
                        return score;
                    }
                }
            }
        }
        return score;
    }

    /**
     * Ranks blocks by how likely they belong to a built map rather than plain terrain: technical
     * blocks 500; containers, redstone parts and signs 90; building materials 12; anything else 0.
     * Matching uses substrings of the block's registry id, so other blocks with matching names
     * score the same, and ore names containing redstone are excluded from the redstone rule.
     */
    private static int mapBlockScore(BlockState state) {
        if (state == null || state.m_60795_()) {
            return 0;
        }
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        String path = id == null ? "" : id.m_135815_();
        if (path.contains("command_block") || path.equals("structure_block") || path.equals("jigsaw") || path.equals("barrier")) {
            return 500;
        }
        if (path.contains("chest") || path.equals("barrel") || path.equals("dispenser") || path.equals("dropper")
                || path.equals("hopper") || path.equals("spawner") || path.equals("beacon")) {
            return 90;
        }
        if (path.equals("lever") || path.contains("button") || path.contains("pressure_plate") || path.equals("repeater")
                || path.equals("comparator") || path.contains("piston") || path.equals("tnt")
                || (path.contains("redstone") && !path.contains("_ore"))) {
            return 90;
        }
        if (path.contains("sign")) {
            return 90;
        }
        if (path.contains("concrete") || path.contains("wool") || path.contains("terracotta") || path.contains("glass")
                || path.contains("lantern") || path.equals("glowstone") || path.contains("lamp")
                || path.contains("planks") || path.contains("bricks") || path.contains("quartz")
                || path.equals("iron_bars") || path.equals("chain")) {
            return 12;
        }
        return 0;
    }

    /**
     * Stored spawn points for this dimension as BlockPos values; the list is empty when the
     * dimension has no manifest.
     */
    public static List<BlockPos> spawnPoints(MinecraftServer server, ResourceKey<Level> key) {
        Entry entry = server == null || key == null ? null : findEntryByDimension(server, key.m_135782_().toString());
        if (entry == null) {
            return List.of();
        }
        return entry.spawnPoints.stream().map(Point::toBlockPos).toList();
    }

    /**
     * Requests a chunk ticket for the column and gives up if the chunk is not loaded yet, so a
     * first call can fail where a later one succeeds. The ticket id is 31 * chunkX + chunkZ: x =
     * 100 and z = -40 give chunk (6, -3) and id 183. The MOTION_BLOCKING_NO_LEAVES heightmap is
     * tried first, then WORLD_SURFACE.
     */
    private static BlockPos safeSurface(ServerLevel level, int x, int z) {
        if (!requestLoadedColumn(level, x, z, 31 * (x >> 4) + (z >> 4))) {
            return null;
        }
        BlockPos surface = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, level.m_141937_(), z));
        if (safeStanding(level, surface)) {
            return surface;
        }
        BlockPos worldSurface = level.m_5452_(Heightmap.Types.WORLD_SURFACE, new BlockPos(x, level.m_141937_(), z));
        return safeStanding(level, worldSurface) ? worldSurface : null;
    }

    /**
     * Center of the live dimension's region files, or else of the template's; null when there is
     * no manifest or there are no region files.
     */
    private static BlockPos regionCenterAnchor(ServerLevel level) {
        Entry entry = findEntryByDimension(level.m_7654_(), level.m_46472_().m_135782_().toString());
        if (entry == null) {
            return null;
        }
        BlockPos center = regionCenter(dimensionPath(level.m_7654_(), entry.id));
        if (center != null) {
            return center;
        }
        return regionCenter(templatePath(level.m_7654_(), entry.id));
    }

    /**
     * Takes a standable spot near (0, 64, 0) only when built content around it scores at least 40,
     * so bare terrain at the origin is not chosen.
     */
    private static BlockPos originAnchor(ServerLevel level) {
        BlockPos origin = new BlockPos(0, 64, 0);
        BlockPos safe = safeArrivalNear(level, origin);
        return safe != null && contentScore(level, safe) >= 40 ? safe : null;
    }

    /**
     * Takes the bounding box of the valid region files in region coordinates, picks its middle
     * with floor division and returns the center block of that region at y 64. Regions -1..2 give
     * floorDiv(1, 2) = 0 and x = 256; regions -3..0 give floorDiv(-3, 2) = -2 and x = -768.
     */
    private static BlockPos regionCenter(Path worldRoot) {
        List<RegionInfo> regions = regionInfos(worldRoot);
        int minRx = Integer.MAX_VALUE;
        int maxRx = Integer.MIN_VALUE;
        int minRz = Integer.MAX_VALUE;
        int maxRz = Integer.MIN_VALUE;
        for (RegionInfo region : regions) {
            minRx = Math.min(minRx, region.rx);
            maxRx = Math.max(maxRx, region.rx);
            minRz = Math.min(minRz, region.rz);
            maxRz = Math.max(maxRz, region.rz);
        }
        // When no region file is valid the minimum keeps its start value, which means there is
        // nothing to center on.
        if (minRx == Integer.MAX_VALUE) {
            return null;
        }
        int centerRegionX = Math.floorDiv(minRx + maxRx, 2);
        int centerRegionZ = Math.floorDiv(minRz + maxRz, 2);
        return new BlockPos(centerRegionX * 512 + 256, 64, centerRegionZ * 512 + 256);
    }

    /**
     * Lists the r.<x>.<z>.mca files under <worldRoot>/region that pass validMcaFile, sorted by
     * |rx| + |rz|. A missing folder or a listing error gives an empty list.
     */
    private static List<RegionInfo> regionInfos(Path worldRoot) {
        Path regionRoot = worldRoot == null ? null : worldRoot.resolve("region");
        if (regionRoot == null || !Files.isDirectory(regionRoot)) {
            return List.of();
        }
        List<RegionInfo> regions = new ArrayList<>();
        try (Stream<Path> stream = Files.list(regionRoot)) {
            for (Path file : stream.filter(Files::isRegularFile).toList()) {
                Matcher matcher = REGION_FILE.matcher(file.getFileName().toString());
                if (!matcher.matches() || !validMcaFile(file)) {
                    continue;
                }
                regions.add(new RegionInfo(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), file));
            }
        } catch (IOException exception) {
            LOGGER.warn("Failed to inspect custom map region files in {}", regionRoot, exception);
            return List.of();
        }
        regions.sort(Comparator.comparingInt(region -> Math.abs(region.rx) + Math.abs(region.rz)));
        return regions;
    }

    /**
     * Accepts a region file only when its 4096-byte header lists at least one chunk whose data
     * starts inside the file. Each of the 1024 header entries holds a 3-byte big-endian sector
     * offset and a 1-byte sector count; entry bytes 00 00 02 01 give offset 2 and start 8192,
     * which needs a file of at least 8197 bytes. copyDirectory uses this check to drop header-only
     * files.
     */
    private static boolean validMcaFile(Path file) {
        try {
            if (file == null || !Files.isRegularFile(file) || Files.size(file) < 4096) {
                return false;
            }
            byte[] header = new byte[4096];
            try (InputStream input = Files.newInputStream(file)) {
                int read = input.read(header);
                if (read < header.length) {
                    return false;
                }
            }
            long size = Files.size(file);
            for (int index = 0; index < 1024; index++) {
                int table = index * 4;
                int offset = ((header[table] & 255) << 16) | ((header[table + 1] & 255) << 8) | (header[table + 2] & 255);
                int sectors = header[table + 3] & 255;
                if (offset <= 0 || sectors <= 0) {
                    continue;
                }
                long start = offset * 4096L;
                // The five bytes hold the chunk's 4-byte length field and its compression byte,
                // the least a readable chunk can have.
                if (start + 5 <= size) {
                    return true;
                }
            }
            return false;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * A position is standable when it passes the level's check and lies in a loaded column, is
     * within the height limits, has a floor block that passes the state check and is none of three
     * listed blocks, and has feet and head positions that pass both the shape check and the fluid
     * check.
     */
    private static boolean safeStanding(ServerLevel level, BlockPos feet) {
        if (level == null || feet == null || !level.m_6857_().m_61937_(feet) || !RaidMapService.isColumnLoaded(level, feet.m_123341_(), feet.m_123343_())) {
            return false;
        }
        // For a level spanning -64..320, feet y must lie from -63 to 317, so that the head block
        // and the block above it stay inside the level.
        if (feet.m_123342_() <= level.m_141937_() || feet.m_123342_() + 2 >= level.m_151558_()) {
            return false;
        }
        BlockPos floor = feet.m_7495_();
        BlockState below = level.m_8055_(floor);
        BlockState atFeet = level.m_8055_(feet);
        BlockState atHead = level.m_8055_(feet.m_7494_());
        return below.m_60804_(level, floor)
                && !below.m_60713_(Blocks.f_50752_)
                && !below.m_60713_(Blocks.f_50450_)
                && !below.m_60713_(Blocks.f_50128_)
                && atFeet.m_60812_(level, feet).m_83281_()
                && atHead.m_60812_(level, feet.m_7494_()).m_83281_()
                && level.m_6425_(feet).m_76178_()
                && level.m_6425_(feet.m_7494_()).m_76178_();
    }

    /**
     * Picks a stored spawn point using the random int modulo the point count; floorMod keeps the
     * index non-negative when the int is negative. Without stored points it falls back to the
     * source content anchor and then to the source spawn, which may be null.
     */
    public static BlockPos randomSpawnPoint(MinecraftServer server, ResourceKey<Level> key, RandomSource random) {
        List<BlockPos> points = spawnPoints(server, key);
        if (!points.isEmpty()) {
            return points.get(Math.floorMod(random.m_188502_(), points.size()));
        }
        Entry entry = server == null || key == null ? null : findEntryByDimension(server, key.m_135782_().toString());
        BlockPos contentAnchor = sourceContentAnchor(server, entry);
        if (contentAnchor != null) {
            return contentAnchor;
        }
        return arrivalAnchor(server, key);
    }

    /**
     * Returns an empty string when the dimension has no manifest.
     */
    public static String mapId(MinecraftServer server, ResourceKey<Level> key) {
        Entry entry = server == null || key == null ? null : findEntryByDimension(server, key.m_135782_().toString());
        return entry == null ? "" : entry.id;
    }

    /**
     * The id is sanitized first, so My Map finds the entry whose id is my_map.
     */
    public static ResourceKey<Level> dimension(MinecraftServer server, String id) {
        Entry entry = findEntry(server, sanitizeMapId(id));
        return entry == null ? null : key(entry.dimensionId);
    }

    public static List<BlockPos> extractionPoints(MinecraftServer server, ResourceKey<Level> key) {
        Entry entry = server == null || key == null ? null : findEntryByDimension(server, key.m_135782_().toString());
        if (entry == null) {
            return List.of();
        }
        return entry.extractionPoints.stream().map(Point::toBlockPos).toList();
    }

    /**
     * Dimensions without a manifest report POINTS; stored ids are resolved through
     * ExtractionMode.byId.
     */
    public static ExtractionMode extractionMode(MinecraftServer server, ResourceKey<Level> key) {
        Entry entry = server == null || key == null ? null : findEntryByDimension(server, key.m_135782_().toString());
        return entry == null ? ExtractionMode.POINTS : ExtractionMode.byId(entry.extractionMode);
    }

    /**
     * Returns an unmodifiable copy, so callers see a snapshot rather than later edits.
     */
    public static List<LootChest> lootChests(MinecraftServer server, ResourceKey<Level> key) {
        Entry entry = server == null || key == null ? null : findEntryByDimension(server, key.m_135782_().toString());
        if (entry == null) {
            return List.of();
        }
        return List.copyOf(entry.lootChests);
    }

    /**
     * Points of one task type. The type id is used as given, not sanitized, so it must match the
     * stored key exactly; a blank or unknown id gives an empty list.
     */
    public static List<BlockPos> taskPoints(MinecraftServer server, ResourceKey<Level> key, String pointId) {
        Entry entry = server == null || key == null ? null : findEntryByDimension(server, key.m_135782_().toString());
        if (entry == null || pointId == null || pointId.isBlank()) {
            return List.of();
        }
        return entry.taskPoints.getOrDefault(pointId, List.of()).stream().map(Point::toBlockPos).toList();
    }

    /**
     * Immutable copy of every task type, with its points converted to BlockPos.
     */
    public static Map<String, List<BlockPos>> taskPoints(MinecraftServer server, ResourceKey<Level> key) {
        Entry entry = server == null || key == null ? null : findEntryByDimension(server, key.m_135782_().toString());
        if (entry == null) {
            return Map.of();
        }
        Map<String, List<BlockPos>> result = new HashMap<>();
        entry.taskPoints.forEach((id, points) -> result.put(id, points.stream().map(Point::toBlockPos).toList()));
        return Map.copyOf(result);
    }

    /**
     * Adds a point under a sanitized task type and creates the type on first use. A duplicate
     * position in the same type is ignored, but the manifest is still saved, and the reply carries
     * the type's point count.
     */
    public static Result addTaskPoint(MinecraftServer server, String id, String pointId, BlockPos pos) {
        Entry entry = findEntry(server, sanitizeMapId(id));
        String key = sanitizeTaskPointId(pointId);
        if (entry == null || pos == null || key.isBlank()) {
            return Result.fail("message.custom_map_task_point_invalid");
        }
        List<Point> points = entry.taskPoints.computeIfAbsent(key, ignored -> new ArrayList<>());
        if (points.stream().noneMatch(point -> point.matches(pos))) {
            points.add(new Point(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
        }
        entry.updatedAt = now();
        saveManifest(server, entry);
        return Result.ok("message.custom_map_task_point_added", key, points.size());
    }

    /**
     * Removes the position from one type and drops the type when its list becomes empty; an
     * unknown type still saves and reports success.
     */
    public static Result removeTaskPoint(MinecraftServer server, String id, String pointId, BlockPos pos) {
        Entry entry = findEntry(server, sanitizeMapId(id));
        String key = sanitizeTaskPointId(pointId);
        if (entry == null || pos == null || key.isBlank()) {
            return Result.fail("message.custom_map_task_point_invalid");
        }
        List<Point> points = entry.taskPoints.get(key);
        if (points != null) {
            points.removeIf(point -> point.matches(pos));
            if (points.isEmpty()) {
                entry.taskPoints.remove(key);
            }
        }
        entry.updatedAt = now();
        saveManifest(server, entry);
        return Result.ok("message.custom_map_task_point_removed", key);
    }

    /**
     * Removes the position from the first type that contains it, in the map's iteration order,
     * then drops every empty type. The reply names that type, or unknown when no type held the
     * position.
     */
    public static Result removeTaskPointAt(MinecraftServer server, String id, BlockPos pos) {
        Entry entry = findEntry(server, sanitizeMapId(id));
        if (entry == null || pos == null) {
            return Result.fail("message.custom_map_task_point_invalid");
        }
        String removed = "";
        for (Map.Entry<String, List<Point>> value : entry.taskPoints.entrySet()) {
            if (value.getValue().removeIf(point -> point.matches(pos))) {
                removed = value.getKey();
                break;
            }
        }
        entry.taskPoints.entrySet().removeIf(value -> value.getValue().isEmpty());
        entry.updatedAt = now();
        saveManifest(server, entry);
        return Result.ok("message.custom_map_task_point_removed", removed.isBlank() ? "unknown" : removed);
    }

    /**
     * Returns the first type that holds the position, or an empty string. When several types hold
     * the same spot, which one is returned depends on the map's iteration order.
     */
    public static String taskPointTypeAt(MinecraftServer server, String id, BlockPos pos) {
        Entry entry = findEntry(server, sanitizeMapId(id));
        if (entry == null || pos == null) {
            return "";
        }
        return entry.taskPoints.entrySet().stream()
                .filter(value -> value.getValue() != null && value.getValue().stream().anyMatch(point -> point.matches(pos)))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse("");
    }

    /**
     * Moves a position into one of six allowed types: the position is removed from every type,
     * empty types are dropped, and it is then added to the chosen type, so it ends up in exactly
     * one type.
     */
    public static Result setTaskPointType(MinecraftServer server, String id, BlockPos pos, String type) {
        Entry entry = findEntry(server, sanitizeMapId(id));
        String safeType = sanitizeTaskPointId(type);
        // The type is sanitized before the check, so Type_Hunt matches type_hunt.
        if (entry == null || pos == null || !java.util.Set.of("type_squad", "type_hunt", "type_defend", "type_interact", "type_loot", "type_explore").contains(safeType)) {
            return Result.fail("message.custom_map_not_found");
        }
        entry.taskPoints.values().forEach(points -> points.removeIf(point -> point.matches(pos)));
        entry.taskPoints.entrySet().removeIf(value -> value.getValue() == null || value.getValue().isEmpty());
        entry.taskPoints.computeIfAbsent(safeType, ignored -> new ArrayList<>()).add(new Point(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
        entry.updatedAt = now();
        saveManifest(server, entry);
        return Result.ok("message.custom_map_task_point_added", safeType, entry.taskPoints.get(safeType).size());
    }

    /**
     * Adds the position once. A duplicate changes nothing and isn't saved, but the reply still
     * reports the count.
     */
    public static Result addExtractionPoint(MinecraftServer server, String id, BlockPos pos) {
        Entry entry = findEntry(server, sanitizeMapId(id));
        if (entry == null || pos == null) {
            return Result.fail("message.custom_map_not_found");
        }
        if (entry.extractionPoints.stream().noneMatch(point -> point.matches(pos))) {
            entry.extractionPoints.add(new Point(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
            entry.updatedAt = now();
            saveManifest(server, entry);
        }
        return Result.ok("message.custom_map_extraction_added", entry.extractionPoints.size());
    }

    /**
     * Removing a point that isn't there still saves the manifest and reports the remaining count.
     */
    public static Result removeExtractionPoint(MinecraftServer server, String id, BlockPos pos) {
        Entry entry = findEntry(server, sanitizeMapId(id));
        if (entry == null || pos == null) {
            return Result.fail("message.custom_map_not_found");
        }
        entry.extractionPoints.removeIf(point -> point.matches(pos));
        entry.updatedAt = now();
        saveManifest(server, entry);
        return Result.ok("message.custom_map_extraction_removed", entry.extractionPoints.size());
    }

    /**
     * The first manual add clears the automatic fallback point and marks the list as customized,
     * so a hand-placed list only holds the fallback position if someone adds it by hand.
     */
    public static Result addSpawnPoint(MinecraftServer server, String id, BlockPos pos) {
        Entry entry = findEntry(server, sanitizeMapId(id));
        if (entry == null || pos == null) {
            return Result.fail("message.custom_map_not_found");
        }
        // The flag is set before the duplicate check, so even adding the old fallback position
        // replaces the automatic list.
        if (!entry.spawnPointsCustomized) {
            entry.spawnPoints.clear();
            entry.spawnPointsCustomized = true;
        }
        if (entry.spawnPoints.stream().noneMatch(point -> point.matches(pos))) {
            entry.spawnPoints.add(new Point(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
            entry.updatedAt = now();
            saveManifest(server, entry);
        }
        return Result.ok("message.custom_map_spawn_added", entry.spawnPoints.size());
    }

    /**
     * Marks the list as customized even when nothing matched, so an emptied list stays empty
     * instead of ensureDefaultSpawnPoint adding the fallback back.
     */
    public static Result removeSpawnPoint(MinecraftServer server, String id, BlockPos pos) {
        Entry entry = findEntry(server, sanitizeMapId(id));
        if (entry == null || pos == null) {
            return Result.fail("message.custom_map_not_found");
        }
        entry.spawnPointsCustomized = true;
        entry.spawnPoints.removeIf(point -> point.matches(pos));
        entry.updatedAt = now();
        saveManifest(server, entry);
        return Result.ok("message.custom_map_spawn_removed", entry.spawnPoints.size());
    }

    /**
     * Replaces any chest already recorded at the position, so after this call the position holds
     * one loot table.
     */
    public static Result addLootChest(MinecraftServer server, String id, BlockPos pos, ResourceLocation lootTable, Direction facing) {
        Entry entry = findEntry(server, sanitizeMapId(id));
        if (entry == null || pos == null || lootTable == null) {
            return Result.fail("message.custom_map_not_found");
        }
        entry.lootChests.removeIf(chest -> chest.matches(pos));
        // A null facing, or one the axis check catches, becomes NORTH; chestState applies the same
        // rule when placing, so the stored and placed facings agree.
        Direction safeFacing = facing == null || facing.m_122434_().m_122478_() ? Direction.NORTH : facing;
        entry.lootChests.add(new LootChest(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), lootTable.toString(), safeFacing.m_122433_()));
        entry.updatedAt = now();
        saveManifest(server, entry);
        return Result.ok("message.custom_map_loot_chest_added", entry.lootChests.size());
    }

    public static Result removeLootChest(MinecraftServer server, String id, BlockPos pos) {
        Entry entry = findEntry(server, sanitizeMapId(id));
        if (entry == null || pos == null) {
            return Result.fail("message.custom_map_not_found");
        }
        entry.lootChests.removeIf(chest -> chest.matches(pos));
        entry.updatedAt = now();
        saveManifest(server, entry);
        return Result.ok("message.custom_map_loot_chest_removed", entry.lootChests.size());
    }

    /**
     * True when a chest is recorded at exactly this x, y and z.
     */
    public static boolean hasLootChest(MinecraftServer server, String id, BlockPos pos) {
        Entry entry = findEntry(server, sanitizeMapId(id));
        return entry != null && entry.lootChests.stream().anyMatch(chest -> chest.matches(pos));
    }

    /**
     * Loot table id stored for the chest at the position, or an empty string when there is none.
     */
    public static String lootTableAt(MinecraftServer server, String id, BlockPos pos) {
        Entry entry = findEntry(server, sanitizeMapId(id));
        if (entry == null) {
            return "";
        }
        return entry.lootChests.stream()
                .filter(chest -> chest.matches(pos))
                .map(LootChest::lootTable)
                .findFirst()
                .orElse("");
    }

    /**
     * Places and fills the recorded loot chests of a custom dimension in slices. It returns true
     * once every chest is done, or when there is nothing to do, and false while work remains. Each
     * call starts at a rotating cursor and handles at most 8 chests, so 20 loaded chests finish
     * over three calls that handle 8, 8 and 4.
     */
    public static boolean applyLootChests(ServerLevel level) {
        if (level == null || !isCustomDimension(level.m_46472_())) {
            return true;
        }
        List<LootChest> chests = lootChests(level.m_7654_(), level.m_46472_());
        if (chests.isEmpty()) {
            LOOT_CHEST_APPLY_STATES.remove(level.m_46472_());
            return true;
        }
        LootChestApplyState state = LOOT_CHEST_APPLY_STATES.computeIfAbsent(level.m_46472_(), ignored -> new LootChestApplyState());
        String signature = lootChestApplySignature(chests);
        // The signature lists every chest key in order. Any add, removal or change restarts the
        // pass from the beginning, and chests placed earlier are placed again.
        if (!signature.equals(state.signature)) {
            state.signature = signature;
            state.cursor = 0;
            state.completed.clear();
        }
        int visited = 0;
        int processed = 0;
        int total = chests.size();
        // visited also counts chests skipped as completed, so one call looks at each chest at most
        // once.
        while (visited < total && processed < LOOT_CHEST_APPLY_BUDGET_PER_TICK) {
            LootChest chest = chests.get((state.cursor + visited) % total);
            visited++;
            String key = lootChestKey(chest);
            if (state.completed.contains(key)) {
                continue;
            }
            // A table id that fails to parse marks the chest as done without placing anything.
            ResourceLocation table = ResourceLocation.m_135820_(chest.lootTable);
            if (table == null) {
                state.completed.add(key);
                processed++;
                continue;
            }
            BlockPos pos = chest.toBlockPos();
            // An unloaded column gets a chunk ticket keyed by the position's hash and stays
            // pending for a later call, but it still uses up budget.
            if (!RaidMapService.isColumnLoaded(level, pos.m_123341_(), pos.m_123343_())) {
                RaidMapService.requestChunkTicket(level, new ChunkPos(pos), pos.hashCode());
                processed++;
                continue;
            }
            CustomMapRuntime.record(level, pos);
            level.m_7731_(pos, chestState(chest.facing), 3);
            // Filling happens only when the position now holds a RandomizableContainerBlockEntity;
            // otherwise the chest is still marked as done.
            if (level.m_7702_(pos) instanceof RandomizableContainerBlockEntity container) {
                fillLootChest(level, pos, container, table);
            }
            state.completed.add(key);
            processed++;
        }
        // The cursor moves forward by the number of chests visited, wrapping with modulo, so the
        // next call resumes after the last chest looked at: with 20 chests, cursor 16 and 8
        // visits, it becomes 4.
        if (visited > 0) {
            state.cursor = (state.cursor + visited) % total;
        }
        if (state.completed.size() >= total) {
            // Removing the state means a later call starts over and places every chest again.
            LOOT_CHEST_APPLY_STATES.remove(level.m_46472_());
            return true;
        }
        return false;
    }

    /**
     * Rolls the table into the container with a seed drawn from the level's random source. The
     * container is emptied before the roll and again if the roll throws, so a failing table leaves
     * an empty container rather than a partial one. The container then goes to
     * LootRunModCompat.markSearchLootChest before its final update call.
     */
    private static void fillLootChest(ServerLevel level, BlockPos pos, RandomizableContainerBlockEntity container, ResourceLocation tableId) {
        LootTable table = level.m_7654_().m_278653_().m_278676_(tableId);
        long seed = level.f_46441_.m_188505_();
        container.m_59626_(null, 0L);
        container.m_6211_();
        LootParams params = new LootParams.Builder(level)
                .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(pos))
                .m_287286_(LootContextParams.f_81461_, level.m_8055_(pos))
                .m_287286_(LootContextParams.f_81462_, container)
                .m_287235_(CUSTOM_CHEST_LOOT_PARAMS);
        try {
            table.m_287188_(container, params, seed);
        } catch (RuntimeException exception) {
            LOGGER.error("Failed to fill custom map loot chest {} with table {}", pos, tableId, exception);
            container.m_6211_();
        }
        LootRunModCompat.markSearchLootChest(container);
        container.m_6596_();
    }

    /**
     * Always requests the ticket first, then reports whether the chunk source currently has that
     * chunk. x >> 4 turns block x into chunk x: -1 gives -1, 15 gives 0 and 16 gives 1.
     */
    private static boolean requestLoadedColumn(ServerLevel level, int x, int z, int ticketId) {
        if (level == null) {
            return false;
        }
        ChunkPos chunk = new ChunkPos(x >> 4, z >> 4);
        RaidMapService.requestChunkTicket(level, chunk, ticketId);
        return level.m_7726_().m_5563_(chunk.f_45578_, chunk.f_45579_);
    }

    /**
     * Joins the chest keys in list order, each followed by ';', so reordering the chests also
     * counts as a change.
     */
    private static String lootChestApplySignature(List<LootChest> chests) {
        StringBuilder builder = new StringBuilder();
        for (LootChest chest : chests) {
            builder.append(lootChestKey(chest)).append(';');
        }
        return builder.toString();
    }

    /**
     * Produces a key such as 10,64,-5|minecraft:chests/simple_dungeon| followed by the facing
     * name, so chests are told apart by position, table and facing.
     */
    private static String lootChestKey(LootChest chest) {
        if (chest == null) {
            return "";
        }
        return chest.x + "," + chest.y + "," + chest.z + "|" + chest.lootTable + "|" + chest.facing;
    }

    /**
     * Empties the container at a position. A randomizable container also gets the same
     * null-and-zero call that fillLootChest uses, plus the update call; any other Container only
     * has its contents cleared.
     */
    public static void clearLootChestTemplateContents(LevelAccessor level, BlockPos pos) {
        if (level == null || pos == null) {
            return;
        }
        if (level.m_7702_(pos) instanceof RandomizableContainerBlockEntity container) {
            container.m_59626_(null, 0L);
            container.m_6211_();
            container.m_6596_();
        } else if (level.m_7702_(pos) instanceof Container inventory) {
            inventory.m_6211_();
        }
    }

    /**
     * Returns the default state of Blocks.f_50087_ with ChestBlock.f_51478_ set to the named
     * direction; names that don't parse, and facings the axis check catches, become NORTH.
     */
    public static BlockState chestState(String facingName) {
        Direction facing = Direction.m_122402_(facingName == null ? "" : facingName);
        if (facing == null || facing.m_122434_().m_122478_()) {
            facing = Direction.NORTH;
        }
        return Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, facing);
    }

    /**
     * Creates or refreshes the entry for id from a source world and copies that world into the map
     * dimension. The steps run in this order: metadata and spawn, content anchor, default spawn
     * point and tall-world flag, then delete and re-copy the dimension, copy the icon, take a
     * template from the fresh copy, save the manifest and write the datapack JSON. An IOException
     * aborts with a failure result and leaves both RESTART_REQUIRED and the cache untouched.
     */
    private static Result importMapWithId(MinecraftServer server, String id, String sourceFolder, Path source, String displayName, boolean requireRestart, boolean deepInspect) {
        String safeId = sanitizeMapId(id);
        if (safeId.isBlank()) {
            return Result.fail("message.custom_map_invalid_id");
        }
        // Importing an existing id again keeps its configured points and creation time; only the
        // fields derived from the source are replaced.
        Entry entry = findEntry(server, safeId);
        if (entry == null) {
            entry = new Entry();
            entry.id = safeId;
            entry.createdAt = now();
        }
        entry.dimensionId = dimensionIdForMap(safeId).toString();
        entry.enabled = true;
        entry.displayName = readableName(displayName);
        entry.sourceFolder = sourceFolder;
        entry.status = "active";
        entry.updatedAt = now();
        if (entry.extractionPoints == null) {
            entry.extractionPoints = new ArrayList<>();
        }
        if (entry.spawnPoints == null) {
            entry.spawnPoints = new ArrayList<>();
        }
        if (entry.lootChests == null) {
            entry.lootChests = new ArrayList<>();
        }
        if (entry.taskPoints == null) {
            entry.taskPoints = new HashMap<>();
        }
        // Drops task types whose name sanitizes to empty or whose point list is null.
        entry.taskPoints.entrySet().removeIf(value -> sanitizeTaskPointId(value.getKey()).isBlank() || value.getValue() == null);
        WorldMetadata metadata = inspectWorld(source);
        if (metadata.spawn != null) {
            setSourceSpawn(entry, metadata.spawn);
        }
        // Deep inspection decodes every chunk of every region file to find the best-scoring block
        // entity; quick inspection only takes the center of the region files.
        BlockPos contentAnchor = deepInspect ? readSourceContentAnchor(source, metadata.spawn) : regionCenter(worldContentRoot(source));
        if (contentAnchor != null) {
            setContentAnchor(entry, contentAnchor);
        }
        ensureDefaultSpawnPoint(server, entry);
        entry.worldFormat = metadata.format;
        entry.minecraftVersion = metadata.versionName;
        entry.dataVersion = metadata.dataVersion;
        entry.warning = metadata.warning;
        // Quick inspection sets the tall flag without reading any chunk. Deep inspection sets it
        // only when a chunk section, the spawn height or the anchor height falls outside -64..319.
        entry.tallWorld = !deepInspect
                || tallWorldRequired(source)
                || outsideVanillaWorldHeight(metadata.spawn)
                || outsideVanillaWorldHeight(contentAnchor);
        Path destination = dimensionPath(server, safeId);
        try {
            deleteDirectory(destination);
            Files.createDirectories(destination);
            copyWorldFolder(source, destination);
            copyMapIcon(source, entryRoot(server, safeId));
            // Must come after copyWorldFolder, because the template is copied from the destination
            // that was just written.
            saveTemplateFromDimension(server, entry);
            saveManifest(server, entry);
            writeDimensionDatapack(server, entry);
        } catch (IOException exception) {
            return Result.fail("message.custom_map_import_failed", exception.getMessage());
        }
        if (requireRestart) {
            RESTART_REQUIRED.add(safeId);
        } else {
            RESTART_REQUIRED.remove(safeId);
        }
        invalidate(server);
        return Result.ok("message.custom_map_imported", entry.displayName);
    }

    /**
     * A loaded dimension makes the entry active and clears its restart flag. An unloaded one
     * becomes pending_restart, but only once the server's levels exist, so nothing changes during
     * early startup; delete_pending entries are left alone.
     */
    private static void updateRuntimeStatus(MinecraftServer server, Entry entry) {
        if (entry == null || !entry.enabled) {
            return;
        }
        ResourceKey<Level> key = key(entry.dimensionId);
        boolean loaded = key != null && server != null && server.m_129880_(key) != null;
        if (loaded) {
            RESTART_REQUIRED.remove(entry.id);
            if (!"active".equals(entry.status)) {
                entry.status = "active";
                entry.updatedAt = now();
                saveManifest(server, entry);
            }
            return;
        }
        if (!serverLevelsReady(server)) {
            return;
        }
        if (!"delete_pending".equals(entry.status) && !"pending_restart".equals(entry.status)) {
            entry.status = "pending_restart";
            entry.updatedAt = now();
            saveManifest(server, entry);
        }
    }

    /**
     * Creates the root if it is missing, then appends the names of its direct subfolders that hold
     * a world, directly or one folder down, sorted with case ignored. Errors are logged, and
     * result keeps whatever was already added.
     */
    private static void collectImports(Path root, List<String> result) {
        try {
            Files.createDirectories(root);
            try (Stream<Path> stream = Files.list(root)) {
                stream.filter(Files::isDirectory)
                        .filter(path -> detectWorldRoot(path) != null)
                        .map(path -> path.getFileName().toString())
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .forEach(result::add);
            }
        } catch (IOException exception) {
            LOGGER.error("Failed to list custom map import folders in {}", root, exception);
        }
    }

    /**
     * Resolves a folder under imports to its world root; returns null when the name is invalid,
     * when the normalized path leaves the imports root, or when no world is found.
     */
    private static Path resolveImportSource(MinecraftServer server, String sourceFolder) {
        String safeSource = sanitizeFolderName(sourceFolder);
        if (safeSource.isBlank()) {
            return null;
        }
        Path absoluteRoot = importsRoot(server).toAbsolutePath().normalize();
        Path source = absoluteRoot.resolve(safeSource).toAbsolutePath().normalize();
        if (!source.startsWith(absoluteRoot) || !looksLikeWorld(source)) {
            return null;
        }
        return detectWorldRoot(source);
    }

    /**
     * Same as resolveImportSource but under library; returns null when the path leaves the library
     * root or holds no world.
     */
    private static Path resolveLibrarySource(MinecraftServer server, String sourceFolder) {
        String safeSource = sanitizeFolderName(sourceFolder);
        if (safeSource.isBlank()) {
            return null;
        }
        Path absoluteRoot = libraryRoot(server).toAbsolutePath().normalize();
        Path source = absoluteRoot.resolve(safeSource).toAbsolutePath().normalize();
        if (!source.startsWith(absoluteRoot)) {
            return null;
        }
        return detectWorldRoot(source);
    }

    /**
     * Returns the cached list for this library path, or else reads every
     * <library>/<folder>/manifest.json into a new one. Manifests that fail to parse or whose id
     * sanitizes to empty are skipped, and delete_pending maps whose level isn't loaded are deleted
     * from disk and left out. The list is cached even after a listing error, so it may be partial
     * until it is invalidated.
     */
    private static List<Entry> loadEntries(MinecraftServer server) {
        Path root = libraryRoot(server);
        Path cacheKey = root.toAbsolutePath().normalize();
        List<Entry> cached = ENTRY_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        List<Entry> entries = new ArrayList<>();
        try {
            Files.createDirectories(root);
            try (Stream<Path> stream = Files.list(root)) {
                stream.filter(Files::isDirectory)
                        .map(path -> path.resolve("manifest.json"))
                        .filter(Files::exists)
                        .forEach(path -> {
                            Entry entry = readManifest(path);
                            if (entry == null || sanitizeMapId(entry.id).isBlank()) {
                                return;
                            }
                            normalizeEntry(entry);
                            if (!cleanupPendingDelete(server, entry)) {
                                entries.add(entry);
                            }
                        });
            }
        } catch (IOException exception) {
            LOGGER.error("Failed to load custom map library from {}", root, exception);
        }
        ENTRY_CACHE.put(cacheKey, entries);
        return entries;
    }

    /**
     * Linear scan of the cached entries by exact id; callers sanitize the id first.
     */
    private static Entry findEntry(MinecraftServer server, String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        for (Entry entry : loadEntries(server)) {
            if (id.equals(entry.id)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Compares the stored dimension id string exactly, e.g. lootrun:map_castle.
     */
    private static Entry findEntryByDimension(MinecraftServer server, String dimensionId) {
        for (Entry entry : loadEntries(server)) {
            if (dimensionId.equals(entry.dimensionId)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * True when a cached entry was imported from a folder with this sanitized name; this stops the
     * same folder from being imported twice.
     */
    private static boolean hasEntryForSource(MinecraftServer server, String sourceFolder) {
        String safeSource = sanitizeFolderName(sourceFolder);
        if (safeSource.isBlank()) {
            return false;
        }
        for (Entry entry : loadEntries(server)) {
            if (safeSource.equals(entry.sourceFolder)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any failure, malformed JSON included, is logged and gives null. Gson fills the fields
     * present in the file and leaves the others at the defaults set in Entry.
     */
    private static Entry readManifest(Path path) {
        try (Reader reader = Files.newBufferedReader(path)) {
            return GSON.fromJson(reader, Entry.class);
        } catch (Exception exception) {
            LOGGER.error("Failed to read custom map manifest {}", path, exception);
            return null;
        }
    }

    /**
     * Returns true when the entry was delete_pending and its files were removed, which tells
     * loadEntries to drop it. A still-loaded level, or an IOException, keeps the entry for another
     * try.
     */
    private static boolean cleanupPendingDelete(MinecraftServer server, Entry entry) {
        if (!"delete_pending".equals(entry.status)) {
            return false;
        }
        ResourceKey<Level> key = key(entry.dimensionId);
        if (key != null && server.m_129880_(key) != null) {
            return false;
        }
        try {
            deleteDirectory(dimensionPath(server, entry.id));
            deleteDirectory(entryRoot(server, entry.id));
            return true;
        } catch (IOException exception) {
            LOGGER.error("Failed to finish deleting custom map {}", entry.id, exception);
            return false;
        }
    }

    /**
     * Normalizes first so missing fields are filled in, then writes <library>/<id>/manifest.json.
     * Write errors are only logged, which leaves the in-memory entry changed while the file stays
     * stale.
     */
    private static void saveManifest(MinecraftServer server, Entry entry) {
        normalizeEntry(entry);
        Path path = entryRoot(server, entry.id).resolve("manifest.json");
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(entry, writer);
            }
        } catch (IOException exception) {
            LOGGER.error("Failed to save custom map manifest {}", path, exception);
        }
    }

    /**
     * Fills defaults for absent or null fields, sanitizes the id, clamps the duration and the
     * mode, and recomputes configured, which is true only with at least one spawn point and
     * extraction set up the way extractionConfigured requires.
     */
    private static void normalizeEntry(Entry entry) {
        entry.id = sanitizeMapId(entry.id);
        if (entry.dimensionId == null || entry.dimensionId.isBlank()) {
            // Only a missing dimension id is derived from the id; an existing one is kept as
            // stored.
            entry.dimensionId = dimensionIdForMap(entry.id).toString();
        }
        if (entry.displayName == null) {
            entry.displayName = readableName(entry.id);
        }
        if (entry.sourceFolder == null) {
            entry.sourceFolder = "";
        }
        if (entry.shortInfo == null) {
            entry.shortInfo = "";
        }
        if (entry.description == null) {
            entry.description = "";
        }
        entry.extractionMode = ExtractionMode.byId(entry.extractionMode).id();
        entry.raidDurationMinutes = clampRaidDurationMinutes(entry.raidDurationMinutes);
        entry.gameMode = normalizeGameMode(entry.gameMode);
        if (entry.status == null || entry.status.isBlank()) {
            // A manifest without a status gets active or disabled, depending on enabled.
            entry.status = entry.enabled ? "active" : "disabled";
        }
        if (entry.createdAt == null || entry.createdAt.isBlank()) {
            entry.createdAt = now();
        }
        if (entry.updatedAt == null || entry.updatedAt.isBlank()) {
            // A missing updatedAt copies createdAt, which may itself have been set to now just
            // above.
            entry.updatedAt = entry.createdAt;
        }
        if (entry.extractionPoints == null) {
            entry.extractionPoints = new ArrayList<>();
        }
        if (entry.spawnPoints == null) {
            entry.spawnPoints = new ArrayList<>();
        }
        // More than one spawn point cannot be the single automatic fallback, so the list counts as
        // customized.
        if (entry.spawnPoints.size() > 1) {
            entry.spawnPointsCustomized = true;
        }
        if (entry.lootChests == null) {
            entry.lootChests = new ArrayList<>();
        }
        if (entry.taskPoints == null) {
            entry.taskPoints = new HashMap<>();
        }
        entry.configured = !entry.spawnPoints.isEmpty() && extractionConfigured(entry);
        if (entry.worldFormat == null) {
            entry.worldFormat = "";
        }
        if (entry.minecraftVersion == null) {
            entry.minecraftVersion = "";
        }
        if (entry.warning == null) {
            entry.warning = "";
        }
    }

    /**
     * True when the mode's requiresConfiguredPoints is false, or when at least one extraction
     * point exists.
     */
    private static boolean extractionConfigured(Entry entry) {
        return entry != null && (!ExtractionMode.byId(entry.extractionMode).requiresConfiguredPoints() || !entry.extractionPoints.isEmpty());
    }

    /**
     * Zero and negative values stay 0; positive values are clamped to 1..180, so 500 becomes 180
     * and 45 stays 45.
     */
    private static int clampRaidDurationMinutes(int value) {
        return value <= 0 ? 0 : Math.max(1, Math.min(180, value));
    }

    /**
     * Writes pack.mcmeta and the map's dimension JSON, plus the tall dimension type when the entry
     * is tall, into the world's lootrun_custom_maps datapack.
     */
    private static void writeDimensionDatapack(MinecraftServer server, Entry entry) throws IOException {
        ensureDimensionPackMeta(datapackRoot(server));
        writeDimensionJson(datapackRoot(server), entry.id, entry.tallWorld);
    }

    /**
     * Repairs the datapack JSON, then fills the dimension folder only if it lacks a region
     * subfolder: from the template when one exists, otherwise from the source world. An existing
     * region folder is left untouched.
     */
    private static void ensureMapInstalledForWorld(MinecraftServer server, Entry entry, boolean duringStartup) {
        // Runs before the null checks below; ensureDimensionDatapack makes its own checks.
        ensureDimensionDatapack(server, entry, duringStartup);
        if (server == null || entry == null || entry.id == null || entry.id.isBlank()) {
            return;
        }
        Path destination = dimensionPath(server, entry.id);
        if (Files.isDirectory(destination.resolve("region"))) {
            return;
        }
        if (restoreTemplateToDimension(server, entry)) {
            return;
        }
        restoreSourceToDimension(server, entry);
    }

    /**
     * Compares pack.mcmeta, the dimension JSON and, for tall maps, the tall dimension type with
     * their expected text and rewrites any that differ. Any rewrite clears the restart flag during
     * startup and sets it at other times.
     */
    private static void ensureDimensionDatapack(MinecraftServer server, Entry entry, boolean duringStartup) {
        if (server == null || entry == null || entry.id == null || entry.id.isBlank()) {
            return;
        }
        Path dimension = datapackRoot(server).resolve("data").resolve("lootrun").resolve("dimension").resolve("map_" + entry.id + ".json");
        try {
            // Refreshed first so the JSON and the manifest agree on tallWorld before the texts are
            // compared.
            boolean tallWorld = refreshTallWorldFlag(server, entry);
            boolean changed = ensureDimensionPackMeta(datapackRoot(server));
            String expected = dimensionJson(tallWorld);
            String current = Files.isRegularFile(dimension) ? Files.readString(dimension, StandardCharsets.UTF_8) : "";
            if (!current.equals(expected)) {
                writeDimensionJson(datapackRoot(server), entry.id, tallWorld);
                changed = true;
            }
            if (tallWorld && ensureTallDimensionType(datapackRoot(server))) {
                changed = true;
            }
            if (changed) {
                if (duringStartup) {
                    RESTART_REQUIRED.remove(entry.id);
                } else {
                    RESTART_REQUIRED.add(entry.id);
                }
            }
        } catch (IOException exception) {
            LOGGER.warn("Failed to repair custom map dimension JSON for {}", entry.id, exception);
        }
    }

    /**
     * Unless server or entry is null, this ends with the flag set and returns true. A manifest
     * without the flag is saved once with it set.
     */
    private static boolean refreshTallWorldFlag(MinecraftServer server, Entry entry) {
        if (server == null || entry == null) {
            return false;
        }
        if (entry.tallWorld) {
            return true;
        }
        entry.tallWorld = true;
        entry.updatedAt = now();
        saveManifest(server, entry);
        return true;
    }

    /**
     * True when the stored flag is set or any stored height (source spawn, content anchor,
     * extraction, spawn, loot chest or task point) lies outside -64..319.
     */
    private static boolean entryNeedsTallWorld(Entry entry) {
        if (entry == null) {
            return false;
        }
        if (entry.tallWorld) {
            return true;
        }
        if (entry.hasSourceSpawn && outsideVanillaWorldHeight(entry.spawnY)) {
            return true;
        }
        if (entry.hasContentAnchor && outsideVanillaWorldHeight(entry.contentAnchorY)) {
            return true;
        }
        for (Point point : entry.extractionPoints) {
            if (point != null && outsideVanillaWorldHeight(point.y)) {
                return true;
            }
        }
        for (Point point : entry.spawnPoints) {
            if (point != null && outsideVanillaWorldHeight(point.y)) {
                return true;
            }
        }
        for (LootChest chest : entry.lootChests) {
            if (chest != null && outsideVanillaWorldHeight(chest.y)) {
                return true;
            }
        }
        for (List<Point> points : entry.taskPoints.values()) {
            if (points == null) {
                continue;
            }
            for (Point point : points) {
                if (point != null && outsideVanillaWorldHeight(point.y)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean outsideVanillaWorldHeight(BlockPos pos) {
        return pos != null && outsideVanillaWorldHeight(pos.m_123342_());
    }

    /**
     * The vanilla range runs from -64 inclusive to 320 exclusive: -65 and 320 lie outside, while
     * -64 and 319 lie inside.
     */
    private static boolean outsideVanillaWorldHeight(int y) {
        return y < VANILLA_OVERWORLD_MIN_Y || y >= VANILLA_OVERWORLD_MAX_Y_EXCLUSIVE;
    }

    /**
     * Writes pack.mcmeta and one dimension JSON per map id into
     * <world>/datapacks/lootrun_custom_maps. The first IOException stops the loop for that world
     * and is logged.
     */
    private static void preinstallDatapackForWorld(Path worldRoot, Map<String, Boolean> tallWorldByMapId) {
        Path datapack = worldRoot.resolve("datapacks").resolve("lootrun_custom_maps").normalize();
        try {
            ensureDimensionPackMeta(datapack);
            for (Map.Entry<String, Boolean> map : tallWorldByMapId.entrySet()) {
                writeDimensionJson(datapack, map.getKey(), map.getValue());
            }
        } catch (IOException exception) {
            LOGGER.warn("Failed to preinstall custom map datapack for {}", worldRoot, exception);
        }
    }

    /**
     * Creates the datapack folder, then writes pack.mcmeta only when its text differs, and returns
     * whether it wrote.
     */
    private static boolean ensureDimensionPackMeta(Path root) throws IOException {
        Files.createDirectories(root);
        Path meta = root.resolve("pack.mcmeta");
        String current = Files.isRegularFile(meta) ? Files.readString(meta, StandardCharsets.UTF_8) : "";
        if (DIMENSION_PACK_META.equals(current)) {
            return false;
        }
        Files.writeString(meta, DIMENSION_PACK_META, StandardCharsets.UTF_8);
        return true;
    }

    /**
     * Overwrites data/lootrun/dimension/map_<id>.json whatever its content. The id is sanitized
     * again, so the file name contains only a-z, 0-9 and underscore.
     */
    private static void writeDimensionJson(Path datapackRoot, String mapId, boolean tallWorld) throws IOException {
        Path dimension = datapackRoot.resolve("data").resolve("lootrun").resolve("dimension").resolve("map_" + sanitizeMapId(mapId) + ".json");
        Files.createDirectories(dimension.getParent());
        Files.writeString(dimension, dimensionJson(tallWorld), StandardCharsets.UTF_8);
        if (tallWorld) {
            writeTallDimensionType(datapackRoot);
        }
    }

    /**
     * Builds a flat generator whose single layer is air in the void biome, with features and lakes
     * off, so the dimension's blocks come from the copied region files. Tall maps reference the
     * lootrun tall type and all others the vanilla overworld type.
     */
    private static String dimensionJson(boolean tallWorld) {
        String dimensionType = tallWorld ? TALL_DIMENSION_TYPE_ID : "minecraft:overworld";
        return """
                {
                  "type": "%s",
                  "generator": {
                    "type": "minecraft:flat",
                    "settings": {
                      "biome": "minecraft:the_void",
                      "features": false,
                      "lakes": false,
                      "layers": [
                        {
                          "block": "minecraft:air",
                          "height": 1
                        }
                      ]
                    }
                  }
                }
                """.formatted(dimensionType);
    }

    /**
     * Writes the tall dimension type file whatever its current content.
     */
    private static void writeTallDimensionType(Path datapackRoot) throws IOException {
        Path dimensionType = datapackRoot.resolve("data").resolve("lootrun").resolve("dimension_type")
                .resolve("custom_map_tall_overworld.json");
        Files.createDirectories(dimensionType.getParent());
        Files.writeString(dimensionType, tallDimensionTypeJson(), StandardCharsets.UTF_8);
    }

    /**
     * Writes the tall type only when its text differs and returns whether it wrote;
     * ensureDimensionDatapack counts a write as a change.
     */
    private static boolean ensureTallDimensionType(Path datapackRoot) throws IOException {
        Path dimensionType = datapackRoot.resolve("data").resolve("lootrun").resolve("dimension_type")
                .resolve("custom_map_tall_overworld.json");
        String expected = tallDimensionTypeJson();
        String current = Files.isRegularFile(dimensionType) ? Files.readString(dimensionType, StandardCharsets.UTF_8) : "";
        if (current.equals(expected)) {
            return false;
        }
        Files.createDirectories(dimensionType.getParent());
        Files.writeString(dimensionType, expected, StandardCharsets.UTF_8);
        return true;
    }

    /**
     * Overworld-like type with min_y -64, and height and logical_height both 2096, so blocks can
     * sit from y -64 up to 2031.
     */
    private static String tallDimensionTypeJson() {
        return """
                {
                  "ultrawarm": false,
                  "natural": true,
                  "piglin_safe": false,
                  "respawn_anchor_works": false,
                  "bed_works": true,
                  "has_raids": true,
                  "has_skylight": true,
                  "has_ceiling": false,
                  "coordinate_scale": 1.0,
                  "ambient_light": 0.0,
                  "logical_height": %d,
                  "effects": "minecraft:overworld",
                  "infiniburn": "#minecraft:infiniburn_overworld",
                  "min_y": %d,
                  "height": %d,
                  "monster_spawn_light_level": {
                    "type": "minecraft:uniform",
                    "value": {
                      "min_inclusive": 0,
                      "max_inclusive": 7
                    }
                  },
                  "monster_spawn_block_light_limit": 0
                }
                """.formatted(TALL_WORLD_HEIGHT, VANILLA_OVERWORLD_MIN_Y, TALL_WORLD_HEIGHT);
    }

    /**
     * Deletes only this map's dimension JSON; the tall dimension type file is one shared path for
     * every tall map and stays.
     */
    private static void removeDimensionJson(MinecraftServer server, Entry entry) throws IOException {
        Path dimension = datapackRoot(server).resolve("data").resolve("lootrun").resolve("dimension").resolve("map_" + entry.id + ".json");
        Files.deleteIfExists(dimension);
    }

    /**
     * Decides whether a map needs a restart: an unparsable dimension id always does, and a loaded
     * level never does. An unloaded level does only once the server's levels exist; before that
     * the answer is false.
     */
    private static boolean restartRequired(MinecraftServer server, Entry entry) {
        if (server == null || entry == null) {
            return false;
        }
        ResourceKey<Level> key = key(entry.dimensionId);
        if (key == null) {
            return true;
        }
        if (server.m_129880_(key) != null) {
            RESTART_REQUIRED.remove(entry.id);
            return false;
        }
        if (!serverLevelsReady(server)) {
            return false;
        }
        return true;
    }

    /**
     * True once the server returns a level for the key Level.f_46428_; after that point callers
     * treat an unloaded map as needing a restart.
     */
    private static boolean serverLevelsReady(MinecraftServer server) {
        return server != null && server.m_129880_(Level.f_46428_) != null;
    }

    /**
     * Parses a dimension id into a level key; a string that won't parse gives null.
     */
    private static ResourceKey<Level> key(String dimensionId) {
        ResourceLocation id = ResourceLocation.m_135820_(dimensionId);
        return id == null ? null : ResourceKey.m_135785_(Registries.f_256858_, id);
    }

    /**
     * Builds lootrun:map_<id>; ids from sanitizeMapId parse because they use only a-z, 0-9 and
     * underscore.
     */
    private static ResourceLocation dimensionIdForMap(String id) {
        return ResourceLocation.m_135820_("lootrun:map_" + id);
    }

    /**
     * Starts from the sanitized base, or custom_map when that is empty, and appends _2, _3 and so
     * on until the id is neither a cached entry nor an existing library folder. The base is cut so
     * the result stays within 48 characters.
     */
    private static String uniqueMapId(MinecraftServer server, String base) {
        String sanitized = sanitizeMapId(base);
        if (sanitized.isBlank()) {
            sanitized = "custom_map";
        }
        java.util.Set<String> used = new java.util.HashSet<>();
        for (Entry entry : loadEntries(server)) {
            used.add(entry.id);
        }
        String candidate = sanitized;
        int suffix = 2;
        while (used.contains(candidate) || Files.exists(entryRoot(server, candidate))) {
            String postfix = "_" + suffix++;
            candidate = sanitized.substring(0, Math.min(sanitized.length(), 48 - postfix.length())) + postfix;
        }
        return candidate;
    }

    /**
     * Root of all map data: <game dir>/lootrun/maps as an absolute path.
     */
    private static Path mapRoot(MinecraftServer server) {
        return FMLPaths.GAMEDIR.get().resolve("lootrun").resolve("maps").toAbsolutePath().normalize();
    }

    /**
     * <game dir>/lootrun/maps/imports; the import methods pick up world folders placed here.
     */
    private static Path importsRoot(MinecraftServer server) {
        return FMLPaths.GAMEDIR.get().resolve("lootrun").resolve("maps").resolve("imports").toAbsolutePath().normalize();
    }

    /**
     * <game dir>/lootrun/maps/library, which holds one folder per map id and may also hold world
     * folders without a manifest.
     */
    private static Path libraryRoot(MinecraftServer server) {
        return mapRoot(server).resolve("library").normalize();
    }

    /**
     * Folder of one map, holding manifest.json, icon.png and template/.
     */
    private static Path entryRoot(MinecraftServer server, String id) {
        return libraryRoot(server).resolve(id).normalize();
    }

    /**
     * The lootrun_custom_maps folder under datapacks/ of the server path given by
     * LevelResource.f_78182_.
     */
    private static Path datapackRoot(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve("datapacks").resolve("lootrun_custom_maps").normalize();
    }

    /**
     * A map's world data lives in dimensions/lootrun/map_<id> under the same server path, matching
     * the dimension id lootrun:map_<id>.
     */
    private static Path dimensionPath(MinecraftServer server, String id) {
        return server.m_129843_(LevelResource.f_78182_).resolve("dimensions").resolve("lootrun").resolve("map_" + id).normalize();
    }

    private static boolean looksLikeWorld(Path path) {
        return detectWorldRoot(path) != null;
    }

    /**
     * Returns the folder that holds region/: either the world root itself or
     * dimensions/minecraft/overworld inside it. When neither has one, it returns the root
     * unchanged.
     */
    private static Path worldContentRoot(Path path) {
        if (Files.isDirectory(path.resolve("region"))) {
            return path;
        }
        Path overworldRoot = path.resolve("dimensions").resolve("minecraft").resolve("overworld");
        if (Files.isDirectory(overworldRoot.resolve("region"))) {
            return overworldRoot;
        }
        return path;
    }

    /**
     * Reads level.dat for the data version, the version name and the spawn; the format comes from
     * the folder layout. A data version above 3465 sets the warning newer_version, and a read
     * failure sets unknown_version unless a warning is already set.
     */
    private static WorldMetadata inspectWorld(Path world) {
        WorldMetadata metadata = new WorldMetadata();
        metadata.format = worldFormat(world);
        try {
            CompoundTag root = NbtIo.m_128937_(world.resolve("level.dat").toFile());
            CompoundTag data = root.m_128469_("Data");
            metadata.dataVersion = data.m_128451_("DataVersion");
            if (data.m_128425_("Version", 10)) {
                CompoundTag version = data.m_128469_("Version");
                metadata.versionName = version.m_128461_("Name");
            }
            if (metadata.dataVersion > MC_1_20_1_DATA_VERSION) {
                metadata.warning = "newer_version";
            }
            // A spawn compound with a pos list of three ints is preferred and returns at once; the
            // separate SpawnX, SpawnY and SpawnZ fields are the fallback.
            if (data.m_128425_("spawn", 10)) {
                CompoundTag spawn = data.m_128469_("spawn");
                if (spawn.m_128425_("pos", 9)) {
                    ListTag pos = spawn.m_128437_("pos", 3);
                    if (pos.size() >= 3) {
                        metadata.spawn = new BlockPos(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2));
                        return metadata;
                    }
                }
            }
            if (data.m_128425_("SpawnX", 99) && data.m_128425_("SpawnY", 99) && data.m_128425_("SpawnZ", 99)) {
                metadata.spawn = new BlockPos(data.m_128451_("SpawnX"), data.m_128451_("SpawnY"), data.m_128451_("SpawnZ"));
            }
        } catch (Exception exception) {
            LOGGER.warn("Failed to read spawn from imported world {}", world, exception);
            metadata.warning = metadata.warning.isBlank() ? "unknown_version" : metadata.warning;
        }
        return metadata;
    }

    /**
     * Scans every valid region of the source world and returns the position above the best-scoring
     * block entity, or null when no score reaches 250.
     */
    private static BlockPos readSourceContentAnchor(Path world, BlockPos spawn) {
        Path regionRoot = worldContentRoot(world).resolve("region");
        if (!Files.isDirectory(regionRoot)) {
            return null;
        }
        SourceAnchor best = null;
        for (RegionInfo region : regionInfos(worldContentRoot(world))) {
            SourceAnchor candidate = readRegionContentAnchor(region.file, spawn);
            if (candidate != null && (best == null || candidate.score > best.score)) {
                best = candidate;
            }
        }
        // A chest at y 70 near the spawn scores about 500 + 300 minus a small distance penalty and
        // passes; a chest at y -50 far away scores 500 - 200 - 250 = 50 and is rejected.
        if (best == null || best.score < 250) {
            return null;
        }
        return best.pos;
    }

    /**
     * Reads a whole region file and walks its 1024 header entries. For each chunk it reads the
     * 4-byte big-endian length and the compression byte at the chunk start, decodes the NBT and
     * keeps the block entity with the best score. Chunks whose offset or length falls outside the
     * file are skipped.
     */
    private static SourceAnchor readRegionContentAnchor(Path file, BlockPos spawn) {
        byte[] data;
        try {
            data = Files.readAllBytes(file);
        } catch (IOException exception) {
            LOGGER.warn("Failed to read custom map region {}", file, exception);
            return null;
        }
        if (data.length < 4096) {
            LOGGER.warn("Skipping invalid custom map region {}: expected at least 4096 bytes, got {}", file, data.length);
            return null;
        }
        SourceAnchor best = null;
        for (int index = 0; index < 1024; index++) {
            int table = index * 4;
            if (table + 3 >= data.length) {
                break;
            }
            int offset = ((data[table] & 255) << 16) | ((data[table + 1] & 255) << 8) | (data[table + 2] & 255);
            int sectors = data[table + 3] & 255;
            if (offset <= 0 || sectors <= 0) {
                continue;
            }
            int start = offset * 4096;
            if (start + 5 > data.length) {
                continue;
            }
            int length = ((data[start] & 255) << 24) | ((data[start + 1] & 255) << 16) | ((data[start + 2] & 255) << 8) | (data[start + 3] & 255);
            // The length includes the compression byte, so the payload is length - 1 bytes
            // starting at start + 5; a length of 1 or less holds no payload.
            if (length <= 1 || start + 4 + length > data.length) {
                continue;
            }
            CompoundTag chunk = readRegionChunk(data, start + 5, length - 1, data[start + 4] & 255);
            if (chunk == null) {
                continue;
            }
            SourceAnchor candidate = chunkContentAnchor(chunk, spawn);
            if (candidate != null && (best == null || candidate.score > best.score)) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Compression 1 is read as gzip, 2 as zlib and 3 as uncompressed; any other value, or any
     * decoding error, gives null.
     */
    private static CompoundTag readRegionChunk(byte[] data, int offset, int length, int compression) {
        try {
            InputStream input = new ByteArrayInputStream(data, offset, length);
            if (compression == 1) {
                input = new GZIPInputStream(input);
            } else if (compression == 2) {
                input = new InflaterInputStream(input);
            } else if (compression != 3) {
                return null;
            }
            try (DataInputStream stream = new DataInputStream(input)) {
                return NbtIo.m_128928_(stream);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * True when any chunk section in the source world's regions lies outside the vanilla height
     * range; the scan stops at the first such chunk.
     */
    private static boolean tallWorldRequired(Path world) {
        if (world == null) {
            return false;
        }
        Path contentRoot = worldContentRoot(world);
        if (!Files.isDirectory(contentRoot.resolve("region"))) {
            return false;
        }
        for (RegionInfo region : regionInfos(contentRoot)) {
            if (regionContainsTallSections(region.file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same header and chunk walk as readRegionContentAnchor and stops at the first chunk
     * with a section outside the vanilla range; read errors count as no.
     */
    private static boolean regionContainsTallSections(Path file) {
        byte[] data;
        try {
            data = Files.readAllBytes(file);
        } catch (IOException exception) {
            LOGGER.warn("Failed to read custom map region height metadata {}", file, exception);
            return false;
        }
        if (data.length < 4096) {
            return false;
        }
        for (int index = 0; index < 1024; index++) {
            int table = index * 4;
            if (table + 3 >= data.length) {
                break;
            }
            int offset = ((data[table] & 255) << 16) | ((data[table + 1] & 255) << 8) | (data[table + 2] & 255);
            int sectors = data[table + 3] & 255;
            if (offset <= 0 || sectors <= 0) {
                continue;
            }
            int start = offset * 4096;
            if (start + 5 > data.length) {
                continue;
            }
            int length = ((data[start] & 255) << 24) | ((data[start + 1] & 255) << 16) | ((data[start + 2] & 255) << 8) | (data[start + 3] & 255);
            if (length <= 1 || start + 4 + length > data.length) {
                continue;
            }
            CompoundTag chunk = readRegionChunk(data, start + 5, length - 1, data[start + 4] & 255);
            if (chunk != null && chunkUsesTallWorld(chunk)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the top-level sections list and, for chunks in the older layout, Level.Sections.
     */
    private static boolean chunkUsesTallWorld(CompoundTag chunk) {
        if (chunk == null) {
            return false;
        }
        if (sectionsUseTallWorld(chunk.m_128437_("sections", 10))) {
            return true;
        }
        if (chunk.m_128425_("Level", 10)) {
            return sectionsUseTallWorld(chunk.m_128469_("Level").m_128437_("Sections", 10));
        }
        return false;
    }

    /**
     * Allowed section indexes run from floorDiv(-64, 16) = -4 to floorDiv(319, 16) = 19, so a
     * section with Y 20 or -5 lies outside -64..319. Sections without a numeric Y are ignored.
     */
    private static boolean sectionsUseTallWorld(ListTag sections) {
        int minSectionY = Math.floorDiv(VANILLA_OVERWORLD_MIN_Y, 16);
        int maxSectionY = Math.floorDiv(VANILLA_OVERWORLD_MAX_Y_EXCLUSIVE - 1, 16);
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag section = sections.m_128728_(i);
            if (!section.m_128425_("Y", 99)) {
                continue;
            }
            int sectionY = section.m_128451_("Y");
            if (sectionY < minSectionY || sectionY > maxSectionY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the best anchor from the newer block_entities list and the older Level.TileEntities
     * list, whichever scores higher.
     */
    private static SourceAnchor chunkContentAnchor(CompoundTag chunk, BlockPos spawn) {
        SourceAnchor best = blockEntityContentAnchor(chunk.m_128437_("block_entities", 10), spawn);
        if (chunk.m_128425_("Level", 10)) {
            SourceAnchor old = blockEntityContentAnchor(chunk.m_128469_("Level").m_128437_("TileEntities", 10), spawn);
            if (old != null && (best == null || old.score > best.score)) {
                best = old;
            }
        }
        return best;
    }

    /**
     * Scores every block entity that has integer x, y and z and returns the position one block
     * above the best one, so the anchor sits on top of it rather than inside it.
     */
    private static SourceAnchor blockEntityContentAnchor(ListTag blockEntities, BlockPos spawn) {
        SourceAnchor best = null;
        for (int i = 0; i < blockEntities.size(); i++) {
            CompoundTag tag = blockEntities.m_128728_(i);
            if (!tag.m_128425_("x", 99) || !tag.m_128425_("y", 99) || !tag.m_128425_("z", 99)) {
                continue;
            }
            int x = tag.m_128451_("x");
            int y = tag.m_128451_("y");
            int z = tag.m_128451_("z");
            int score = sourceBlockEntityScore(tag.m_128461_("id"), x, y, z, spawn);
            if (score <= 0) {
                continue;
            }
            SourceAnchor candidate = new SourceAnchor(new BlockPos(x, y + 1, z), score);
            if (best == null || candidate.score > best.score) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * The base score depends on the id, tested in this order: control or command_block 1000, sign
     * 700, beacon or structure 800, containers and spawners 500, comparator, jukebox or trap 300,
     * anything else 0. Height adds y * 5 clamped to -200..300, and distance from the spawn (or
     * from the origin without one) subtracts up to 250. A chest at (100, 70, -40) with spawn (0,
     * 64, 0) scores 500 + 300 - (25 + 10) = 765.
     */
    private static int sourceBlockEntityScore(String id, int x, int y, int z, BlockPos spawn) {
        String key = id == null ? "" : id.toLowerCase(java.util.Locale.ROOT);
        int score;
        if (key.contains("control") || key.contains("command_block")) {
            score = 1000;
        } else if (key.contains("sign")) {
            score = 700;
        } else if (key.contains("beacon") || key.contains("structure")) {
            score = 800;
        } else if (key.contains("chest") || key.contains("barrel") || key.contains("dispenser") || key.contains("dropper")
                || key.contains("hopper") || key.contains("spawner") || key.contains("mob_spawner")) {
            score = 500;
        } else if (key.contains("comparator") || key.contains("jukebox") || key.contains("trap")) {
            score = 300;
        } else {
            return 0;
        }
        score += Math.max(-200, Math.min(300, y * 5));
        if (spawn != null) {
            score -= Math.min(250, Math.abs(spawn.m_123341_() - x) / 4 + Math.abs(spawn.m_123343_() - z) / 4);
        } else {
            // Without a spawn the penalty divides the distance from 0, 0 by 64, so it is much
            // gentler: x = 640 costs only 10.
            score -= Math.min(250, Math.abs(x) / 64 + Math.abs(z) / 64);
        }
        return score;
    }

    /**
     * Layout names stored on the entry: region at the root, region under
     * dimensions/minecraft/overworld, a db folder (reported as unsupported), or unknown.
     */
    private static String worldFormat(Path path) {
        if (Files.isDirectory(path.resolve("region"))) {
            return "java_root_overworld";
        }
        Path overworldRoot = path.resolve("dimensions").resolve("minecraft").resolve("overworld");
        if (Files.isDirectory(overworldRoot.resolve("region"))) {
            return "java_dimensions_overworld";
        }
        if (Files.isDirectory(path.resolve("db"))) {
            return "bedrock_unsupported";
        }
        return "unknown";
    }

    /**
     * A folder counts as a world when it has level.dat and a region folder at its content root. If
     * the folder itself isn't one, the first matching direct subfolder by case-insensitive name is
     * used, so a world wrapped in one extra folder still resolves.
     */
    private static Path detectWorldRoot(Path path) {
        if (path == null || !Files.exists(path)) {
            return null;
        }
        if (Files.exists(path.resolve("level.dat")) && Files.isDirectory(worldContentRoot(path).resolve("region"))) {
            return path;
        }
        try (Stream<Path> stream = Files.list(path)) {
            return stream.filter(Files::isDirectory)
                    .filter(child -> Files.exists(child.resolve("level.dat")) && Files.isDirectory(worldContentRoot(child).resolve("region")))
                    .sorted(Comparator.comparing(child -> child.getFileName().toString(), String.CASE_INSENSITIVE_ORDER))
                    .findFirst()
                    .orElse(null);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * hasSourceSpawn marks the three coordinates as read from level.dat; without it they stay 0.
     */
    private static void setSourceSpawn(Entry entry, BlockPos spawn) {
        entry.hasSourceSpawn = true;
        entry.spawnX = spawn.m_123341_();
        entry.spawnY = spawn.m_123342_();
        entry.spawnZ = spawn.m_123343_();
    }

    private static void setContentAnchor(Entry entry, BlockPos anchor) {
        entry.hasContentAnchor = true;
        entry.contentAnchorX = anchor.m_123341_();
        entry.contentAnchorY = anchor.m_123342_();
        entry.contentAnchorZ = anchor.m_123343_();
    }

    /**
     * Keeps one automatic spawn point while the user has placed none. With points present and not
     * customized, a single point equal to the current fallback stays automatic and anything else
     * is marked customized. With no points, the fallback is added unless the list was customized
     * down to empty. Returns true only when it added a point.
     */
    private static boolean ensureDefaultSpawnPoint(MinecraftServer server, Entry entry) {
        if (entry == null) {
            return false;
        }
        if (entry.spawnPoints == null) {
            entry.spawnPoints = new ArrayList<>();
        }
        if (!entry.spawnPoints.isEmpty()) {
            if (!entry.spawnPointsCustomized) {
                BlockPos fallback = defaultSpawnPoint(server, entry);
                boolean onlyAutomaticFallback = entry.spawnPoints.size() == 1
                        && fallback != null
                        && entry.spawnPoints.get(0).matches(fallback);
                if (!onlyAutomaticFallback) {
                    entry.spawnPointsCustomized = true;
                    entry.updatedAt = now();
                    saveManifest(server, entry);
                }
            }
            return false;
        }
        if (entry.spawnPointsCustomized) {
            return false;
        }
        BlockPos fallback = defaultSpawnPoint(server, entry);
        if (fallback == null) {
            return false;
        }
        entry.spawnPoints.add(new Point(fallback.m_123341_(), fallback.m_123342_(), fallback.m_123343_()));
        // configured still needs extraction to be set up; the spawn-point half of the rule is now
        // met.
        entry.configured = extractionConfigured(entry);
        entry.updatedAt = now();
        saveManifest(server, entry);
        return true;
    }

    /**
     * Fallback order: the stored content anchor, the source spawn, the center of the template
     * regions, the center of the live dimension regions, and then the center of the source world
     * regions found under imports or library.
     */
    private static BlockPos defaultSpawnPoint(MinecraftServer server, Entry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.hasContentAnchor) {
            return new BlockPos(entry.contentAnchorX, entry.contentAnchorY, entry.contentAnchorZ);
        }
        if (entry.hasSourceSpawn) {
            return new BlockPos(entry.spawnX, entry.spawnY, entry.spawnZ);
        }
        BlockPos center = server == null ? null : regionCenter(templatePath(server, entry.id));
        if (center != null) {
            return center;
        }
        center = server == null ? null : regionCenter(dimensionPath(server, entry.id));
        if (center != null) {
            return center;
        }
        Path source = server == null ? null : resolveImportSource(server, entry.sourceFolder);
        if (source == null && server != null) {
            source = resolveLibrarySource(server, entry.sourceFolder);
        }
        return source == null ? null : regionCenter(worldContentRoot(source));
    }

    /**
     * Copies icon.png from the source root when it exists and is at most 512 KiB (524288 bytes);
     * larger icons are skipped without a message.
     */
    private static void copyMapIcon(Path source, Path entryRoot) throws IOException {
        Path icon = source.resolve("icon.png");
        if (!Files.isRegularFile(icon) || Files.size(icon) > 512L * 1024L) {
            return;
        }
        Files.createDirectories(entryRoot);
        Files.copy(icon, entryRoot.resolve("icon.png"), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Returns the icon bytes and caches them on the entry, looking first at the library copy, then
     * at icon.png of a library source folder, and otherwise returning an empty array. The empty
     * array is cached as well, so a missing icon isn't looked up again until the cached entry is
     * replaced; cachedIcon is transient, so Gson never writes it to the manifest.
     */
    private static byte[] readIcon(MinecraftServer server, Entry entry) {
        if (entry.cachedIcon != null) {
            return entry.cachedIcon;
        }
        Path icon = entryRoot(server, entry.id).resolve("icon.png");
        try {
            if (Files.isRegularFile(icon) && Files.size(icon) <= 512L * 1024L) {
                entry.cachedIcon = Files.readAllBytes(icon);
                return entry.cachedIcon;
            }
        } catch (IOException exception) {
            LOGGER.warn("Failed to read custom map icon {}", icon, exception);
        }
        Path source = resolveLibrarySource(server, entry.sourceFolder);
        if (source != null) {
            Path sourceIcon = source.resolve("icon.png");
            try {
                if (Files.isRegularFile(sourceIcon) && Files.size(sourceIcon) <= 512L * 1024L) {
                    entry.cachedIcon = Files.readAllBytes(sourceIcon);
                    return entry.cachedIcon;
                }
            } catch (IOException exception) {
                LOGGER.warn("Failed to read source custom map icon {}", sourceIcon, exception);
            }
        }
        entry.cachedIcon = new byte[0];
        return entry.cachedIcon;
    }

    /**
     * Drops the cached manifests for every library path, so the next lookup reads from disk again.
     */
    public static void clearCache() {
        ENTRY_CACHE.clear();
    }

    /**
     * Drops only this server's library path from the cache; a null server does nothing.
     */
    private static void invalidate(MinecraftServer server) {
        if (server == null) {
            return;
        }
        Path cacheKey = libraryRoot(server).toAbsolutePath().normalize();
        ENTRY_CACHE.remove(cacheKey);
    }

    /**
     * Copies only region, entities, poi and data from the world's content root, leaving out files
     * that shouldSkipCopiedWorldFile rejects; level.dat and the other root files are not copied.
     */
    private static void copyWorldFolder(Path source, Path destination) throws IOException {
        Path contentRoot = worldContentRoot(source);
        for (String folder : List.of("region", "entities", "poi", "data")) {
            Path child = contentRoot.resolve(folder);
            if (Files.exists(child)) {
                copyDirectory(child, destination.resolve(folder));
            }
        }
    }

    /**
     * After in-game edits, refreshes the default spawn point and the configured flag, then saves
     * the live dimension files as the new template that resets copy from.
     */
    public static void saveEditedTemplate(MinecraftServer server, String id) {
        Entry entry = findEntry(server, sanitizeMapId(id));
        if (entry == null) {
            return;
        }
        ensureDefaultSpawnPoint(server, entry);
        entry.configured = !entry.spawnPoints.isEmpty() && extractionConfigured(entry);
        entry.updatedAt = now();
        saveTemplateFromDimension(server, entry);
        saveManifest(server, entry);
        invalidate(server);
    }

    /**
     * Replaces template/ with a copy of the dimension's four world subfolders. Failures are only
     * logged, so callers go on without a template.
     */
    private static void saveTemplateFromDimension(MinecraftServer server, Entry entry) {
        try {
            Path template = templatePath(server, entry.id);
            deleteDirectory(template);
            Files.createDirectories(template);
            copyWorldFolder(dimensionPath(server, entry.id), template);
        } catch (IOException exception) {
            LOGGER.warn("Failed to save custom map template for {}", entry.id, exception);
        }
    }

    /**
     * Copies the template back over the dimension folder. Returns false without touching anything
     * when the template has no region folder, and also false after a copy error, by which point
     * the dimension folder may already have been removed.
     */
    private static boolean restoreTemplateToDimension(MinecraftServer server, Entry entry) {
        Path template = templatePath(server, entry.id);
        if (!Files.isDirectory(template.resolve("region"))) {
            return false;
        }
        try {
            Path destination = dimensionPath(server, entry.id);
            deleteDirectory(destination);
            Files.createDirectories(destination);
            copyWorldFolder(template, destination);
            return true;
        } catch (IOException exception) {
            LOGGER.warn("Failed to restore custom map template for {}", entry.id, exception);
            return false;
        }
    }

    /**
     * Copies the dimension again from the source world, looking under imports first and then under
     * library, and refreshes the template from the result.
     */
    private static boolean restoreSourceToDimension(MinecraftServer server, Entry entry) {
        Path source = resolveImportSource(server, entry.sourceFolder);
        if (source == null) {
            source = resolveLibrarySource(server, entry.sourceFolder);
        }
        if (source == null) {
            return false;
        }
        try {
            Path destination = dimensionPath(server, entry.id);
            deleteDirectory(destination);
            Files.createDirectories(destination);
            copyWorldFolder(source, destination);
            saveTemplateFromDimension(server, entry);
            return true;
        } catch (IOException exception) {
            LOGGER.warn("Failed to restore custom map source for {}", entry.id, exception);
            return false;
        }
    }

    private static Path templatePath(MinecraftServer server, String id) {
        return entryRoot(server, id).resolve("template").normalize();
    }

    /**
     * Recreates every directory of source under destination and copies files with their
     * attributes, replacing existing targets.
     */
    private static void copyDirectory(Path source, Path destination) throws IOException {
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException {
                Path relative = source.relativize(path);
                Files.createDirectories(destination.resolve(relative));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                Path relative = source.relativize(path);
                if (shouldSkipCopiedWorldFile(path, relative)) {
                    return FileVisitResult.CONTINUE;
                }
                Path target = destination.resolve(relative);
                Files.createDirectories(target.getParent());
                Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Files skipped while copying world folders: .mca files that fail validMcaFile, .sqlite files,
     * files whose lowercased names start with either of the two listed prefixes, and anything
     * below a top-level entry with the listed name.
     */
    private static boolean shouldSkipCopiedWorldFile(Path path, Path relative) throws IOException {
        String fileName = path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
        if (fileName.endsWith(".mca")) {
            return !validMcaFile(path);
        }
        if (fileName.endsWith(".sqlite") || fileName.startsWith("distanthorizons") || fileName.startsWith("fabricregistry")) {
            return true;
        }
        return relative != null
                && relative.getNameCount() > 0
                && relative.getName(0).toString().equalsIgnoreCase("DistantHorizons.sqlite");
    }

    /**
     * Deletes each file first and each directory after its contents. A missing path does nothing,
     * and an error while listing a directory is rethrown.
     */
    private static void deleteDirectory(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        Files.walkFileTree(path, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException exception) throws IOException {
                if (exception != null) {
                    throw exception;
                }
                Files.deleteIfExists(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Returns the trimmed name. It returns empty for null, blank names, names over 128 characters,
     * . and .., and any name with a control character, slash, backslash, colon, *, ?, double
     * quote, <, > or |. My Map stays My Map, while ../x and C:x become empty.
     */
    private static String sanitizeFolderName(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.isBlank() || trimmed.length() > 128 || ".".equals(trimmed) || "..".equals(trimmed)) {
            return "";
        }
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c < 32 || c == '/' || c == '\\' || c == ':' || c == '*' || c == '?' || c == '"' || c == '<' || c == '>' || c == '|') {
                return "";
            }
        }
        return trimmed;
    }

    /**
     * Lowercases, turns hyphens and spaces into underscores, drops everything outside a-z, 0-9 and
     * underscore, collapses runs of underscores, trims edge underscores and cuts the result to 48
     * characters. For example ' My-Map  (v2)! ' becomes my_map_v2; when nothing is left, the
     * result is empty.
     */
    private static String sanitizeMapId(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim()
                .toLowerCase(Locale.ROOT)
                .replace('-', '_')
                .replace(' ', '_')
                .replaceAll("[^a-z0-9_]", "")
                .replaceAll("_+", "_");
        if (normalized.startsWith("_")) {
            normalized = normalized.replaceFirst("^_+", "");
        }
        if (normalized.endsWith("_")) {
            normalized = normalized.replaceFirst("_+$", "");
        }
        if (normalized.length() > 48) {
            normalized = normalized.substring(0, 48);
        }
        return SAFE_MAP_ID.matcher(normalized).matches() ? normalized : "";
    }

    /**
     * Returns the sanitized id, or custom_map when nothing survives, as with a name made only of
     * symbols.
     */
    private static String mapIdFromName(String name) {
        String id = sanitizeMapId(name);
        return id.isBlank() ? "custom_map" : id;
    }

    /**
     * Trimmed text, or Custom Map when blank; used for both folder names and display names.
     */
    private static String readableName(String folder) {
        String name = folder == null ? "" : folder.trim();
        return name.isBlank() ? "Custom Map" : name;
    }

    /**
     * null becomes empty; strip removes Unicode whitespace from both ends.
     */
    private static String clean(String value) {
        return value == null ? "" : value.strip();
    }

    /**
     * Lowercases and turns every character outside a-z, 0-9, underscore and hyphen into an
     * underscore, then collapses runs and trims edge underscores. 'Type Hunt!' becomes type_hunt,
     * and hyphens are kept, unlike in map ids.
     */
    private static String sanitizeTaskPointId(String value) {
        if (value == null) {
            return "";
        }
        return value.toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^a-z0-9_-]", "_")
                .replaceAll("_+", "_")
                .replaceAll("^_+|_+$", "");
    }

    /**
     * ISO-8601 UTC timestamp text used for createdAt and updatedAt.
     */
    private static String now() {
        return Instant.now().toString();
    }

    /**
     * Read-only snapshot of one map for display, built by buildMapSlots; icon is the entry's
     * cached array, which is empty when there is no icon.
     */
    public record SlotInfo(
            String id,
            String dimensionId,
            boolean enabled,
            String displayName,
            String sourceFolder,
            String status,
            boolean restartRequired,
            int spawnX,
            int spawnY,
            int spawnZ,
            int spawnPointCount,
            int extractionPointCount,
            String extractionMode,
            String shortInfo,
            String description,
            byte[] icon,
            String worldFormat,
            String minecraftVersion,
            int dataVersion,
            int raidDurationMinutes,
            String gameMode,
            String warning
    ) {
        /**
         * Returns the display name when it is set, otherwise the id, otherwise Custom Map.
         */
        public String shownName() {
            if (displayName != null && !displayName.isBlank()) {
                return displayName;
            }
            return id == null || id.isBlank() ? "Custom Map" : id;
        }
    }

    /**
     * Stored block position; matches compares all three coordinates.
     */
    private record Point(int x, int y, int z) {
        private BlockPos toBlockPos() {
            return new BlockPos(x, y, z);
        }

        private boolean matches(BlockPos pos) {
            return pos.m_123341_() == x && pos.m_123342_() == y && pos.m_123343_() == z;
        }
    }

    /**
     * Region coordinates parsed from the file name, together with the file path.
     */
    private record RegionInfo(int rx, int rz, Path file) {
    }

    /**
     * Progress of applyLootChests in one dimension: the keys of finished chests, the signature of
     * the chest list they belong to, and the index where the next call starts.
     */
    private static final class LootChestApplyState {
        private final Set<String> completed = new HashSet<>();
        private String signature = "";
        private int cursor;
    }

    /**
     * Candidate arrival position together with the block-entity score that produced it.
     */
    private record SourceAnchor(BlockPos pos, int score) {
    }

    /**
     * Recorded loot chest with its table id and its facing name as stored in the manifest;
     * chestState reads the facing back.
     */
    public record LootChest(int x, int y, int z, String lootTable, String facing) {
        public BlockPos toBlockPos() {
            return new BlockPos(x, y, z);
        }

        private boolean matches(BlockPos pos) {
            return pos.m_123341_() == x && pos.m_123342_() == y && pos.m_123343_() == z;
        }
    }

    /**
     * Outcome of a map command: a success flag, the message key passed through Text.key, and the
     * format arguments.
     */
    public record Result(boolean success, String messageKey, Object... args) {
        private static Result ok(String messageKey, Object... args) {
            return new Result(true, Text.key(messageKey), args);
        }

        private static Result fail(String messageKey, Object... args) {
            return new Result(false, Text.key(messageKey), args);
        }
    }

    /**
     * Manifest model that Gson serializes to manifest.json; the field initializers are the
     * defaults for fields missing from a file.
     */
    private static class Entry {
        public String id = "";
        public String dimensionId = "";
        public boolean enabled;
        public String displayName = "";
        public String sourceFolder = "";
        public String shortInfo = "";
        public String description = "";
        public String extractionMode = ExtractionMode.POINTS.id();
        /**
         * Status values used by this class: active, pending_restart, delete_pending and disabled.
         */
        public String status = "disabled";
        public String createdAt = "";
        public String updatedAt = "";
        public boolean hasSourceSpawn;
        public int spawnX;
        public int spawnY;
        public int spawnZ;
        public boolean hasContentAnchor;
        public int contentAnchorX;
        public int contentAnchorY;
        public int contentAnchorZ;
        public List<Point> extractionPoints = new ArrayList<>();
        public List<Point> spawnPoints = new ArrayList<>();
        /**
         * Set once the spawn list differs from the single automatic fallback, which stops
         * ensureDefaultSpawnPoint from adding that fallback again.
         */
        public boolean spawnPointsCustomized;
        public List<LootChest> lootChests = new ArrayList<>();
        public Map<String, List<Point>> taskPoints = new HashMap<>();
        /**
         * normalizeEntry recomputes this on every load and save, so the value stored in the file
         * is overwritten.
         */
        public boolean configured;
        public String worldFormat = "";
        public String minecraftVersion = "";
        public int dataVersion;
        public String warning = "";
        /**
         * Chooses the tall dimension type for the datapack JSON.
         */
        public boolean tallWorld;
        /**
         * Stays 0 for stored values of zero or below; positive values are clamped to 1..180.
         */
        public int raidDurationMinutes;
        public String gameMode = "survival";
        /**
         * Transient, so Gson neither writes nor reads it; readIcon fills it.
         */
        public transient byte[] cachedIcon;
    }

    /**
     * Facts that inspectWorld reads from a source world; spawn stays null when level.dat has no
     * spawn or can't be read.
     */
    private static class WorldMetadata {
        BlockPos spawn;
        String format = "";
        String versionName = "";
        int dataVersion;
        String warning = "";
    }
}
