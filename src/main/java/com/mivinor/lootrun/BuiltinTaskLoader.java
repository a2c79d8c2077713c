/*
 * Loads task definitions from JSON resources under default_tasks in the server's resource manager,
 * reading them in order of their resource id string. Each parsed task is marked BUILTIN and tagged
 * with its resource id, then validated. It is kept even when validation finds errors, and those
 * errors, like parse failures, are added to the caller's messages list.
 */
package com.mivinor.lootrun;

import com.google.gson.Gson;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

public final class BuiltinTaskLoader {
    private static final Gson GSON = TaskRegistry.gson();
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ROOT = "default_tasks";

    private BuiltinTaskLoader() {
    }

    public static Map<String, TaskConfig> load(MinecraftServer server, List<String> messages) {
        Map<String, TaskConfig> tasks = new LinkedHashMap<>();
        if (server == null) {
            return tasks;
        }
        ResourceManager manager = server.m_177941_();
        Map<ResourceLocation, Resource> resources = manager.m_214159_(ROOT, id -> id.m_135815_().endsWith(".json"));
        // Sorting makes load order stable; since tasks are keyed by task.id, a later file with the
        // same id replaces an earlier one.
        resources.entrySet().stream().sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString))).forEach(entry -> {
            try (InputStreamReader reader = new InputStreamReader(entry.getValue().m_215507_(), StandardCharsets.UTF_8)) {
                TaskConfig task = GSON.fromJson(reader, TaskConfig.class);
                if (task == null) {
                    throw new IllegalArgumentException("empty JSON");
                }
                task.source = TaskSource.BUILTIN.name();
                task.file = entry.getKey().toString();
                task.issues = TaskValidator.validate(task);
                if (TaskValidator.hasErrors(task.issues)) {
                    messages.add(entry.getKey() + ": " + task.issues);
                }
                // Tasks with validation errors are still stored; callers must check issues
                // themselves.
                tasks.put(task.id, task);
            } catch (Exception exception) {
                // A file that fails to parse is reported and logged, and the remaining files still
                // load.
                messages.add(entry.getKey() + ": " + exception.getMessage());
                LOGGER.error("Failed to load builtin task {}", entry.getKey(), exception);
            }
        });
        return tasks;
    }
}
