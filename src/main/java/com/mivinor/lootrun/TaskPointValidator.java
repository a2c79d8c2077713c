/*
 * Decides whether a position can host a task point. safeGround checks the block itself: inside the
 * level's bounds and a fully loaded chunk, within a height window that leaves room for the air
 * column, on acceptable ground with free, fluid-free space above. valid adds horizontal spacing
 * from the spawn, extraction points and other tasks, and both return false at the first failed
 * check.
 */
package com.mivinor.lootrun;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class TaskPointValidator {
    private TaskPointValidator() {
    }

    public static boolean valid(ServerLevel level, BlockPos pos, PlacementRule rule, BlockPos spawnPos,
            Collection<BlockPos> extractionPoints, Collection<BlockPos> other) {
        if (!safeGround(level, pos, rule)) {
            return false;
        }
        // Spacing is horizontal only and uses a strict less-than on squares: with radius 10, a
        // point 6 and 8 blocks off (100) is allowed, and a radius of 0 or below never rejects.
        if (spawnPos != null && horizontalDistanceSqr(spawnPos, pos) < square(rule.avoid_spawn_radius)) {
            return false;
        }
        // extractionPoints and other are iterated directly, so they must be non-null; a null entry
        // gives the maximum distance and never rejects.
        for (BlockPos extraction : extractionPoints) {
            if (horizontalDistanceSqr(extraction, pos) < square(rule.avoid_extraction_radius)) {
                return false;
            }
        }
        for (BlockPos existing : other) {
            if (horizontalDistanceSqr(existing, pos) < square(rule.avoid_other_task_radius)) {
                return false;
            }
        }
        return true;
    }

    public static boolean safeGround(ServerLevel level, BlockPos pos, PlacementRule rule) {
        if (pos == null || !level.m_6857_().m_61937_(pos)) {
            return false;
        }
        ChunkPos chunkPos = new ChunkPos(pos);
        if (!RaidMapService.isChunkFullyLoaded(level, chunkPos)) {
            return false;
        }
        // The point must be above the lowest y and below the top minus require_air_above, so the
        // air column fits: a top of 320 with 2 air blocks allows y up to 317.
        if (pos.m_123342_() <= level.m_141937_() || pos.m_123342_() >= level.m_151558_() - rule.require_air_above) {
            return false;
        }
        // Keep points below the Nether roof.
        if (level.m_46472_().equals(Level.f_46429_) && pos.m_123342_() > 124) {
            return false;
        }
        // All ground checks below read this one neighbouring block state.
        BlockPos ground = pos.m_7495_();
        BlockState groundState = level.m_8055_(ground);
        if (groundState.m_60713_(Blocks.f_50752_)) {
            return false;
        }
        if (rule.require_solid_ground && !groundState.m_60783_(level, ground, Direction.UP)) {
            return false;
        }
        // Checks require_air_above blocks (at least one), starting at the point itself, for an
        // empty collision shape and no fluid.
        for (int i = 0; i < Math.max(1, rule.require_air_above); i++) {
            BlockPos air = pos.m_6630_(i);
            if (!level.m_8055_(air).m_60812_(level, air).m_83281_() || !level.m_6425_(air).m_76178_()) {
                return false;
            }
        }
        if (rule.avoid_liquid && !groundState.m_60819_().m_76178_()) {
            return false;
        }
        if (rule.avoid_lava && groundState.m_60819_().m_205070_(FluidTags.f_13132_)) {
            return false;
        }
        // The ground must also not be any of these five block types, besides the one rejected
        // earlier.
        return !groundState.m_60713_(Blocks.f_152499_)
                && !groundState.m_60713_(Blocks.f_50083_)
                && !groundState.m_60713_(Blocks.f_50084_)
                && !groundState.m_60713_(Blocks.f_50128_)
                && !groundState.m_60713_(Blocks.f_50450_);
    }

    private static long horizontalDistanceSqr(BlockPos a, BlockPos b) {
        if (a == null || b == null) {
            // Null yields the largest value so a missing reference point never fails a spacing
            // check.
            return Long.MAX_VALUE;
        }
        long dx = (long) a.m_123341_() - (long) b.m_123341_();
        long dz = (long) a.m_123343_() - (long) b.m_123343_();
        return dx * dx + dz * dz;
    }

    private static long square(int value) {
        // Negative radii count as 0, and the product is done in long so large radii cannot
        // overflow int.
        return (long) Math.max(0, value) * (long) Math.max(0, value);
    }
}
