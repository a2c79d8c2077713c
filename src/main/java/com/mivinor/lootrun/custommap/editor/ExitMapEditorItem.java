package com.mivinor.lootrun.custommap.editor;

import com.mivinor.lootrun.custommap.CustomMapAdminService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Editor tool that leaves the map editor, exactly as `/lootrun map edit exit` does: the edited map
 * is saved, the player's own inventory comes back and the player returns to the hideout.
 */
public final class ExitMapEditorItem extends Item {
    public ExitMapEditorItem(Properties properties) {
        super(properties);
    }

    /**
     * The client only reports the use as handled; the server does the leaving. Outside the editor
     * the tool does nothing.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Runs on the server only; a zero result from the exit call takes this early return with
        // the stack unchanged.
        if (player instanceof ServerPlayer serverPlayer && CustomMapAdminService.customMapEditExit(serverPlayer) == 0) {
            return InteractionResultHolder.m_19098_(stack);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /**
     * Glints like the other editor tools, so it reads as one of them in the hotbar.
     */
    @Override
    public boolean m_5812_(ItemStack stack) {
        // Every stack glints, whatever data it carries.
        return true;
    }
}
