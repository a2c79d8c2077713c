// Plain stand-in for the host's (Minecraft's) Screen: a full-window GUI holding widgets, dispatching input to them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public abstract class Screen implements Renderable, GuiEventListener {
    private static int heldModifiers;

    /** title. */
    protected final Component f_96539_;
    /** minecraft. */
    protected Minecraft f_96541_;
    /** width. */
    public int f_96543_;
    /** height. */
    public int f_96544_;
    /** font. */
    protected Font f_96547_;
    /** renderables: drawn each frame, in order. */
    public final List<Renderable> f_169369_ = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;
    private boolean initialized;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** init(minecraft, width, height): lays the screen out; later calls first forget the old widgets. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        if (this.initialized) {
            m_169413_();
            m_7522_(null);
        }
        m_7856_();
        this.initialized = true;
    }

    /** init: where a screen adds its widgets. */
    protected void m_7856_() {
    }

    /** addRenderableWidget: drawn and takes input. */
    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        this.f_169369_.add(widget);
        this.children.add(widget);
        return widget;
    }

    /** clearWidgets. */
    protected void m_169413_() {
        this.f_169369_.clear();
        this.children.clear();
    }

    /** children. */
    public List<? extends GuiEventListener> m_6702_() {
        return children;
    }

    /** setFocused: the old focus loses it, the new one gains it. */
    public void m_7522_(GuiEventListener listener) {
        if (this.focused != null && this.focused != listener) {
            this.focused.m_93692_(false);
        }
        if (listener != null) {
            listener.m_93692_(true);
        }
        this.focused = listener;
    }

    /** setInitialFocus. */
    protected void m_264313_(GuiEventListener listener) {
        m_7522_(listener);
    }

    @Override
    public void m_93692_(boolean focused) {
    }

    @Override
    public boolean m_93696_() {
        return false;
    }

    /** tick. */
    public void m_86600_() {
    }

    /** removed: the screen was closed or replaced. */
    public void m_7861_() {
    }

    /** onClose: closes this screen. */
    public void m_7379_() {
        this.f_96541_.m_91152_(null);
    }

    /** isPauseScreen. */
    public boolean m_7043_() {
        return true;
    }

    /** shouldCloseOnEsc. */
    public boolean m_6913_() {
        return true;
    }

    /** render: draws every renderable. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : new ArrayList<>(this.f_169369_)) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** renderBackground. */
    public void m_280273_(GuiGraphics graphics) {
    }

    /** mouseClicked: the first child that takes the click gets the focus. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : new ArrayList<>(this.children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                if (button == 0) {
                    this.dragging = true;
                }
                return true;
            }
        }
        return false;
    }

    /** mouseReleased: ends a drag; the child under the mouse is told. */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        this.dragging = false;
        for (GuiEventListener child : new ArrayList<>(this.children)) {
            if (child.m_5953_(mouseX, mouseY)) {
                return child.m_6348_(mouseX, mouseY, button);
            }
        }
        return false;
    }

    /** mouseDragged: passed to the focused child while dragging with the left button. */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return this.focused != null && this.dragging && button == 0
                && this.focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /** mouseScrolled: passed to the child under the mouse. */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (GuiEventListener child : new ArrayList<>(this.children)) {
            if (child.m_5953_(mouseX, mouseY)) {
                return child.m_6050_(mouseX, mouseY, delta);
            }
        }
        return false;
    }

    /** keyPressed: Escape closes (when allowed); other keys go to the focused child. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && m_6913_()) {
            m_7379_();
            return true;
        }
        return this.focused != null && this.focused.m_7933_(keyCode, scanCode, modifiers);
    }

    /** charTyped: goes to the focused child. */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return this.focused != null && this.focused.m_5534_(codePoint, modifiers);
    }

    /** hasControlDown. */
    public static boolean m_96637_() {
        return (heldModifiers & GLFW.GLFW_MOD_CONTROL) != 0;
    }

    /** hasShiftDown. */
    public static boolean m_96638_() {
        return (heldModifiers & GLFW.GLFW_MOD_SHIFT) != 0;
    }

    /** Host side: the modifier keys (GLFW_MOD_* bits) held now. */
    public static void setHeldModifiers(int modifiers) {
        heldModifiers = modifiers;
    }

    /** getTooltipFromItem: the stack's tooltip lines for the local player. */
    public static List<Component> m_280152_(Minecraft minecraft, ItemStack stack) {
        return stack.m_41651_(minecraft.f_91074_, TooltipFlag.f_256752_);
    }

    /** Host side: the visible widget whose label reads the given text, or null. */
    public AbstractWidget findWidget(String label) {
        for (GuiEventListener child : this.children) {
            if (child instanceof AbstractWidget widget && widget.f_93624_ && widget.m_6035_() != null
                    && widget.m_6035_().getString().equals(label)) {
                return widget;
            }
        }
        return null;
    }
}
