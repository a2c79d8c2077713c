package com.mivinor.lootrun;

import net.minecraft.server.MinecraftServer;

/**
 * How loaded the server is, measured once per server tick, so that optional work (packet
 * flushing, task syncs, extraction point searches, guard rolls) can back off while the server is
 * behind.
 *
 * <p>The load is the wall-clock time between two server ticks, smoothed. A server that keeps up
 * ticks every 50 ms, so this never reads much below 50 while players are on; only a server that
 * falls behind reads higher. That is why callers compare it against thresholds of at least 50.
 */
final class LootRunServerLoad {
    /**
     * Above this the server runs below about 14 TPS: optional work waits. It is the default of
     * entryWarmupBusyMspt, the load above which a raid entry warm-up waits too.
     */
    private static final double BUSY_MSPT = 70.0;
    /** Above this the server runs below about 7 TPS: only what cannot wait goes ahead. */
    private static final double CRITICAL_MSPT = 150.0;
    /**
     * One sample never counts for more than this, so a single long pause (a save, a debugger, a
     * paused integrated server) does not keep the server marked critical for long.
     */
    private static final double MAX_SAMPLE_MSPT = 1000.0;
    /** Weight of the newest sample; about the last 20 ticks make up the value. */
    private static final double SMOOTHING = 0.1;

    /**
     * These are per-tick budgets. Busy cuts packets to a quarter and task syncs to a quarter.
     */
    private static final int NORMAL_PACKET_BUDGET = 16;
    private static final int BUSY_PACKET_BUDGET = 4;
    private static final int NORMAL_TASK_SYNC_BUDGET = 32;
    private static final int BUSY_TASK_SYNC_BUDGET = 8;

    /**
     * MIN_VALUE means no tick has been seen yet.
     */
    private static int lastTick = Integer.MIN_VALUE;
    private static long lastTickNanos;
    /**
     * The value starts at 50, the kept-up reading, so a fresh server is neither busy nor critical.
     */
    private static double observedMspt = 50.0;

    private LootRunServerLoad() {
    }

    /**
     * Both the server tick handler and LootRunNetwork.tick call this; the tick count makes the
     * second call in the same tick do nothing.
     */
    static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        int tick = server.m_129921_();
        if (tick == lastTick) {
            return;
        }
        long now = System.nanoTime();
        // The first tick, or one after the counter went backwards (a new server), only starts the
        // clock.
        if (lastTick != Integer.MIN_VALUE && tick > lastTick) {
            // The sample is the time per tick passed. For example, 200 ms over 2 ticks gives 100
            // ms, and any sample is capped at 1000.
            double sample = Math.min(MAX_SAMPLE_MSPT, (now - lastTickNanos) / 1_000_000.0 / (tick - lastTick));
            // Exponential smoothing: from 50, one sample of 150 gives 50 + (150 - 50) × 0.1 = 60.
            observedMspt += (sample - observedMspt) * SMOOTHING;
        }
        lastTick = tick;
        lastTickNanos = now;
    }

    static double observedMspt() {
        return observedMspt;
    }

    static boolean busy() {
        return observedMspt > BUSY_MSPT;
    }

    static boolean critical() {
        return observedMspt > CRITICAL_MSPT;
    }

    /**
     * Low-priority packets per tick across all players. Zero while critical; LootRunNetwork still
     * lets one price chunk through when nothing else waits and the load is not critical.
     */
    static int lowPriorityPacketBudget() {
        // Critical is checked first because a critical load also counts as busy.
        if (critical()) {
            return 0;
        }
        return busy() ? BUSY_PACKET_BUDGET : NORMAL_PACKET_BUDGET;
    }

    /**
     * Task tracker and radar syncs per tick across all raids. Zero while critical: the pending
     * syncs stay queued in RaidTaskManager until the load drops.
     */
    static int taskSyncBudget() {
        if (critical()) {
            return 0;
        }
        return busy() ? BUSY_TASK_SYNC_BUDGET : NORMAL_TASK_SYNC_BUDGET;
    }
}
