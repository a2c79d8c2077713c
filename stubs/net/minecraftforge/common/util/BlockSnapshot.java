// Plain stand-in for the host's (Forge's) BlockSnapshot: a block and its block-entity data as they were at one moment.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * This holds data only. Forge's BlockSnapshot also has restore methods to put the block back.
 */
public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;
    private final CompoundTag nbt;

    public BlockSnapshot(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, BlockState state, CompoundTag nbt) {
        this.dim = dim;
        this.level = level;
        this.pos = pos.m_7949_();
        this.state = state;
        this.nbt = nbt;
    }

    /** Takes the block now at pos, with its block entity's saved data (if it has one). */
    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);
        return new BlockSnapshot(dim, level, pos, level.m_8055_(pos), blockEntity == null ? null : blockEntity.m_187480_());
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The block that was there when the snapshot was taken. */
    public BlockState getReplacedBlock() {
        return state;
    }

    /** The block entity data at that time, or null when there was no block entity. */
    public CompoundTag getTag() {
        return nbt;
    }
}
