package com.mivinor.lootrun.client;

import com.mivinor.lootrun.LootRunBlocks;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws the stash terminal item the way the placed terminal looks: the terminal block itself is
 * invisible, so the item shows the base block with the spinning chest of the block entity
 * renderer above it, shrunk to fit one item cell.
 */
public final class StashTerminalItemRenderer extends BlockEntityWithoutLevelRenderer {
    private static final float DEGREES_PER_TICK = 2.0F;
    private static final float BASE_SCALE = 0.5F;
    private static final float CHEST_SCALE = 0.55F;
    /**
     * Resolved once when this class is first used, so that must happen after the block is
     * registered.
     */
    private static final BlockState BASE_STATE = LootRunBlocks.MAP_TERMINAL_BASE.get().m_49966_();

    public StashTerminalItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                          MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Minecraft minecraft = Minecraft.m_91087_();
        BlockRenderDispatcher dispatcher = minecraft.m_91289_();

        // The base fills the lower half of the cell, centred horizontally.
        pose.m_85836_();
        // A unit block scaled by 0.5 after a 0.25 shift spans 0.25 to 0.75, centred in the cell.
        pose.m_85837_(0.25D, 0.0D, 0.25D);
        pose.m_85841_(BASE_SCALE, BASE_SCALE, BASE_SCALE);
        dispatcher.m_110912_(BASE_STATE, pose, buffers, packedLight, packedOverlay);
        pose.m_85849_();

        // The chest turns with the game time like the placed terminal; with no level it keeps a
        // fixed angle.
        Level level = minecraft.f_91073_;
        long gameTime = level == null ? 0L : level.m_46467_();
        // For example, game time 100 gives 200 degrees; the modulo below keeps the turn under 360.
        float angle = gameTime * DEGREES_PER_TICK;
        pose.m_85836_();
        // The turn comes before the scale, so the chest spins about the point 0.5, 0.72, 0.5,
        // above the base's top at 0.5.
        pose.m_85837_(0.5D, 0.72D, 0.5D);
        pose.m_252781_(Axis.f_252436_.m_252977_(angle % 360.0F));
        pose.m_85841_(CHEST_SCALE, CHEST_SCALE, CHEST_SCALE);
        // Item lighting is switched for the chest draw and restored in finally so a failing
        // render does not leave it changed for later draws.
        Lighting.m_84930_();
        try {
            minecraft.m_91291_().m_269128_(new ItemStack(Items.f_42009_), ItemDisplayContext.FIXED,
                    packedLight, packedOverlay, pose, buffers, level, 0);
        } finally {
            Lighting.m_84931_();
        }
        pose.m_85849_();
    }
}
