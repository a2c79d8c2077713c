/*
 * Carries what a task editor needs: the preset and task being edited, whether the task is new, and
 * snapshots of the ids and names already in use.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.TaskConfig;
import com.mivinor.lootrun.TaskPreset;

import java.util.Set;

public final class TaskEditorDraft {
    public final TaskPreset preset;
    public final TaskConfig task;
    public final boolean newTask;
    public final Set<String> existingIds;
    public final Set<String> existingNames;

    /**
     * Shorter constructors default to an existing task with no known ids or names.
     */
    public TaskEditorDraft(TaskPreset preset, TaskConfig task) {
        this(preset, task, false);
    }

    public TaskEditorDraft(TaskPreset preset, TaskConfig task, boolean newTask) {
        this(preset, task, newTask, Set.of(), Set.of());
    }

    public TaskEditorDraft(TaskPreset preset, TaskConfig task, boolean newTask,
            Set<String> existingIds, Set<String> existingNames) {
        this.preset = preset;
        this.task = task;
        this.newTask = newTask;
        // Copying detaches the draft from later changes to the caller's sets, and a null set
        // becomes empty; Set.copyOf throws if a set holds a null element.
        this.existingIds = existingIds == null ? Set.of() : Set.copyOf(existingIds);
        this.existingNames = existingNames == null ? Set.of() : Set.copyOf(existingNames);
    }
}
