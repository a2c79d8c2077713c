// Plain stand-in for the host's (Minecraft's) Item: an item type with its properties.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike {
    private final int maxStackSize;
    private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    /** getMaxStackSize. */
    public int m_41459_() {
        return maxStackSize;
    }

    /** The registry hands the item its id; the description key follows from it. */
    public void setDescriptionId(String descriptionId) {
        this.descriptionId = descriptionId;
    }

    /** getDescriptionId. */
    public String m_5524_() {
        return descriptionId == null ? "item.unregistered" : descriptionId;
    }

    /** getName(stack). */
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5524_());
    }

    /** appendHoverText. */
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    public static class Properties {
        int maxStackSize = 64;

        /** stacksTo. */
        public Properties m_41487_(int size) {
            maxStackSize = size;
            return this;
        }
    }
}
