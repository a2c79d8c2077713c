/*
 * Journals the original contents of blocks changed in custom dimensions and puts them back once a
 * reset is requested and the dimension has no players. Each dimension gets a RuntimeState in a
 * shared static map, created by begin or by the first record while recording is active, and record
 * keeps only the first state seen for each position. tick, called with the server, either spills
 * an oversized journal to NBT batch files under the world's data folder or, for a reset-pending
 * dimension, restores a slice bounded by time and count. When restoring finishes, entities that
 * were absent when the state was created are discarded (players excepted), the spill directory is
 * deleted and the state is dropped.
 */
package com.mivinor.lootrun;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

public final class CustomMapRuntime {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Journal size in memory above which tick starts spilling; it is only checked while no reset
     * is pending.
     */
    private static final int MEMORY_BLOCK_LIMIT = 32_768;
    /**
     * Maximum entries written to one spill file, so one tick writes at most this many.
     */
    private static final int SPILL_BATCH_SIZE = 16_384;
    /**
     * Restore work per call stops at whichever limit is reached first: 256 blocks or 3 ms of wall
     * time.
     */
    private static final int MAX_RESTORE_BLOCKS_PER_TICK = 256;
    private static final long RESTORE_BUDGET_NANOS = 3_000_000L;

    /**
     * Keyed by dimension; an entry lives from the first begin or record until its restore
     * completes or clear runs.
     */
    private static final Map<ResourceKey<Level>, RuntimeState> STATES = new HashMap<>();

    private CustomMapRuntime() {
    }

    /**
     * Creating the state here captures the entity baseline before the dimension is changed; later
     * records reuse the same state.
     */
    public static void begin(ServerLevel level) {
        if (valid(level)) {
            state(level);
        }
    }

    /**
     * A dimension also counts as recording when ActiveRaidIndex reports an active runtime, even
     * with no state yet; record then creates the state on demand.
     */
    public static boolean isRecording(ServerLevel level) {
        return valid(level)
                && (STATES.containsKey(level.m_46472_())
                || ActiveRaidIndex.hasActiveCustomMapRuntime(level));
    }

    public static void record(ServerLevel level, BlockPos pos) {
        if (!isRecording(level) || pos == null) {
            return;
        }
        RuntimeState state = state(level);
        long key = pos.m_121878_();
        // Only the first recording of a position is kept, so the journal holds the block as it was
        // before any change; the set is never trimmed, so this still holds after the entry has
        // been spilled to disk.
        if (!state.recordedPositions.add(key)) {
            return;
        }
        BlockPos immutable = pos.m_7949_();
        // Reads the current block and its block entity data before the caller changes them.
        BlockEntity blockEntity = level.m_7702_(immutable);
        state.blocks.put(key, new SavedBlock(level.m_8055_(immutable), blockEntity == null ? null : blockEntity.m_187480_()));
    }

    /**
     * Variant that takes the prior state and tag from the caller instead of reading the world; a
     * null state records nothing and leaves the position free to be recorded later.
     */
    public static void record(ServerLevel level, BlockPos pos, BlockState originalState, CompoundTag originalTag) {
        if (!isRecording(level) || pos == null || originalState == null) {
            return;
        }
        RuntimeState state = state(level);
        long key = pos.m_121878_();
        if (!state.recordedPositions.add(key)) {
            return;
        }
        state.blocks.put(key, new SavedBlock(originalState, originalTag == null ? null : originalTag.m_6426_()));
    }

    /**
     * Only marks an existing state, since a dimension that never recorded has nothing to restore;
     * the restore itself happens in tick.
     */
    public static void requestReset(MinecraftServer server, ResourceKey<Level> dimension) {
        if (server == null || dimension == null) {
            return;
        }
        RuntimeState state = STATES.get(dimension);
        if (state != null) {
            state.resetPending = true;
        }
    }

