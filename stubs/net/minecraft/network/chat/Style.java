// Plain stand-in for the host's (Minecraft's) Style: the colour, formats and click/hover events of chat text.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;

public final class Style {
    /** EMPTY. */
    public static final Style f_131099_ = new Style(List.of(), null, null);

    private final List<ChatFormatting> formats;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(List<ChatFormatting> formats, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.formats = Collections.unmodifiableList(formats);
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** applyFormat: adds the format; a colour replaces the colour, RESET clears everything. */
    public Style m_131140_(ChatFormatting format) {
        if (format == ChatFormatting.RESET) {
            return f_131099_;
        }
        List<ChatFormatting> next = new ArrayList<>(formats);
        if (format.m_126665_() != null) {
            next.removeIf(existing -> existing.m_126665_() != null);
        }
        if (!next.contains(format)) {
            next.add(format);
        }
        return new Style(next, clickEvent, hoverEvent);
    }

    /** withClickEvent. */
    public Style m_131142_(ClickEvent event) {
        return new Style(formats, event, hoverEvent);
    }

    /** withHoverEvent. */
    public Style m_131144_(HoverEvent event) {
        return new Style(formats, clickEvent, event);
    }

    /** getClickEvent. */
    public ClickEvent m_131182_() {
        return clickEvent;
    }

    /** getHoverEvent. */
    public HoverEvent m_131186_() {
        return hoverEvent;
    }

    /** Host side: the colour and formats applied, in order. */
    public List<ChatFormatting> formats() {
        return formats;
    }

    @Override
    public boolean equals(Object other) {
        // Formats are compared as an ordered list, so bold-then-italic differs from
        // italic-then-bold here, while the game stores each format as its own field and treats the
        // two as equal.
        return other instanceof Style style && style.formats.equals(formats)
                && Objects.equals(style.clickEvent, clickEvent) && Objects.equals(style.hoverEvent, hoverEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(formats, clickEvent, hoverEvent);
    }

    @Override
    public String toString() {
        return "Style{formats=" + formats + ", clickEvent=" + clickEvent + ", hoverEvent=" + hoverEvent + "}";
    }
}
