// Plain stand-in for the host's (Minecraft's) StructureTemplate: a saved box of blocks (with block entity data) that can be placed again.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds captured blocks as a flat list of offset, state and block entity data, with no entities,
 * palette groups or block sorting, unlike Minecraft's template. In this stub, fillFromWorld
 * ignores withEntities, and placeInWorld ignores pivot, settings and random, so it applies no
 * rotation, mirroring, processors or bounding box and places no entities, all of which Minecraft
 * does.
 */
public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = new Vec3i(0, 0, 0);

    /** getSize. */
    public Vec3i m_163801_() {
        return size;
    }

    /** fillFromWorld: captures the box of that size at origin (skipping toIgnore); entities are not captured by the stand-in. */
    public void m_163802_(Level level, BlockPos origin, Vec3i size, boolean withEntities, Block toIgnore) {
        if (size.m_123341_() < 1 || size.m_123342_() < 1 || size.m_123343_() < 1) {
            return;
        }
        blocks.clear();
        this.size = size;
        for (int x = 0; x < size.m_123341_(); x++) {
            for (int y = 0; y < size.m_123342_(); y++) {
                for (int z = 0; z < size.m_123343_(); z++) {
                    BlockPos at = origin.m_7918_(x, y, z);
                    BlockState state = level.m_8055_(at);
                    if (toIgnore != null && state.m_60713_(toIgnore)) {
                        continue;
                    }
                    BlockEntity blockEntity = level.m_7702_(at);
                    blocks.add(new StructureBlockInfo(new BlockPos(x, y, z), state, blockEntity == null ? null : blockEntity.m_187480_()));
                }
            }
        }
    }

    /** placeInWorld: sets every captured block at pos + its offset (no rotation or mirroring) and loads block entity data. */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        if (blocks.isEmpty()) {
            return false;
        }
        for (StructureBlockInfo info : blocks) {
            BlockPos at = pos.m_7918_(info.pos().m_123341_(), info.pos().m_123342_(), info.pos().m_123343_());
            if (info.nbt() != null) {
                BlockEntity existing = level.m_7702_(at);
                if (existing instanceof net.minecraft.world.Container container) {
                    container.m_6211_();
                }
            }
            if (level.m_7731_(at, info.state(), flags) || level.m_8055_(at) == info.state()) {
                if (info.nbt() != null) {
                    BlockEntity blockEntity = level.m_7702_(at);
                    if (blockEntity != null) {
                        blockEntity.m_142466_(info.nbt().m_6426_());
                        blockEntity.m_6596_();
                    }
                }
            }
        }
        return true;
    }

    /** save: size, palette of block states and the blocks with their palette index and block entity data. */
    public CompoundTag m_74618_(CompoundTag tag) {
        Map<BlockState, Integer> palette = new LinkedHashMap<>();
        ListTag blockList = new ListTag();
        for (StructureBlockInfo info : blocks) {
            int index = palette.computeIfAbsent(info.state(), state -> palette.size());
            // Positions, and the size at 146, are written as separate x, y and z ints, and no
            // DataVersion is added. Minecraft writes them as int lists under pos and size, so
            // files saved by one do not load in the other.
            CompoundTag entry = writePos(info.pos());
            entry.m_128405_("state", index);
            if (info.nbt() != null) {
                entry.m_128365_("nbt", info.nbt().m_6426_());
            }
            blockList.add(entry);
        }
        ListTag paletteList = new ListTag();
        for (BlockState state : palette.keySet()) {
            paletteList.add(NbtUtils.m_129202_(state));
        }
        tag.m_128365_("size", writePos(size));
        tag.m_128365_("palette", paletteList);
        tag.m_128365_("blocks", blockList);
        tag.m_128365_("entities", new ListTag());
        return tag;
    }

    /** load: reads what save wrote, resolving blocks through the getter. */
    public void m_246595_(HolderGetter<Block> blockGetter, CompoundTag tag) {
        blocks.clear();
        size = readPos(tag.m_128469_("size"));
        ListTag paletteList = tag.m_128437_("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteList.size(); i++) {
            palette.add(NbtUtils.m_247651_(blockGetter, paletteList.m_128728_(i)));
        }
        ListTag blockList = tag.m_128437_("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag entry = blockList.m_128728_(i);
            int index = entry.m_128451_("state");
            if (index < 0 || index >= palette.size()) {
                continue;
            }
            CompoundTag nbt = entry.m_128441_("nbt") ? entry.m_128469_("nbt") : null;
            blocks.add(new StructureBlockInfo(readPos(entry), palette.get(index), nbt));
        }
    }

    private static CompoundTag writePos(Vec3i pos) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("x", pos.m_123341_());
        tag.m_128405_("y", pos.m_123342_());
        tag.m_128405_("z", pos.m_123343_());
        return tag;
    }

    private static BlockPos readPos(CompoundTag tag) {
        return new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"));
    }

    /** A captured block: its offset in the template, its state and its block entity data (or null). */
    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }
}
