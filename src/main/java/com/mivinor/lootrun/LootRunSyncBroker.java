package com.mivinor.lootrun;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Collects requests for a full player data sync during a tick and hands each player over once at
 * the end of it. A burst of stash clicks then costs one sync, not one per click.
 */
final class LootRunSyncBroker {
    /** Players waiting for a sync, in the order they first asked. */
    private static final Set<UUID> PENDING_PLAYER_DATA = new LinkedHashSet<>();

    private LootRunSyncBroker() {
    }

    static void requestPlayerDataSync(ServerPlayer player) {
        if (player != null) {
            // This is a set, so repeated requests within one tick give a single sync.
            PENDING_PLAYER_DATA.add(player.m_20148_());
        }
    }

    static void discardPlayerDataSync(ServerPlayer player) {
        if (player != null) {
            // A request discarded before the tick gets no sync from this broker.
            PENDING_PLAYER_DATA.remove(player.m_20148_());
        }
    }

    /**
     * Runs just before LootRunNetwork.tick, so the syncs go onto its low-priority queue and are
     * flushed within the same tick's packet budget.
     */
    static void tick(MinecraftServer server) {
        if (server == null || PENDING_PLAYER_DATA.isEmpty()) {
            return;
        }
        for (UUID playerId : new ArrayList<>(PENDING_PLAYER_DATA)) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            // Players who left are dropped along with their request.
            if (player != null) {
                LootRunNetwork.syncLowPriority(player);
            }
        }
        PENDING_PLAYER_DATA.clear();
    }

    static void clear() {
        PENDING_PLAYER_DATA.clear();
    }

    static int debugPendingPlayerDataSyncs() {
        return PENDING_PLAYER_DATA.size();
    }
}
