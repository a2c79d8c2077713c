// Plain stand-in for the host's (Minecraft's) NarrationElementOutput: collects what a widget says to the narrator.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    /** add(type, text). */
    void m_169146_(NarratedElementType type, Component text);
}
