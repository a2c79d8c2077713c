/*
 * Lets the player pick an item, either from the edit item list in TradeCatalogCache or from their
 * hand. The choice goes to the callback as a TradeConfig.stackKey string, and the screen then
 * returns to its parent. Widgets are never updated in place. Searching or paging stores the box
 * text and the page in fields, then rebuild clears and recreates every widget, and buildGrid fills
 * in the current page of filtered icons.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.TradeConfig;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStackPickerScreen extends Screen {
	private static final int PANEL_W = 388;
	private static final int PANEL_H = 212;
	private final Screen parent;
	private final Consumer<String> selected;
	private EditBox search;
	/**
	 * Kept outside the EditBox so the text survives each rebuild, which recreates the box.
	 */
	private String query = "";
	private int page;
	private int panelX;
	private int panelY;
	private int panelW;
	private int panelH;
	private int columns;
	private int rows;

	public ItemStackPickerScreen(Screen parent, Consumer<String> selected) {
		super(Component.m_237115_("lootrun.picker.item_stack"));
		this.parent = parent;
		this.selected = selected;
	}

	@Override
	protected void m_7856_() {
		this.rebuild();
	}

	private void rebuild() {
		this.m_169413_();
		// The panel fits the screen with 4-pixel margins, capped at 388 by 212 and never below 300
		// by 180. Example: a 320 by 240 screen gives a 312 by 212 panel with 10 columns and 4
		// rows.
		this.panelW = Math.min(PANEL_W, Math.max(300, this.f_96543_ - 8));
		this.panelH = Math.min(PANEL_H, Math.max(180, this.f_96544_ - 8));
		this.panelX = (this.f_96543_ - this.panelW) / 2;
		this.panelY = (this.f_96544_ - this.panelH) / 2;
		this.columns = Math.max(4, (this.panelW - 20) / 28);
		this.rows = Math.max(1, Math.min(5, (this.panelH - 92) / 30));
		// With a 312-wide panel the buttons are 62 wide and the search box is 88 wide, which
		// leaves the last button 10 pixels from the right edge.
		int buttonWidth = Math.min(62, Math.max(38, (this.panelW - 100) / 3));
		int searchWidth = Math.max(50, this.panelW - 20 - buttonWidth * 3 - 18);
		this.search = new EditBox(this.f_96547_, this.panelX + 10, this.panelY + 28, searchWidth, 20,
				Component.m_237115_("lootrun.picker.search"));
		this.search.m_94144_(this.query);
		this.m_142416_(this.search);
		int buttonX = this.panelX + 16 + searchWidth;
		this.m_142416_(Button.m_253074_(Component.m_237115_("lootrun.picker.search"), b -> {
			this.query = this.search.m_94155_();
			// A new search always starts again from the first page.
			this.page = 0;
			this.rebuild();
		}).m_252987_(buttonX, this.panelY + 28, buttonWidth, 20).m_253136_());
		this.m_142416_(Button.m_253074_(Component.m_237115_("lootrun.picker.previous"), b -> {
			// Each paging button first copies the box text into query, so the rebuild does not
			// lose what was typed.
			this.query = this.search.m_94155_();
			this.page = Math.max(0, this.page - 1);
			this.rebuild();
		}).m_252987_(buttonX + buttonWidth + 6, this.panelY + 28, buttonWidth, 20).m_253136_());
		this.m_142416_(Button.m_253074_(Component.m_237115_("lootrun.picker.next"), b -> {
			this.query = this.search.m_94155_();
			// Next has no upper limit here; buildGrid pulls the page back to the last one.
			this.page++;
			this.rebuild();
		}).m_252987_(buttonX + (buttonWidth + 6) * 2, this.panelY + 28, buttonWidth, 20).m_253136_());
		this.buildGrid();
		int bottomY = this.panelY + this.panelH - 28;
		this.m_142416_(Button.m_253074_(Component.m_237115_("lootrun.picker.use_held"), b -> this.useHeld())
				.m_252987_(this.panelX + 10, bottomY, Math.min(120, this.panelW - 106), 18).m_253136_());
		this.m_142416_(Button.m_253074_(Component.m_237115_("lootrun.picker.cancel"), b -> this.m_7379_())
				.m_252987_(this.panelX + this.panelW - 86, bottomY, 76, 18).m_253136_());
	}

	private void buildGrid() {
		String filter = this.query.toLowerCase(Locale.ROOT);
		List<ItemStack> items = TradeCatalogCache.get(true).allEditItems().stream()
				.filter(stack -> {
					ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
					String idText = id == null ? "" : id.toString();
					// The display name is matched without regard to case, and an empty query
					// matches every item.
					return idText.contains(filter) || stack.m_41786_().getString().toLowerCase(Locale.ROOT).contains(filter);
				})
				.toList();
		int perPage = this.columns * this.rows;
		// Example: 95 items at 40 per page give maxPage 2. With no items, integer division gives
		// (−1)/40 = 0, so the page stays 0.
		int maxPage = Math.max(0, (items.size() - 1) / Math.max(1, perPage));
		this.page = Math.min(this.page, maxPage);
		int start = this.page * perPage;
		for (int index = start; index < Math.min(items.size(), start + perPage); index++) {
			ItemStack icon = items.get(index).m_41777_();
			int local = index - start;
			// Icons fill row by row: with 10 columns, local index 12 sits in column 2 of row 1.
			IconSlotButton button = new IconSlotButton(this.panelX + 10 + local % this.columns * 28,
					this.panelY + 58 + local / this.columns * 30, () -> icon, b -> {
						this.selected.accept(TradeConfig.stackKey(icon));
						this.f_96541_.m_91152_(this.parent);
					});
			button.m_257544_(Tooltip.m_257550_(icon.m_41786_()));
			this.m_142416_(button);
		}
	}

	private void useHeld() {
		if (this.f_96541_.f_91074_ == null) {
			return;
		}
		ItemStack held = this.f_96541_.f_91074_.m_21205_();
		// An empty hand leaves the picker open with nothing chosen.
		if (!held.m_41619_()) {
			this.selected.accept(TradeConfig.stackKey(held));
			this.f_96541_.m_91152_(this.parent);
		}
	}

	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		this.m_280273_(g);
		TerminalUiStyle.drawPanel(g, this.panelX, this.panelY, this.panelW, this.panelH);
		TerminalUiStyle.drawFooter(g, this.panelX, this.panelY + this.panelH - 34, this.panelW, 34);
		// The content box uses the same panelH − 92 height as the row count, so the rows stay
		// inside it.
		TerminalUiStyle.drawContent(g, this.panelX + 10, this.panelY + 56, this.panelW - 20, this.panelH - 92);
		g.m_280614_(this.f_96547_, this.f_96539_, this.panelX + 10, this.panelY + 10, 0xFF2F2F2F, false);
		// Widgets are drawn last, on top of the panel.
		super.m_88315_(g, mouseX, mouseY, partialTick);
	}

	@Override
	public void m_7379_() {
		// Closing returns to the parent screen rather than closing every screen.
		this.f_96541_.m_91152_(this.parent);
	}
}
