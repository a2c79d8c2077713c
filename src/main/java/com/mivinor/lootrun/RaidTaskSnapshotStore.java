/*
 * Saves a raid session to one pretty-printed JSON file per session id and rebuilds it on load.
 * save flattens a RaidTaskManager.Raid into a Snapshot of strings, numbers, booleans and lists.
 * UUIDs are written as their toString form, positions through LootRunMod.posKey, and block states
 * and block-entity tags as tag text. load reads that Snapshot back and toRaid reverses each
 * conversion. Any UUID, position or task config that cannot be rebuilt is dropped rather than
 * failing the load. The static UUID and tag helpers at the bottom serve both directions.
 */
package com.mivinor.lootrun;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

final class RaidTaskSnapshotStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LogUtils.getLogger();

    private RaidTaskSnapshotStore() {}

    /**
     * Returns without writing when the session, its server or its id is missing or blank, because
     * the id becomes the file name in savePath.
     */
    static void save(RaidTaskManager.Raid session) {
        if (session == null || session.server == null || session.id == null || session.id.isBlank()) {
            return;
        }
        JsonFileStorage.writeAtomically(GSON, savePath(session.server, session.id), Snapshot.fromRaid(session), LOGGER, "raid task snapshot");
    }

    /**
     * Returns null both for bad arguments and when JsonFileStorage yields no snapshot, so callers
     * must read null as no saved session.
     */
    static RaidTaskManager.Raid load(MinecraftServer server, String sessionId) {
        if (server == null || sessionId == null || sessionId.isBlank()) {
            return null;
        }
        Snapshot snapshot = JsonFileStorage.readPreservingCorruptFile(GSON, savePath(server, sessionId), Snapshot.class, LOGGER, "raid task snapshot");
        return snapshot == null ? null : snapshot.toRaid(server);
    }

    /**
     * An absent file is not an error here, and any exception from the delete is logged with the
     * session id instead of being thrown.
     */
    static void delete(MinecraftServer server, String sessionId) {
        if (server == null || sessionId == null || sessionId.isBlank()) {
            return;
        }
        try {
            Files.deleteIfExists(savePath(server, sessionId));
        } catch (Exception exception) {
            LOGGER.warn("Failed to delete raid task snapshot {}", sessionId, exception);
        }
    }

    /**
     * Resolves data/lootrun/raid_sessions/<sessionId>.json under the directory m_129843_ returns
     * for LevelResource.f_78182_; for id "abc" the file is abc.json, with the id appended
     * unchanged.
     */
    private static Path savePath(MinecraftServer server, String sessionId) {
        return server.m_129843_(LevelResource.f_78182_).resolve("data").resolve("lootrun")
            .resolve("raid_sessions").resolve(sessionId + ".json");
    }

    /**
     * Gson's data shape for one raid. The class has an implicit no-arg constructor, so fields
     * absent from a stored file keep the initializer values below.
     */
    private static final class Snapshot {
        String id = "";
        String mapId = "";
        String dimension = "";
        long startTick = 0;
        String anchor = "";
        /**
         * Default 4 matches the value fromRaid writes for a null profile, so both cases restore
         * with RaidProfile.forDifficulty(4).
         */
        int difficulty = 4;
        List<String> players = new ArrayList<>();
        List<MapEntry> tracked = new ArrayList<>();
        List<TrackerSelectionEntry> trackerSelections = new ArrayList<>();
        List<String> rewarded = new ArrayList<>();
        List<String> spawnedEntities = new ArrayList<>();
        List<GeneratedPointEntry> generatedTaskPoints = new ArrayList<>();
        List<PlacedBlockEntry> placedBlocks = new ArrayList<>();
        List<TaskEntry> tasks = new ArrayList<>();

        /**
         * Copies scalar fields and flattens every collection: UUID sets become string lists, and
         * UUID-keyed maps become lists of entries holding the key as a string.
         */
        static Snapshot fromRaid(RaidTaskManager.Raid session) {
            Snapshot snapshot = new Snapshot();
            snapshot.id = session.id;
            snapshot.mapId = session.mapId;
            snapshot.dimension = session.dimension;
            snapshot.startTick = session.startTick;
            snapshot.anchor = LootRunMod.posKey(session.anchor);
            snapshot.difficulty = session.profile == null ? 4 : session.profile.difficulty();
            for (UUID id : session.players) {
                snapshot.players.add(id.toString());
            }
            for (Map.Entry<UUID, String> entry : session.tracked.entrySet()) {
                snapshot.tracked.add(new MapEntry(entry.getKey().toString(), entry.getValue()));
            }
            // A null selection is written as type "TASK" with an empty id, the same defaults
            // TrackerSelectionEntry and toRaid apply.
            for (Map.Entry<UUID, RaidTaskManager.TrackerSelection> entry : session.trackerSelections.entrySet()) {
                RaidTaskManager.TrackerSelection selection = entry.getValue();
                snapshot.trackerSelections.add(new TrackerSelectionEntry(
                    entry.getKey().toString(),
                    selection == null ? "TASK" : selection.type(),
                    selection == null ? "" : selection.id()
                ));
            }
            for (UUID id : session.rewarded) {
                snapshot.rewarded.add(id.toString());
            }
            for (UUID id : session.spawnedEntities) {
                snapshot.spawnedEntities.add(id.toString());
            }
            // Only the map values are written; toRaid rebuilds the keys from each point's taskId.
            // Null points are skipped, and a null position is written as an empty string.
            for (GeneratedTaskPoint point : session.generatedTaskPoints.values()) {
                if (point != null) {
                    snapshot.generatedTaskPoints.add(new GeneratedPointEntry(
                        point.taskId(),
                        point.pos() == null ? "" : LootRunMod.posKey(point.pos()),
                        point.fallback(),
                        point.valid()
                    ));
                }
            }
            // Records lacking a record or position are skipped. The state is stored as the text of
            // the tag NbtUtils.m_129202_ builds from it, and a null block-entity tag becomes an
            // empty string that parseTag later turns back into null.
            for (TaskPlacedBlockRecord record : session.placedBlocks) {
                if (record == null || record.pos() == null) {
                    continue;
                }
                snapshot.placedBlocks.add(new PlacedBlockEntry(
                    LootRunMod.posKey(record.pos()),
                    encodeTag(NbtUtils.m_129202_(record.state())),
                    encodeTag(record.blockEntityTag())
                ));
            }
            for (RaidTaskManager.TaskState task : session.tasks) {
                if (task != null) {
                    snapshot.tasks.add(TaskEntry.fromTask(task));
                }
            }
            return snapshot;
        }

        /**
         * Builds the Raid through its constructor, then refills each collection, skipping entries
         * that cannot be parsed.
         */
        RaidTaskManager.Raid toRaid(MinecraftServer server) {
            BlockPos anchorPos = LootRunMod.parsePosKey(anchor);
            // An anchor that does not parse falls back to BlockPos.f_121853_, so the constructor
            // never receives a null anchor from here.
            if (anchorPos == null) {
                anchorPos = BlockPos.f_121853_;
            }
            RaidTaskManager.Raid session = new RaidTaskManager.Raid(
                server,
                id,
                mapId,
                dimension,
                startTick,
                anchorPos,
                RaidProfile.forDifficulty(difficulty)
            );
            for (String raw : players) {
                UUID id = parseUuid(raw);
                if (id != null) {
                    session.players.add(id);
                }
            }
            // Entries with blank or malformed player ids are dropped silently, and a null value is
            // restored as an empty string.
            for (MapEntry entry : tracked) {
                UUID id = parseUuid(entry.playerId);
                if (id != null) {
                    session.tracked.put(id, entry.value == null ? "" : entry.value);
                }
            }
            for (TrackerSelectionEntry entry : trackerSelections) {
                UUID id = parseUuid(entry.playerId);
                if (id != null) {
                    session.trackerSelections.put(id, new RaidTaskManager.TrackerSelection(
                        entry.type == null ? "TASK" : entry.type,
                        entry.id == null ? "" : entry.id
                    ));
                }
            }
            for (String raw : rewarded) {
                UUID id = parseUuid(raw);
                if (id != null) {
                    session.rewarded.add(id);
                }
            }
            for (String raw : spawnedEntities) {
                UUID id = parseUuid(raw);
                if (id != null) {
                    session.spawnedEntities.add(id);
                }
            }
            // Points are keyed by taskId, with null mapped to an empty string, so two entries with
            // the same taskId leave only the later one. A position that fails to parse is kept as
            // null here, unlike placed blocks, which are dropped.
            for (GeneratedPointEntry entry : generatedTaskPoints) {
                BlockPos pos = LootRunMod.parsePosKey(entry.pos);
                session.generatedTaskPoints.put(entry.taskId == null ? "" : entry.taskId, new GeneratedTaskPoint(
                    entry.taskId == null ? "" : entry.taskId,
                    pos,
                    entry.fallback,
                    entry.valid
                ));
            }
            // Looked up once for all placed blocks, because reading a state tag needs this level's
            // block registry lookup.
            ServerLevel level = raidLevel(server, dimension);
            for (PlacedBlockEntry entry : placedBlocks) {
                BlockPos pos = LootRunMod.parsePosKey(entry.pos);
                CompoundTag stateTag = parseTag(entry.stateTag);
                // Without a level or a parsable state tag, the record gets the default state of
                // Blocks.f_50016_ instead of the stored one.
                BlockState state = level == null || stateTag == null
                    ? Blocks.f_50016_.m_49966_()
                    : NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), stateTag);
                CompoundTag blockEntityTag = parseTag(entry.blockEntityTag);
                // Entries whose position does not parse are dropped after their tags have already
                // been parsed.
                if (pos != null) {
                    session.placedBlocks.add(new TaskPlacedBlockRecord(pos, state, blockEntityTag));
                }
            }
            // Tasks keep their stored order; a task whose config cannot be restored is left out.
            for (TaskEntry entry : tasks) {
                RaidTaskManager.TaskState task = entry.toTaskState();
                if (task != null) {
                    session.tasks.add(task);
                }
            }
            return session;
        }
    }

    /**
     * One task flattened for Gson: entity UUIDs and positions become strings, and the config is
     * stored as the object TaskConfig.snapshot() returns, so its own fields go into the JSON.
     */
    private static final class TaskEntry {
        TaskConfig config;
        int progress;
        int target;
        int stayTicks;
        int leaderProgress;
        int leaderTarget;
        int memberTarget;
        int defendDurationTicks;
        int defendTicksRemaining;
        int beaconHealth;
        int beaconMaxHealth;
        String status = "";
        boolean activated;
        boolean completed;
        boolean failed;
        boolean cancelled;
        /**
         * Holds TaskState.completedAtMillis in both directions, whatever number that field
         * contains.
         */
        long completedTick;
        String spawnedEntity = "";
        String activator = "";
        String runtimePoint = "";
        List<String> runtimePoints = new ArrayList<>();
        List<String> defendEntities = new ArrayList<>();
        List<String> lootGuardEntities = new ArrayList<>();
        List<String> squadEntities = new ArrayList<>();
        boolean lootGuardsSpawned;
        boolean lootUnlocked;
        boolean blockRestored;
        boolean squadSpawned;

        static TaskEntry fromTask(RaidTaskManager.TaskState task) {
            TaskEntry entry = new TaskEntry();
            // A null config written here makes toTaskState discard this task on the next load.
            entry.config = task.config == null ? null : task.config.snapshot();
            entry.progress = task.progress;
            entry.target = task.target;
            entry.stayTicks = task.stayTicks;
            entry.leaderProgress = task.leaderProgress;
            entry.leaderTarget = task.leaderTarget;
            entry.memberTarget = task.memberTarget;
            entry.defendDurationTicks = task.defendDurationTicks;
            entry.defendTicksRemaining = task.defendTicksRemaining;
            entry.beaconHealth = task.beaconHealth;
            entry.beaconMaxHealth = task.beaconMaxHealth;
            entry.status = task.status;
            entry.activated = task.activated;
            entry.completed = task.completed;
            entry.failed = task.failed;
            entry.cancelled = task.cancelled;
            entry.completedTick = task.completedAtMillis;
            // Null UUIDs and points are written as empty strings, which parseUuid and parsePosKey
            // turn back into null on load.
            entry.spawnedEntity = task.spawnedEntity == null ? "" : task.spawnedEntity.toString();
            entry.activator = task.activator == null ? "" : task.activator.toString();
            entry.runtimePoint = task.runtimePoint == null ? "" : LootRunMod.posKey(task.runtimePoint);
            for (BlockPos pos : task.runtimePoints) {
                entry.runtimePoints.add(LootRunMod.posKey(pos));
            }
            copyUuids(task.defendEntities, entry.defendEntities);
            copyUuids(task.lootGuardEntities, entry.lootGuardEntities);
            copyUuids(task.squadEntities, entry.squadEntities);
            entry.lootGuardsSpawned = task.lootGuardsSpawned;
            entry.lootUnlocked = task.lootUnlocked;
            entry.blockRestored = task.blockRestored;
            entry.squadSpawned = task.squadSpawned;
            return entry;
        }

        /**
         * Returns null when the stored config or its snapshot() result is null. Otherwise it
         * builds the TaskState from that snapshot and overwrites every counter and flag, copying
         * counters as stored with no range check.
         */
        RaidTaskManager.TaskState toTaskState() {
            TaskConfig snapshot = config == null ? null : config.snapshot();
            if (snapshot == null) {
                return null;
            }
            RaidTaskManager.TaskState task = new RaidTaskManager.TaskState(snapshot);
            task.progress = progress;
            task.target = target;
            task.stayTicks = stayTicks;
            task.leaderProgress = leaderProgress;
            task.leaderTarget = leaderTarget;
            task.memberTarget = memberTarget;
            task.defendDurationTicks = defendDurationTicks;
            task.defendTicksRemaining = defendTicksRemaining;
            task.beaconHealth = beaconHealth;
            task.beaconMaxHealth = beaconMaxHealth;
            task.status = status == null ? "" : status;
            task.activated = activated;
            task.completed = completed;
            task.failed = failed;
            task.cancelled = cancelled;
            task.completedAtMillis = completedTick;
            task.spawnedEntity = parseUuid(spawnedEntity);
            task.activator = parseUuid(activator);
            task.runtimePoint = LootRunMod.parsePosKey(runtimePoint);
            for (String raw : runtimePoints) {
                BlockPos pos = LootRunMod.parsePosKey(raw);
                if (pos != null) {
                    task.runtimePoints.add(pos);
                }
            }
            copyParsedUuids(defendEntities, task.defendEntities);
            copyParsedUuids(lootGuardEntities, task.lootGuardEntities);
            copyParsedUuids(squadEntities, task.squadEntities);
            task.lootGuardsSpawned = lootGuardsSpawned;
            task.lootUnlocked = lootUnlocked;
            task.blockRestored = blockRestored;
            task.squadSpawned = squadSpawned;
            return task;
        }
    }

    /**
     * The no-arg constructor is the one Gson uses on read. The other constructor replaces null
     * arguments with the field defaults, so written entries hold no null strings.
     */
    private static final class MapEntry {
        String playerId = "";
        String value = "";

        MapEntry() {
        }

        MapEntry(String playerId, String value) {
            this.playerId = playerId == null ? "" : playerId;
            this.value = value == null ? "" : value;
        }
    }

    private static final class TrackerSelectionEntry {
        String playerId = "";
        /**
         * "TASK" is the type used whenever a selection or its stored type is null, both when
         * writing and in toRaid.
         */
        String type = "TASK";
        String id = "";

        TrackerSelectionEntry() {
        }

        TrackerSelectionEntry(String playerId, String type, String id) {
            this.playerId = playerId == null ? "" : playerId;
            this.type = type == null ? "TASK" : type;
            this.id = id == null ? "" : id;
        }
    }

    private static final class GeneratedPointEntry {
        String taskId = "";
        String pos = "";
        boolean fallback;
        /**
         * Defaults to true, so an entry lacking this field restores as a valid point.
         */
        boolean valid = true;

        GeneratedPointEntry() {
        }

        GeneratedPointEntry(String taskId, String pos, boolean fallback, boolean valid) {
            this.taskId = taskId == null ? "" : taskId;
            this.pos = pos == null ? "" : pos;
            this.fallback = fallback;
            this.valid = valid;
        }
    }

    private static final class PlacedBlockEntry {
        String pos = "";
        String stateTag = "";
        String blockEntityTag = "";

        PlacedBlockEntry() {
        }

        PlacedBlockEntry(String pos, String stateTag, String blockEntityTag) {
            this.pos = pos == null ? "" : pos;
            this.stateTag = stateTag == null ? "" : stateTag;
            this.blockEntityTag = blockEntityTag == null ? "" : blockEntityTag;
        }
    }

    /**
     * Does nothing when either side is null; the order of the resulting list follows the set's
     * iteration order.
     */
    private static void copyUuids(Set<UUID> source, List<String> target) {
        if (source == null || target == null) {
            return;
        }
        for (UUID id : source) {
            target.add(id.toString());
        }
    }

    /**
     * Skips blank and malformed strings; duplicate ids collapse into one set member.
     */
    private static void copyParsedUuids(List<String> source, Set<UUID> target) {
        if (source == null || target == null) {
            return;
        }
        for (String raw : source) {
            UUID id = parseUuid(raw);
            if (id != null) {
                target.add(id);
            }
        }
    }

    /**
     * Returns null instead of throwing for null, blank or malformed input, which is why every UUID
     * read during load can simply test for null.
     */
    private static UUID parseUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Pairs with parseTag: a null tag is written as an empty string, and parseTag maps a blank
     * string back to null.
     */
    private static String encodeTag(Tag tag) {
        return tag == null ? "" : tag.toString();
    }

    /**
     * A parse failure is logged with the raw text and returns null, which toRaid treats the same
     * as a missing tag.
     */
    private static CompoundTag parseTag(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return TagParser.m_129359_(raw);
        } catch (Exception exception) {
            LOGGER.warn("Failed to parse stored raid task tag {}", raw, exception);
            return null;
        }
    }

    /**
     * Returns null when m_135820_ gives no location for the id; otherwise it returns whatever
     * m_129880_ gives for that dimension key, and toRaid checks that for null.
     */
    private static ServerLevel raidLevel(MinecraftServer server, String dimensionId) {
        ResourceLocation dimension = ResourceLocation.m_135820_(dimensionId);
        return dimension == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
    }
}
