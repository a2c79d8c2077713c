// Plain stand-in for the host's (Minecraft's) ParticleOptions: what a particle to show is.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
