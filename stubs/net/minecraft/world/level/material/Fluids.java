// Plain stand-in for the host's (Minecraft's) Fluids: the vanilla fluids, registered under minecraft:<name>.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only EMPTY exists here, unlike the host.
 */
public class Fluids {
    /** EMPTY. */
    public static final Fluid f_76191_ = register("empty");

    private static Fluid register(String name) {
        return BuiltInRegistries.f_257020_.register(new ResourceLocation("minecraft", name), new Fluid());
    }
}
