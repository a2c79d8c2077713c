// Plain stand-in for the host's (Minecraft's) LevelStem: a dimension of a world.
package net.minecraft.world.level.dimension;

public class LevelStem {
}
