/*
 * Stores generated recipe prices in a JSON file and reads them back only if they still match the
 * running setup. save writes the format number, a hash of the loaded mod ids and versions, and the
 * price rules signature next to the prices. load returns an empty map when the file is missing,
 * unreadable, of another format, or has either signature changed, so callers treat the prices as
 * absent and must regenerate them. Both directions drop blank keys and non-positive prices and cap
 * the map at 32768 entries.
 */
package com.mivinor.lootrun;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

/** Persists generated recipe prices, discarded when the mod list or price rules change. */
public final class GeneratedRecipePriceLibrary {
    private static final int FORMAT = 5;
    private static final int MAX_ENTRIES = 32768;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LogUtils.getLogger();

    private GeneratedRecipePriceLibrary() {}

    public static Path path() {
        return LootRunConfigPaths.preferMigratedFile(LootRunConfigPaths.generatedRecipePricesPath(),
                LootRunConfigPaths.legacyGeneratedRecipePricesPath(), LOGGER, "generated recipe prices");
    }

    public static Map<String, Integer> load(MinecraftServer server) {
        Path path = path();
        if (!Files.isRegularFile(path)) return Map.of();
        try (Reader reader = Files.newBufferedReader(path)) {
            FileData data = GSON.fromJson(reader, FileData.class);
            if (data == null || data.format != FORMAT || data.prices == null) return Map.of();
            if (!modSignature().equals(data.modSignature)
                    || !ItemValueService.priceRulesSignature().equals(data.priceRulesSignature)) return Map.of();
            Map<String, Integer> result = new LinkedHashMap<>();
            for (Map.Entry<String, Integer> entry : data.prices.entrySet()) {
                // The cap counts accepted entries in file order, so entries after the first 32768
                // valid ones are dropped.
                if (result.size() >= MAX_ENTRIES) break;
                if (entry.getKey() == null || entry.getKey().isBlank()) continue;
                if (entry.getValue() == null || entry.getValue() <= 0) continue;
                result.put(entry.getKey(), entry.getValue());
            }
            return result;
        } catch (Exception exception) {
            LOGGER.error("Failed to load generated recipe prices from {}", path, exception);
            return Map.of();
        }
    }

    public static void save(MinecraftServer server, Map<String, Integer> values) {
        Path path = path();
        try {
            Files.createDirectories(path.getParent());
            FileData data = new FileData();
            data.format = FORMAT;
            data.generatedAt = Instant.now().toString();
            data.modSignature = modSignature();
            data.priceRulesSignature = ItemValueService.priceRulesSignature();
            data.prices = new LinkedHashMap<>();
            if (values != null) {
                // Sorting by key before the limit makes the file order stable and means that,
                // above the cap, the 32768 lexicographically first keys are kept.
                values.entrySet().stream()
                        .filter(entry -> entry.getKey() != null && !entry.getKey().isBlank()
                                && entry.getValue() != null && entry.getValue() > 0)
                        .sorted(Map.Entry.comparingByKey())
                        .limit(MAX_ENTRIES)
                        .forEach(entry -> data.prices.put(entry.getKey(), entry.getValue()));
            }
            // The full file is written to a .tmp sibling first and then moved over the target, so
            // a failed write leaves the previous file in place; if the file system cannot move
            // atomically, a plain replacing move is used.
            Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temporary)) { GSON.toJson(data, writer); }
            try {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception exception) {
            LOGGER.error("Failed to save generated recipe prices to {}", path, exception);
        }
    }

    private static String modSignature() {
        StringBuilder value = new StringBuilder();
        ModList.get().getMods().stream().sorted(Comparator.comparing(info -> info.getModId().toLowerCase(Locale.ROOT)))
                .forEach(info -> value.append(info.getModId()).append('@').append(info.getVersion()).append(';'));
        return Integer.toHexString(value.toString().hashCode());
    }

    private static final class FileData {
        int format = FORMAT;
        String generatedAt = "";
        String modSignature = "";
        String priceRulesSignature = "";
        Map<String, Integer> prices = new LinkedHashMap<>();
    }
}
