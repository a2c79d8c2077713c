// Plain stand-in for the host's (Minecraft's) GuiGraphics: drawing is a no-op.
package net.minecraft.client.gui;

public class GuiGraphics {
    /** fill(x1, y1, x2, y2, color). */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }
}
