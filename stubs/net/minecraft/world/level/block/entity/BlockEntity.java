// Plain stand-in for the host's (Minecraft's) BlockEntity: data kept with a block at one position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    /** level. */
    protected Level f_58857_;
    /** worldPosition. */
    protected final BlockPos f_58858_;
    /** remove. */
    protected boolean f_58859_;
    private BlockState blockState;
    private CompoundTag persistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    /** getBlockPos. */
    public BlockPos m_58899_() {
        return f_58858_;
    }

    /** getBlockState. */
    public BlockState m_58900_() {
        return blockState;
    }

    /** setBlockState: the level keeps it in step with the block at the position. */
    public void m_155250_(BlockState state) {
        this.blockState = state;
    }

    /** getLevel. */
    public Level m_58904_() {
        return f_58857_;
    }

    /** setLevel. */
    public void m_142339_(Level level) {
        this.f_58857_ = level;
    }

    /** setChanged: the data changed (the stand-in's levels are kept in memory, so nothing is queued). */
    public void m_6596_() {
    }

    /** setRemoved. */
    public void m_7651_() {
        this.f_58859_ = true;
    }

    /** clearRemoved. */
    public void m_6339_() {
        this.f_58859_ = false;
    }

    /** load: reads the saved data (Forge keeps its own under "ForgeData"). */
    public void m_142466_(CompoundTag tag) {
        if (tag.m_128441_("ForgeData")) {
            this.persistentData = tag.m_128469_("ForgeData").m_6426_();
        }
    }

    /** saveAdditional: writes the data into the tag. */
    protected void m_183515_(CompoundTag tag) {
        if (persistentData != null) {
            tag.m_128365_("ForgeData", persistentData.m_6426_());
        }
    }

    /** saveWithoutMetadata: the data without id and position. */
    public CompoundTag m_187480_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    /** getPersistentData (Forge): free data for mods, saved with the block entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }
}
