package com.mivinor.lootrun.custommap.editor;

import com.mivinor.lootrun.custommap.CustomMapAdminService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Editor tool that leaves the map editor, exactly as `/lootrun map edit exit` does: the edited map
 * is saved, the player's own inventory comes back and the player returns to the hideout.
 */
public final class ExitMapEditorItem extends Item {
    public ExitMapEditorItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        return exit(player) ? InteractionResultHolder.m_19092_(stack, level.f_46443_) : InteractionResultHolder.m_19098_(stack);
    }

    /**
     * Pointing at a block while using the tool leaves the editor as well, so the player never has
     * to aim at the sky to get out.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        return exit(context.m_43723_()) ? InteractionResult.m_19078_(context.m_43725_().f_46443_) : InteractionResult.PASS;
    }

    /**
     * The client only reports the use as handled; the server does the leaving. Outside the editor
     * the tool does nothing.
     */
    private static boolean exit(Player player) {
        if (player == null) {
            return false;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return player.m_9236_().f_46443_;
        }
        return CustomMapAdminService.customMapEditExit(serverPlayer) > 0;
    }

    /**
     * Glints like the other editor tools, so it reads as one of them in the hotbar.
     */
    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }
}
