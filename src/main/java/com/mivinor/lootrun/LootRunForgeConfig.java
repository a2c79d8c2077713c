/*
 * Declares the mod's Forge config spec in five sections (raid, guards, trade, compatibility,
 * debug) and offers typed getters over it. The static initializer builds SPEC, and each value
 * holds the default and range Forge checks the file against. When Forge reports a change to this
 * spec, onConfigChanged drops the dependent caches, reloads the performance and RarityCore hooks,
 * and resends the trade settings to online players. The seven RarityCore tier sell values get
 * extra handling. They are cached as one array, replaced when they match an old default set, and
 * forced to rise strictly from tier to tier.
 */
package com.mivinor.lootrun;

import com.mojang.logging.LogUtils;

import java.util.Arrays;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

public final class LootRunForgeConfig {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Index 0 is tier 1. These values are each tier's defineInRange default and also the
     * replacement when a legacy set is found.
     */
    private static final int[] DEFAULT_RARITY_CORE_TIER_SELL_VALUES = {1, 90, 220, 900, 2800, 6200, 12000};
    /**
     * Only an exact match of all seven values to one of these rows counts as legacy. A file with
     * even one tier edited is kept as configured.
     */
    private static final int[][] LEGACY_RARITY_CORE_TIER_SELL_VALUES = {
            {1, 500, 2500, 7500, 20000, 50000, 250000},
            {1, 2500, 7500, 20000, 50000, 250000, 1000000}
    };

    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.IntValue EXTRACTION_POINT_COUNT;
    public static final ForgeConfigSpec.IntValue RAID_DURATION_MINUTES;
    public static final ForgeConfigSpec.IntValue EXTRACTION_REQUIRED_SECONDS;
    public static final ForgeConfigSpec.BooleanValue DROP_ALL_ITEMS_ON_RAID_DEATH;
    public static final ForgeConfigSpec.IntValue MAX_INSURED_ITEMS;
    public static final ForgeConfigSpec.DoubleValue EXTRACTION_RADIUS;
    public static final ForgeConfigSpec.BooleanValue ALLOW_CROSS_DIMENSION_TRAVEL_DURING_RAID;
    public static final ForgeConfigSpec.BooleanValue DISABLE_MAIN_TASKS_IN_CUSTOM_MAPS;

    public static final ForgeConfigSpec.BooleanValue EXTRACTION_GUARDS_ENABLED;
    public static final ForgeConfigSpec.DoubleValue GUARD_SPAWN_CHANCE;
    public static final ForgeConfigSpec.IntValue GUARD_MIN_COUNT;
    public static final ForgeConfigSpec.IntValue GUARD_MAX_COUNT;
    public static final ForgeConfigSpec.BooleanValue SIMPLE_ENEMY_GUARDS_ENABLED;

    public static final ForgeConfigSpec.DoubleValue DEFAULT_BUY_MULTIPLIER;
    public static final ForgeConfigSpec.BooleanValue ALLOW_CONTAINER_SELL;
    public static final ForgeConfigSpec.IntValue DIMENSION_UNLOCK_SHOP_PRICE;
    public static final ForgeConfigSpec.BooleanValue JEI_PRICE_SCANNER;

    public static final ForgeConfigSpec.BooleanValue RARITY_CORE_PRICE_INTEGRATION;
    public static final ForgeConfigSpec.IntValue RARITY_CORE_TIER_1_SELL_VALUE;
    public static final ForgeConfigSpec.IntValue RARITY_CORE_TIER_2_SELL_VALUE;
    public static final ForgeConfigSpec.IntValue RARITY_CORE_TIER_3_SELL_VALUE;
    public static final ForgeConfigSpec.IntValue RARITY_CORE_TIER_4_SELL_VALUE;
    public static final ForgeConfigSpec.IntValue RARITY_CORE_TIER_5_SELL_VALUE;
    public static final ForgeConfigSpec.IntValue RARITY_CORE_TIER_6_SELL_VALUE;
    public static final ForgeConfigSpec.IntValue RARITY_CORE_TIER_7_SELL_VALUE;
    public static final ForgeConfigSpec.BooleanValue DEBUG_PERFORMANCE_LOG;

    /**
     * Holds the corrected result of rarityCoreTierSellValues. Null means the array is rebuilt on
     * the next call, and onConfigChanged resets it to null.
     */
    private static int[] cachedRarityCoreTierSellValues;
    /**
     * Set the first time a legacy set is seen, so the rewrite and its log line happen at most once
     * per class load.
     */
    private static boolean migratedLegacyRarityCoreDefaults;

