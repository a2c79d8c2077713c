// Plain stand-in for the host's (Minecraft's) BlockItem: an item that places a block.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        f_41373_.put(block, this);
    }

    /** getBlock. */
    public Block m_40614_() {
        return block;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        return m_40576_(new BlockPlaceContext(context));
    }

    /** place: puts the block where the context says (Forge's EntityPlaceEvent after it) and uses up one item. */
    public InteractionResult m_40576_(BlockPlaceContext context) {
        if (!context.m_7059_()) {
            return InteractionResult.FAIL;
        }
        BlockPlaceContext placeContext = m_7732_(context);
        if (placeContext == null) {
            return InteractionResult.FAIL;
        }
        BlockState state = m_5965_(placeContext);
        Level level = placeContext.m_43725_();
        BlockPos pos = placeContext.m_8083_();
        BlockSnapshot before = BlockSnapshot.create(level.m_46472_(), level, pos);
        if (state == null || !m_7429_(placeContext, state)) {
            return InteractionResult.FAIL;
        }
        Player player = placeContext.m_43723_();
        // Forge: a player's placement is announced, and undone when the event is cancelled.
        if (player != null && !level.f_46443_ && MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(
                before, level.m_8055_(pos.m_121945_(placeContext.m_43719_().m_122424_())), player))) {
            level.m_7731_(pos, before.getReplacedBlock(), 3);
            return InteractionResult.FAIL;
        }
        // Unlike Minecraft, nothing here updates a block entity, calls setPlacedBy, plays the
        // place sound or emits a game event.
        if (player == null || !player.m_150110_().f_35937_) {
            placeContext.m_43722_().m_41774_(1);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /** updatePlacementContext. */
    public BlockPlaceContext m_7732_(BlockPlaceContext context) {
        return context;
    }

    /** getPlacementState. */
    protected BlockState m_5965_(BlockPlaceContext context) {
        // Skips Minecraft's canPlace check, which turns the state into null when it cannot survive
        // there or collides with an entity.
        return block.m_5573_(context);
    }

    /** placeBlock. */
    protected boolean m_7429_(BlockPlaceContext context, BlockState state) {
        BlockPos pos = context.m_8083_();
        return context.m_43725_().m_7731_(pos, state, 11);
    }

    /** getDescriptionId: the block's. */
    @Override
    public String m_5524_() {
        return block.m_7705_();
    }
}
