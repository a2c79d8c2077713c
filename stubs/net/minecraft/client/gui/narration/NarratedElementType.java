// Plain stand-in for the host's (Minecraft's) NarratedElementType: which part of a widget a narration line is.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    /**
     * Only TITLE exists here; the real enum has more kinds.
     */
    TITLE
}
