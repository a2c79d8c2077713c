/*
 * Renders the terminal block entity with a part that spins at 2 degrees per game tick, one full
 * turn every 180 ticks. For the stash, trade and task terminal blocks it draws a fixed-context
 * item at a height and scale chosen per block. Any other block gets the MAP_TERMINAL_GLOBE block
 * state spun about the block centre. Both paths draw at full brightness and take the angle from
 * the level's game time plus partialTick.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.LootRunBlocks;
import com.mivinor.lootrun.MapTerminalBlockEntity;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class MapTerminalBlockEntityRenderer implements BlockEntityRenderer<MapTerminalBlockEntity> {
    private static final float DEGREES_PER_TICK = 2.0F;
    /**
     * Resolved when the class loads, so the globe block must already be registered by then.
     */
    private static final BlockState RENDER_STATE = LootRunBlocks.MAP_TERMINAL_GLOBE.get().m_49966_();

    public MapTerminalBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(MapTerminalBlockEntity blockEntity, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        BlockState state = blockEntity.m_58900_();
        // Checks run in order and the first match wins; any other block falls through to the
        // globe.
        if (state.m_60713_(LootRunBlocks.STASH_TERMINAL.get())) {
            renderTerminalItem(blockEntity, pose, buffers, packedLight, packedOverlay,
                    new ItemStack(Items.f_42009_), partialTick, 0.48D, 1.05F);
            return;
        }
        if (state.m_60713_(LootRunBlocks.TRADE_TERMINAL.get())) {
            renderTerminalItem(blockEntity, pose, buffers, packedLight, packedOverlay,
                    new ItemStack(Items.f_42616_), partialTick, 0.58D, 0.85F);
            return;
        }
        if (state.m_60713_(LootRunBlocks.TASK_TERMINAL.get())) {
            renderTerminalItem(blockEntity, pose, buffers, packedLight, packedOverlay,
                    new ItemStack(Items.f_42517_), partialTick, 0.56D, 0.9F);
            return;
        }

        Level level = blockEntity.m_58904_();
        // With no level the angle comes from partialTick alone.
        long gameTime = level == null ? 0L : level.m_46467_();
        // For example, game time 100 and partialTick 0.5 give 201 degrees, and the modulo below
        // keeps larger times within one turn.
        float angle = (gameTime + partialTick) * DEGREES_PER_TICK;
        BlockRenderDispatcher dispatcher = Minecraft.m_91087_().m_91289_();

        pose.m_85836_();
        // Translating to the centre, rotating and translating back makes the model spin about the
        // block centre instead of its corner.
        pose.m_85837_(0.5D, 0.5D, 0.5D);
        pose.m_252781_(Axis.f_252436_.m_252977_(angle % 360.0F));
        pose.m_85837_(-0.5D, -0.5D, -0.5D);
        // Drawn at full brightness instead of the supplied packedLight.
        dispatcher.m_110912_(RENDER_STATE, pose, buffers, 15728880, packedOverlay);
        pose.m_85849_();
    }

    /**
     * y is the height of the item centre in block units, and scale is applied uniformly after the
     * rotation.
     */
    private static void renderTerminalItem(MapTerminalBlockEntity blockEntity, PoseStack pose,
                                           MultiBufferSource buffers, int packedLight,
                                           int packedOverlay, ItemStack stack,
                                           float partialTick, double y, float scale) {
        Level level = blockEntity.m_58904_();
        long gameTime = level == null ? 0L : level.m_46467_();
        float angle = (gameTime + partialTick) * DEGREES_PER_TICK;
        pose.m_85836_();
        pose.m_85837_(0.5D, y, 0.5D);
        pose.m_252781_(Axis.f_252436_.m_252977_(angle % 360.0F));
        pose.m_85841_(scale, scale, scale);
        Lighting.m_84930_();
        // The try/finally makes sure the Lighting change made before drawing is undone even if
        // item rendering throws, so later rendering starts from the usual state.
        try {
            Minecraft.m_91087_().m_91291_().m_269128_(
                    stack, ItemDisplayContext.FIXED, 15728880, packedOverlay,
                    pose, buffers, blockEntity.m_58904_(), 0);
        } finally {
            Lighting.m_84931_();
        }
        pose.m_85849_();
    }
}
