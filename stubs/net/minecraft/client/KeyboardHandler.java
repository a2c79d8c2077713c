// Plain stand-in for the host's (Minecraft's) KeyboardHandler: holds the clipboard text.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    /** getClipboard. */
    public String m_90876_() {
        return clipboard;
    }

    /** setClipboard. */
    public void m_90911_(String value) {
        this.clipboard = value == null ? "" : value;
    }
}
