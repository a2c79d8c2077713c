// Plain stand-in for the host's (Minecraft's) SoundEvents: the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    /** A hit sound played while a task beacon is struck (named "block.anvil.land" in this stand-in). */
    public static final SoundEvent f_11668_ = of("block.anvil.land");
    /** A warning sound played when task defenders spawn (named "event.raid.horn" in this stand-in). */
    public static final SoundEvent f_11736_ = of("event.raid.horn");
    /** EXPERIENCE_ORB_PICKUP. */
    public static final SoundEvent f_11871_ = of("entity.experience_orb.pickup");
    /** A chime played when task loot unlocks (named "block.note_block.chime" in this stand-in). */
    public static final SoundEvent f_12056_ = of("block.note_block.chime");
    /** PLAYER_LEVELUP. */
    public static final SoundEvent f_12275_ = of("entity.player.levelup");

    private SoundEvents() {
    }

    private static SoundEvent of(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        return BuiltInRegistries.f_256894_.register(id, SoundEvent.m_262824_(id));
    }
}
