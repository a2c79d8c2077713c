// Plain stand-in for the host's (Minecraft's) AABB: an axis-aligned box of doubles.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class AABB {
    /** minX. */
    public final double f_82288_;
    /** minY. */
    public final double f_82289_;
    /** minZ. */
    public final double f_82290_;
    /** maxX. */
    public final double f_82291_;
    /** maxY. */
    public final double f_82292_;
    /** maxZ. */
    public final double f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    /** The one-block box at that position. */
    public AABB(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    /** inflate(amount): grown by the amount on every side. */
    public AABB m_82400_(double amount) {
        return new AABB(f_82288_ - amount, f_82289_ - amount, f_82290_ - amount, f_82291_ + amount, f_82292_ + amount, f_82293_ + amount);
    }

    /** contains(point). */
    public boolean m_82390_(Vec3 point) {
        return point.f_82479_ >= f_82288_ && point.f_82479_ < f_82291_ && point.f_82480_ >= f_82289_
                && point.f_82480_ < f_82292_ && point.f_82481_ >= f_82290_ && point.f_82481_ < f_82293_;
    }

    @Override
    public boolean equals(Object other) {
        // Compares bounds with ==, so 0.0 equals -0.0 and a NaN bound never matches, unlike
        // Minecraft's AABB, which compares with Double.compare.
        return other instanceof AABB box && box.f_82288_ == f_82288_ && box.f_82289_ == f_82289_ && box.f_82290_ == f_82290_
                && box.f_82291_ == f_82291_ && box.f_82292_ == f_82292_ && box.f_82293_ == f_82293_;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_);
    }

    @Override
    public String toString() {
        return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> [" + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]";
    }
}
