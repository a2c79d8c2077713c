// Plain stand-in for the host's (Minecraft's) ItemRenderer: draws item stacks (a no-op; custom renderers are called).
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class ItemRenderer {
    private final Map<Item, IClientItemExtensions> extensions = new HashMap<>();

    /** renderStatic(stack, context, packedLight, packedOverlay, pose, buffers, level, seed). */
    public void m_269128_(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay,
                          PoseStack pose, MultiBufferSource buffers, Level level, int seed) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        BlockEntityWithoutLevelRenderer custom = extensionsOf(stack.m_41720_()).getCustomRenderer();
        if (custom != null) {
            custom.m_108829_(stack, context, pose, buffers, packedLight, packedOverlay);
        }
    }

    private IClientItemExtensions extensionsOf(Item item) {
        return extensions.computeIfAbsent(item, key -> {
            IClientItemExtensions[] found = {IClientItemExtensions.DEFAULT};
            key.initializeClient(value -> found[0] = value);
            return found[0];
        });
    }
}
