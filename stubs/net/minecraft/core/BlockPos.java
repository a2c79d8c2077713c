// Plain stand-in for the host's (Minecraft's) BlockPos: a block position.
package net.minecraft.core;

public class BlockPos extends Vec3i {
    /** ZERO. */
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** immutable. */
    public BlockPos m_7949_() {
        return this;
    }
}
