// Plain stand-in for the host's (Minecraft's) MutableComponent: literal or translatable text with siblings and a style.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    String text() {
        return text;
    }

    String key() {
        return key;
    }

    Object[] args() {
        return args;
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    /** setStyle. */
    public MutableComponent m_6270_(Style newStyle) {
        style = newStyle == null ? Style.f_131099_ : newStyle;
        return this;
    }

    /** withStyle(UnaryOperator): replaces the style with the operator's result. */
    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        return m_6270_(change.apply(style));
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(text, key, args == null ? null : args.clone());
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public List<Component> siblings() {
        return siblings;
    }

    /** withStyle(ChatFormatting). */
    public MutableComponent m_130940_(ChatFormatting format) {
        style = style.m_131140_(format);
        return this;
    }

    /** append(Component). */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder builder = new StringBuilder(key == null ? text : translate());
        for (Component sibling : siblings) {
            builder.append(sibling.getString());
        }
        return builder.toString();
    }

    private String translate() {
        String pattern = Language.getOrDefault(key, key);
        Object[] rendered = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            rendered[i] = args[i] instanceof Component component ? component.getString() : args[i];
        }
        try {
            return String.format(pattern, rendered);
        } catch (IllegalFormatException exception) {
            return pattern;
        }
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash use only the rendered text, so two components with different styles or
        // keys but the same output are equal here; the game also compares contents, style and
        // siblings.
        return other instanceof MutableComponent component && component.getString().equals(getString());
    }

    @Override
    public int hashCode() {
        return getString().hashCode();
    }

    @Override
    public String toString() {
        // Gives the plain text, where the game gives a structural debug form.
        return getString();
    }
}
