// Plain stand-in for the host's (Minecraft's) KeyMapping: a key binding with its held state and queued presses.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final int keyCode;
    private final String category;
    private boolean down;
    private int clickCount;

    /**
     * Unlike Minecraft, this constructor registers nothing by name.
     */
    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
    }

    /** Host side: the bound key code. */
    public int keyCode() {
        return keyCode;
    }

    /** Host side: the key goes down once (held, one press queued). */
    public void press() {
        down = true;
        clickCount++;
    }

    /** setDown. */
    public void m_7249_(boolean value) {
        this.down = value;
    }

    /** consumeClick: takes one queued press, if any. */
    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }
}
