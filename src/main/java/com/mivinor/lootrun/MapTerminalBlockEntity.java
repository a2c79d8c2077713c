/*
 * Stateless block entity made by MapTerminalBlock, binding its position and state to the
 * MAP_TERMINAL type.
 */
package com.mivinor.lootrun;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class MapTerminalBlockEntity extends BlockEntity {
    public MapTerminalBlockEntity(BlockPos pos, BlockState state) {
        super(LootRunBlockEntities.MAP_TERMINAL.get(), pos, state);
    }
}
