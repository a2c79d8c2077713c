/*
 * Implements the hideout terminal block, where one class serves four kinds chosen at construction.
 * On the server, using the block dispatches by kind to the stash, trade, raid-choice or task
 * screens, and only inside the HIDEOUT dimension. The block must stand on a MAP_TERMINAL_BASE
 * block: it cannot be placed elsewhere, it is replaced when the base below changes, and removing
 * it breaks the base. It draws no block model and attaches a MapTerminalBlockEntity for every
 * kind.
 */
package com.mivinor.lootrun;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class TerminalBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    private final Kind kind;

    public TerminalBlock(Kind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        // Registers NORTH as the default facing so states built without a placement context still
        // have a value.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    public Kind kind() {
        return kind;
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // The block entity type does not depend on kind, so all four terminals share it.
        return new MapTerminalBlockEntity(pos, state);
    }

    public BlockState m_5573_(BlockPlaceContext context) {
        // Facing is taken from the placement context's direction passed through m_122424_, not
        // left at the NORTH default.
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{FACING});
    }

    public RenderShape m_7514_(BlockState state) {
        // INVISIBLE means the block renderer draws no model for this block.
        return RenderShape.INVISIBLE;
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // On the client side the call reports SUCCESS without acting; all real work happens on the
        // server.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // Outside the hideout, players get a message instead, and the action is consumed so
            // nothing else handles the click.
            if (!level.m_46472_().equals(ExtractionDimensions.HIDEOUT)) {
                serverPlayer.m_5661_(Text.tr(Text.key("message.terminal_hideout_only")), false);
                return InteractionResult.CONSUME;
            }
            switch (this.kind) {
                case STASH -> LootRunMod.openStash(serverPlayer);
                case TRADE -> LootRunMod.useTradeTerminal(serverPlayer);
                case MAP -> LootRunMod.showRaidChoices(serverPlayer);
                // The management flag is true only when the player's m_6144_ check holds and
                // canManageTasks allows that player.
                case TASK -> LootRunNetwork.openTaskTerminal(serverPlayer, true, player.m_6144_() && LootRunNetwork.canManageTasks(serverPlayer));
            }
            return InteractionResult.CONSUME;
        }
        // Only non-ServerPlayer players on the server reach this line.
        return InteractionResult.PASS;
    }

    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // Placement is valid only directly above a terminal base.
        return level.m_8055_(pos.m_7495_()).m_60713_(LootRunBlocks.MAP_TERMINAL_BASE.get());
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only updates from below are checked. When the base is gone, the terminal returns the
        // default state of Blocks.f_50016_ in place of itself.
        if (direction == Direction.DOWN && !level.m_8055_(pos.m_7495_()).m_60713_(LootRunBlocks.MAP_TERMINAL_BASE.get())) {
            return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // State changes within the same block, such as a new facing, skip this. Only a real
        // removal breaks the base below, passing false to m_46961_.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockPos below = pos.m_7495_();
            if (level.m_8055_(below).m_60713_(LootRunBlocks.MAP_TERMINAL_BASE.get())) {
                level.m_46961_(below, false);
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // Returns false for every path computation type.
        return false;
    }

    public enum Kind {
        STASH,
        TRADE,
        MAP,
        TASK
    }
}
