/*
 * Chooses where a raid's extraction points go, marks them on the ground, and tells when a player
 * stands inside one. Custom-map dimensions copy configured points once, and dragon-portal raids
 * keep the list empty. Otherwise ensurePoints searches synchronously, while
 * preparePointsIncremental runs the same search as a resumable phase machine whose phase, cursor
 * and start angle live in SharedRaidState, a few candidates per call, pausing whenever a chunk is
 * not yet loaded. Found points go into GameData.extractionPoints and are saved. placeCarpets then
 * records every marker position it placed so cleanupCarpets can later remove exactly those blocks,
 * and guard spawning and player detection read the same list.
 */
package com.mivinor.lootrun;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Holds no state of its own beyond constants; every method works on the level, GameData, config or
 * shared raid state passed in.
 */
final class ExtractionService {
    /**
     * Sentinel returned by the incremental searches when a needed chunk is not loaded yet. Callers
     * compare it by identity, and its Y of Integer.MIN_VALUE keeps it apart from any real surface
     * height.
     */
    private static final BlockPos PENDING_POINT = new BlockPos(0, Integer.MIN_VALUE, 0);
    /**
     * Caps how many non-pending steps preparePointsIncremental runs per call, which keeps chunk
     * requests and block checks per tick small.
     */
    private static final int INCREMENTAL_CANDIDATES_PER_TICK = 2;
    /**
     * Attempt cap for the strict random pass, which also enforces distance from spawn; used by
     * fillMissingPoints, incremental phase 1 and as phase 1's progress denominator.
     */
    private static final int STRICT_FILL_ATTEMPTS = 768;
    /**
     * Attempt cap for the relaxed random pass, which drops the spawn-distance rule; used by
     * fillMissingPoints, phase 2 and its progress.
     */
    private static final int RELAXED_FILL_ATTEMPTS = 768;

    private ExtractionService() {
    }

    /**
     * Uses the player's current block position as the spawn reference for the distance rules.
     */
    static void ensurePoints(ServerLevel level, ServerPlayer player, GameData data, ExtractionConfig config) {
        ensurePoints(level, player.m_20183_(), data, config);
    }

    /**
     * Makes sure the raid has a full point set in one call. Custom dimensions copy at most
     * pointCount configured points and never regenerate once set; dragon-portal raids clear any
     * points; otherwise an existing set survives only if its count matches and pointsAreUsable
     * accepts it, and is else rebuilt around the raid map center.
     */
    static void ensurePoints(ServerLevel level, BlockPos playerPos, GameData data, ExtractionConfig config) {
        RaidProfile profile = RaidProfile.forDifficulty(data == null ? 0 : data.raidDifficulty());
        if (CustomMapManager.isCustomDimension(level.m_46472_())) {
            // Custom-map points, once present, are kept as they are, even if the target count has
            // changed since.
            if (!data.extractionPoints.isEmpty()) {
                return;
            }
            List<BlockPos> configuredPoints = CustomMapManager.extractionPoints(level.m_7654_(), level.m_46472_());
            if (configuredPoints.isEmpty()) {
                return;
            }
            // Old carpets are removed before the list is cleared, because their recorded positions
            // live on the points and would otherwise be lost with the blocks left in the world.
            cleanupCarpets(level, data);
            data.extractionPoints.clear();
            // Extra configured points are dropped in list order: with five configured and a target
            // of three, the first three are used.
            int target = pointCount(data, config);
            for (BlockPos pos : configuredPoints) {
                if (data.extractionPoints.size() >= target) {
                    break;
                }
                data.extractionPoints.add(extractionPoint(pos));
            }
            data.save();
            placeCarpets(level, data, config);
            return;
        }
        // Portal extraction needs no ground points, so any leftover ones and their carpets are
        // removed and the empty list is saved.
        if (usesDragonPortalExtraction(data)) {
            if (!data.extractionPoints.isEmpty()) {
                cleanupCarpets(level, data);
                data.extractionPoints.clear();
                data.save();
            }
            return;
        }
        int target = pointCount(data, config);
        // Reuse needs both an exact count and every spacing and zone rule still holding; either
        // failing triggers a full rebuild.
        if (data.extractionPoints.size() == target && pointsAreUsable(data, config)) {
            return;
        }
        cleanupCarpets(level, data);
        data.extractionPoints.clear();
        // The first build fixes the map center at the player's X and Z; later rebuilds reuse it so
        // points stay around the same center.
        if (!data.raidMapCenterSet) {
            data.setRaidMapCenter(playerPos.m_123341_(), playerPos.m_123343_());
        }
        int centerX = data.raidMapCenterX;
        int centerZ = data.raidMapCenterZ;
        // A random starting angle rotates the evenly spaced ring, so layouts differ between raids.
        double angleOffset = level.f_46441_.m_188500_() * Math.PI * 2.0;
        int targetDistance = profile.extractionPreferredDistance();
        for (int i = 0; i < target; i++) {
            // Evenly spaced ring: with target 4 the candidates lie 90 degrees apart at the
            // preferred distance; distance 200 at angle 0 gives (centerX + 200, centerZ).
            double angle = angleOffset + Math.PI * 2.0 * i / target;
            int targetX = centerX + (int) Math.round(Math.cos(angle) * targetDistance);
            int targetZ = centerZ + (int) Math.round(Math.sin(angle) * targetDistance);
            // A null result just leaves that slot empty; later passes try to fill it.
            BlockPos pos = findSafePoint(level, centerX, centerZ, targetX, targetZ, playerPos, data, profile, true, true);
            if (pos != null) {
                data.extractionPoints.add(extractionPoint(pos));
            }
        }
        // Passes run from strictest to loosest: ring targets, random strict fill, random relaxed
        // fill, then built platforms, each adding only until the target is reached.
        fillMissingPoints(level, centerX, centerZ, playerPos, data, profile, config);
        createFallbackPlatforms(level, centerX, centerZ, playerPos, data, profile, config);
        // Points are saved before carpet placement, which saves again only when it changes
        // something.
        data.save();
        placeCarpets(level, data, config);
    }

