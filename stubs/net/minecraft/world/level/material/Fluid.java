// Plain stand-in for the host's (Minecraft's) Fluid: a kind of fluid (empty, water, lava).
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public class Fluid {
    private final FluidState defaultState = new FluidState(this);

    /** defaultFluidState. */
    public FluidState m_76145_() {
        return defaultState;
    }

    /** Host side: whether this fluid is in the tag (read from the fluid registry's tags). */
    public boolean isIn(TagKey<Fluid> tag) {
        return BuiltInRegistries.f_257020_.m_263177_(this).m_203656_(tag);
    }

    @Override
    public String toString() {
        return "Fluid{" + BuiltInRegistries.f_257020_.m_7981_(this) + "}";
    }
}
