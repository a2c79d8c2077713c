package com.mivinor.lootrun;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Lower half of every two-block terminal. It is a plain block: the terminal above (a
 * TerminalBlock of any kind) holds the rules of the pair, since it can only stand on this base,
 * turns to air when the base goes and breaks the base when it is removed itself.
 */
public class MapTerminalBaseBlock extends Block {
    /**
     * Carries no state or behaviour of its own; the properties passed in decide how it looks and
     * breaks.
     */
    public MapTerminalBaseBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
