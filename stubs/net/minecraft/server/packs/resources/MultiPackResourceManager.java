// Plain stand-in for the host's (Minecraft's) MultiPackResourceManager: the files of every pack, here every class path entry.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class MultiPackResourceManager implements ResourceManager {
    private final String type;
    private final Map<ResourceLocation, Resource> files = new TreeMap<>();

    /**
     * Host side: scans the class path once for files under {@code <type>/<namespace>/...}; type is "data" for
     * the server's data packs and "assets" for the client's resource packs. Earlier class path entries win.
     */
    public MultiPackResourceManager(String type, ClassLoader loader) {
        this.type = type;
        for (File root : roots(type, loader)) {
            try {
                if (root.isDirectory()) {
                    scanDirectory(root);
                } else if (root.isFile()) {
                    scanJar(root);
                }
            } catch (IOException | UncheckedIOException exception) {
                // An unreadable class path entry holds no packs.
            }
        }
    }

    /** Host side: adds a folder pack (one holding {@code <type>/<namespace>/...}), after the packs already there. */
    public void addPack(File root) {
        try {
            scanDirectory(root);
        } catch (IOException | UncheckedIOException exception) {
            // An unreadable pack folder holds nothing.
        }
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation id) {
        return Optional.ofNullable(files.get(id));
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        String prefix = folder.endsWith("/") ? folder : folder + "/";
        Map<ResourceLocation, Resource> result = new TreeMap<>();
        files.forEach((id, resource) -> {
            if (id.m_135815_().startsWith(prefix) && filter.test(id)) {
                result.put(id, resource);
            }
        });
        return result;
    }

    private static Set<File> roots(String type, ClassLoader loader) {
        Set<File> roots = new LinkedHashSet<>();
        try {
            Enumeration<URL> urls = loader.getResources(type);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    roots.add(new File(url.toURI()).getParentFile());
                } else if ("jar".equals(url.getProtocol())) {
                    roots.add(new File(((JarURLConnection) url.openConnection()).getJarFileURL().toURI()));
                }
            }
        } catch (IOException | URISyntaxException | IllegalArgumentException exception) {
            // Fall back to the class path below.
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                roots.add(new File(entry).getAbsoluteFile());
            }
        }
        return roots;
    }

    private void scanDirectory(File root) throws IOException {
        Path base = root.toPath().resolve(type);
        if (!Files.isDirectory(base)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(base)) {
            paths.filter(Files::isRegularFile).forEach(path -> {
                try {
                    add(base.relativize(path).toString().replace(File.separatorChar, '/'), path.toUri().toURL(), root.getName());
                } catch (IOException exception) {
                    throw new UncheckedIOException(exception);
                }
            });
        }
    }

    private void scanJar(File jar) throws IOException {
        String prefix = type + "/";
        try (JarFile file = new JarFile(jar)) {
            for (Enumeration<JarEntry> entries = file.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
                    URL url = new URL("jar:" + jar.toURI() + "!/" + entry.getName());
                    add(entry.getName().substring(prefix.length()), url, jar.getName());
                }
            }
        }
    }

    /** relative is "namespace/path/to/file". */
    private void add(String relative, URL url, String packId) {
        int slash = relative.indexOf('/');
        if (slash <= 0) {
            return;
        }
        ResourceLocation id = ResourceLocation.m_135820_(relative.substring(0, slash) + ":" + relative.substring(slash + 1));
        if (id != null) {
            // The first pack to supply an id keeps it, so a pack added later with addPack never
            // replaces a file already found. In Minecraft the pack added last, at the top of the
            // pack list, wins for a shared id.
            files.putIfAbsent(id, new Resource(packId, url));
        }
    }
}
