/*
 * Shared base for LootRun screens that holds the GameData passed at construction and offers button
 * and sizing helpers.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.GameData;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base for LootRun's game UI screens. The background is two translucent
 * dimming layers painted directly over the world.
 */
public abstract class AbstractGameScreen extends Screen {
	protected final GameData data;

	protected AbstractGameScreen(Component title, GameData data) {
		super(title);
		this.data = data;
	}

	@Override
	public void m_280273_(GuiGraphics graphics) {
		// Both fills cover the whole screen, and the second is blended over the first, so their
		// order matters.
		graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xDD0A0D0E);
		graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x66000000);
	}

	protected AbstractButton menuButton(int x, int y, int width, int height, Component text, Runnable action) {
		return Button.m_253074_(text, b -> action.run()).m_252987_(x, y, dynamicButtonWidth(text, width), height).m_253136_();
	}

	protected int dynamicButtonWidth(Component text, int minimum) {
		// The width fits the label plus 24 pixels of padding: a 90-pixel label with a minimum of
		// 80 gives 114.
		return Math.max(minimum, this.f_96547_.m_92852_(text) + 24);
	}

	protected int clamp(int value, int min, int max) {
		// If min exceeds max, min wins: clamp(5, 10, 0) returns 10.
		return Math.max(min, Math.min(max, value));
	}
}
