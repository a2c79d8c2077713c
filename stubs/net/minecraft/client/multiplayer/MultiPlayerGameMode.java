// Plain stand-in for the host's (Minecraft's) MultiPlayerGameMode: forwards the local player's inventory clicks.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    /** Receives the clicks (the server side of the open menu in this process). */
    @FunctionalInterface
    public interface ClickHandler {
        void click(int containerId, int slotId, int button, ClickType type, Player player);
    }

    private final ClickHandler handler;

    /** Host side: clicks are handed to the handler. */
    public MultiPlayerGameMode(ClickHandler handler) {
        this.handler = handler;
    }

    /** handleInventoryMouseClick(containerId, slotId, button, clickType, player). */
    public void m_171799_(int containerId, int slotId, int button, ClickType type, Player player) {
        if (handler != null) {
            handler.click(containerId, slotId, button, type, player);
        }
    }
}
