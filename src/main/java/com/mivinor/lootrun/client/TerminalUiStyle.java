/*
 * Shared ARGB colour palette and flat-rectangle drawing helpers for the terminal screens; fills
 * take exclusive right and bottom edges. Panels get a white top-left edge and a dark bottom-right
 * edge for a raised look, while content boxes, rows and small button frames get a full one-pixel
 * border.
 */
package com.mivinor.lootrun.client;

import net.minecraft.client.gui.GuiGraphics;

final class TerminalUiStyle {
    /**
     * Colours are 0xAARRGGBB with full alpha.
     */
    static final int PANEL = 0xFFD6D6D6;
    static final int PANEL_FOOTER = 0xFFC6C6C6;
    static final int CONTENT = 0xFFA0A09E;
    static final int ROW_NORMAL = 0xFF8F8F8D;
    static final int ROW_HOVER = 0xFFA2A2A0;
    static final int ROW_SELECTED = 0xFFBDBDBA;
    static final int BORDER = 0xFF555555;
    static final int TEXT = 0xFF2F2F2F;
    static final int DIM = 0xFF555555;
    static final int MUTED = 0xFF777777;
    static final int ACCENT = 0xFFFFFFFF;
    static final int GOOD = 0xFF177A2F;
    static final int WARN = 0xFF9A5A00;
    static final int BAD = 0xFFAA3333;
    static final int BLUE = 0xFF2B5F9A;

    private TerminalUiStyle() {
    }

    static void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.m_280509_(x, y, x + width, y + height, PANEL);
        // White top and left lines over the fill, dark right and bottom lines give the raised
        // edge.
        graphics.m_280509_(x, y, x + width, y + 1, ACCENT);
        graphics.m_280509_(x, y, x + 1, y + height, ACCENT);
        graphics.m_280509_(x + width - 1, y, x + width, y + height, BORDER);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, BORDER);
    }

    static void drawFooter(GuiGraphics graphics, int x, int y, int width, int height) {
        // The footer is inset by one pixel on left, right and bottom so the panel's edge lines
        // stay visible, with a darker line along its top.
        graphics.m_280509_(x + 1, y, x + width - 1, y + height - 1, PANEL_FOOTER);
        graphics.m_280509_(x + 1, y, x + width - 1, y + 1, 0xFFB8B8B8);
    }

    static void drawContent(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.m_280509_(x, y, x + width, y + height, CONTENT);
        border(graphics, x, y, width, height, BORDER);
    }

    static void drawRow(GuiGraphics graphics, int x, int y, int width, int height, boolean selected, boolean hovered) {
        graphics.m_280509_(x, y, x + width, y + height,
                selected ? ROW_SELECTED : hovered ? ROW_HOVER : ROW_NORMAL);
        border(graphics, x, y, width, height, selected ? ACCENT : BORDER);
    }

    static void drawSmallButtonFrame(GuiGraphics graphics, int x, int y, int width, int height, boolean active) {
        graphics.m_280509_(x, y, x + width, y + height, active ? ROW_SELECTED : ROW_NORMAL);
        border(graphics, x, y, width, height, active ? ACCENT : BORDER);
    }

    /**
     * Draws four one-pixel strips just inside the box, so the border covers the outer ring of any
     * fill drawn first.
     */
    static void border(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        graphics.m_280509_(x, y, x + width, y + 1, color);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, color);
        graphics.m_280509_(x, y, x + 1, y + height, color);
        graphics.m_280509_(x + width - 1, y, x + width, y + height, color);
    }

    static void drawScrollbar(GuiGraphics graphics, int x, int y, int height, int scroll, int max) {
        // No bar is drawn when the content fits.
        if (max <= 0) {
            return;
        }
        graphics.m_280509_(x, y, x + 4, y + height, 0xFF606060);
        // Thumb length is proportional to the visible share of content, at least 18 pixels; height
        // 135 and max 43 give 135 * 135 / 178 = 102.
        int thumb = Math.max(18, height * height / (height + max));
        // The thumb slides linearly and sits flush with the track bottom at scroll == max; with
        // the numbers above and scroll 20, the offset is (135 - 102) * 20 / 43 = 15.
        int thumbY = y + (height - thumb) * scroll / max;
        // The thumb is one pixel wider than the track on each side.
        graphics.m_280509_(x - 1, thumbY, x + 5, thumbY + thumb, 0xFFE8E8E8);
    }
}
