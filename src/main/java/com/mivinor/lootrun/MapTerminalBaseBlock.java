package com.mivinor.lootrun;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Lower half of every two-block terminal. The terminal above (a TerminalBlock of any kind) can
 * only stand on it; this half mirrors those rules, so the pair is placed, used and removed as one.
 */
public class MapTerminalBaseBlock extends Block {
    public MapTerminalBaseBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * A click on the lower half counts as a click on the terminal above, so the whole two-block
     * terminal answers to the player.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        BlockPos above = pos.m_7494_();
        BlockState aboveState = level.m_8055_(above);
        if (aboveState.m_60734_() instanceof TerminalBlock terminal) {
            return terminal.m_6227_(aboveState, level, above, player, hand, hit);
        }
        return InteractionResult.PASS;
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // When the terminal above turns into something else, the base goes too, so no lone base
        // is left standing.
        if (direction == Direction.UP && !(neighborState.m_60734_() instanceof TerminalBlock)) {
            return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a real block change counts. The terminal above is broken without drops, so
        // removing the base never yields a second item.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockPos above = pos.m_7494_();
            if (level.m_8055_(above).m_60734_() instanceof TerminalBlock) {
                level.m_46961_(above, false);
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    /**
     * Never pathfindable, like the terminal above, so mobs route around the pair.
     */
    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return false;
    }
}
