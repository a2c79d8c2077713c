// Plain stand-in for the host's (Minecraft's) SoundSource: the volume category of a sound.
package net.minecraft.sounds;

/**
 * Minecraft has more categories than these three.
 */
public enum SoundSource {
    BLOCKS, HOSTILE, PLAYERS
}
