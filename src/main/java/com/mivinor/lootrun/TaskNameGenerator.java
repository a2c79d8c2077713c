/*
 * Builds the translation key for a task preset's name from its nameKey; fallback returns that same
 * key.
 */
package com.mivinor.lootrun;

public final class TaskNameGenerator {
  private TaskNameGenerator() {}

  public static String key(TaskPreset preset) {
    return "lootrun.task.preset." + preset.nameKey() + ".name";
  }

  public static String fallback(TaskPreset preset) {
    return key(preset);
  }
}
