/*
 * Supplies the translated placeholder text shown while task details load.
 */
package com.mivinor.lootrun.client;

import net.minecraft.network.chat.Component;

final class TaskTerminalLoading {
    private TaskTerminalLoading() {
    }

    static Component text() {
        return Component.m_237115_("lootrun.task_terminal.loading_details");
    }
}
