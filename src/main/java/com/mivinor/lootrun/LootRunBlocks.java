/*
 * Declares the mod's blocks and their block items in the "lootrun" namespace. The four terminal
 * blocks take a Kind and a map color on top of the shared terminalProperties. The map terminal
 * also has separate base and globe blocks, and two carpet blocks serve as markers. Block items go
 * into LootRunItems.ITEMS rather than a register of their own. isTerminalTop lets other code test
 * a state against the four terminal blocks.
 */
package com.mivinor.lootrun;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class LootRunBlocks
{
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "lootrun");
    /**
     * The terminal blocks differ only in Kind, map color and constructor class; each chains the
     * same extra builder call onto terminalProperties.
     */
    public static final RegistryObject<Block> STASH_TERMINAL = BLOCKS.register("stash_terminal", () ->
            new TerminalBlock(TerminalBlock.Kind.STASH, terminalProperties(MapColor.f_283784_).m_60955_()));
    public static final RegistryObject<Block> TRADE_TERMINAL = BLOCKS.register("trade_terminal", () ->
            new TerminalBlock(TerminalBlock.Kind.TRADE, terminalProperties(MapColor.f_283757_).m_60955_()));
    /**
     * No item is registered in this class for the base or the globe block.
     */
    public static final RegistryObject<Block> MAP_TERMINAL_BASE = BLOCKS.register("map_terminal_base", () ->
            new MapTerminalBaseBlock(terminalProperties(MapColor.f_283927_).m_60955_()));
    public static final RegistryObject<Block> MAP_TERMINAL_GLOBE = BLOCKS.register("map_terminal_globe", () ->
            new Block(terminalProperties(MapColor.f_283869_).m_60955_()));
    public static final RegistryObject<Block> MAP_TERMINAL = BLOCKS.register("map_terminal", () ->
            new MapTerminalBlock(TerminalBlock.Kind.MAP, terminalProperties(MapColor.f_283869_).m_60955_()));
    public static final RegistryObject<Block> TASK_TERMINAL = BLOCKS.register("task_terminal", () ->
            new TerminalBlock(TerminalBlock.Kind.TASK, terminalProperties(MapColor.f_283889_).m_60955_()));
    /**
     * Built without terminalProperties because it is a CarpetBlock with its own color and light
     * function, though it repeats the terminal strength values and sound.
     */
    public static final RegistryObject<Block> EXTRACTION_MARKER = BLOCKS.register("extraction_marker", () ->
            new CarpetBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283913_)
                    .m_60913_(-1.0F, 3600000.0F)
                    .m_60918_(SoundType.f_56743_)
                    .m_60953_(state -> 12)
                    .m_60955_()));
    /**
     * Unlike the other blocks, this marker sets a single strength value and no light function.
     */
    public static final RegistryObject<Block> HIDEOUT_SPAWN_MARKER = BLOCKS.register("hideout_spawn_marker", () ->
            new CarpetBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283832_)
                    .m_60978_(0.1F)
                    .m_60918_(SoundType.f_56745_)
                    .m_60955_()));

    /**
     * Item suppliers run only during item registration, by which point the block RegistryObjects
     * they read are filled.
     */
    public static final RegistryObject<Item> STASH_TERMINAL_ITEM = registerTerminalItem("stash_terminal", STASH_TERMINAL);
    public static final RegistryObject<Item> TRADE_TERMINAL_ITEM = registerTerminalItem("trade_terminal", TRADE_TERMINAL);
    /**
     * Written out inline, but it builds the same MapTerminalBlockItem that registerTerminalItem
     * would.
     */
    public static final RegistryObject<Item> MAP_TERMINAL_ITEM = LootRunItems.ITEMS.register("map_terminal", () ->
            new MapTerminalBlockItem(MAP_TERMINAL.get(), new Item.Properties()));
    /**
     * The item id "task_terminal_block" differs from the block id "task_terminal".
     */
    public static final RegistryObject<Item> TASK_TERMINAL_ITEM = registerTerminalItem("task_terminal_block", TASK_TERMINAL);
    public static final RegistryObject<Item> HIDEOUT_SPAWN_MARKER_ITEM = LootRunItems.ITEMS.register("hideout_spawn_marker", () ->
            new BlockItem(HIDEOUT_SPAWN_MARKER.get(), new Item.Properties()));

    private LootRunBlocks()
    {
    }

    /**
     * Called once for each terminal supplier, so the per-block color and any further chained
     * settings apply to that block alone.
     */
    private static BlockBehaviour.Properties terminalProperties(MapColor mapColor)
    {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(mapColor)
                .m_60913_(-1.0F, 3600000.0F)
                .m_60918_(SoundType.f_56743_)
                .m_60953_(state -> 6);
    }

    /**
     * Matches by block identity against the four terminal blocks only; the base, globe and marker
     * blocks return false.
     */
    static boolean isTerminalTop(BlockState state)
    {
        return state.m_60713_(STASH_TERMINAL.get())
                || state.m_60713_(TRADE_TERMINAL.get())
                || state.m_60713_(MAP_TERMINAL.get())
                || state.m_60713_(TASK_TERMINAL.get());
    }

    private static RegistryObject<Item> registerTerminalItem(String name, RegistryObject<Block> block)
    {
        // The lambda captures the RegistryObject rather than the block, because the block does not
        // exist yet when this static field initializer runs; every item made here is a
        // MapTerminalBlockItem, not a plain BlockItem.
        return LootRunItems.ITEMS.register(name, () -> new MapTerminalBlockItem(block.get(), new Item.Properties()));
    }
}
