// Plain stand-in for the host's (Minecraft's) Pose: an entity's body pose.
package net.minecraft.world.entity;

/**
 * No poses, unlike the host's.
 */
public enum Pose {
}
