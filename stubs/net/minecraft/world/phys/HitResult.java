// Plain stand-in for the host's (Minecraft's) HitResult: what a look or a click hit.
package net.minecraft.world.phys;

public abstract class HitResult {
    /** location. */
    protected final Vec3 f_82445_;

    protected HitResult(Vec3 location) {
        this.f_82445_ = location;
    }

    /** getType. */
    public abstract Type m_6662_();

    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
