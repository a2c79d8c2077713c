// Plain stand-in for the host's (Minecraft's) AbstractWidget: a screen element with a label, bounds and input handling.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    /** width. */
    public int f_93618_;
    /** height. */
    public int f_93619_;
    /** active: takes clicks. */
    public boolean f_93623_ = true;
    /** visible. */
    public boolean f_93624_ = true;
    /** alpha. */
    public float f_93625_ = 1.0F;
    /** isHovered: the mouse was over it in the last frame. */
    protected boolean f_93622_;
    private int x;
    private int y;
    private Component message;
    private boolean focused;
    /**
     * The tooltip is only stored here; the real widget shows it on hover.
     */
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    /** render: draws the widget when visible, noting whether the mouse is over it. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!this.f_93624_) {
            return;
        }
        this.f_93622_ = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
        m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    /** renderWidget. */
    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /** updateWidgetNarration. */
    protected abstract void m_168797_(NarrationElementOutput output);

    /** defaultButtonNarrationText: narrates the label as the title. */
    protected void m_168802_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, this.message);
    }

    /** getX. */
    public int m_252754_() {
        return x;
    }

    /** getY. */
    public int m_252907_() {
        return y;
    }

    /** setX. */
    public void m_252865_(int x) {
        this.x = x;
    }

    /** setY. */
    public void m_253211_(int y) {
        this.y = y;
    }

    /** getWidth. */
    public int m_5711_() {
        return f_93618_;
    }

    /** getHeight. */
    public int m_93694_() {
        return f_93619_;
    }

    /** setWidth. */
    public void m_93674_(int width) {
        this.f_93618_ = width;
    }

    /** getMessage. */
    public Component m_6035_() {
        return message;
    }

    /** setMessage. */
    public void m_93666_(Component message) {
        this.message = message;
    }

    /** setAlpha. */
    public void m_93650_(float alpha) {
        this.f_93625_ = alpha;
    }

    /** setTooltip. */
    public void m_257544_(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    /** isHoveredOrFocused. */
    public boolean m_198029_() {
        return this.f_93622_ || this.focused;
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean m_93696_() {
        return focused;
    }

    /** isMouseOver: active, visible and inside the bounds. */
    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return this.f_93623_ && this.f_93624_ && clicked(mouseX, mouseY);
    }

    /** clicked: visible and inside the bounds. */
    protected boolean clicked(double mouseX, double mouseY) {
        return this.f_93623_ && this.f_93624_
                && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    /** onClick. */
    public void m_5716_(double mouseX, double mouseY) {
    }

    /** onRelease. */
    public void m_7691_(double mouseX, double mouseY) {
    }

    /** onDrag. */
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
    }

    /** mouseClicked: a left click inside an active, visible widget calls onClick. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // No click sound plays here, unlike the real widget, which plays one before onClick.
        if (this.f_93623_ && this.f_93624_ && button == 0 && clicked(mouseX, mouseY)) {
            m_5716_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    /** mouseReleased. */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            m_7691_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    /** mouseDragged. */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0) {
            m_7212_(mouseX, mouseY, dragX, dragY);
            return true;
        }
        return false;
    }
}
