/*
 * Chooses spawn positions around a requested point or an anchor. Each search accepts the first
 * candidate that TaskPointValidator.safeGround approves, and it probes LootRunMod.safeSurfacePos
 * only in columns RaidMapService reports as loaded. safeEntitySpawnPos tries fixed offsets, then
 * the surface, then rings, and it can return null. The mob searches sample random points first,
 * then a square search, then the anchor and its surface, then wider rings, and finally return the
 * anchor itself. nearbyDefenseMobSpawn chains a strict and a relaxed mob search before the square
 * fallback.
 */
package com.mivinor.lootrun;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

final class RaidTaskSpawnResolver {
    private RaidTaskSpawnResolver() {
    }

    /**
     * Search order, ending at the first safe hit: the requested position itself, then for dy from
     * 1 to 8 the m_6630_(dy) and m_6625_(dy) offsets alternately so smaller offsets come first,
     * then the surface of the requested column, then rings. Returns null when every stage fails.
     */
    static BlockPos safeEntitySpawnPos(ServerLevel level, BlockPos requested, PlacementRule ruleSet) {
        if (TaskPointValidator.safeGround(level, requested, ruleSet)) {
            return requested;
        }
        for (int dy = 1; dy <= 8; dy++) {
            BlockPos up = requested.m_6630_(dy);
            if (TaskPointValidator.safeGround(level, up, ruleSet)) {
                return up;
            }
            BlockPos down = requested.m_6625_(dy);
            if (TaskPointValidator.safeGround(level, down, ruleSet)) {
                return down;
            }
        }
        // The surface is left null when the column is not loaded, and safeGround is then called
        // with null.
        BlockPos surface = loaded(level, requested.m_123341_(), requested.m_123343_())
            ? LootRunMod.safeSurfacePos(level, requested.m_123341_(), requested.m_123343_())
            : null;
        if (TaskPointValidator.safeGround(level, surface, ruleSet)) {
            return surface;
        }
        // Twelve rings of radius 2 to 24 in steps of 2, each with 8 points 45 degrees apart. For
        // radius 2 and i = 1, cos and sin give about 1.414, which rounds to 1, so the column is
        // (x+1, z+1); for radius 24 and i = 0 the column is (x+24, z).
        for (int radius = 2; radius <= 24; radius += 2) {
            for (int i = 0; i < 8; i++) {
                double angle = Math.PI * 2.0D * i / 8.0D;
                int x = requested.m_123341_() + (int) Math.round(Math.cos(angle) * radius);
                int z = requested.m_123343_() + (int) Math.round(Math.sin(angle) * radius);
                if (!loaded(level, x, z)) {
                    continue;
                }
                BlockPos candidate = LootRunMod.safeSurfacePos(level, x, z);
                if (TaskPointValidator.safeGround(level, candidate, ruleSet)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Uses a vertical search of 5 steps, between the strict 4 and relaxed 8 of the defense
     * variant.
     */
    static BlockPos nearbyMobSpawn(ServerLevel level, BlockPos anchor, int minRadius, int maxRadius, List<BlockPos> used) {
        return nearbyMobSpawn(level, anchor, minRadius, maxRadius, used, 5);
    }

    /**
     * Tries a strict search with 4 vertical steps. If its result equals the anchor, it
     * retries with radius 6 to a capped maximum and 8 steps. For example, maxRadius 30 caps at 18,
     * while maxRadius 5 is raised to 10. If that also matches, the square fallback is used.
     */
    static BlockPos nearbyDefenseMobSpawn(ServerLevel level, BlockPos anchor, int minRadius, int maxRadius, List<BlockPos> used) {
        // The results are compared with equals, so an anchor result means the search ended on the
        // anchor itself rather than a spot beside it.
        BlockPos strict = nearbyMobSpawn(level, anchor, minRadius, maxRadius, used, 4);
        if (!strict.equals(anchor)) {
            return strict;
        }
        BlockPos relaxed = nearbyMobSpawn(level, anchor, 6, Math.max(10, Math.min(maxRadius, 18)), used, 8);
        return relaxed.equals(anchor) ? fallbackMobSpawn(level, anchor, used, 10, 8) : relaxed;
    }

    /**
     * Every candidate is checked with prefer_surface false and 2 blocks of required air. The radii
     * are normalized so min is at least 2 and reversed bounds are swapped: minRadius 9 and
     * maxRadius 4 give min 4 and max 9, while 0 and 1 give 2 and 2. The vertical search is raised
     * to at least 2.
     */
    static BlockPos nearbyMobSpawn(ServerLevel level, BlockPos anchor, int minRadius, int maxRadius, List<BlockPos> used, int verticalSearch) {
        PlacementRule ruleSet = new PlacementRule();
        ruleSet.prefer_surface = false;
        ruleSet.require_air_above = 2;
        int min = Math.max(2, Math.min(minRadius, maxRadius));
        int max = Math.max(min, Math.max(minRadius, maxRadius));
        int maxVertical = Math.max(2, verticalSearch);
        // Forty random samples: the angle is m_188500_() scaled by 2π, and the radius is min plus
        // m_188503_(max - min + 1).
        for (int i = 0; i < 40; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            int radius = min + level.f_46441_.m_188503_(max - min + 1);
            int x = anchor.m_123341_() + (int) Math.round(Math.cos(angle) * radius);
            int z = anchor.m_123343_() + (int) Math.round(Math.sin(angle) * radius);
            // Try the anchor's own level first, then step up and down alternately.
            for (int dy = 0; dy <= maxVertical; dy++) {
                int[] candidateYs = dy == 0
                    ? new int[] {anchor.m_123342_()}
                    : new int[] {anchor.m_123342_() + dy, anchor.m_123342_() - dy};
                for (int y : candidateYs) {
                    BlockPos candidate = new BlockPos(x, y, z);
                    // used is only read, never added to here. A candidate is skipped when its
                    // m_123331_ value against any used position is below 9.0.
                    if (used.stream().anyMatch(other -> other.m_123331_(candidate) < 9.0D)) {
                        continue;
                    }
                    if (TaskPointValidator.safeGround(level, candidate, ruleSet)) {
                        return candidate;
                    }
                }
            }
        }
        // After 40 misses the square search runs with the radius capped at 8, so max 5 stays 5 and
        // max 20 becomes 8.
        return fallbackMobSpawn(level, anchor, used, Math.min(max, 8), maxVertical);
    }

    static BlockPos fallbackMobSpawn(ServerLevel level, BlockPos anchor, List<BlockPos> used, int radius, int verticalSearch) {
        PlacementRule ruleSet = new PlacementRule();
        ruleSet.prefer_surface = false;
        ruleSet.require_air_above = 2;
        int max = Math.max(2, radius);
        int maxVertical = Math.max(2, verticalSearch);
        // Walks square perimeters from dist 2 out to max, keeping only cells where |dx| or |dz|
        // equals dist; dist 2 gives the 16 border cells of a 5 by 5 square. Each cell tries the
        // same alternating vertical sequence.
        for (int dist = 2; dist <= max; dist++) {
            for (int dx = -dist; dx <= dist; dx++) {
                for (int dz = -dist; dz <= dist; dz++) {
                    if (Math.abs(dx) != dist && Math.abs(dz) != dist) {
                        continue;
                    }
                    for (int dy = 0; dy <= maxVertical; dy++) {
                        int[] candidateYs = dy == 0
                            ? new int[] {anchor.m_123342_()}
                            : new int[] {anchor.m_123342_() + dy, anchor.m_123342_() - dy};
                        for (int y : candidateYs) {
                            BlockPos candidate = new BlockPos(anchor.m_123341_() + dx, y, anchor.m_123343_() + dz);
                            // The spacing threshold here is 4.0, looser than the 9.0 used in
                            // random sampling.
                            if (used.stream().anyMatch(other -> other.m_123331_(candidate) < 4.0D)) {
                                continue;
                            }
                            if (TaskPointValidator.safeGround(level, candidate, ruleSet)) {
                                return candidate;
                            }
                        }
                    }
                }
            }
        }
        // Only after every square cell fails are the anchor and then its column's surface checked.
        if (TaskPointValidator.safeGround(level, anchor, ruleSet)) {
            return anchor;
        }
        BlockPos surfaceCandidate = loaded(level, anchor.m_123341_(), anchor.m_123343_())
            ? LootRunMod.safeSurfacePos(level, anchor.m_123341_(), anchor.m_123343_())
            : null;
        if (TaskPointValidator.safeGround(level, surfaceCandidate, ruleSet)) {
            return surfaceCandidate;
        }
        // Wider rings from max+1 in steps of 3: for max 8 they are 9, 12, 15, 18, 21, 24, 27 and
        // 30. Each point is checked by surface position in loaded columns only and must pass both
        // safeGround and the 4.0 spacing.
        for (int dist = max + 1; dist <= max + 24; dist += 3) {
            for (int i = 0; i < 8; i++) {
                double angle = Math.PI * 2.0D * i / 8.0D;
                int x = anchor.m_123341_() + (int) Math.round(Math.cos(angle) * dist);
                int z = anchor.m_123343_() + (int) Math.round(Math.sin(angle) * dist);
                if (!loaded(level, x, z)) {
                    continue;
                }
                BlockPos candidate = LootRunMod.safeSurfacePos(level, x, z);
                if (TaskPointValidator.safeGround(level, candidate, ruleSet)
                    && used.stream().noneMatch(other -> other.m_123331_(candidate) < 4.0D)) {
                    return candidate;
                }
            }
        }
        // When every stage fails, the anchor is returned unchecked.
        return anchor;
    }

    /**
     * Gates every safeSurfacePos call in this class, so surface lookups only touch columns
     * RaidMapService reports as loaded.
     */
    private static boolean loaded(ServerLevel level, int x, int z) {
        return RaidMapService.isColumnLoaded(level, x, z);
    }
}
