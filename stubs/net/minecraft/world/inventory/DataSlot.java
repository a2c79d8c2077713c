// Plain stand-in for the host's (Minecraft's) DataSlot: one synced integer of a menu.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    private int prevValue;

    /** get. */
    public abstract int m_6501_();

    /** set. */
    public abstract void m_6422_(int value);

    /** checkAndClearUpdateFlag: true when the value changed since the last check. */
    public boolean m_6499_() {
        int value = m_6501_();
        boolean changed = value != prevValue;
        prevValue = value;
        return changed;
    }

    /** standalone: a data slot that just keeps its own value. */
    public static DataSlot m_39401_() {
        return new DataSlot() {
            private int value;

            @Override
            public int m_6501_() {
                return value;
            }

            @Override
            public void m_6422_(int value) {
                this.value = value;
            }
        };
    }
}
