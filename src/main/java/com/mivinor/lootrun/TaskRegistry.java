/*
 * Keeps the server's loaded task definitions in memory and routes edits to tasks through disk.
 * reload builds a fresh map from the builtin tasks, then the config directory, then the world
 * directory, so a later source replaces an earlier task with the same id. It then applies the
 * override config, validates each task and checks allowed_maps against the maps the server has,
 * and only then swaps the map in. Edits write a task file or the override config and then call
 * reload, while reads hand out snapshots. TASKS, BUILTIN_IDS and forcedNextMain are shared static
 * state, accessed through synchronized methods.
 */
package com.mivinor.lootrun;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

public final class TaskRegistry {
    /**
     * Writes indented JSON for saved and exported tasks; the same instance is shared through
     * gson().
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Insertion order follows load order (builtins, config, world); only reload replaces its
     * contents.
     */
    private static final Map<String, TaskConfig> TASKS = new LinkedHashMap<>();
    /**
     * Ids of the builtin tasks from the last reload. They are kept apart from TASKS so an id can
     * be recognised as builtin even when no task with that id is loaded, which unhide relies on.
     */
    private static final Set<String> BUILTIN_IDS = new HashSet<>();
    /**
     * The empty string means no forced main task; null is never stored.
     */
    private static String forcedNextMain = "";
    /**
     * loaded is the task count after the swap; messages gathers per-file and per-task problems.
     */
    public record LoadResult(int loaded, List<String> messages) {}
    private TaskRegistry() {}

    /**
     * Builds into local collections and replaces TASKS only at the end.
     */
    public static synchronized LoadResult reload(MinecraftServer server) {
        Map<String, TaskConfig> loaded = new LinkedHashMap<>(); List<String> messages = new ArrayList<>();
        // BUILTIN_IDS is refreshed first because the shadowing check below compares ids against
        // it.
        Map<String, TaskConfig> builtins = BuiltinTaskLoader.load(server, messages); BUILTIN_IDS.clear(); BUILTIN_IDS.addAll(builtins.keySet());
        loaded.putAll(builtins);
        // Config files go in after builtins and world files after config, each put replacing an
        // earlier task with the same id. For example, an id present in all three sources ends up
        // as the world task.
        loadDirectory(configRoot(), TaskSource.CONFIG.name(), loaded, messages);
        loadDirectory(worldRoot(server), TaskSource.WORLD.name(), loaded, messages);
        TaskOverrideConfig overrides = TaskOverrideConfig.load(server);
        // Runs after all sources are merged. shadowsBuiltin marks a non-builtin task that took a
        // builtin's id, and overrides may change the task. Validation is then redone, so issues
        // reflect the overridden task rather than the raw file checked in loadDirectory.
        for (TaskConfig task : loaded.values()) { task.shadowsBuiltin = BUILTIN_IDS.contains(task.id) && !task.isBuiltin(); overrides.apply(task, task.isBuiltin()); task.issues = TaskValidator.validate(task); }
        // Collects every name an allowed_maps entry may match: two string forms of each key from
        // m_129784_, plus each custom map's id and dimension id.
        Set<String> maps = new HashSet<>(); server.m_129784_().forEach(key -> { maps.add(key.m_135782_().toString()); maps.add(key.m_135782_().m_135815_()); });
        for (CustomMapManager.SlotInfo map : CustomMapManager.maps(server)) { maps.add(map.id()); maps.add(map.dimensionId()); }
        // Each unmatched allowed_maps entry adds a WARNING to the task and to messages, but the
        // task stays loaded.
        for (TaskConfig task : loaded.values()) for (String map : task.allowed_maps) if (!maps.contains(map)) { var issue = new TaskValidator.Issue(TaskValidator.Level.WARNING, "allowed_maps contains unavailable map: " + map); task.issues.add(issue); messages.add(task.id + ": " + issue.message()); }
        // The terminal screens read the issues as this summary (each as "LEVEL: message").
        for (TaskConfig task : loaded.values()) task.validationSummary = String.join("; ", task.issues.stream().map(issue -> issue.level() + ": " + issue.message()).toList());
        // Cleared and refilled in one step under the class lock, so other synchronized readers
        // never see a partly loaded set.
        TASKS.clear(); TASKS.putAll(loaded);
        return new LoadResult(TASKS.size(), messages);
    }

