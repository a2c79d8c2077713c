// Plain stand-in for the host's (Forge's) ModConfig: one registered config spec, its type and its file.
package net.minecraftforge.fml.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModConfig {
    private final Type type;
    private final ForgeConfigSpec spec;
    private final String modId;
    private final String fileName;
    private long loadedStamp;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
        this(type, spec, modId, modId + "-" + type.extension() + ".toml");
    }

    public Type getType() {
        return type;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return modId;
    }

    /** The file under the config folder. */
    public Path getFullPath() {
        return FMLPaths.CONFIGDIR.get().resolve(fileName);
    }

    /** Host side: reads the file into the spec (writing the defaults when there is no file yet). */
    public void load() throws IOException {
        spec.load(getFullPath());
        loadedStamp = stamp();
    }

    /** Host side: whether the file changed on disk since it was last read (what Forge's config watcher looks for). */
    public boolean changedOnDisk() {
        return stamp() != loadedStamp;
    }

    private long stamp() {
        try {
            return Files.getLastModifiedTime(getFullPath()).toMillis() * 31 + Files.size(getFullPath());
        } catch (IOException exception) {
            return loadedStamp;
        }
    }

    public enum Type {
        /**
         * Forge also has CLIENT, which this stub lacks.
         */
        COMMON, SERVER;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
