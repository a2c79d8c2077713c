// Plain stand-in for the host's (Minecraft's) Enchantments: the vanilla enchantments the mod names.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

public final class Enchantments {
    /** SHARPNESS. */
    public static final Enchantment f_44977_ = vanilla("sharpness", 5);
    /** POWER_ARROWS. */
    public static final Enchantment f_44988_ = vanilla("power", 5);
    /** QUICK_CHARGE. */
    public static final Enchantment f_44960_ = vanilla("quick_charge", 3);
    /** PIERCING. */
    public static final Enchantment f_44961_ = vanilla("piercing", 4);

    private Enchantments() {
    }

    private static Enchantment vanilla(String name, int maxLevel) {
        return new Enchantment(new ResourceLocation("minecraft", name), maxLevel);
    }
}
