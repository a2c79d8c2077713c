// Plain stand-in for the host's (Minecraft's) GuiGraphics: drawing is a no-op, except that drawn text is kept.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** One piece of text drawn in this frame, at its position. */
    public record DrawnText(String text, int x, int y) {
    }

    /** One item drawn in this frame, at its position (16 x 16). */
    public record DrawnItem(ItemStack stack, int x, int y) {
    }

    private final PoseStack pose = new PoseStack();
    private final List<DrawnText> drawn = new ArrayList<>();
    private final List<DrawnItem> drawnItems = new ArrayList<>();

    /** Host side: the text drawn in this frame, in drawing order. */
    public List<DrawnText> drawn() {
        return drawn;
    }

    /** Host side: the strings drawn in this frame, in drawing order. */
    public List<String> drawnText() {
        List<String> lines = new ArrayList<>();
        for (DrawnText text : drawn) {
            lines.add(text.text());
        }
        return lines;
    }

    /** Host side: the item stacks drawn in this frame. */
    public List<DrawnItem> drawnItems() {
        return drawnItems;
    }

    private int keep(String text, int x, int y) {
        String value = text == null ? "" : text;
        if (!value.isEmpty()) {
            drawn.add(new DrawnText(value, x, y));
        }
        return x + value.length() * Font.CHAR_WIDTH;
    }

    /** pose. */
    public PoseStack m_280168_() {
        return pose;
    }

    /** fill(x1, y1, x2, y2, color). */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    /** hLine(minX, maxX, y, color). */
    public void m_280656_(int minX, int maxX, int y, int color) {
    }

    /** vLine(x, minY, maxY, color). */
    public void m_280315_(int x, int minY, int maxY, int color) {
    }

    /** enableScissor(x1, y1, x2, y2). */
    public void m_280588_(int x1, int y1, int x2, int y2) {
    }

    /** disableScissor. */
    public void m_280618_() {
    }

    /** setColor(r, g, b, a). */
    public void m_280246_(float red, float green, float blue, float alpha) {
    }

    /** drawString(Font, String, x, y, color, shadow). */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return keep(text, x, y);
    }

    /** drawString(Font, Component, x, y, color, shadow). */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return keep(text == null ? "" : text.getString(), x, y);
    }

    /** drawString(Font, FormattedCharSequence, x, y, color, shadow). */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return keep(Font.textOf(text), x, y);
    }

    /** drawCenteredString(Font, Component, centerX, y, color). */
    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        keep(text == null ? "" : text.getString(), centerX - font.m_92852_(text) / 2, y);
    }

    /** blit(texture, x, y, u, v, width, height). */
    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }

    /** blit(texture, x, y, u, v, width, height, textureWidth, textureHeight). */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                          int textureWidth, int textureHeight) {
    }

    /** blit(texture, x, y, width, height, u, v, uWidth, vHeight, textureWidth, textureHeight). */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    /** renderItem(stack, x, y). */
    public void m_280480_(ItemStack stack, int x, int y) {
        if (stack != null && !stack.m_41619_()) {
            drawnItems.add(new DrawnItem(stack, x, y));
        }
    }

    /** renderItemDecorations(Font, stack, x, y): the stack size when above one. */
    public void m_280370_(Font font, ItemStack stack, int x, int y) {
        // Only the count is kept here; the real call also draws the damage bar and the cooldown
        // overlay.
        if (stack != null && !stack.m_41619_() && stack.m_41613_() != 1) {
            keep(String.valueOf(stack.m_41613_()), x, y);
        }
    }

    /** renderTooltip(Font, Component, x, y). */
    public void m_280557_(Font font, Component text, int x, int y) {
        keep(text == null ? "" : text.getString(), x, y);
    }

    /** renderTooltip(Font, ItemStack, x, y). */
    public void m_280153_(Font font, ItemStack stack, int x, int y) {
        m_280677_(font, Screen.m_280152_(Minecraft.m_91087_(), stack), Optional.empty(), x, y);
    }

    /** renderTooltip(Font, List of Component, Optional tooltip image, x, y). */
    public void m_280677_(Font font, List<Component> lines, Optional<?> image, int x, int y) {
        // Each line is kept downward from the given point; the real tooltip is drawn offset from
        // it, in a box, and moved to stay on screen.
        int lineY = y;
        for (Component line : lines) {
            keep(line == null ? "" : line.getString(), x, lineY);
            lineY += font.f_92714_ + 1;
        }
    }

}
