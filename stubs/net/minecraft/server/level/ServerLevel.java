// Plain stand-in for the host's (Minecraft's) ServerLevel: a level on the server, with its entities, time, weather and saved data.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource;
    private BlockPos sharedSpawnPos = new BlockPos(0, 64, 0);
    private float sharedSpawnAngle;
    private int clearWeatherTime;
    private int rainTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionDataStorage dataStorage) {
        super(dimension);
        this.server = server;
        this.dataStorage = dataStorage;
        this.chunkSource = new ServerChunkCache(this);
    }

    /** getDataStorage. */
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    /** getServer. */
    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    /** getRecipeManager: the server's. */
    @Override
    public RecipeManager m_7465_() {
        return server.m_129894_();
    }

    /** getLevel: this level. */
    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    /** holderLookup: the lookup of one of this level's registries. */
    public <T> HolderLookup<T> m_246945_(ResourceKey<? extends Registry<? extends T>> registryKey) {
        return m_9598_().m_255025_(registryKey);
    }

    /** getChunkSource. */
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /** getAllEntities. */
    public Iterable<Entity> m_8583_() {
        return new ArrayList<>(entities());
    }

    /** getEntity by UUID, or null. */
    public Entity m_8791_(UUID id) {
        for (Entity entity : entities()) {
            if (entity.m_20148_().equals(id)) {
                return entity;
            }
        }
        return null;
    }

    /** players: the server players in this level. */
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /** addNewPlayer: the player enters this level. */
    public void m_8834_(ServerPlayer player) {
        if (!entities().contains(player)) {
            m_7967_(player);
        }
    }

    /** getSharedSpawnPos. */
    public BlockPos m_220360_() {
        return sharedSpawnPos;
    }

    /** getSharedSpawnAngle. */
    public float m_220361_() {
        return sharedSpawnAngle;
    }

    /** setDefaultSpawnPos. */
    public void m_8733_(BlockPos pos, float angle) {
        this.sharedSpawnPos = pos.m_7949_();
        this.sharedSpawnAngle = angle;
    }

    /** setDayTime. */
    public void m_8615_(long time) {
        setTime(m_46467_(), time);
    }

    /** setWeatherParameters: clear-weather ticks, rain ticks, raining, thundering. */
    public void m_8606_(int clearTime, int rainTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.rainTime = rainTime;
        setWeather(raining, thundering);
    }

    /** sendParticles: nothing is drawn; returns how many players (within 32 blocks) would have been sent them. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                   double xDist, double yDist, double zDist, double speed) {
        int sent = 0;
        for (ServerPlayer player : m_6907_()) {
            if (player.m_20275_(x, y, z) < 32.0D * 32.0D) {
                sent++;
            }
        }
        return sent;
    }

    /** host: one tick: time, weather countdowns, tickets, then every entity. */
    public void tick() {
        setTime(m_46467_() + 1, m_46468_() + 1);
        if (clearWeatherTime > 0) {
            clearWeatherTime--;
        } else if (rainTime > 0 && --rainTime == 0) {
            setWeather(!m_46471_(), false);
        }
        chunkSource.tick();
        for (Entity entity : new ArrayList<>(entities())) {
            if (!entity.m_213877_()) {
                entity.m_8119_();
            }
        }
    }
}
