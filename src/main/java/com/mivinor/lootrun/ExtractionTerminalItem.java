/*
 * Makes all three item use paths (in the air, on a block and on an entity) act the same way. Each
 * returns pass if the stack is not an extraction terminal, calls the terminal handler only when
 * the level's f_46443_ flag is set, and builds its result from that same flag so both sides agree
 * on the outcome.
 */
package com.mivinor.lootrun;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** Usable extraction item that hands every use to the client-side extraction terminal handler. */
public final class ExtractionTerminalItem extends Item {
    public ExtractionTerminalItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!LootRunMod.isExtractionTerminal(stack)) {
            return InteractionResultHolder.m_19098_(stack);
        }
        if (level.f_46443_) {
            ClientPacketDispatch.handleExtractionTerminalUse(player.m_6144_());
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        ItemStack stack = context.m_43722_();
        if (!LootRunMod.isExtractionTerminal(stack)) {
            return InteractionResult.PASS;
        }
        if (context.m_43725_().f_46443_) {
            Player player = context.m_43723_();
            // The block-use context may have no player, and then false is passed to the handler.
            ClientPacketDispatch.handleExtractionTerminalUse(player != null && player.m_6144_());
        }
        return InteractionResult.m_19078_(context.m_43725_().f_46443_);
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity interactionTarget,
            InteractionHand usedHand) {
        if (!LootRunMod.isExtractionTerminal(stack)) {
            return InteractionResult.PASS;
        }
        if (player.m_9236_().f_46443_) {
            ClientPacketDispatch.handleExtractionTerminalUse(player.m_6144_());
        }
        return InteractionResult.m_19078_(player.m_9236_().f_46443_);
    }
}
