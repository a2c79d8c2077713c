/*
 * Client-side cache that turns creative tabs, the item registry, custom trade categories and
 * dimension unlock scrolls into catalog snapshots for the trade screen. It also fills a sell-value
 * cache a few stacks per tick. get builds a snapshot for normal or edit mode when none is held or
 * a dimension, trade-config or price-catalog version has moved, and queues that snapshot's stacks
 * for pricing while warmup is allowed. onClientTick drains the queue. Once the queue is empty and
 * some warmed value changed, priceCatalogVersion rises and both snapshots are dropped, so the next
 * get rebuilds with warmed prices.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.DimensionUnlockItem;
import com.mivinor.lootrun.ExtractionDimensions;
import com.mivinor.lootrun.ItemValueService;
import com.mivinor.lootrun.LootRunItems;
import com.mivinor.lootrun.LootRunNetwork;
import com.mivinor.lootrun.Text;
import com.mivinor.lootrun.TradeConfig;
import com.mivinor.lootrun.TradePricingService;
import com.mivinor.lootrun.TradeQuote;
import com.mivinor.lootrun.TradeVisibilityRules;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static holder only: every field is static and shared by all callers, and the private constructor
 * blocks instances.
 */
final class TradeCatalogCache {
    /**
     * Queue entries polled per client tick in warmPrices; entries already found in the cache still
     * use up one of these slots.
     */
    private static final int PRICE_WARMUP_PER_TICK = 4;
    /**
     * Once SELL_VALUE_CACHE holds more than 8192 entries, trimPriceCacheIfNeeded removes entries
     * down to 6144; at 8193 entries it removes 2049.
     */
    private static final int MAX_PRICE_CACHE_ENTRIES = 8192;
    private static final int PRICE_CACHE_TRIM_TO = 6144;

    /**
     * Filled once by rebuildBaseCreativeCategories and reused by every build until clear resets
     * baseCreativeReady.
     */
    private static final List<CreativeCategorySnapshot> BASE_CREATIVE_CATEGORIES = new ArrayList<>();
    /**
     * Keyed by TradeConfig.stackKey, each value is the warmed ItemValueService.stackValue clamped
     * at zero.
     */
    private static final Map<String, Integer> SELL_VALUE_CACHE = new ConcurrentHashMap<>();
    /**
     * Stacks waiting for warmPrices. PRICE_QUEUED_KEYS mirrors their keys so the same key is never
     * queued twice, and a key leaves that set when its stack is polled.
     */
    private static final Queue<ItemStack> PRICE_QUEUE = new ArrayDeque<>();
    private static final Set<String> PRICE_QUEUED_KEYS = ConcurrentHashMap.newKeySet();
    /**
     * Recipe index for isIngredientOnlyMaterialCandidate, built lazily for
     * recipeMaterialIndexLevel.
     */
    private static final Set<Item> RECIPE_INGREDIENT_ITEMS = new LinkedHashSet<>();
    private static final Set<Item> RECIPE_OUTPUT_ITEMS = new LinkedHashSet<>();
    /**
     * One snapshot per mode; the version fields below record the versions each snapshot was built
     * against.
     */
    private static CatalogSnapshot normalCatalog;
    private static CatalogSnapshot editCatalog;
    private static Level recipeMaterialIndexLevel;
    private static boolean recipeMaterialIndexReady;
    private static boolean baseCreativeReady;
    private static int normalDimensionVersion = -1;
    private static int normalTradeConfigVersion = -1;
    private static int normalPriceCatalogVersion = -1;
    private static int editDimensionVersion = -1;
    private static int editTradeConfigVersion = -1;
    private static int editPriceCatalogVersion = -1;
    /**
     * When set, edit-mode lists keep only stacks that pass isBaseMaterialFilterCandidate.
     */
    private static boolean baseMaterialFilter;
    /**
     * Consumed by the next client tick, which then builds the normal snapshot.
     */
    private static boolean warmupRequested;
    /**
     * Gates queuing in get and cachedQuote and draining in onClientTick; warmPrices clears it once
     * the queue has drained.
     */
    private static boolean priceWarmupAllowed;
    /**
     * Progress counters for priceWarmupProgressPercent. The total never drops below done plus the
     * current queue length.
     */
    private static int priceWarmupTotal;
    private static int priceWarmupDone;
    /**
     * Raised when a finished warmup changed any cached value, or when prices are cleared.
     * Snapshots stamped with an older value are rebuilt by get.
     */
    private static int priceCatalogVersion;
    private static boolean priceCatalogDirty;
    /**
     * Built by clientConfig and reused while ClientGameData.tradeConfigVersion stays equal to
     * clientConfigSnapshotVersion.
     */
    private static TradeConfig clientConfigSnapshot;
    private static int clientConfigSnapshotVersion = -1;

