/*
 * Bridges LootRun to three optional mods through reflection, so it builds and runs without them
 * and each integration switches itself off when its mod is absent. Rarity query events from the
 * rarity mod are answered from LootRun sell prices: the queried stack is reduced to a priced
 * stack, given a sell value, and mapped to a tier from configured thresholds. Before that, the
 * rarity mod's automatic rarity map, its config file and its caches are emptied. Chests marked for
 * searching are unpacked on first preparation and given a search time per stack, and downed
 * players can be pulled out of the revive mod's state. Resolved reflective handles live in static
 * fields, and each group is looked up once behind its own ready flag.
 */
package com.mivinor.lootrun;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

public final class LootRunModCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String RARITY_CORE_MOD_ID = "raritycore";
    private static final String SEARCH_CAREFULLY_MOD_ID = "searchcarefully";
    private static final String PLAYER_REVIVE_MOD_ID = "playerrevive";
    private static final String TACZ_MOD_ID = "tacz";
    /**
     * Persistent-data keys: prepareSearchLootChest handles a chest only while SEARCH_CHEST_TAG
     * reads true and SEARCH_APPLIED_TAG does not, and sets the latter when done, so each marked
     * chest is processed once per marking.
     */
    private static final String SEARCH_CHEST_TAG = "LootRunSearchChest";
    private static final String SEARCH_APPLIED_TAG = "LootRunSearchApplied";
    private static final String PLAYER_REVIVE_BLEEDING_TAG = "playerrevive:bleeding";
    /**
     * Content written to the rarity mod's automatic rarity file; writeEmptyRarityCoreAutoConfig
     * compares trimmed text, so a file holding just {} with different whitespace is left as it is.
     */
    private static final String EMPTY_RARITY_CORE_AUTO_CONFIG = "{}\n";

    /**
     * Reflective handles into the optional mods, null until resolved and left null when a lookup
     * fails; callers check for null before use, either directly or through the guard in
     * prepareSearchLootChest.
     */
    private static Method searchTimeCalculatorMethod;
    private static Method searchTimePresentMethod;
    private static Method searchTimeSetMethod;
    private static Method unpackLootTableMethod;
    private static Method rarityCoreGetAutoRarityMapMethod;
    private static Method rarityCoreApplySyncedAutoRarityMethod;
    private static Method rarityCoreSyncRarityToClientsMethod;
    private static Method rarityCoreAutoFilePathMethod;
    private static Method rarityCoreRenderCacheClearMethod;
    private static Method rarityCoreDualCacheConfigMethod;
    private static Method rarityCoreCacheConfigNbtToggleMethod;
    private static Method rarityQueryGetStackMethod;
    private static Method rarityQuerySetRarityMethod;
    private static Method playerReviveIsBleedingMethod;
    private static Method playerReviveReviveMethod;
    private static Method playerReviveRemoveHelperMethod;
    private static Field rarityCoreDualIdCacheField;
    private static Field rarityCoreDualNbtCacheField;
    private static Field rarityCoreAutoCalculatingField;
    /**
     * Each flag is set before its lookup group is attempted, so a failed lookup is logged once and
     * not retried for the life of the class.
     */
    private static boolean searchReflectionReady;
    private static boolean unpackReflectionReady;
    private static boolean rarityCoreReflectionReady;
    private static boolean rarityQueryReflectionReady;
    private static boolean playerReviveReflectionReady;
    /**
     * True after the one-time part of prepareRarityCorePriceCompatibility has run; cleared by
     * refresh, reload, clearRuntimeState and whenever price integration is off, so the next call
     * repeats that part.
     */
    private static boolean rarityCoreCompatibilityPrepared;

    private LootRunModCompat() {
    }

    public static boolean isRarityCoreLoaded() {
        return ModList.get().isLoaded(RARITY_CORE_MOD_ID);
    }

    public static boolean isSearchCarefullyLoaded() {
        return ModList.get().isLoaded(SEARCH_CAREFULLY_MOD_ID);
    }

    /**
     * Does nothing when player is null or the revive mod is not loaded. The mod's revive call is
     * made only if isBleeding returns Boolean.TRUE, while removePlayerAsHelper and the player-side
     * resets below run either way, so a player whose bleeding state is already gone is still
     * reset.
     */
    public static void clearPlayerReviveDownedState(ServerPlayer player) {
        if (player == null || !ModList.get().isLoaded(PLAYER_REVIVE_MOD_ID)) {
            return;
        }

        initPlayerReviveReflection();
        try {
            boolean bleeding = false;
            if (playerReviveIsBleedingMethod != null) {
                bleeding = Boolean.TRUE.equals(playerReviveIsBleedingMethod.invoke(null, player));
            }

            if (bleeding && playerReviveReviveMethod != null) {
                playerReviveReviveMethod.invoke(null, player);
            }
            if (playerReviveRemoveHelperMethod != null) {
                playerReviveRemoveHelperMethod.invoke(null, player);
            }

            // PLAYER_REVIVE_BLEEDING_TAG is passed to m_128473_ on the player's persistent data
            // whatever the reflective calls did, and the forced pose is set to null so the player
            // is not held in it.
            player.getPersistentData().m_128473_(PLAYER_REVIVE_BLEEDING_TAG);
            player.setForcedPose(null);
            // A reading of zero or below from m_21223_ is replaced with 1.0F through m_21153_;
            // positive readings are kept.
            if (player.m_21223_() <= 0.0F) {
                player.m_21153_(1.0F);
            }
            player.m_20334_(0.0, 0.0, 0.0);
            player.m_6858_(false);
            player.m_20095_();
            player.m_183634_();
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            LOGGER.warn("Failed to clear PlayerRevive downed state for {}", player.m_36316_().getName(), exception);
        }
    }

    /**
     * Matches by exact class name so the revive mod is not needed at compile time; a subclass of
     * that event does not match.
     */
    public static boolean isPlayerReviveBleedOutEvent(Object event) {
        return event != null && "team.creative.playerrevive.api.event.PlayerBleedOutEvent".equals(event.getClass().getName());
    }

    /**
     * Only the namespace is checked, lower-cased with Locale.ROOT; the substring test means a
     * namespace such as tacz_addon also returns true. A null id returns false.
     */
    public static boolean isTaczFamilyItemId(ResourceLocation itemId) {
        if (itemId == null) {
            return false;
        }
        String namespace = itemId.m_135827_().toLowerCase(Locale.ROOT);
        return TACZ_MOD_ID.equals(namespace) || namespace.contains(TACZ_MOD_ID) || namespace.contains("lesraisins");
    }

    /**
     * Returns without touching the event unless price integration is on, the rarity mod is loaded
     * and the event's class name matches exactly. Each accepted query first runs the non-forced
     * preparation, so the automatic map is cleared again before the value is computed.
     */
    public static void overrideRarityFromPrice(Object event) {
        if (!LootRunForgeConfig.rarityCorePriceIntegration() || !isRarityCoreLoaded() || event == null
                || !"org.yanbwe.raritycore.event.RarityQueryEvent".equals(event.getClass().getName())) {
            return;
        }

        prepareRarityCorePriceCompatibility(ServerLifecycleHooks.getCurrentServer(), false);
        initRarityQueryReflection(event.getClass());
        if (rarityQueryGetStackMethod == null || rarityQuerySetRarityMethod == null) {
            return;
        }

        try {
            Object value = rarityQueryGetStackMethod.invoke(event);
            if (!(value instanceof ItemStack stack) || stack.m_41619_()) {
                return;
            }

            int sellValue = sellValueForRarityQuery(stack);
            int rarity = rarityForSellValue(sellValue);
            // A tier of 0 means the value is zero or below the lowest threshold; the event then
            // keeps the rarity it already had.
            if (rarity > 0) {
                rarityQuerySetRarityMethod.invoke(event, rarity);
            }
        } catch (IllegalAccessException | InvocationTargetException exception) {
            LOGGER.warn("Failed to override RarityCore rarity from LootRun price", exception);
        }
    }

    /**
     * Forces the full preparation whatever rarityCoreCompatibilityPrepared holds.
     */
    public static void bootstrapRarityCoreRuntimeCompatibility() {
        prepareRarityCorePriceCompatibility(ServerLifecycleHooks.getCurrentServer(), true);
    }

    /**
     * Runs the full preparation only if it has not run since the flag was last cleared; otherwise
     * it just clears the automatic map and swaps the caches.
     */
    public static void ensureRarityCoreRuntimeCompatibility() {
        prepareRarityCorePriceCompatibility(ServerLifecycleHooks.getCurrentServer(), false);
    }

    /**
     * Clearing the flag and then forcing gives the same full pass as
     * bootstrapRarityCoreRuntimeCompatibility.
     */
    public static void refreshRarityCoreRuntimeCompatibility() {
        rarityCoreCompatibilityPrepared = false;
        prepareRarityCorePriceCompatibility(ServerLifecycleHooks.getCurrentServer(), true);
    }

    public static void ensureRarityMappings(MinecraftServer server) {
        refreshRarityMappings(server, false);
    }

    /**
     * Same effect as refreshRarityCoreRuntimeCompatibility, but uses the caller's server, which
     * syncRarityCoreToClients needs to be non-null.
     */
    public static void reloadRarityCoreCompatibility(MinecraftServer server) {
        rarityCoreCompatibilityPrepared = false;
        refreshRarityMappings(server, true);
    }

    public static void refreshRarityMappings(MinecraftServer server, boolean force) {
        prepareRarityCorePriceCompatibility(server, force);
    }

    /**
     * Only resets the prepared flag; the reflective handles and their ready flags stay as they
     * are.
     */
    public static void clearRuntimeState() {
        rarityCoreCompatibilityPrepared = false;
    }

    /**
     * Has no effect when the search mod is not loaded. These two calls on SEARCH_CHEST_TAG and
     * SEARCH_APPLIED_TAG decide whether the next prepareSearchLootChest on this block treats it as
     * a chest still to be processed.
     */
    public static void markSearchLootChest(BlockEntity blockEntity) {
        if (!isSearchCarefullyLoaded() || blockEntity == null) {
            return;
        }

        CompoundTag data = blockEntity.getPersistentData();
        data.m_128379_(SEARCH_CHEST_TAG, true);
        data.m_128473_(SEARCH_APPLIED_TAG);
        blockEntity.m_6596_();
    }

    /**
     * Acts only on block entities that are also Containers. Order matters: the loot table is
     * unpacked first so generated items exist before search times are computed. If unpacking or
     * the search-mod lookups fail, the method returns before SEARCH_APPLIED_TAG is set, so a later
     * call can try again.
     */
    public static void prepareSearchLootChest(ServerPlayer player, BlockPos pos) {
        if (!isSearchCarefullyLoaded() || player == null || pos == null) {
            return;
        }

        BlockEntity blockEntity = player.m_9236_().m_7702_(pos);
        if (!(blockEntity instanceof Container container)) {
            return;
        }

        CompoundTag data = blockEntity.getPersistentData();
        if (!data.m_128471_(SEARCH_CHEST_TAG) || data.m_128471_(SEARCH_APPLIED_TAG)) {
            return;
        }

        if (!tryUnpackLootTable(blockEntity, player)) {
            return;
        }

        initSearchReflection();
        if (searchTimeCalculatorMethod == null || searchTimePresentMethod == null || searchTimeSetMethod == null) {
            return;
        }

        boolean changed = false;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            // Empty stacks and stacks that already report a search time are skipped, so existing
            // times are not overwritten.
            if (stack.m_41619_() || hasSearchTime(stack)) {
                continue;
            }

            double searchTime = calculateSearchTime(stack);
            // A computed time of zero or below, including the 0.0 returned when reflection fails,
            // leaves the stack untouched.
            if (searchTime <= 0.0D) {
                continue;
            }

            setSearchTime(stack, searchTime);
            container.m_6836_(slot, stack);
            changed = true;
        }

        // Set even when no slot was changed, so a chest whose stacks all needed no time is not
        // scanned again.
        data.m_128379_(SEARCH_APPLIED_TAG, true);
        blockEntity.m_6596_();
    }

    /**
     * Takes the first source available: the running server's sell value, then a positive
     * client-side value, then the larger of two local estimates. With no server, a client value of
     * 0, quickBaseUnitValue 12 and authoredBaseValue 30, the result is 30.
     */
    private static int sellValueForRarityQuery(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return 0;
        }

        ItemStack priced = rarityPriceStack(stack);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            return LootRunMod.sellValue(server, priced);
        }

        int clientValue = ClientPacketDispatch.clientSellValue(priced);
        if (clientValue > 0) {
            return clientValue;
        }
        return Math.max(ItemValueService.quickBaseUnitValue(priced), ItemValueService.authoredBaseValue(priced));
    }

    private static ItemStack rarityPriceStack(ItemStack stack) {
        ItemStack copy = stack.m_41777_();
        copy.m_41764_(1);
        // m_41751_(null) is applied only when taczIdentityKey returns null, so stacks with an
        // identity key reach pricingEquivalentStack without that change.
        if (ItemValueService.taczIdentityKey(copy) == null) {
            copy.m_41751_(null);
        }
        return ItemValueService.pricingEquivalentStack(copy);
    }

    /**
     * Scans thresholds from the highest index down and returns index plus one for the first one
     * met, which with ascending thresholds is the highest tier reached. With {10, 50, 200}: 75
     * fails 200 and meets 50, giving 2; 250 gives 3; 5 gives 0.
     */
    private static int rarityForSellValue(int sellValue) {
        if (sellValue <= 0) {
            return 0;
        }

        int[] tierSellValues = LootRunForgeConfig.rarityCoreTierSellValues();
        for (int index = tierSellValues.length - 1; index >= 0; index--) {
            if (sellValue >= tierSellValues[index]) {
                return index + 1;
            }
        }
        return 0;
    }

    /**
     * Resolved from the runtime event class on first use, as the event type is only known by name;
     * the flag is set first, so a failed lookup leaves both handles null and
     * overrideRarityFromPrice returns early from then on.
     */
    private static void initRarityQueryReflection(Class<?> eventClass) {
        if (rarityQueryReflectionReady) {
            return;
        }
        rarityQueryReflectionReady = true;
        try {
            rarityQueryGetStackMethod = eventClass.getMethod("getItemStack");
            rarityQuerySetRarityMethod = eventClass.getMethod("setRarity", int.class);
        } catch (ReflectiveOperationException exception) {
            LOGGER.warn("RarityCore query event detected but reflective access failed", exception);
        }
    }

    /**
     * All three methods are looked up as public methods taking a Player and are invoked without a
     * target; a failure midway leaves the later handles null, and clearPlayerReviveDownedState
     * skips whichever are null.
     */
    private static void initPlayerReviveReflection() {
        if (playerReviveReflectionReady) {
            return;
        }
        playerReviveReflectionReady = true;
        try {
            Class<?> serverClass = Class.forName("team.creative.playerrevive.server.PlayerReviveServer");
            playerReviveIsBleedingMethod = serverClass.getMethod("isBleeding", Player.class);
            playerReviveReviveMethod = serverClass.getMethod("revive", Player.class);
            playerReviveRemoveHelperMethod = serverClass.getMethod("removePlayerAsHelper", Player.class);
        } catch (ReflectiveOperationException exception) {
            LOGGER.warn("PlayerRevive detected but reflective access failed", exception);
        }
    }

    /**
     * Steps run in order: return without the rarity mod; with integration off, clear the prepared
     * flag so re-enabling repeats the full pass; stop if neither key handle resolved. The
     * automatic map is cleared and the caches disabled on every call, while stopping calculation,
     * rewriting the file, syncing clients and clearing the render cache happen only when forced or
     * not yet prepared.
     */
    private static void prepareRarityCorePriceCompatibility(MinecraftServer server, boolean force) {
        if (!isRarityCoreLoaded()) {
            return;
        }
        if (!LootRunForgeConfig.rarityCorePriceIntegration()) {
            rarityCoreCompatibilityPrepared = false;
            return;
        }
        if (!initRarityCoreReflection()) {
            return;
        }

        // RarityCore's own automatic rarities and caches are emptied so that rarity comes from LootRun prices.
        clearRarityCoreAutoMap();
        if (force || !rarityCoreCompatibilityPrepared) {
            stopRarityCoreAutoCalculation();
            writeEmptyRarityCoreAutoConfig();
            syncRarityCoreToClients(server);
            clearRarityCoreRenderCache();
            rarityCoreCompatibilityPrepared = true;
        }
        disableRarityCoreCache();
    }

    /**
     * Prefers applySyncedAutoRarity with an empty map; only when that handle is missing does it
     * clear the map returned by getAutoRarityMap in place.
     */
    private static void clearRarityCoreAutoMap() {
        try {
            if (rarityCoreApplySyncedAutoRarityMethod != null) {
                rarityCoreApplySyncedAutoRarityMethod.invoke(null, Collections.emptyMap());
                return;
            }
            if (rarityCoreGetAutoRarityMapMethod == null) {
                return;
            }
            Object value = rarityCoreGetAutoRarityMapMethod.invoke(null);
            if (value instanceof Map<?, ?> map) {
                map.clear();
            }
        } catch (IllegalAccessException | InvocationTargetException | ClassCastException exception) {
            LOGGER.warn("Failed to clear RarityCore automatic rarity map", exception);
        }
    }

    /**
     * Writes false to the static isCalculating field, which was made accessible during lookup.
     */
    private static void stopRarityCoreAutoCalculation() {
        if (rarityCoreAutoCalculatingField == null) {
            return;
        }
        try {
            rarityCoreAutoCalculatingField.setBoolean(null, false);
        } catch (IllegalAccessException exception) {
            LOGGER.warn("Failed to stop RarityCore automatic rarity calculation", exception);
        }
    }

    /**
     * Creates parent directories if needed and writes only when the file is missing or its trimmed
     * text differs, so forced passes do not rewrite an already empty file. Any exception,
     * including I/O errors, is logged and ignored.
     */
    private static void writeEmptyRarityCoreAutoConfig() {
        if (rarityCoreAutoFilePathMethod == null) {
            return;
        }
        try {
            Object value = rarityCoreAutoFilePathMethod.invoke(null);
            if (!(value instanceof Path path)) {
                return;
            }
            Path parent = path.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            if (!Files.exists(path) || !EMPTY_RARITY_CORE_AUTO_CONFIG.trim().equals(Files.readString(path).trim())) {
                Files.writeString(path, EMPTY_RARITY_CORE_AUTO_CONFIG, StandardCharsets.UTF_8);
            }
        } catch (Exception exception) {
            LOGGER.warn("Failed to write empty RarityCore automatic rarity config", exception);
        }
    }

    /**
     * Skipped when server is null, as it is when ServerLifecycleHooks reports no running server.
     */
    private static void syncRarityCoreToClients(MinecraftServer server) {
        if (server == null || rarityCoreSyncRarityToClientsMethod == null) {
            return;
        }
        try {
            rarityCoreSyncRarityToClientsMethod.invoke(null);
        } catch (IllegalAccessException | InvocationTargetException exception) {
            LOGGER.warn("Failed to sync cleared RarityCore automatic rarity map", exception);
        }
    }

    /**
     * Turns off the NBT cache flag through the config object, then puts fresh zero-size caches
     * into both static cache fields; this runs on every preparation, so each call installs new
     * empty caches.
     */
    private static void disableRarityCoreCache() {
        try {
            Object cacheConfig = rarityCoreDualCacheConfigMethod == null ? null : rarityCoreDualCacheConfigMethod.invoke(null);
            if (cacheConfig != null && rarityCoreCacheConfigNbtToggleMethod != null) {
                rarityCoreCacheConfigNbtToggleMethod.invoke(cacheConfig, false);
            }

            Object zeroIdCache = createZeroGuavaCache();
            Object zeroNbtCache = createZeroGuavaCache();
            if (rarityCoreDualIdCacheField != null) {
                rarityCoreDualIdCacheField.set(null, zeroIdCache);
            }
            if (rarityCoreDualNbtCacheField != null) {
                rarityCoreDualNbtCacheField.set(null, zeroNbtCache);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LOGGER.warn("Failed to disable RarityCore runtime caches", exception);
        }
    }

    /**
     * Built reflectively on Guava's CacheBuilder; a maximum size of 0 makes the cache evict each
     * entry right after loading it, so nothing is kept.
     */
    private static Object createZeroGuavaCache() throws ReflectiveOperationException {
        Class<?> builderClass = Class.forName("com.google.common.cache.CacheBuilder");
        Object builder = builderClass.getMethod("newBuilder").invoke(null);
        Object limitedBuilder = builderClass.getMethod("maximumSize", long.class).invoke(builder, 0L);
        return builderClass.getMethod("build").invoke(limitedBuilder);
    }

    /**
     * Lookups sit in four independent try blocks, so a missing class in one group leaves the
     * others usable. The result is true when either the automatic map getter or the ID cache field
     * resolved, and later calls return the same test without looking up again.
     */
    private static boolean initRarityCoreReflection() {
        if (rarityCoreReflectionReady) {
            return rarityCoreGetAutoRarityMapMethod != null || rarityCoreDualIdCacheField != null;
        }
        rarityCoreReflectionReady = true;
        try {
            Class<?> rarityRegistryClass = Class.forName("org.yanbwe.raritycore.registry.RarityRegistry");
            rarityCoreGetAutoRarityMapMethod = rarityRegistryClass.getMethod("getAutoRarityMap");
            rarityCoreApplySyncedAutoRarityMethod = rarityRegistryClass.getMethod("applySyncedAutoRarity", Map.class);
            rarityCoreSyncRarityToClientsMethod = rarityRegistryClass.getMethod("syncRarityToClientsWithRetry");
        } catch (ReflectiveOperationException exception) {
            LOGGER.warn("RarityCore detected but automatic rarity map reflective access failed", exception);
        }
        try {
            Class<?> autoConfigClass = Class.forName("org.yanbwe.raritycore.calc.AutoRarityConfigManager");
            rarityCoreAutoFilePathMethod = autoConfigClass.getMethod("getAutoRarityFilePath");
        } catch (ReflectiveOperationException exception) {
            LOGGER.warn("RarityCore detected but automatic rarity config reflective access failed", exception);
        }
        try {
            Class<?> autoCalculatorClass = Class.forName("org.yanbwe.raritycore.calc.AutoRarityCalculator");
            rarityCoreAutoCalculatingField = autoCalculatorClass.getDeclaredField("isCalculating");
            rarityCoreAutoCalculatingField.setAccessible(true);
        } catch (ReflectiveOperationException exception) {
            LOGGER.warn("RarityCore detected but automatic rarity calculator reflective access failed", exception);
        }
        try {
            Class<?> renderCacheManagerClass = Class.forName("org.yanbwe.raritycore.cache.RenderCacheManager");
            rarityCoreRenderCacheClearMethod = renderCacheManagerClass.getMethod("clearAllCache");
            Class<?> dualCacheManagerClass = Class.forName("org.yanbwe.raritycore.cache.DualCacheManager");
            rarityCoreDualCacheConfigMethod = dualCacheManagerClass.getMethod("getConfig");
            rarityCoreDualIdCacheField = dualCacheManagerClass.getDeclaredField("idCache");
            rarityCoreDualNbtCacheField = dualCacheManagerClass.getDeclaredField("nbtCache");
            rarityCoreDualIdCacheField.setAccessible(true);
            rarityCoreDualNbtCacheField.setAccessible(true);
            Class<?> cacheConfigClass = Class.forName("org.yanbwe.raritycore.cache.CacheConfig");
            rarityCoreCacheConfigNbtToggleMethod = cacheConfigClass.getMethod("setNbtCacheEnabled", boolean.class);
        } catch (ReflectiveOperationException exception) {
            LOGGER.warn("RarityCore detected but cache reflective access failed", exception);
        }
        return rarityCoreGetAutoRarityMapMethod != null || rarityCoreDualIdCacheField != null;
    }

    private static void clearRarityCoreRenderCache() {
        if (rarityCoreRenderCacheClearMethod == null) {
            return;
        }
        try {
            rarityCoreRenderCacheClearMethod.invoke(null);
        } catch (IllegalAccessException | InvocationTargetException exception) {
            LOGGER.warn("Failed to clear RarityCore render cache", exception);
        }
    }

    /**
     * Only a Boolean true counts; any other result or a reflective failure reads as false, so the
     * stack then gets a time computed.
     */
    private static boolean hasSearchTime(ItemStack stack) {
        try {
            Object value = searchTimePresentMethod.invoke(null, stack);
            return value instanceof Boolean bool && bool;
        } catch (IllegalAccessException | InvocationTargetException exception) {
            LOGGER.warn("Failed to inspect SearchCarefully search tag", exception);
            return false;
        }
    }

    /**
     * Non-numeric results and failures give 0.0, which prepareSearchLootChest skips.
     */
    private static double calculateSearchTime(ItemStack stack) {
        try {
            Object value = searchTimeCalculatorMethod.invoke(null, stack);
            return value instanceof Number number ? number.doubleValue() : 0.0D;
        } catch (IllegalAccessException | InvocationTargetException exception) {
            LOGGER.warn("Failed to calculate SearchCarefully time for {}", TradeConfig.stackKey(stack), exception);
            return 0.0D;
        }
    }

    private static void setSearchTime(ItemStack stack, double searchTime) {
        try {
            searchTimeSetMethod.invoke(null, stack, searchTime);
        } catch (IllegalAccessException | InvocationTargetException exception) {
            LOGGER.warn("Failed to apply SearchCarefully time to {}", TradeConfig.stackKey(stack), exception);
        }
    }

    /**
     * Returns true for block entities that are not RandomizableContainerBlockEntity, as there is
     * no loot table to unpack; false tells prepareSearchLootChest to stop because the unpack could
     * not be done.
     */
    private static boolean tryUnpackLootTable(BlockEntity blockEntity, Player player) {
        if (!(blockEntity instanceof RandomizableContainerBlockEntity randomizable)) {
            return true;
        }

        initUnpackReflection();
        if (unpackLootTableMethod == null) {
            return false;
        }

        try {
            unpackLootTableMethod.invoke(randomizable, player);
            return true;
        } catch (IllegalAccessException | InvocationTargetException exception) {
            LOGGER.warn("Failed to unpack loot table at {}", blockEntity.m_58899_(), exception);
            return false;
        }
    }

    private static void initSearchReflection() {
        if (searchReflectionReady) {
            return;
        }
        searchReflectionReady = true;
        try {
            Class<?> calculatorClass = Class.forName("org.yanbwe.searchcarefully.util.SearchTimeCalculator");
            Class<?> helperClass = Class.forName("org.yanbwe.searchcarefully.util.ItemStackHelper");
            searchTimeCalculatorMethod = calculatorClass.getMethod("calculateFinalSearchTime", ItemStack.class);
            searchTimePresentMethod = helperClass.getMethod("hasRemainingSearchTime", ItemStack.class);
            searchTimeSetMethod = helperClass.getMethod("setRemainingSearchTime", ItemStack.class, double.class);
        } catch (ReflectiveOperationException exception) {
            LOGGER.warn("SearchCarefully detected but reflective access failed", exception);
        }
    }

    private static void initUnpackReflection() {
        if (unpackReflectionReady) {
            return;
        }
        unpackReflectionReady = true;
        // Made accessible because the method found by name may not be public.
        unpackLootTableMethod = findUnpackLootTableMethod(RandomizableContainerBlockEntity.class);
        if (unpackLootTableMethod != null) {
            unpackLootTableMethod.setAccessible(true);
        } else {
            LOGGER.warn("Could not resolve RandomizableContainerBlockEntity.unpackLootTable(Player)");
        }
    }

    /**
     * Walks from the given class up through each superclass and returns the first declared method
     * named unpackLootTable with one parameter of type Player or a subtype; returns null if
     * nothing in the hierarchy matches.
     */
    private static Method findUnpackLootTableMethod(Class<?> type) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!"unpackLootTable".equals(method.getName())) {
                    continue;
                }

                Class<?>[] parameters = method.getParameterTypes();
                if (parameters.length == 1 && Player.class.isAssignableFrom(parameters[0])) {
                    return method;
                }
            }
        }
        return null;
    }
}
