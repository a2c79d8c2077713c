// Plain stand-in for the host's (Minecraft's) TooltipFlag.
package net.minecraft.world.item;

public interface TooltipFlag {
    /** NORMAL. */
    TooltipFlag f_256752_ = () -> false;
    /** ADVANCED. */
    TooltipFlag f_256730_ = () -> true;

    /** isAdvanced. */
    boolean m_7050_();
}
