// Plain stand-in for the host's (Minecraft's) MappedRegistry: ids and objects kept in registration order, with tags read from data/*/tags on the class path.
package net.minecraft.core;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    /** Vanilla tags the stand-in knows without data files, by "registry path|tag id". */
    private static final Map<String, List<String>> BUILT_IN_TAGS = Map.of(
            "fluid|minecraft:lava", List.of("minecraft:lava", "minecraft:flowing_lava"),
            "fluid|minecraft:water", List.of("minecraft:water", "minecraft:flowing_water"));

    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    /** A registry whose get(id) gives the value under defaultId where the id is unknown (the host's DefaultedRegistry). */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    /** Host side: puts the value in under the id (a value already there under that id is replaced). */
    public synchronized T register(ResourceLocation id, T value) {
        Holder.Reference<T> old = byId.remove(id);
        if (old != null) {
            byValue.remove(old.m_203334_());
        }
        Holder.Reference<T> holder = new Holder.Reference<>(this, ResourceKey.m_135785_(key, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        tags.clear();
        return value;
    }

    @Override
    public ResourceKey<? extends Registry<T>> m_123023_() {
        return key;
    }

    @Override
    public synchronized ResourceLocation m_7981_(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.m_205785_().m_135782_();
    }

    @Override
    public synchronized Optional<ResourceKey<T>> m_7854_(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? Optional.empty() : Optional.of(holder.m_205785_());
    }

    @Override
    public synchronized T m_7745_(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        if (holder == null && defaultId != null) {
            holder = byId.get(defaultId);
        }
        return holder == null ? null : holder.m_203334_();
    }

    @Override
    public synchronized boolean m_7804_(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public synchronized Set<ResourceLocation> m_6566_() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> resourceKey) {
        return resourceKey == null ? Optional.empty() : Optional.ofNullable(byId.get(resourceKey.m_135782_()));
    }

    @Override
    public synchronized Holder<T> m_263177_(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.m_205709_(value);
    }

    @Override
    public synchronized Iterable<Holder<T>> m_206058_(TagKey<T> tag) {
        List<Holder<T>> holders = new ArrayList<>();
        for (T value : tagValues(tag)) {
            holders.add(byValue.get(value));
        }
        return holders;
    }

    @Override
    public synchronized Iterator<T> iterator() {
        List<T> values = new ArrayList<>();
        for (Holder.Reference<T> holder : byId.values()) {
            values.add(holder.m_203334_());
        }
        return Collections.unmodifiableList(values).iterator();
    }

    synchronized boolean isInTag(TagKey<T> tag, T value) {
        return tagValues(tag).contains(value);
    }

    private Set<T> tagValues(TagKey<T> tag) {
        Set<T> values = tags.get(tag);
        if (values == null) {
            values = new LinkedHashSet<>();
            for (ResourceLocation id : resolveTag(tag.f_203868_(), new HashSet<>())) {
                Holder.Reference<T> holder = byId.get(id);
                // This stub drops ids the registry does not hold one by one, while the host drops
                // the whole tag when a required entry names an unknown id.
                if (holder != null) {
                    values.add(holder.m_203334_());
                }
            }
            tags.put(tag, values);
        }
        return values;
    }

    private List<ResourceLocation> resolveTag(ResourceLocation tagId, Set<ResourceLocation> seen) {
        List<ResourceLocation> ids = new ArrayList<>();
        if (!seen.add(tagId)) {
            return ids;
        }
        List<String> entries = readTagEntries(tagId);
        for (String entry : entries) {
            if (entry.startsWith("#")) {
                ResourceLocation inner = ResourceLocation.m_135820_(entry.substring(1));
                if (inner != null) {
                    ids.addAll(resolveTag(inner, seen));
                }
            } else {
                ResourceLocation id = ResourceLocation.m_135820_(entry);
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    private List<String> readTagEntries(ResourceLocation tagId) {
        List<String> entries = new ArrayList<>();
        String registryPath = key.m_135782_().m_135815_();
        String file = "data/" + tagId.m_135827_() + "/tags/" + tagDirectory() + "/" + tagId.m_135815_() + ".json";
        boolean found = false;
        try {
            Enumeration<URL> files = MappedRegistry.class.getClassLoader().getResources(file);
            while (files.hasMoreElements()) {
                found = true;
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) {
                        entries.clear();
                    }
                    if (json.has("values")) {
                        for (JsonElement value : json.getAsJsonArray("values")) {
                            // This stub reads an object entry by its id alone and ignores its
                            // required flag, which the host reads.
                            entries.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // A broken tag file leaves the tag as far as it was read, as the host skips bad entries.
        }
        if (!found) {
            entries.addAll(BUILT_IN_TAGS.getOrDefault(registryPath + "|" + tagId, List.of()));
        }
        return entries;
    }

    private String tagDirectory() {
        ResourceLocation id = key.m_135782_();
        String path = switch (id.m_135815_()) {
            case "block", "item", "entity_type", "fluid", "game_event" -> id.m_135815_() + "s";
            default -> id.m_135815_();
        };
        return id.m_135827_().equals("minecraft") ? path : id.m_135827_() + "/" + path;
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}