    private TradeCatalogCache() {
    }

    /**
     * Defers the catalog build to the next client tick rather than building here.
     */
    static void requestWarmup() {
        warmupRequested = true;
        priceWarmupAllowed = true;
    }

    /**
     * Leaves cached prices alone; the next get rebuilds from them.
     */
    static void invalidateCatalog() {
        normalCatalog = null;
        editCatalog = null;
    }

    /**
     * Raising priceCatalogVersion makes any snapshot stamped earlier stale. With the cache empty,
     * every warmed key has no previous value, so the next finished warmup marks the catalog dirty
     * and raises the version again.
     */
    static void clearPricesAndRequestWarmup() {
        SELL_VALUE_CACHE.clear();
        PRICE_QUEUE.clear();
        PRICE_QUEUED_KEYS.clear();
        normalCatalog = null;
        editCatalog = null;
        priceWarmupTotal = 0;
        priceWarmupDone = 0;
        priceCatalogVersion++;
        priceCatalogDirty = false;
        warmupRequested = true;
        priceWarmupAllowed = true;
    }

    /**
     * Callers can compare this against a stored value to notice that warmed prices changed.
     */
    static int catalogVersion() {
        return priceCatalogVersion;
    }

    /**
     * Counts as active while ClientGameData reports a generated recipe price sync, or while stacks
     * remain queued.
     */
    static boolean isPriceWarmupActive() {
        return ClientGameData.generatedRecipePriceSyncInProgress() || !PRICE_QUEUE.isEmpty();
    }

    /**
     * Reports 0 during the sync and 100 when nothing was counted. Otherwise done * 100 / total:
     * with priceWarmupTotal 40, 10 done and 30 queued, total is 40 and the result is 25.
     */
    static int priceWarmupProgressPercent() {
        if (ClientGameData.generatedRecipePriceSyncInProgress()) {
            return 0;
        }
        int total = Math.max(priceWarmupTotal, priceWarmupDone + PRICE_QUEUE.size());
        if (total <= 0) {
            return 100;
        }
        return Math.max(0, Math.min(100, priceWarmupDone * 100 / total));
    }

    /**
     * Counts only queued stacks; the recipe price sync is not included.
     */
    static int priceWarmupRemaining() {
        return PRICE_QUEUE.size();
    }

    static boolean showBaseMaterialFilter() {
        return baseMaterialFilter;
    }

    /**
     * Edit lists and the All category depend on the filter, so both snapshots are dropped. An
     * unchanged value returns early to avoid a pointless rebuild.
     */
    static void setShowBaseMaterialFilter(boolean show) {
        if (baseMaterialFilter == show) {
            return;
        }
        baseMaterialFilter = show;
        normalCatalog = null;
        editCatalog = null;
    }

    /**
     * Full reset, including the creative tab list and the tacz template keys handed to
     * ItemValueService. The recipe index is left as is; ensureRecipeMaterialIndex rebuilds it when
     * the level object changes.
     */
    static void clear() {
        BASE_CREATIVE_CATEGORIES.clear();
        ItemValueService.setTaczTemplateKeys(Map.of());
        SELL_VALUE_CACHE.clear();
        PRICE_QUEUE.clear();
        PRICE_QUEUED_KEYS.clear();
        normalCatalog = null;
        editCatalog = null;
        baseCreativeReady = false;
        normalDimensionVersion = -1;
        normalTradeConfigVersion = -1;
        normalPriceCatalogVersion = -1;
        editDimensionVersion = -1;
        editTradeConfigVersion = -1;
        editPriceCatalogVersion = -1;
        warmupRequested = false;
        priceWarmupAllowed = false;
        priceWarmupTotal = 0;
        priceWarmupDone = 0;
        priceCatalogVersion = 0;
        priceCatalogDirty = false;
        clientConfigSnapshot = null;
        clientConfigSnapshotVersion = -1;
    }