    /**
     * Missing directories are created rather than reported. Only .json files other than the
     * overrides file are read, in sorted path order, so duplicate handling is repeatable.
     */
    private static void loadDirectory(Path root, String source, Map<String, TaskConfig> target, List<String> messages) {
        try {
            Files.createDirectories(root);
            try (var files = Files.list(root)) {
                files.filter(path -> path.getFileName().toString().endsWith(".json") && !LootRunConfigPaths.isTaskOverridesFile(path)).sorted().forEach(path -> {
                    try (var reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                        TaskConfig task = GSON.fromJson(reader, TaskConfig.class);
                        // Gson returns null for an empty file, which is then reported through the
                        // catch like any parse failure.
                        if (task == null) throw new IllegalArgumentException("empty JSON");
                        task.source = source; task.file = path.toString(); task.issues = TaskValidator.validate(task);
                        TaskConfig existing = target.get(task.id);
                        // Only a clash within the same source is refused, and the first file in
                        // sorted order keeps the id. A clash with an earlier source falls through
                        // to put and replaces that task.
                        if (existing != null && source.equals(existing.source)) { messages.add(path.getFileName() + ": duplicate task id " + task.id); return; }
                        // Tasks with errors are still loaded; the errors only add a message.
                        if (TaskValidator.hasErrors(task.issues)) messages.add(path.getFileName() + ": " + task.issues);
                        target.put(task.id, task);
                    } catch (Exception exception) { messages.add(path.getFileName() + ": " + exception.getMessage()); LOGGER.error("Failed to load task {}", path, exception); }
                });
            }
        } catch (Exception exception) { messages.add(root + ": " + exception.getMessage()); }
    }

    /**
     * Returns the snapshot of each loaded task, ordered by name rather than by load order.
     */
    public static synchronized List<TaskConfig> all() { return TASKS.values().stream().map(TaskConfig::snapshot).sorted(Comparator.comparing(task -> task.name)).toList(); }
    /**
     * Returns a snapshot, or null for an unknown id; the edit methods below change this returned
     * object and then write it.
     */
    public static synchronized TaskConfig get(String id) { TaskConfig task = TASKS.get(id); return task == null ? null : task.snapshot(); }
    public static synchronized boolean hasBuiltin(String id) { return BUILTIN_IDS.contains(id); }
    public static synchronized Set<String> builtinIds() { return Set.copyOf(BUILTIN_IDS); }

    /**
     * Refuses to write a task whose validation has errors; warnings do not block it. A true result
     * means the file was written and the registry reloaded.
     */
    public static synchronized boolean save(MinecraftServer server, TaskConfig task, boolean world) {
        task.issues = TaskValidator.validate(task);
        if (TaskValidator.hasErrors(task.issues)) return false;
        if (!persistTask(server, task, world)) return false;
        reload(server);
        return true;
    }

    /**
     * A builtin is hidden through the override config rather than deleted. For a file task, true
     * comes back even if the file was already gone, since deleteIfExists does not fail on that.
     */
    public static synchronized boolean delete(MinecraftServer server, String id) {
        TaskConfig task = TASKS.get(id); if (task == null) return false;
        if (task.isBuiltin()) return hideBuiltin(server, id);
        try { Files.deleteIfExists(Path.of(task.file)); reload(server); return true; } catch (Exception exception) { return false; }
    }

    /**
     * Only for non-builtin tasks: deletes the file and, when the id is also a builtin id, records
     * that builtin as hidden in the override config before reloading.
     */
    public static synchronized boolean deleteAndHideBuiltin(MinecraftServer server, String id) {
        TaskConfig task = TASKS.get(id); if (task == null || task.isBuiltin()) return false;
        try {
            Files.deleteIfExists(Path.of(task.file));
            if (BUILTIN_IDS.contains(id)) { TaskOverrideConfig config = TaskOverrideConfig.loadEditable(server); config.hide(id); TaskOverrideConfig.saveConfig(config); }
            reload(server);
            return true;
        } catch (Exception exception) { return false; }
    }

    /**
     * Builtins and tasks disabled by an override toggle the override's disabled flag. Any other
     * task has enabled written into its own file, in the world root when its source is WORLD and
     * in the config root otherwise.
     */
    public static synchronized boolean setEnabled(MinecraftServer server, String id, boolean enabled) {
        TaskConfig task = get(id); if (task == null) return false;
        if (task.isBuiltin() || task.disabledByOverride) { var config = TaskOverrideConfig.loadEditable(server); config.setDisabled(id, !enabled); TaskOverrideConfig.saveConfig(config); reload(server); return true; }
        task.enabled = enabled; return save(server, task, "WORLD".equals(task.source));
    }

