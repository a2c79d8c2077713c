// Plain stand-in for the host's (Minecraft's) MinecraftServer: the integrated server with its levels, players and world folder.
package net.minecraft.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final RecipeManager recipeManager = new RecipeManager(this::m_177941_);
    private final LootDataManager lootData = new LootDataManager(this::m_177941_);
    private ResourceManager resourceManager;
    private int tickCount;
    private GameProfile singleplayerProfile;

    /** A new world folder gets its level.dat, as the game writes one when it creates a world. */
    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        Path levelDat = worldFolder.resolve("level.dat");
        if (!Files.exists(levelDat)) {
            CompoundTag data = new CompoundTag();
            data.m_128359_("LevelName", String.valueOf(worldFolder.getFileName()));
            CompoundTag root = new CompoundTag();
            root.m_128365_("Data", data);
            try {
                Files.createDirectories(worldFolder);
                NbtIo.m_128944_(root, levelDat.toFile());
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
    }

    /**
     * Host: creates the level for the key (saved data under the world's data folder for the overworld,
     * dimensions/<namespace>/<path>/data for the others; the build height of its data-pack dimension type),
     * adds it and returns it; an existing one is returned as is.
     */
    public ServerLevel addLevel(ResourceKey<Level> key) {
        ServerLevel existing = levels.get(key);
        if (existing != null) {
            return existing;
        }
        Path folder = key.equals(Level.f_46428_) ? worldFolder
                : worldFolder.resolve("dimensions").resolve(key.m_135782_().m_135827_()).resolve(key.m_135782_().m_135815_());
        ServerLevel level = new ServerLevel(this, key, new DimensionDataStorage(folder.resolve("data")));
        JsonObject type = dimensionType(key);
        if (type != null && type.has("min_y") && type.has("height")) {
            level.setHeight(type.get("min_y").getAsInt(), type.get("height").getAsInt());
        }
        levels.put(key, level);
        return level;
    }

    /** Host side: the data pack's dimension type of the level's dimension (data/<ns>/dimension/<path>.json "type"), or null. */
    private JsonObject dimensionType(ResourceKey<Level> key) {
        JsonObject dimension = readJson(new ResourceLocation(key.m_135782_().m_135827_(), "dimension/" + key.m_135782_().m_135815_() + ".json"));
        ResourceLocation type = dimension == null || !dimension.has("type") ? null : ResourceLocation.m_135820_(dimension.get("type").getAsString());
        return type == null ? null : readJson(new ResourceLocation(type.m_135827_(), "dimension_type/" + type.m_135815_() + ".json"));
    }

    private JsonObject readJson(ResourceLocation file) {
        Optional<Resource> resource = m_177941_().m_213713_(file);
        if (resource.isEmpty()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(resource.get().m_215507_(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    /** getWorldPath. */
    public Path m_129843_(LevelResource resource) {
        return worldFolder.resolve(resource.m_78187_()).normalize();
    }

    /** getLevel: the level for the key, or null. */
    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    /** overworld. */
    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    /** getAllLevels. */
    public Iterable<ServerLevel> m_129785_() {
        return Collections.unmodifiableCollection(levels.values());
    }

    /** levelKeys. */
    public Set<ResourceKey<Level>> m_129784_() {
        return Collections.unmodifiableSet(levels.keySet());
    }

    /** registryAccess: the world's dimensions (one stem per level), then the built-in registries. */
    public RegistryAccess m_206579_() {
        // A new RegistryAccess is built on each call, holding only a bare LevelStem per level;
        // Minecraft returns one fixed access with all registries.
        MappedRegistry<LevelStem> stems = new MappedRegistry<>(Registries.f_256862_);
        for (ResourceKey<Level> key : levels.keySet()) {
            stems.register(key.m_135782_(), new LevelStem());
        }
        return new RegistryAccess.ImmutableRegistryAccess(List.of(stems));
    }

    /** getPlayerList. */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getTickCount. */
    public int m_129921_() {
        return tickCount;
    }

    /** getCommands. */
    public Commands m_129892_() {
        return commands;
    }

    /** createCommandSourceStack: the server console, permission level 4, in the overworld. */
    public CommandSourceStack m_129893_() {
        return new CommandSourceStack(this, m_129783_(), null, 4, "Server");
    }

    /** getResourceManager: the data packs, here the data folders on the class path, then the world's datapacks folder. */
    public ResourceManager m_177941_() {
        if (resourceManager == null) {
            MultiPackResourceManager packs = new MultiPackResourceManager("data", MinecraftServer.class.getClassLoader());
            File[] worldPacks = worldFolder.resolve("datapacks").toFile().listFiles(File::isDirectory);
            if (worldPacks != null) {
                Arrays.sort(worldPacks);
                for (File pack : worldPacks) {
                    packs.addPack(pack);
                }
            }
            resourceManager = packs;
        }
        return resourceManager;
    }

    /** getRecipeManager. */
    public RecipeManager m_129894_() {
        return recipeManager;
    }

    /** getLootData: the loot tables. */
    public LootDataManager m_278653_() {
        return lootData;
    }

    /** getProfilePermissions: 2 for operators (the op level this host gives), else 0. */
    public int m_129944_(GameProfile profile) {
        // Operators always get 2 and the singleplayer owner gets nothing extra here; Minecraft
        // uses the level in the op entry and gives the owner 4.
        return profile != null && playerList.m_11303_(profile) ? 2 : 0;
    }

    /** Host side: the player who hosts this integrated server. */
    public void setSingleplayerProfile(GameProfile profile) {
        this.singleplayerProfile = profile;
    }

    /** isSingleplayerOwner. */
    public boolean m_7779_(GameProfile profile) {
        return singleplayerProfile != null && profile != null && singleplayerProfile.getId().equals(profile.getId());
    }

    /**
     * host: one server tick: Forge's ServerTickEvent (START), the tick counter, every level,
     * then ServerTickEvent (END).
     */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, this));
        tickCount++;
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            level.tick();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, this));
    }
}