    /**
     * Tick-driven form of ensurePoints for a shared raid. Returns true when the call made progress
     * or the set is complete, and false when an input is null, the raid uses custom or portal
     * extraction, or the server is busy. All search progress is kept in shared between calls.
     */
    static boolean preparePointsIncremental(ServerLevel level, BlockPos spawnPos, GameData data, ExtractionConfig config, SharedRaidState shared) {
        if (level == null || spawnPos == null || data == null || config == null || shared == null) {
            return false;
        }
        // Custom maps and portal raids are left to ensurePoints; this path reports no progress for
        // them.
        if (CustomMapManager.isCustomDimension(level.m_46472_()) || usesDragonPortalExtraction(data)) {
            return false;
        }
        RaidProfile profile = RaidProfile.forDifficulty(data.raidDifficulty());
        int target = pointCount(data, config);
        // A valid set is published to shared as a copy, and the preparation state and chunk queue
        // are reset so no later call resumes an old search.
        if (data.extractionPoints.size() == target && pointsAreUsable(data, config)) {
            shared.extractionPoints = copyPoints(data.extractionPoints);
            shared.extractionPointsReady = true;
            shared.resetExtractionPreparation();
            shared.resetExtractionChunkQueue();
            return true;
        }

        if (!data.raidMapCenterSet) {
            data.setRaidMapCenter(spawnPos.m_123341_(), spawnPos.m_123343_());
        }
        int centerX = data.raidMapCenterX;
        int centerZ = data.raidMapCenterZ;
        // The key changes with session, difficulty, center, target or configured count; any
        // difference discards partial results and starts a fresh search with a new random angle.
        String prepKey = extractionPrepKey(data, config, centerX, centerZ, target);
        if (!shared.extractionPrepStarted || !prepKey.equals(shared.extractionPrepKey)) {
            cleanupCarpets(level, data);
            data.extractionPoints.clear();
            shared.extractionPoints.clear();
            shared.extractionPointsReady = false;
            shared.startExtractionPreparation(prepKey, level.f_46441_.m_188500_() * Math.PI * 2.0);
        }

        // The busy check comes after the restart, so a stale set is still cleared while the server
        // is under load.
        if (LootRunServerLoad.busy()) {
            return false;
        }

        int checked = 0;
        boolean added = false;
        // At most two non-pending steps per call; phase 4 means every pass has been used up.
        while (data.extractionPoints.size() < target && shared.extractionPrepPhase < 4 && checked < INCREMENTAL_CANDIDATES_PER_TICK) {
            StepResult result = advanceExtractionPreparation(level, centerX, centerZ, spawnPos, data, profile, config, shared);
            // A pending step leaves the cursor in place, so the same candidate is retried once its
            // chunk is loaded.
            if (result == StepResult.PENDING) {
                break;
            }
            checked++;
            // Phase changes also count as progress, so the return value signals work done, not
            // only new points.
            added |= result == StepResult.ADDED || result == StepResult.PHASE_CHANGED;
        }
        // When every pass ran out short of the target, preparation is started again with a new
        // random angle while the points already found are kept, and new candidates must still keep
        // their spacing from them.
        if (data.extractionPoints.size() < target && shared.extractionPrepPhase >= 4) {
            shared.startExtractionPreparation(prepKey, level.f_46441_.m_188500_() * Math.PI * 2.0);
            added = true;
        }

        // Completion publishes a copy to shared, marks it ready and saves, same as the early
        // return above.
        if (data.extractionPoints.size() == target && pointsAreUsable(data, config)) {
            shared.extractionPoints = copyPoints(data.extractionPoints);
            shared.extractionPointsReady = true;
            shared.resetExtractionPreparation();
            shared.resetExtractionChunkQueue();
            data.save();
            return true;
        }
        // Partial results are copied into shared and saved so progress survives between calls.
        if (added) {
            shared.extractionPoints = copyPoints(data.extractionPoints);
            data.save();
        }
        return added;
    }

    /**
     * Turns preparation state into a 0 to 100 value: 100 only once shared is ready, otherwise the
     * larger of a count-based value capped at 90 and a phase-based value capped at 95.
     */
    static int preparationProgress(GameData data, ExtractionConfig config, SharedRaidState shared) {
        if (shared != null && shared.extractionPointsReady) {
            return 100;
        }
        int target = Math.max(1, pointCount(data, config));
        int found = data == null ? 0 : data.extractionPoints.size();
        // With target 4 and 2 points found, byCount = 2 * 90 / 4 = 45.
        int byCount = Math.min(90, found * 90 / target);
        if (shared == null || !shared.extractionPrepStarted) {
            return byCount;
        }
        int phaseBase;
        int phaseSpan;
        int phaseCursor;
        int phaseTotal;
        // Each phase fills a fixed band: phase 0 covers 0 to 20, phase 1 20 to 50, phase 2 50 to
        // 80, phase 3 80 to 95, and anything later sits at 95.
        switch (shared.extractionPrepPhase) {
            case 0 -> {
                phaseBase = 0;
                phaseSpan = 20;
                phaseCursor = shared.extractionPrepCursor;
                phaseTotal = target;
            }
            case 1 -> {
                phaseBase = 20;
                phaseSpan = 30;
                phaseCursor = shared.extractionPrepCursor;
                phaseTotal = STRICT_FILL_ATTEMPTS;
            }
            case 2 -> {
                phaseBase = 50;
                phaseSpan = 30;
                phaseCursor = shared.extractionPrepCursor;
                phaseTotal = RELAXED_FILL_ATTEMPTS;
            }
            case 3 -> {
                phaseBase = 80;
                phaseSpan = 15;
                phaseCursor = shared.extractionPrepCursor;
                // Six platform angles per point, matching fallbackCap in
                // advanceExtractionPreparation.
                phaseTotal = target * 6;
            }
            default -> {
                phaseBase = 95;
                phaseSpan = 0;
                phaseCursor = 0;
                phaseTotal = 1;
            }
        }
        // Phase 1 at cursor 384 of 768 gives 20 + 384 * 30 / 768 = 35.
        int phase = progressPart(phaseBase, phaseSpan, phaseCursor, phaseTotal);
        return Math.max(byCount, Math.min(95, phase));
    }

    /**
     * Linear position inside one band, using integer division; clamped so a cursor beyond total
     * never exceeds base + span, and a zero total is treated as 1.
     */
    private static int progressPart(int base, int span, int cursor, int total) {
        return base + Math.max(0, Math.min(span, cursor * span / Math.max(1, total)));
    }

