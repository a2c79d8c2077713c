// Plain stand-in for the host's (Minecraft's) ItemLike: anything that names an item (items and blocks).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    /** asItem. */
    Item m_5456_();
}
