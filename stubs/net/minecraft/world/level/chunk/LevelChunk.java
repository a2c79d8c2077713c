// Plain stand-in for the host's (Minecraft's) LevelChunk: a loaded 16x16 column of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    /** getBlockState: read through to the level. */
    public BlockState m_8055_(BlockPos pos) {
        return level.m_8055_(pos);
    }
}
