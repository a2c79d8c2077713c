/*
 * An editable multi-line text field that keeps its whole text in one string with a single
 * character index as the caret, and wraps the text only when it draws. Key and character events
 * edit the string at that index, and each edit that changes the text passes the new string to the
 * responder. The allSelected flag makes the next insertion, Backspace or Delete act on the whole
 * text. Drawing, the scroll limit and caret placement each split the text on newlines and wrap
 * every paragraph to the same width at 11 pixels per visual row, so these three stay in step only
 * while they share that width and row height.
 */
package com.mivinor.lootrun.client;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

final class MultiLineTextBox extends AbstractWidget {
    private final Consumer<String> responder;
    /**
     * Never null: both the constructor and setValue turn null into an empty string.
     */
    private String value;
    /**
     * Character offset into value, from 0 to value.length(); it is not a visual row or column.
     */
    private int cursor;
    /**
     * Pixel offset subtracted from the text's y position; only the scroll handler clamps it.
     */
    private int scroll;
    /**
     * While set, insert replaces the whole value, and Backspace or Delete clear it; caret moves
     * and clicks reset it.
     */
    private boolean allSelected;

    MultiLineTextBox(int x, int y, int width, int height, String value, Consumer<String> responder) {
        super(x, y, width, height, Component.m_237119_());
        this.value = value == null ? "" : value;
        // The caret starts after the last character.
        this.cursor = this.value.length();
        this.responder = responder;
    }

    String value() {
        return value;
    }

