// Plain stand-in for the host's (Minecraft's) BlockGetter: read access to the blocks and block entities of a space.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter {
    /** getBlockState. */
    BlockState m_8055_(BlockPos pos);

    /** getBlockEntity: null where there is none. */
    BlockEntity m_7702_(BlockPos pos);

    /** getFluidState. */
    default FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /** getMinBuildHeight: the lowest y that holds blocks. */
    int m_141937_();

    /** getMaxBuildHeight: one above the highest y that holds blocks. */
    int m_151558_();
}