    /**
     * Runs only in the END phase and only once minecraft.f_91073_ and f_91074_ are set. A pending
     * warmup request first builds the normal snapshot, which queues its shop stacks, and then part
     * of the queue is priced.
     */
    static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null || minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        if (warmupRequested) {
            // Cleared before get so a build that throws is not retried on every tick.
            warmupRequested = false;
            get(false);
        }
        // No stacks are priced while the generated recipe price sync is still running.
        if (priceWarmupAllowed && !ClientGameData.generatedRecipePriceSyncInProgress()) {
            warmPrices();
        }
    }

    /**
     * Each mode keeps its own snapshot and version stamps. Edit mode also queues its edit library
     * stacks, so both lists get warmed.
     */
    static CatalogSnapshot get(boolean editMode) {
        int dimensionVersion = ClientGameData.dimensionVersion();
        int tradeConfigVersion = ClientGameData.tradeConfigVersion();
        if (editMode) {
            if (editCatalog == null
                    || editDimensionVersion != dimensionVersion
                    || editTradeConfigVersion != tradeConfigVersion
                    || editPriceCatalogVersion != priceCatalogVersion) {
                editCatalog = build(true);
                editDimensionVersion = dimensionVersion;
                editTradeConfigVersion = tradeConfigVersion;
                editPriceCatalogVersion = priceCatalogVersion;
                // enqueuePrices skips keys that are already cached or queued, so a rebuild only
                // adds new work.
                if (priceWarmupAllowed) {
                    enqueuePrices(editCatalog.allShopItems());
                    enqueuePrices(editCatalog.allEditItems());
                }
            }
            return editCatalog;
        }
        if (normalCatalog == null
                || normalDimensionVersion != dimensionVersion
                || normalTradeConfigVersion != tradeConfigVersion
                || normalPriceCatalogVersion != priceCatalogVersion) {
            normalCatalog = build(false);
            normalDimensionVersion = dimensionVersion;
            normalTradeConfigVersion = tradeConfigVersion;
            normalPriceCatalogVersion = priceCatalogVersion;
            if (priceWarmupAllowed) {
                enqueuePrices(normalCatalog.allShopItems());
            }
        }
        return normalCatalog;
    }

    /**
     * Unsellable stacks give 0. Sellable ones give at least 1, so a quoted sell price of 0 becomes
     * 1.
     */
    static int cachedSellPrice(ItemStack stack) {
        TradeQuote quote = cachedQuote(stack);
        if (!quote.canSell()) {
            return 0;
        }
        return Math.max(1, quote.sellPrice());
    }

    /**
     * Same rule as cachedSellPrice, applied to the buy side.
     */
    static int cachedBuyPrice(ItemStack stack) {
        TradeQuote quote = cachedQuote(stack);
        if (!quote.canBuy()) {
            return 0;
        }
        return Math.max(1, quote.buyPrice());
    }

    /**
     * Null stacks and stacks for which m_41619_ holds get a hidden quote with the invalid-item
     * reason. Other stacks are quoted from a base unit value that never goes below zero.
     */
    static TradeQuote cachedQuote(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return TradeQuote.hidden(Text.key("trade.reason.invalid_item"));
        }
        String key = TradeConfig.stackKey(stack);
        Integer cached = SELL_VALUE_CACHE.get(key);
        int authored = Math.max(0, ItemValueService.authoredBaseValue(stack));
        // Authored values and not-yet-warmed items use the quick estimate; otherwise the warmed cache value.
        int baseUnit = authored > 0
                ? Math.max(0, ItemValueService.quickBaseUnitValue(stack))
                : cached == null
                ? Math.max(0, ItemValueService.quickBaseUnitValue(stack))
                : Math.max(0, cached);
        // A cache miss queues the stack while warmup is allowed. This includes authored items,
        // whose warmed value is not read here.
        if (cached == null && priceWarmupAllowed) {
            enqueuePrice(stack);
        }
        // The first argument is passed as null; pricing uses the client-side config built below.
        return TradePricingService.quote(null, clientConfig(), stack, baseUnit);
    }

    /**
     * Builds a TradeConfig from the JSON of ClientGameData.tradeConfigView. Each hidden set is
     * filled from its own ClientGameData view only when the config brings none, then the result is
     * cached against the trade-config version.
     */
    private static TradeConfig clientConfig() {
        int version = ClientGameData.tradeConfigVersion();
        if (clientConfigSnapshot != null && clientConfigSnapshotVersion == version) {
            return clientConfigSnapshot;
        }
        TradeConfig config = TradeConfig.fromJson(TradeConfig.toJson(ClientGameData.tradeConfigView()));
        if (config.hiddenItems.isEmpty()) {
            config.hiddenItems.addAll(ClientGameData.hiddenTradeItemsView());
        }
        if (config.hiddenSellItems.isEmpty()) {
            config.hiddenSellItems.addAll(ClientGameData.hiddenSellItemsView());
        }
        if (config.hiddenCategories.isEmpty()) {
            config.hiddenCategories.addAll(ClientGameData.hiddenTradeCategoriesView());
        }
        clientConfigSnapshot = config;
        clientConfigSnapshotVersion = version;
        return clientConfigSnapshot;
    }

    /**
     * Order of the result: creative categories, custom categories, the unlock category, then All
     * inserted at index 0 and Unlisted appended last. Edit mode keeps hidden and empty custom
     * categories and also fills itemCategories.
     */
    private static CatalogSnapshot build(boolean editMode) {
        List<CategorySnapshot> categories = new ArrayList<>();
        List<CategorySnapshot> itemCategories = new ArrayList<>();
        List<ItemStack> allShopItems = new ArrayList<>();
        List<ItemStack> allEditItems = new ArrayList<>();
        LinkedHashSet<Item> allItems = new LinkedHashSet<>();
        Set<String> allShopKeys = new LinkedHashSet<>();
        Set<String> visibleAllShopKeys = new LinkedHashSet<>();
        Set<String> allEditKeys = new LinkedHashSet<>();
        List<ItemStack> visibleAllShopItems = new ArrayList<>();

        // Tabs with no items are skipped. Normal mode lists only buyable stacks; edit mode lists
        // the edit library view.
        for (CreativeCategorySnapshot snapshot : baseCreativeCategories()) {
            if (snapshot.items().isEmpty()) {
                continue;
            }
            List<ItemStack> categoryItems = editMode
                    ? editLibraryItems(snapshot.items())
                    : visibleShopItems(snapshot.items());
            CategorySnapshot category = new CategorySnapshot(snapshot.key(), snapshot.name(), snapshot.icon().m_41777_(), categoryItems, false);
            if (editMode) {
                itemCategories.add(category);
            }
            // A hidden tab still feeds allShopItems, but none of its stacks reach
            // visibleAllShopItems.
            boolean hidden = isHiddenCategory(snapshot.key());
            if (editMode || !hidden) {
                if (!category.items().isEmpty()) {
                    categories.add(category);
                }
            }
            // allItems records every item type seen in any tab. The registry pass uses it to find
            // extras, and addUnlistedCategory uses it to find unlisted stacks.
            for (ItemStack stack : snapshot.items()) {
                allItems.add(stack.m_41720_());
                addUniqueStack(allShopItems, allShopKeys, stack);
                if (!hidden && isVisibleShopItem(stack)) {
                    addUniqueStack(visibleAllShopItems, visibleAllShopKeys, stack);
                }
                if (editMode && (!baseMaterialFilter || isBaseMaterialFilterCandidate(stack))) {
                    addUniqueStack(allEditItems, allEditKeys, stack);
                }
            }
        }

        // Registry items missing from every creative tab are only offered in the edit library.
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            // Skips Items.f_41852_, unlock items and hard-hidden items; only item types absent
            // from allItems reach the edit list.
            if (item != Items.f_41852_ && !(item instanceof DimensionUnlockItem) && !TradeVisibilityRules.hardHiddenItem(new ItemStack(item))) {
                if (!allItems.contains(item)) {
                    ItemStack stack = new ItemStack(item);
                    if (editMode && (!baseMaterialFilter || isBaseMaterialFilterCandidate(stack))) {
                        addUniqueStack(allEditItems, allEditKeys, stack);
                    }
                }
            }
        }

        // Custom categories come from stored stack keys. Duplicates inside one category are
        // dropped by ItemStack.m_150942_, and duplicates in the shared lists are dropped by key.
        for (LootRunNetwork.TradeCategoryData custom : ClientGameData.customTradeCategoriesView()) {
            List<ItemStack> customItems = new ArrayList<>();
            for (String key : custom.items()) {
                ItemStack stack = TradeConfig.stackFromKey(key);
                if (!stack.m_41619_() && !TradeVisibilityRules.hardHiddenItem(stack)) {
                    addUniqueStack(customItems, stack);
                    addUniqueStack(allShopItems, allShopKeys, stack);
                    if (!isHiddenCategory(TradeConfig.categoryKey(custom.name())) && isVisibleShopItem(stack)) {
                        addUniqueStack(visibleAllShopItems, visibleAllShopKeys, stack);
                    }
                    if (editMode && (!baseMaterialFilter || isBaseMaterialFilterCandidate(stack))) {
                        addUniqueStack(allEditItems, allEditKeys, stack);
                    }
                }
            }
            // When the icon key yields nothing usable, the first item of the category is used, or
            // Items.f_42009_ when the category is empty.
            ItemStack icon = TradeConfig.stackFromKey(custom.icon());
            if (icon.m_41619_()) {
                icon = customItems.isEmpty() ? new ItemStack(Items.f_42009_) : customItems.get(0).m_41777_();
            }
            List<ItemStack> visibleCustomItems = editMode ? editLibraryItems(customItems) : visibleShopItems(customItems);
            String customKey = TradeConfig.categoryKey(custom.name());
            CategorySnapshot customCategory = new CategorySnapshot(customKey, Component.m_237113_(custom.name()), icon, visibleCustomItems, true);
            if (editMode) {
                itemCategories.add(new CategorySnapshot(customKey, Component.m_237113_(custom.name()), icon, editLibraryItems(customItems), true));
            }
            // Edit mode lists a custom category even when it is hidden or empty.
            if (editMode || (!isHiddenCategory(customKey) && !customCategory.items().isEmpty())) {
                categories.add(customCategory);
            }
        }

        // Offers a scroll for each available dimension that is not unlocked and that
        // ExtractionDimensions accepts as unlockable.
        List<ItemStack> unlockScrolls = new ArrayList<>();
        Set<String> unlocked = new LinkedHashSet<>(ClientGameData.unlockedDimensionsView());
        for (String dimension : ClientGameData.availableDimensionsView()) {
            if (!unlocked.contains(dimension) && shouldShowDimensionUnlock(dimension)) {
                unlockScrolls.add(LootRunItems.scroll(dimension));
            }
        }
        // The ender dragon battle entry is offered only when the dimension id of Level.f_46430_ is
        // among the available dimensions.
        if (ClientGameData.availableDimensionsView().contains(Level.f_46430_.m_135782_().toString())
                && !unlocked.contains("lootrun:ender_dragon_battle")
                && shouldShowDimensionUnlock("lootrun:ender_dragon_battle")) {
            unlockScrolls.add(LootRunItems.scroll("lootrun:ender_dragon_battle"));
        }
        if (!unlockScrolls.isEmpty()) {
            // Scrolls enter allShopItems directly, without the key check used for other stacks.
            allShopItems.addAll(copyStacks(unlockScrolls));
            CategorySnapshot unlockCategory = new CategorySnapshot(
                    "lootrun:dimension_unlocks",
                    Text.tr(Text.key("category.dimension_unlocks")),
                    unlockScrolls.get(0).m_41777_(),
                    copyStacks(unlockScrolls),
                    false
            );
            if (editMode) {
                itemCategories.add(unlockCategory);
                for (ItemStack scroll : unlockScrolls) {
                    if (!baseMaterialFilter) {
                        addUniqueStack(allEditItems, allEditKeys, scroll);
                    }
                }
            }
            if (!isHiddenCategory(unlockCategory.key()) && (!editMode || !baseMaterialFilter)) {
                categories.add(unlockCategory);
                visibleAllShopItems.addAll(copyStacks(unlockScrolls));
            }
        }

        // Contents of All: edit mode with the filter uses the filtered edit list, edit mode
        // without it uses every shop stack, and normal mode uses the visible stacks filtered again
        // for buyability.
        List<ItemStack> allCategoryItems = editMode
                ? (baseMaterialFilter ? allEditItems : allShopItems)
                : visibleShopItems(visibleAllShopItems);
        categories.add(0, new CategorySnapshot("lootrun:all", Text.tr(Text.key("category.all")), new ItemStack(Items.f_42009_), copyStacks(allCategoryItems), false));
        if (editMode) {
            itemCategories.add(0, new CategorySnapshot("lootrun:all", Text.tr(Text.key("category.all")), new ItemStack(Items.f_42009_), copyStacks(allEditItems), false));
        }

        // Edit mode checks the edit list for unlisted stacks; normal mode checks the visible shop
        // list.
        addUnlistedCategory(categories, itemCategories, allItems, editMode ? allEditItems : visibleAllShopItems, editMode);

        return new CatalogSnapshot(categories, itemCategories, copyStacks(allShopItems), copyStacks(allEditItems));
    }

    /**
     * Built lazily on first use and kept until clear.
     */
    private static List<CreativeCategorySnapshot> baseCreativeCategories() {
        if (!baseCreativeReady) {
            rebuildBaseCreativeCategories();
        }
        return BASE_CREATIVE_CATEGORIES;
    }

    /**
     * Uses only tabs of type CATEGORY for which m_257497_ holds. For each tacz identity key, the
     * first stack seen supplies the template stack key. A tab's key is its registry id, or the
     * category key of its display name when it has no id.
     */
    private static void rebuildBaseCreativeCategories() {
        BASE_CREATIVE_CATEGORIES.clear();
        Map<String, String> taczTemplateKeys = new LinkedHashMap<>();
        tryRebuildCreativeTabs();
        for (CreativeModeTab tab : CreativeModeTabs.m_257388_()) {
            if (tab == null || !tab.m_257497_() || tab.m_257962_() != CreativeModeTab.Type.CATEGORY) {
                continue;
            }
            List<ItemStack> items = itemsFromStacks(tab.m_260957_());
            if (items.isEmpty()) {
                continue;
            }
            for (ItemStack stack : items) {
                String identityKey = ItemValueService.taczIdentityKey(stack);
                if (identityKey != null) {
                    taczTemplateKeys.putIfAbsent(identityKey, TradeConfig.stackKey(stack));
                }
            }
            ResourceLocation id = BuiltInRegistries.f_279662_.m_7981_(tab);
            String key = id == null ? TradeConfig.categoryKey(tab.m_40786_().getString()) : id.toString();
            BASE_CREATIVE_CATEGORIES.add(new CreativeCategorySnapshot(key, tab.m_40786_(), tab.m_40787_().m_41777_(), items));
        }
        ItemValueService.setTaczTemplateKeys(taczTemplateKeys);
        baseCreativeReady = true;
    }

    /**
     * Passes the level's feature flags, the player's permission flag and the level's m_9598_ to
     * CreativeModeTabs.m_269226_ before the tabs are read. Without a level it does nothing and the
     * tabs are read as they stand.
     */
    private static void tryRebuildCreativeTabs() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null || minecraft.f_91073_ == null) {
            return;
        }
        FeatureFlagSet flags = minecraft.f_91073_.m_246046_();
        boolean hasPermissions = minecraft.f_91074_ != null && minecraft.f_91074_.m_36337_();
        CreativeModeTabs.m_269226_(flags, hasPermissions, minecraft.f_91073_.m_9598_());
    }

    /**
     * Collects stacks whose item type appeared in no creative tab, such as stacks that reach the
     * list only through a custom category. Scrolls are excluded because they have their own
     * category.
     */
    private static void addUnlistedCategory(List<CategorySnapshot> categories, List<CategorySnapshot> itemCategories, Set<Item> listedItems, List<ItemStack> allShopItems, boolean editMode) {
        List<ItemStack> unlisted = new ArrayList<>();
        for (ItemStack stack : allShopItems) {
            if (!(stack.m_41720_() instanceof DimensionUnlockItem) && !listedItems.contains(stack.m_41720_())) {
                unlisted.add(stack.m_41777_());
            }
        }
        if (!unlisted.isEmpty()) {
            CategorySnapshot unlistedCategory = new CategorySnapshot(
                    "lootrun:unlisted",
                    Text.tr(Text.key("category.unlisted")),
                    new ItemStack(Items.f_42522_),
                    unlisted,
                    false
            );
            if (editMode) {
                itemCategories.add(unlistedCategory);
            }
            if (editMode || !isHiddenCategory(unlistedCategory.key())) {
                categories.add(unlistedCategory);
            }
        }
    }

    /**
     * Drops stacks for which m_41619_ holds, Items.f_41852_, unlock items and hard-hidden items,
     * then removes duplicates with ItemStack.m_150942_ in a linear scan per stack.
     */
    private static List<ItemStack> itemsFromStacks(Iterable<ItemStack> stacks) {
        List<ItemStack> items = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (stack.m_41619_() || stack.m_41720_() == Items.f_41852_ || stack.m_41720_() instanceof DimensionUnlockItem || TradeVisibilityRules.hardHiddenItem(stack)) {
                continue;
            }
            addUniqueStack(items, stack);
        }
        return items;
    }

    /**
     * Keeps buyable stacks. Because it calls cachedQuote, it can also queue uncached stacks for
     * warmup.
     */
    private static List<ItemStack> visibleShopItems(List<ItemStack> stacks) {
        List<ItemStack> visible = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (isVisibleShopItem(stack)) {
                visible.add(stack.m_41777_());
            }
        }
        return visible;
    }

    /**
     * Without the filter, the whole list is returned through copyStacks.
     */
    private static List<ItemStack> editLibraryItems(List<ItemStack> stacks) {
        if (!baseMaterialFilter) {
            return copyStacks(stacks);
        }
        List<ItemStack> baseMaterials = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (isBaseMaterialFilterCandidate(stack)) {
                baseMaterials.add(stack.m_41777_());
            }
        }
        return baseMaterials;
    }

    /**
     * Rejects the same stacks as itemsFromStacks plus any for which m_41763_ holds. A stack then
     * qualifies if ItemValueService accepts it or it is an ingredient-only item.
     */
    private static boolean isBaseMaterialFilterCandidate(ItemStack stack) {
        if (stack == null || stack.m_41619_() || stack.m_41720_() == Items.f_41852_ || stack.m_41720_() instanceof DimensionUnlockItem || TradeVisibilityRules.hardHiddenItem(stack)) {
            return false;
        }
        if (stack.m_41763_()) {
            return false;
        }
        return ItemValueService.isBaseMaterialCandidate(stack) || isIngredientOnlyMaterialCandidate(stack);
    }

    // Items used as recipe ingredients but never produced by any recipe count as raw materials.
    private static boolean isIngredientOnlyMaterialCandidate(ItemStack stack) {
        // Stacks with an automatic price source are rejected before the recipe index is consulted.
        if (ItemValueService.hasAutomaticPriceSource(stack)) {
            return false;
        }
        ensureRecipeMaterialIndex();
        Item item = stack.m_41720_();
        return RECIPE_INGREDIENT_ITEMS.contains(item) && !RECIPE_OUTPUT_ITEMS.contains(item);
    }

    /**
     * The index is rebuilt when the level object differs from the one it was built for. With no
     * level it is left as it was, which makes every lookup false until one is built.
     */
    private static void ensureRecipeMaterialIndex() {
        Minecraft minecraft = Minecraft.m_91087_();
        Level level = minecraft == null ? null : minecraft.f_91073_;
        if (level == null) {
            return;
        }
        if (recipeMaterialIndexReady && recipeMaterialIndexLevel == level) {
            return;
        }
        RECIPE_INGREDIENT_ITEMS.clear();
        RECIPE_OUTPUT_ITEMS.clear();
        recipeMaterialIndexLevel = level;
        recipeMaterialIndexReady = true;
        // Every recipe's result goes into the output set, and every option of every non-empty
        // ingredient goes into the ingredient set.
        for (Recipe<?> recipe : level.m_7465_().m_44051_()) {
            ItemStack result = recipe.m_8043_(level.m_9598_());
            if (!result.m_41619_() && result.m_41720_() != Items.f_41852_) {
                RECIPE_OUTPUT_ITEMS.add(result.m_41720_());
            }
            for (Ingredient ingredient : recipe.m_7527_()) {
                if (ingredient == null || ingredient.m_43947_()) {
                    continue;
                }
                for (ItemStack option : ingredient.m_43908_()) {
                    if (!option.m_41619_() && option.m_41720_() != Items.f_41852_) {
                        RECIPE_INGREDIENT_ITEMS.add(option.m_41720_());
                    }
                }
            }
        }
    }

    /**
     * An item counts as visible exactly when its quote allows buying.
     */
    private static boolean isVisibleShopItem(ItemStack stack) {
        return cachedQuote(stack).canBuy();
    }

    /**
     * Uses ItemStack.m_150942_ as the equality test; each candidate is compared with every stack
     * already in the list.
     */
    private static void addUniqueStack(List<ItemStack> target, ItemStack candidate) {
        for (ItemStack existing : target) {
            if (ItemStack.m_150942_(existing, candidate)) {
                return;
            }
        }
        target.add(candidate.m_41777_());
    }

    /**
     * Deduplicates by stack key: the set's add returns false for a key it already holds, so the
     * candidate is skipped.
     */
    private static void addUniqueStack(List<ItemStack> target, Set<String> seen, ItemStack candidate) {
        if (candidate.m_41619_() || !seen.add(TradeConfig.stackKey(candidate))) {
            return;
        }
        target.add(candidate.m_41777_());
    }

    /**
     * Returns a new list with every stack passed through m_41777_, so snapshot lists do not share
     * one list object with build's working lists.
     */
    private static List<ItemStack> copyStacks(List<ItemStack> stacks) {
        List<ItemStack> copies = new ArrayList<>(stacks.size());
        for (ItemStack stack : stacks) {
            copies.add(stack.m_41777_());
        }
        return copies;
    }

    /**
     * Checks against ClientGameData's hidden category view directly, not the snapshot held by
     * clientConfig.
     */
    private static boolean isHiddenCategory(String key) {
        return TradeVisibilityRules.hiddenCategory(key, ClientGameData.hiddenTradeCategoriesView());
    }

    private static boolean shouldShowDimensionUnlock(String dimension) {
        return ExtractionDimensions.isUnlockableEntry(dimension);
    }

    private static void enqueuePrices(List<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            enqueuePrice(stack);
        }
    }

    /**
     * Skips keys that are already cached or queued. The queued stack has m_41764_(1) applied, and
     * the total is raised so progress counts the new entry.
     */
    private static void enqueuePrice(ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        String key = TradeConfig.stackKey(stack);
        if (SELL_VALUE_CACHE.containsKey(key) || !PRICE_QUEUED_KEYS.add(key)) {
            return;
        }
        // A finished warmup starts a fresh progress count.
        if (PRICE_QUEUE.isEmpty() && priceWarmupDone >= priceWarmupTotal) {
            priceWarmupDone = 0;
            priceWarmupTotal = 0;
        }
        ItemStack copy = stack.m_41777_();
        copy.m_41764_(1);
        PRICE_QUEUE.offer(copy);
        priceWarmupTotal = Math.max(priceWarmupTotal, priceWarmupDone + PRICE_QUEUE.size());
    }

    /**
     * Polls up to four stacks. Keys already cached count as done; a new or changed value marks the
     * catalog dirty. When nothing is left, the version rises once if dirty, both snapshots are
     * dropped, and warmup stops until it is requested again.
     */
    private static void warmPrices() {
        for (int i = 0; i < PRICE_WARMUP_PER_TICK && !PRICE_QUEUE.isEmpty(); i++) {
            ItemStack stack = PRICE_QUEUE.poll();
            if (stack == null || stack.m_41619_()) {
                continue;
            }
            String key = TradeConfig.stackKey(stack);
            PRICE_QUEUED_KEYS.remove(key);
            if (SELL_VALUE_CACHE.containsKey(key)) {
                priceWarmupDone++;
                continue;
            }
            int value = Math.max(0, ItemValueService.stackValue(stack));
            Integer previous = SELL_VALUE_CACHE.put(key, value);
            if (previous == null || previous != value) {
                priceCatalogDirty = true;
            }
            trimPriceCacheIfNeeded();
            priceWarmupDone++;
        }
        if (PRICE_QUEUE.isEmpty() && PRICE_QUEUED_KEYS.isEmpty()) {
            priceWarmupTotal = Math.max(priceWarmupTotal, priceWarmupDone);
            if (priceCatalogDirty) {
                priceCatalogDirty = false;
                priceCatalogVersion++;
                normalCatalog = null;
                editCatalog = null;
            }
            priceWarmupAllowed = false;
        }
    }

    /**
     * Removes keys in the map's iteration order, not by age, until the size is down to
     * PRICE_CACHE_TRIM_TO.
     */
    private static void trimPriceCacheIfNeeded() {
        if (SELL_VALUE_CACHE.size() <= MAX_PRICE_CACHE_ENTRIES) {
            return;
        }
        int remove = Math.max(0, SELL_VALUE_CACHE.size() - PRICE_CACHE_TRIM_TO);
        List<String> keys = new ArrayList<>(Math.min(remove, SELL_VALUE_CACHE.size()));
        for (String key : SELL_VALUE_CACHE.keySet()) {
            keys.add(key);
            if (keys.size() >= remove) {
                break;
            }
        }
        for (String key : keys) {
            SELL_VALUE_CACHE.remove(key);
        }
    }

    /**
     * One creative tab as read by rebuildBaseCreativeCategories, before any shop or edit
     * filtering.
     */
    private record CreativeCategorySnapshot(String key, Component name, ItemStack icon, List<ItemStack> items) {
    }

    /**
     * One tab of the trade screen; custom marks tabs built from custom trade categories.
     */
    record CategorySnapshot(String key, Component name, ItemStack icon, List<ItemStack> items, boolean custom) {
    }

    /**
     * allShopItems ignores visibility, while categories carries the filtered view for the current
     * mode.
     */
    record CatalogSnapshot(
            List<CategorySnapshot> categories,
            List<CategorySnapshot> itemCategories,
            List<ItemStack> allShopItems,
            List<ItemStack> allEditItems
    ) {
    }
}