    static {
        // Each push opens a section that covers every value defined until the matching pop, so
        // pushes and pops must stay paired.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        builder.push("raid");
        // The minimum and the default are both 3, so the count can only be raised, up to 8.
        EXTRACTION_POINT_COUNT = builder
                .translation(key("raid.extraction_point_count"))
                .defineInRange("extractionPointCount", 3, 3, 8);
        RAID_DURATION_MINUTES = builder
                .translation(key("raid.duration_minutes"))
                .defineInRange("durationMinutes", 30, 1, 180);
        EXTRACTION_REQUIRED_SECONDS = builder
                .translation(key("raid.extraction_required_seconds"))
                .defineInRange("extractionRequiredSeconds", 10, 1, 60);
        DROP_ALL_ITEMS_ON_RAID_DEATH = builder
                .translation(key("raid.drop_all_items_on_death"))
                .define("dropAllItemsOnRaidDeath", true);
        MAX_INSURED_ITEMS = builder
                .translation(key("raid.max_insured_items"))
                .defineInRange("maxInsuredItems", 4, 0, 36);
        EXTRACTION_RADIUS = builder
                .translation(key("raid.extraction_radius"))
                .defineInRange("extractionRadius", 4.0D, 1.0D, 16.0D);
        ALLOW_CROSS_DIMENSION_TRAVEL_DURING_RAID = builder
                .translation(key("raid.allow_cross_dimension_travel"))
                .define("allowCrossDimensionTravelDuringRaid", false);
        DISABLE_MAIN_TASKS_IN_CUSTOM_MAPS = builder
                .translation(key("raid.disable_main_tasks_in_custom_maps"))
                .comment("When true, custom map raids do not roll a main task. Hot-reloadable for newly-created raids.")
                .define("disableMainTasksInCustomMaps", true);
        builder.pop();

        builder.push("guards");
        EXTRACTION_GUARDS_ENABLED = builder
                .translation(key("guards.enabled"))
                .define("enabled", true);
        GUARD_SPAWN_CHANCE = builder
                .translation(key("guards.spawn_chance"))
                .defineInRange("spawnChance", 0.3D, 0.0D, 1.0D);
        GUARD_MIN_COUNT = builder
                .translation(key("guards.min_count"))
                .defineInRange("minCount", 1, 0, 32);
        GUARD_MAX_COUNT = builder
                .translation(key("guards.max_count"))
                .defineInRange("maxCount", 2, 0, 64);
        SIMPLE_ENEMY_GUARDS_ENABLED = builder
                .translation(key("guards.simple_enemy_enabled"))
                .define("simpleEnemyEnabled", true);
        builder.pop();

        builder.push("trade");
        // The lower bound of 0.1 means the buy multiplier can never be zero or negative.
        DEFAULT_BUY_MULTIPLIER = builder
                .translation(key("trade.default_buy_multiplier"))
                .defineInRange("defaultBuyMultiplier", 1.5D, 0.1D, 100.0D);
        ALLOW_CONTAINER_SELL = builder
                .translation(key("trade.allow_container_sell"))
                .define("allowContainerSell", false);
        DIMENSION_UNLOCK_SHOP_PRICE = builder
                .translation(key("trade.dimension_unlock_shop_price"))
                .defineInRange("dimensionUnlockShopPrice", 200, 1, 1000000);
        builder.pop();

        builder.push("compatibility");
        JEI_PRICE_SCANNER = builder
                .translation(key("compatibility.jei_price_scanner"))
                .comment("Allows creative operators and singleplayer owners to scan JEI recipe layouts for extra price seeds. Hot-reloadable.")
                .define("jeiPriceScanner", true);
        RARITY_CORE_PRICE_INTEGRATION = builder
                .translation(key("compatibility.rarity_core_price_integration"))
                .define("rarityCorePriceIntegration", true);
        // The spec bounds each tier alone, from 1 to Integer.MAX_VALUE. The order between tiers is
        // enforced only in rarityCoreTierSellValues.
        RARITY_CORE_TIER_1_SELL_VALUE = builder
                .translation(key("compatibility.rarity_core_tier_1_sell_value"))
                .defineInRange("rarityCoreTier1SellValue", DEFAULT_RARITY_CORE_TIER_SELL_VALUES[0], 1, Integer.MAX_VALUE);
        RARITY_CORE_TIER_2_SELL_VALUE = builder
                .translation(key("compatibility.rarity_core_tier_2_sell_value"))
                .defineInRange("rarityCoreTier2SellValue", DEFAULT_RARITY_CORE_TIER_SELL_VALUES[1], 1, Integer.MAX_VALUE);
        RARITY_CORE_TIER_3_SELL_VALUE = builder
                .translation(key("compatibility.rarity_core_tier_3_sell_value"))
                .defineInRange("rarityCoreTier3SellValue", DEFAULT_RARITY_CORE_TIER_SELL_VALUES[2], 1, Integer.MAX_VALUE);
        RARITY_CORE_TIER_4_SELL_VALUE = builder
                .translation(key("compatibility.rarity_core_tier_4_sell_value"))
                .defineInRange("rarityCoreTier4SellValue", DEFAULT_RARITY_CORE_TIER_SELL_VALUES[3], 1, Integer.MAX_VALUE);
        RARITY_CORE_TIER_5_SELL_VALUE = builder
                .translation(key("compatibility.rarity_core_tier_5_sell_value"))
                .defineInRange("rarityCoreTier5SellValue", DEFAULT_RARITY_CORE_TIER_SELL_VALUES[4], 1, Integer.MAX_VALUE);
        RARITY_CORE_TIER_6_SELL_VALUE = builder
                .translation(key("compatibility.rarity_core_tier_6_sell_value"))
                .defineInRange("rarityCoreTier6SellValue", DEFAULT_RARITY_CORE_TIER_SELL_VALUES[5], 1, Integer.MAX_VALUE);
        RARITY_CORE_TIER_7_SELL_VALUE = builder
                .translation(key("compatibility.rarity_core_tier_7_sell_value"))
                .defineInRange("rarityCoreTier7SellValue", DEFAULT_RARITY_CORE_TIER_SELL_VALUES[6], 1, Integer.MAX_VALUE);
        builder.pop();

        builder.push("debug");
        DEBUG_PERFORMANCE_LOG = builder
                .translation(key("debug.performance_log"))
                .comment("Writes a periodic LootRun server workload summary to the log. Hot-reloadable.")
                .define("performanceLog", false);
        builder.pop();

        // Built after every section, so SPEC contains all the values defined above.
        SPEC = builder.build();
    }

