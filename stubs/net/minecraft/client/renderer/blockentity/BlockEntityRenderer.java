// Plain stand-in for the host's (Minecraft's) BlockEntityRenderer: draws a block entity each frame.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRenderer<T extends BlockEntity> {
    /** render(blockEntity, partialTick, pose, buffers, packedLight, packedOverlay). */
    void m_6922_(T blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight,
                 int packedOverlay);
}
