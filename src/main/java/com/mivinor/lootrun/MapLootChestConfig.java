package com.mivinor.lootrun;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * The loot chest presets the custom map editor hands out: each becomes a loot chest tool bound to
 * one loot table. They live in maps/loot_chests.json; a missing file is written with one preset
 * for the simple dungeon chest (the loot table tasks use by default), for the admin to edit.
 */
public final class MapLootChestConfig {
    /**
     * Pretty printing keeps the written default readable for the admin who edits the file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String LABEL = "map loot chest presets";

    /** Read once per server run; cleared when the server stops so edits to the file are picked up. */
    private static List<Entry> cached;

    private MapLootChestConfig() {
    }

    /** One preset: the name shown on the tool and the loot table id it binds chests to. */
    public record Entry(String name, String lootTable) {
    }

    /** The file's shape: a list of presets, each with a name and a loot table id. */
    private static final class FileData {
        List<Preset> presets = new ArrayList<>();
    }

    private static final class Preset {
        String name = "";
        String lootTable = "";
    }

    /**
     * Entries whose loot table is not a valid id are left out, since the tool could not bind a
     * chest to them. A blank name falls back to the table id.
     */
    public static synchronized List<Entry> load(MinecraftServer server) {
        // Later calls get this same list until clearCache, even if the file changes meanwhile.
        if (cached != null) {
            return cached;
        }
        Path path = LootRunConfigPaths.preferMigratedFile(
                LootRunConfigPaths.mapLootChestsPath(), LootRunConfigPaths.legacyMapLootChestsPath(), LOGGER, LABEL);
        // A missing or unreadable file reads as null; the default preset is then written back.
        FileData data = JsonFileStorage.readPreservingCorruptFile(GSON, path, FileData.class, LOGGER, LABEL);
        if (data == null) {
            data = new FileData();
            Preset preset = new Preset();
            preset.name = "Simple Dungeon";
            preset.lootTable = "minecraft:chests/simple_dungeon";
            data.presets.add(preset);
            // Written only when nothing could be read; a file holding an empty list stays as it is
            // and gives no presets.
            JsonFileStorage.writeAtomically(GSON, path, data, LOGGER, LABEL);
        }
        List<Entry> entries = new ArrayList<>();
        // A file with "presets": null yields no entries instead of an error.
        if (data.presets != null) {
            for (Preset preset : data.presets) {
                // Null array items and an explicit null table are skipped without a warning.
                if (preset == null || preset.lootTable == null) {
                    continue;
                }
                // Trimmed, so surrounding spaces do not make an otherwise valid id fail.
                String table = preset.lootTable.trim();
                ResourceLocation id = ResourceLocation.m_135820_(table);
                if (table.isEmpty() || id == null) {
                    LOGGER.warn("Skipping {} entry with invalid loot table '{}'", LABEL, preset.lootTable);
                    continue;
                }
                // For example, a blank name with table minecraft:chests/simple_dungeon shows that
                // id as its name.
                String name = preset.name == null || preset.name.isBlank() ? id.toString() : preset.name.trim();
                entries.add(new Entry(name, id.toString()));
            }
        }
        // An unmodifiable copy, so no caller can change the list the others share.
        cached = List.copyOf(entries);
        return cached;
    }

    /**
     * Shares the class lock with load, so a clear waits for a load in progress and the next load
     * reads the file again.
     */
    public static synchronized void clearCache() {
        cached = null;
    }
}
