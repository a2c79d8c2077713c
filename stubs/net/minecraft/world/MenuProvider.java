// Plain stand-in for the host's (Minecraft's) MenuProvider: something that names and creates a menu.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
    /** getDisplayName. */
    Component m_5446_();
}
