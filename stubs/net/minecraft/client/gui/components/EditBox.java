// Plain stand-in for the host's (Minecraft's) EditBox: a one-line text field with a filter, a length limit and a responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Keeps a one-line text whose every change passes the filter and length limit before the responder
 * is told; unlike Minecraft's EditBox it holds no selection, so Ctrl+A only moves the cursor to
 * the end and Ctrl+C and Ctrl+X take the whole text.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean editable = true;
    private Predicate<String> filter = text -> true;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setResponder: called with the new text after each change. */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** setFilter: text the filter rejects is not taken. */
    public void m_94153_(Predicate<String> filter) {
        this.filter = filter == null ? text -> true : filter;
    }

    /** setMaxLength: longer text is cut. */
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursor = Math.min(cursor, value.length());
            changed();
        }
    }

    /** setValue. */
    public void m_94144_(String text) {
        String next = text == null ? "" : text;
        if (!filter.test(next)) {
            return;
        }
        value = next.length() > maxLength ? next.substring(0, maxLength) : next;
        cursor = value.length();
        changed();
    }

    /** getValue. */
    public String m_94155_() {
        return value;
    }

    /** setEditable. */
    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    /** setVisible. */
    public void m_94194_(boolean visible) {
        this.f_93624_ = visible;
    }

    /** setHint: grey text shown while empty. */
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    private boolean canConsumeInput() {
        return this.f_93624_ && m_93696_() && editable;
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    /** insertText: puts text at the cursor as far as the filter and length limit allow. */
    public void m_94164_(String text) {
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (allowed(c)) {
                clean.append(c);
            }
        }
        int room = maxLength - value.length();
        if (room <= 0) {
            return;
        }
        String insert = clean.length() > room ? clean.substring(0, room) : clean.toString();
        String next = value.substring(0, cursor) + insert + value.substring(cursor);
        if (!filter.test(next)) {
            return;
        }
        value = next;
        cursor += insert.length();
        changed();
    }

    private static boolean allowed(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    private void deleteAround(int offset) {
        int from = Math.min(cursor, cursor + offset);
        int to = Math.max(cursor, cursor + offset);
        from = Math.max(0, from);
        to = Math.min(value.length(), to);
        if (from >= to) {
            return;
        }
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) {
            return;
        }
        value = next;
        cursor = from;
        changed();
    }

    /** charTyped: a printable character goes in at the cursor when focused and editable. */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!canConsumeInput() || !allowed(codePoint)) {
            return false;
        }
        m_94164_(Character.toString(codePoint));
        return true;
    }

    /** keyPressed: editing and cursor keys, and copy/paste/cut of the whole text with Ctrl. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        boolean control = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        if (control && keyCode == GLFW.GLFW_KEY_A) {
            cursor = value.length();
            return true;
        }
        if (control && keyCode == GLFW.GLFW_KEY_C) {
            Minecraft.m_91087_().f_91068_.m_90911_(value);
            return true;
        }
        if (control && keyCode == GLFW.GLFW_KEY_V) {
            m_94164_(Minecraft.m_91087_().f_91068_.m_90876_());
            return true;
        }
        if (control && keyCode == GLFW.GLFW_KEY_X) {
            Minecraft.m_91087_().f_91068_.m_90911_(value);
            m_94144_("");
            return true;
        }
        switch (keyCode) {
            // Backspace and Delete remove one character even with Ctrl held, where Minecraft
            // removes a word.
            case GLFW.GLFW_KEY_BACKSPACE -> deleteAround(-1);
            case GLFW.GLFW_KEY_DELETE -> deleteAround(1);
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    /** onClick: puts the cursor at the end. */
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // Minecraft puts the cursor at the clicked character; this stub always puts it at the end.
        cursor = value.length();
    }

    /** renderWidget: the text, or the hint while empty (only the text is kept). */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Unlike Minecraft, no border, cursor or selection is drawn, and text too wide is cut at
        // the end instead of scrolled to keep the cursor in view.
        int textY = m_252907_() + (m_93694_() - 8) / 2;
        if (!value.isEmpty()) {
            graphics.m_280056_(font, font.m_92834_(value, m_5711_() - 8), m_252754_() + 4, textY, 0xFFE0E0E0, true);
        } else if (hint != null && !m_93696_()) {
            graphics.m_280614_(font, hint, m_252754_() + 4, textY, 0xFF808080, false);
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, Component.m_237113_(value));
    }
}
