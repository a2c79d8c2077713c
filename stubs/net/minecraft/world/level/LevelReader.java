// Plain stand-in for the host's (Minecraft's) LevelReader: read access to a level (blocks, heights, chunks, border).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    /** getHeightmapPos: the position above the topmost block of that kind in the column of pos. */
    BlockPos m_5452_(Heightmap.Types type, BlockPos pos);

    /** hasChunk. */
    boolean m_7232_(int chunkX, int chunkZ);

    /** getWorldBorder. */
    WorldBorder m_6857_();
}
