/*
 * Pairs a block position with its state and block-entity tag for one placed block.
 */
package com.mivinor.lootrun;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public record TaskPlacedBlockRecord(BlockPos pos, BlockState state, CompoundTag blockEntityTag) {}
