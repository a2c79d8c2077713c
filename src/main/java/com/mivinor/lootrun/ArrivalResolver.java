/*
 * Finds a safe standing position for a player arriving in a raid level, searching around an anchor
 * or at random points. With no SharedRaidState it runs one search over chunks that are already
 * fully loaded. With shared state it builds a candidate list once and checks at most 3 candidates
 * per call, keeping a cursor in the shared state so the next call resumes there. When a
 * candidate's chunk ticket is refused or its chunk is not fully loaded, the call returns null
 * without moving the cursor, so that candidate is tried again later. In the Level.f_46430_
 * dimension, arrivals outside a dragon battle must land at least 512 blocks from the origin.
 */
package com.mivinor.lootrun;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

final class ArrivalResolver {
    /**
     * Caps chunk checks per call so chunk loading is spread across ticks instead of done at once.
     */
    private static final int ARRIVAL_CANDIDATES_PER_TICK = 3;
    private static final int END_RANDOM_RANGE = 4096;
    private static final int END_OUTER_RING_RADIUS = 1024;
    private static final int END_MAIN_ISLAND_EXCLUSION_RADIUS = 512;

    private ArrivalResolver() {
    }

    static BlockPos resolve(ServerLevel level, ServerPlayer player, BlockPos anchor, ExtractionConfig config,
            SharedRaidState shared, boolean dragonBattle) {
        if (level == null || player == null || anchor == null) {
            return null;
        }
        // Without shared state the profile falls back to difficulty 4.
        RaidProfile profile = RaidProfile.forDifficulty(shared == null ? 4 : shared.difficulty);
        if (shared == null) {
            return resolveLoaded(level, player, anchor, config, profile, dragonBattle);
        }
        prepareCandidates(level, anchor, config, shared, profile, dragonBattle);
        int checked = 0;
        while (shared.arrivalCandidateCursor < shared.arrivalCandidates.size() && checked < ARRIVAL_CANDIDATES_PER_TICK) {
            BlockPos candidate = shared.arrivalCandidates.get(shared.arrivalCandidateCursor);
            ChunkPos chunk = new ChunkPos(candidate);
            // Returning here leaves the cursor in place, so the same candidate is retried once its
            // chunk is ticketed and loaded.
            if (!RaidMapService.requestChunkTicket(level, chunk, player.m_19879_())) {
                return null;
            }
            if (!RaidMapService.isChunkFullyLoaded(level, chunk)) {
                return null;
            }
            BlockPos pos = safeCandidate(level, candidate.m_123341_(), candidate.m_123343_(), dragonBattle);
            if (pos != null) {
                return pos;
            }
            // Only candidates that loaded but gave no safe spot move the cursor forward.
            checked++;
            shared.arrivalCandidateCursor++;
        }
        // When every candidate has failed, resetArrivalCandidates is called on the shared state;
        // this call still returns null.
        if (shared.arrivalCandidateCursor >= shared.arrivalCandidates.size()) {
            shared.resetArrivalCandidates();
        }
        return null;
    }

    private static BlockPos resolveLoaded(ServerLevel level, ServerPlayer player, BlockPos anchor, ExtractionConfig config,
            RaidProfile profile, boolean dragonBattle) {
        BlockPos anchored = searchLoadedAnchors(level, player, searchAnchors(level, anchor, dragonBattle), dragonBattle);
        // Anchor hits return at once. Dragon battles and configs with randomRaidTeleport off never
        // try random points.
        if (anchored != null || dragonBattle || !config.randomRaidTeleport) {
            return anchored;
        }
        // Up to 16 random points; any that are not loaded yet are simply skipped in this path.
        for (int attempt = 0; attempt < 16; attempt++) {
            BlockPos random = randomCandidate(level, anchor, profile);
            BlockPos pos = tryLoadedCandidate(level, player, random.m_123341_(), random.m_123343_(), false);
            if (pos != null) {
                return pos;
            }
        }
        return null;
    }

