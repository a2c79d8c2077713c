// Plain stand-in for the host's (Minecraft's) ItemDisplayContext: where an item is being drawn.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    /**
     * Minecraft also has NONE, GUI, GROUND and the hand contexts.
     */
    FIXED
}
