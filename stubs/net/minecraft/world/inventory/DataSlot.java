// Plain stand-in for the host's (Minecraft's) DataSlot: one synced integer of a menu.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    /** get. */
    public abstract int m_6501_();

    /** set. */
    public abstract void m_6422_(int value);
}
