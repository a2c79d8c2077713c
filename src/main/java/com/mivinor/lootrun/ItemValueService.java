package com.mivinor.lootrun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * What an item is worth before the trade config's shop prices and multipliers are applied (those
 * are TradePricingService's job). The value of one unit comes from the first source that knows
 * the item:
 * <ol>
 * <li>the base values an admin authored (TradeConfig.manualBaseSeeds);</li>
 * <li>recipe prices generated from a JEI scan, kept on the server in GeneratedRecipePriceLibrary
 * and synced to clients, which hold them as their JEI values;</li>
 * <li>the server's own recipe prices ("floors"), worked out from the server's recipes so that
 * crafted items have a price even before anyone scanned with JEI.</li>
 * </ol>
 * Recipe prices start from the first source (the seeds) and add up ingredients, so changing a
 * seed changes every price derived from it; the price rules signature records the seeds for that
 * reason.
 *
 * <p>Client and integrated server share this class in one JVM, so every table is replaced whole
 * (never edited in place) and read through a volatile field.
 */
public final class ItemValueService {
    /** Bumped whenever the way prices are derived changes, so saved recipe prices are dropped. */
    private static final int RULES_VERSION = 1;
    /**
     * Upper bound on the recipe prices kept from a saved file or a client upload. positiveCopy
     * stops after this many valid entries, so later entries in the map's order are dropped.
     */
    private static final int MAX_GENERATED_ENTRIES = 32768;
    /** Tags that only describe wear or looks; a price never depends on them. */
    private static final Set<String> COSMETIC_TAGS = Set.of("Damage", "display", "RepairCost");
    /** TACZ keeps what a gun, ammo or attachment is in one of these tags on a shared item. */
    private static final List<String> TACZ_IDENTITY_TAGS = List.of("GunId", "AmmoId", "AttachmentId");
    /** Name parts of raw materials that admins are offered as base values. */
    private static final List<String> BASE_MATERIAL_NAME_PARTS = List.of(
            "ingot", "gem", "raw_", "_ore", "_log", "_stem", "crystal", "shard", "dust", "scrap");

    /**
     * Every table is swapped for a new immutable map and never changed in place, so a reader's
     * single field read sees one whole table.
     */
    private static volatile Map<String, Integer> authoredValues = Map.of();
    private static volatile Map<String, Integer> jeiValues = Map.of();
    private static volatile Map<String, Integer> generatedValues = Map.of();
    private static volatile Map<String, Integer> recipeFloors = Map.of();
    private static volatile Map<String, String> taczTemplateKeys = Map.of();
    /**
     * False until the saved recipe prices have been read for this server. Dirty means
     * generatedValues holds prices not yet written to disk.
     */
    private static volatile boolean generatedLoaded;
    private static volatile boolean recipeFloorsReady;
    private static volatile boolean generatedDirty;
    /** The rules signature the generated prices were made under. */
    private static volatile String generatedSignature = "";

    private ItemValueService() {
    }

    // ---- values ---------------------------------------------------------------------------