    private static void prepareCandidates(ServerLevel level, BlockPos anchor, ExtractionConfig config,
            SharedRaidState shared, RaidProfile profile, boolean dragonBattle) {
        // Candidates are built once per shared state; the flag is set before the list is filled.
        if (shared.arrivalCandidatesPrepared) {
            return;
        }
        shared.arrivalCandidatesPrepared = true;
        shared.arrivalCandidates.clear();
        shared.arrivalCandidateCursor = 0;
        // Random points go first and the anchor rings follow as a fallback. dragonBattle is known
        // false in this branch, hence the literal false.
        if (config.randomRaidTeleport && !dragonBattle) {
            for (int attempt = 0; attempt < 16; attempt++) {
                shared.arrivalCandidates.add(randomCandidate(level, anchor, profile));
            }
            addAnchorCandidates(shared.arrivalCandidates, searchAnchors(level, anchor, false));
            return;
        }
        addAnchorCandidates(shared.arrivalCandidates, searchAnchors(level, anchor, dragonBattle));
    }

    private static BlockPos searchLoadedAnchors(ServerLevel level, ServerPlayer player, List<BlockPos> anchors,
            boolean dragonBattle) {
        for (BlockPos base : anchors) {
            // Walks square rings spaced 16 blocks (one chunk) apart out to 96, which covers a 13
            // by 13 grid of 169 points per anchor: 1 center, then 8, 16, 24, 32, 40 and 48 on each
            // ring.
            for (int radius = 0; radius <= 96; radius += 16) {
                for (int dx = -radius; dx <= radius; dx += 16) {
                    for (int dz = -radius; dz <= radius; dz += 16) {
                        // Interior points were already visited at smaller radii, so only the
                        // ring's edge is tried.
                        if (radius != 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) {
                            continue;
                        }
                        BlockPos pos = tryLoadedCandidate(level, player, base.m_123341_() + dx, base.m_123343_() + dz, dragonBattle);
                        if (pos != null) {
                            return pos;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same ring order as searchLoadedAnchors, but it only records positions, keeping the anchor's
     * Y, and loads nothing.
     */
    private static void addAnchorCandidates(List<BlockPos> candidates, List<BlockPos> anchors) {
        for (BlockPos base : anchors) {
            for (int radius = 0; radius <= 96; radius += 16) {
                for (int dx = -radius; dx <= radius; dx += 16) {
                    for (int dz = -radius; dz <= radius; dz += 16) {
                        if (radius != 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) {
                            continue;
                        }
                        candidates.add(new BlockPos(base.m_123341_() + dx, base.m_123342_(), base.m_123343_() + dz));
                    }
                }
            }
        }
    }

    private static List<BlockPos> searchAnchors(ServerLevel level, BlockPos anchor, boolean dragonBattle) {
        if (level.m_46472_().equals(Level.f_46430_)) {
            if (dragonBattle) {
                // Dragon battle: the anchor plus four points 96 blocks from the origin on each
                // axis.
                return List.of(
                    anchor.m_7949_(),
                    new BlockPos(96, anchor.m_123342_(), 0),
                    new BlockPos(0, anchor.m_123342_(), 96),
                    new BlockPos(-96, anchor.m_123342_(), 0),
                    new BlockPos(0, anchor.m_123342_(), -96)
                );
            }
            // Otherwise eight fixed points at plus or minus 1024 on the axes and diagonals, all
            // outside the 512 exclusion radius.
            return List.of(
                new BlockPos(END_OUTER_RING_RADIUS, anchor.m_123342_(), 0),
                new BlockPos(-END_OUTER_RING_RADIUS, anchor.m_123342_(), 0),
                new BlockPos(0, anchor.m_123342_(), END_OUTER_RING_RADIUS),
                new BlockPos(0, anchor.m_123342_(), -END_OUTER_RING_RADIUS),
                new BlockPos(END_OUTER_RING_RADIUS, anchor.m_123342_(), END_OUTER_RING_RADIUS),
                new BlockPos(-END_OUTER_RING_RADIUS, anchor.m_123342_(), END_OUTER_RING_RADIUS),
                new BlockPos(END_OUTER_RING_RADIUS, anchor.m_123342_(), -END_OUTER_RING_RADIUS),
                new BlockPos(-END_OUTER_RING_RADIUS, anchor.m_123342_(), -END_OUTER_RING_RADIUS)
            );
        }
        // Other dimensions search only around the anchor itself.
        return List.of(anchor.m_7949_());
    }

    private static BlockPos randomCandidate(ServerLevel level, BlockPos anchor, RaidProfile profile) {
        if (level.m_46472_().equals(Level.f_46430_)) {
            // Draws x and z, each shifted down by 4096, up to 8 times and keeps the first point at
            // least 512 blocks from the origin. If all 8 fall inside, it falls through to the
            // anchor-relative draw below.
            for (int attempt = 0; attempt < 8; attempt++) {
                int x = level.f_46441_.m_188503_(END_RANDOM_RANGE * 2 + 1) - END_RANDOM_RANGE;
                int z = level.f_46441_.m_188503_(END_RANDOM_RANGE * 2 + 1) - END_RANDOM_RANGE;
                // Compares squared distances, so no square root is needed.
                if ((long) x * x + (long) z * z >= (long) END_MAIN_ISLAND_EXCLUSION_RADIUS * END_MAIN_ISLAND_EXCLUSION_RADIUS) {
                    return new BlockPos(x, anchor.m_123342_(), z);
                }
            }
        }
        int range = randomRange(profile);
        // Offsets span minus range to plus range around the anchor; with range 200 the bound
        // passed is 401.
        int x = anchor.m_123341_() + level.f_46441_.m_188503_(range * 2 + 1) - range;
        int z = anchor.m_123343_() + level.f_46441_.m_188503_(range * 2 + 1) - range;
        return new BlockPos(x, anchor.m_123342_(), z);
    }

    private static int randomRange(RaidProfile profile) {
        // A null profile falls back to difficulty 4, as in resolve.
        RaidProfile safeProfile = profile == null ? RaidProfile.forDifficulty(4) : profile;
        // Difficulty 3 and above doubles the zone radius, with a floor of 128; a radius of 100
        // gives 128 at difficulty 2 and 200 at difficulty 3.
        int multiplier = safeProfile.difficulty() >= 3 ? 2 : 1;
        return Math.max(128, safeProfile.zoneRadius() * multiplier);
    }

    private static BlockPos tryLoadedCandidate(ServerLevel level, ServerPlayer player, int x, int z, boolean dragonBattle) {
        // Only the chunk column matters here; the Y passed does not change which chunk x and z
        // fall in.
        ChunkPos chunk = new ChunkPos(new BlockPos(x, level.m_141937_(), z));
        if (!RaidMapService.requestChunkTicket(level, chunk, player.m_19879_())) {
            return null;
        }
        if (!RaidMapService.isChunkFullyLoaded(level, chunk)) {
            return null;
        }
        return safeCandidate(level, x, z, dragonBattle);
    }

    private static BlockPos safeCandidate(ServerLevel level, int x, int z, boolean dragonBattle) {
        // Outside a dragon battle, points in Level.f_46430_ closer than 512 to the origin are
        // rejected before any surface lookup.
        if (!dragonBattle
                && level.m_46472_().equals(Level.f_46430_)
                && (long) x * x + (long) z * z < (long) END_MAIN_ISLAND_EXCLUSION_RADIUS * END_MAIN_ISLAND_EXCLUSION_RADIUS) {
            return null;
        }
        BlockPos pos = LootRunMod.safeSurfacePos(level, x, z);
        // A surface position counts only if it also passes the standing check.
        return pos != null && LootRunMod.isSafeStandingPos(level, pos) ? pos : null;
    }
}
