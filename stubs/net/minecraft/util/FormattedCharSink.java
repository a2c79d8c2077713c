// Plain stand-in for the host's (Minecraft's) FormattedCharSink: receives styled characters one by one.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** accept(index, style, codePoint): false stops the walk. */
    boolean m_6411_(int index, Style style, int codePoint);
}