    /**
     * Runs one step of the resumable search and reports whether it added a point, advanced without
     * one, changed phase, or must wait for a chunk. Phase 0 mirrors the ring pass, phases 1 and 2
     * the strict and relaxed random fills, phase 3 the fallback platforms, and phase 4 is the end.
     */
    private static StepResult advanceExtractionPreparation(ServerLevel level, int centerX, int centerZ, BlockPos spawnPos, GameData data, RaidProfile profile, ExtractionConfig config, SharedRaidState shared) {
        int target = pointCount(data, config);
        int maxRadius = profile.zoneRadius();
        int preferredDistance = profile.extractionPreferredDistance();
        switch (shared.extractionPrepPhase) {
            case 0 -> {
                // A phase change uses up a step but tests no candidate.
                if (shared.extractionPrepCursor >= target) {
                    shared.extractionPrepPhase = 1;
                    shared.extractionPrepCursor = 0;
                    return StepResult.PHASE_CHANGED;
                }
                // Same ring formula as ensurePoints, with the cursor as the slot index and the
                // stored start angle as the rotation.
                double angle = shared.extractionPrepStartAngle + Math.PI * 2.0 * shared.extractionPrepCursor / Math.max(1, target);
                int targetX = centerX + (int) Math.round(Math.cos(angle) * preferredDistance);
                int targetZ = centerZ + (int) Math.round(Math.sin(angle) * preferredDistance);
                BlockPos pos = findSafePointIncremental(level, centerX, centerZ, targetX, targetZ, spawnPos, data, profile, true, true);
                if (pos == PENDING_POINT) {
                    return StepResult.PENDING;
                }
                shared.extractionPrepCursor++;
                if (pos != null) {
                    data.extractionPoints.add(extractionPoint(pos));
                    return StepResult.ADDED;
                }
                return StepResult.ADVANCED;
            }
            case 1, 2 -> {
                int cap = shared.extractionPrepPhase == 1 ? STRICT_FILL_ATTEMPTS : RELAXED_FILL_ATTEMPTS;
                if (shared.extractionPrepCursor >= cap) {
                    shared.extractionPrepPhase++;
                    shared.extractionPrepCursor = 0;
                    return StepResult.PHASE_CHANGED;
                }
                // Targets come from a seed built from session, difficulty, phase and attempt
                // instead of the level's random source, so an attempt retried after a pending
                // chunk tests the same spot.
                long seed = extractionAttemptSeed(data, shared.extractionPrepPhase, shared.extractionPrepCursor);
                // High and low seed bits give separate offsets; floorMod keeps negative values in
                // range, so with maxRadius 100 the value lies in 0..200 and the offset in
                // -100..100.
                int targetX = centerX + Math.floorMod((int) (seed >>> 16), maxRadius * 2 + 1) - maxRadius;
                int targetZ = centerZ + Math.floorMod((int) seed, maxRadius * 2 + 1) - maxRadius;
                // Phase 1 enforces distance from spawn; phase 2 drops it but still enforces
                // spacing and the center ring.
                BlockPos pos = findSafePointIncremental(level, centerX, centerZ, targetX, targetZ, spawnPos, data, profile, shared.extractionPrepPhase == 1, true);
                if (pos == PENDING_POINT) {
                    return StepResult.PENDING;
                }
                shared.extractionPrepCursor++;
                if (pos != null) {
                    data.extractionPoints.add(extractionPoint(pos));
                    return StepResult.ADDED;
                }
                return StepResult.ADVANCED;
            }
            default -> {
                // Up to six platform attempts per point; Math.max keeps at least one attempt.
                int fallbackCap = Math.max(1, target * 6);
                if (shared.extractionPrepCursor >= fallbackCap) {
                    // Phase 4 is final here; preparePointsIncremental restarts preparation if the
                    // target is still unmet.
                    shared.extractionPrepPhase = 4;
                    return StepResult.PHASE_CHANGED;
                }
                double angle = shared.extractionPrepStartAngle + Math.PI * 2.0 * shared.extractionPrepCursor / Math.max(1, target);
                int targetX = centerX + (int) Math.round(Math.cos(angle) * preferredDistance);
                int targetZ = centerZ + (int) Math.round(Math.sin(angle) * preferredDistance);
                BlockPos pos = createFallbackPlatformIncremental(level, centerX, centerZ, targetX, targetZ, spawnPos, data, profile);
                if (pos == PENDING_POINT) {
                    return StepResult.PENDING;
                }
                shared.extractionPrepCursor++;
                if (pos != null) {
                    data.extractionPoints.add(extractionPoint(pos));
                    return StepResult.ADDED;
                }
                return StepResult.ADVANCED;
            }
        }
    }

    /**
     * Random fill used by ensurePoints: targets are drawn across the square zone from the level's
     * random source, first with the spawn-distance rule and then without, each pass stopping at
     * its attempt cap or once the target is reached.
     */
    private static void fillMissingPoints(ServerLevel level, int centerX, int centerZ, BlockPos playerPos, GameData data, RaidProfile profile, ExtractionConfig config) {
        int maxRadius = profile.zoneRadius();
        int target = pointCount(data, config);
        for (int i = 0; data.extractionPoints.size() < target && i < STRICT_FILL_ATTEMPTS; i++) {
            // Subtracting maxRadius centers the random offset on the map center, so targets cover
            // the whole square zone.
            int targetX = centerX + level.f_46441_.m_188503_(maxRadius * 2 + 1) - maxRadius;
            int targetZ = centerZ + level.f_46441_.m_188503_(maxRadius * 2 + 1) - maxRadius;
            BlockPos pos = findSafePoint(level, centerX, centerZ, targetX, targetZ, playerPos, data, profile, true, true);
            if (pos != null) {
                data.extractionPoints.add(extractionPoint(pos));
            }
        }
        // Relaxed pass: the same random targets but with requirePlayerDistance false.
        for (int i = 0; data.extractionPoints.size() < target && i < RELAXED_FILL_ATTEMPTS; i++) {
            int targetX = centerX + level.f_46441_.m_188503_(maxRadius * 2 + 1) - maxRadius;
            int targetZ = centerZ + level.f_46441_.m_188503_(maxRadius * 2 + 1) - maxRadius;
            BlockPos pos = findSafePoint(level, centerX, centerZ, targetX, targetZ, playerPos, data, profile, false, true);
            if (pos != null) {
                data.extractionPoints.add(extractionPoint(pos));
            }
        }
    }

