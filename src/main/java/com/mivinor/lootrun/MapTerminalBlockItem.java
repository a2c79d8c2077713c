/*
 * Places a terminal as two blocks at once: a MAP_TERMINAL_BASE at the target position and the
 * item's own block just above it. Both positions must accept the placement context before anything
 * is written. If the upper block then fails to set, the base is removed again, so a failure leaves
 * neither half. For the stash terminal block only, a client item extension is loaded by class
 * name.
 */
package com.mivinor.lootrun;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class MapTerminalBlockItem extends BlockItem {
    public MapTerminalBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Only the stash terminal gets this extension. Building it by name keeps this class free
        // of a direct reference to the client class. Any lookup, construction or linkage failure
        // is logged, and the item is left without the extension.
        if (m_40614_() == LootRunBlocks.STASH_TERMINAL.get()) {
            try {
                Object supplier = Class.forName("com.mivinor.lootrun.client.StashTerminalClientItemExtensions")
                        .getDeclaredConstructor()
                        .newInstance();
                consumer.accept((IClientItemExtensions) supplier);
            } catch (ReflectiveOperationException | LinkageError exception) {
                LootRunMod.logError("Could not create stash terminal item renderer", exception);
            }
        }
    }

    @Override
    public InteractionResult m_40576_(BlockPlaceContext context) {
        BlockPlaceContext placementContext = m_7732_(context);
        // A null context from m_7732_ refuses placement outright.
        if (placementContext == null) {
            return InteractionResult.FAIL;
        }

        Level level = placementContext.m_43725_();
        BlockPos baseTarget = placementContext.m_8083_();
        BlockPos mainTarget = baseTarget.m_7494_();
        if (!level.m_8055_(baseTarget).m_60629_(placementContext)) {
            return InteractionResult.FAIL;
        }
        if (!level.m_8055_(mainTarget).m_60629_(placementContext)) {
            return InteractionResult.FAIL;
        }

        BlockState baseState = LootRunBlocks.MAP_TERMINAL_BASE.get().m_49966_();
        Direction facing = placementContext.m_8125_().m_122424_();
        BlockState mainState = m_40614_().m_49966_();
        // FACING is only set when the item's block has that property; other blocks place with
        // their default state.
        if (mainState.m_61138_(TerminalBlock.FACING)) {
            mainState = mainState.m_61124_(TerminalBlock.FACING, facing);
        }
        if (!level.m_7731_(baseTarget, baseState, 11)) {
            return InteractionResult.FAIL;
        }
        // If the upper block cannot be set, the base just placed is cleared so no lone base
        // remains.
        if (!level.m_7731_(mainTarget, mainState, 11)) {
            level.m_7471_(baseTarget, false);
            return InteractionResult.FAIL;
        }

        SoundType soundType = baseState.getSoundType(level, baseTarget, placementContext.m_43723_());
        // The sound plays at the base position. The first sound value is averaged with 1.0 and the
        // second is scaled by 0.8, so values of 1.0 and 1.0 give 1.0 and 0.8.
        level.m_5594_(
                placementContext.m_43723_(),
                baseTarget,
                soundType.m_56777_(),
                SoundSource.BLOCKS,
                (soundType.m_56773_() + 1.0F) / 2.0F,
                soundType.m_56774_() * 0.8F);

        // With no player (for example a dispenser) the stack always shrinks; creative-style
        // instabuild players keep it.
        if (placementContext.m_43723_() == null) {
            placementContext.m_43722_().m_41774_(1);
        } else if (!placementContext.m_43723_().m_150110_().f_35937_) {
            placementContext.m_43722_().m_41774_(1);
        }

        return InteractionResult.m_19078_(level.f_46443_);
    }
}
