/*
 * Encodes a TaskConfig as a tab-separated header line, then a newline, then Gson JSON, and decodes
 * it back. The header carries flags that the JSON payload does not hold. serialize writes either a
 * full snapshot or a trimmed summary. deserialize restores the header fields, or falls back to a
 * two-field header.
 */
package com.mivinor.lootrun;

import java.util.ArrayList;
import java.util.List;

public final class TaskTerminalPayloads {
    private TaskTerminalPayloads() {
    }

    public static String serialize(TaskConfig task, boolean includeDetail) {
        if (task == null) {
            return "";
        }
        // A summary leaves out description and reward items and is marked as not detail-loaded.
        TaskConfig payload = includeDetail ? task.snapshot() : summary(task);
        // Header order is source, hidden, disabledByOverride, shadowsBuiltin,
        // customDimensionsRemoved, includeDetail, validationSummary; deserialize reads it back by
        // these positions.
        String header = String.join("\t", safe(task.source),
            Boolean.toString(task.hidden),
            Boolean.toString(task.disabledByOverride),
            Boolean.toString(task.shadowsBuiltin),
            Boolean.toString(task.customDimensionsRemoved),
            Boolean.toString(includeDetail),
            safe(task.validationSummary));
        return header + "\n" + TaskRegistry.gson().toJson(payload);
    }

    public static TaskConfig deserialize(String payload) {
        int split = payload == null ? -1 : payload.indexOf('\n');
        String header = split < 0 ? "" : payload.substring(0, split);
        String json = split < 0 ? payload : payload.substring(split + 1);
        // A limit of 7 keeps any tabs inside validationSummary within the last field.
        String[] parts = header.split("\t", 7);
        TaskConfig task = TaskRegistry.gson().fromJson(json, TaskConfig.class);
        task.source = parts.length > 0 ? parts[0] : header;
        if (parts.length >= 7) {
            task.hidden = Boolean.parseBoolean(parts[1]);
            task.disabledByOverride = Boolean.parseBoolean(parts[2]);
            task.shadowsBuiltin = Boolean.parseBoolean(parts[3]);
            task.customDimensionsRemoved = Boolean.parseBoolean(parts[4]);
            task.terminalDetailLoaded = Boolean.parseBoolean(parts[5]);
            task.validationSummary = parts[6];
        } else {
            int tab = header.indexOf('\t');
            task.source = tab < 0 ? header : header.substring(0, tab);
            task.validationSummary = tab < 0 ? "" : header.substring(tab + 1);
            task.terminalDetailLoaded = true;
        }
        return task;
    }

    /**
     * Copies only the list-level fields into a new TaskConfig. A null dimension list becomes
     * ["any"], and a list that is present is copied.
     */
    private static TaskConfig summary(TaskConfig source) {
        TaskConfig task = new TaskConfig();
        task.id = source.id;
        task.enabled = source.enabled;
        task.type = source.type;
        task.category = source.category;
        task.can_be_main = source.can_be_main;
        task.can_be_side = source.can_be_side;
        task.name = source.name;
        task.allowed_dimensions = new ArrayList<>(source.allowed_dimensions == null ? List.of("any") : source.allowed_dimensions);
        task.objective.target_entity = source.objective.target_entity;
        task.objective.target_item = source.objective.target_item;
        task.objective.target_block = source.objective.target_block;
        task.objective.point_block = source.objective.point_block;
        task.objective.required_held_item = source.objective.required_held_item;
        task.objective.leader_entity = source.objective.leader_entity;
        task.objective.target_count = source.objective.target_count;
        task.objective.leader_count = source.objective.leader_count;
        task.objective.activation_time_ticks = source.objective.activation_time_ticks;
        task.reward.currency_flat = source.reward.currency_flat;
        task.reward.reputation = source.reward.reputation;
        task.ui.icon_item = source.ui.icon_item;
        task.source = source.source;
        task.file = source.file;
        task.hidden = source.hidden;
        task.disabledByOverride = source.disabledByOverride;
        task.shadowsBuiltin = source.shadowsBuiltin;
        task.customDimensionsRemoved = source.customDimensionsRemoved;
        task.validationSummary = source.validationSummary;
        task.terminalDetailLoaded = false;
        return task;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
