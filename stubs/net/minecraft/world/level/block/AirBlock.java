// Plain stand-in for the host's (Minecraft's) AirBlock: an empty block space.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class AirBlock extends Block {
    public AirBlock(BlockBehaviour.Properties properties) {
        super(properties.air());
    }
}
