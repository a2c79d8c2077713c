// Plain stand-in for the host's (Minecraft's) FluidState: the fluid in a block space (the empty fluid where there is none).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    /** isEmpty. */
    public boolean m_76178_() {
        return fluid == Fluids.f_76191_;
    }

    /** is(tag). */
    public boolean m_205070_(TagKey<Fluid> tag) {
        return fluid.isIn(tag);
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid + "}";
    }
}
