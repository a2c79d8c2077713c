// Plain stand-in for the host's (Minecraft's) Level: a dimension holding blocks and entities.
package net.minecraft.world.level;

public abstract class Level {
}