    private LootRunForgeConfig() {
    }

    public static void onConfigChanged(ModConfigEvent event) {
        // Tolerates a null event or config, and ignores changes to any config whose spec is not
        // this SPEC.
        if (event == null || event.getConfig() == null || event.getConfig().getSpec() != SPEC) {
            return;
        }
        // Caches are cleared before the reloads below, so the next call to
        // rarityCoreTierSellValues rebuilds from the changed values.
        ExtractionConfig.clearCache();
        RaidSpawnConfig.clearCache();
        LootRunServerConfig.clearCache();
        TradeConfig.clearCache();
        cachedRarityCoreTierSellValues = null;
        // Null when no server is running. The two calls below receive that null, and the player
        // sync is skipped.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        LootRunPerformanceDebug.onConfigChanged(server);
        LootRunModCompat.reloadRarityCoreCompatibility(server);
        if (server != null) {
            // Each player the server lists through m_6846_().m_11314_() is sent the trade config,
            // so connected clients get the reloaded settings.
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                LootRunNetwork.syncTradeConfig(player);
            }
        }
    }

    public static int dimensionUnlockShopPrice() {
        return DIMENSION_UNLOCK_SHOP_PRICE.get();
    }

    public static boolean allowCrossDimensionTravelDuringRaid() {
        return ALLOW_CROSS_DIMENSION_TRAVEL_DURING_RAID.get();
    }

    public static boolean disableMainTasksInCustomMaps() {
        return DISABLE_MAIN_TASKS_IN_CUSTOM_MAPS.get();
    }

    public static boolean rarityCorePriceIntegration() {
        return RARITY_CORE_PRICE_INTEGRATION.get();
    }

    public static boolean jeiPriceScanner() {
        return JEI_PRICE_SCANNER.get();
    }

    /**
     * Returns the raw configured value. rarityCoreTierSellValues gives the ordered,
     * legacy-corrected set.
     */
    public static int rarityCoreTier1SellValue() {
        return RARITY_CORE_TIER_1_SELL_VALUE.get();
    }

    public static int rarityCoreTier2SellValue() {
        return RARITY_CORE_TIER_2_SELL_VALUE.get();
    }

    public static int rarityCoreTier3SellValue() {
        return RARITY_CORE_TIER_3_SELL_VALUE.get();
    }

    public static int rarityCoreTier4SellValue() {
        return RARITY_CORE_TIER_4_SELL_VALUE.get();
    }

    public static int rarityCoreTier5SellValue() {
        return RARITY_CORE_TIER_5_SELL_VALUE.get();
    }

    public static int rarityCoreTier6SellValue() {
        return RARITY_CORE_TIER_6_SELL_VALUE.get();
    }

    public static int rarityCoreTier7SellValue() {
        return RARITY_CORE_TIER_7_SELL_VALUE.get();
    }

    /**
     * Reads all seven tiers and swaps a legacy default set for the current one. It then raises any
     * tier that is not above the one before it to that tier plus one. Example: 1, 90, 80, 85,
     * 2800, 6200, 12000 becomes 1, 90, 91, 92, 2800, 6200, 12000, with a warning. A copy is
     * returned each time, so callers cannot change the cached array.
     */
    public static int[] rarityCoreTierSellValues() {
        if (cachedRarityCoreTierSellValues != null) {
            return cachedRarityCoreTierSellValues.clone();
        }
        int[] values = {
                rarityCoreTier1SellValue(),
                rarityCoreTier2SellValue(),
                rarityCoreTier3SellValue(),
                rarityCoreTier4SellValue(),
                rarityCoreTier5SellValue(),
                rarityCoreTier6SellValue(),
                rarityCoreTier7SellValue()
        };
        if (isLegacyRarityCoreDefaultSet(values)) {
            values = DEFAULT_RARITY_CORE_TIER_SELL_VALUES.clone();
            migrateLegacyRarityCoreDefaults(values);
        }
        // Kept only so the warning can show the configured values next to the corrected ones.
        int[] original = values.clone();
        boolean corrected = false;
        for (int i = 1; i < values.length; i++) {
            if (values[i] <= values[i - 1]) {
                corrected = true;
                // Stops at Integer.MAX_VALUE instead of overflowing, so every tier after one at
                // that value also equals Integer.MAX_VALUE.
                values[i] = values[i - 1] == Integer.MAX_VALUE ? Integer.MAX_VALUE : values[i - 1] + 1;
            }
        }
        // Because the result is cached, the warning fires once per rebuild, that is, once per
        // config change.
        if (corrected) {
            LOGGER.warn(
                    "RarityCore tier minimum sell values must be strictly increasing. Configured {} but using {} for this reload.",
                    Arrays.toString(original),
                    Arrays.toString(values)
            );
        }
        // The corrected array is cached, not the configured one, so the correction holds until the
        // next config change.
        cachedRarityCoreTierSellValues = values;
        return values.clone();
    }

    private static boolean isLegacyRarityCoreDefaultSet(int[] values) {
        for (int[] legacy : LEGACY_RARITY_CORE_TIER_SELL_VALUES) {
            if (Arrays.equals(values, legacy)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the current defaults back into the config so the old set is not found again after a
     * restart. The flag is set before the attempt, so a failed save is not retried while the class
     * stays loaded.
     */
    private static void migrateLegacyRarityCoreDefaults(int[] values) {
        if (migratedLegacyRarityCoreDefaults) {
            return;
        }
        migratedLegacyRarityCoreDefaults = true;
        LOGGER.info(
                "Migrating legacy RarityCore tier minimum sell values to LootRun's current defaults: {}",
                Arrays.toString(values)
        );
        try {
            RARITY_CORE_TIER_1_SELL_VALUE.set(values[0]);
            RARITY_CORE_TIER_2_SELL_VALUE.set(values[1]);
            RARITY_CORE_TIER_3_SELL_VALUE.set(values[2]);
            RARITY_CORE_TIER_4_SELL_VALUE.set(values[3]);
            RARITY_CORE_TIER_5_SELL_VALUE.set(values[4]);
            RARITY_CORE_TIER_6_SELL_VALUE.set(values[5]);
            RARITY_CORE_TIER_7_SELL_VALUE.set(values[6]);
            // A single save follows all seven set calls, rather than one save per value.
            RARITY_CORE_TIER_1_SELL_VALUE.save();
        } catch (RuntimeException exception) {
            // A failed save does not change the result, because the caller already holds the
            // replaced array.
            LOGGER.warn("Failed to persist migrated RarityCore tier minimum sell values. The migrated values still apply for this reload.", exception);
        }
    }

    public static boolean debugPerformanceLog() {
        return DEBUG_PERFORMANCE_LOG.get();
    }

    private static String key(String path) {
        // Forms translation keys, so raid.duration_minutes becomes
        // lootrun.configuration.raid.duration_minutes.
        return "lootrun.configuration." + path;
    }
}
