/*
 * Draws the saved selection of a hideout template tool as a wireframe box in the world. At the
 * AFTER_TRANSLUCENT_BLOCKS stage it looks for a tool stack carrying both HideoutPos1 and
 * HideoutPos2. It turns the two corners into a block-aligned box relative to the camera, draws the
 * outline and a surface grid into one line buffer, and then flushes that buffer.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.LootRunItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lootrun", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class HideoutTemplateSelectionRenderer {
	/**
	 * Caps how many grid lines one axis may draw; larger selections space their lines further
	 * apart.
	 */
	private static final int MAX_GRID_LINES_PER_AXIS = 80;

	private HideoutTemplateSelectionRenderer() {
	}

	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		// Every other stage is skipped, so the box is drawn only at this one.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		LocalPlayer player = minecraft.f_91074_;
		// Without a local player, the empty stack makes the checks below return early.
		ItemStack tool = player == null ? ItemStack.f_41583_ : selectedTool(player);
		if (tool.m_41619_() || !tool.m_41782_()) {
			return;
		}
		CompoundTag tag = tool.m_41783_();
		if (tag == null || !tag.m_128441_("HideoutPos1") || !tag.m_128441_("HideoutPos2")) {
			return;
		}
		BlockPos first = readPos(tag.m_128469_("HideoutPos1"));
		BlockPos second = readPos(tag.m_128469_("HideoutPos2"));
		BlockPos min = min(first, second);
		BlockPos maxInclusive = max(first, second);
		// A block coordinate marks the block's lower corner, so adding one on each axis makes the
		// box enclose the far block too. Corners (10,64,5) and (7,70,5) give min (7,64,5) and max
		// (11,71,6), a 4 by 7 by 1 box.
		BlockPos max = maxInclusive.m_7918_(1, 1, 1);
		Vec3 camera = event.getCamera().m_90583_();
		// Each corner is shifted by the camera position, so the box is drawn relative to the
		// viewer.
		double x0 = min.m_123341_() - camera.f_82479_;
		double y0 = min.m_123342_() - camera.f_82480_;
		double z0 = min.m_123343_() - camera.f_82481_;
		double x1 = max.m_123341_() - camera.f_82479_;
		double y1 = max.m_123342_() - camera.f_82480_;
		double z1 = max.m_123343_() - camera.f_82481_;
		PoseStack poseStack = event.getPoseStack();
		MultiBufferSource.BufferSource buffer = minecraft.m_91269_().m_110104_();
		VertexConsumer consumer = buffer.m_6299_(RenderType.m_110504_());
		LevelRenderer.m_109646_(poseStack, consumer, new AABB(x0, y0, z0, x1, y1, z1), 0.1F, 0.9F, 1.0F, 0.95F);
		renderSurfaceGrid(poseStack, consumer, x0, y0, z0, x1, y1, z1);
		// Flushes the line buffer so the lines are drawn at this stage.
		buffer.m_109912_(RenderType.m_110504_());
	}

	/**
	 * The search order is main hand (m_21205_), then off hand (m_21206_), then inventory slots
	 * from 0 upward; the first stack with a full selection wins.
	 */
	private static ItemStack selectedTool(LocalPlayer player) {
		if (hasSelection(player.m_21205_())) {
			return player.m_21205_();
		}
		if (hasSelection(player.m_21206_())) {
			return player.m_21206_();
		}
		for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
			ItemStack stack = player.m_150109_().m_8020_(slot);
			if (hasSelection(stack)) {
				return stack;
			}
		}
		return ItemStack.f_41583_;
	}

	private static boolean hasSelection(ItemStack stack) {
		if (!stack.m_150930_(LootRunItems.HIDEOUT_TEMPLATE_TOOL.get()) || !stack.m_41782_()) {
			return false;
		}
		CompoundTag tag = stack.m_41783_();
		return tag != null && tag.m_128441_("HideoutPos1") && tag.m_128441_("HideoutPos2");
	}

	private static void renderSurfaceGrid(PoseStack poseStack, VertexConsumer consumer, double x0, double y0, double z0, double x1, double y1, double z1) {
		// Rounding recovers whole block counts from the camera-shifted doubles, and each count is
		// at least one.
		int xBlocks = Math.max(1, (int) Math.round(x1 - x0));
		int yBlocks = Math.max(1, (int) Math.round(y1 - y0));
		int zBlocks = Math.max(1, (int) Math.round(z1 - z0));
		// Starting one stride in and stopping before the far edge keeps grid lines off the box
		// outline. Each interior x plane adds the four edges where it meets the box surface; the y
		// and z loops do the same.
		for (int x = stride(xBlocks); x < xBlocks; x += stride(xBlocks)) {
			double px = x0 + x;
			line(poseStack, consumer, px, y0, z0, px, y1, z0);
			line(poseStack, consumer, px, y0, z1, px, y1, z1);
			line(poseStack, consumer, px, y0, z0, px, y0, z1);
			line(poseStack, consumer, px, y1, z0, px, y1, z1);
		}
		for (int y = stride(yBlocks); y < yBlocks; y += stride(yBlocks)) {
			double py = y0 + y;
			line(poseStack, consumer, x0, py, z0, x1, py, z0);
			line(poseStack, consumer, x0, py, z1, x1, py, z1);
			line(poseStack, consumer, x0, py, z0, x0, py, z1);
			line(poseStack, consumer, x1, py, z0, x1, py, z1);
		}
		for (int z = stride(zBlocks); z < zBlocks; z += stride(zBlocks)) {
			double pz = z0 + z;
			line(poseStack, consumer, x0, y0, pz, x1, y0, pz);
			line(poseStack, consumer, x0, y1, pz, x1, y1, pz);
			line(poseStack, consumer, x0, y0, pz, x0, y1, pz);
			line(poseStack, consumer, x1, y0, pz, x1, y1, pz);
		}
	}

	private static int stride(int blocks) {
		// Example: 200 blocks give ceil(200/80) = 3, so lines sit at 3, 6, … 198, which is 66
		// planes. Eighty or fewer blocks give a stride of 1, so there is a line at every block.
		return Math.max(1, (int) Math.ceil(blocks / (double) MAX_GRID_LINES_PER_AXIS));
	}

	private static void line(PoseStack poseStack, VertexConsumer consumer, double x0, double y0, double z0, double x1, double y1, double z1) {
		PoseStack.Pose pose = poseStack.m_85850_();
		// The segment's direction vector is passed as the normal of both vertices.
		float nx = (float) (x1 - x0);
		float ny = (float) (y1 - y0);
		float nz = (float) (z1 - z0);
		consumer.m_252986_(pose.m_252922_(), (float) x0, (float) y0, (float) z0).m_85950_(0.0F, 0.8F, 1.0F, 0.42F).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
		consumer.m_252986_(pose.m_252922_(), (float) x1, (float) y1, (float) z1).m_85950_(0.0F, 0.8F, 1.0F, 0.42F).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
	}

	private static BlockPos readPos(CompoundTag tag) {
		return new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z"));
	}

	private static BlockPos min(BlockPos a, BlockPos b) {
		return new BlockPos(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()),
				Math.min(a.m_123343_(), b.m_123343_()));
	}

	private static BlockPos max(BlockPos a, BlockPos b) {
		return new BlockPos(Math.max(a.m_123341_(), b.m_123341_()), Math.max(a.m_123342_(), b.m_123342_()),
				Math.max(a.m_123343_(), b.m_123343_()));
	}
}
