// Plain stand-in for the host's (Forge's) ForgeConfigSpec: a tree of typed config values with defaults and ranges.
package net.minecraftforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Reads its file with a simple line parser that understands only comment lines, [section] headers
 * and flat key = value pairs, unlike Forge, which reads full TOML through NightConfig, so quoted
 * strings, arrays and inline tables are not handled here.
 */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = Collections.unmodifiableList(values);
        for (ConfigValue<?> value : values) {
            value.spec = this;
        }
    }

    /** Host side: ties the spec to its file and reads it; out-of-range or unreadable values fall back to their default. */
    public void load(Path configFile) throws IOException {
        file = configFile;
        if (!Files.exists(configFile)) {
            save();
            return;
        }
        Map<String, String> read = new LinkedHashMap<>();
        String section = "";
        for (String raw : Files.readAllLines(configFile)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                continue;
            }
            int eq = line.indexOf('=');
            if (eq > 0) {
                String key = line.substring(0, eq).trim();
                read.put(section.isEmpty() ? key : section + "." + key, line.substring(eq + 1).trim());
            }
        }
        // A missing or unparsable entry takes its default in this stub and the file is left as it
        // was, whereas Forge corrects such a config and saves it back to the file.
        for (ConfigValue<?> value : values) {
            String text = read.get(String.join(".", value.path));
            value.parseOrDefault(text);
        }
    }

    /** Writes every value to the spec's file as TOML. */
    public void save() {
        if (file == null) {
            throw new IllegalStateException("Cannot save a config that has not been loaded from a file");
        }
        StringBuilder out = new StringBuilder();
        String section = null;
        for (ConfigValue<?> value : values) {
            String valueSection = String.join(".", value.path.subList(0, value.path.size() - 1));
            if (!valueSection.equals(section)) {
                section = valueSection;
                if (!section.isEmpty()) {
                    out.append(out.length() == 0 ? "" : "\n").append('[').append(section).append("]\n");
                }
            }
            for (String comment : value.comments) {
                out.append("\t#").append(comment).append('\n');
            }
            out.append('\t').append(value.path.get(value.path.size() - 1)).append(" = ").append(value.get()).append('\n');
        }
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.writeString(file, out.toString());
        } catch (IOException e) {
            throw new RuntimeException("Failed to save config " + file, e);
        }
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private List<String> pendingComments = new ArrayList<>();

        public Builder push(String path) {
            for (String part : path.split("\\.")) {
                currentPath.add(part);
            }
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalStateException("Attempted to pop the config root");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public Builder comment(String... comment) {
            pendingComments.addAll(List.of(comment));
            return this;
        }

        /** The translation key of the next value: only config screens show it, and there are none here. */
        public Builder translation(String key) {
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), defaultValue, min, max));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(new ArrayList<>(values));
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(name);
            return path;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            ((ConfigValue<?>) value).comments = pendingComments;
            pendingComments = new ArrayList<>();
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private T value;
        private List<String> comments = List.of();
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        /** The current value: the default until set or loaded. */
        @Override
        public T get() {
            return value;
        }

        public void set(T newValue) {
            value = newValue;
        }

        /** Writes the whole spec this value belongs to. */
        public void save() {
            if (spec == null) {
                throw new IllegalStateException("Cannot save config value without a built spec: " + path);
            }
            spec.save();
        }

        /** The value parsed from text, or null when the text does not fit this value. */
        T parse(String text) {
            return null;
        }

        void parseOrDefault(String text) {
            T parsed = text == null ? null : parse(text);
            value = parsed == null ? defaultValue : parsed;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue);
        }

        @Override
        Boolean parse(String text) {
            return "true".equals(text) ? Boolean.TRUE : "false".equals(text) ? Boolean.FALSE : null;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer parse(String text) {
            try {
                int parsed = Integer.parseInt(text);
                return parsed < min || parsed > max ? null : parsed;
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Double parse(String text) {
            try {
                double parsed = Double.parseDouble(text);
                return parsed < min || parsed > max || Double.isNaN(parsed) ? null : parsed;
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
