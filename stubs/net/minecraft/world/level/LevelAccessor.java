// Plain stand-in for the host's (Minecraft's) LevelAccessor: read and write access to a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    /** setBlock: flags 1 = neighbour update, 2 = send to clients, 16 = no shape updates of neighbours. */
    boolean m_7731_(BlockPos pos, BlockState state, int flags);

    /** removeBlock. */
    boolean m_7471_(BlockPos pos, boolean isMoving);

    /** destroyBlock. */
    boolean m_46961_(BlockPos pos, boolean dropBlock);

    /** getServer: null on a client level. */
    MinecraftServer m_7654_();

    /** playSound. */
    void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);
}
