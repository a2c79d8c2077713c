/*
 * A fixed 24 by 24 button with no label that draws an item over the standard button.
 */
package com.mivinor.lootrun.client;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class IconSlotButton extends Button {
	private final Supplier<ItemStack> icon;

	public IconSlotButton(int x, int y, Supplier<ItemStack> icon, OnPress onPress) {
		super(x, y, 24, 24, Component.m_237119_(), onPress, f_252438_);
		this.icon = icon;
	}

	@Override
	public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		super.m_87963_(g, mouseX, mouseY, partialTick);
		// The supplier is read on every draw, so the item shown can change, and an empty stack
		// leaves the button blank. The 4-pixel offset centres a 16-pixel item.
		ItemStack stack = this.icon.get();
		if (!stack.m_41619_()) {
			g.m_280480_(stack, this.m_252754_() + 4, this.m_252907_() + 4);
		}
	}
}
