// Plain stand-in for the host's (Minecraft's) ChestBlock: a single chest facing a horizontal direction, with a chest block entity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

public class ChestBlock extends Block implements EntityBlock {
    /** FACING. */
    public static final DirectionProperty f_51478_ = HorizontalDirectionalBlock.f_54117_;

    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Adds only facing; Minecraft's chest also has type and waterlogged properties.
        builder.m_61104_(f_51478_);
    }

    /** getStateForPlacement: faces the placing player. */
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Ignores neighbouring chests and water, unlike Minecraft, which pairs chests and
        // waterlogs.
        return m_49966_().m_61124_(f_51478_, context.m_8125_().m_122424_());
    }

    /** use: on the server the chest opens its three rows for the player. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (level.m_7702_(pos) instanceof ChestBlockEntity chest) {
            // Opens even when blocked above and awards no statistic, unlike Minecraft.
            player.m_5893_(new SimpleMenuProvider((containerId, inventory, opener) ->
                    new ChestMenu(MenuType.f_39959_, containerId, inventory, chest, 3), Component.m_237115_("container.chest")));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }
}
