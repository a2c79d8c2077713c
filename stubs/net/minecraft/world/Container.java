// Plain stand-in for the host's (Minecraft's) Container: a fixed number of item slots.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    /** getContainerSize. */
    int m_6643_();

    /** getItem. */
    ItemStack m_8020_(int slot);

    /** removeItem: takes up to count items out of a slot. */
    ItemStack m_7407_(int slot, int count);

    /** removeItemNoUpdate: empties a slot and returns what was there. */
    ItemStack m_8016_(int slot);

    /** setItem. */
    void m_6836_(int slot, ItemStack stack);

    /** setChanged. */
    void m_6596_();

    /** stillValid. */
    boolean m_6542_(Player player);

    /** getMaxStackSize. */
    default int m_6893_() {
        return 64;
    }

    /** startOpen. */
    default void m_5856_(Player player) {
    }

    /** stopOpen. */
    default void m_5785_(Player player) {
    }

    /** clearContent (from Clearable). */
    void m_6211_();
}
