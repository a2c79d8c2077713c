// Plain stand-in for the host's (Minecraft's) RenderShape: how a block is drawn.
package net.minecraft.world.level.block;

public enum RenderShape {
    /**
     * Minecraft also has ENTITYBLOCK_ANIMATED, which this stub lacks.
     */
    INVISIBLE,
    MODEL
}
