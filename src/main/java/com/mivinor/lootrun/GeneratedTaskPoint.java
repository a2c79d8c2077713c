/*
 * Holds the result of generating a task's world point: a placed point with a position, a pending
 * point with an optional retry tick, or an invalid point. The short constructors create
 * non-pending points, and the pending and invalid factories both leave the position null, so
 * callers must check pending and valid before reading pos.
 */
package com.mivinor.lootrun;

import net.minecraft.core.BlockPos;

/** World point generated for a task, or a pending or invalid placeholder without a position. */
public record GeneratedTaskPoint(String taskId, BlockPos pos, boolean fallback, boolean valid,
        boolean pending, long retryAfterTick) {
    public GeneratedTaskPoint(String taskId, BlockPos pos, boolean fallback) {
        this(taskId, pos, fallback, true, false, 0L);
    }

    public GeneratedTaskPoint(String taskId, BlockPos pos, boolean fallback, boolean valid) {
        this(taskId, pos, fallback, valid, false, 0L);
    }

    /**
     * A pending point counts as valid and carries no position; the one-argument form allows a
     * retry at tick 0.
     */
    static GeneratedTaskPoint pending(String taskId) { return pending(taskId, 0L); }
    static GeneratedTaskPoint pending(String taskId, long retryAfterTick) {
        return new GeneratedTaskPoint(taskId, null, false, true, true, retryAfterTick);
    }
    static GeneratedTaskPoint invalid(String taskId) { return new GeneratedTaskPoint(taskId, null, false, false, false, 0L); }
}
