/*
 * Binds RegistryPickerScreen to items by fixing its title key and kind.
 */
package com.mivinor.lootrun.client;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Client-side picker that returns an item registry id. */
public final class ItemPickerScreen extends RegistryPickerScreen {

    public ItemPickerScreen(Screen parent, Consumer<String> selected) {
        // The parent screen and selection callback reach the superclass unchanged, alongside
        // Kind.ITEM.
        super(Component.m_237115_("lootrun.picker.item"), parent, selected, Kind.ITEM);
    }
}
