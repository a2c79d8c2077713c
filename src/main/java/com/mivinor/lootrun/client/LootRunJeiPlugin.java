/*
 * Scans every JEI recipe type a few at a time on client ticks, turns each recipe layout into an
 * input/output record, and derives item prices from those records before handing them to
 * ItemValueService and uploading them through LootRunNetwork. All state is static and shared.
 * onRuntimeAvailable stores the runtime and a start delay and registers the class for tick events.
 * onClientTick waits out the delay, calls beginRefresh to snapshot the type list, then calls
 * continueRefresh each tick until finishRefresh solves and publishes the prices. requestRescan and
 * onRuntimeUnavailable reset the state, and the scan* accessors report the progress of the scan in
 * flight.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.ItemValueService;
import com.mivinor.lootrun.LootRunNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@JeiPlugin
public final class LootRunJeiPlugin implements IModPlugin {
    private static final ResourceLocation UID = ResourceLocation.m_135820_("lootrun:price_reader");
    private static IJeiRuntime runtime;
    /**
     * True once a scan has finished; while set, ticks only retry a pending upload, and no new scan
     * starts until requestRescan or onRuntimeUnavailable clears it.
     */
    private static boolean cacheReady;
    /**
     * Ticks to wait before a scan may begin: 80 after the runtime appears, 1 after requestRescan.
     * It only counts down on ticks where scanning is permitted.
     */
    private static int refreshDelayTicks;
    /**
     * Immutable copy of the last solved prices, kept so the upload can be retried from a later
     * tick.
     */
    private static Map<String, Integer> lastValues = Map.of();
    private static boolean uploadPending;
    /**
     * Snapshot of recipe types for the current scan, walked by pendingTypeIndex; an empty list
     * means no scan has been set up, so the next eligible tick calls beginRefresh.
     */
    private static List<RecipeType<?>> pendingTypes = List.of();
    private static int pendingTypeIndex;
    private static Map<String, Integer> pendingValues = new HashMap<>();
    private static List<RecipePriceRecord> pendingRecipes = new ArrayList<>();
    /**
     * Captured once in beginRefresh so every batch of one scan uses the same focus group and
     * manager; both are null outside a scan.
     */
    private static IFocusGroup pendingFocus;
    private static IRecipeManager pendingManager;
    /**
     * Guards the event-bus registration so repeated onRuntimeAvailable calls do not register the
     * static handlers again, and so unregistering happens only when registered.
     */
    private static boolean tickRegistered;

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        runtime = jeiRuntime;
        // At the usual 20 ticks per second, 80 ticks is about four seconds before the first scan.
        refreshDelayTicks = 80;
        if (!tickRegistered) {
            MinecraftForge.EVENT_BUS.register(LootRunJeiPlugin.class);
            tickRegistered = true;
        }
    }

    @Override
    public void onRuntimeUnavailable() {
        runtime = null;
        cacheReady = false;
        refreshDelayTicks = 0;
        lastValues = Map.of();
        pendingTypes = List.of();
        pendingTypeIndex = 0;
        pendingValues = new HashMap<>();
        pendingRecipes = new ArrayList<>();
        pendingFocus = null;
        pendingManager = null;
        uploadPending = false;
        ItemValueService.clearJeiCache();
        TradeCatalogCache.clear();
        if (tickRegistered) {
            MinecraftForge.EVENT_BUS.unregister(LootRunJeiPlugin.class);
            tickRegistered = false;
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // ClientTickEvent fires in both phases, so filtering on END processes each tick once;
        // nothing runs without a runtime.
        if (event.phase != TickEvent.Phase.END || runtime == null) {
            return;
        }
        // After a finished scan the only remaining work is an upload that has not gone out yet.
        if (cacheReady) {
            if (uploadPending) {
                uploadLastValues();
            }
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Scanning needs the client fields checked here to be present and ClientGameData to allow
        // price scans; while any check fails, the delay does not count down.
        if (minecraft == null || minecraft.f_91074_ == null || minecraft.f_91073_ == null || !ClientGameData.canScanPrices()) {
            return;
        }
        if (refreshDelayTicks > 0) {
            refreshDelayTicks--;
            return;
        }
        // No snapshot yet, so this tick starts a scan and immediately processes its first batch.
        if (pendingTypes.isEmpty()) {
            beginRefresh();
        }
        continueRefresh();
    }

    /**
     * Discards finished results and any scan in flight; with a delay of 1, the first eligible tick
     * only counts down and the next one begins a fresh scan. It does nothing while price scanning
     * is not allowed.
     */
    static void requestRescan() {
        if (!ClientGameData.canScanPrices()) {
            return;
        }
        cacheReady = false;
        uploadPending = false;
        lastValues = Map.of();
        refreshDelayTicks = 1;
        pendingTypes = List.of();
        pendingTypeIndex = 0;
        pendingValues = new HashMap<>();
        pendingRecipes = new ArrayList<>();
        pendingFocus = null;
        pendingManager = null;
    }

    private static void beginRefresh() {
        IJeiRuntime current = runtime;
        if (current == null) {
            return;
        }
        ItemValueService.clearJeiCache();
        pendingValues = new HashMap<>();
        pendingRecipes = new ArrayList<>();
        // An empty focus group builds layouts without focusing on any ingredient.
        pendingFocus = current.getJeiHelpers().getFocusFactory().getEmptyFocusGroup();
        pendingManager = current.getRecipeManager();
        pendingTypes = new ArrayList<>();
        // Copied into a list so the scan can resume by index across ticks.
        current.getJeiHelpers().getAllRecipeTypes().forEach(pendingTypes::add);
        pendingTypeIndex = 0;
    }

    private static void continueRefresh() {
        // Without a manager, focus or types there is nothing left to scan, so finishRefresh
        // decides whether to publish.
        if (pendingManager == null || pendingFocus == null || pendingTypes.isEmpty()) {
            finishRefresh();
            return;
        }
        // At most two recipe types per tick spreads the cost; for example 50 types take 25 ticks.
        for (int steps = 0; steps < 2 && pendingTypeIndex < pendingTypes.size(); steps++) {
            collectUnknownType(pendingManager, pendingFocus, pendingTypes.get(pendingTypeIndex++), pendingRecipes);
        }
        // Publishes in the same tick that the last type is consumed.
        if (pendingTypeIndex >= pendingTypes.size()) {
            finishRefresh();
        }
    }

    /**
     * Passes the wildcard RecipeType to the generic collectType, which ties the category and its
     * recipes to one type T.
     */
    private static void collectUnknownType(IRecipeManager manager, IFocusGroup focus, RecipeType<?> type, List<RecipePriceRecord> recipes) {
        collectType(manager, focus, type, recipes);
    }

    private static void finishRefresh() {
        // Returns when no scan was set up, so an empty solve never overwrites prices already in
        // place.
        if (pendingManager == null && pendingTypes.isEmpty()) {
            return;
        }
        Map<String, Integer> values = solveRecipes(pendingRecipes);
        ItemValueService.setJeiValues(values);
        // The trade catalog is cleared and warmed up again so it is rebuilt from the new prices.
        TradeCatalogCache.clear();
        TradeCatalogCache.requestWarmup();
        lastValues = Map.copyOf(values);
        cacheReady = true;
        // Flags are set before uploadLastValues because it sends nothing unless both are true.
        uploadPending = true;
        uploadLastValues();
        pendingTypes = List.of();
        pendingTypeIndex = 0;
        pendingValues = new HashMap<>();
        pendingRecipes = new ArrayList<>();
        pendingFocus = null;
        pendingManager = null;
    }

    /**
     * True only while a scan has been set up and types remain unprocessed.
     */
    static boolean scanActive() {
        return pendingManager != null && pendingTypeIndex < pendingTypes.size();
    }

    static int scanProgressPercent() {
        // For example, 7 of 20 types done gives 35; with no type list it reports 100.
        return pendingTypes.isEmpty() ? 100 : Math.max(0, Math.min(100, pendingTypeIndex * 100 / pendingTypes.size()));
    }

    static int scanRemaining() {
        return Math.max(0, pendingTypes.size() - pendingTypeIndex);
    }

    /**
     * Sends at most once per finished scan: uploadPending is cleared after the send, and
     * onClientTick retries only while it remains set.
     */
    private static void uploadLastValues() {
        if (!cacheReady || !uploadPending) {
            return;
        }
        LootRunNetwork.syncJeiPricesToServer(lastValues);
        uploadPending = false;
    }

    /**
     * Looks up all recipes of one type and builds a layout for each with the given focus. A
     * failure on one recipe skips only that recipe; a failure getting the category or lookup skips
     * the whole type.
     */
    private static <T> void collectType(IRecipeManager manager, IFocusGroup focus, RecipeType<T> type, List<RecipePriceRecord> recipes) {
        try {
            IRecipeCategory<T> category = manager.getRecipeCategory(type);
            manager.createRecipeLookup(type).get().forEach(recipe -> {
                try {
                    manager.createRecipeLayoutDrawable(category, recipe, focus).ifPresent(layout -> collectLayout(layout, recipes));
                } catch (RuntimeException | LinkageError ignored) {
                }
            });
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Each input slot becomes a list of alternative stack copies, dropping slots with no stacks
     * and skipping recipes that have no input slots at all. Outputs from all output slots are
     * deduplicated by ItemValueService.stackKey, keeping the first stack seen. A record is added
     * only when both sides are non-empty.
     */
    private static void collectLayout(IRecipeLayoutDrawable<?> layout, List<RecipePriceRecord> recipes) {
        try {
            List<List<ItemStack>> inputs = new ArrayList<>();
            for (var slot : layout.getRecipeSlotsView().getSlotViews(RecipeIngredientRole.INPUT)) {
                List<ItemStack> alternatives = slot.getItemStacks()
                        .filter(stack -> stack != null && !stack.m_41619_())
                        .map(ItemStack::m_41777_)
                        .toList();
                if (!alternatives.isEmpty()) {
                    inputs.add(alternatives);
                }
            }
            if (inputs.isEmpty()) return;

            Set<String> seenOutputs = new LinkedHashSet<>();
            List<ItemStack> outputs = new ArrayList<>();
            for (var slot : layout.getRecipeSlotsView().getSlotViews(RecipeIngredientRole.OUTPUT)) {
                slot.getItemStacks()
                        .filter(stack -> stack != null && !stack.m_41619_() && stack.m_41613_() > 0)
                        .forEach(stack -> {
                            String key = ItemValueService.stackKey(stack);
                            if (seenOutputs.add(key)) {
                                outputs.add(stack.m_41777_());
                            }
                        });
            }
            if (!outputs.isEmpty()) {
                recipes.add(new RecipePriceRecord(inputs, outputs));
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    private static Map<String, Integer> solveRecipes(List<RecipePriceRecord> recipes) {
        Map<String, Integer> values = new HashMap<>();
        // The round limit is the recipe count clamped to 8..64; for example, 3 recipes allow 8
        // rounds, 30 allow 30 and 500 allow 64.
        int maxRounds = Math.max(8, Math.min(64, recipes.size()));
        for (int round = 0; round < maxRounds; round++) {
            boolean changed = false;
            for (RecipePriceRecord recipe : recipes) {
                int total = 0;
                boolean complete = true;
                for (List<ItemStack> alternatives : recipe.inputs()) {
                    // Each slot is priced from its alternatives using the values known so far; a
                    // slot with no positive price leaves the recipe unpriced this round, though a
                    // later round may price it once other recipes have filled in its ingredients.
                    int best = ItemValueService.generatedIngredientValue(alternatives, values);
                    if (best <= 0) {
                        complete = false;
                        break;
                    }
                    total += best;
                }
                if (!complete || total <= 0) continue;

                for (ItemStack output : recipe.outputs()) {
                    // Every output is charged the full input total divided by its own count and
                    // rounded up, minimum 1; for example a total of 10 for a stack of 4 gives
                    // ceil(2.5) = 3 per item.
                    int perItem = Math.max(1, (int) Math.ceil((double) total / Math.max(1, output.m_41613_())));
                    changed |= mergeOutput(values, output, perItem);
                }
            }
            // Stops early once a full round adds or lowers no value.
            if (!changed) break;
        }
        return values;
    }

    /**
     * Writes the price under every key from priceStorageKeys, keeping the lowest price any recipe
     * gives. It reports a change only when a key is new or lowered, so a stored value never rises
     * and the rounds settle.
     */
    private static boolean mergeOutput(Map<String, Integer> values, ItemStack output, int perItem) {
        boolean changed = false;
        for (String key : ItemValueService.priceStorageKeys(output)) {
            Integer previous = values.get(key);
            int next = previous == null ? perItem : Math.min(previous, perItem);
            if (previous == null || previous != next) {
                values.put(key, next);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * inputs holds one list of alternative stacks per input slot; outputs holds the deduplicated
     * output stacks.
     */
    private record RecipePriceRecord(List<List<ItemStack>> inputs, List<ItemStack> outputs) {
    }
}
