/*
 * Turns an item stack into a TradeQuote. It picks a per-unit price from a configured category,
 * custom or fixed shop price, or from ItemValueService, then derives matching buy and sell prices
 * through a buy multiplier. Sell is scaled by durability, and both prices are multiplied by the
 * stack count. Price and category lookups work on a single-item copy normalized by priceStack.
 * Visibility combines TradeVisibilityRules defaults, per-side blocklists, stored-contents checks
 * and the config's hidden and shown key sets. The public defaultBuyHidden and defaultSellHidden
 * overloads repeat quote's price-source test, so callers can ask about default visibility without
 * building a quote.
 */
package com.mivinor.lootrun;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public final class TradePricingService {
    /**
     * NBT keys removed from stacks that have a taczIdentityKey, so their values never reach
     * ItemValueService.pricingEquivalentStack.
     */
    private static final String LEGACY_ORIGIN_TAG = "lootrunTradeOrigin";
    private static final String LEGACY_RAID_TIER_TAG = "lootrunRaidTier";

    private TradePricingService() {
    }

    public static TradeQuote quote(MinecraftServer server, TradeConfig config, ItemStack stack) {
        return quote(server, config, stack, 0);
    }

    /**
     * A positive baseUnitOverride replaces the looked-up unit value and counts as a price source,
     * but configured shop prices still take precedence over it. A null config falls back to a
     * default TradeConfig.
     */
    public static TradeQuote quote(MinecraftServer server, TradeConfig config, ItemStack stack, int baseUnitOverride) {
        if (stack == null || stack.m_41619_() || stack.m_41720_() == Items.f_41852_) {
            return TradeQuote.hidden(Text.key("trade.reason.invalid_item"));
        }
        if (config == null) {
            config = new TradeConfig();
        }
        if (TradeVisibilityRules.hardHiddenItem(stack)) {
            return TradeQuote.hidden(Text.key("trade.reason.internal_item"));
        }

        String category = categoryKey(stack);
        TradeConfig.CategoryRule categoryRule = config.categoryRules.get(category);
        // A negative category base clamps to 0, which means the category sets no price.
        int categoryShopPrice = categoryRule == null ? 0 : Math.max(0, categoryRule.base);
        Integer fixedShopPrice = config.fixedBaseValue(stack);
        Integer customShopPrice = config.customShopPrice(stack);
        ItemStack priceStack = priceStack(stack);
        boolean hasShopPriceOverride = categoryShopPrice > 0 || customShopPrice != null || fixedShopPrice != null;
        // Any positive category base, custom price or fixed value counts as a source even when the
        // automatic check finds nothing.
        boolean hasPriceSource = hasShopPriceOverride
                || baseUnitOverride > 0
                || hasAutomaticPriceSource(server, priceStack);
        int count = Math.max(1, stack.m_41613_());
        // Without a server the quick base-unit value is read instead of unitValue; negative
        // results clamp to 0.
        int sellValueUnit = baseUnitOverride > 0
                ? baseUnitOverride
                : Math.max(0, server == null ? ItemValueService.quickBaseUnitValue(priceStack) : ItemValueService.unitValue(priceStack));
        double buyMultiplier = categoryRule != null && categoryRule.buyMultiplier > 0.0 ? categoryRule.buyMultiplier : config.defaultBuyMultiplier;
        int shopPriceUnit = 0;
        // Precedence is category base, then custom shop price, then fixed value; custom and fixed
        // values below 1 are raised to 1.
        if (categoryShopPrice > 0) {
            shopPriceUnit = categoryShopPrice;
        } else if (customShopPrice != null) {
            shopPriceUnit = Math.max(1, customShopPrice);
        } else if (fixedShopPrice != null) {
            shopPriceUnit = Math.max(1, fixedShopPrice);
        }
        if (shopPriceUnit > 0) {
            // A shop price fixes the buy side, so sell is derived back from it: shop price 100 at
            // multiplier 1.25 gives round(80.0) = 80.
            sellValueUnit = sellValueFromShopPrice(shopPriceUnit, buyMultiplier);
        }
        // Sell reaches 0 only when no override or shop price applies and the value lookup returned
        // 0 or less.
        if (!hasPriceSource || sellValueUnit <= 0) {
            return TradeQuote.hidden(Text.key("trade.reason.no_price_source"));
        }
        // Without a shop price, buy is derived from sell: sell 80 at multiplier 1.25 gives
        // ceil(100.0) = 100. A multiplier at or below 0.01 is treated as 0.01.
        int buyUnit = shopPriceUnit > 0 ? shopPriceUnit : Math.max(1, (int) Math.ceil(sellValueUnit * Math.max(0.01, buyMultiplier)));
        int sellUnit = Math.max(1, sellValueUnit);
        // Durability scaling runs after buyUnit is fixed, so it lowers only the sell side.
        sellUnit = applyDurabilityMultiplier(stack, sellUnit);

        boolean defaultBuyHidden = defaultBuyHidden(config, stack, hasPriceSource);
        boolean defaultSellHidden = defaultSellHidden(config, stack, hasPriceSource);
        // An entry in hiddenItems always wins, while shownItems only lifts a default hide; the
        // sell side uses its own pair of sets the same way.
        boolean buyHidden = TradeConfig.containsVisibilityKey(config.hiddenItems, stack)
                || defaultBuyHidden && !TradeConfig.containsVisibilityKey(config.shownItems, stack);
        boolean sellHidden = TradeConfig.containsVisibilityKey(config.hiddenSellItems, stack)
                || defaultSellHidden && !TradeConfig.containsVisibilityKey(config.shownSellItems, stack);
        String cannotBuyReason = buyHidden ? Text.key("trade.reason.hidden") : "";
        String cannotSellReason = sellHidden ? Text.key("trade.reason.hidden") : "";
        // Both totals are unit prices times the count, e.g. 5 items at buy 100 give 500. The
        // record's hidden flag follows the buy side only.
        return new TradeQuote(buyUnit * count, sellUnit * count, !buyHidden, !sellHidden, buyHidden, cannotBuyReason, cannotSellReason);
    }

    /**
     * Repeats quote's price-source test without a baseUnitOverride, so an item priced only through
     * an override can report as default-hidden here.
     */
    public static boolean defaultBuyHidden(MinecraftServer server, TradeConfig config, ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return true;
        }
        TradeConfig safe = config == null ? new TradeConfig() : config;
        TradeConfig.CategoryRule rule = safe.categoryRules.get(categoryKey(stack));
        boolean hasPriceSource = safe.fixedBaseValue(stack) != null
                || safe.customShopPrice(stack) != null
                || rule != null && rule.base > 0
                || hasAutomaticPriceSource(server, priceStack(stack));
        return defaultBuyHidden(safe, stack, hasPriceSource);
    }

    /**
     * Same source test as the buy variant, ending in the sell-side rules.
     */
    public static boolean defaultSellHidden(MinecraftServer server, TradeConfig config, ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return true;
        }
        TradeConfig safe = config == null ? new TradeConfig() : config;
        TradeConfig.CategoryRule rule = safe.categoryRules.get(categoryKey(stack));
        boolean hasPriceSource = safe.fixedBaseValue(stack) != null
                || safe.customShopPrice(stack) != null
                || rule != null && rule.base > 0
                || hasAutomaticPriceSource(server, priceStack(stack));
        return defaultSellHidden(safe, stack, hasPriceSource);
    }

    /**
     * Stacks holding stored items are always default-hidden for buying, whatever
     * allowContainerSell says.
     */
    private static boolean defaultBuyHidden(TradeConfig config, ItemStack stack, boolean hasPriceSource) {
        return TradeVisibilityRules.defaultHiddenItem(stack)
                || !hasPriceSource
                || config.cannotBuyItems.contains(TradeConfig.baseItemKey(stack))
                || containsStoredItems(stack);
    }

    /**
     * Stored contents block selling only when allowContainerSell is off and the base item is not
     * in containerSellWhitelist.
     */
    private static boolean defaultSellHidden(TradeConfig config, ItemStack stack, boolean hasPriceSource) {
        return TradeVisibilityRules.defaultHiddenItem(stack)
                || !hasPriceSource
                || config.cannotSellItems.contains(TradeConfig.baseItemKey(stack))
                || !config.allowContainerSell && isFilledContainer(stack, config);
    }

    // Scales the sell price by remaining durability, never below 5%.
    private static int applyDurabilityMultiplier(ItemStack stack, int sellUnit) {
        // Example: with m_41776_() = 250 and m_41773_() = 200 the ratio is 0.2, so sell 80 becomes
        // 16; at 249 the ratio 0.004 is raised to 0.05 and 80 becomes 4.
        if (stack.m_41763_() && stack.m_41776_() > 0) {
            double remaining = Math.max(0.05, (double) (stack.m_41776_() - stack.m_41773_()) / stack.m_41776_());
            return Math.max(1, (int) Math.floor(sellUnit * remaining));
        }
        return sellUnit;
    }

    private static int sellValueFromShopPrice(int shopPrice, double buyMultiplier) {
        // Inverse of quote's buy derivation: shop prices below 1 count as 1, multipliers below
        // 0.01 count as 0.01, and the rounded result is kept at least 1.
        return Math.max(1, (int) Math.round(Math.max(1, shopPrice) / Math.max(0.01, buyMultiplier)));
    }

    private static boolean isFilledContainer(ItemStack stack, TradeConfig config) {
        if (config.containerSellWhitelist.contains(TradeConfig.baseItemKey(stack))) {
            return false;
        }
        return containsStoredItems(stack);
    }

    private static boolean containsStoredItems(ItemStack stack) {
        if (stack == null || !stack.m_41782_() || stack.m_41783_() == null) {
            return false;
        }
        CompoundTag tag = stack.m_41783_();
        // Checks the top-level Items and Inventory lists first, then the same two lists under
        // BlockEntityTag.
        if (nonEmptyList(tag, "Items") || nonEmptyList(tag, "Inventory")) {
            return true;
        }
        CompoundTag blockEntity = tag.m_128469_("BlockEntityTag");
        return !blockEntity.m_128456_() && (nonEmptyList(blockEntity, "Items") || nonEmptyList(blockEntity, "Inventory"));
    }

    // 9 = list tag, 10 = compound tag
    private static boolean nonEmptyList(CompoundTag tag, String key) {
        return tag.m_128425_(key, 9) && !tag.m_128437_(key, 10).isEmpty();
    }

    private static boolean hasAutomaticPriceSource(MinecraftServer server, ItemStack stack) {
        // DimensionUnlockItem stacks always count as priced; all others defer to ItemValueService.
        if (stack.m_41720_() instanceof DimensionUnlockItem) {
            return true;
        }
        return ItemValueService.hasAutomaticPriceSource(stack);
    }

    // Single-item copy with NBT reduced to what matters for pricing.
    private static ItemStack priceStack(ItemStack stack) {
        // Count is forced to 1 so the value lookup sees a single unit; quote multiplies by the
        // real count afterwards.
        ItemStack copy = stack.m_41777_();
        copy.m_41764_(1);
        if (copy.m_41782_() && copy.m_41783_() != null) {
            // Stacks without a taczIdentityKey lose all NBT unless preserveRuntimePriceNbt keeps
            // it. Stacks with one keep their tag minus the two legacy keys, and a tag left empty
            // is dropped.
            if (ItemValueService.taczIdentityKey(copy) == null) {
                if (!preserveRuntimePriceNbt(copy)) {
                    copy.m_41751_(null);
                }
            } else {
                CompoundTag tag = copy.m_41783_().m_6426_();
                tag.m_128473_(LEGACY_ORIGIN_TAG);
                tag.m_128473_(LEGACY_RAID_TIER_TAG);
                copy.m_41751_(tag.m_128456_() ? null : tag);
            }
        }
        return ItemValueService.pricingEquivalentStack(copy);
    }

    private static boolean preserveRuntimePriceNbt(ItemStack stack) {
        Item item = stack.m_41720_();
        // Seven specific items, plus every stack for which m_41763_() holds, keep their NBT
        // through priceStack.
        return item == Items.f_42690_
                || item == Items.f_42589_
                || item == Items.f_42736_
                || item == Items.f_42739_
                || item == Items.f_42738_
                || item == Items.f_42718_
                || item == Items.f_42487_
                || stack.m_41763_();
    }

    /**
     * The first matching rule wins. A block item whose registry path contains "ingot" is "ores",
     * not "blocks". Name tests are substring matches on the lowercased path, and an unregistered
     * item has an empty path, so it matches none. The result is the key looked up in
     * categoryRules.
     */
    public static String categoryKey(ItemStack stack) {
        Item item = stack.m_41720_();
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        String path = id == null ? "" : id.m_135815_().toLowerCase(Locale.ROOT);
        if (path.contains("ore") || path.contains("ingot") || path.contains("gem") || path.contains("raw_")) {
            return "ores";
        }
        if (stack.m_204117_(ItemTags.f_13168_) || stack.m_204117_(ItemTags.f_13182_) || stack.m_204117_(ItemTags.f_13166_)) {
            return "blocks";
        }
        if (stack.m_204117_(ItemTags.f_13167_) || item instanceof BlockItem) {
            return "blocks";
        }
        // Only damageable items can be weapons. A damageable item that fails the name test is armor
        // by its name, else a tool, so later checks never see damageable items.
        if (stack.m_41763_() && (path.contains("sword") || (path.contains("axe") && !path.contains("pickaxe")) || path.contains("bow") || path.contains("gun") || path.contains("rifle"))) {
            return "weapons";
        }
        if (path.contains("helmet") || path.contains("chestplate") || path.contains("leggings") || path.contains("boots")) {
            return "armor";
        }
        // Damageable items missed by the weapon and armor tests land here, e.g. "iron_pickaxe",
        // because the weapon test rejects any path containing "pickaxe".
        if (stack.m_41763_()) {
            return "tools";
        }
        // Checked after the armor rule, so an item passing this test whose name matches armor is
        // still "armor".
        if (item.m_41473_() != null) {
            return "food";
        }
        // Any path containing "rod", for instance, lands here if no earlier rule matched.
        if (path.contains("flesh") || path.contains("bone") || path.contains("string") || path.contains("pearl") || path.contains("rod") || path.contains("tear")) {
            return "mob_drops";
        }
        return "misc";
    }
}
