/*
 * Keeps the server's trade catalog: per-item shop prices, manual base seeds, buy and sell
 * visibility overrides and custom categories, loaded from a JSON file and cached per path. load
 * looks in the cache first, then reads the file or builds defaults, applies server runtime
 * settings, runs normalize, pushes manual seeds to ItemValueService and caches the instance. The
 * editing methods change only the in-memory instance, and save writes a snapshot from
 * persistedCatalog. Items are keyed by strings: stackKey joins the registry id and NBT text with
 * "|", and ItemValueService supplies price and identity keys that are tried alongside it.
 */
package com.mivinor.lootrun;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public class TradeConfig {
    /**
     * Written as catalogVersion into every saved file; nothing in this class reads it back.
     */
    private static final int CATALOG_FORMAT = 3;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keyed by the absolute, normalized path, so different spellings of one path share an entry.
     * Every caller gets the same mutable instance until clearCache forces a reread.
     */
    private static final Map<Path, TradeConfig> CACHE = new LinkedHashMap<>();

    /**
     * Shop price overrides keyed by a price storage key or stackKey; customShopPrice reads them
     * and setShopPrice writes them.
     */
    public Map<String, Integer> baseValues = new LinkedHashMap<>();
    /**
     * Manual base seeds per price key, pushed to ItemValueService by applyAuthorPricingSeeds;
     * normalize can move eligible shop prices in here.
     */
    public Map<String, Integer> manualBaseSeeds = new LinkedHashMap<>();
    public Set<String> hiddenItems = new LinkedHashSet<>();
    public Set<String> hiddenSellItems = new LinkedHashSet<>();
    public Set<String> shownItems = new LinkedHashSet<>();
    public Set<String> shownSellItems = new LinkedHashSet<>();
    public Set<String> cannotBuyItems = new LinkedHashSet<>();
    public Set<String> cannotSellItems = new LinkedHashSet<>();
    public Set<String> containerSellWhitelist = new LinkedHashSet<>();
    public Set<String> hiddenCategories = new LinkedHashSet<>();
    public Map<String, CategoryRule> categoryRules = new LinkedHashMap<>();
    public List<CustomCategory> categories = new ArrayList<>();
    public double defaultBuyMultiplier = 1.5;
    public boolean allowContainerSell = false;
    public int dimensionUnlockShopPrice = 200;

    /**
     * Target of save; a null value, as in instances made by fromJson, makes save do nothing. Gson
     * skips transient fields, so this is never serialized.
     */
    private transient Path loadedFrom;
    /**
     * Set by normalize when migrateRecipeSeedPrices moved prices, which tells load to write the
     * file back.
     */
    private transient boolean normalizedDirty;

    public static TradeConfig load(MinecraftServer server) {
        Path savePath = savePath(server).toAbsolutePath().normalize();
        TradeConfig cached = CACHE.get(savePath);
        if (cached != null) {
            return cached;
        }
        // When this yields null, the defaults path below builds a fresh catalog and writes it to
        // savePath.
        TradeConfig loaded = JsonFileStorage.readPreservingCorruptFile(
                GSON,
                savePath,
                TradeConfig.class,
                LOGGER,
                "trade catalog"
        );
        if (loaded != null) {
            loaded.loadedFrom = savePath;
            // Runtime settings go in before normalize, so any values they set are clamped and
            // cleaned with the rest.
            loaded.applyRuntimeSettings(server);
            loaded.normalize();
            loaded.applyAuthorPricingSeeds();
            CACHE.put(savePath, loaded);
            // Seeds moved during normalize are saved at once, and recipe floors are refreshed so
            // derived prices see them.
            if (loaded.normalizedDirty) {
                loaded.save();
                ItemValueService.refreshServerRecipeFloors(server, true);
            }
            return loaded;
        }
        TradeConfig config = new TradeConfig();
        config.loadedFrom = savePath;
        config.applyRuntimeSettings(server);
        config.normalize();
        config.applyAuthorPricingSeeds();
        CACHE.put(savePath, config);
        config.save();
        return config;
    }

    public static void clearCache() {
        CACHE.clear();
    }

    public static String toJson(TradeConfig config) {
        // A null config serializes a default instance. The whole object is written, scalar fields
        // included and transient fields excluded, unlike the file written by save.
        return GSON.toJson(config == null ? new TradeConfig() : config);
    }

    /**
     * Blank input, a JSON null or any parse failure gives a normalized default catalog. loadedFrom
     * stays null, so save on the result writes nothing.
     */
    public static TradeConfig fromJson(String json) {
        try {
            TradeConfig config = json == null || json.isBlank()
                    ? new TradeConfig()
                    : GSON.fromJson(json, TradeConfig.class);
            if (config == null) {
                config = new TradeConfig();
            }
            config.normalize();
            config.applyAuthorPricingSeeds();
            return config;
        } catch (Exception ignored) {
            TradeConfig config = new TradeConfig();
            config.normalize();
            config.applyAuthorPricingSeeds();
            return config;
        }
    }

    public static Path savePath(MinecraftServer server) {
        return LootRunConfigPaths.preferMigratedFile(
                LootRunConfigPaths.tradeCatalogPath(),
                LootRunConfigPaths.legacyTradeCatalogPath(),
                LOGGER,
                "trade catalog"
        );
    }

    public void save() {
        if (loadedFrom == null) {
            return;
        }
        JsonFileStorage.writeAtomically(GSON, loadedFrom, persistedCatalog(), LOGGER, "trade catalog");
    }

    /**
     * Only dimension unlock items get a fixed price, and it is at least 1. Every other stack gets
     * null, leaving pricing to the other paths.
     */
    public Integer fixedBaseValue(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !(stack.m_41720_() instanceof DimensionUnlockItem)) {
            return null;
        }
        return Math.max(1, this.dimensionUnlockShopPrice);
    }

    public Integer customShopPrice(ItemStack stack) {
        return customPrice(baseValues, stack);
    }

    /**
     * Tries keys in the order priceLookupKeys returns them; the first key with a stored price
     * wins, and null means no override exists.
     */
    private Integer customPrice(Map<String, Integer> prices, ItemStack stack) {
        for (String key : ItemValueService.priceLookupKeys(stack)) {
            Integer price = prices.get(key);
            if (price != null) {
                return price;
            }
        }
        return null;
    }

    /**
     * Clears both key forms from both sets and then records at most one override. Example with
     * defaultHidden false: first click finds nothing and adds the key to hiddenItems; second click
     * sees hidden, removes it and adds nothing, which is the default again.
     */
    public void toggleBuyVisibility(ItemStack stack, boolean defaultHidden) {
        String key = visibilityKey(stack);
        boolean hidden = containsVisibilityKey(hiddenItems, stack);
        boolean shown = containsVisibilityKey(shownItems, stack);
        removeVisibilityKeys(hiddenItems, stack);
        removeVisibilityKeys(shownItems, stack);
        if (defaultHidden) {
            // Default-hidden item becomes shown on click, or returns to its hidden default.
            if (!shown) {
                shownItems.add(key);
            }
            return;
        }
        // Default-visible item becomes hidden on click, or returns to its visible default.
        if (!hidden) {
            hiddenItems.add(key);
        }
    }

    /**
     * Same two-state toggle as toggleBuyVisibility, applied to the sell-side hidden and shown
     * sets.
     */
    public void toggleSellVisibility(ItemStack stack, boolean defaultHidden) {
        String key = visibilityKey(stack);
        boolean hidden = containsVisibilityKey(hiddenSellItems, stack);
        boolean shown = containsVisibilityKey(shownSellItems, stack);
        removeVisibilityKeys(hiddenSellItems, stack);
        removeVisibilityKeys(shownSellItems, stack);
        if (defaultHidden) {
            if (!shown) {
                shownSellItems.add(key);
            }
            return;
        }
        if (!hidden) {
            hiddenSellItems.add(key);
        }
    }

    public void setShopPrice(ItemStack stack, int value) {
        // Values below 1 are stored as 1, so 0 or -5 becomes 1.
        baseValues.put(preferredPriceKey(stack), Math.max(1, value));
    }

    /**
     * Seeds reach ItemValueService at once, but nothing is written to disk until save is called.
     */
    public void setManualBaseSeed(ItemStack stack, int value) {
        removePriceKeys(baseValues, stack); // drop shop price overrides so the manual base seed is used
        manualBaseSeeds.put(preferredPriceKey(stack), Math.max(1, value));
        applyAuthorPricingSeeds();
    }

    private void applyAuthorPricingSeeds() {
        ItemValueService.setAuthorBaseValues(authorPricingSeeds());
    }

    /**
     * Filters a copy, so blank keys or non-positive values stay in manualBaseSeeds but are never
     * pushed; for example a seed of 0 is dropped.
     */
    private Map<String, Integer> authorPricingSeeds() {
        Map<String, Integer> seeds = new LinkedHashMap<>();
        manualBaseSeeds.forEach((key, value) -> putPositive(seeds, key, value));
        return seeds;
    }

    private static void putPositive(Map<String, Integer> target, String key, Integer value) {
        if (key == null || key.isBlank() || value == null || value <= 0) {
            return;
        }
        target.put(key, value);
    }

    /**
     * Names match after trimming and lower-casing, so " Tools " and "tools" toggle the same entry.
     * A blank name does nothing.
     */
    public void toggleCategoryHidden(String name) {
        String key = categoryKey(name);
        if (key.isEmpty()) return;
        if (!hiddenCategories.remove(key)) {
            hiddenCategories.add(key);
        }
    }

    /**
     * Finds an existing category by case-insensitive name and keeps its stored casing, or appends
     * a new one. Keys are de-duplicated in insertion order, and empty or air stacks are skipped.
     * stacks must not be null.
     */
    public void addToCategory(String name, List<ItemStack> stacks) {
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        CustomCategory category = null;
        for (CustomCategory existing : categories) {
            if (existing.name.equalsIgnoreCase(trimmed)) {
                category = existing;
                break;
            }
        }
        if (category == null) {
            category = new CustomCategory();
            category.name = trimmed;
            categories.add(category);
        }
        Set<String> keys = new LinkedHashSet<>(category.items);
        for (ItemStack stack : stacks) {
            if (!stack.m_41619_() && stack.m_41720_() != Items.f_41852_) {
                keys.add(stackKey(stack));
            }
        }
        category.items = new ArrayList<>(keys);
    }

    /**
     * An empty list creates the category only when it is missing. An empty or air icon is ignored,
     * so the icon stays "".
     */
    public void createCategory(String name, ItemStack icon) {
        addToCategory(name, List.of());
        setCategoryIcon(name, icon);
    }

    public void setCategoryIcon(String name, ItemStack icon) {
        String key = categoryKey(name);
        if (key.isEmpty() || icon == null || icon.m_41619_() || icon.m_41720_() == Items.f_41852_) {
            return;
        }
        // Only the first category whose name matches gets the icon.
        for (CustomCategory category : categories) {
            if (categoryKey(category.name).equals(key)) {
                category.icon = stackKey(icon);
                return;
            }
        }
    }

    /**
     * Removal uses the exact stackKey, so a stack whose NBT differs from the stored key removes
     * nothing. Only the first matching category is changed.
     */
    public void removeFromCategory(String name, List<ItemStack> stacks) {
        String key = categoryKey(name);
        if (key.isEmpty() || stacks == null || stacks.isEmpty()) {
            return;
        }
        Set<String> removed = new LinkedHashSet<>();
        for (ItemStack stack : stacks) {
            if (!stack.m_41619_()) {
                removed.add(stackKey(stack));
            }
        }
        for (CustomCategory category : categories) {
            if (categoryKey(category.name).equals(key)) {
                category.items.removeIf(removed::contains);
                return;
            }
        }
    }

    public void deleteCategory(String name) {
        String key = categoryKey(name);
        if (key.isEmpty()) {
            return;
        }
        // Removes every category with the matching name and its hidden flag, so a category later
        // created under that name starts visible.
        categories.removeIf(category -> categoryKey(category.name).equals(key));
        hiddenCategories.remove(key);
    }

    public static String stackKey(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Produces the id, a bar, then the NBT text, or nothing after the bar when the stack has
        // no tag; for example "minecraft:stone|".
        return id + "|" + (stack.m_41782_() ? stack.m_41783_().toString() : "");
    }

    /**
     * Uses the first key ItemValueService gives for storage and falls back to stackKey when that
     * list is empty.
     */
    public static String preferredPriceKey(ItemStack stack) {
        List<String> keys = ItemValueService.priceStorageKeys(stack);
        return keys.isEmpty() ? stackKey(stack) : keys.get(0);
    }

    private static void removePriceKeys(Map<String, Integer> prices, ItemStack stack) {
        if (prices == null || prices.isEmpty() || stack == null || stack.m_41619_()) {
            return;
        }
        for (String key : ItemValueService.priceStorageKeys(stack)) {
            prices.remove(key);
        }
        // Clears every key form that preferredPriceKey or an older stackKey entry could have used.
        prices.remove(stackKey(stack));
    }

    public static String visibilityKey(ItemStack stack) {
        // A non-null identity from ItemValueService takes precedence over stackKey.
        String identity = ItemValueService.taczIdentityKey(stack);
        return identity == null ? stackKey(stack) : identity;
    }

    public static boolean containsVisibilityKey(Set<String> keys, ItemStack stack) {
        if (keys == null || keys.isEmpty() || stack == null || stack.m_41619_()) {
            return false;
        }
        // Checks both key forms, so entries saved before normalizeVisibilityKeys rewrote them
        // still match.
        return keys.contains(visibilityKey(stack)) || keys.contains(stackKey(stack));
    }

    private static void removeVisibilityKeys(Set<String> keys, ItemStack stack) {
        if (keys == null) {
            return;
        }
        keys.remove(visibilityKey(stack));
        keys.remove(stackKey(stack));
    }

    public static String baseItemKey(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Returns the bare registry id, with no NBT, and "minecraft:air" when the item has no id.
        return id == null ? "minecraft:air" : id.toString();
    }

    public static String categoryKey(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    public static ItemStack stackFromKey(String key) {
        if (key == null || key.isBlank()) {
            return ItemStack.f_41583_;
        }
        // Splits only at the first bar, so any bar inside the NBT text stays in parts[1].
        String[] parts = key.split("\\|", 2);
        ResourceLocation id = ResourceLocation.m_135820_(parts[0]);
        // An id that cannot be parsed or is not registered gives the empty stack, which callers
        // treat as an unusable key.
        if (id == null || !ForgeRegistries.ITEMS.containsKey(id)) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(id));
        if (parts.length > 1 && !parts[1].isBlank()) {
            try {
                stack.m_41751_(TagParser.m_129359_(parts[1]));
            } catch (Exception exception) {
                // Bad NBT is logged and the stack is returned without a tag rather than rejected.
                LOGGER.warn("Failed to parse trade stack key {}", key, exception);
            }
        }
        return stack;
    }

    /**
     * Replaces null collections, since JSON can set a field to null, then cleans values. The null
     * checks must come before normalizeVisibilityKeys, which iterates its input.
     */
    private void normalize() {
        if (baseValues == null) {
            baseValues = new LinkedHashMap<>();
        }
        if (manualBaseSeeds == null) {
            manualBaseSeeds = new LinkedHashMap<>();
        }
        if (hiddenItems == null) {
            hiddenItems = new LinkedHashSet<>();
        }
        if (hiddenSellItems == null) {
            hiddenSellItems = new LinkedHashSet<>();
        }
        if (shownItems == null) {
            shownItems = new LinkedHashSet<>();
        }
        if (shownSellItems == null) {
            shownSellItems = new LinkedHashSet<>();
        }
        // Rewrites resolvable keys into visibilityKey form. Keys that do not resolve to an item
        // are kept unchanged.
        hiddenItems = normalizeVisibilityKeys(hiddenItems);
        hiddenSellItems = normalizeVisibilityKeys(hiddenSellItems);
        shownItems = normalizeVisibilityKeys(shownItems);
        shownSellItems = normalizeVisibilityKeys(shownSellItems);
        if (cannotBuyItems == null) {
            cannotBuyItems = new LinkedHashSet<>();
        }
        if (cannotSellItems == null) {
            cannotSellItems = new LinkedHashSet<>();
        }
        if (containerSellWhitelist == null) {
            containerSellWhitelist = new LinkedHashSet<>();
        }
        if (hiddenCategories == null) {
            hiddenCategories = new LinkedHashSet<>();
        }
        if (categoryRules == null) {
            categoryRules = new LinkedHashMap<>();
        }
        if (categories == null) {
            categories = new ArrayList<>();
        }
        // NaN, infinities, zero and negatives all fall back to 1.5.
        this.defaultBuyMultiplier = positive(this.defaultBuyMultiplier, 1.5);
        this.dimensionUnlockShopPrice = Math.max(1, this.dimensionUnlockShopPrice);
        // Rules with blank names or null values are dropped before each rule's own normalize runs.
        categoryRules.entrySet().removeIf(entry -> entry.getKey() == null || entry.getKey().isBlank() || entry.getValue() == null);
        for (CategoryRule rule : categoryRules.values()) {
            rule.normalize();
        }
        categories.removeIf(category -> category == null || category.name == null || category.name.isBlank());
        for (CustomCategory category : categories) {
            if (category.items == null) {
                category.items = new ArrayList<>();
            }
            // Unlike visibility keys, category items that do not resolve are dropped, and an icon
            // that does not resolve is reset to "".
            category.items.removeIf(key -> stackFromKey(key).m_41619_());
            if (category.icon == null || stackFromKey(category.icon).m_41619_()) {
                category.icon = "";
            }
        }
        if (migrateRecipeSeedPrices()) {
            this.normalizedDirty = true;
        }
    }

    private boolean migrateRecipeSeedPrices() {
        if (baseValues == null || baseValues.isEmpty()) {
            return false;
        }
        boolean changed = false;
        // Iterates a copy because removePriceKeys edits baseValues while the loop runs. Example: a
        // price of 40 for an item that ItemValueService marks as a recipe seed becomes a manual
        // seed of 40 unless a seed already exists, which putIfAbsent keeps; the price entry is
        // then removed.
        Map<String, Integer> existingShopPrices = new LinkedHashMap<>(baseValues);
        for (Map.Entry<String, Integer> entry : existingShopPrices.entrySet()) {
            ItemStack stack = stackFromKey(entry.getKey());
            if (stack.m_41619_() || !ItemValueService.shouldUseEditedPriceAsRecipeSeed(stack)) {
                continue;
            }
            // Move the edited shop price over to a manual base seed.
            manualBaseSeeds.putIfAbsent(preferredPriceKey(stack), Math.max(1, entry.getValue()));
            removePriceKeys(baseValues, stack);
            changed = true;
        }
        return changed;
    }

    private void applyRuntimeSettings(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // Without a server, such as in fromJson, fields keep their parsed or default values.
        LootRunServerConfig.load(server).applyToTradeConfig(this);
    }

    private static double positive(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0 ? value : fallback;
    }

    private static Set<String> normalizeVisibilityKeys(Set<String> source) {
        Set<String> normalized = new LinkedHashSet<>();
        for (String key : source) {
            ItemStack stack = stackFromKey(key);
            normalized.add(stack.m_41619_() ? key : visibilityKey(stack));
        }
        return normalized;
    }

    /**
     * Collections are copied shallowly, so rule and category objects are shared with this
     * instance. defaultBuyMultiplier, allowContainerSell and dimensionUnlockShopPrice are not
     * copied, so the file never holds them, and on load they keep defaults or what
     * applyRuntimeSettings sets.
     */
    private TradeCatalogFile persistedCatalog() {
        TradeCatalogFile file = new TradeCatalogFile();
        file.catalogVersion = CATALOG_FORMAT;
        file.baseValues = new LinkedHashMap<>(baseValues);
        file.manualBaseSeeds = new LinkedHashMap<>(manualBaseSeeds);
        file.hiddenItems = new LinkedHashSet<>(hiddenItems);
        file.hiddenSellItems = new LinkedHashSet<>(hiddenSellItems);
        file.shownItems = new LinkedHashSet<>(shownItems);
        file.shownSellItems = new LinkedHashSet<>(shownSellItems);
        file.cannotBuyItems = new LinkedHashSet<>(cannotBuyItems);
        file.cannotSellItems = new LinkedHashSet<>(cannotSellItems);
        file.containerSellWhitelist = new LinkedHashSet<>(containerSellWhitelist);
        file.hiddenCategories = new LinkedHashSet<>(hiddenCategories);
        file.categoryRules = new LinkedHashMap<>(categoryRules);
        file.categories = new ArrayList<>(categories);
        return file;
    }

    /**
     * icon and items hold stackKey strings, and icon is "" when no icon is set.
     */
    public static class CustomCategory {
        public String name = "";
        public String icon = "";
        public List<String> items = new ArrayList<>();
    }

    /**
     * The on-disk shape written by save, which adds catalogVersion and leaves out the scalar
     * settings.
     */
    private static final class TradeCatalogFile {
        int catalogVersion = CATALOG_FORMAT;
        Map<String, Integer> baseValues = new LinkedHashMap<>();
        Map<String, Integer> manualBaseSeeds = new LinkedHashMap<>();
        Set<String> hiddenItems = new LinkedHashSet<>();
        Set<String> hiddenSellItems = new LinkedHashSet<>();
        Set<String> shownItems = new LinkedHashSet<>();
        Set<String> shownSellItems = new LinkedHashSet<>();
        Set<String> cannotBuyItems = new LinkedHashSet<>();
        Set<String> cannotSellItems = new LinkedHashSet<>();
        Set<String> containerSellWhitelist = new LinkedHashSet<>();
        Set<String> hiddenCategories = new LinkedHashSet<>();
        Map<String, CategoryRule> categoryRules = new LinkedHashMap<>();
        List<CustomCategory> categories = new ArrayList<>();
    }

    /**
     * A base of 0 and a multiplier of -1.0 mean "not set": pricing uses only a base or multiplier
     * above 0. normalize clamps base to 0 or more and resets a non-finite multiplier to -1.0 while
     * leaving other negatives as they are.
     */
    public static class CategoryRule {
        public int base = 0;
        public double buyMultiplier = -1.0;

        private void normalize() {
            this.base = Math.max(0, this.base);
            if (!Double.isFinite(this.buyMultiplier)) {
                this.buyMultiplier = -1.0;
            }
        }
    }
}
