// Plain stand-in for the host's (Minecraft's) MobEffects: the vanilla status effects the mod names.
package net.minecraft.world.effect;

public final class MobEffects {
    /** MOVEMENT_SPEED. */
    public static final MobEffect f_19596_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x33EBFF).named("speed");
    /** DAMAGE_BOOST (strength). */
    public static final MobEffect f_19600_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFC700).named("strength");

    private MobEffects() {
    }
}
