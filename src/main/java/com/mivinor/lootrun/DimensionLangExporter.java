/*
 * Writes an English language file with a readable fallback name for every known dimension id, so
 * each can later be translated or renamed by hand. Ids come from the server's loaded levels,
 * custom map slots and task allowed_dimensions, gathered into a sorted set, then turned into
 * dimension.<namespace>.<path> keys with generated title-case names and written as JSON under the
 * config folder, replacing any earlier file.
 */
package com.mivinor.lootrun;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.loading.FMLPaths;

public final class DimensionLangExporter {
    private DimensionLangExporter() {
    }

    public static Path export(MinecraftServer server) throws IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        for (String dimension : dimensions(server)) {
            ResourceLocation id = ResourceLocation.m_135820_(dimension);
            // Strings that do not parse as an id come back null and are skipped.
            if (id == null) {
                continue;
            }
            // Two strings that resolve to the same id overwrite one key with the same name,
            // keeping its first position.
            entries.put("dimension." + id.m_135827_() + "." + id.m_135815_(), fallbackName(id));
        }
        Path path = FMLPaths.CONFIGDIR.get().resolve("lootrun").resolve("generated_dimension_lang")
                .resolve("en_us.json").normalize();
        Files.createDirectories(path.getParent());
        Files.writeString(path, json(entries), StandardCharsets.UTF_8);
        return path;
    }

    /**
     * Sorted and free of duplicates, so output order is stable between runs; without a server only
     * task dimensions are listed.
     */
    private static TreeSet<String> dimensions(MinecraftServer server) {
        TreeSet<String> result = new TreeSet<>();
        if (server != null) {
            server.m_129784_().forEach(key -> result.add(key.m_135782_().toString()));
            for (CustomMapManager.SlotInfo map : CustomMapManager.maps(server)) {
                if (map.dimensionId() != null && !map.dimensionId().isBlank()) {
                    result.add(map.dimensionId());
                }
            }
        }
        for (TaskConfig task : TaskRegistry.all()) {
            if (task.allowed_dimensions == null) {
                continue;
            }
            for (String raw : task.allowed_dimensions) {
                String value = raw == null ? "" : raw.strip();
                // Placeholders that match many dimensions, such as any or a namespace:* wildcard,
                // have no single name and are left out.
                if (value.isBlank() || "any".equalsIgnoreCase(value) || value.endsWith(":*")) {
                    continue;
                }
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Example: lootrun:old_mine-2 becomes Old Mine 2 (lootrun), and minecraft:the_nether becomes
     * The Nether. Only the first letter after a space or dash is raised; if nothing is left, the
     * full id is used.
     */
    private static String fallbackName(ResourceLocation id) {
        String name = id.m_135815_().replace('_', ' ').replace('/', ' ');
        StringBuilder out = new StringBuilder();
        boolean upper = true;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isWhitespace(c) || c == '-') {
                out.append(' ');
                upper = true;
            } else {
                out.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        String text = out.toString().trim().replaceAll(" +", " ");
        if (text.isBlank()) {
            text = id.toString();
        }
        return id.m_135827_().equals("minecraft") ? text : text + " (" + id.m_135827_() + ")";
    }

    /**
     * Minimal JSON writer: a comma follows every entry but the last, and only backslashes and
     * quotes are escaped.
     */
    private static String json(Map<String, String> entries) {
        StringBuilder builder = new StringBuilder("{\n");
        int index = 0;
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            builder.append("  \"").append(escape(entry.getKey()))
                    .append("\": \"").append(escape(entry.getValue())).append("\"");
            if (++index < entries.size()) {
                builder.append(',');
            }
            builder.append('\n');
        }
        builder.append("}\n");
        return builder.toString();
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
