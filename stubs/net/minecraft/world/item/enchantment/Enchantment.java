// Plain stand-in for the host's (Minecraft's) Enchantment: a kind of enchantment with its id and top level.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class Enchantment {
    private final ResourceLocation id;
    private final int maxLevel;

    protected Enchantment(ResourceLocation id, int maxLevel) {
        this.id = id;
        this.maxLevel = maxLevel;
    }

    /** Host-side: the id written into an item's Enchantments list. */
    public ResourceLocation id() {
        return id;
    }

    /** getMaxLevel. */
    public int m_6586_() {
        return maxLevel;
    }

    /** getMinLevel. */
    public int m_44702_() {
        return 1;
    }

    /** getDescriptionId. */
    public String m_44704_() {
        return "enchantment." + id.m_135827_() + "." + id.m_135815_();
    }

    /** getFullname: the name followed by the level. */
    public Component m_44700_(int level) {
        if (level == 1 && maxLevel == 1) {
            return Component.m_237115_(m_44704_());
        }
        return Component.m_237115_(m_44704_()).m_130946_(" ").m_7220_(Component.m_237115_("enchantment.level." + level));
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
