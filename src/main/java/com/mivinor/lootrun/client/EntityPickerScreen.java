package com.mivinor.lootrun.client;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Client-side picker that returns an entity type registry id. */
public final class EntityPickerScreen extends RegistryPickerScreen {

    /**
     * Takes the parent screen and a callback that receives the chosen entity type registry id as a
     * string.
     */
    public EntityPickerScreen(Screen parent, Consumer<String> selected) {
        super(Component.m_237115_("lootrun.picker.entity"), parent, selected, Kind.ENTITY);
    }
}
