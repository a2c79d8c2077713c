// Plain stand-in for the host's (Minecraft's) BlockHitResult: a hit on a block face.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean inside;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        super(location);
        this.direction = direction;
        this.blockPos = blockPos;
        this.inside = inside;
    }

    /** getType: the stand-in makes only hits on a block. */
    @Override
    public Type m_6662_() {
        // Always BLOCK here; the host's gives MISS for a miss.
        return Type.BLOCK;
    }

    /** getBlockPos. */
    public BlockPos m_82425_() {
        return blockPos;
    }

    /** getDirection. */
    public Direction m_82434_() {
        return direction;
    }
}
