// Plain stand-in for the host's (Minecraft's) MobEffect: a kind of status effect.
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** Host-side: the name the effect is known by ("effect.minecraft.speed"). */
    MobEffect named(String id) {
        this.descriptionId = "effect.minecraft." + id;
        return this;
    }

    /** getDescriptionId. */
    public String m_19481_() {
        return descriptionId == null ? "effect.unregistered" : descriptionId;
    }

    @Override
    public String toString() {
        return m_19481_();
    }
}
