/*
 * Decides which items and trade categories are hidden by default and how configured key sets
 * change that. Items pass two layers: hardHiddenItem blocks items no configuration can reveal,
 * while defaultHiddenItem marks spawn eggs and a fixed item set that configured keys can flip.
 * Categories follow the same flip rule, except that the dimension-unlock category is never hidden.
 * TradePricingService calls hardHiddenItem and defaultHiddenItem when building quotes.
 */
package com.mivinor.lootrun;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraftforge.registries.ForgeRegistries;

public final class TradeVisibilityRules {
    public static final String DIMENSION_UNLOCK_CATEGORY = "lootrun:dimension_unlocks";
    public static final String ALL_CATEGORY = "lootrun:all";
    public static final String UNLISTED_CATEGORY = "lootrun:unlisted";

    /**
     * Items hidden by default along with spawn eggs; unlike hard-hidden items, a configured key
     * can reveal them.
     */
    private static final Set<Item> CREATIVE_ONLY_ITEMS = Set.of(
            Items.f_42007_,
            Items.f_42116_,
            Items.f_42257_,
            Items.f_42256_,
            Items.f_42657_,
            Items.f_42352_,
            Items.f_42263_,
            Items.f_42353_,
            Items.f_42127_,
            Items.f_151033_,
            Items.f_42751_,
            Items.f_42750_);

    private TradeVisibilityRules() {
    }

    /**
     * The items checked here are always hidden, and no configuration can show them. Null or empty
     * stacks count as hidden.
     */
    public static boolean hardHiddenItem(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return true;
        }
        Item item = stack.m_41720_();
        return item == LootRunItems.EXTRACTION_BEACON.get()
                || item == LootRunBlocks.STASH_TERMINAL.get().m_5456_()
                || item == LootRunBlocks.TRADE_TERMINAL.get().m_5456_()
                || item == LootRunBlocks.MAP_TERMINAL.get().m_5456_()
                || item == LootRunBlocks.TASK_TERMINAL.get().m_5456_()
                || item == LootRunItems.CUSTOM_MAP_EXTRACTION_MARKER_TOOL.get()
                || item == LootRunItems.CUSTOM_MAP_EXIT_TOOL.get()
                || item == LootRunItems.CUSTOM_MAP_LOOT_CHEST_TOOL.get()
                || item == LootRunItems.CUSTOM_MAP_SPAWN_MARKER_TOOL.get()
                || item == LootRunItems.AUTHOR_TASK_POINT_MARKER_TOOL.get()
                || LootRunMod.isRaidTaskTool(stack);
    }

    public static boolean defaultHiddenItem(ItemStack stack) {
        // Null stacks, and stacks failing the same validity checks that quote applies, count as
        // hidden.
        if (stack == null || stack.m_41619_() || stack.m_41720_() == Items.f_41852_) {
            return true;
        }
        Item item = stack.m_41720_();
        return item instanceof SpawnEggItem || CREATIVE_ONLY_ITEMS.contains(item);
    }

    public static boolean hiddenItem(ItemStack stack, Set<String> configuredKeys) {
        if (hardHiddenItem(stack)) {
            return true;
        }
        boolean configured = TradeConfig.containsVisibilityKey(configuredKeys, stack);
        // A configured key inverts the default: a default-hidden item in the set is shown, and any
        // other item in the set is hidden.
        return defaultHiddenItem(stack) ? !configured : configured;
    }

    public static boolean defaultHiddenCategory(String categoryKey) {
        return "minecraft:spawn_eggs".equals(categoryKey)
                || "minecraft:op_blocks".equals(categoryKey);
    }

    public static boolean hiddenCategory(String categoryKey, Set<String> configuredKeys) {
        if (DIMENSION_UNLOCK_CATEGORY.equals(categoryKey)) {
            return false;
        }
        // A null set counts as empty, so then only the two default-hidden categories are hidden.
        boolean configured = configuredKeys != null && configuredKeys.contains(categoryKey);
        return defaultHiddenCategory(categoryKey) ? !configured : configured;
    }

    public static String itemId(ItemStack stack) {
        // Null stacks and items with no registry key both report "minecraft:air".
        ResourceLocation id = stack == null ? null : ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id == null ? "minecraft:air" : id.toString();
    }
}