    void setValue(String value) {
        this.value = value == null ? "" : value;
        // Pulls the caret back inside a shorter text; the responder is not called here.
        this.cursor = Math.min(cursor, this.value.length());
        this.allSelected = false;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Both edges count as inside, so a press exactly on the border still hits the widget.
        boolean inside = mouseX >= m_252754_() && mouseX <= m_252754_() + f_93618_
                && mouseY >= m_252907_() && mouseY <= m_252907_() + f_93619_;
        m_93692_(inside);
        if (inside) {
            // A press anywhere inside puts the caret at the end; the click position is not mapped
            // to a character.
            cursor = value.length();
            allSelected = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Carriage returns and other control characters are refused here; line breaks come only
        // through the Enter key.
        if (!m_93696_() || codePoint == '\r' || Character.isISOControl(codePoint)) {
            return false;
        }
        insert(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_93696_()) {
            return false;
        }
        // When Screen.m_96637_() holds, A, C and V are taken as shortcuts; any other key falls
        // through to the switch below.
        if (Screen.m_96637_()) {
            if (keyCode == GLFW.GLFW_KEY_A) {
                cursor = value.length();
                allSelected = true;
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_C) {
                // Copies the whole value whether or not allSelected is set.
                Minecraft.m_91087_().f_91068_.m_90911_(value);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_V) {
                // Pasted text goes through insert, so its line endings are normalized and it
                // replaces everything when allSelected is set.
                insert(Minecraft.m_91087_().f_91068_.m_90876_());
                return true;
            }
        }
        boolean handled = true;
        switch (keyCode) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> insert("\n");
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (allSelected) {
                    value = "";
                    cursor = 0;
                    allSelected = false;
                    changed();
                } else if (cursor > 0) {
                    // Removes the character before the caret: "abc" with the caret at 2 becomes
                    // "ac" with the caret at 1.
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                    changed();
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (allSelected) {
                    value = "";
                    cursor = 0;
                    allSelected = false;
                    changed();
                } else if (cursor < value.length()) {
                    // Removes the character after the caret, so the caret index stays the same.
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                    changed();
                }
            }
            case GLFW.GLFW_KEY_LEFT -> {
                cursor = Math.max(0, cursor - 1);
                allSelected = false;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                cursor = Math.min(value.length(), cursor + 1);
                allSelected = false;
            }
            case GLFW.GLFW_KEY_HOME -> {
                cursor = 0;
                allSelected = false;
            }
            case GLFW.GLFW_KEY_END -> {
                cursor = value.length();
                allSelected = false;
            }
            // Returning false for unlisted keys lets other handlers receive them.
            default -> handled = false;
        }
        return handled;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (mouseX < m_252754_() || mouseX > m_252754_() + f_93618_ || mouseY < m_252907_() || mouseY > m_252907_() + f_93619_) {
            return false;
        }
        // The content height minus the inner height (height minus 8). For example, 10 rows give
        // 110 px, and with height 60 the limit is 110 - 52 = 58.
        int max = Math.max(0, (visualLineCount() * 11) - (f_93619_ - 8));
        // Each wheel step moves 22 px, two rows, and a positive delta lowers scroll. From 30 with
        // delta 1 it becomes 8, clamped to 0..max.
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(delta) * 22));
        // The event is consumed only when the content overflows.
        return max > 0;
    }

    private void insert(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        // "\r\n" is replaced first so that a Windows line break becomes one newline, not two.
        text = text.replace("\r\n", "\n").replace('\r', '\n');
        if (allSelected) {
            value = text;
            cursor = text.length();
            allSelected = false;
        } else {
            value = value.substring(0, cursor) + text + value.substring(cursor);
            cursor += text.length();
        }
        changed();
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        int border = m_93696_() ? 0xFFFFFFFF : 0xFF555555;
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, border);
        graphics.m_280509_(m_252754_() + 1, m_252907_() + 1, m_252754_() + f_93618_ - 1, m_252907_() + f_93619_ - 1, 0xFFA0A09E);
        graphics.m_280588_(m_252754_() + 3, m_252907_() + 3, m_252754_() + f_93618_ - 3, m_252907_() + f_93619_ - 3);
        int y = m_252907_() + 5 - scroll;
        int maxTextWidth = Math.max(20, f_93618_ - 10);
        // The limit of -1 keeps trailing empty strings, so a final newline adds an empty row.
        // Empty lines are wrapped as a single space so each one still takes one row.
        for (String raw : value.split("\n", -1)) {
            Component line = Component.m_237113_(raw.isEmpty() ? " " : raw);
            for (FormattedCharSequence visual : mc.f_91062_.m_92923_(line, maxTextWidth)) {
                graphics.m_280649_(mc.f_91062_, visual, m_252754_() + 5, y, 0xFF2F2F2F, false);
                y += 11;
            }
        }
        // The caret shows during alternating 500 ms phases.
        if (m_93696_() && ((System.currentTimeMillis() / 500L) % 2L == 0L)) {
            Cursor cursorPos = cursorPosition(maxTextWidth);
            int cx = m_252754_() + 5 + cursorPos.x;
            int cy = m_252907_() + 5 + cursorPos.y - scroll;
            // The caret is 10 px tall and is drawn only when it fits fully inside the inner area.
            if (cy >= m_252907_() + 3 && cy <= m_252907_() + f_93619_ - 10) {
                graphics.m_280509_(cx, cy, cx + 1, cy + 10, 0xFFFFFFFF);
            }
        }
        graphics.m_280618_();
    }

    private Cursor cursorPosition(int maxTextWidth) {
        Minecraft mc = Minecraft.m_91087_();
        String before = value.substring(0, Math.max(0, Math.min(cursor, value.length())));
        int y = 0;
        int x = 0;
        for (String raw : before.split("\n", -1)) {
            List<FormattedCharSequence> split = mc.f_91062_.m_92923_(Component.m_237113_(raw.isEmpty() ? " " : raw), maxTextWidth);
            // The last segment always ends the string, so its check always passes, and its x
            // overwrites any earlier match. The result is the width of the final wrapped row of
            // the caret's own paragraph.
            if (raw.equals(before) || before.endsWith(raw)) {
                x = raw.isEmpty() || split.isEmpty() ? 0 : mc.f_91062_.m_92724_(split.get(split.size() - 1));
            }
            // Each paragraph adds at least one row. For example, "ab\ncd" with no wrapping gives y
            // = 22, which becomes 11 after the step below, with x equal to the width of "cd".
            y += Math.max(1, split.size()) * 11;
        }
        // the last split segment is the cursor's own line, so step back to its top
        y -= 11;
        return new Cursor(x, Math.max(0, y));
    }

    private int visualLineCount() {
        Minecraft mc = Minecraft.m_91087_();
        // Same wrap width as rendering, so the scroll limit matches what is drawn.
        int maxTextWidth = Math.max(20, f_93618_ - 10);
        int lines = 0;
        for (String raw : value.split("\n", -1)) {
            lines += Math.max(1, mc.f_91062_.m_92923_(Component.m_237113_(raw.isEmpty() ? " " : raw), maxTextWidth).size());
        }
        return lines;
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
    }

    /**
     * Caret offset in pixels from the text origin, before scroll is applied.
     */
    private record Cursor(int x, int y) {
    }
}
