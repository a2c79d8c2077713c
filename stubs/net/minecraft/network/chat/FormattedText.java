// Plain stand-in for the host's (Minecraft's) FormattedText: text that can be read as a plain string.
package net.minecraft.network.chat;

public interface FormattedText {
    /** The text as a player reads it. */
    String getString();
}
