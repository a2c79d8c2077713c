// Plain stand-in for the host's (Forge's) EventPriority: listener order on a bus, highest first.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    /**
     * Forge also has HIGHEST, HIGH and LOW.
     */
    NORMAL, LOWEST
}
