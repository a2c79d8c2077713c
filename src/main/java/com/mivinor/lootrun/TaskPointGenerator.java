/*
 * Picks a world position for a task around a spawn point. The result is a placed point, a point
 * flagged as coming from relaxed rules, or a pending result that carries a retry time. generate
 * handles random placement by sampling angle and distance from the spawn, while fixed mode walks
 * configured points from a map source. Both fall back to generateRelaxedFallback, which sweeps
 * rings of evenly spaced angles under loosened rules. Candidates go through findSafeColumnPoint or
 * validatedFixedPoint, which defer to TaskPointValidator. An unloaded chunk yields the PENDING
 * sentinel, and the seed includes a 40-unit bucket so each retry samples new positions.
 */
package com.mivinor.lootrun;

import java.util.Collection;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public final class TaskPointGenerator {
    /**
     * Upper bound on random samples in generate; the lower bound there is 48, so the attempt count
     * always lies in 48..96.
     */
    private static final int RANDOM_ATTEMPT_CAP = 96;

    private TaskPointGenerator() {
    }

    public static GeneratedTaskPoint generate(ServerLevel level, String taskId, PlacementRule source, BlockPos spawnPos,
            Collection<BlockPos> extractionPoints, Collection<BlockPos> other) {
        // A null rule is replaced by a default PlacementRule so the mode and distance fields below
        // can be read without checks.
        PlacementRule rule = source == null ? new PlacementRule() : source;
        if (level == null || spawnPos == null) {
            // Without a level or spawn there is nothing to measure from, so the task is reported
            // pending; nextRetryTick returns 0 when the level is null.
            return GeneratedTaskPoint.pending(taskId, nextRetryTick(level));
        }
        if ("fixed".equals(rule.mode)) {
            return generateFixed(level, taskId, rule, spawnPos, extractionPoints, other);
        }

        // Distances are normalised so a swapped pair still works and the inner radius is at least
        // 2: min_distance 60 with max_distance 20 gives min 20 and max 60.
        int min = Math.max(2, Math.min(rule.min_distance, rule.max_distance));
        int max = Math.max(min, Math.max(rule.min_distance, rule.max_distance));
        // A max_attempts of 10 is raised to 48, and 200 is cut to 96.
        int attempts = Math.max(1, Math.min(RANDOM_ATTEMPT_CAP, Math.max(rule.max_attempts, 48)));
        // The seed depends on the retry bucket, so calls within the same 40-unit window replay the
        // same candidates while a later retry draws new ones.
        Random random = new Random(candidateSeed(taskId, spawnPos, rule, retryBucket(level)));
        boolean sawPendingChunk = false;
        for (int i = 0; i < attempts; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // The nextInt bound is max - min + 1 so max itself can be drawn; with min 20 and max
            // 60 the distance is any of 20..60.
            int distance = min + random.nextInt(max - min + 1);
            int x = spawnPos.m_123341_() + (int) Math.round(Math.cos(angle) * distance);
            int z = spawnPos.m_123343_() + (int) Math.round(Math.sin(angle) * distance);
            BlockPos candidate = findSafeColumnPoint(level, x, z, spawnPos, rule, extractionPoints, other, taskId);
            // Identity comparison against the sentinel; an unloaded chunk is remembered, but
            // sampling continues with other columns.
            if (candidate == PENDING) {
                sawPendingChunk = true;
            } else if (candidate != null) {
                return new GeneratedTaskPoint(taskId, candidate.m_7949_(), false);
            }
        }
        // The flag carries over so the fallback reports pending rather than failure if any random
        // column was unloaded.
        GeneratedTaskPoint fallback = generateRelaxedFallback(level, taskId, rule, spawnPos, extractionPoints, other,
                sawPendingChunk);
        return fallback == null ? GeneratedTaskPoint.pending(taskId, nextRetryTick(level)) : fallback;
    }

    /**
     * Sentinel for an unloaded chunk, told apart from real results only by identity with ==; its y
     * of Integer.MIN_VALUE keeps it apart from any ordinary position.
     */
    private static final BlockPos PENDING = new BlockPos(0, Integer.MIN_VALUE, 0);

    private static BlockPos findSafeColumnPoint(ServerLevel level, int x, int z, BlockPos spawnPos, PlacementRule rule,
            Collection<BlockPos> extractionPoints, Collection<BlockPos> other, String taskId) {
        // Requests a chunk ticket under the task's id and returns PENDING unless the chunk is
        // already fully loaded; only x and z decide the chunk, so the y passed here does not
        // matter.
        if (!requestLoaded(level, new BlockPos(x, spawnPos == null ? level.m_141937_() : spawnPos.m_123342_(), z), ticketId(taskId))) {
            return PENDING;
        }
        // For this dimension key the column is resolved only through LootRunMod.safeSurfacePos,
        // with no heightmap or vertical scan.
        if (level.m_46472_().equals(Level.f_46429_)) {
            BlockPos safe = LootRunMod.safeSurfacePos(level, x, z);
            return TaskPointValidator.valid(level, safe, rule, spawnPos, extractionPoints, other) ? safe : null;
        }
        // The surface that ignores leaves is tried first, then the world-surface height, which is
        // checked only if it gives a different position.
        BlockPos surface = surfacePoint(level, x, z, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        if (TaskPointValidator.valid(level, surface, rule, spawnPos, extractionPoints, other)) {
            return surface;
        }
        BlockPos worldSurface = surfacePoint(level, x, z, Heightmap.Types.WORLD_SURFACE);
        if (!worldSurface.equals(surface)
                && TaskPointValidator.valid(level, worldSurface, rule, spawnPos, extractionPoints, other)) {
            return worldSurface;
        }
        // With prefer_surface set, a column whose surface fails is rejected rather than searched
        // vertically.
        if (rule.prefer_surface) {
            return null;
        }

        int anchorY = spawnPos == null ? surface.m_123342_() : spawnPos.m_123342_();
        int minY = level.m_141937_() + 2;
        int maxY = level.m_151558_() - 3;
        // The scan centre is the spawn height, clamped to two above the bottom and three below the
        // top of the build range; rows the scan reaches outside the valid range are left for the
        // validator to reject.
        int centerY = Math.max(minY, Math.min(maxY, anchorY));
        // Checks centreY, then +1, -1, +2, -2 and so on up to 48 each way, so the nearest valid
        // height wins and up beats down at equal distance; at most 97 positions are checked per
        // column.
        for (int dy = 0; dy <= 48; dy++) {
            BlockPos up = new BlockPos(x, centerY + dy, z);
            if (TaskPointValidator.valid(level, up, rule, spawnPos, extractionPoints, other)) {
                return up;
            }
            if (dy > 0) {
                BlockPos down = new BlockPos(x, centerY - dy, z);
                if (TaskPointValidator.valid(level, down, rule, spawnPos, extractionPoints, other)) {
                    return down;
                }
            }
        }
        return null;
    }

    private static BlockPos surfacePoint(ServerLevel level, int x, int z, Heightmap.Types type) {
        // Asks the level for the heightmap position of the given type in column x,z.
        return level.m_5452_(type, new BlockPos(x, level.m_141937_(), z));
    }

    private static GeneratedTaskPoint generateFixed(ServerLevel level, String taskId, PlacementRule rule,
            BlockPos spawnPos, Collection<BlockPos> extractionPoints, Collection<BlockPos> other) {
        // A blank or null point_id falls back to the task id as the lookup key.
        String pointId = rule.point_id == null || rule.point_id.isBlank() ? taskId : rule.point_id;
        List<BlockPos> points = CustomMapManager.taskPoints(level.m_7654_(), level.m_46472_(), pointId);
        // Custom map points take precedence; map description points are consulted only when the
        // custom lookup is empty.
        if (points.isEmpty()) {
            points = MapDescriptionManager.taskPoints(level.m_46472_().m_135782_().toString(), pointId);
        }
        // With no configured points at all, the relaxed ring search around the spawn is used
        // instead.
        if (points.isEmpty()) {
            GeneratedTaskPoint fallback = generateRelaxedFallback(level, taskId, rule, spawnPos, extractionPoints, other,
                    false);
            return fallback == null ? GeneratedTaskPoint.pending(taskId, nextRetryTick(level)) : fallback;
        }
        // Points already occupied by other tasks (exact position match) are skipped, but if every
        // point is taken the full list is reused so the task still gets a spot.
        List<BlockPos> freePoints = points.stream().filter(pos -> !other.contains(pos)).toList();
        List<BlockPos> pointPool = freePoints.isEmpty() ? points : freePoints;
        // floorMod keeps the start index non-negative for negative hashes, and mixing the task and
        // point ids spreads tasks over different starting points: an xor of -7 over 3 points
        // starts at index 2 and visits 2, 0, 1.
        int start = Math.floorMod((taskId == null ? 0 : taskId.hashCode()) ^ pointId.hashCode(), pointPool.size());
        boolean sawPendingChunk = false;
        // Built once outside the loop; it strips spawn and extraction spacing so authored points
        // are judged mostly on block safety.
        PlacementRule authored = authoredFixedRule(rule);
        for (int i = 0; i < pointPool.size(); i++) {
            BlockPos configured = pointPool.get((start + i) % pointPool.size());
            // Unloaded points are skipped for now but recorded, so the fallback can return pending
            // instead of null.
            if (!requestLoaded(level, configured, ticketId(taskId))) {
                sawPendingChunk = true;
                continue;
            }
            BlockPos candidate = validatedFixedPoint(level, configured, authored, spawnPos, extractionPoints, other);
            if (candidate != null) {
                return new GeneratedTaskPoint(taskId, candidate.m_7949_(), false);
            }
        }
        GeneratedTaskPoint fallback = generateRelaxedFallback(level, taskId, rule, spawnPos, extractionPoints, other,
                sawPendingChunk);
        return fallback == null ? GeneratedTaskPoint.pending(taskId, nextRetryTick(level)) : fallback;
    }

    private static PlacementRule authoredFixedRule(PlacementRule source) {
        PlacementRule input = source == null ? new PlacementRule() : source;
        PlacementRule rule = new PlacementRule();
        rule.mode = "fixed";
        rule.point_id = input.point_id;
        // Authored points only need safe blocks; spawn and extraction spacing
        // is dropped and task spacing is capped.
        rule.prefer_surface = false;
        rule.require_solid_ground = input.require_solid_ground;
        // At least one free block above the point is demanded, even if the input asks for 0.
        rule.require_air_above = Math.max(1, input.require_air_above);
        rule.avoid_spawn_radius = 0;
        rule.avoid_extraction_radius = 0;
        // An input radius of 10 becomes 4, and a negative one becomes 0, which disables spacing
        // against other tasks.
        rule.avoid_other_task_radius = Math.min(4, Math.max(0, input.avoid_other_task_radius));
        rule.avoid_liquid = input.avoid_liquid;
        rule.avoid_lava = input.avoid_lava;
        return rule;
    }

    private static GeneratedTaskPoint generateRelaxedFallback(ServerLevel level, String taskId, PlacementRule source,
            BlockPos spawnPos, Collection<BlockPos> extractionPoints, Collection<BlockPos> other, boolean sawPendingChunk) {
        // Repeats generate's guard because fixed mode can reach here directly.
        if (level == null || spawnPos == null) {
            return GeneratedTaskPoint.pending(taskId, nextRetryTick(level));
        }
        PlacementRule rule = relaxedRule(source);
        int min = Math.max(2, Math.min(rule.min_distance, rule.max_distance));
        int max = Math.max(min, Math.max(rule.min_distance, rule.max_distance));
        // The range is at least 1 so the band arithmetic never works on zero or negative widths.
        int range = Math.max(1, max - min);
        // Ring spacing is a fifth of the range clamped to 10..24: min 20 and max 120 give range
        // 100, band 20, and rings at 20, 40, 60, 80, 100 and 120.
        int band = Math.max(10, Math.min(24, range / 5));
        long seed = candidateSeed(taskId, spawnPos, rule, retryBucket(level));
        boolean pending = sawPendingChunk;
        for (int radius = min; radius <= max; radius += band) {
            // Samples per ring grow with radius between 12 and 32; radius 120 gives 20 samples and
            // radius 20 gives 12.
            int samples = Math.max(12, Math.min(32, radius / 6));
            // Each ring starts at an index that depends on the seed and radius, so rings and
            // retries do not always begin at the same angle.
            int phaseOffset = Math.floorMod((int) (seed ^ (radius * 31L)), samples);
            for (int i = 0; i < samples; i++) {
                int index = (phaseOffset + i) % samples;
                double angle = Math.PI * 2.0D * index / samples;
                int x = spawnPos.m_123341_() + (int) Math.round(Math.cos(angle) * radius);
                int z = spawnPos.m_123343_() + (int) Math.round(Math.sin(angle) * radius);
                BlockPos candidate = findSafeColumnPoint(level, x, z, spawnPos, rule, extractionPoints, other, taskId);
                if (candidate == PENDING) {
                    pending = true;
                } else if (candidate != null) {
                    // The true flag marks the point as produced by the relaxed fallback.
                    return new GeneratedTaskPoint(taskId, candidate.m_7949_(), true);
                }
            }
        }
        // Null means every column visited was loaded and none passed; the callers shown turn null
        // into pending as well.
        return pending ? GeneratedTaskPoint.pending(taskId, nextRetryTick(level)) : null;
    }

    private static PlacementRule relaxedRule(PlacementRule source) {
        PlacementRule input = source == null ? new PlacementRule() : source;
        PlacementRule rule = new PlacementRule();
        rule.anchor = input.anchor;
        rule.mode = "medium_random";
        rule.point_id = input.point_id;
        // The relaxed inner radius is at least 8 and the pair is reordered: min 30 and max 10 give
        // 10 and 30.
        rule.min_distance = Math.max(8, Math.min(input.min_distance, input.max_distance));
        rule.max_distance = Math.max(rule.min_distance, Math.max(input.min_distance, input.max_distance));
        // Drop the surface preference, cap the air requirement and shrink the
        // separation radii.
        rule.prefer_surface = false;
        rule.require_solid_ground = input.require_solid_ground;
        // The air requirement is held to 1..2; the separation radii below are capped at 24, 16 and
        // 12 but never raised.
        rule.require_air_above = Math.max(1, Math.min(2, input.require_air_above));
        rule.avoid_spawn_radius = Math.min(input.avoid_spawn_radius, 24);
        rule.avoid_extraction_radius = Math.min(input.avoid_extraction_radius, 16);
        rule.avoid_other_task_radius = Math.min(input.avoid_other_task_radius, 12);
        rule.avoid_liquid = input.avoid_liquid;
        rule.avoid_lava = input.avoid_lava;
        rule.max_attempts = input.max_attempts;
        return rule;
    }

    private static BlockPos validatedFixedPoint(ServerLevel level, BlockPos configured, PlacementRule rule, BlockPos spawnPos,
            Collection<BlockPos> extractionPoints, Collection<BlockPos> other) {
        if (configured == null) {
            return null;
        }
        // The configured spot is tried as is before anything nearby.
        if (TaskPointValidator.valid(level, configured, rule, spawnPos, extractionPoints, other)) {
            return configured;
        }
        // Searches up to 8 blocks each way, checking above before below at each step, then gives
        // the column's safe surface one last check.
        for (int dy = 1; dy <= 8; dy++) {
            BlockPos above = configured.m_6630_(dy);
            if (TaskPointValidator.valid(level, above, rule, spawnPos, extractionPoints, other)) {
                return above;
            }
            BlockPos below = configured.m_6625_(dy);
            if (TaskPointValidator.valid(level, below, rule, spawnPos, extractionPoints, other)) {
                return below;
            }
        }
        BlockPos surface = LootRunMod.safeSurfacePos(level, configured.m_123341_(), configured.m_123343_());
        return TaskPointValidator.valid(level, surface, rule, spawnPos, extractionPoints, other) ? surface : null;
    }

    private static boolean requestLoaded(ServerLevel level, BlockPos pos, int ticketId) {
        if (level == null || pos == null) {
            return false;
        }
        ChunkPos chunk = new ChunkPos(pos);
        // The ticket is requested on every call, loaded or not, under an id shared by all
        // candidates of one task; the return reports whether the chunk is fully loaded at the time
        // of the call.
        RaidMapService.requestChunkTicket(level, chunk, ticketId);
        return RaidMapService.isChunkFullyLoaded(level, chunk);
    }

    private static long nextRetryTick(ServerLevel level) {
        // The retry time is 40 past the server value that retryBucket divides by 40: at 1000 the
        // bucket is 25, and a retry at 1040 lands in bucket 26 with a fresh seed.
        return level == null || level.m_7654_() == null ? 0L : level.m_7654_().m_129921_() + 40L;
    }

    private static int ticketId(String taskId) {
        // A null task id shares ticket id 0 with any other null id.
        return taskId == null ? 0 : taskId.hashCode();
    }

    private static long retryBucket(ServerLevel level) {
        return level == null || level.m_7654_() == null ? 0L : level.m_7654_().m_129921_() / 40L;
    }

    private static long candidateSeed(String taskId, BlockPos spawnPos, PlacementRule rule, long retryBucket) {
        // A fixed start constant is folded with each input by multiply-by-31 steps, so identical
        // inputs in the same bucket always give the same seed; the relaxed fallback passes its
        // adjusted rule, so its seed follows the relaxed mode and distances.
        long seed = 0x6a09e667f3bcc909L;
        seed = seed * 31L + (taskId == null ? 0 : taskId.hashCode());
        seed = seed * 31L + (rule == null || rule.mode == null ? 0 : rule.mode.hashCode());
        seed = seed * 31L + (spawnPos == null ? 0L : spawnPos.m_121878_());
        seed = seed * 31L + (rule == null ? 0 : rule.min_distance);
        seed = seed * 31L + (rule == null ? 0 : rule.max_distance);
        seed = seed * 31L + retryBucket;
        return seed;
    }
}
