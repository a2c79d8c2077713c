// Plain stand-in for the host's (Minecraft's) ParticleTypes: the particle kinds the mod shows.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    /** HAPPY_VILLAGER: green sparkles. */
    public static final SimpleParticleType f_123748_ = of("happy_villager");
    /** A burst shown when defenders spawn at a task point. */
    public static final SimpleParticleType f_123762_ = of("flame");
    /** END_ROD: white sparks. */
    public static final SimpleParticleType f_123810_ = of("end_rod");

    private ParticleTypes() {
    }

    private static SimpleParticleType of(String name) {
        return new SimpleParticleType(new ResourceLocation("minecraft", name));
    }
}
