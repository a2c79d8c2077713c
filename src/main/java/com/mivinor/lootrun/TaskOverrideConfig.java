/*
 * Holds per-task overrides read from JSON: hidden builtins, disabled tasks, tasks barred from
 * custom dimensions, and per-id field overrides. load reads the global config file and then merges
 * the world file on top. The sets become a union, and a world entry replaces a global override
 * with the same id. apply then writes the result onto each TaskConfig. loadEditable and saveConfig
 * touch only the global file, so world entries are never written back by them.
 */
package com.mivinor.lootrun;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public final class TaskOverrideConfig {
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  private static final Logger LOGGER = LogUtils.getLogger();

  /**
   * The field names are the JSON keys used by Gson.
   */
  public Set<String> hidden_builtin_tasks = new LinkedHashSet<>();
  public Set<String> disabled_tasks = new LinkedHashSet<>();
  public Set<String> no_custom_dimension_tasks = new LinkedHashSet<>();
  public Map<String, TaskOverride> overrides = new LinkedHashMap<>();

  public static TaskOverrideConfig load(MinecraftServer server) {
    TaskOverrideConfig config = new TaskOverrideConfig();
    config.merge(read(configPath()));
    if (server != null) config.merge(read(worldPath(server)));
    // This runs again after the merge, so the live config holds no blank ids and no null
    // overrides.
    config.normalize();
    return config;
  }

  /**
   * Reads only the global file, without the world layer, so that saving it does not copy world
   * entries into the global config.
   */
  public static TaskOverrideConfig loadEditable(MinecraftServer server) {
    return read(configPath());
  }

  public static void saveConfig(TaskOverrideConfig config) {
    write(configPath(), config);
  }

  public static Path configPath() {
    return LootRunConfigPaths.preferMigratedFile(
        LootRunConfigPaths.taskOverridesPath(),
        LootRunConfigPaths.legacyTaskOverridesPath(),
        LOGGER,
        "task overrides");
  }

  public static Path worldPath(MinecraftServer server) {
    return LootRunConfigPaths.preferMigratedFile(
        LootRunConfigPaths.worldTaskOverridesPath(server),
        LootRunConfigPaths.legacyWorldTaskOverridesPath(server),
        LOGGER,
        "world task overrides");
  }

  /**
   * Hiding also clears the disabled mark, so a task is never kept both hidden and disabled by this
   * method.
   */
  public void hide(String taskId) {
    if (blank(taskId)) return;
    hidden_builtin_tasks.add(taskId);
    disabled_tasks.remove(taskId);
  }

  public void unhide(String taskId) {
    hidden_builtin_tasks.remove(taskId);
  }

  public void setDisabled(String taskId, boolean disabled) {
    if (blank(taskId)) return;
    if (disabled) disabled_tasks.add(taskId);
    else disabled_tasks.remove(taskId);
  }

  public void removeFromCustomDimensions(String taskId) {
    if (!blank(taskId)) no_custom_dimension_tasks.add(taskId);
  }

  public void restoreToCustomDimensions(String taskId) {
    no_custom_dimension_tasks.remove(taskId);
  }

  /**
   * Clears every set-based flag for the given builtin ids. Per-id overrides in the map are left as
   * they are.
   */
  public void restoreBuiltins(Set<String> builtinIds) {
    hidden_builtin_tasks.removeIf(builtinIds::contains);
    disabled_tasks.removeIf(builtinIds::contains);
    no_custom_dimension_tasks.removeIf(builtinIds::contains);
  }

  public void apply(TaskConfig task, boolean builtinTask) {
    if (task == null || blank(task.id)) return;
    // Hiding and removal from custom dimensions apply only to builtin tasks. The disabled list and
    // the field overrides apply to every task.
    if (builtinTask && hidden_builtin_tasks.contains(task.id)) task.hidden = true;
    if (disabled_tasks.contains(task.id)) {
      task.enabled = false;
      task.disabledByOverride = true;
    }
    if (builtinTask && no_custom_dimension_tasks.contains(task.id)) task.customDimensionsRemoved = true;
    TaskOverride override = overrides.get(task.id);
    if (override == null) return;
    // This runs after the disabled list, so an explicit enabled value decides task.enabled.
    // disabledByOverride stays set even if the task is re-enabled here.
    if (override.enabled != null) task.enabled = override.enabled;
    if (override.weight != null) task.weight = override.weight;
    if (override.can_be_main != null) task.can_be_main = override.can_be_main;
    if (override.can_be_side != null) task.can_be_side = override.can_be_side;
    // A blank category is ignored, so an override cannot clear a task's category.
    if (override.category != null && !override.category.isBlank()) task.category = override.category;
  }

  private static TaskOverrideConfig read(Path path) {
    if (path == null || !Files.isRegularFile(path)) return new TaskOverrideConfig();
    TaskOverrideConfig config = JsonFileStorage.readPreservingCorruptFile(
        GSON,
        path,
        TaskOverrideConfig.class,
        LOGGER,
        "task overrides");
    // An unreadable or empty file yields an empty config; the read helper has already tried to
    // move the bad file aside as a .corrupt backup.
    if (config == null) return new TaskOverrideConfig();
    config.normalize();
    return config;
  }

  private static void write(Path path, TaskOverrideConfig config) {
    // Normalizing before the write keeps blank ids and null entries out of the saved file.
    config.normalize();
    JsonFileStorage.writeAtomically(GSON, path, config, LOGGER, "task overrides");
  }

  private void merge(TaskOverrideConfig other) {
    if (other == null) return;
    hidden_builtin_tasks.addAll(nullSafe(other.hidden_builtin_tasks));
    disabled_tasks.addAll(nullSafe(other.disabled_tasks));
    no_custom_dimension_tasks.addAll(nullSafe(other.no_custom_dimension_tasks));
    // putAll lets the later layer replace a whole override object. It does not merge the override
    // field by field.
    overrides.putAll(nullSafeMap(other.overrides));
  }

  /**
   * A file may leave these collections null or fill them with blank ids. Rebuilding each one gives
   * a mutable, insertion-ordered copy with those removed, which also replaces the immutable
   * empties from nullSafe.
   */
  private void normalize() {
    hidden_builtin_tasks = new LinkedHashSet<>(nullSafe(hidden_builtin_tasks).stream().filter(id -> !blank(id)).toList());
    disabled_tasks = new LinkedHashSet<>(nullSafe(disabled_tasks).stream().filter(id -> !blank(id)).toList());
    no_custom_dimension_tasks = new LinkedHashSet<>(nullSafe(no_custom_dimension_tasks).stream().filter(id -> !blank(id)).toList());
    overrides = new LinkedHashMap<>(nullSafeMap(overrides));
    overrides.entrySet().removeIf(entry -> blank(entry.getKey()) || entry.getValue() == null);
  }

  private static boolean blank(String value) {
    return value == null || value.isBlank();
  }

  private static Set<String> nullSafe(Set<String> values) {
    return values == null ? Set.of() : values;
  }

  private static Map<String, TaskOverride> nullSafeMap(Map<String, TaskOverride> values) {
    return values == null ? Map.of() : values;
  }

  /**
   * Each field is nullable, and null means "leave the task's value unchanged".
   */
  public static final class TaskOverride {
    public Boolean enabled;
    public Integer weight;
    public Boolean can_be_main;
    public Boolean can_be_side;
    public String category;

    @Override
    public boolean equals(Object object) {
      // Equality compares all five fields by value, and hashCode uses the same fields, so equal
      // overrides hash alike.
      if (!(object instanceof TaskOverride other)) return false;
      return Objects.equals(enabled, other.enabled)
          && Objects.equals(weight, other.weight)
          && Objects.equals(can_be_main, other.can_be_main)
          && Objects.equals(can_be_side, other.can_be_side)
          && Objects.equals(category, other.category);
    }

    @Override
    public int hashCode() {
      return Objects.hash(enabled, weight, can_be_main, can_be_side, category);
    }
  }
}
