// Plain stand-in for the host's (Minecraft's) Language: English lines read from assets/*/lang/en_us.json on the class path.
package net.minecraft.locale;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Language {
    private static Map<String, String> lines;

    private Language() {
    }

    private static synchronized Map<String, String> lines() {
        if (lines == null) {
            Map<String, String> loaded = new HashMap<>();
            ClassLoader loader = Language.class.getClassLoader();
            for (String namespace : new String[] {"minecraft", "lootrun"}) {
                try {
                    Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                    while (files.hasMoreElements()) {
                        try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                                loaded.put(entry.getKey(), entry.getValue().getAsString());
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // A broken lang file leaves its keys untranslated, as the host does.
                }
            }
            lines = loaded;
        }
        return lines;
    }

    /**
     * The host's own lines (Minecraft's lang file) are not here: a missing vanilla key reads as its last
     * part in words, so "item.minecraft.iron_ingot" shows "Iron Ingot" and "container.inventory" "Inventory".
     * A mod key that only names a vanilla id further on ("lootrun.x.minecraft.overworld") stays missing.
     */
    public static String getOrDefault(String key, String fallback) {
        // This is static here; the host calls it on Language.getInstance().
        String line = lines().get(key);
        if (line != null || key == null || !(key.matches("[^.]+\\.minecraft\\..*") || key.startsWith("container."))) {
            return line != null ? line : fallback;
        }
        String last = key.substring(key.lastIndexOf('.') + 1);
        StringBuilder words = new StringBuilder();
        for (String word : last.split("_")) {
            if (!word.isEmpty()) {
                words.append(words.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return words.length() == 0 ? fallback : words.toString();
    }
}
