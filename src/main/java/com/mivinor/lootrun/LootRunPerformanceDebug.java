package com.mivinor.lootrun;

import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * The periodic workload summary that the debug.performanceLog config switch asks for: the load
 * LootRunServerLoad observes and how much queued work the mod holds, so a slow server can be
 * traced to raids, syncs or packets. The switch is hot-reloadable, so its value is taken again on
 * every config change.
 */
final class LootRunPerformanceDebug {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** One line every 30 seconds at 20 ticks per second. */
    private static final int LOG_INTERVAL_TICKS = 600;

    /**
     * Both fields are only touched from config changes and server ticks, and they have no lock.
     */
    private static boolean enabled;
    private static int nextLogTick = -1;

    private LootRunPerformanceDebug() {
    }

    /**
     * Called from LootRunForgeConfig on every load and reload; the server is null while none runs.
     */
    static void onConfigChanged(MinecraftServer server) {
        boolean wasEnabled = enabled;
        enabled = LootRunForgeConfig.debugPerformanceLog();
        if (enabled != wasEnabled) {
            LOGGER.info("LootRun performance log {}", enabled ? "enabled" : "disabled");
        }
        // The next summary comes one full interval after the change.
        nextLogTick = server == null ? -1 : server.m_129921_() + LOG_INTERVAL_TICKS;
    }

    static void tick(MinecraftServer server) {
        if (!enabled || server == null) {
            return;
        }
        int tick = server.m_129921_();
        // For example, with nextLogTick at 1200 and a new server at tick 5, 5 < 600, so the
        // schedule starts over instead of waiting for tick 1200.
        if (nextLogTick < 0 || tick < nextLogTick - LOG_INTERVAL_TICKS) {
            // First tick after enabling, or a new server whose tick count started over.
            nextLogTick = tick + LOG_INTERVAL_TICKS;
            return;
        }
        if (tick < nextLogTick) {
            return;
        }
        // The next line is timed from the current tick, not from the old target, so a late tick
        // does not bring the next summary closer.
        nextLogTick = tick + LOG_INTERVAL_TICKS;
        LOGGER.info(summary(server));
    }

    private static String summary(MinecraftServer server) {
        // Critical is tested first because any critical load is above the busy threshold too.
        String load = LootRunServerLoad.critical() ? "critical" : LootRunServerLoad.busy() ? "busy" : "normal";
        return String.format(Locale.ROOT,
                "LootRun load: tick=%d mspt=%.1f (%s) players=%d raids=%d"
                        + " | task syncs: tracker=%d radar=%d teamPositions=%d taskSpawnRaids=%d"
                        + " | packets: lowPriority=%d pricePlayers=%d priceChunks=%d playerDataSyncs=%d",
                server.m_129921_(), LootRunServerLoad.observedMspt(), load,
                server.m_6846_().m_11314_().size(), RaidTaskManager.debugActiveRaidCount(),
                RaidTaskManager.debugPendingTaskTrackerSyncs(), RaidTaskManager.debugPendingRadarSyncs(),
                RaidTaskManager.debugPendingTeamPositionSyncs(), RaidTaskManager.debugPendingTaskSpawnRaids(),
                LootRunNetwork.debugPendingLowPriorityPackets(), LootRunNetwork.debugPendingGeneratedPricePlayers(),
                LootRunNetwork.debugPendingGeneratedPriceChunks(), LootRunSyncBroker.debugPendingPlayerDataSyncs());
    }
}