    public static synchronized boolean hideBuiltin(MinecraftServer server, String id) { if (!BUILTIN_IDS.contains(id)) return false; var config = TaskOverrideConfig.loadEditable(server); config.hide(id); TaskOverrideConfig.saveConfig(config); reload(server); return true; }
    /**
     * For a non-builtin task, hiding sets enabled to false and saves it; only builtins use the
     * override hide list.
     */
    public static synchronized boolean hide(MinecraftServer server, String id) { TaskConfig task = get(id); if (task == null) return false; if (task.isBuiltin()) return hideBuiltin(server, id); task.enabled = false; return save(server, task, "WORLD".equals(task.source)); }
    /**
     * A builtin id with no loaded task is still accepted, so an id that is in BUILTIN_IDS but
     * absent from TASKS can be unhidden.
     */
    public static synchronized boolean unhide(MinecraftServer server, String id) { TaskConfig task = get(id); if (task == null && BUILTIN_IDS.contains(id)) return unhideBuiltin(server, id); if (task == null) return false; if (task.isBuiltin()) return unhideBuiltin(server, id); task.enabled = true; return save(server, task, "WORLD".equals(task.source)); }
    /**
     * Batch form of hide. The override config is loaded on first need and saved once, and reload
     * runs once at the end only if something changed. Non-builtin tasks go straight to persistTask
     * without the validation that save does, and unknown ids are skipped.
     */
    public static synchronized void hideMany(MinecraftServer server, List<String> ids) {
        if (ids == null) return; TaskOverrideConfig config = null; boolean changed = false;
        for (String id : ids) { TaskConfig task = get(id); if (task == null) continue; if (task.isBuiltin()) { if (config == null) config = TaskOverrideConfig.loadEditable(server); config.hide(id); changed = true; continue; } task.enabled = false; changed |= persistTask(server, task, "WORLD".equals(task.source)); }
        if (config != null) TaskOverrideConfig.saveConfig(config); if (changed) reload(server);
    }
    /**
     * Mirrors hideMany for unhide, including builtin ids that have no loaded task.
     */
    public static synchronized void unhideMany(MinecraftServer server, List<String> ids) {
        if (ids == null) return; TaskOverrideConfig config = null; boolean changed = false;
        for (String id : ids) { TaskConfig task = get(id); if (task == null && BUILTIN_IDS.contains(id)) { if (config == null) config = TaskOverrideConfig.loadEditable(server); config.unhide(id); changed = true; continue; } if (task == null) continue; if (task.isBuiltin()) { if (config == null) config = TaskOverrideConfig.loadEditable(server); config.unhide(id); changed = true; continue; } task.enabled = true; changed |= persistTask(server, task, "WORLD".equals(task.source)); }
        if (config != null) TaskOverrideConfig.saveConfig(config); if (changed) reload(server);
    }
    /**
     * Builtins are hidden instead of deleted. A deletion counts as a change only when a file was
     * actually removed, and a failed deletion is logged and skipped.
     */
    public static synchronized void deleteMany(MinecraftServer server, List<String> ids) {
        if (ids == null) return; TaskOverrideConfig config = null; boolean changed = false;
        for (String id : ids) { TaskConfig task = TASKS.get(id); if (task == null) continue; if (task.isBuiltin()) { if (config == null) config = TaskOverrideConfig.loadEditable(server); config.hide(id); changed = true; continue; } try { changed |= Files.deleteIfExists(Path.of(task.file)); } catch (Exception exception) { LOGGER.error("Failed to delete task {}", id, exception); } }
        if (config != null) TaskOverrideConfig.saveConfig(config); if (changed) reload(server);
    }
    public static synchronized boolean unhideBuiltin(MinecraftServer server, String id) { if (!BUILTIN_IDS.contains(id)) return false; var config = TaskOverrideConfig.loadEditable(server); config.unhide(id); TaskOverrideConfig.saveConfig(config); reload(server); return true; }
    /**
     * Hands the full BUILTIN_IDS set to the override config and always returns true.
     */
    public static synchronized boolean restoreBuiltins(MinecraftServer server) { var config = TaskOverrideConfig.loadEditable(server); config.restoreBuiltins(BUILTIN_IDS); TaskOverrideConfig.saveConfig(config); reload(server); return true; }
    public static synchronized boolean removeBuiltinFromCustomDimensions(MinecraftServer server, String id) {
        if (!builtinLike(id)) return false;
        TaskOverrideConfig config = TaskOverrideConfig.loadEditable(server); config.removeFromCustomDimensions(id); TaskOverrideConfig.saveConfig(config); reload(server); return true;
    }
    /**
     * Only builtinLike ids are applied; the config is saved and the registry reloaded once, and
     * only when at least one id qualified.
     */
    public static synchronized void removeBuiltinsFromCustomDimensions(MinecraftServer server, List<String> ids) {
        if (ids == null) return; TaskOverrideConfig config = TaskOverrideConfig.loadEditable(server); boolean changed = false;
        for (String id : ids) if (builtinLike(id)) { config.removeFromCustomDimensions(id); changed = true; }
        if (changed) { TaskOverrideConfig.saveConfig(config); reload(server); }
    }
    public static synchronized void restoreBuiltinsToCustomDimensions(MinecraftServer server, List<String> ids) {
        if (ids == null) return; TaskOverrideConfig config = TaskOverrideConfig.loadEditable(server); boolean changed = false;
        for (String id : ids) if (builtinLike(id)) { config.restoreToCustomDimensions(id); changed = true; }
        if (changed) { TaskOverrideConfig.saveConfig(config); reload(server); }
    }
    public static synchronized boolean restoreBuiltinToCustomDimensions(MinecraftServer server, String id) {
        if (!builtinLike(id)) return false;
        TaskOverrideConfig config = TaskOverrideConfig.loadEditable(server); config.restoreToCustomDimensions(id); TaskOverrideConfig.saveConfig(config); reload(server); return true;
    }
    /**
     * Not synchronized, but called only from synchronized methods. An id qualifies if it was a
     * builtin at the last reload or its loaded task reports itself as builtin.
     */
    private static boolean builtinLike(String id) { return id != null && !id.isBlank() && (BUILTIN_IDS.contains(id) || (TASKS.get(id) != null && TASKS.get(id).isBuiltin())); }

