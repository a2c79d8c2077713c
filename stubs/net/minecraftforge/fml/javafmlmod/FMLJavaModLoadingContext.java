// Plain stand-in for the host's (Forge's) FMLJavaModLoadingContext: the loading mod's own (MOD) event bus.
package net.minecraftforge.fml.javafmlmod;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import mezz.jei.api.JeiPlugin;
import mezz.jei.library.runtime.JeiRuntime;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.RegisterEvent;

public class FMLJavaModLoadingContext {
    private static FMLJavaModLoadingContext current;
    private static final List<FMLJavaModLoadingContext> LOADED = new ArrayList<>();
    private final String modId;
    private final IEventBus modEventBus = new EventBus();
    private final List<ModConfig> loadedConfigs = new ArrayList<>();

    public FMLJavaModLoadingContext(String modId) {
        this.modId = modId;
    }

    /** The context of the mod being (or last) loaded. */
    public static FMLJavaModLoadingContext get() {
        return current;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }

    /**
     * Host side: loads a @Mod class as the loader does — constructs it with its context, registers
     * its @Mod.EventBusSubscriber classes for this side, fires registration, has creative tabs post
     * BuildCreativeModeTabContentsEvent on its bus when they are built, loads its configs
     * (ModConfigEvent.Loading) and, on the client, FMLClientSetupEvent and RegisterGuiOverlaysEvent (its layers
     * become the HUD drawn each frame), and hands its @JeiPlugin classes to JEI. Returns the mod instance.
     */
    public static Object loadMod(Class<?> modClass, Dist dist) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) {
            throw new IllegalArgumentException(modClass + " is not annotated with @Mod");
        }
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(mod.value());
        current = context;
        ModLoadingContext.get().setActiveNamespace(mod.value());
        Object instance = construct(modClass, context);
        for (Class<?> subscriber : findAnnotated(modClass, Mod.EventBusSubscriber.class)) {
            Mod.EventBusSubscriber annotation = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
            String owner = annotation.modid().isEmpty() ? mod.value() : annotation.modid();
            if (owner.equals(mod.value()) && Arrays.asList(annotation.value()).contains(dist)) {
                annotation.bus().bus().get().register(subscriber);
            }
        }
        RegisterEvent.postAll(context.modEventBus);
        IEventBus modBus = context.modEventBus;
        CreativeModeTab.setContentsHook((tab, parameters, output) -> modBus.post(new BuildCreativeModeTabContentsEvent(
                tab, BuiltInRegistries.f_279662_.m_7854_(tab).orElse(null), parameters, output)));
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            // SERVER configs are never loaded here; Forge loads them from the world's serverconfig
            // folder when a server starts.
            if (config.getModId().equals(mod.value()) && config.getType() != ModConfig.Type.SERVER) {
                try {
                    config.load();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                context.modEventBus.post(new ModConfigEvent.Loading(config));
                context.loadedConfigs.add(config);
            }
        }
        LOADED.add(context);
        // No FMLCommonSetupEvent is posted on the mod bus here, though Forge posts one before
        // client setup.
        if (dist.isClient()) {
            context.modEventBus.post(new FMLClientSetupEvent());
            RegisterGuiOverlaysEvent overlays = new RegisterGuiOverlaysEvent(mod.value());
            context.modEventBus.post(overlays);
            Minecraft.m_91087_().setOverlays(overlays.overlays());
            JeiRuntime.loadPlugins(findAnnotated(modClass, JeiPlugin.class));
        }
        return instance;
    }

    /**
     * Host side: Forge's config watcher. A loaded config whose file was changed on disk is read again and
     * ModConfigEvent.Reloading is posted on its mod's bus.
     */
    public static void reloadChangedConfigs() {
        for (FMLJavaModLoadingContext context : LOADED) {
            for (ModConfig config : context.loadedConfigs) {
                if (config.changedOnDisk()) {
                    try {
                        config.load();
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    context.modEventBus.post(new ModConfigEvent.Reloading(config));
                }
            }
        }
    }

    private static Object construct(Class<?> modClass, FMLJavaModLoadingContext context) {
        try {
            try {
                Constructor<?> withContext = modClass.getDeclaredConstructor(FMLJavaModLoadingContext.class);
                withContext.setAccessible(true);
                return withContext.newInstance(context);
            } catch (NoSuchMethodException e) {
                Constructor<?> plain = modClass.getDeclaredConstructor();
                plain.setAccessible(true);
                return plain.newInstance();
            }
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Failed to construct mod " + modClass.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Failed to construct mod " + modClass.getName(), e);
        }
    }

    /** The classes in the mod's package (and below) that carry the annotation, found where the mod class was loaded from. */
    private static List<Class<?>> findAnnotated(Class<?> modClass, Class<? extends Annotation> annotation) {
        // Only classes under the mod class's package are scanned, so an annotated class elsewhere
        // in the jar is missed; Forge uses scan data for every class in the mod file.
        String prefix = modClass.getPackageName().replace('.', '/') + "/";
        List<String> classFiles = new ArrayList<>();
        try {
            Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                Path base = root.resolve(prefix);
                try (Stream<Path> files = Files.walk(base)) {
                    files.filter(p -> p.toString().endsWith(".class"))
                            .forEach(p -> classFiles.add(root.relativize(p).toString().replace('\\', '/')));
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        String name = e.nextElement().getName();
                        if (name.startsWith(prefix) && name.endsWith(".class")) {
                            classFiles.add(name);
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException | RuntimeException e) {
            throw new IllegalStateException("Cannot scan the classes of " + modClass.getName(), e);
        }
        classFiles.sort(null);
        List<Class<?>> found = new ArrayList<>();
        for (String file : classFiles) {
            String name = file.substring(0, file.length() - ".class".length()).replace('/', '.');
            try {
                Class<?> type = Class.forName(name, false, modClass.getClassLoader());
                if (type.isAnnotationPresent(annotation)) {
                    found.add(type);
                }
            } catch (ClassNotFoundException | LinkageError ignored) {
                // A class that cannot be loaded on this side cannot be used there either.
            }
        }
        return found;
    }
}
