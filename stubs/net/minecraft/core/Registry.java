// Plain stand-in for the host's (Minecraft's) Registry: ids mapped to objects.
package net.minecraft.core;

public interface Registry<T> {
}
