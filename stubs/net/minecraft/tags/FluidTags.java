// Plain stand-in for the host's (Minecraft's) FluidTags: the fluid tags the mod tests.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    /** LAVA. */
    public static final TagKey<Fluid> f_13132_ = of("lava");

    private FluidTags() {
    }

    private static TagKey<Fluid> of(String name) {
        return TagKey.m_203882_(Registries.f_256808_, new ResourceLocation("minecraft", name));
    }
}
