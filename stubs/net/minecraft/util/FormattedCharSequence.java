// Plain stand-in for the host's (Minecraft's) FormattedCharSequence: a line of styled text, read out character by character.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    /** accept: hands every character to the sink; false when the sink stopped early. */
    boolean m_13731_(FormattedCharSink sink);

    /** forward: the text in one style. */
    static FormattedCharSequence m_13714_(String text, Style style) {
        return sink -> {
            int index = 0;
            for (int codePoint : text.codePoints().toArray()) {
                if (!sink.m_6411_(index, style, codePoint)) {
                    return false;
                }
                index += Character.charCount(codePoint);
            }
            return true;
        };
    }

    /** Host side: the plain text of the sequence. */
    default String text() {
        StringBuilder builder = new StringBuilder();
        m_13731_((index, style, codePoint) -> {
            builder.appendCodePoint(codePoint);
            return true;
        });
        return builder.toString();
    }
}
