// Plain stand-in for the host's (Minecraft's) TooltipFlag: whether tooltips are advanced (F3+H) or creative.
package net.minecraft.world.item;

public interface TooltipFlag {
    /** NORMAL. */
    Default f_256752_ = new Default(false, false);

    /** isAdvanced. */
    boolean m_7050_();

    record Default(boolean advanced, boolean creative) implements TooltipFlag {
        @Override
        public boolean m_7050_() {
            return advanced;
        }
    }
}