    public static void tick(MinecraftServer server) {
        Iterator<Map.Entry<ResourceKey<Level>, RuntimeState>> iterator = STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ResourceKey<Level>, RuntimeState> entry = iterator.next();
            RuntimeState state = entry.getValue();
            // Dimensions whose level is not loaded are skipped but kept, so their journal waits
            // until the level is back.
            ServerLevel level = server.m_129880_(entry.getKey());
            if (level == null) {
                continue;
            }
            if (!state.resetPending) {
                // One batch per tick while over the limit, so a large journal drains over several
                // ticks.
                if (state.blocks.size() > MEMORY_BLOCK_LIMIT) {
                    spill(state);
                }
                continue;
            }
            // Restoring only starts once the dimension is empty of players.
            if (!level.m_6907_().isEmpty()) {
                continue;
            }
            // restoreStep returns true only when in-memory, queued and spilled entries are all
            // done; only then is the disk journal removed and the state forgotten, so the next
            // record starts a fresh state with a new baseline and directory.
            if (restoreStep(level, state)) {
                deleteTree(state.spillDirectory);
                iterator.remove();
            }
        }
    }

    /**
     * Drops every journal without restoring anything, deleting all spill directories first.
     */
    public static void clear() {
        for (RuntimeState state : STATES.values()) {
            deleteTree(state.spillDirectory);
        }
        STATES.clear();
    }

    private static boolean valid(ServerLevel level) {
        return level != null && CustomMapManager.isCustomDimension(level.m_46472_());
    }

    /**
     * Directory example: dimension lootrun:arena maps to runtime_maps/lootrun_arena/<random UUID>,
     * so a new state never reuses an older state's batch files. The baseline is the UUID of each
     * entity present when the state is created.
     */
    private static RuntimeState state(ServerLevel level) {
        return STATES.computeIfAbsent(level.m_46472_(), ignored -> {
            Path root = level.m_7654_().m_129843_(LevelResource.f_78182_)
                    .resolve("data")
                    .resolve("lootrun")
                    .resolve("runtime_maps")
                    .resolve(level.m_46472_().m_135782_().toString().replace(':', '_'))
                    .resolve(UUID.randomUUID().toString());
            RuntimeState state = new RuntimeState(root);
            for (Entity entity : level.m_8583_()) {
                if (entity != null) {
                    state.baselineEntities.add(entity.m_20148_());
                }
            }
            return state;
        });
    }

    // Writes one batch of journaled blocks to disk and drops them from memory.
    private static void spill(RuntimeState state) {
        // Example: with 40,000 entries the batch is 16,384, which leaves 23,616. That is below
        // 32,768, so spilling stops after this tick.
        int count = Math.min(SPILL_BATCH_SIZE, state.blocks.size());
        if (count <= 0) {
            return;
        }
        CompoundTag root = new CompoundTag();
        ListTag blocks = new ListTag();
        // Keys are removed only after the file has been moved into place, so a failed write keeps
        // them in memory for a retry on a later tick.
        List<Long> processed = new ArrayList<>(count);
        ObjectIterator<Long2ObjectMap.Entry<SavedBlock>> iterator = state.blocks.long2ObjectEntrySet().fastIterator();
        while (iterator.hasNext() && processed.size() < count) {
            Long2ObjectMap.Entry<SavedBlock> entry = iterator.next();
            blocks.add(encode(entry.getLongKey(), entry.getValue()));
            processed.add(entry.getLongKey());
        }
        root.m_128365_("blocks", blocks);
        try {
            Files.createDirectories(state.spillDirectory);
            // Names are zero-padded batch numbers such as 00000000.nbt; the counter advances even
            // when the write fails, so numbers can skip.
            Path file = state.spillDirectory.resolve(String.format("%08d.nbt", state.nextBatch++));
            // Writing to a .tmp file and then moving it means the final name only appears once
            // writing has finished; the plain move is the fallback when the file system cannot
            // move atomically.
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)))) {
                NbtIo.m_128941_(root, output);
            }
            try {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
            // spillFiles keeps write order, which is also the order loadNextSpill reads them back.
            state.spillFiles.add(file);
            for (long key : processed) {
                state.blocks.remove(key);
            }
        } catch (Exception exception) {
            // On failure the batch stays in memory and is tried again next tick, because the
            // journal is still over the limit.
            LOGGER.warn("Could not spill custom map runtime journal", exception);
        }
    }

    // Restores a bounded number of blocks per call; returns true once everything is restored.
    private static boolean restoreStep(ServerLevel level, RuntimeState state) {
        long deadline = System.nanoTime() + RESTORE_BUDGET_NANOS;
        int restored = 0;
        while (restored < MAX_RESTORE_BLOCKS_PER_TICK && System.nanoTime() < deadline) {
            // The snapshot of in-memory keys is taken once, on the first call, and then drained
            // across ticks because it stays in the state between calls.
            if (state.restoreQueue == null) {
                state.restoreQueue = new ArrayDeque<>(state.blocks.keySet());
            }
            // In-memory entries go first; spilled batches follow once this queue is empty.
            if (!state.restoreQueue.isEmpty()) {
                long key = state.restoreQueue.removeFirst();
                restore(level, key, state.blocks.get(key));
                restored++;
                continue;
            }
            if (state.spillRestoreQueue == null || state.spillRestoreQueue.isEmpty()) {
                // No batch files are left, so leave the loop and let the completion check below
                // decide.
                if (!loadNextSpill(level, state)) {
                    break;
                }
            }
            // A loaded batch can be empty while more files remain; looping again loads the next
            // one.
            if (state.spillRestoreQueue.isEmpty()) {
                continue;
            }
            RestorableBlock block = state.spillRestoreQueue.removeFirst();
            restore(level, block.packedPos, block.saved);
            restored++;
        }
        // Anything still queued or on disk means more calls are needed, which tick makes on later
        // ticks.
        if (state.restoreQueue != null && !state.restoreQueue.isEmpty()
                || state.spillRestoreQueue != null && !state.spillRestoreQueue.isEmpty()
                || !state.spillFiles.isEmpty()) {
            return false;
        }
        // Entity cleanup runs once, after the last block has been restored.
        removeRaidEntities(level, state);
        return true;
    }

    private static boolean loadNextSpill(ServerLevel level, RuntimeState state) {
        if (state.spillFiles.isEmpty()) {
            return false;
        }
        // The file is taken off the list before reading, so a batch that fails to read is not
        // retried, while blocks read before the failure are still queued.
        Path file = state.spillFiles.remove(0);
        ArrayDeque<RestorableBlock> loaded = new ArrayDeque<>();
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            CompoundTag root = NbtIo.m_128928_(input);
            // A null root yields no blocks; only compound entries (type id 10) under blocks are
            // read.
            ListTag blocks = root == null ? new ListTag() : root.m_128437_("blocks", 10);
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag data = blocks.m_128728_(i);
                BlockState blockState = NbtUtils.m_247651_(
                        level.m_246945_(Registries.f_256747_),
                        data.m_128469_("state")
                );
                CompoundTag blockEntity = data.m_128425_("block_entity", 10)
                        ? data.m_128469_("block_entity")
                        : null;
                loaded.addLast(new RestorableBlock(data.m_128454_("pos"), new SavedBlock(blockState, blockEntity)));
            }
            Files.deleteIfExists(file);
        } catch (Exception exception) {
            LOGGER.error("Could not restore custom map runtime journal {}", file, exception);
        }
        state.spillRestoreQueue = loaded;
        // True while there is something to restore now or a file left to try; e.g. an empty batch
        // with two files still listed returns true.
        return !loaded.isEmpty() || !state.spillFiles.isEmpty();
    }

    /**
     * Layout read back by loadNextSpill: pos as a packed long, state as block-state NBT, and
     * block_entity only when the saved block had data.
     */
    private static CompoundTag encode(long packedPos, SavedBlock saved) {
        CompoundTag data = new CompoundTag();
        data.m_128356_("pos", packedPos);
        data.m_128365_("state", NbtUtils.m_129202_(saved.state));
        if (saved.blockEntityTag != null) {
            data.m_128365_("block_entity", saved.blockEntityTag.m_6426_());
        }
        return data;
    }

    private static void restore(ServerLevel level, long packedPos, SavedBlock saved) {
        if (saved == null) {
            return;
        }
        BlockPos pos = BlockPos.m_122022_(packedPos);
        // The state is set first so the block entity belonging to it exists before the saved data
        // is loaded into it.
        level.m_7731_(pos, saved.state, 3);
        // If the restored state has no block entity, the saved data is dropped without a warning.
        if (saved.blockEntityTag != null) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity != null) {
                blockEntity.m_142466_(saved.blockEntityTag);
                blockEntity.m_6596_();
            }
        }
    }

    // Discards every non-player entity that was not present when recording began.
    private static void removeRaidEntities(ServerLevel level, RuntimeState state) {
        // Entities are copied to a list first so discarding them does not change the collection
        // being iterated.
        List<Entity> entities = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity != null) {
                entities.add(entity);
            }
        }
        for (Entity entity : entities) {
            if (entity instanceof Player || state.baselineEntities.contains(entity.m_20148_())) {
                continue;
            }
            entity.m_146870_();
        }
    }

    /**
     * Walks the tree in reverse path order so files are deleted before the folders that contain
     * them; each failure is ignored and leaves that path behind.
     */
    private static void deleteTree(Path root) {
        if (root == null || !Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Per-dimension journal: blocks holds unspilled entries keyed by packed position,
     * recordedPositions holds every position ever recorded, and both queues stay null until
     * restoring starts.
     */
    private static final class RuntimeState {
        private final Path spillDirectory;
        private final Long2ObjectOpenHashMap<SavedBlock> blocks = new Long2ObjectOpenHashMap<>();
        private final LongOpenHashSet recordedPositions = new LongOpenHashSet();
        private final Set<UUID> baselineEntities = new HashSet<>();
        private final List<Path> spillFiles = new ArrayList<>();
        private ArrayDeque<Long> restoreQueue;
        private ArrayDeque<RestorableBlock> spillRestoreQueue;
        /**
         * Number for the next batch file; it only grows.
         */
        private int nextBatch;
        private boolean resetPending;

        private RuntimeState(Path spillDirectory) {
            this.spillDirectory = spillDirectory;
        }
    }

    private record SavedBlock(BlockState state, CompoundTag blockEntityTag) {
    }

    private record RestorableBlock(long packedPos, SavedBlock saved) {
    }
}
