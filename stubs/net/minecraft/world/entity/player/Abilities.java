// Plain stand-in for the host's (Minecraft's) Abilities: what a player may do (fly, build, take damage).
package net.minecraft.world.entity.player;

public class Abilities {
    /** invulnerable. */
    public boolean f_35934_;
    /** flying. */
    public boolean f_35935_;
    /** mayfly. */
    public boolean f_35936_;
    /** instabuild. */
    public boolean f_35937_;
}
