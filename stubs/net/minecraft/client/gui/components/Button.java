// Plain stand-in for the host's (Minecraft's) Button: a labelled button that calls its press handler.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button extends AbstractButton {
    /** DEFAULT_NARRATION: narrates the label as it is. */
    protected static final CreateNarration f_252438_ = Supplier::get;

    private final OnPress onPress;
    private final CreateNarration createNarration;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress,
                     CreateNarration createNarration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        this.createNarration = createNarration;
    }

    /** builder. */
    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    /** onPress: calls the handler. */
    @Override
    public void m_5691_() {
        this.onPress.m_93750_(this);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }

    /** What a button does when pressed. */
    @FunctionalInterface
    public interface OnPress {
        /** onPress. */
        void m_93750_(Button button);
    }

    /** Builds the narration text of a button from its default text. */
    @FunctionalInterface
    public interface CreateNarration {
        /** createNarrationMessage. */
        MutableComponent m_253229_(Supplier<MutableComponent> defaultNarration);
    }

    /** Builds a Button. */
    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** bounds. */
        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** build. */
        public Button m_253136_() {
            // The default narration is always used, since this builder has no tooltip or narration
            // setters like the real one.
            return new Button(x, y, width, height, message, onPress, f_252438_);
        }
    }
}
