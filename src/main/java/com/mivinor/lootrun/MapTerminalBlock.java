/*
 * Acts as the upper half of a two-block terminal. It draws no model of its own, carries a
 * MapTerminalBlockEntity and depends on a MAP_TERMINAL_BASE block directly below it. When that
 * base goes missing the terminal replaces itself, and when the terminal is removed it takes the
 * base with it.
 */
package com.mivinor.lootrun;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;

import org.jetbrains.annotations.Nullable;

public class MapTerminalBlock extends TerminalBlock implements EntityBlock {
    public MapTerminalBlock(Kind kind, BlockBehaviour.Properties properties) {
        super(kind, properties);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new MapTerminalBlockEntity(pos, state);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // True only when the block directly below is the map terminal base; any other block there
        // fails.
        return level.m_8055_(pos.m_7495_()).m_60713_(LootRunBlocks.MAP_TERMINAL_BASE.get());
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState,
            LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only a change on the DOWN side is checked. If the block below is no longer the base,
        // this position turns into a default state from Blocks, so the upper half does not outlive
        // its base.
        if (direction == Direction.DOWN && !level.m_8055_(pos.m_7495_()).m_60713_(LootRunBlocks.MAP_TERMINAL_BASE.get())) {
            return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // This runs only when the block itself changes, not when newState is the same block with
        // other properties, so a plain state update leaves the base in place. The base is removed
        // before the parent's logic runs.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockPos below = pos.m_7495_();
            if (level.m_8055_(below).m_60713_(LootRunBlocks.MAP_TERMINAL_BASE.get())) {
                level.m_46961_(below, false);
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // Always false, whatever the path computation type.
        return false;
    }
}
