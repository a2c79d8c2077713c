// Plain stand-in for the host's (Minecraft's) PathComputationType: the kind of mob path being computed.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    /**
     * Only LAND here; the host also has WATER and AIR.
     */
    LAND
}
