// Plain stand-in for the host's (Minecraft's) LootDataManager: the server's loot tables, read from data/<namespace>/loot_tables/*.json in the data packs.
package net.minecraft.world.level.storage.loot;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Reads each table from the packs on its first lookup instead of loading all tables on reload. It
 * keeps only the pools' rolls and their item or empty entries, with weight and set_count;
 * conditions, other entry types, other functions, bonus rolls and quality are dropped, unlike
 * Minecraft. A table that fails to read or parse gives the empty table, with nothing logged.
 */
public class LootDataManager {
    private final Map<ResourceLocation, LootTable> tables = new LinkedHashMap<>();
    private final Supplier<ResourceManager> packs;

    /** Host side: the loot tables of the data packs that the supplier gives. */
    public LootDataManager(Supplier<ResourceManager> packs) {
        this.packs = packs;
    }

    /** getKeys: the ids of the known data of that type (the data packs' loot tables and those added). */
    public synchronized Collection<ResourceLocation> m_278706_(LootDataType<?> type) {
        if (type != LootDataType.f_278413_) {
            return List.of();
        }
        Set<ResourceLocation> keys = new LinkedHashSet<>();
        String folder = LootDataType.f_278413_.m_278857_() + "/";
        packs.get().m_214159_(folder, id -> id.m_135815_().endsWith(".json")).keySet().forEach(file -> keys.add(new ResourceLocation(
                file.m_135827_(), file.m_135815_().substring(folder.length(), file.m_135815_().length() - ".json".length()))));
        keys.addAll(tables.keySet());
        return Collections.unmodifiableSet(keys);
    }

    /** getLootTable: the table with that id (read from the data packs on first use), or the empty table. */
    public synchronized LootTable m_278676_(ResourceLocation id) {
        if (id == null) {
            return LootTable.f_79105_;
        }
        LootTable table = tables.get(id);
        if (table == null) {
            table = read(id);
            if (table != null) {
                tables.put(id, table);
            }
        }
        return table == null ? LootTable.f_79105_ : table;
    }

    private LootTable read(ResourceLocation id) {
        ResourceLocation file = new ResourceLocation(id.m_135827_(), LootDataType.f_278413_.m_278857_() + "/" + id.m_135815_() + ".json");
        Optional<Resource> resource = packs.get().m_213713_(file);
        if (resource.isEmpty()) {
            return null;
        }
        try (InputStream in = resource.get().m_215507_()) {
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return parse(JsonParser.parseReader(reader).getAsJsonObject());
            }
        } catch (Exception exception) {
            return null;
        }
    }

    /** Reads pools of item/empty entries with their weights, rolls and set_count counts; other features are skipped. */
    private static LootTable parse(JsonObject json) {
        List<LootTable.Pool> pools = new ArrayList<>();
        if (json.has("pools")) {
            for (JsonElement poolElement : json.getAsJsonArray("pools")) {
                JsonObject pool = poolElement.getAsJsonObject();
                int[] rolls = range(pool.get("rolls"), 1);
                List<LootTable.Entry> entries = new ArrayList<>();
                if (pool.has("entries")) {
                    for (JsonElement entryElement : pool.getAsJsonArray("entries")) {
                        JsonObject entry = entryElement.getAsJsonObject();
                        String type = entry.has("type") ? entry.get("type").getAsString() : "";
                        int weight = entry.has("weight") ? entry.get("weight").getAsInt() : 1;
                        int[] count = {1, 1};
                        if (entry.has("functions")) {
                            for (JsonElement function : entry.getAsJsonArray("functions")) {
                                JsonObject object = function.getAsJsonObject();
                                if (object.has("function") && object.get("function").getAsString().endsWith("set_count")) {
                                    count = range(object.get("count"), 1);
                                }
                            }
                        }
                        if (type.endsWith("item") && entry.has("name")) {
                            ResourceLocation itemId = ResourceLocation.m_135820_(entry.get("name").getAsString());
                            entries.add(new LootTable.Entry(itemId == null ? null : BuiltInRegistries.f_257033_.m_7745_(itemId), weight, count[0], count[1]));
                        } else if (type.endsWith("empty")) {
                            entries.add(new LootTable.Entry(null, weight, 0, 0));
                        }
                    }
                }
                pools.add(new LootTable.Pool(rolls[0], rolls[1], entries));
            }
        }
        return new LootTable(pools);
    }

    /**
     * Only a plain number or an object's min and max are read, and max is raised to at least min.
     * Other providers, such as binomial with n and p, fall back to the default, where Minecraft
     * rolls them.
     */
    private static int[] range(JsonElement value, int fallback) {
        if (value == null) {
            return new int[] {fallback, fallback};
        }
        if (value.isJsonPrimitive()) {
            int n = (int) value.getAsFloat();
            return new int[] {n, n};
        }
        JsonObject object = value.getAsJsonObject();
        int min = object.has("min") ? (int) object.get("min").getAsFloat() : fallback;
        int max = object.has("max") ? (int) object.get("max").getAsFloat() : min;
        return new int[] {min, Math.max(min, max)};
    }
}
