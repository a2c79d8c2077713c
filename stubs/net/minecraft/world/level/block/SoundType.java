// Plain stand-in for the host's (Minecraft's) SoundType: the volume, pitch and sounds of a block.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    /** STONE. */
    public static final SoundType f_56742_ = of("stone");
    /** METAL. */
    public static final SoundType f_56743_ = new SoundType(1.0F, 1.5F, sound("metal", "break"), sound("metal", "step"),
            sound("metal", "place"), sound("metal", "hit"), sound("metal", "fall"));
    /** WOOL. */
    public static final SoundType f_56745_ = of("wool");

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
            SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    private static SoundType of(String material) {
        return new SoundType(1.0F, 1.0F, sound(material, "break"), sound(material, "step"), sound(material, "place"),
                sound(material, "hit"), sound(material, "fall"));
    }

    private static SoundEvent sound(String material, String action) {
        // Each call makes a new SoundEvent, unlike Minecraft, whose sound types hold the shared
        // constants of SoundEvents.
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", "block." + material + "." + action));
    }

    /** getVolume. */
    public float m_56773_() {
        return volume;
    }

    /** getPitch. */
    public float m_56774_() {
        return pitch;
    }

    /** getPlaceSound. */
    public SoundEvent m_56777_() {
        return placeSound;
    }
}
