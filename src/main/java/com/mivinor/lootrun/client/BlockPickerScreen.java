/*
 * Binds RegistryPickerScreen to blocks by fixing its title key and kind.
 */
package com.mivinor.lootrun.client;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Client-side picker that returns a block registry id. */
public final class BlockPickerScreen extends RegistryPickerScreen {

    public BlockPickerScreen(Screen parent, Consumer<String> selected) {
        // Only the title key and Kind.BLOCK differ from the entity and item pickers.
        super(Component.m_237115_("lootrun.picker.block"), parent, selected, Kind.BLOCK);
    }
}
