/*
 * Client-side snapshot built from the task terminal opening packet: tasks deserialized from
 * payload strings, normalized task pools that are also handed to ClientGameData, contract ids,
 * raid JSON and flags. Later task updates are merged into the task list by id through
 * applyTaskPayload.
 */
package com.mivinor.lootrun.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivinor.lootrun.LootRunNetwork;
import com.mivinor.lootrun.TaskConfig;
import com.mivinor.lootrun.TaskTerminalPayloads;
import com.mivinor.lootrun.TaskTerminalViews;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class TaskTerminalData {
    final List<TaskConfig> tasks = new ArrayList<>();
    final List<TaskTerminalViews.TaskPoolView> pools = new ArrayList<>();
    final Set<String> contracts = new HashSet<>();
    final JsonObject raid;
    final boolean admin;
    final boolean blockMode;
    final int reputation;
    final String initialPage;

    TaskTerminalData(LootRunNetwork.OpenTaskTerminalPacket packet) {
        for (String payload : packet.tasks()) {
            try {
                // A payload that fails to deserialize is dropped silently, so the list can hold
                // fewer tasks than the packet sent.
                tasks.add(TaskTerminalPayloads.deserialize(payload));
            } catch (Exception ignored) {
            }
        }
        pools.addAll(ClientGameData.normalizeTaskPools(packet.pools()));
        ClientGameData.acceptTaskPools(pools);
        contracts.addAll(packet.contracts());
        JsonObject parsed;
        try {
            // Malformed or non-object raid JSON falls back to an empty object, which hasRaid
            // treats as no raid.
            parsed = JsonParser.parseString(packet.raidJson()).getAsJsonObject();
        } catch (Exception ignored) {
            parsed = new JsonObject();
        }
        this.raid = parsed;
        this.admin = packet.admin();
        this.blockMode = packet.blockMode();
        this.reputation = packet.reputation();
        this.initialPage = packet.initialPage() == null ? "" : packet.initialPage();
    }

    boolean hasRaid() {
        try {
            // A raid counts only with a non-blank raidId; a raidId value that getAsString rejects
            // also yields false.
            return raid.has("raidId") && !raid.get("raidId").getAsString().isBlank();
        } catch (Exception ignored) {
            return false;
        }
    }

    TaskConfig findTask(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        for (TaskConfig task : tasks) {
            // With duplicate ids the first match wins.
            if (id.equals(task.id)) {
                return task;
            }
        }
        return null;
    }

    boolean applyTaskPayload(String payload) {
        try {
            TaskConfig updated = TaskTerminalPayloads.deserialize(payload);
            for (int i = 0; i < tasks.size(); i++) {
                // Replaces the first task with the same id, else appends; false comes only from a
                // throw, such as a bad payload or an updated task whose id is null.
                if (updated.id.equals(tasks.get(i).id)) {
                    tasks.set(i, updated);
                    return true;
                }
            }
            tasks.add(updated);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
