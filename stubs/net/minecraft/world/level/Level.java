// Plain stand-in for the host's (Minecraft's) Level: a dimension holding the blocks set in it (a flat floor elsewhere), block entities and entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor {
    /** OVERWORLD. */
    public static final ResourceKey<Level> f_46428_ = key("overworld");
    /** NETHER. */
    public static final ResourceKey<Level> f_46429_ = key("the_nether");
    /** END. */
    public static final ResourceKey<Level> f_46430_ = key("the_end");

    /** Host side: the top y of the flat stone floor laid where no block was set. */
    public static final int FLOOR_TOP = 63;

    /** isClientSide. */
    public final boolean f_46443_;
    /** random. */
    public final RandomSource f_46441_ = RandomSource.m_216327_();

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<Long, Integer> columnTops = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final RegistryAccess registryAccess = new RegistryAccess.ImmutableRegistryAccess(List.of());
    private long gameTime;
    private long dayTime;
    private boolean raining;
    private boolean thundering;
    private int minY = -64;
    private int height = 384;

    /** A server-side level of that dimension. */
    protected Level(ResourceKey<Level> dimension) {
        this(dimension, false);
    }

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", path));
    }

    /** dimension. */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** isClientSide. */
    public boolean m_5776_() {
        return f_46443_;
    }

    /** getRecipeManager. */
    public abstract RecipeManager m_7465_();

    /** getServer: null here; a server level gives its server. */
    @Override
    public MinecraftServer m_7654_() {
        return null;
    }

    /** registryAccess: the built-in registries. */
    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    /** holderLookup: the lookup of that registry. */
    public <T> HolderLookup<T> m_246945_(ResourceKey<? extends Registry<? extends T>> registryKey) {
        return m_9598_().m_255025_(registryKey);
    }

    /** getGameRules. */
    public GameRules m_46469_() {
        return gameRules;
    }

    /** getGameTime. */
    public long m_46467_() {
        return gameTime;
    }

    /** getDayTime. */
    public long m_46468_() {
        return dayTime;
    }

    /** Host side: sets the game time and the time of day. */
    public void setTime(long gameTime, long dayTime) {
        this.gameTime = gameTime;
        this.dayTime = dayTime;
    }

    /** isRaining. */
    public boolean m_46471_() {
        return raining;
    }

    /** isThundering. */
    public boolean m_46470_() {
        // Minecraft also answers false in a dimension without sky light or with a ceiling; this
        // stub does not check the dimension.
        return raining && thundering;
    }

    /** Host side: sets the weather. */
    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    @Override
    public int m_141937_() {
        return minY;
    }

    @Override
    public int m_151558_() {
        return minY + height;
    }

    /** Host side: the build height from the level's dimension type (the overworld's -64..320 unless set). */
    public void setHeight(int minY, int height) {
        this.minY = minY;
        this.height = height;
    }

    /** Host side: whether y lies outside the build height. */
    public boolean isOutsideBuildHeight(int y) {
        return y < m_141937_() || y >= m_151558_();
    }

    /** Host side: what stands where no block was set: bedrock at the bottom, stone up to FLOOR_TOP, air above. */
    protected BlockState floorState(int x, int y, int z) {
        if (isOutsideBuildHeight(y) || y > FLOOR_TOP) {
            // Plain air outside the build height here; Minecraft gives void air there.
            return Blocks.f_50016_.m_49966_();
        }
        return y == m_141937_() ? Blocks.f_50752_.m_49966_() : Blocks.f_50069_.m_49966_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : floorState(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    private boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos.m_123342_())) {
            return false;
        }
        BlockPos key = new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        BlockState old = m_8055_(key);
        if (old == state) {
            return false;
        }
        blocks.put(key, state);
        columnTops.merge(column(key.m_123341_(), key.m_123343_()), key.m_123342_(), Math::max);
        Block oldBlock = old.m_60734_();
        Block newBlock = state.m_60734_();
        if (oldBlock != newBlock) {
            // Only the old block's removal hook runs here; Minecraft also calls the new state's
            // onPlace and, with flag 1, notifies the neighbours.
            oldBlock.m_6810_(old, this, key, state, (flags & 64) != 0);
        }
        if (newBlock instanceof EntityBlock entityBlock) {
            BlockEntity blockEntity = blockEntities.get(key);
            if (blockEntity == null) {
                blockEntity = entityBlock.m_142194_(key, state);
                if (blockEntity != null) {
                    m_151523_(blockEntity);
                }
            } else {
                blockEntity.m_155250_(state);
            }
        }
        if ((flags & 16) == 0 && recursionLeft > 0) {
            int neighbourFlags = flags & ~(32 | 2);
            for (Direction direction : Direction.values()) {
                BlockPos neighbourPos = key.m_121945_(direction);
                BlockState neighbour = m_8055_(neighbourPos);
                BlockState updated = neighbour.m_60734_().m_7417_(neighbour, direction.m_122424_(), state, this, neighbourPos, key);
                if (updated != neighbour) {
                    setBlock(neighbourPos, updated, neighbourFlags, recursionLeft - 1);
                }
            }
        }
        return true;
    }

    @Override
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        // Always air here; Minecraft puts the block of the position's fluid in its place, such as
        // water where a waterlogged block stood.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3 | (isMoving ? 64 : 0));
    }

    /** destroyBlock: replaces the block with air (the stand-in has no block loot, so nothing drops). */
    @Override
    public boolean m_46961_(BlockPos pos, boolean dropBlock) {
        if (m_8055_(pos).m_60795_()) {
            return false;
        }
        // Air here as well, whatever fluid the block held.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** Host side: takes over the blocks and block entities of this dimension's level before a restart, as a saved world loads them. */
    public void loadBlocksFrom(Level saved) {
        blocks.putAll(saved.blocks);
        columnTops.putAll(saved.columnTops);
        saved.blockEntities.values().forEach(this::m_151523_);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** setBlockEntity: puts the block entity at its position in this level. */
    public void m_151523_(BlockEntity blockEntity) {
        // Stored even where the block state has no block entity; Minecraft's chunk drops it then.
        BlockPos pos = blockEntity.m_58899_();
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) {
            old.m_7651_();
        }
        blockEntity.m_142339_(this);
        blockEntity.m_6339_();
    }

    /** removeBlockEntity. */
    public void m_46747_(BlockPos pos) {
        BlockEntity old = blockEntities.remove(pos);
        if (old != null) {
            old.m_7651_();
        }
    }

    @Override
    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        int x = pos.m_123341_();
        int z = pos.m_123343_();
        Predicate<BlockState> opaque = type.m_64299_();
        int top = Math.min(m_151558_() - 1, Math.max(FLOOR_TOP, columnTops.getOrDefault(column(x, z), m_141937_())));
        for (int y = top; y >= m_141937_(); y--) {
            if (opaque.test(m_8055_(new BlockPos(x, y, z)))) {
                return new BlockPos(x, y + 1, z);
            }
        }
        return new BlockPos(x, m_141937_(), z);
    }

    /** getChunk: the chunk at those chunk coordinates (every chunk of the flat world exists). */
    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(column(chunkX, chunkZ), key -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    /** hasChunk: every chunk of the flat world is there. */
    @Override
    public boolean m_7232_(int chunkX, int chunkZ) {
        return true;
    }

    @Override
    public WorldBorder m_6857_() {
        return worldBorder;
    }

    /** getLightEngine. */
    public LevelLightEngine m_5518_() {
        return lightEngine;
    }

    /** destroyBlockProgress: the crack overlay is only drawn by clients, so a plain level keeps nothing. */
    public void m_6801_(int breakerId, BlockPos pos, int progress) {
    }

    /** playSound: no sound is played by the stand-in. */
    @Override
    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** Host side: the entities in this level (live list, in the order they were added). */
    public List<Entity> entities() {
        return entities;
    }

    /** addFreshEntity: puts the entity into this level. */
    public boolean m_7967_(Entity entity) {
        if (entity == null || entities.contains(entity)) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    /** Host side: takes the entity out of this level. */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** getEntitiesOfClass: entities of that class whose position lies in the box and that pass the filter. */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : new ArrayList<>(entities)) {
            // Only the position is tested here; Minecraft takes any entity whose bounding box
            // intersects the box.
            if (type.isInstance(entity) && !entity.m_213877_() && box.m_82390_(entity.m_20182_())) {
                T typed = type.cast(entity);
                if (filter.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    private static long column(int x, int z) {
        return ChunkPos.m_45589_(x, z);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.m_135782_() + "]";
    }
}
