// Plain stand-in for the host's (Minecraft's) MobSpawnType: why an entity was spawned.
package net.minecraft.world.entity;

public enum MobSpawnType {
    /**
     * Only four of the host's spawn reasons.
     */
    NATURAL, EVENT, SPAWN_EGG, COMMAND
}
