/*
 * Registers, in the "lootrun" namespace, a single block entity type named "map_terminal" that is
 * valid for four terminal blocks, so those blocks share MapTerminalBlockEntity. The entry is
 * created only when Forge fires the DeferredRegister's registry event.
 */
package com.mivinor.lootrun;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class LootRunBlockEntities
{
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "lootrun");

    /**
     * The supplier resolves the blocks through LootRunBlocks' get() calls, which works only
     * because Forge runs this supplier after the block registry has been filled.
     */
    public static final RegistryObject<BlockEntityType<MapTerminalBlockEntity>> MAP_TERMINAL =
            BLOCK_ENTITIES.register("map_terminal", () -> BlockEntityType.Builder
                    .m_155273_(MapTerminalBlockEntity::new, LootRunBlocks.MAP_TERMINAL.get(), LootRunBlocks.STASH_TERMINAL.get(), LootRunBlocks.TRADE_TERMINAL.get(), LootRunBlocks.TASK_TERMINAL.get())
                    .m_58966_(null));

    private LootRunBlockEntities()
    {
    }
}
