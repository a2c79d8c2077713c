/*
 * Item whose stacks carry a dimension id in their NBT, shown in the item name and tooltip with a
 * translated or generated dimension name. forDimension writes the id and dimension reads it back;
 * when a stack has no id, the name falls back to a generic one and the tooltip adds nothing.
 */
package com.mivinor.lootrun;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class DimensionUnlockItem extends Item {
    public static final String DIMENSION_TAG = "lootrunDimension";

    public DimensionUnlockItem(Properties properties) {
        super(properties);
    }

    public ItemStack forDimension(ResourceLocation dimension) {
        ItemStack stack = new ItemStack(this);
        stack.m_41784_().m_128359_(DIMENSION_TAG, dimension.toString());
        return stack;
    }

    public static ResourceLocation dimension(ItemStack stack) {
        // Empty stacks and stacks without a tag yield null, which the name and tooltip treat as an
        // unassigned item.
        if (stack.m_41619_() || !stack.m_41782_() || stack.m_41783_() == null) {
            return null;
        }
        return ResourceLocation.m_135820_(stack.m_41783_().m_128461_(DIMENSION_TAG));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        ResourceLocation dimension = dimension(stack);
        if (dimension == null) {
            return Text.tr("item.lootrun.dimension_unlock_scroll");
        }
        return Text.tr(Text.key("item.dimension_unlock_scroll.named"), displayName(dimension));
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        ResourceLocation dimension = dimension(stack);
        if (dimension == null) {
            return;
        }
        tooltip.add(Text.tr(Text.key("tooltip.dimension"), displayName(dimension)));
        // One description key per dimension, e.g.
        // lootrun.dimension_unlock.description.minecraft.the_end.
        String detailKey = "lootrun.dimension_unlock.description." + dimension.m_135827_() + "." + dimension.m_135815_();
        Component detail = Component.m_237115_(detailKey);
        // An untranslated key resolves to itself, meaning no description exists.
        if (!detailKey.equals(detail.getString())) {
            // A translation can hold several lines; each non-blank line becomes its own gray
            // tooltip line.
            for (String line : detail.getString().split("\\R", -1)) {
                if (!line.isBlank()) {
                    tooltip.add(Component.m_237113_(line).m_130940_(ChatFormatting.GRAY));
                }
            }
        }
    }

    /**
     * Uses the dimension.<namespace>.<path> translation when one exists, the same keys
     * DimensionLangExporter writes; otherwise lootrun:frozen_keep gives Frozen Keep, without the
     * namespace suffix the exporter adds.
     */
    private static String displayName(ResourceLocation id) {
        String translationKey = "dimension." + id.m_135827_() + "." + id.m_135815_();
        Component translated = Component.m_237115_(translationKey);
        if (!translationKey.equals(translated.getString())) {
            return translated.getString();
        }

        String[] words = id.m_135815_().replace('/', ' ').replace('_', ' ').split(" +");
        StringBuilder name = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            if (!name.isEmpty()) {
                name.append(' ');
            }
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }
}