    /**
     * Searches outward from the target in square rings on a 16-block grid and returns the first
     * loaded, safe surface position that passes the distance rules, or null. A column that is not
     * loaded ends the whole search with null after its chunk has been requested, so this pass
     * never waits on chunk loading.
     */
    private static BlockPos findSafePoint(ServerLevel level, int centerX, int centerZ, int targetX, int targetZ, BlockPos playerPos, GameData data, RaidProfile profile, boolean requirePlayerDistance, boolean requirePointDistance) {
        // Search reach is the zone radius capped at the larger of 96 and the spacing; zone 300
        // with spacing 120 gives 120, so rings at 0, 16, ..., 112.
        int maxRadius = Math.min(profile.zoneRadius(), Math.max(96, profile.extractionMinSpacing()));
        for (int radius = 0; radius <= maxRadius; radius += 16) {
            for (int ox = -radius; ox <= radius; ox += 16) {
                for (int oz = -radius; oz <= radius; oz += 16) {
                    // Only border cells of each ring are tested, since inner cells belonged to
                    // smaller rings; at radius 16 that leaves the 8 cells around the target.
                    if (radius != 0 && Math.abs(ox) != radius && Math.abs(oz) != radius) {
                        continue;
                    }
                    int x = targetX + ox;
                    int z = targetZ + oz;
                    // Cells outside the square zone are skipped before any chunk is requested for
                    // them.
                    if (!insideZone(centerX, centerZ, x, z, profile.zoneRadius())) {
                        continue;
                    }
                    if (!requestLoadedColumn(level, x, z, extractionTicketId(data, x, z))) {
                        return null;
                    }
                    BlockPos pos = LootRunMod.safeSurfacePos(level, x, z);
                    if (pos == null) {
                        continue;
                    }
                    if (requirePlayerDistance && !farEnoughFromPlayer(pos, playerPos, profile)) {
                        continue;
                    }
                    // Spacing from other points is checked before the center ring; both must pass
                    // for the position to be returned.
                    if (!requirePointDistance || farEnoughFromOtherPoints(pos, data, profile)) {
                        if (farEnoughFromCenter(pos, centerX, centerZ, profile)) {
                            return pos;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same ring search as findSafePoint, but an unloaded column returns PENDING_POINT so the step
     * is retried later instead of losing the candidate.
     */
    private static BlockPos findSafePointIncremental(ServerLevel level, int centerX, int centerZ, int targetX, int targetZ, BlockPos spawnPos, GameData data, RaidProfile profile, boolean requirePlayerDistance, boolean requirePointDistance) {
        int maxRadius = Math.min(profile.zoneRadius(), Math.max(96, profile.extractionMinSpacing()));
        for (int radius = 0; radius <= maxRadius; radius += 16) {
            for (int ox = -radius; ox <= radius; ox += 16) {
                for (int oz = -radius; oz <= radius; oz += 16) {
                    if (radius != 0 && Math.abs(ox) != radius && Math.abs(oz) != radius) {
                        continue;
                    }
                    int x = targetX + ox;
                    int z = targetZ + oz;
                    if (!insideZone(centerX, centerZ, x, z, profile.zoneRadius())) {
                        continue;
                    }
                    if (!requestLoadedColumn(level, x, z, extractionTicketId(data, x, z))) {
                        return PENDING_POINT;
                    }
                    BlockPos pos = LootRunMod.safeSurfacePos(level, x, z);
                    if (pos == null) {
                        continue;
                    }
                    if (requirePlayerDistance && !farEnoughFromPlayer(pos, spawnPos, profile)) {
                        continue;
                    }
                    if (!requirePointDistance || farEnoughFromOtherPoints(pos, data, profile)) {
                        if (farEnoughFromCenter(pos, centerX, centerZ, profile)) {
                            return pos;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Last synchronous pass: if natural search left points missing, builds platforms at ring
     * angles, trying at most six times the target count of angles.
     */
    private static void createFallbackPlatforms(ServerLevel level, int centerX, int centerZ, BlockPos playerPos, GameData data, RaidProfile profile, ExtractionConfig config) {
        int target = pointCount(data, config);
        if (data.extractionPoints.size() >= target) {
            return;
        }
        double angleOffset = level.f_46441_.m_188500_() * Math.PI * 2.0;
        int angleIndex = 0;
        int targetDistance = profile.extractionPreferredDistance();
        while (data.extractionPoints.size() < target && angleIndex < target * 6) {
            // Math.max only guards the division; target is at least one here because the count
            // check above already passed.
            double angle = angleOffset + Math.PI * 2.0 * angleIndex / Math.max(1, target);
            int targetX = centerX + (int) Math.round(Math.cos(angle) * targetDistance);
            int targetZ = centerZ + (int) Math.round(Math.sin(angle) * targetDistance);
            BlockPos pos = createFallbackPlatform(level, centerX, centerZ, targetX, targetZ, playerPos, data, profile);
            if (pos != null) {
                data.extractionPoints.add(extractionPoint(pos));
            }
            angleIndex++;
        }
    }

    /**
     * Builds a 7x7 floor at the target with air cleared above it, so a point can exist where no
     * safe natural surface was found. Zone, loaded column and every distance rule are checked
     * first, and all 49 columns must be loaded before any block is written, so a platform is never
     * left half-built.
     */
    private static BlockPos createFallbackPlatform(ServerLevel level, int centerX, int centerZ, int targetX, int targetZ, BlockPos playerPos, GameData data, RaidProfile profile) {
        if (!insideZone(centerX, centerZ, targetX, targetZ, profile.zoneRadius())) {
            return null;
        }
        if (!requestLoadedColumn(level, targetX, targetZ, extractionTicketId(data, targetX, targetZ))) {
            return null;
        }
        // The height is taken before the distance checks; only horizontal distances depend on it.
        int surfaceY = fallbackExtractionY(level, targetX, targetZ);
        BlockPos center = new BlockPos(targetX, surfaceY, targetZ);
        if (!farEnoughFromPlayer(center, playerPos, profile)) {
            return null;
        }
        if (!farEnoughFromOtherPoints(center, data, profile)) {
            return null;
        }
        if (!farEnoughFromCenter(center, centerX, centerZ, profile)) {
            return null;
        }
        // Every floor column is loaded, or its chunk requested, before any block changes.
        for (int ox = -3; ox <= 3; ox++) {
            for (int oz = -3; oz <= 3; oz++) {
                if (!requestLoadedColumn(level, targetX + ox, targetZ + oz, extractionTicketId(data, targetX + ox, targetZ + oz))) {
                    return null;
                }
            }
        }
        for (int ox = -3; ox <= 3; ox++) {
            for (int oz = -3; oz <= 3; oz++) {
                BlockPos support = center.m_7918_(ox, -1, oz);
                // The outer ring, where either offset is 3, gets one block type and the inner 5x5
                // another.
                BlockState floor = Math.abs(ox) == 3 || Math.abs(oz) == 3
                    ? Blocks.f_152589_.m_49966_()
                    : Blocks.f_152555_.m_49966_();
                level.m_7731_(support, floor, 3);
                // Clears four blocks above each floor block, from the point's own height up to
                // three above it, giving players standing room.
                for (int oy = 0; oy <= 3; oy++) {
                    level.m_7731_(support.m_6630_(1 + oy), Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
        // The block straight under the center is set last, overriding the floor block placed
        // there.
        level.m_7731_(center.m_7495_(), Blocks.f_50504_.m_49966_(), 3);
        return center;
    }

    /**
     * Incremental twin of createFallbackPlatform: unloaded chunks return PENDING_POINT instead of
     * null, so the step retries the same angle rather than discarding it.
     */
    private static BlockPos createFallbackPlatformIncremental(ServerLevel level, int centerX, int centerZ, int targetX, int targetZ, BlockPos spawnPos, GameData data, RaidProfile profile) {
        if (!insideZone(centerX, centerZ, targetX, targetZ, profile.zoneRadius())) {
            return null;
        }
        if (!requestLoadedColumn(level, targetX, targetZ, extractionTicketId(data, targetX, targetZ))) {
            return PENDING_POINT;
        }
        int surfaceY = fallbackExtractionY(level, targetX, targetZ);
        BlockPos center = new BlockPos(targetX, surfaceY, targetZ);
        if (!farEnoughFromPlayer(center, spawnPos, profile)) {
            return null;
        }
        if (!farEnoughFromOtherPoints(center, data, profile)) {
            return null;
        }
        if (!farEnoughFromCenter(center, centerX, centerZ, profile)) {
            return null;
        }
        for (int ox = -3; ox <= 3; ox++) {
            for (int oz = -3; oz <= 3; oz++) {
                if (!requestLoadedColumn(level, targetX + ox, targetZ + oz, extractionTicketId(data, targetX + ox, targetZ + oz))) {
                    return PENDING_POINT;
                }
            }
        }
        for (int ox = -3; ox <= 3; ox++) {
            for (int oz = -3; oz <= 3; oz++) {
                BlockPos support = center.m_7918_(ox, -1, oz);
                BlockState floor = Math.abs(ox) == 3 || Math.abs(oz) == 3
                    ? Blocks.f_152589_.m_49966_()
                    : Blocks.f_152555_.m_49966_();
                level.m_7731_(support, floor, 3);
                for (int oy = 0; oy <= 3; oy++) {
                    level.m_7731_(support.m_6630_(1 + oy), Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
        level.m_7731_(center.m_7495_(), Blocks.f_50504_.m_49966_(), 3);
        return center;
    }

    /**
     * Chooses the platform height: in the level matched by the first check, 80 capped eight below
     * the build top; with the column unloaded, 72 clamped into the world; otherwise two above the
     * heightmap top, e.g. a top at 64 gives 66, clamped to at least four above the floor and eight
     * below the top.
     */
    private static int fallbackExtractionY(ServerLevel level, int x, int z) {
        if (level.m_46472_().equals(Level.f_46429_)) {
            return Math.min(80, level.m_151558_() - 8);
        }
        // Reading the heightmap needs the column's chunk; an unloaded column falls back to the
        // fixed default.
        if (!RaidMapService.isColumnLoaded(level, x, z)) {
            return Math.max(level.m_141937_() + 4, Math.min(level.m_151558_() - 8, 72));
        }
        BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, level.m_141937_(), z));
        int y = top.m_123342_() + 2;
        return Math.max(level.m_141937_() + 4, Math.min(level.m_151558_() - 8, y));
    }

    /**
     * Horizontal spacing check against every point already chosen, ignoring Y. Squared distances
     * avoid a square root: spacing 120 needs dx² + dz² of at least 14400.
     */
    private static boolean farEnoughFromOtherPoints(BlockPos pos, GameData data, RaidProfile profile) {
        int minSpacing = profile.extractionMinSpacing();
        double minDistanceSq = minSpacing * minSpacing;
        for (GameData.ExtractionPoint point : data.extractionPoints) {
            double dx = pos.m_123341_() - point.x;
            double dz = pos.m_123343_() - point.z;
            if (dx * dx + dz * dz < minDistanceSq) {
                return false;
            }
        }
        return true;
    }

    /**
     * Horizontal distance from the spawn or player position must reach
     * extractionMinDistanceFromSpawn; exactly equal passes.
     */
    private static boolean farEnoughFromPlayer(BlockPos pos, BlockPos playerPos, RaidProfile profile) {
        double dx = pos.m_123341_() - playerPos.m_123341_();
        double dz = pos.m_123343_() - playerPos.m_123343_();
        int required = profile.extractionMinDistanceFromSpawn();
        return dx * dx + dz * dz >= required * required;
    }

    /**
     * Accepts positions in a ring around the center, with distance between extractionMinDistance
     * and extractionMaxDistance inclusive; with min 100 and max 250, a point 80 blocks out fails.
     * The double casts keep the squared limits from int overflow.
     */
    private static boolean farEnoughFromCenter(BlockPos pos, int centerX, int centerZ, RaidProfile profile) {
        double dx = pos.m_123341_() - centerX;
        double dz = pos.m_123343_() - centerZ;
        double distSq = dx * dx + dz * dz;
        int minDistance = profile.extractionMinDistance();
        int maxDistance = profile.extractionMaxDistance();
        return distSq >= (double) minDistance * minDistance && distSq <= (double) maxDistance * maxDistance;
    }

    /**
     * Portal raids count as usable only with no points; otherwise the center must be set and the
     * list must pass the rule check against it.
     */
    static boolean pointsAreUsable(GameData data, ExtractionConfig config) {
        if (usesDragonPortalExtraction(data)) {
            return data.extractionPoints.isEmpty();
        }
        return data.raidMapCenterSet && pointsAreUsable(data.extractionPoints, data.raidDifficulty(), data.raidMapCenterX, data.raidMapCenterZ, config);
    }

    /**
     * Validates a list against the generation rules: exact count, inside the square zone, inside
     * the center ring and pairwise spacing; distance from spawn is not checked. A null list is
     * unusable, and each pair is compared once.
     */
    static boolean pointsAreUsable(List<GameData.ExtractionPoint> points, int difficulty, int centerX, int centerZ, ExtractionConfig config) {
        RaidProfile profile = RaidProfile.forDifficulty(difficulty);
        if (points == null || points.size() != pointCount(difficulty, config)) {
            return false;
        }
        int minDistance = profile.extractionMinSpacing();
        double minDistanceSq = minDistance * minDistance;
        for (int i = 0; i < points.size(); i++) {
            GameData.ExtractionPoint point = points.get(i);
            if (!insideZone(centerX, centerZ, point.x, point.z, profile.zoneRadius())
                || !farEnoughFromCenter(new BlockPos(point.x, point.y, point.z), centerX, centerZ, profile)) {
                return false;
            }
            for (int j = i + 1; j < points.size(); j++) {
                GameData.ExtractionPoint other = points.get(j);
                double dx = point.x - other.x;
                double dz = point.z - other.z;
                if (dx * dx + dz * dz < minDistanceSq) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Square test, not a circle: a point r blocks out on both axes is still inside, about 1.41
     * times r from the center.
     */
    private static boolean insideZone(int centerX, int centerZ, int x, int z, int radius) {
        return Math.abs(x - centerX) <= radius && Math.abs(z - centerZ) <= radius;
    }

    /**
     * Portal raids need no points; null data is treated as difficulty 4.
     */
    static int pointCount(GameData data, ExtractionConfig config) {
        if (usesDragonPortalExtraction(data)) {
            return 0;
        }
        return pointCount(data == null ? 4 : data.raidDifficulty(), config);
    }

    /**
     * Difficulties that clamp to 1 or lower get a single point; higher ones use the configured
     * count, never less than 1.
     */
    static int pointCount(int difficulty, ExtractionConfig config) {
        if (RaidDifficultyMath.clamp(difficulty) <= 1) {
            return 1;
        }
        return Math.max(1, config.pointCount);
    }

    /**
     * Portal raids are always ready; otherwise the list must be non-empty and every point unused
     * with its carpet flagged as placed.
     */
    static boolean carpetsReady(GameData data, ExtractionConfig config) {
        if (usesDragonPortalExtraction(data)) {
            return true;
        }
        if (data.extractionPoints.isEmpty()) {
            return false;
        }
        for (GameData.ExtractionPoint point : data.extractionPoints) {
            if (point.used || !point.carpetPlaced) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds new point objects and new position lists, so shared and per-player lists never share
     * mutable point state.
     */
    static List<GameData.ExtractionPoint> copyPoints(List<GameData.ExtractionPoint> source) {
        List<GameData.ExtractionPoint> out = new ArrayList<>();
        for (GameData.ExtractionPoint original : source) {
            GameData.ExtractionPoint copy = new GameData.ExtractionPoint(original.id, original.x, original.y, original.z);
            copy.guardsRolled = original.guardsRolled;
            copy.used = original.used;
            copy.carpetPlaced = original.carpetPlaced;
            copy.carpetPositions = new ArrayList<>(original.carpetPositions);
            out.add(copy);
        }
        return out;
    }

    /**
     * Prefers the shared raid's points once they are ready, then the player's own points, else an
     * empty immutable list; non-empty results are copies.
     */
    static List<GameData.ExtractionPoint> visiblePoints(ServerPlayer player, GameData data) {
        if (data == null) {
            return List.of();
        }
        // A null player passes a null server to the lookup.
        SharedRaidState shared = RaidSessionService.peekSharedRaid(
            player == null ? null : player.m_20194_(),
            data.sessionId,
            visibleLevelId(data),
            data.raidDifficulty()
        );
        if (shared != null && shared.extractionPointsReady) {
            return copyPoints(shared.extractionPoints);
        }
        if (data.extractionPoints != null && !data.extractionPoints.isEmpty()) {
            return copyPoints(data.extractionPoints);
        }
        return List.of();
    }

    /**
     * Marks each unused point that has no carpet yet with a ring at config.radius, recording every
     * placed or already present position for cleanup. A point is flagged placed only after a pass
     * in which all its ring columns were loaded, otherwise it is revisited next call. Returns
     * whether anything changed, except the dragon branch, which always returns true.
     */
    static boolean placeCarpets(ServerLevel level, GameData data, ExtractionConfig config) {
        // Dragon-battle raids in the level matched here place no blocks; their points are only
        // flagged placed with their position lists emptied.
        if (isDragonBattleRaid(data) && level.m_46472_().equals(Level.f_46430_)) {
            boolean changed = false;
            for (GameData.ExtractionPoint point : data.extractionPoints) {
                if (!point.carpetPlaced || (point.carpetPositions != null && !point.carpetPositions.isEmpty())) {
                    point.carpetPlaced = true;
                    if (point.carpetPositions != null) {
                        point.carpetPositions.clear();
                    }
                    changed = true;
                }
            }
            if (changed) {
                data.save();
            }
            return true;
        }
        boolean changed = false;
        boolean customDimension = CustomMapManager.isCustomDimension(level.m_46472_());
        for (GameData.ExtractionPoint point : data.extractionPoints) {
            if (point.used || point.carpetPlaced) {
                continue;
            }
            // An unloaded center column skips the point for now; its chunk has been requested for
            // a later call.
            if (!requestLoadedColumn(level, point.x, point.z, point.hashCode())) {
                continue;
            }
            BlockPos surface = customDimension
                ? customExtractionSurfacePos(level, new BlockPos(point.x, point.y, point.z))
                : extractionSurfacePos(level, point.x, point.z);
            if (surface == null) {
                continue;
            }
            // The point's Y is updated to the found surface, so later checks and guard spawns use
            // the real ground height.
            point.y = surface.m_123342_();
            // The ring radius is the configured radius rounded, but at least 2.
            int radius = Math.max(2, (int) Math.round(config.radius));
            boolean pending = false;
            for (int ox = -radius; ox <= radius; ox++) {
                for (int oz = -radius; oz <= radius; oz++) {
                    double dist = Math.sqrt(ox * ox + oz * oz);
                    // Keeps cells within 0.45 of the radius, a one-block outline: with radius 3,
                    // (3,0) at 3.0 and (2,2) at about 2.83 stay, while (1,1) at about 1.41 is
                    // skipped.
                    if (dist < radius - 0.45 || dist > radius + 0.45) {
                        continue;
                    }
                    int x = point.x + ox;
                    int z = point.z + oz;
                    // The salt mixes the point's hash with the offset so neighbouring ring cells
                    // request separate tickets.
                    if (!requestLoadedColumn(level, x, z, point.hashCode() ^ (ox * 31 + oz))) {
                        pending = true;
                        continue;
                    }
                    // Custom dimensions keep the point's configured height instead of searching
                    // each cell's surface.
                    BlockPos base = customDimension ? new BlockPos(x, point.y, z) : extractionSurfacePos(level, x, z);
                    if (base == null) {
                        continue;
                    }
                    BlockPos pos = carpetPlacementPos(level, base);
                    // A marker already there is recorded too, so cleanup removes it; contains
                    // prevents duplicate entries.
                    if (level.m_8055_(pos).m_60713_(Blocks.f_50350_)) {
                        String key = LootRunMod.posKey(pos);
                        if (!point.carpetPositions.contains(key)) {
                            point.carpetPositions.add(key);
                            changed = true;
                        }
                        continue;
                    }
                    BlockState carpet = Blocks.f_50350_.m_49966_();
                    BlockState current = level.m_8055_(pos);
                    // Only air or ground cover is replaced, and only where the marker state
                    // reports it can stay; other cells are skipped and are not retried once the
                    // point is flagged placed.
                    if ((current.m_60795_() || isSurfaceCover(current)) && carpet.m_60710_(level, pos)) {
                        level.m_7731_(pos, carpet, 3);
                        point.carpetPositions.add(LootRunMod.posKey(pos));
                        changed = true;
                    }
                }
            }
            // With any ring column still unloaded the point stays unplaced, and the next call
            // rebuilds its ring while reusing recorded positions.
            if (!pending) {
                point.carpetPlaced = true;
                changed = true;
            }
        }
        if (changed) {
            data.save();
        }
        return changed;
    }

    /**
     * Returns the heightmap top when standing there is safe, else a searched safe spot, else the
     * heightmap top anyway; null comes only from an unloaded column or a failed search in the
     * level matched below.
     */
    private static BlockPos extractionSurfacePos(ServerLevel level, int x, int z) {
        // This salt depends only on chunk coordinates, unlike extractionTicketId, which also mixes
        // in the session.
        if (!requestLoadedColumn(level, x, z, 31 * (x >> 4) + (z >> 4))) {
            return null;
        }
        if (level.m_46472_().equals(Level.f_46429_)) {
            // In this dimension the heightmap top is not a usable surface, so search for a safe standing spot.
            return LootRunMod.safeSurfacePos(level, x, z);
        }
        BlockPos surface = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, level.m_141937_(), z));
        if (LootRunMod.isSafeStandingPos(level, surface)) {
            return surface;
        }
        BlockPos safe = LootRunMod.safeSurfacePos(level, x, z);
        return safe != null ? safe : surface;
    }

    /**
     * Scans downward from 8 above the configured height to 96 below it, within world limits, and
     * returns the first safe standing position; a configured Y of 70 scans 78 down to -26. If none
     * is found, the configured position is returned.
     */
    private static BlockPos customExtractionSurfacePos(ServerLevel level, BlockPos configured) {
        if (configured == null) {
            return null;
        }
        if (!requestLoadedColumn(level, configured.m_123341_(), configured.m_123343_(), configured.hashCode())) {
            return null;
        }
        int minY = Math.max(level.m_141937_() + 1, configured.m_123342_() - 96);
        int maxY = Math.min(level.m_151558_() - 2, configured.m_123342_() + 8);
        for (int y = maxY; y >= minY; y--) {
            BlockPos pos = new BlockPos(configured.m_123341_(), y, configured.m_123343_());
            if (LootRunMod.isSafeStandingPos(level, pos)) {
                return pos;
            }
        }
        return LootRunMod.isSafeStandingPos(level, configured) ? configured : configured;
    }

    /**
     * Block types that carpet placement treats as replaceable ground cover.
     */
    private static boolean isSurfaceCover(BlockState state) {
        return state.m_60713_(Blocks.f_50125_)
            || state.m_60713_(Blocks.f_50034_)
            || state.m_60713_(Blocks.f_50359_)
            || state.m_60713_(Blocks.f_50035_)
            || state.m_60713_(Blocks.f_50360_)
            || state.m_60713_(Blocks.f_50191_)
            || state.m_60713_(Blocks.f_50702_)
            || state.m_60713_(Blocks.f_50703_)
            || state.m_60713_(Blocks.f_50704_)
            || state.m_60713_(Blocks.f_50653_)
            || state.m_60713_(Blocks.f_152538_)
            || state.m_60713_(Blocks.f_152539_);
    }

    /**
     * When the block under the surface position is cover, the marker replaces that cover instead
     * of floating a block above it.
     */
    private static BlockPos carpetPlacementPos(ServerLevel level, BlockPos surfaceAir) {
        BlockPos below = surfaceAir.m_7495_();
        return isSurfaceCover(level.m_8055_(below)) ? below : surfaceAir;
    }

    /**
     * Removes recorded markers for every point in this level; afterwards each point is also used,
     * not placed, with an empty position list.
     */
    static void cleanupCarpets(ServerLevel level, GameData data) {
        for (GameData.ExtractionPoint point : data.extractionPoints) {
            cleanupPointCarpets(level, point);
        }
    }

    /**
     * Without a server reference only the player's current level is cleaned; otherwise each level
     * the server lists is cleaned with the same point list.
     */
    static void cleanupCarpetsEverywhere(ServerPlayer player, GameData data) {
        if (player.m_20194_() == null) {
            cleanupCarpets(player.m_284548_(), data);
            return;
        }
        for (ServerLevel level : player.m_20194_().m_129785_()) {
            cleanupCarpets(level, data);
        }
    }

    /**
     * Discards every tracked guard by UUID across server levels, skipping strings that do not
     * parse; the UUID list itself is not cleared here.
     */
    static void cleanupSpawnedGuards(ServerPlayer player, GameData data) {
        if (player.m_20194_() == null || data.spawnedEntityUuids.isEmpty()) {
            return;
        }
        for (String raw : new ArrayList<>(data.spawnedEntityUuids)) {
            UUID id;
            try {
                id = UUID.fromString(raw);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            for (ServerLevel level : player.m_20194_().m_129785_()) {
                // Each UUID is looked up level by level, stopping at the first level that has the
                // entity.
                Entity entity = level.m_8791_(id);
                if (entity != null) {
                    entity.m_146870_();
                    break;
                }
            }
        }
    }

    /**
     * Only positions still holding the marker block are set to air, so blocks players have since
     * changed stay put; a null list is replaced by an empty one first.
     */
    private static void cleanupPointCarpets(ServerLevel level, GameData.ExtractionPoint point) {
        if (point.carpetPositions == null) {
            point.carpetPositions = new ArrayList<>();
        }
        for (String posKey : point.carpetPositions) {
            BlockPos pos = LootRunMod.parsePosKey(posKey);
            if (pos == null) {
                continue;
            }
            if (level.m_8055_(pos).m_60713_(Blocks.f_50350_)) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
        }
        point.carpetPositions.clear();
        point.carpetPlaced = false;
        // Cleaned points count as used, so pointPlayerIsInside and placeCarpets skip them
        // afterwards.
        point.used = true;
    }

    /**
     * Rolls guards once per point when a player comes within 72 blocks horizontally; does nothing
     * when guards are disabled, for difficulty 1 or lower, or under server load. The shared roll
     * set makes each point roll once per raid across players: a point already rolled elsewhere is
     * only marked here.
     */
    static void maybeSpawnGuards(ServerLevel level, ServerPlayer player, GameData data, ExtractionConfig config, SharedRaidState shared) {
        if (!config.extractionGuardsEnabled || RaidDifficultyMath.clamp(data.raidDifficulty()) <= 1 || LootRunServerLoad.busy()) {
            return;
        }
        boolean changed = false;
        for (GameData.ExtractionPoint point : data.extractionPoints) {
            if (point.guardsRolled) {
                continue;
            }
            String rollKey = guardRollKey(point);
            if (shared != null && shared.extractionGuardRolls.contains(rollKey)) {
                point.guardsRolled = true;
                changed = true;
                continue;
            }
            // Passing the player's own Y makes this a horizontal distance.
            double distanceSq = player.m_20275_(point.x + 0.5, player.m_20186_(), point.z + 0.5);
            if (distanceSq > 72.0 * 72.0) {
                continue;
            }
            // The point is marked before the chance roll, so a failed roll is final and no later
            // approach rolls again.
            point.guardsRolled = true;
            if (shared != null) {
                shared.extractionGuardRolls.add(rollKey);
            }
            if (shared != null) {
                RaidSessionService.markSharedStateDirty(level.m_7654_());
            }
            changed = true;
            // Guards spawn only when the random value does not exceed guardSpawnChance.
            if (level.f_46441_.m_188500_() <= config.guardSpawnChance) {
                spawnGuards(level, data, point, config);
            }
        }
        if (changed) {
            data.save();
        }
    }

    /**
     * The key uses coordinates rather than the point id, so separate copies of the same point
     * share one roll.
     */
    private static String guardRollKey(GameData.ExtractionPoint point) {
        return point.x + "," + point.y + "," + point.z;
    }

    /**
     * Spawns between guardMinCount and guardMaxCount guards at random angles five blocks from the
     * point; each living guard is tracked by UUID for cleanup, named, and given two effects
     * lasting 20 * 300 ticks.
     */
    private static void spawnGuards(ServerLevel level, GameData data, GameData.ExtractionPoint point, ExtractionConfig config) {
        if (config.guardMaxCount <= 0) {
            return;
        }
        int count = config.guardMinCount + level.f_46441_.m_188503_(config.guardMaxCount - config.guardMinCount + 1);
        for (int i = 0; i < count; i++) {
            EntityType<?> type = ExtractionGuardCompat.selectType(level, config);
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            int x = point.x + (int) Math.round(Math.cos(angle) * 5.0);
            int z = point.z + (int) Math.round(Math.sin(angle) * 5.0);
            // Falls back to the point's stored height when no surface position is available.
            BlockPos pos = extractionSurfacePos(level, x, z);
            if (pos == null) {
                pos = new BlockPos(x, point.y, z);
            }
            Entity entity = type.m_262496_(level, pos, MobSpawnType.SPAWN_EGG);
            // Non-living or missing spawn results are neither tracked nor given effects.
            if (entity instanceof LivingEntity living) {
                data.spawnedEntityUuids.add(living.m_20148_().toString());
                living.m_6593_(Text.tr(Text.key("entity.extraction_guard")));
                living.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 20 * 300, 1));
                living.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 20 * 300, 0));
            }
        }
    }

    /**
     * Uses two radii measured to the block center: within radius minus 0.65 (at least 1) always
     * counts, and out to radius plus 0.65 counts only when the player is not on a recorded marker.
     * With radius 4, 3.35 blocks always counts and 4.65 counts off the markers. Used points are
     * skipped and the first match is returned.
     */
    static GameData.ExtractionPoint pointPlayerIsInside(ServerPlayer player, GameData data, ExtractionConfig config) {
        double silentRadiusSq = Math.max(1.0, config.radius - 0.65) * Math.max(1.0, config.radius - 0.65);
        double carpetRadiusSq = (config.radius + 0.65) * (config.radius + 0.65);
        for (GameData.ExtractionPoint point : data.extractionPoints) {
            if (point.used) {
                continue;
            }
            double dx = player.m_20185_() - (point.x + 0.5);
            double dz = player.m_20189_() - (point.z + 0.5);
            double distSq = dx * dx + dz * dz;
            if (distSq <= silentRadiusSq) {
                return point;
            }
            if (distSq <= carpetRadiusSq && !isOnRecordedCarpet(point, player.m_20183_(), player.m_20183_().m_7495_())) {
                return point;
            }
        }
        return null;
    }

    /**
     * Checks both the player's block and the one below, so standing in or on a marker is detected.
     */
    private static boolean isOnRecordedCarpet(GameData.ExtractionPoint point, BlockPos feet, BlockPos below) {
        if (point.carpetPositions == null) {
            return false;
        }
        return point.carpetPositions.contains(LootRunMod.posKey(feet))
            || point.carpetPositions.contains(LootRunMod.posKey(below));
    }

    /**
     * True only for a dragon-battle raid whose player is in the level compared here and stands in
     * or on the portal block checked.
     */
    static boolean isDragonPortalExtractionAttempt(ServerPlayer player, GameData data) {
        if (player == null || data == null || !isDragonBattleRaid(data) || !player.m_284548_().m_46472_().equals(Level.f_46430_)) {
            return false;
        }
        BlockPos feet = player.m_20183_();
        return isDragonExtractionPortalBlock(player.m_284548_(), feet) || isDragonExtractionPortalBlock(player.m_284548_(), feet.m_7495_());
    }

    /**
     * The current map id wins; the pending one is used when the current id is null or blank.
     */
    static boolean isDragonBattleRaid(GameData data) {
        if (data == null) {
            return false;
        }
        String mapId = data.currentRaidMapId == null || data.currentRaidMapId.isBlank()
            ? data.pendingRaidMapId
            : data.currentRaidMapId;
        return ExtractionDimensions.isDragonBattleEntry(mapId);
    }

    static boolean usesDragonPortalExtraction(GameData data) {
        return data != null && data.effectiveExtractionMode().usesDragonPortal();
    }

    private static boolean isDragonExtractionPortalBlock(ServerLevel level, BlockPos pos) {
        return level != null && pos != null && level.m_8055_(pos).m_60713_(Blocks.f_50257_);
    }

    /**
     * Always requests a ticket for the column's chunk before checking, so repeated calls end up
     * loading it, and returns whether the column is loaded now. x >> 4 rounds toward negative
     * infinity, so x = -1 maps to chunk -1.
     */
    private static boolean requestLoadedColumn(ServerLevel level, int x, int z, int salt) {
        if (level == null) {
            return false;
        }
        ChunkPos pos = new ChunkPos(x >> 4, z >> 4);
        RaidMapService.requestChunkTicket(level, pos, salt);
        return RaidMapService.isColumnLoaded(level, x, z);
    }

    /**
     * Combines the session hash with chunk coordinates, so the same chunk in one session always
     * gets the same id while other sessions get different ones.
     */
    private static int extractionTicketId(GameData data, int x, int z) {
        int sessionHash = data == null || data.sessionId == null ? 0 : data.sessionId.hashCode();
        return sessionHash ^ (31 * (x >> 4) + (z >> 4));
    }

    /**
     * Uses the current map, then the pending raid level id, then an empty string.
     */
    private static String visibleLevelId(GameData data) {
        if (data == null) {
            return "";
        }
        if (data.currentMap != null && !data.currentMap.isBlank()) {
            return data.currentMap;
        }
        return data.pendingRaidLevelId == null ? "" : data.pendingRaidLevelId;
    }

    /**
     * Any change in these fields makes preparePointsIncremental throw away partial progress and
     * start again.
     */
    private static String extractionPrepKey(GameData data, ExtractionConfig config, int centerX, int centerZ, int target) {
        return (data.sessionId == null ? "" : data.sessionId)
            + "|"
            + data.raidDifficulty()
            + "|"
            + centerX
            + "|"
            + centerZ
            + "|"
            + target
            + "|"
            + Math.max(1, config == null ? 1 : config.pointCount);
    }

    /**
     * Builds a repeatable 64-bit value from session, difficulty, phase and attempt: inputs are
     * folded in by multiplying by 31, then mixed by xor-shift and multiply rounds so neighbouring
     * attempt numbers give unrelated targets.
     */
    private static long extractionAttemptSeed(GameData data, int phase, int attempt) {
        long seed = 0x9E3779B97F4A7C15L;
        seed = seed * 31 + (data == null || data.sessionId == null ? 0 : data.sessionId.hashCode());
        seed = seed * 31 + (data == null ? 0 : data.raidDifficulty());
        seed = seed * 31 + phase;
        seed = seed * 31 + attempt;
        seed ^= seed >>> 33;
        seed *= 0xff51afd7ed558ccdL;
        seed ^= seed >>> 33;
        seed *= 0xc4ceb9fe1a85ec53L;
        return seed ^ (seed >>> 33);
    }

    /**
     * Makes a new point from the position's coordinates; its other fields start at their defaults.
     */
    private static GameData.ExtractionPoint extractionPoint(BlockPos pos) {
        return new GameData.ExtractionPoint(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /**
     * Outcome of one incremental step: PENDING ends the current call without advancing the cursor,
     * and the other three count toward the per-call cap.
     */
    private enum StepResult {
        ADVANCED,
        ADDED,
        PENDING,
        PHASE_CHANGED
    }
}