    /**
     * Writes the snapshot to task_exports under the server path from f_78182_, named after the id
     * and overwriting any earlier export. Returns null for an unknown id or a failed write.
     */
    public static synchronized Path export(MinecraftServer server, String id) {
        TaskConfig task = get(id); if (task == null) return null;
        Path path = server.m_129843_(LevelResource.f_78182_).resolve("lootrun").resolve("task_exports").resolve(id + ".json");
        try { Files.createDirectories(path.getParent()); try (var writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) { GSON.toJson(task, writer); } return path; }
        catch (Exception exception) { return null; }
    }
    /**
     * Stores a one-shot choice; null is stored as the empty string, meaning none.
     */
    public static synchronized void setForcedNextMain(String id) { forcedNextMain = id == null ? "" : id; }
    /**
     * Returns the stored id and clears it, so each setting is handed out only once.
     */
    public static synchronized String consumeForcedNextMain() { String id = forcedNextMain; forcedNextMain = ""; return id; }
    public static Gson gson() { return GSON; }
    /**
     * Resolved on each call rather than cached.
     */
    public static Path configRoot() { return LootRunConfigPaths.preferMigratedDirectory(LootRunConfigPaths.taskDefinitionsRoot(), LootRunConfigPaths.taskDefinitionsLegacyRoot(), LOGGER, "config task definitions"); }
    public static Path worldRoot(MinecraftServer server) { return LootRunConfigPaths.preferMigratedDirectory(LootRunConfigPaths.worldTaskDefinitionsRoot(server), LootRunConfigPaths.legacyWorldTaskDefinitionsRoot(server), LOGGER, "world task definitions"); }
    /**
     * Writes the task without validating or reloading; save and the batch methods do those steps.
     * It also changes the passed task's source, file and runtime flags, and returns false, after
     * logging, on any I/O error.
     */
    private static boolean persistTask(MinecraftServer server, TaskConfig task, boolean world) {
        Path root = world ? worldRoot(server) : configRoot();
        try {
            // A task already loaded from this root keeps its file; otherwise the file name comes
            // from the id, so saving a task whose id changed leaves the old file behind.
            Path target = root.resolve(task.id + ".json"); TaskConfig current = TASKS.get(task.id);
            if (current != null && current.file != null && !current.file.isEmpty() && root.equals(Path.of(current.file).getParent())) target = Path.of(current.file);
            // Runtime-only flags and the file path are cleared before writing; they are transient,
            // so Gson never stores them, and reload sets them again.
            Files.createDirectories(root); task.source = world ? TaskSource.WORLD.name() : TaskSource.CONFIG.name(); task.file = ""; task.hidden = task.disabledByOverride = task.shadowsBuiltin = false;
            // Overwrites any existing file at target.
            try (var writer = Files.newBufferedWriter(target, StandardCharsets.UTF_8)) { GSON.toJson(task, writer); }
            return true;
        } catch (Exception exception) { LOGGER.error("Failed to save task {}", task.id, exception); return false; }
    }
}
