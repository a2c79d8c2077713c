// Plain stand-in for the host's (Minecraft's) BlockPos: a block position.
package net.minecraft.core;

public class BlockPos extends Vec3i {
    /** ZERO. */
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1L;
    private static final long Y_MASK = (1L << Y_BITS) - 1L;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(Vec3i other) {
        this(other.m_123341_(), other.m_123342_(), other.m_123343_());
    }

    /** asLong(x, y, z): packs a position into one long (26 bits x, 26 bits z, 12 bits y). */
    public static long m_121882_(int x, int y, int z) {
        return ((x & XZ_MASK) << (XZ_BITS + Y_BITS)) | ((z & XZ_MASK) << Y_BITS) | (y & Y_MASK);
    }

    /** of(long): unpacks a position packed by asLong. */
    public static BlockPos m_122022_(long packed) {
        int x = (int) (packed << (64 - XZ_BITS - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
        int z = (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        return new BlockPos(x, y, z);
    }

    /** betweenClosed: every position in the box spanned by the two corners. */
    public static Iterable<BlockPos> m_121940_(BlockPos first, BlockPos second) {
        int minX = Math.min(first.m_123341_(), second.m_123341_());
        int minY = Math.min(first.m_123342_(), second.m_123342_());
        int minZ = Math.min(first.m_123343_(), second.m_123343_());
        int maxX = Math.max(first.m_123341_(), second.m_123341_());
        int maxY = Math.max(first.m_123342_(), second.m_123342_());
        int maxZ = Math.max(first.m_123343_(), second.m_123343_());
        return () -> new java.util.Iterator<>() {
            private int x = minX;
            private int y = minY;
            private int z = minZ;
            private boolean done;

            @Override
            public boolean hasNext() {
                return !done;
            }

            @Override
            public BlockPos next() {
                if (done) {
                    throw new java.util.NoSuchElementException();
                }
                // Each step yields a new position here; Minecraft hands out one mutable position
                // changed on each step, so a kept one must be copied.
                BlockPos pos = new BlockPos(x, y, z);
                if (++x > maxX) {
                    x = minX;
                    if (++y > maxY) {
                        y = minY;
                        if (++z > maxZ) {
                            done = true;
                        }
                    }
                }
                return pos;
            }
        };
    }

    /** asLong. */
    public long m_121878_() {
        return m_121882_(m_123341_(), m_123342_(), m_123343_());
    }

    /** immutable. */
    public BlockPos m_7949_() {
        return this;
    }

    @Override
    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    @Override
    public BlockPos m_7494_() {
        return m_6630_(1);
    }

    @Override
    public BlockPos m_6630_(int n) {
        return m_7918_(0, n, 0);
    }

    @Override
    public BlockPos m_7495_() {
        return m_6625_(1);
    }

    @Override
    public BlockPos m_6625_(int n) {
        return m_7918_(0, -n, 0);
    }

    /** relative(direction): the neighbour on that side. */
    public BlockPos m_121945_(Direction direction) {
        return m_7918_(direction.m_122429_(), direction.m_122430_(), direction.m_122431_());
    }

    /** subtract. */
    public BlockPos m_121996_(Vec3i other) {
        return m_7918_(-other.m_123341_(), -other.m_123342_(), -other.m_123343_());
    }
}
