/*
 * Builds the paths the mod reads and writes under the lootrun folder in the Forge config directory
 * and under the world save, and moves files from older flat layouts into newer nested folders. The
 * getters only compose path names. Only preferMigratedFile and preferMigratedDirectory touch the
 * disk, and each returns the path a caller should read from after trying the move. Each legacy
 * getter names the older place of what its current counterpart names.
 */
package com.mivinor.lootrun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

final class LootRunConfigPaths {
    private LootRunConfigPaths() {
    }

    static Path root() {
        return FMLPaths.CONFIGDIR.get().resolve("lootrun");
    }

    static Path mapsRoot() {
        return root().resolve("maps");
    }

    static Path generatedRoot() {
        return root().resolve("generated");
    }

    static Path tradeRoot() {
        return root().resolve("trade");
    }

    static Path tasksRoot() {
        return root().resolve("tasks");
    }

    static Path taskDefinitionsRoot() {
        return tasksRoot().resolve("definitions");
    }

    static Path tradeCatalogPath() {
        return tradeRoot().resolve("catalog.json");
    }

    static Path tradeRecipeCompatPath() {
        return tradeRoot().resolve("recipe_compat.json");
    }

    static Path legacyTradeCatalogPath() {
        return root().resolve("trade_config.json");
    }

    static Path mapDescriptionsPath() {
        return mapsRoot().resolve("descriptions.json");
    }

    static Path legacyMapDescriptionsPath() {
        return root().resolve("map_descriptions.json");
    }

    static Path mapLootChestsPath() {
        return mapsRoot().resolve("loot_chests.json");
    }

    static Path legacyMapLootChestsPath() {
        return root().resolve("map_loot_chests.json");
    }

    static Path generatedRecipePricesPath() {
        return generatedRoot().resolve("recipe_prices.json");
    }

    static Path legacyGeneratedRecipePricesPath() {
        return root().resolve("generated_recipe_prices.json");
    }

    static Path taskOverridesPath() {
        return tasksRoot().resolve("overrides.json");
    }

    static Path legacyTaskOverridesPath() {
        return root().resolve("task_overrides.json");
    }

    /**
     * Resolves to the same folder as tasksRoot, which is the parent of taskDefinitionsRoot.
     */
    static Path taskDefinitionsLegacyRoot() {
        return root().resolve("tasks");
    }

    static Path serverConfigPath(MinecraftServer server) {
        // The base comes from server.m_129843_(LevelResource.f_78182_), so this file lives with
        // the world rather than in the global config folder, and each world has its own copy.
        return server.m_129843_(LevelResource.f_78182_).resolve("serverconfig").resolve("lootrun-server.json");
    }

    static Path worldTaskRoot(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve("lootrun").resolve("tasks");
    }

    static Path worldTaskDefinitionsRoot(MinecraftServer server) {
        return worldTaskRoot(server).resolve("definitions");
    }

    /**
     * Resolves to the same folder as worldTaskRoot, which is the parent of
     * worldTaskDefinitionsRoot.
     */
    static Path legacyWorldTaskDefinitionsRoot(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve("lootrun").resolve("tasks");
    }

    static Path worldTaskOverridesPath(MinecraftServer server) {
        return worldTaskRoot(server).resolve("overrides.json");
    }

    static Path legacyWorldTaskOverridesPath(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve("lootrun").resolve("task_overrides.json");
    }

    static Path legacyRaidSpawnConfigPath() {
        return root().resolve("raid_spawn_config.json");
    }

    /**
     * Keeps preferred if it already holds a regular file, or if there is no separate legacy
     * regular file to move; otherwise it moves legacy into place. Example: with descriptions.json
     * absent and map_descriptions.json present, the file is moved and the maps path is returned.
     */
    static Path preferMigratedFile(Path preferred, Path legacy, Logger logger, String label) {
        if (preferred == null) {
            return legacy;
        }
        if (legacy == null || preferred.equals(legacy) || Files.isRegularFile(preferred) || !Files.isRegularFile(legacy)) {
            return preferred;
        }
        try {
            // Files.move does not create missing parent folders, so maps/, generated/ and the rest
            // are created first.
            Files.createDirectories(preferred.getParent());
            Files.move(legacy, preferred, StandardCopyOption.REPLACE_EXISTING);
            logger.info("Migrated {} from {} to {}", label, legacy, preferred);
            return preferred;
        } catch (Exception exception) {
            logger.warn("Could not migrate {} from {} to {}", label, legacy, preferred, exception);
            // On failure the caller gets the legacy path, so it still reads the data where it
            // remains.
            return legacy;
        }
    }

    /**
     * Migrates only when preferred has no top-level .json file and legacy is a directory. A
     * preferred folder with even one JSON file is taken as current, and legacy is left alone.
     */
    static Path preferMigratedDirectory(Path preferred, Path legacy, Logger logger, String label) {
        if (preferred == null) {
            return legacy;
        }
        if (legacy == null || preferred.equals(legacy)) {
            return preferred;
        }
        if (hasJsonFiles(preferred) || !Files.isDirectory(legacy)) {
            return preferred;
        }
        try {
            Files.createDirectories(preferred);
            try (Stream<Path> files = Files.list(legacy)) {
                files
                        .filter(file -> Files.isRegularFile(file) && file.getFileName().toString().endsWith(".json") && !isTaskOverridesFile(file))
                        .forEach(file -> {
                            // Files keep their names. A name already present in preferred is
                            // skipped, so the legacy copy stays and nothing in the new folder is
                            // overwritten.
                            Path target = preferred.resolve(file.getFileName().toString());
                            if (Files.exists(target)) {
                                return;
                            }
                            try {
                                Files.move(file, target, StandardCopyOption.REPLACE_EXISTING);
                            } catch (Exception moveException) {
                                logger.warn("Could not migrate {} file {} to {}", label, file, target, moveException);
                            }
                        });
            }
            logger.info("Migrated {} from {} to {}", label, legacy, preferred);
        } catch (Exception exception) {
            logger.warn("Could not migrate {} from {} to {}", label, legacy, preferred, exception);
            return hasJsonFiles(preferred) ? preferred : legacy;
        }
        // The result follows what actually arrived. If no .json reached preferred, for example
        // because legacy held only overrides.json, the legacy folder is returned.
        return hasJsonFiles(preferred) ? preferred : legacy;
    }

    /**
     * The new layout keeps overrides.json in tasks/, the folder that held the definitions before;
     * it is no definition, so it is neither migrated nor loaded as one.
     */
    static boolean isTaskOverridesFile(Path file) {
        // Path.endsWith compares whole name elements, so a parent named tasks matches but one
        // named mytasks does not.
        return file.getParent() != null && file.getParent().endsWith("tasks") && file.getFileName().toString().equals("overrides.json");
    }

    private static boolean hasJsonFiles(Path directory) {
        // Only direct children are checked, and a missing folder counts as having no JSON.
        if (directory == null || !Files.isDirectory(directory)) {
            return false;
        }
        try (Stream<Path> files = Files.list(directory)) {
            return files.anyMatch(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".json"));
        } catch (Exception ignored) {
            return false;
        }
    }
}