    /**
     * The value of one unit from the tables as they are, without working anything out; used
     * where no server is at hand (clients) and for quick estimates.
     */
    public static int quickBaseUnitValue(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return 0;
        }
        // Keys run most specific first and lookup takes the first positive hit, so a price on the
        // exact stack beats one on the plain item.
        List<String> keys = priceLookupKeys(stack);
        // Authored seeds beat every derived price. After them come generated values, then JEI
        // values, then the server's floors.
        int value = seedValue(keys);
        if (value <= 0) {
            value = lookup(generatedValues, keys);
        }
        if (value <= 0) {
            value = lookup(jeiValues, keys);
        }
        if (value <= 0) {
            value = lookup(recipeFloors, keys);
        }
        // Zero means no source knows the item.
        return Math.max(0, value);
    }

    /**
     * Like quickBaseUnitValue, but on a running server first works out the server's recipe
     * prices if that has not happened yet.
     */
    static int unitValue(ItemStack stack) {
        // This unlocked read is only a shortcut. refreshServerRecipeFloors is synchronized and
        // checks the flag again.
        if (!recipeFloorsReady) {
            // Clients of a remote server have no server here and keep to the synced tables.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                refreshServerRecipeFloors(server, false);
            }
        }
        return quickBaseUnitValue(stack);
    }

    /**
     * Unit value times the count; wear is left to the trade quote, which scales by durability.
     */
    public static int stackValue(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return 0;
        }
        // The count is set on a copy, so the caller's stack keeps its count. The unit price is
        // looked up for one item.
        ItemStack unit = stack.m_41777_();
        unit.m_41764_(1);
        // The product is taken in long and clamped. For example, 50,000,000 × 64 = 3,200,000,000
        // would wrap an int but is returned as Integer.MAX_VALUE.
        long total = (long) unitValue(pricingEquivalentStack(unit)) * Math.max(1, stack.m_41613_());
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /** The base value an admin set for this item, or 0. */
    public static int authoredBaseValue(ItemStack stack) {
        return stack == null || stack.m_41619_() ? 0 : Math.max(0, lookup(authoredValues, priceLookupKeys(stack)));
    }

    /**
     * Goes through unitValue, so on a server the first question already sees the server's
     * recipe prices.
     */
    public static boolean hasAutomaticPriceSource(ItemStack stack) {
        return unitValue(stack) > 0;
    }

    /**
     * Raw materials: what recipes are built from, so their values are the seeds of every recipe
     * price. The trade editor offers these for base values.
     */
    public static boolean isBaseMaterialCandidate(ItemStack stack) {
        // TACZ items are never offered as base materials, and neither are stacks for which
        // m_41763_ holds.
        if (stack == null || stack.m_41619_() || stack.m_41763_() || taczIdentityKey(stack) != null) {
            return false;
        }
        String base = TradeConfig.baseItemKey(stack);
        // An item that already has an authored value stays a candidate even if its name matches no
        // part below.
        if (authoredValues.containsKey(baseKey(stack))) {
            return true;
        }
        // Only the part after the namespace is matched. For example, "minecraft:iron_ingot" gives
        // "iron_ingot", which contains "ingot". With no ':' the whole key is used.
        String path = base.substring(base.indexOf(':') + 1).toLowerCase(Locale.ROOT);
        for (String part : BASE_MATERIAL_NAME_PARTS) {
            if (path.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A shop price typed in for a raw material is stored as its base value instead, so that the
     * recipe prices built on it follow.
     */
    static boolean shouldUseEditedPriceAsRecipeSeed(ItemStack stack) {
        // A typed price for a DimensionUnlockItem stays a shop price even when its name looks like
        // a material.
        return isBaseMaterialCandidate(stack) && !(stack.m_41720_() instanceof DimensionUnlockItem);
    }

    /**
     * The cheapest accepted ingredient of one recipe slot, for the recipe solvers: seeds first,
     * then what the solver has derived so far in values. Returns 0 when none can be priced.
     */
    public static int generatedIngredientValue(List<ItemStack> alternatives, Map<String, Integer> values) {
        if (alternatives == null || alternatives.isEmpty()) {
            return 0;
        }
        // Empty alternatives are skipped. If every one is empty, the list is empty and the slot
        // prices at 0.
        List<PricedAlternative> priced = new ArrayList<>();
        for (ItemStack alternative : alternatives) {
            if (alternative != null && !alternative.m_41619_()) {
                priced.add(PricedAlternative.of(alternative));
            }
        }
        return cheapest(priced, values);
    }

    /** Returns 0 when no alternative has a price. */
    private static int cheapest(List<PricedAlternative> alternatives, Map<String, Integer> values) {
        int best = 0;
        for (PricedAlternative alternative : alternatives) {
            // Seeds are checked before derived values, so an authored ingredient price is never
            // undercut by a recipe-derived one.
            int unit = seedValue(alternative.keys());
            if (unit <= 0 && values != null) {
                unit = lookup(values, alternative.keys());
            }
            if (unit <= 0) {
                continue;
            }
            // This is the cost of the whole slot. For example, a unit of 5 with count 4 costs 20.
            // The long product keeps large values from wrapping.
            int cost = (int) Math.min(Integer.MAX_VALUE, (long) unit * alternative.count());
            // A best of 0 means nothing was priced yet, so the first priced alternative always
            // takes it.
            if (best <= 0 || cost < best) {
                best = cost;
            }
        }
        return best;
    }

    /** One accepted ingredient with its lookup keys worked out once. */
    private record PricedAlternative(List<String> keys, int count) {
        static PricedAlternative of(ItemStack stack) {
            return new PricedAlternative(priceLookupKeys(pricingEquivalentStack(stack)), Math.max(1, stack.m_41613_()));
        }
    }

    // ---- keys -----------------------------------------------------------------------------

    /**
     * TACZ puts many guns, ammo kinds and attachments on one item and tells them apart by a tag;
     * the key is the stack key of the item with only that tag. Null for every other item.
     */
    public static String taczIdentityKey(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !stack.m_41782_() || stack.m_41783_() == null) {
            return null;
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (!LootRunModCompat.isTaczFamilyItemId(id)) {
            return null;
        }
        CompoundTag tag = stack.m_41783_();
        for (String identityTag : TACZ_IDENTITY_TAGS) {
            // Type 8 is the string tag id.
            if (tag.m_128425_(identityTag, 8) && !tag.m_128461_(identityTag).isBlank()) {
                // The new tag holds only the identity, so other data on the stack does not split
                // one gun, ammo kind or attachment into many keys.
                CompoundTag identity = new CompoundTag();
                identity.m_128359_(identityTag, tag.m_128461_(identityTag));
                // The key has the form "<item id>|<identity tag>".
                return id + "|" + identity;
            }
        }
        return null;
    }

    /**
     * The stack priced in place of this one: for a TACZ item, the creative-tab template of the
     * same identity (or just the identity, before the templates are known); otherwise the stack
     * itself.
     */
    static ItemStack pricingEquivalentStack(ItemStack stack) {
        String identity = taczIdentityKey(stack);
        if (identity == null) {
            return stack;
        }
        String template = taczTemplateKeys.get(identity);
        ItemStack equivalent = TradeConfig.stackFromKey(template != null ? template : identity);
        // When neither the template nor the identity turns back into a stack, the stack is priced
        // as it is.
        if (equivalent.m_41619_()) {
            return stack;
        }
        // The count is kept, so callers that multiply by the count get the same totals as for the
        // original stack.
        equivalent.m_41764_(stack.m_41613_());
        return equivalent;
    }

    /** The key one price of this stack is kept under (the first of priceStorageKeys). */
    public static String stackKey(ItemStack stack) {
        // For a null or empty stack the list is empty and get(0) throws IndexOutOfBoundsException.
        // Callers must pass a real stack.
        return priceStorageKeys(stack).get(0);
    }

    /**
     * Where a price set for this stack is stored: its TACZ identity, or its stack key without the
     * wear and look tags. Never empty for a real stack.
     */
    public static List<String> priceStorageKeys(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return List.of();
        }
        String identity = taczIdentityKey(stack);
        return List.of(identity != null ? identity : normalizedKey(stack));
    }

    /**
     * Where a price for this stack is looked for, most specific first: TACZ identity, the exact
     * stack, the stack without wear and looks, then the plain item.
     */
    static List<String> priceLookupKeys(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return List.of();
        }
        // The LinkedHashSet keeps the order and drops repeats. For an untagged stack, the
        // normalized key and the base key are the same.
        Set<String> keys = new LinkedHashSet<>();
        String identity = taczIdentityKey(stack);
        if (identity != null) {
            keys.add(identity);
        }
        keys.add(TradeConfig.stackKey(stack));
        keys.add(normalizedKey(stack));
        keys.add(baseKey(stack));
        return List.copyOf(keys);
    }

    private static String normalizedKey(ItemStack stack) {
        if (!stack.m_41782_() || stack.m_41783_() == null) {
            return baseKey(stack);
        }
        CompoundTag tag = stack.m_41783_().m_6426_();
        for (String cosmetic : COSMETIC_TAGS) {
            tag.m_128473_(cosmetic);
        }
        // The stripped tag is put on a copy of the stack, so the caller's stack keeps its wear and
        // looks.
        ItemStack normalized = stack.m_41777_();
        // A tag left empty after stripping is set as no tag. A stack whose only tags were cosmetic
        // is then keyed like an untagged one.
        normalized.m_41751_(tag.m_128456_() ? null : tag);
        return TradeConfig.stackKey(normalized);
    }

    /** The stack key of the item without any tag, e.g. "minecraft:diamond|". */
    private static String baseKey(ItemStack stack) {
        return TradeConfig.baseItemKey(stack) + "|";
    }

    // ---- tables ---------------------------------------------------------------------------

    /** TradeConfig hands over its manual base seeds whenever they are loaded or changed. */
    static void setAuthorBaseValues(Map<String, Integer> values) {
        // Blank keys and values of zero or below are dropped. Seeds have no size cap.
        authoredValues = positiveCopy(values, Integer.MAX_VALUE);
    }

    /** On the client: the recipe prices of the local JEI scan or those synced from the server. */
    public static void setJeiValues(Map<String, Integer> values) {
        jeiValues = positiveCopy(values, Integer.MAX_VALUE);
    }

    public static void clearJeiCache() {
        jeiValues = Map.of();
    }

    /** On the client: TACZ identity key to the stack key of its creative-tab template. */
    public static void setTaczTemplateKeys(Map<String, String> keys) {
        // A null map clears the templates, so TACZ stacks are then priced by identity alone.
        taczTemplateKeys = keys == null ? Map.of() : Map.copyOf(keys);
    }

    /**
     * The first call after a start or a reload reads the saved recipe prices; a file made under
     * other mods or other price rules reads as empty.
     */
    static synchronized void ensureGeneratedRecipeValuesLoaded(MinecraftServer server) {
        if (generatedLoaded) {
            return;
        }
        // The current seeds' signature is recorded here. refreshServerRecipeFloors compares
        // against it to notice a seed change later.
        generatedValues = positiveCopy(GeneratedRecipePriceLibrary.load(server), MAX_GENERATED_ENTRIES);
        generatedSignature = priceRulesSignature();
        generatedDirty = false;
        generatedLoaded = true;
    }

    /**
     * Recipe prices uploaded from a client's JEI scan replace the server's; persist writes them
     * out at once so a crash does not lose the scan.
     */
    static synchronized void setGeneratedRecipeValues(MinecraftServer server, Map<String, Integer> values, boolean persist) {
        // The uploaded table replaces the old one whole and is capped like a loaded file.
        generatedValues = positiveCopy(values, MAX_GENERATED_ENTRIES);
        generatedSignature = priceRulesSignature();
        generatedLoaded = true;
        if (persist) {
            GeneratedRecipePriceLibrary.save(server, generatedValues);
            generatedDirty = false;
        } else {
            // Dirty prices are written by saveAndClearCache when the server stops.
            generatedDirty = true;
        }
    }

    /**
     * The recipe prices clients are sent: the server's own, overridden where a JEI scan knows
     * better.
     */
    static Map<String, Integer> generatedRecipeValues() {
        // Floors go in first and generated values overwrite the same keys. A JEI price therefore
        // wins even when it is higher than the server's.
        Map<String, Integer> merged = new LinkedHashMap<>(recipeFloors);
        merged.putAll(generatedValues);
        return merged;
    }

    /**
     * Works the server's recipe prices out again (force) or only when not done yet. When the
     * seeds changed since the JEI prices were generated, those are dropped: they were added up
     * from the old seeds, and the next scan brings new ones.
     */
    static synchronized void refreshServerRecipeFloors(MinecraftServer server, boolean force) {
        // This check runs on every call, even when the floors are ready and no force is asked. A
        // seed change therefore drops stale generated prices at the next refresh. The cleared
        // table is not marked dirty, because the saved file carries the old signature and reads as
        // empty on its next load.
        if (generatedLoaded && !generatedSignature.equals(priceRulesSignature())) {
            generatedValues = Map.of();
            generatedSignature = priceRulesSignature();
            generatedDirty = false;
        }
        // A null server still gets the signature check above.
        if (server == null || (recipeFloorsReady && !force)) {
            return;
        }
        ServerLevel level = server.m_129783_();
        // Without a level the floors stay not ready, so the next unitValue call tries again.
        if (level == null) {
            return;
        }
        // The new table is swapped in whole. Readers keep the old floors until the solve is
        // finished.
        recipeFloors = solveServerRecipes(level);
        recipeFloorsReady = true;
    }

    /** Saves recipe prices not yet written and forgets everything derived for this server. */
    static synchronized void saveAndClearCache(MinecraftServer server) {
        // The file is written only if it was loaded and changed since the last save.
        if (generatedLoaded && generatedDirty) {
            GeneratedRecipePriceLibrary.save(server, generatedValues);
        }
        generatedValues = Map.of();
        generatedSignature = "";
        generatedLoaded = false;
        generatedDirty = false;
        recipeFloors = Map.of();
        recipeFloorsReady = false;
    }

    /**
     * Changes with the rules version and the authored seeds: everything the recipe prices are
     * added up from.
     */
    static String priceRulesSignature() {
        StringBuilder value = new StringBuilder("v").append(RULES_VERSION).append(';');
        // The TreeMap sorts seeds by key, so the same seeds in any map order give the same text.
        // For example: "v1;minecraft:iron_ingot|=10;".
        new TreeMap<>(authoredValues).forEach((key, price) -> value.append(key).append('=').append(price).append(';'));
        return Integer.toHexString(value.toString().hashCode());
    }

    // ---- internals ------------------------------------------------------------------------

    /** Only the authored values anchor recipe prices. */
    private static int seedValue(List<String> keys) {
        return lookup(authoredValues, keys);
    }

    private static int lookup(Map<String, Integer> values, List<String> keys) {
        // Empty tables are common on a server before a scan and on clients, so they return at
        // once.
        if (values.isEmpty()) {
            return 0;
        }
        for (String key : keys) {
            Integer value = values.get(key);
            // Stored values of zero or below count as missing, and the next key is tried.
            if (value != null && value > 0) {
                return value;
            }
        }
        return 0;
    }

    /**
     * The same relaxation the JEI scan uses, over the server's recipes: a recipe prices its
     * result once every ingredient slot has a price, the result costs the sum split over its
     * count, and the cheapest recipe wins. Passes stop when nothing changes, at most 64.
     */
    private static Map<String, Integer> solveServerRecipes(ServerLevel level) {
        List<RecipeRecord> recipes = new ArrayList<>();
        for (Recipe<?> recipe : level.m_7465_().m_44051_()) {
            try {
                ItemStack result = recipe.m_8043_(level.m_9598_());
                if (result == null || result.m_41619_()) {
                    continue;
                }
                // Keys are worked out once per recipe here, not again in every pass below.
                List<List<PricedAlternative>> inputs = new ArrayList<>();
                for (Ingredient ingredient : recipe.m_7527_()) {
                    // Slots skipped here need no price. They do not block the recipe.
                    if (ingredient == null || ingredient.m_43947_()) {
                        continue;
                    }
                    List<PricedAlternative> alternatives = new ArrayList<>();
                    for (ItemStack option : ingredient.m_43908_()) {
                        if (option != null && !option.m_41619_()) {
                            alternatives.add(PricedAlternative.of(option));
                        }
                    }
                    // A slot whose alternatives are all empty still adds an empty list. cheapest
                    // then returns 0 for it, so the recipe never completes.
                    inputs.add(alternatives);
                }
                // A recipe with no priced slots is dropped, so no result is ever valued from
                // nothing.
                if (!inputs.isEmpty()) {
                    // The result is stored under its storage key, which priceLookupKeys also
                    // yields, so quickBaseUnitValue finds the floor.
                    recipes.add(new RecipeRecord(inputs, stackKey(result), Math.max(1, result.m_41613_())));
                }
            } catch (RuntimeException | LinkageError ignored) {
                // One broken recipe from another mod must not stop the prices of all others.
            }
        }
        Map<String, Integer> values = new HashMap<>();
        // The recipe count sets the passes, held between 8 and 64. For example, 5 recipes give 8
        // passes, 30 give 30, and 1000 give 64.
        int maxRounds = Math.max(8, Math.min(64, recipes.size()));
        for (int round = 0; round < maxRounds; round++) {
            boolean changed = false;
            for (RecipeRecord recipe : recipes) {
                // The sum is taken in long, so many large slot costs do not wrap before clamping.
                long total = 0;
                boolean complete = true;
                for (List<PricedAlternative> alternatives : recipe.inputs()) {
                    int best = cheapest(alternatives, values);
                    // One unpriced slot leaves the recipe out of this pass. A later pass may price
                    // it once its ingredient has a value.
                    if (best <= 0) {
                        complete = false;
                        break;
                    }
                    total += best;
                }
                if (!complete) {
                    continue;
                }
                // The per-item price is rounded up and at least 1. For example, a total of 10 over
                // 4 results gives 3 each, and a total of 1 over 8 results gives 1.
                int perItem = (int) Math.max(1, Math.min(Integer.MAX_VALUE,
                        (long) Math.ceil((double) total / recipe.outputCount())));
                Integer previous = values.get(recipe.outputKey());
                // Only a cheaper price replaces a value, so values only fall and the passes settle
                // on the cheapest recipe.
                if (previous == null || perItem < previous) {
                    values.put(recipe.outputKey(), perItem);
                    changed = true;
                }
            }
            if (!changed) {
                break;
            }
        }
        return Map.copyOf(values);
    }

    private record RecipeRecord(List<List<PricedAlternative>> inputs, String outputKey, int outputCount) {
    }

    private static Map<String, Integer> positiveCopy(Map<String, Integer> values, int limit) {
        if (values == null || values.isEmpty()) {
            return Map.of();
        }
        Map<String, Integer> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : values.entrySet()) {
            // The limit counts the entries kept, not the entries read.
            if (copy.size() >= limit) {
                break;
            }
            // Entries with null or blank keys, or null, zero or negative values, are dropped.
            if (entry.getKey() != null && !entry.getKey().isBlank() && entry.getValue() != null && entry.getValue() > 0) {
                copy.put(entry.getKey(), entry.getValue());
            }
        }
        return Map.copyOf(copy);
    }
}
