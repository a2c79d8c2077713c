/*
 * Turns one task-terminal snapshot packet into client state. Tasks are indexed by id, with their
 * arrival order kept in a separate list. Pools are normalized and handed to ClientGameData, while
 * contracts, raid, flags and the starting page and selection are copied from the packet. A null
 * packet gives an empty, non-admin state with blockMode true. Afterwards, replaceContracts swaps
 * the contract set and applyTask adds or overwrites single tasks.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.LootRunNetwork;
import com.mivinor.lootrun.TaskTerminalViews;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PlayerTaskTerminalData {
    /**
     * Ids in the order they first arrived; tasks() walks this list to return tasks in that order.
     */
    private final List<String> taskOrder = new ArrayList<>();
    private final Map<String, TaskTerminalViews.TaskViewData> tasks = new LinkedHashMap<>();
    final List<TaskTerminalViews.TaskPoolView> pools = new ArrayList<>();
    final Set<String> contracts = new LinkedHashSet<>();
    final TaskTerminalViews.RaidViewData raid;
    final boolean admin;
    final boolean blockMode;
    final int reputation;
    final String initialPage;
    final String initialSelectedId;

    PlayerTaskTerminalData(LootRunNetwork.PlayerTaskTerminalSnapshotPacket packet) {
        if (packet == null) {
            // Null-packet defaults: an empty raid, pools normalized from an empty list, and
            // nothing sent to ClientGameData.
            this.raid = new TaskTerminalViews.RaidViewData("", "", List.of(), "");
            this.pools.addAll(ClientGameData.normalizeTaskPools(List.of()));
            this.admin = false;
            this.blockMode = true;
            this.reputation = 0;
            this.initialPage = "";
            this.initialSelectedId = "";
            return;
        }
        for (TaskTerminalViews.TaskViewData task : packet.tasks()) {
            // Entries without a usable id are dropped, since id is the map key.
            if (task == null || task.id() == null || task.id().isBlank()) {
                continue;
            }
            taskOrder.add(task.id());
            tasks.put(task.id(), task);
        }
        pools.addAll(ClientGameData.normalizeTaskPools(packet.pools()));
        // Side effect: the normalized pools become the shared client pool list.
        ClientGameData.acceptTaskPools(pools);
        contracts.addAll(packet.contracts());
        raid = packet.raid();
        admin = packet.admin();
        blockMode = packet.blockMode();
        reputation = packet.reputation();
        // Null page and selection ids become "", so readers need no null checks.
        initialPage = packet.initialPage() == null ? "" : packet.initialPage();
        initialSelectedId = packet.initialSelectedId() == null ? "" : packet.initialSelectedId();
    }

    boolean hasRaid() {
        return raid != null && raid.hasRaid();
    }

    List<TaskTerminalViews.TaskViewData> tasks() {
        // Builds a new list on each call, so callers cannot change the stored order through it.
        List<TaskTerminalViews.TaskViewData> ordered = new ArrayList<>();
        for (String id : taskOrder) {
            TaskTerminalViews.TaskViewData task = tasks.get(id);
            if (task != null) {
                ordered.add(task);
            }
        }
        return ordered;
    }

    TaskTerminalViews.TaskViewData findTask(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        return tasks.get(id);
    }

    void replaceContracts(List<String> nextContracts) {
        contracts.clear();
        if (nextContracts != null) {
            contracts.addAll(nextContracts);
        }
    }

    boolean applyTask(TaskTerminalViews.TaskViewData updated) {
        if (updated == null || updated.id() == null || updated.id().isBlank()) {
            return false;
        }
        // A new id is appended to the order; an existing id keeps its position and only its data
        // is replaced.
        if (!tasks.containsKey(updated.id())) {
            taskOrder.add(updated.id());
        }
        tasks.put(updated.id(), updated);
        return true;
    }
}
