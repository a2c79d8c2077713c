// Plain stand-in for the host's (Minecraft's) DimensionDataStorage: saved data by name, kept as SNBT files in a folder.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Keeps each entry as SNBT text in name.snbt under a "data" key, unlike Minecraft's compressed
 * name.dat files. With a null folder, nothing is read or written, and a failed write throws where
 * Minecraft only logs it.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path folder;

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    /** computeIfAbsent(load, create, name). */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag stored = read(name);
            data = stored != null ? load.apply(stored) : create.get();
            cache.put(name, data);
        }
        return (T) data;
    }

    private Path file(String name) {
        return folder == null ? null : folder.resolve(name + ".snbt");
    }

    private CompoundTag read(String name) {
        Path file = file(name);
        if (file == null || !Files.isRegularFile(file)) {
            return null;
        }
        try {
            return TagParser.m_129359_(Files.readString(file)).m_128469_("data");
        } catch (Exception exception) {
            return null;
        }
    }

    /** save: writes every dirty entry. */
    public void m_78151_() {
        if (folder == null) {
            return;
        }
        cache.forEach((name, data) -> {
            if (!data.m_77764_()) {
                return;
            }
            CompoundTag root = new CompoundTag();
            root.m_128365_("data", data.m_7176_(new CompoundTag()));
            try {
                Files.createDirectories(folder);
                Files.writeString(file(name), root.toString());
                data.m_77760_(false);
            } catch (IOException exception) {
                throw new java.io.UncheckedIOException(exception);
            }
        });
    }
}
