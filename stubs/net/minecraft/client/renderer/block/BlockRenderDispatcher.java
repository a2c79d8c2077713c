// Plain stand-in for the host's (Minecraft's) BlockRenderDispatcher: draws block models (a no-op).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    /** renderSingleBlock(state, pose, buffers, packedLight, packedOverlay). */
    public void m_110912_(BlockState state, PoseStack pose, MultiBufferSource buffers, int packedLight,
                          int packedOverlay) {
    }
}
