/*
 * Builds display text for tasks: the description is TaskObjectiveText's summary and ignores the
 * preset.
 */
package com.mivinor.lootrun;

public final class TaskDescriptionGenerator {
    private TaskDescriptionGenerator() {
    }

    public static String generate(TaskPreset preset, TaskConfig task) {
        return TaskObjectiveText.summary(task).getString();
    }

    /**
     * Tries entity, then item, then block names, treating a result equal to the id as no name;
     * falls back for null or blank ids or when none differs.
     */
    public static String name(String registryId, String fallback) {
        if (registryId == null || registryId.isBlank()) return fallback;
        String entity = TaskObjectiveText.entityName(registryId).getString();
        if (!entity.equals(registryId)) return entity;
        String item = TaskObjectiveText.itemName(registryId).getString();
        if (!item.equals(registryId)) return item;
        String block = TaskObjectiveText.blockName(registryId).getString();
        return block.equals(registryId) ? fallback : block;
    }
}
